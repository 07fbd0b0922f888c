/*
 * Loads the files for FragmentExplorerDeviceGDrive on a background thread. When reload is set it
 * appends the files of currentDir to the owner's files, sorts them, prepends a ".." entry below
 * the root and pushes the current folder. It then posts UpdateUiRunnable to the UI thread if the
 * activity is still alive. The owner's fields are written directly from this thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import java.util.Collections;

import logging.ErrorLogger;
import util.FileEntry;

class LoadTask extends FragmentExplorerGDrive.CancellableThread {

	final FragmentDetailsGDrive details;
	final boolean reload;
	final FragmentExplorerDeviceGDrive owner;

	LoadTask(FragmentExplorerDeviceGDrive owner, boolean cached, FragmentDetailsGDrive details) {
		// CancellableThread is an inner class of FragmentExplorerGDrive, so the owner is passed as
		// its enclosing instance.
		owner.super();
		this.owner = owner;
		this.reload = cached;
		this.details = details;
    }

	@Override
	public void run() {

		if (reload) {
            try {
                owner.files.addAll(owner.fetchFiles(owner.currentDir));
            } catch(Exception e) {
                // A failed fetch is only logged and flagged; sorting and the ".." entry still run
                // on whatever files holds.
                ErrorLogger.log(e);
                owner.hasError2 = true;
            }

			Collections.sort(owner.files, owner.sortComparator);
			if (!"root".equals(owner.currentDir)) {
				// type 9 marks the link to the parent folder
				owner.files.add(0, new FileEntry(owner.currentDir, "..", 9));
				if (!owner.folders.get(owner.folders.size() - 1).id.equals(owner.currentDir)) {
					owner.folders.add(new FileEntry(owner.currentDir, owner.currentDirName, 0));
				}
			}
		}


        Activity activity = owner.getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new UpdateUiRunnable(this, activity));
		}
	}

}
