/*
 * Base list fragment for browsing a cloud storage service. newInstance picks the search or browse
 * subclass and stores its options as arguments. onCreate builds a CloudStorageHelper for the named
 * service and starts at its root folder, and onActivityCreated can then replace the folder and
 * lists from saved state. Clicking a folder updates currentFolder and calls the onFolderChanged
 * hook. Clicking a file downloads it to the external cache with progress shown by the host and, on
 * success, opens a preview screen.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.ui.widget.CloudItemView;
import com.hammermill.premium.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudCallback;
import cloud.CloudRequest;
import cloud.CloudResult;
import cloud.CloudStorageHelper;
import util.FileEntry;

public abstract class FragmentExplorerCloudService extends ListFragment {

	protected CloudStorageHelper cloudService;
	protected HostActivity host;
	private String serviceType;
	
	protected boolean authorised;
	protected ArrayList<FileEntry> entries;
	protected ArrayList<FileEntry> folders; 
	/**
	 * Starts as the service's root id and is replaced on folder clicks or on state restore. It is
	 * saved together with entries and folders in onSaveInstanceState.
	 */
	protected FileEntry currentFolder;
	
	protected boolean isAuthorised() {
		return getArguments().getBoolean("authorised");
	}
	
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	public static FragmentExplorerCloudService newInstance(int scannerType, boolean authorised, String serviceType, boolean isTablet, String type) {
		FragmentExplorerCloudService fragment;
		// type 1 shows search results, any other type browses the service
		switch (scannerType) {
		case 1: {
			fragment = new FragmentExplorerSearchCloudService();
			break;
		}
		default: {
			fragment = new FragmentExplorerDeviceCloudService();
			break;	
		}
		}
		
		Bundle args = new Bundle();
		// The type argument is what onCreate stores in serviceType and later sends as the
		// preview's type extra. The serviceType parameter goes into the service argument, which
		// selects the helper.
		args.putString("type", type);
		args.putBoolean("authorised", authorised);
		args.putBoolean("is_tablet", isTablet);
		args.putString("service", serviceType);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	private void downloadAndOpen(FileEntry entry) {
		final HostActivity host = (HostActivity) getActivity(); 
		// Lets the host's cancel action abort the running download through the helper.
		host.setCancelListener(new HostActivity.CancelListener() {
			@Override
			public void cancel() {
				cloudService.cancel();
			}
		});
		final FileEntry entry2 = entry;
		// The local copy is named after the entry, so two files with the same name download to the
		// same cache path.
		final File file = new File(requireContext().getExternalCacheDir(), entry2.name);
		cloudService.download(entry2.remoteId, file, new CloudCallback() {
			
			@Override
			public void onProgress(int progress) {
				host.updateProgress(progress);
			}
			
			@Override
			public void onError(CloudRequest request, CloudException e) {
				host.hideProgress();
				host.showError(getString(R.string._error, cloudService.getServiceName()) + "\n\n" + e.getMessage());
				// An authentication failure logs the helper out and tells the parent
				// FragmentDetailsCloudService to reset its filters, so the parent fragment must be
				// of that type.
				if (e instanceof CloudAuthException) {
					cloudService.logout();
					((FragmentDetailsCloudService) getParentFragment()).resetFilters();
				}
			}
			
			@Override
			public void onComplete(CloudResult result) {
				host.hideProgress();
				// Results other than OK only close the progress indicator and open nothing.
				if (result == CloudResult.OK) {
					Intent intent = new Intent();
					// type 2 is an image entry
					if (entry2.type == 2) {
						intent.setClass(host, ActivityPreviewImages.class);
					} else if (entry2.name.toLowerCase().endsWith(".pdf")) {
						intent.setClass(host, ActivityPreviewFilesPDFProxy.class);	
					} else {
						intent.setClass(host, ActivityPreviewFiles.class);	
					}
					// The label ends with the entry's folder path, e.g. path "/Docs/report.pdf"
					// gives "/Docs/". A path with no slash gives an empty folder part, because
					// lastIndexOf returns -1 and the substring ends at 0.
					intent.putExtra("doc_type", cloudService.getServiceName() + " File " + entry2.path.substring(0, entry2.path.lastIndexOf('/') + 1));
					intent.putExtra("doc_title", entry2.name);
					intent.putExtra("path", file.getAbsolutePath());
					intent.putExtra("type", serviceType);
					startActivity(intent);
				}
			}
			
		});
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels any outstanding request once the list view goes away.
		cloudService.cancel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", entries);
		outState.putParcelableArrayList("folders_list", folders);
		outState.putParcelable("current_dir", currentFolder);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreate has already set currentFolder to the root; saved values, when present, replace
		// it and both lists.
		if (savedInstanceState != null) {
			entries = savedInstanceState.getParcelableArrayList("file_list");
			folders = savedInstanceState.getParcelableArrayList("folders_list");
			currentFolder = savedInstanceState.getParcelable("current_dir");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = (HostActivity) getActivity();
		
		Bundle args = getArguments();
		serviceType = args.getString("type");
		cloudService = CloudStorageHelper.create(args.getString("service"), host);
		
		currentFolder = new FileEntry(cloudService.getRootId());
	}
	
	/**
	 * Here this does nothing and returns false, so the parent entry only acts where a subclass
	 * overrides it.
	 */
	public boolean goUp() {
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileEntry entry = entries.get(position);
		// type 9 is the parent folder entry, type 0 a folder
		if (entry.type == 9) {
			goUp();
		} else if(entry.type == 0){
			// Folder clicks pass true to onFolderChanged, which is empty in this class.
			currentFolder = entry;
			onFolderChanged(true);
		} else {
			// Every other type, files included, is downloaded and then opened.
			downloadAndOpen(entry);
		}
	}

	protected void onFolderChanged(boolean modified) {
	}
	
	protected void setScanningVisible(boolean visible) {
		Activity a = getActivity();
		if (a !=null && !a.isFinishing()) {
			View scanningProgress = a.findViewById(R.id.scanning);
			if (scanningProgress != null) {
				scanningProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	protected static class CloudExplorerAdapter extends BaseAdapter {

		private Context context;
		private List<FileEntry> items;

		public CloudExplorerAdapter(Context context, List<FileEntry> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry entry = items.get(position);
			CloudItemView view;
			if (convertView == null) {
				view = new CloudItemView(context, entry.name, entry.type, entry.description, entry.title);
			} else {
				view = (CloudItemView) convertView;
				view.setName(entry.name);
				view.setDescription(entry.description);
				view.setType(entry.type);
				view.setTitle(entry.title);
			}
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// As in the device adapter, entries of type 1 report as disabled and receive no
			// clicks.
			return items.get(position).type != 1;
		}

	}
	
}
