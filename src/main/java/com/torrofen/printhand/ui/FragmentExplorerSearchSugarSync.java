/*
 * Runs a recursive search over a remote folder tree whose listings are XML documents, and lists
 * matching files while the search is still going. A background thread fetches each folder's
 * listing, posts each matching file to a Handler, and queues subfolders to scan once the current
 * listing has been read. The Handler appends to the shared fileList and refreshes the adapter. Its
 * start and end messages show and hide the scanning indicator, and the end message also reports
 * any stored error through the host activity.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import util.FileEntry;
import com.torrofen.printhand.ui.widget.CloudItemView;
import com.hammermill.premium.R;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentExplorerSearchSugarSync extends FragmentExplorerSugarSync {
	
	private BaseAdapter adapter;
	
	/**
	 * Built with no Looper argument, so it is bound to the thread that creates the fragment.
	 * Messages from the scan thread are handled there, so fileList and the adapter change only on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The array holds the address, the display name and the folder path. The path is
				// null for every match after the first in the same folder.
				String[] sub = msg.getData().getStringArray("file");
				fileList.add(new FileEntry(sub[0], sub[1], sub[2]));
				adapter.notifyDataSetChanged();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				setScanningVisible(true);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				setScanningVisible(false);
				// A folder that could not be fetched is reported once the search ends.
				if (hasError) {
					// The detail text, when present, goes below the resource message after a blank
					// line.
					activity.showError(errorDetail == null ? getString(errorResId) : getString(errorResId) + "\n\n" + errorDetail);
					hasError = false;
					errorResId = 0;
					errorDetail = null;
				}
				break;				
			}
			
		}
		
	};
	
	/**
	 * Restores the host reference if it has been cleared since onActivityCreated.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
			activity = (HostActivity) getActivity();
		}
	}
	
	@Override
	protected void loadContents(boolean restart) {
		// This local shadows the activity field and also becomes the adapter's context.
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
					if (caption != null) {
						caption.setText("/");
					}
				}
			});			
		}
		// A restored fragment keeps its old fileList and, with no new thread started below, shows
		// the earlier results without scanning again.
		if (restart) {
			fileList = new ArrayList<FileEntry>();
		}
		adapter = new SearchResultAdapter(activity, fileList);
		setListAdapter(adapter);
		// Any running scan is cancelled before the adapter is replaced, so an old thread doesn't
		// keep adding results after this call.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}
		if (restart) {
			loadThread = new StoppableThread() {
				@Override
				public void run() {
					FragmentExplorerSearchSugarSync.this.handler.sendEmptyMessage(1);
					SearchFileFilter searchFilter = new SearchFileFilter(filter, textFilter);
					// A depth of -1 means no limit: it only decreases, so the depth check below
					// never skips a folder.
					scan(rootDir, "/", searchFilter, -1);
					FragmentExplorerSearchSugarSync.this.handler.sendEmptyMessage(2);	
				}
				public void scan(String url1, String path, SearchFileFilter searchFilter, int depth) {
					// Any failure is logged and ends the scan of this folder only. The parent's
					// loop goes on to the next sibling.
					try {
						Document document = fetchDocument(url1);

//						parsing XML

						ArrayList<FileEntry> level = new ArrayList<FileEntry>();

						NodeList nodes = document.getDocumentElement().getChildNodes();
						boolean found = false;
						String url = "", name = "";
						int iconId = -1;

						for (int i = 0, n = nodes.getLength(); i < n; i++) {
							Node node = nodes.item(i);
							NodeList list = node.getChildNodes();
							String nodeName = node.getNodeName();

							int type = 0;
							// Both of these elements are treated as folders, and every other
							// element as a file.
							if ("collection".equals(nodeName) || "receivedShare".equals(nodeName)) {
								type = 1;
							}

							url = "";
							name = "";
							iconId = -1;
							for (int j = 0, m = list.getLength(); j < m; j++) {
								if (cancelled) {
									return;
								}
								Node e = list.item(j);
								nodeName = e.getNodeName();
								// Every child element is expected to hold a text node; an empty
								// element or a whitespace text node has no child and is skipped.
								Node first = e.getFirstChild();
								if (first == null) {
									continue;
								}
								String value = first.getNodeValue();
								if ("displayName".equals(nodeName)) {
									name = value;
								} else if ("ref".equals(nodeName) || "sharedFolder".equals(nodeName)) {
									url = value;
								} else if ("iconId".equals(nodeName)) {
									// Any stored value of 0 or more gives a positive result, which
									// later adds a start parameter to the folder address. For
									// example, "0" becomes 1.
									iconId = Integer.valueOf(value) + 1;
								}
							}

							if (type == 0) {
								if (searchFilter.matches(name)) {
									Message message = new Message();
									message.what = 0;
									Bundle data = new Bundle();
									// Only the first match in a folder carries the path, so the
									// folder's path is shown once above its files.
									data.putStringArray("file", new String[] { url, name, found ? null : path, });
									message.setData(data);
									handler.sendMessage(message);
									found = true;
								}
								
							} else {
								// The suffix is added only when it is missing, so a link that
								// already ends in "/contents" is used as it is.
								if (!url.endsWith("/contents")) {
									url += "/contents";
								}
								if (iconId > 0) {
									url += "?start=" + 2;
								}								
								// The recursion reads link and name back as the subfolder's
								// address and its full path, for example "/" plus "Docs" gives
								// "/Docs/".
								level.add(new FileEntry(url, path + name + "/", 0));
							}

						}

//						recursion

						for (FileEntry item : level) {
							if (cancelled) {
								return;
							}
							// With a non-negative limit, folders at depth 0 are skipped, while
							// negative depths never are.
							if (depth > -1 && depth <= 0) {
								continue;
							}				
							scan(item.link, item.name, searchFilter, depth - 1);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log("", "", e);
					}
					
				}
			};

			loadThread.start();
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (HostActivity) getActivity();
		// A fresh creation starts a new search, and a restore only reattaches the list.
		loadContents(savedInstanceState == null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach the view to, so no view is created.
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.list_explorer_search, container, false);
	}
	
	/**
	 * The keyword is matched case-insensitively, and a non-empty keyword must be found in the
	 * name. Filter type 1 accepts image extensions, type 2 document extensions, and any other type
	 * accepts both. A name without a dot never matches. For example, "Report.PDF" matches type 2
	 * but not type 1.
	 */
	private static class SearchFileFilter {
		
		String keyword;
		int filterType;
		
		public SearchFileFilter(int filterType, String keyword) {
			this.filterType = filterType;
			// A null keyword would throw here.
			this.keyword = keyword.toLowerCase();
		}
		
		public boolean matches(String value) {
			if (keyword.length() != 0 && !value.toLowerCase().contains(keyword)) {
				return false;
			}
			
			switch (filterType) {
			case 1:
				int i = value.lastIndexOf('.');
				if (i >= 0) {
					String ext = value.substring(i + 1).toLowerCase();
					if ("jpg".equals(ext) || 
							"png".equals(ext) || 
							"gif".equals(ext) || 
							"bmp".equals(ext) || 
							"jpe".equals(ext) || 
							"jpeg".equals(ext)) {
						return true;
					}
				}
				break;
			case 2:
				i = value.lastIndexOf('.');
				if (i >= 0) {
					String ext = value.substring(i + 1).toLowerCase();
					if ("pdf".equals(ext) || 
							"doc".equals(ext) || 
							"xls".equals(ext) || 
							"txt".equals(ext) || 
							"ppt".equals(ext) || 
							"docx".equals(ext) || 
							"xlsx".equals(ext) || 
							"pptx".equals(ext) || 
							"hwp".equals(ext)) {
						return true;
					}
				}				
				break;
			default:
				i = value.lastIndexOf('.');
				if (i >= 0) {
					String ext = value.substring(i + 1).toLowerCase();
					if ("jpg".equals(ext) || 
							"png".equals(ext) || 
							"gif".equals(ext) || 
							"bmp".equals(ext) || 
							"jpe".equals(ext) || 
							"jpeg".equals(ext) ||
							"pdf".equals(ext) || 
							"doc".equals(ext) || 
							"xls".equals(ext) || 
							"txt".equals(ext) || 
							"ppt".equals(ext) || 
							"docx".equals(ext) || 
							"xlsx".equals(ext) || 
							"pptx".equals(ext) || 
							"hwp".equals(ext)) {
						return true;
					}
				}				
				break;						
			}
			return false;
		}
		
	}
	
	protected static class SearchResultAdapter extends BaseAdapter {
		
		private Context context;
		private List<FileEntry> items;
		
		public SearchResultAdapter(Context context, List<FileEntry> items) {
			this.context = context;
			this.items = items;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return (items.get(position).type != 1);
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
			// The position serves as the id, so ids are not stable when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry item = items.get(position);
			// Recycled rows are updated in place rather than rebuilt, which assumes every row view
			// is an CloudItemView.
			if (convertView == null) {
				convertView = new CloudItemView(context, item.name, item.type, item.description, item.title);
			} else {
				CloudItemView view = (CloudItemView) convertView;
				view.setName(item.name);
				view.setDescription(item.description);
				view.setType(item.type);
				view.setTitle(item.title);
			}
			return convertView;
		}
		
	}	
	
}
