/*
 * Browses folders, starting at the scan folder, and lists their entries filtered by file type and
 * name text. Both are read from FragmentDetailsFiles statics when the fragment is created.
 * reloadFiles clears the list, updates the caption, cancels any running loader and starts a
 * FileScanThread. That thread fills entries and then posts a ScanFileAdapter over them. Clicking a
 * readable folder descends into it and copies the path to FragmentDetailsFiles.devicePath. The
 * nested filter, cancellable thread and comparator serve that thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.ui.widget.FileItemView;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import util.FileEntry;

public class ListFragmentScan extends ListFragment {
	
	/**
	 * Field initializers read the statics once per instance, so later changes to the filter do not
	 * affect this fragment.
	 */
	protected int fileType = FragmentDetailsFiles.filterIndex;
	protected String nameFilter= FragmentDetailsFiles.filterText;
	protected String currentPath= "/";
	protected String rootPath= "/";
	protected ArrayList<FileEntry> entries;
	public volatile CancellableThread loader;
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		
		FileEntry entry= entries.get(position);
		File file= new File(entry.path);
		
		// Clicks on files or unreadable folders leave the path unchanged, but the click is still
		// passed to super.
		if (file.isDirectory() && file.canRead()) {
			currentPath= entry.path;
			FragmentDetailsFiles.devicePath= entry.path;
			reloadFiles();
		}
			
		super.onListItemClick(listView, view, position, id);
		
	}
	
	public String getCurrentPath() {
		return currentPath;
	}
	
	protected void reloadFiles() {
		entries = new ArrayList<FileEntry>();
		// With the adapter removed, the list shows nothing until the loader posts its new adapter.
		setListAdapter(null);
		Activity activity= getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView caption= (TextView)activity.findViewById(R.id.files_caption_device);
			if (caption != null) {
				caption.setText(FragmentDetailsFiles.device.name + " " + currentPath);
			}
		}

		// cancel current loader thread, if exists
		if (loader != null && loader.isAlive()) {
			// cancel only sets a flag, so the old thread stops at its next check rather than at
			// once.
			loader.cancel();
			loader = null;
		}
		
		// start loader thread
		loader = new FileScanThread(this);
		loader.start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The path is set before the first reloadFiles, so the first scan starts in the scan
		// folder; rootPath stays "/", so ".." is offered up to the root.
		currentPath= ActivityScan.getScanFolderPath(requireContext());
		super.onActivityCreated(savedInstanceState);
		reloadFiles();
	}
	
	public static class ScanFileAdapter extends BaseAdapter {

		public ScanFileAdapter(Context context, List<FileEntry> items) {
			this.context= context;
			this.items= items; 
		}
		
		private Context context;
		private List<FileEntry> items;
		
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
		public boolean isEnabled(int position) {
			FileEntry entry = items.get(position);
			// FileScanThread gives type 1 to every non-directory, so only folders and ".." can be
			// clicked.
			return entry.type != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			FileEntry entry= items.get(position);
			
			FileItemView view;
			// A recycled view is reset field by field instead of being rebuilt.
			if (convertView == null) {
				view= new FileItemView(context, entry.name, entry.type, entry.description);
			} else {
				view= (FileItemView) convertView;
				view.setName(entry.name);
				view.setDescription(entry.description);
				view.setType(entry.type);
			}
			return view;
			
		}

	}
	
	static class ScanFileFilter implements FileFilter {
		
		int fileType;
		String nameFilter;
		
		public ScanFileFilter(int fileType, String nameFilter) {
			this.fileType = fileType;
			this.nameFilter = nameFilter;
		}
		
		@Override
		public boolean accept(File pathname) {

			// Readable folders pass whatever the name and type filters say, so navigation stays
			// possible.
			if (pathname.isDirectory()) {
				return pathname.canRead();
			}
			if (!pathname.canRead()) {
				return false;
			}
			// An empty filter matches everything, and the match is case-sensitive.
			if (nameFilter.length() != 0 && !pathname.getName().contains(nameFilter)) {
				return false;
			}
			switch (fileType) {
			case 1: // images
					String name = pathname.getName();
					int pos = name.lastIndexOf('.');
					if (pos < 0) {
						return false;
					}
					// "Photo.JPG" gives "jpg" and passes for type 1, while "README" has no dot and
					// fails for types 1 and 2; any other type accepts all files.
					name = name.substring(pos + 1).toLowerCase();
					return "jpg".equals(name) || "png".equals(name) || "gif".equals(name) || "bmp".equals(name) || "jpe".equals(name) || "jpeg".equals(name);
			case 2: // documents
					name = pathname.getName();
					pos = name.lastIndexOf('.');
					if (pos < 0) {
						return false;
					}
					name = name.substring(pos + 1).toLowerCase();
					return "pdf".equals(name) || "doc".equals(name) || "xls".equals(name) || "txt".equals(name) || "ppt".equals(name)
							|| "docx".equals(name) || "xlsx".equals(name) || "pptx".equals(name) || "hwp".equals(name);
			default:
					return true;
			}
		
		}
		
	}
	
	protected class CancellableThread extends Thread {
		
		/**
		 * cancel sets this flag, and the thread's run method polls it.
		 */
		protected boolean cancelled;
		
		public void cancel() {
			cancelled= true;
		}
		
	}
	
	Comparator<FileEntry> comparator = new Comparator<FileEntry>() {

		@Override
		public int compare(FileEntry lhs, FileEntry rhs) {
			// Entries are ordered by sortOrder first, then by name ignoring case.
			int result= lhs.sortOrder - rhs.sortOrder;
			if (result == 0) {
				result= lhs.name.compareToIgnoreCase(rhs.name);
			}
			return result;
		}
		
	};

}
