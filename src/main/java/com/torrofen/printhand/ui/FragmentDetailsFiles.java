/*
 * Shows a file browser pane: a toolbar of storage devices and file-type filters with a search box,
 * and a child explorer fragment that lists the files. The selected device, path, filter index and
 * search text live in static fields, so they are shared by all instances and outlive re-creation
 * of this fragment. showFiles updates those fields, syncs the toolbar buttons and captions, and
 * replaces the explorer. onActivityCreated must run first: it picks a listed device, binds the
 * toolbar for the current orientation, and loads files once storage permission is held. While
 * resumed, a broadcast receiver refreshes the device list on media mount and eject.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.dialog.DialogFragmentDeviceAndFilter;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import java.util.ArrayList;

import util.DateFormatter;
import util.PermissionHelper;
import util.StorageDevice;
import logging.ErrorLogger;

public class FragmentDetailsFiles extends FragmentDetails {

	/**
	 * Static, so the search text and filter choice outlive this fragment; together with
	 * filterIndex it decides getFilterMode.
	 */
	public static String filterText = "";
	/**
	 * Index into filterNames and also the tag of the matching filter button; updateCaptions and
	 * showFiles read filterNames[filterIndex], so it must stay below filterNames.length.
	 */
	public static int filterIndex = 0;
	
	private String[] filterNames;
	
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		
		// Returns true for both the down and up events of Enter so the key is consumed, but clicks
		// search only on ACTION_UP, so one press runs one search.
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
	};
	
	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// The keyboard's search action runs the same path as tapping the search button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Hides the soft keyboard for whichever view has focus; a failure here is logged and
			// the search still runs.
			try {
				View focused = getView().findFocus();
				if (focused != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focused.getWindowToken(),
				                InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// A null device, a null path and -1 keep the current selection, so typing "scan"
			// replaces only filterText.
			showFiles(null, null, -1, searchText.getText().toString());
		}
	};
	
	// 1 when a list filter or a search text is active, 0 otherwise
	private int getFilterMode() {
		// Examples: filterIndex 0 with text "" gives 0; filterIndex 0 with "pdf", or filterIndex 2
		// with "", gives 1.
		if (filterIndex != 0) {
			return 1;
		} else {
			return filterText.length() == 0 ? 0 : 1;
		}
	}
	
	/**
	 * onActivityCreated resets this to the first listed device when it is null or no longer
	 * listed; showFiles and populateDevices read its name without a null check.
	 */
	public static StorageDevice device;
	public static String devicePath;
	/**
	 * Rebuilt by listDevices in onActivityCreated and populateDevices; each devices.get(0) call
	 * relies on the list being non-empty.
	 */
	public static ArrayList<StorageDevice> devices;
	
	HostActivity activity;
	View rootView;
	boolean filterEnabled;
	boolean isLandscape;
	ArrayList<FilterItemView> deviceButtons;
	ArrayList<FilterItemView> filterButtons;
	EditText searchText;
	View searchButton;
	FragmentExplorer explorer; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is made.
		if (container == null) return null;
		
		// On tablets the device and filter buttons open separate pickers; otherwise the filter
		// button is hidden and the device button opens a combined dialog.
		filterEnabled = isTablet();
		
		rootView = inflater.inflate(R.layout.fragment_details_files, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		View deviceButton = rootView.findViewById(R.id.files_toolbar_button_device);
		View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter);
		
		deviceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (filterEnabled) showDevicePicker();
				else showDeviceFilterDialog();
				
			}
		});
		
		if (filterEnabled) {
			filterButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showFilterPicker();
				}
			});
		} else {
			filterButton.setVisibility(View.GONE);
		}
		
		deviceButtons = new ArrayList<FilterItemView>();
		filterButtons = new ArrayList<FilterItemView>();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 4, 10, 4);
		
		FilterItemView rb;
		
		View.OnClickListener filterClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The tag holds the button's position in filterNames, so the third button shows
				// files with filterIndex 2 and keeps the device and search text.
				showFiles(null, null, (int) (Integer) view.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		
		LinearLayout filterHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			rb = new FilterItemView(inflater.getContext(), 0, filterNames[i], "files_device");
			rb.setLayoutParams(lp);
			filterHolder.addView(rb);
			filterButtons.add(rb);
			rb.setTag(i);
			rb.setOnClickListener(filterClickListener);
		}
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On back release, moves the device explorer up one folder when it is not at its
				// root and returns navigateUp's result; otherwise returns false so the back press
				// goes on to the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (explorer instanceof FragmentExplorerDevice) {
							FragmentExplorerDevice explorerDevice = (FragmentExplorerDevice) explorer;
							if (!explorerDevice.isAtRoot()) {
								return explorerDevice.navigateUp();
							}
						}
					}
				}
				
				return false;
			}
		});
		
		return rootView;
	}
	
	private FragmentDetailsFiles.MediaReceiver mediaReceiver;
	
	private void registerMediaReceiver() {
		IntentFilter media_filter = new IntentFilter();
        // Media broadcasts carry a file URI, and a filter with no data scheme matches only intents
        // without data, so the receiver needs this scheme to fire.
        media_filter.addDataScheme("file");
        media_filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        media_filter.addAction(Intent.ACTION_MEDIA_EJECT);
        
        mediaReceiver = new FragmentDetailsFiles.MediaReceiver();
        activity.registerReceiver(mediaReceiver, media_filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with registerMediaReceiver() in onResume; each resume registers a new receiver, so each
		// pause must remove it.
		activity.unregisterReceiver(mediaReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// storage permission request code
		if (requestCode == 34556) {
			if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
				loadFiles();
			} else {
				showPermissionRequest(permissions, R.string.storage_access_required_to_print_files);
			}
		}
	}
	
	public class MediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the device buttons on both mount and eject; only on eject does it check
			// whether the selected device is gone and fall back to the first listed one.
			String action = intent.getAction();
			populateDevices();
			if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
				if (!devices.contains(device)) {
					showFiles(devices.get(0), devices.get(0).getPath(), -1, null);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		populateDevices();
		// The same fallback runs on every resume, since media can change while paused;
		// populateDevices needs device set, which onActivityCreated does before this.
		if (!devices.contains(device)) {
			showFiles(devices.get(0), devices.get(0).getPath(), -1, null);
		}
		registerMediaReceiver();
	}
	
	private void populateDevices() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 4, 10, 4);
		
		FilterItemView rb;
		devices = StorageDevice.listDevices(activity);
		
		View.OnClickListener deviceClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Matches by display name, not position; if two devices share a name, showFiles
				// runs for each and the last stays selected. Choosing a device resets the filter
				// to 0 and clears the search text.
				String deviceName = ((FilterItemView) view).getText();
				int c = devices.size();
				StorageDevice dv;
				
				for (int i = 0; i < c; i++) {
					
					dv = devices.get(i);
					
					if (dv.name.equals(deviceName)) {
						showFiles(dv, dv.getPath(), 0, "");
					}
				}
			}
		};
		
		LinearLayout deviceHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_devices_holder);
		
		// Clearing the holder leaves one button per currently listed device on screen.
		deviceHolder.removeAllViews();
		
		for (StorageDevice d : devices) {
			rb = new FilterItemView(activity, 0, d.name, "files_device");
			rb.setLayoutParams(lp);
			deviceHolder.addView(rb);
			deviceButtons.add(rb);
			rb.setOnClickListener(deviceClickListener);
		}
		
		for (FilterItemView rby : deviceButtons) {
			// device must be non-null here; onActivityCreated assigns it before any path that reaches this.
			rby.setChecked(rby.getText().equals(device.name));
		}
		
	}
	
	private void setupToolbar(int orientation) {
		isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		View vertical = rootView.findViewById(R.id.files_toolbar_v);
		View horizontal = rootView.findViewById(R.id.files_toolbar_h);
		
		// Landscape shows the vertical toolbar and portrait the horizontal one; each has its own
		// search button and field, so searchButton and searchText are rebound to the visible pair
		// on every call.
		if (isLandscape) {
			vertical.setVisibility(View.VISIBLE);
			horizontal.setVisibility(View.GONE);
			
		} else {
			vertical.setVisibility(View.GONE);
			horizontal.setVisibility(View.VISIBLE);
			
		}
			
		searchButton = rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		
		searchText = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		
		// Carries the static search text into the newly bound field.
		searchText.setText(filterText);
		
		searchText.setOnEditorActionListener(editorListener);
		searchText.setOnKeyListener(keyListener);
		searchText.clearFocus();
		// Moving focus to a placeholder view keeps the search field from taking focus and raising
		// the keyboard.
		rootView.findViewById(R.id.tmp_focus).requestFocus();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = (HostActivity) getActivity();
		
		devices = StorageDevice.listDevices(activity);
		
		boolean deviceExists = false;
		
		if (device != null) {
			for (StorageDevice d : devices) {
				// Uses matches rather than list equality to decide whether the remembered device
				// is still present.
				if (d.matches(device)) {
					deviceExists = true;
				}
			}
		}
		
		// Must run before setupToolbar and showFiles, which both need device to be set.
		if (device == null || !deviceExists) {
			device = devices.get(0);
			devicePath = devices.get(0).getPath();
		}
		
		setupToolbar(getResources().getConfiguration().orientation);
		
		// Only on a fresh start; in either case loadFiles below shows files again once permission
		// is held.
		if (savedInstanceState == null) {
			showFiles(null, null, -1, null);
		}
		
		if (PermissionHelper.hasPermissions(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			loadFiles();
		} else {
			// storage permission request code
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34556);
		}
	}
	
	void loadFiles() {
			// Refreshes the device buttons, then always switches to the first listed device while
			// keeping the current filter index and search text.
			populateDevices();
			showFiles(devices.get(0), devices.get(0).getPath(), -1, null);
	}
	
	@Override
	public void onSelectionCleared() {
		Fragment preview = getChildFragmentManager().findFragmentById(R.id.files_list);
		if (preview != null) {
			((FragmentExplorer) preview).stopScanning();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(preview);
			ft.commit();
		}
	}
	
	private void updateCaptions(int mode) {
		((TextView) rootView.findViewById(R.id.files_caption_device)).setText(device.name);
		TextView txtFilterTextFileter = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		txtFilterTextFileter.setText(filterText);
		TextView txtFilterDropdownFilter = (TextView) rootView.findViewById(R.id.files_caption_filter);
		txtFilterDropdownFilter.setText(filterNames[filterIndex]);
		// Mode 1 shows both filter captions and mode 0 hides both; the device caption is always
		// set.
		if (mode == 1) {
			txtFilterDropdownFilter.setVisibility(View.VISIBLE);
			txtFilterTextFileter.setVisibility(View.VISIBLE);
		} else {
			txtFilterDropdownFilter.setVisibility(View.GONE);
			txtFilterTextFileter.setVisibility(View.GONE);
		}
	}
	
	public void showFiles(StorageDevice device, String devicePath, int filterIndex, String filterText) {

		// Bails out when there is no host activity, it is finishing, or isAdded() is false, so a late
		// broadcast or dialog callback does not touch views or commit a transaction.
		if (activity == null || activity.isFinishing() || !isAdded()) return;
		
		// Each argument counts as "keep current" when null or negative, so showFiles(null, null,
		// 3, null) only sets filterIndex to 3; the parameters shadow the statics, hence the
		// class-qualified writes.
		if (device != null) FragmentDetailsFiles.device = device;
		if (devicePath != null) FragmentDetailsFiles.devicePath = devicePath;
		if (filterIndex >= 0) FragmentDetailsFiles.filterIndex = filterIndex;
		if (filterText != null) FragmentDetailsFiles.filterText = filterText;
		
		searchText.setText(FragmentDetailsFiles.filterText);
		
		String deviceName = FragmentDetailsFiles.device.name;
		
		View showDevices = rootView.findViewById(R.id.files_toolbar_button_device);
		((TextView) showDevices.findViewById(R.id.files_toolbar_button_device_text)).setText(deviceName);
		for (FilterItemView rby : deviceButtons) {
			rby.setChecked(rby.getText().equals(deviceName));
		}
		
		showDevices = rootView.findViewById(R.id.files_toolbar_button_filter);
		// On non-tablets the filter button is gone, so the filter caption is looked up inside the
		// device button instead.
		if (showDevices == null || showDevices.getVisibility() != View.VISIBLE) showDevices = rootView.findViewById(R.id.files_toolbar_button_device);
		
		((TextView) showDevices.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[FragmentDetailsFiles.filterIndex]);
		for (FilterItemView rby : filterButtons) {
			rby.setChecked((int)(Integer) rby.getTag() == FragmentDetailsFiles.filterIndex);
		}
		
		int mode = getFilterMode();
		
		updateCaptions(mode);
		
		// The old explorer's scan is stopped before it is replaced; a new explorer is created on
		// each call with the current mode.
		FragmentExplorer preview = (FragmentExplorer) getChildFragmentManager().findFragmentById(R.id.files_list);
		if (preview != null) preview.stopScanning();
		
		explorer = FragmentExplorer.newInstance(mode);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_list, explorer);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	public void showDeviceFilterDialog() {
		// Used when filterEnabled is false, where one dialog covers both the device and the filter
		// choice; it is given this fragment's id along with the current device name and filter
		// index.
		DialogFragmentDeviceAndFilter.newInstance(getId(), device.name, filterIndex)
			.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebinds the toolbar to the new orientation; the static search text carries over into the
		// new field.
		setupToolbar(newConfig.orientation);
	}
	
	public void showDevicePicker(){
		int q = devices.size();
		String[] deviceNames = new String[q];
		for (int i = 0; i < q; i++) {
			deviceNames[i] = devices.get(i).name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getResources().getString(R.string.choose_device));
		builder.setItems(deviceNames, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int which) {
					// which is the item's position, and deviceNames was built in the order of
					// devices, so it indexes devices directly; a choice resets the filter to 0 and
					// clears the search.
					StorageDevice d = devices.get(which);
					showFiles(d, d.getPath(), 0, "");
	    	   }
		}).show();
	}
	
	public void showFilterPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.choose_filter);
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int selectedIndex) {
	    		   // selectedIndex is the position in filterNames, the same numbering as the
	    		   // filter button tags; the device and search text stay as they are.
	    		   showFiles(null, null, selectedIndex, null);
	    	   }
		}).show();
	}
}
