/*
 * Base list fragment for browsing files. newInstance picks the search or device subclass, the
 * subclass fills entries in loadFiles, and this class turns clicks into folder navigation or a
 * preview launch. Directory state lives in currentDir, startDir, rootDir and fileType, seeded from
 * FragmentDetailsFiles statics. ScanThread carries a cancel flag for background scans, and
 * ExplorerAdapter renders entries as FileItemView rows.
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

import com.torrofen.printhand.ui.widget.FileItemView;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.List;

import util.FileEntry;

public class FragmentExplorer extends ListFragment {
	
	/**
	 * Volatile so that a thread calling stopScanning sees the scan started most recently.
	 */
	public volatile ScanThread scanThread;

	protected ArrayList<FileEntry> entries; 
	protected String currentDir = "/";
	/**
	 * These initialisers copy the FragmentDetailsFiles filter values once, when the fragment is
	 * created.
	 */
	protected String startDir = FragmentDetailsFiles.filterText;
	protected String rootDir = "/";
	
	protected int fileType = FragmentDetailsFiles.filterIndex;
	
	public static final String[] imageExtensions = new String[]{"jpg", "png", "gif", "bmp", "jpe", "jpeg"}; 
	public static final String[] documentExtensions = new String[]{"pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp"};
	
	public static FragmentExplorer newInstance(int scannerType) {
		FragmentExplorer fragment;
		// type 1 shows search results, any other type browses the device
		switch (scannerType) {
		case 1: {
			fragment = new FragmentExplorerSearch();
			break;
		}
		default: {
			fragment = new FragmentExplorerDevice();
			break;	
		}
		}

		Bundle args = new Bundle();
		args.putInt("type", scannerType);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileEntry e = entries.get(position);
		java.io.File file = new java.io.File(e.path);
		if (file.isDirectory()) {
			if (file.canRead()) {
				// The path is also written back to FragmentDetailsFiles.devicePath, so a recreated
				// FragmentExplorerDevice reopens this folder. Unreadable folders are ignored.
				currentDir = FragmentDetailsFiles.devicePath = e.path;
				loadFiles();
				return;
			} else {
				return;
			}
		}

		Intent intent = new Intent();
		HostActivity host = (HostActivity) getActivity();
		// type 2 is an image entry
		if (e.type == 2) {
			intent.setClass(host, ActivityPreviewImages.class);
		} else {
			intent.setClass(host, ActivityPreviewFiles.class);
			// A name ending in ".pdf" in any case, e.g. "SCAN.PDF", is routed to the PDF proxy
			// screen instead.
			if (e.path.toLowerCase().endsWith(".pdf")) {
				intent.setClass(host, ActivityPreviewFilesPDFProxy.class);	
			} 

			// Non-image files show a processing indicator, which is hidden again right after
			// startActivity returns.
			host.showProgress(getResources().getString(R.string.processing));
		}
		intent.putExtra("path", e.path);
		intent.putExtra("type", "files");

		startActivity(intent);
		host.hideProgress();
	}

	protected class ScanThread extends Thread {
		
		/**
		 * The scanning thread polls this flag between steps. cancel only sets it, so the thread
		 * stops at its next check, not at once.
		 */
		protected boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
		
	}

	public void stopScanning() {
		// Only a running scan is cancelled; a finished or absent one is left alone.
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.cancel();
		}
	}

	protected void loadFiles() {
		// overridden by subclasses
	}

	/**
	 * Looks the indicator up in the activity, not in the fragment's view, and does nothing if the
	 * activity is gone, is finishing or has no such view.
	 */
	protected void setScanningVisible(boolean visible) {
		Activity a = getActivity();
		if (a !=null && !a.isFinishing()) {
			View scanningProgress = a.findViewById(R.id.scanning);
			if (scanningProgress != null) {
				scanningProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	protected static class ExplorerAdapter extends BaseAdapter {

		private Context context;
		private List<FileEntry> items;

		public ExplorerAdapter(Context context, List<FileEntry> items) {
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
			FileItemView view;
			// Recycled rows are updated in place rather than rebuilt.
			if (convertView == null) {
				view = new FileItemView(context, entry.name, entry.type, entry.description);
			} else {
				view = (FileItemView) convertView;
				view.setName(entry.name);
				view.setDescription(entry.description);
				view.setType(entry.type);
			}
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Entries of type 1 report as disabled, so the ListView delivers no clicks for them.
			return items.get(position).type != 1;
		}

	}
	
}
