/*
 * Browses a cloud service's folders as a list, keeping a stack of visited folders in folders that
 * starts with the root entry added in onCreate. onActivityCreated calls onFolderChanged, which,
 * when authorised, streams listFiles results into entries. It then sorts them, prepends a ".."
 * entry outside the root, pushes the current folder and hands the list to showListing. The back
 * key and goUp pop the stack and reload. The parent details fragment's reload control is disabled
 * when a load starts and re-enabled when the listing is shown or an error is reported.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import cloud.CloudListener;
import cloud.CloudRequest;
import cloud.CloudResult;
import com.torrofen.cloudapi.CloudFile;
import logging.ErrorLogger;
import util.FileEntry;

public class FragmentExplorerDeviceCloudService extends FragmentExplorerCloudService {

	/**
	 * Orders by type ascending, then by name ignoring case, so every entry of a lower type comes
	 * first; the ".." entry is inserted after sorting, so its type does not affect its position.
	 */
	Comparator<FileEntry> sortComparator = new Comparator<FileEntry>() {

		@Override
		public int compare(FileEntry object1, FileEntry object2) {
			int result = object1.type - object2.type;
			if (result == 0) {
				result = object1.name.compareToIgnoreCase(object2.name);
			}
			return result;
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is no view to attach, so the fragment shows no UI.
		if (container == null) {
			return null;
		}

		authorised = isTablet();

		View view = inflater.inflate(R.layout.list_explorer, container, false);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled, so one press goes up one level; at the root
				// false is returned and the activity handles back itself.
				if (keyCode == KeyEvent.KEYCODE_BACK &&
						event.getAction() == KeyEvent.ACTION_UP) {
					if (!isAtRoot()) {
						return goUp();
					}
				}
				return false;
			}
		});
		return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		// The host activity is cached once and used for error messages.
		if (host == null) {
			host = (HostActivity) getActivity();
		}
	}

    @Override
	protected void onFolderChanged(boolean reload) {
        FragmentDetailsCloudService detailsFragment = (FragmentDetailsCloudService) getParentFragment();
        if (detailsFragment != null)
            detailsFragment.setReloadEnabled(false);
		if (reload) {
			// A reload starts from an empty list; without it the existing entries are shown again
			// as they are.
			entries = new ArrayList<>();
		}
		// Clearing the adapter hides the old listing while the new one loads.
		setListAdapter(null);
		if (isAuthorised()) {
			setScanningVisible(true);
			if (reload) {
				cloudService.listFiles(currentFolder.id, new CloudListener() {
					@Override
					public void onItem(CloudFile item) {
						entries.add(new FileEntry(item));
					}

					@Override
					public void onComplete(CloudResult result) {
						Collections.sort(entries, sortComparator);
						if (!currentFolder.equals(new FileEntry(cloudService.getRootId()))) {
							// type 9 marks the link to the parent folder
							entries.add(0, new FileEntry(currentFolder.id, "..", 9));
							// Pushing only when the top differs keeps a reload of the same folder,
							// such as after goUp, from adding it twice.
							if (!folders.get(folders.size() - 1).equals(currentFolder)) {
								folders.add(currentFolder);
							}
						}

						showListing();
					}

					@Override
					public void onError(CloudRequest request, CloudException ex) {
						ErrorLogger.log(ex);
						// String lookup and UI updates need the fragment attached; logging and the
						// logout below run either way.
						if (isAdded()) {
							host.showError(getString(R.string._error, cloudService.getServiceName()) + "\n\n" + ex.getMessage());
							setScanningVisible(false);
							if (detailsFragment != null)
								detailsFragment.setReloadEnabled(true);
						}
						// An authentication failure also logs the service out and resets the
						// parent fragment's filters.
						if (ex instanceof CloudAuthException) {
							cloudService.logout();
                            FragmentDetailsCloudService detailsFragment = (FragmentDetailsCloudService) getParentFragment();
                            detailsFragment.resetFilters();
						}
					}
				});
			} else {
				showListing();
			}
		}
	}

    @Override
    public boolean goUp() {
        // A leading ".." exists only below the root. Example: with folders [root, A, B] and B
        // current, B is removed, A becomes current and is reloaded, and onComplete does not push A
        // again because it is already on top.
        if ((entries.size() > 0) && entries.get(0).name.equals("..")) {
            if (folders.size() > 1) {
                folders.remove(folders.size() - 1);
            }
            currentFolder = folders.get(folders.size() - 1);
            onFolderChanged(true);
            return true;
        }
        return false;
    }

    public boolean isAtRoot() {
		return new FileEntry(cloudService.getRootId()).equals(currentFolder);
	}

	private void showListing() {
        FragmentDetailsCloudService detailsFragment = (FragmentDetailsCloudService) getParentFragment();

		Activity activity = getActivity();
		// When the activity is gone or finishing nothing is updated, so the scanning indicator and
		// reload control stay as they were.
		if (activity != null && !activity.isFinishing()) {
			TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
			if (caption != null) {
				caption.setText(currentFolder.id);
			}
			setListAdapter(new CloudExplorerAdapter(getActivity(), entries));
			setScanningVisible(false);

            if (detailsFragment != null)
                detailsFragment.setReloadEnabled(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // A fresh start lists the folder; a restored instance only redisplays the entries it
        // holds.
        onFolderChanged(savedInstanceState == null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folders = new ArrayList<>();
		folders.add(new FileEntry(cloudService.getRootId()));
	}

}
