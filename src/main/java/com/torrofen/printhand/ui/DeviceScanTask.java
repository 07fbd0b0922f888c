/*
 * Lists the owner fragment's current directory on a background thread, adding folders and files to
 * the owner's entries list, then posts a ScanCompleteRunnable to the UI thread to show them.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Collections;

import util.FileEntry;

class DeviceScanTask extends FragmentExplorer.ScanThread {

	final FragmentExplorerDevice owner;

	DeviceScanTask(FragmentExplorerDevice fragmentExplorerDevice) {
		// ScanThread is an inner class of FragmentExplorer, so the qualified super call binds this
		// thread to the owning fragment as its enclosing instance.
		fragmentExplorerDevice.super();
		owner = fragmentExplorerDevice;
	}

	@Override
	public void run() {
		File dir = new File(owner.currentDir);
		
		File[] files = new File(owner.currentDir).listFiles(new FragmentExplorerDevice.ExtensionFileFilter(owner.fileType, owner.startDir));
		// When listFiles returns null, nothing is added and no completion is posted.
		if (files != null) {
			// entry types: 0 folder, 1 file, 9 parent folder
			for (File f : files) {
				if (f.isDirectory()) {
					owner.entries.add(new FileEntry(f.getPath(), f.getName(), 0));
				} else {
					owner.entries.add(new FileEntry(f.getPath(), f.getName(), 1, f.length(), DateUtils.formatDateTime(owner.getActivity(), f.lastModified(), 64)));
				}
				if (cancelled) return;
			}
			Collections.sort(owner.entries, owner.comparator);
			// The list is sorted first, so the parent entry inserted here always stays at index 0,
			// where navigateUp looks for it.
			if (!owner.currentDir.equals(owner.rootDir)) {
				owner.entries.add(0, new FileEntry(dir.getParent(), "..", 9));
			}
			if (cancelled) return;

			Activity a = owner.getActivity();
			if (a !=null && !a.isFinishing()) {
				a.runOnUiThread(new ScanCompleteRunnable(this));
			}
		}
	}

}
