/*
 * Browses Drive folders like the cloud explorer, but loads them on a background LoadTask whose
 * results UpdateUiRunnable applies on the UI thread. The folders stack starts with the "root" id
 * named "/". handleBack pops it and restores currentDir and currentDirName from the new top before
 * reloading. reload cancels any running load before starting another, and starts one only when an
 * access token is present.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Comparator;

import util.FileEntry;

public class FragmentExplorerDeviceGDrive extends FragmentExplorerGDrive {

	HostActivity listener;

	/**
	 * Set by LoadTask when a fetch fails; UpdateUiRunnable shows the drive error once and clears
	 * it.
	 */
	boolean hasError2 = false;

	Comparator<FileEntry> sortComparator = new Comparator<FileEntry>() {

		@Override
		public int compare(FileEntry object1, FileEntry object2) {
			int result = object1.type - object2.type;
			return result == 0 ? object1.name.compareToIgnoreCase(object2.name) : result;
		}

	};

	public FragmentExplorerDeviceGDrive() {
		super();
		folders = new ArrayList<FileEntry>();
		folders.add(new FileEntry("root", "/", 0));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_explorer, container, false);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK &&
						event.getAction() == KeyEvent.ACTION_UP) {
					if (!isAtRoot()) {
                        return handleBack();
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
		if (listener == null) {
			listener = (HostActivity) getActivity();
		}
	}

	@Override
	protected void reload(boolean cached) {
        FragmentDetailsGDrive detailsFragment = (FragmentDetailsGDrive) getParentFragment();
        if (detailsFragment != null)
            detailsFragment.setReloadEnabled(false);
		if (cached) {
			files = new ArrayList<>();
		}
		setListAdapter(null);
		// A load still running is cancelled and forgotten, so only the new task is tracked in
		// downloadThread.
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.cancel();
			downloadThread = null;
		}
		// Without a token the list stays empty and the reload control stays disabled.
		if (accessToken != null) {
			setScanning(true);
			downloadThread = new LoadTask(this, cached, detailsFragment);
			downloadThread.start();
		}
	}

    @Override
    public boolean handleBack() {
		boolean result = false;
		// Example: with folders [root "/", X] and X current, X is removed and currentDir becomes
		// "root", so isAtRoot turns true.
		if ((files.size() > 0) && files.get(0).name.equals("..")) {
            result = true;
			if (folders.size() > 1) {
				folders.remove(folders.size() - 1);
			}
			currentDirName = folders.get(folders.size() - 1).name;
			currentDir = folders.get(folders.size() - 1).id;
			reload(true);
		}
        return result;
	}

    public boolean isAtRoot() {
		return "root".equals(currentDir);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listener = (HostActivity) getActivity();
		reload(savedInstanceState == null);
	}

}
