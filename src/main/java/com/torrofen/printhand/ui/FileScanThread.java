/*
 * Lists one folder of a ListFragmentScan on a background thread and hands the result to the UI. It
 * fills the fragment's entries list with one FileEntry per file or folder the filter accepts,
 * sorts them with the fragment's comparator, and puts a ".." entry first below the root. It checks
 * the inherited cancelled flag while listing and again before posting. It posts a
 * ScanAdapterUpdater to the UI thread only while the activity is alive.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Collections;

import util.FileEntry;

class FileScanThread extends ListFragmentScan.CancellableThread {

    FileScanThread(ListFragmentScan scan) {
        // CancellableThread is an inner class of ListFragmentScan, so its constructor needs the
        // enclosing fragment as qualifier.
        scan.super();
        this.scan= scan;
    }

    final ListFragmentScan scan;
    
    @Override
	public void run() {
		
		File currentDir= new File(scan.currentPath);
        File directory = new File(scan.currentPath);

        ListFragmentScan.ScanFileFilter filter= new ListFragmentScan.ScanFileFilter(scan.fileType, scan.nameFilter);
        File[] entriesArray= directory.listFiles(filter);

        // listFiles gives null for an unreadable path, and then nothing is posted, so the list
        // stays empty.
        if (entriesArray != null) {
            for (File file : entriesArray) {
                if (file.isDirectory()) {
                    scan.entries.add(new FileEntry(file.getPath(), file.getName(), 0));
                } else {
                    scan.entries.add(new FileEntry(file.getPath(), file.getName(), 1, file.length(), DateUtils.formatDateTime(scan.getActivity(), file.lastModified(), 64)));
                }
                if (cancelled) return;
            }
			
			Collections.sort(scan.entries, scan.comparator);
			
			if (!scan.currentPath.equals(scan.rootPath)) {
				// This is added after sorting, so ".." always stays at index 0 whatever the
				// comparator does.
				scan.entries.add(0, new FileEntry(currentDir.getParent(), "..", 9));
			}
			
			if (cancelled) {
				return;
			}
			
			final Activity activity= scan.getActivity();
			
			if (activity == null || activity.isFinishing()) {
				return;
			}
			
			activity.runOnUiThread(new ScanAdapterUpdater(this));
		}
		
	}

}
