/*
 * Shows the file list of one cloud storage service, with sign-in and sign-out, reload, a category
 * filter and text search. onCreate reads the service from the arguments and creates the session
 * helper, onCreateView builds the toolbars and filter items, and onActivityCreated syncs the login
 * state and either builds the list or picks up the restored one. applyFilter is the shared path:
 * it updates filterIndex and textFilter, refreshes the captions and checked items, then replaces
 * the child explorer fragment with a new one built from the filter mode and login state. Sign-in
 * finishes in onActivityResult, which re-enables the views and rebuilds the list.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import java.util.ArrayList;

import cloud.CloudStorageHelper;
import logging.ErrorLogger;

public class FragmentDetailsCloudService extends FragmentDetails {

	/**
	 * Index into filterNames, saved and restored with textFilter across instance state; 0 together
	 * with an empty textFilter gives filter mode 0.
	 */
	public int filterIndex = 0;
	public String textFilter = "";

	/**
	 * Cached login state; it decides whether the logout button signs out or signs in and whether
	 * setReloadEnabled does anything.
	 */
	boolean isLoggedIn;
	private CloudStorageHelper cloudSession;
	private String[] filterNames;

	private View rootView;
	private Button logoutButton;
	private Button reloadButton;
	private ArrayList<FilterItemView> filterViews;

	private View searchButton;
	private EditText searchEditText;
	boolean isVerticalToolbar;

	private String serviceType;
	private String serviceName;
	private boolean isWideLayout;

	private HostActivity activity;
	private FragmentExplorerCloudService explorerFragment;


	/**
	 * Enter is consumed on both key down and key up, but the search only runs on ACTION_UP, so one
	 * press gives one search.
	 */
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int i, KeyEvent event) {
			if(i == KeyEvent.KEYCODE_ENTER){
				if(event.getAction() == KeyEvent.ACTION_UP){
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
			if(i == EditorInfo.IME_ACTION_SEARCH){
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};

	/**
	 * Hides the keyboard first, then filters by the typed text while keeping the current category
	 * (-1); if hiding fails it is only logged and the search still runs.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				View focusedChild = getView().findFocus();
				if(null != focusedChild){
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null){
						imm.hideSoftInputFromWindow(focusedChild.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}catch (Exception e){
				ErrorLogger.log(e);
			}

			applyFilter(-1,searchEditText.getText().toString());
		}
	};

	/**
	 * Walks the whole view tree depth first, so disabling the root disables every nested control.
	 */
	private void setViewsEnabled(View parent,boolean value){
		parent.setEnabled(value);
		if(parent instanceof ViewGroup){
			ViewGroup viewGroup = (ViewGroup)parent;
			for (int i = 0; i < viewGroup.getChildCount(); i++){
				setViewsEnabled(viewGroup.getChildAt(i),value);
			}
		}
	}

	/**
	 * Mode 1 means some filter is active, e.g. filterIndex 0 with textFilter "abc" gives 1, while
	 * index 0 with "" gives 0.
	 */
	private int computeFilterMode(){
		int ret;
		if(filterIndex != 0){
			ret = 1;
		} else {
			ret = textFilter.length() == 0 ? 0:1;
		}
		return ret;
	}

	/**
	 * When logged out, the whole tree is disabled first and then only the logout button is
	 * re-enabled so the user can still sign in; the logged-in branch re-enables nothing, so
	 * callers must enable the views themselves.
	 */
	private void updateLoginState(boolean value){
		isLoggedIn = value;
		if(value){
			logoutButton.setText(R.string.logout);
		}else{
			setViewsEnabled(rootView,false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.sign_in);
		}
	}

	/**
	 * Landscape uses the vertical toolbar. The search button and edit text fields are re-bound to
	 * whichever toolbar is shown, and the current textFilter is copied in so it survives the
	 * switch.
	 */
	private void updateToolbarLayout(int orientation){
		View vertToolbar = rootView.findViewById(R.id.files_toolbar_v);
		View horToolbar = rootView.findViewById(R.id.files_toolbar_h);

		isVerticalToolbar = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(isVerticalToolbar){
			vertToolbar.setVisibility(View.VISIBLE);
			horToolbar.setVisibility(View.GONE);
		}else{
			vertToolbar.setVisibility(View.GONE);
			horToolbar.setVisibility(View.VISIBLE);
		}

		searchButton = rootView.findViewById(isVerticalToolbar ? R.id.item_search_button_v:R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);

		searchEditText = (EditText)rootView.findViewById(isVerticalToolbar ? R.id.item_search_text_v:R.id.item_search_text_h);
		searchEditText.setText(textFilter);
		searchEditText.setOnEditorActionListener(editorActionListener);
		searchEditText.setOnKeyListener(searchKeyListener);
		searchEditText.clearFocus();
		// Moving focus to this view keeps the search box from holding focus and raising the
		// keyboard.
		rootView.findViewById(R.id.tmp_focus).requestFocus();
	}

	/**
	 * Removes the two token keys from the private "CLOUD" preferences; apply writes in the
	 * background.
	 */
	private void clearDropboxTokens(){

		SharedPreferences sharedPref = activity.getSharedPreferences("CLOUD",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("DropboxTokenKey");
		editor.remove("DropboxTokenSecret");
		editor.apply();

	}

	/**
	 * Both captions are filled every time, but they are only shown in mode 1.
	 */
	private void updateFilterCaptions(int mode){
		//setup filter captions
		TextView tv = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
		tv.setText(textFilter);


		tv = (TextView)rootView.findViewById(R.id.files_caption_filter);
		tv.setText(filterNames[filterIndex]);


		if(mode == 1){
			tv.setVisibility(View.VISIBLE);
			tv = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
			tv.setVisibility(View.VISIBLE);
		}else{
			tv.setVisibility(View.GONE);
			tv = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
			tv.setVisibility(View.GONE);
		}


	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built.
		if(container == null){
			return null;
		}

		isWideLayout = isTablet();

		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View vertToolbar = rootView.findViewById(R.id.files_toolbar_v);
		View horToolbar = rootView.findViewById(R.id.files_toolbar_h);
		// Both toolbars stay hidden until updateToolbarLayout picks one in onActivityCreated.
		vertToolbar.setVisibility(View.GONE);
		horToolbar.setVisibility(View.GONE);


		logoutButton = (Button)rootView.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sign-out is followed by resetFilters, which disables the views and rebuilds the
				// list as logged out; sign-in hands this fragment to the session, and its result
				// comes back through onActivityResult.
				if(isLoggedIn){
					try {
						cloudSession.logout();
						resetFilters();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}else{
					cloudSession.login(FragmentDetailsCloudService.this);
				}
			}
		});

		reloadButton = (Button)rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The explorer is null until the first applyFilter or a restore.
				if(explorerFragment != null){
					explorerFragment.onFolderChanged(true);
				}
			}
		});

		//setup filter button
		View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		filterViews = new ArrayList<>();
		//setup filters list

		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParams.setMargins(10,4,10,4);

		View.OnClickListener filterClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the filter's position; null text keeps the current text filter.
				int value = (int)v.getTag();
				applyFilter(value, null);
			}
		};
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filtersHolder = (LinearLayout)rootView.findViewById(R.id.files_toolbar_filters_holder);
		// One item per filter name, tagged with its index, which applyFilter compares against
		// filterIndex.
		for(int i = 0; i < filterNames.length; i++){
			FilterItemView item = new FilterItemView(inflater.getContext(),0,filterNames[i],"files_device");
			item.setLayoutParams(itemParams);
			filtersHolder.addView(item);
			filterViews.add(item);
			item.setTag(i);
			item.setOnClickListener(filterClickListener);
		}

		// Restores the filter state; the restored text reaches the search box later, in
		// updateToolbarLayout.
		if (savedInstanceState != null){
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			textFilter = savedInstanceState.getString("cur_files_text_filter");
			FilterItemView item = (FilterItemView)filtersHolder.findViewWithTag(filterIndex);
			item.setChecked(true);
			TextView tv = (TextView)filterButton.findViewById(R.id.files_toolbar_button_filter_text);
			tv.setText(filterNames[filterIndex]);
		}

		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back on key up moves the device-cloud explorer one folder up and consumes the
				// key; at the root, or for other explorers, false lets default back handling run.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(explorerFragment instanceof FragmentExplorerDeviceCloudService){
							FragmentExplorerDeviceCloudService fragment = (FragmentExplorerDeviceCloudService)explorerFragment;
							if(!fragment.isAtRoot()){
								return fragment.goUp();
							}
						}
					}
				}
				return false;
			}
		});

		return rootView;
	}


	@Override
	public void onResume() {
		// The session may have ended while the fragment was paused, so the UI drops to the
		// logged-out state.
		if(!cloudSession.isLoggedIn()){
			resetFilters();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", textFilter);
	}

	@Override
	public void onSelectionCleared() {
		// Removes the list child, if present, without animation; a failing commit is only logged.
		Fragment tmpFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if(tmpFragment != null){
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(tmpFragment);
			try{
				ft.commit();
			}catch (Exception e){
				ErrorLogger.log(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbarLayout(newConfig.orientation);
	}

	public void setReloadEnabled(boolean val){
		// Does nothing before the view exists, while logged out (the button stays disabled) or
		// once detached.
		if(reloadButton == null){
			return;
		}

		if(!isLoggedIn){
			return;
		}

		if(!isAdded()){
			return;
		}

		reloadButton.setEnabled(val);
	}

	/**
	 * -1 keeps the current category and null keeps the current text. E.g. applyFilter(2, null)
	 * with an empty textFilter sets filterIndex 2, computes mode 1, shows the captions and builds
	 * a mode-1 explorer. It returns early when the activity is gone or the fragment is detached,
	 * since the views and child manager are then unusable.
	 */
	public void applyFilter(int value,String text){

		if(activity == null || activity.isFinishing()){
			return;
		}
		if(!isAdded()){
			return;
		}

		View filterButton;
		TextView fileTextFilter;
		int mode;

		if(value >= 0){
			filterIndex = value;
		}

		if(null != text){
			textFilter = text;
		}

		searchEditText.setText(textFilter);

		//set selected filter name on the filter button
		filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		fileTextFilter = (TextView)filterButton.findViewById(R.id.files_toolbar_button_filter_text);
		fileTextFilter.setText(filterNames[filterIndex]);

		// clear other selections
		for (FilterItemView view : filterViews){
			// The tag is unboxed to compare the item's index with filterIndex.
			if((Integer)(view.getTag()) == filterIndex){
				view.setChecked(true);
			}else{
				view.setChecked(false);
			}
		}

		mode = computeFilterMode();
		updateFilterCaptions(mode);
		// A new explorer is built on every call; the reference is kept for reload and back
		// handling.
		explorerFragment = FragmentExplorerCloudService.newInstance(mode,isLoggedIn,serviceName,isWideLayout,serviceType);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, explorerFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Allowing state loss lets this run after state is saved, such as from onActivityResult.
		ft.commitAllowingStateLoss();
	}

	public void resetFilters() {
		// Marks the UI logged out and rebuilds the list, keeping filterIndex and textFilter as
		// they are.
		updateLoginState(false);
		applyFilter(-1,null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		// Runs on every activity creation, before the login state is read.
		clearDropboxTokens();

		isLoggedIn = cloudSession.isLoggedIn();
		// The toolbar must be bound before updateLoginState, since a logged-out state disables the
		// whole tree including it.
		updateToolbarLayout(getResources().getConfiguration().orientation);
		updateLoginState(isLoggedIn);

		// On a fresh start the list is built; on restore the child manager has already recreated
		// the explorer, so only the reference is taken back.
		if(savedInstanceState == null){
			applyFilter(-1,null);
		}else{
			//restore existing file list
			Fragment tmpFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if(tmpFragment != null  && tmpFragment instanceof FragmentExplorerCloudService){
				explorerFragment = (FragmentExplorerCloudService)tmpFragment;
			}
		}
	}

    public void showFilterDialog(){
        // The dialog item index equals the filterNames index, so it is passed straight to
        // applyFilter.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.choose_filter);
        builder.setItems(filterNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
               applyFilter(item,null);
            }
        });
        builder.show();

    }

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// The session handles the sign-in result first; only a successful login changes the UI,
		// and a failed one leaves it logged out.
		cloudSession.onActivityResult(requestCode,resultCode,data);

		if(cloudSession.isLoggedIn()){
			isLoggedIn = true;
			// Views are enabled before updateLoginState(true), which does not enable them itself.
			setViewsEnabled(rootView,true);
			updateLoginState(true);
			applyFilter(-1,null);
		}

	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The host must be a HostActivity, and the arguments must carry "type" and "service".
		activity =  (HostActivity)getActivity();

		Bundle bundle = getArguments();
		serviceType = bundle.getString("type");
		serviceName = bundle.getString("service");
		// The session is created here, before onActivityCreated and onResume use it.
		cloudSession = CloudStorageHelper.create(serviceName,activity);
	}

}
