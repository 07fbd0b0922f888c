/*
 * Device file browser built on FragmentExplorer. onCreateView takes the root and starting folder
 * from FragmentDetailsFiles, and closes the activity if no device is selected. onActivityCreated
 * then calls loadFiles, which clears the list, shows the scanning indicator and starts a
 * DeviceScanTask that lists currentDir through ExtensionFileFilter and sorts it with comparator.
 * The Back key and navigateUp move to the parent through the ".." entry that the scan places
 * first.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hammermill.premium.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;

import util.FileEntry;

public class FragmentExplorerDevice extends FragmentExplorer {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;
		View v = inflater.inflate(R.layout.list_explorer, container, false);
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled only on key release and only below the root. At the root, or
                // when navigateUp fails, returning false lets the system handle the key.
                if( (keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
					if (!isAtRoot()) {
						return navigateUp();
                    }
                }
                return false;
			}
		});

		if (FragmentDetailsFiles.device == null) {
			getActivity().finish();
			return null;
		}
		rootDir = FragmentDetailsFiles.device.getPath();
		currentDir = FragmentDetailsFiles.devicePath;
		return v;
	}

	@Override
	protected void loadFiles() {
		entries = new ArrayList<>();
		// Clears the shown list while the new folder is being scanned.
		setListAdapter(null);
		setScanningVisible(true);
		Activity a = getActivity();
		if (a !=null && !a.isFinishing()) {
			TextView tv = (TextView) a.findViewById(R.id.files_caption_device);
			if (tv != null) {
				tv.setText(FragmentDetailsFiles.device.name + " " + currentDir);
			}
		}
		// A still-running scan is cancelled so that it stops before posting results. The new
		// DeviceScanTask then reads the updated currentDir.
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.cancel();
			scanThread = null;
		}
		scanThread = new DeviceScanTask(this);
		scanThread.start();
	}

	public boolean isAtRoot() {
		return rootDir.equals(currentDir);
	}

	public boolean navigateUp() {
		// Relies on the scan putting ".." at index 0. Until a scan finishes, entries is a fresh
		// list with no ".." first, so this returns false.
		if (entries.size() > 0) {
			FileEntry e = entries.get(0);
			if (e.name.equals("..")) {
				File f = new File(e.path);
				if (f.isDirectory() && f.canRead()) {
					FragmentDetailsFiles.devicePath = currentDir = e.path;
					loadFiles();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadFiles();
	}
	
	Comparator<FileEntry> comparator = new Comparator<FileEntry>() {
		@Override
		public int compare(FileEntry lhs, FileEntry rhs) {
			// Orders by rank, lower first, and breaks ties by case-insensitive name, e.g. "b.txt"
			// comes before "C.txt" at equal rank.
			int res = lhs.rank - rhs.rank;
			if (res == 0) {
				res = lhs.name.compareToIgnoreCase(rhs.name);
			}
			return res;
		}
	};

	static class ExtensionFileFilter implements FileFilter {
		
		int type;
		String nameFilter;
		
		public ExtensionFileFilter(int type, String nameFilter) {
			this.type = type;
			this.nameFilter = nameFilter;
		}

		@Override
		public boolean accept(File pathname) {
			// Readable folders always pass, whatever the name filter or type, so the user can
			// still browse into them.
			if (pathname.isDirectory()) {
				return pathname.canRead();
			}
			if (!pathname.canRead()) return false;
			// A non-empty filter must appear in the file name, and the match is case-sensitive.
			if (nameFilter.length() != 0)
				if (!pathname.getName().contains(nameFilter)) return false;
			// type 1 keeps images only, type 2 documents only
			if (type == 1) {
				String name = pathname.getName();
				// The extension is the text after the last dot, lowercased, e.g. "photo.JPG" gives
				// "jpg". Names without a dot are rejected.
				int pos = name.lastIndexOf('.');
				if (pos < 0) return false;
				String ext = name.substring(pos + 1).toLowerCase();
				if ("jpg".equals(ext)) return true;
				if ("png".equals(ext)) return true;
				if ("gif".equals(ext)) return true;
				if ("bmp".equals(ext)) return true;
				if ("jpe".equals(ext)) return true;
				if ("jpeg".equals(ext)) return true;
				return false;
			} else if (type == 2) {
				String name = pathname.getName();
				int pos = name.lastIndexOf('.');
				if (pos < 0) return false;
				String ext = name.substring(pos + 1).toLowerCase();
				if ("pdf".equals(ext)) return true;
				if ("doc".equals(ext)) return true;
				if ("xls".equals(ext)) return true;
				if ("txt".equals(ext)) return true;
				if ("ppt".equals(ext)) return true;
				if ("docx".equals(ext)) return true;
				if ("xlsx".equals(ext)) return true;
				if ("pptx".equals(ext)) return true;
				if ("hwp".equals(ext)) return true;
				return false;
			}
			// Any other type accepts every readable file that passed the name filter.
			return true;
		}
		
	}

}
