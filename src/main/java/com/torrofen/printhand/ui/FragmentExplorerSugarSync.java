/*
 * Lists the entries of a remote folder in a list fragment and downloads a file when one is tapped.
 * Clicking a folder entry puts its link in the static currentDir and calls loadContents, which
 * does nothing in this class; the factory returns one of two subclasses chosen by explorer type.
 * fetchDocument gets an access token from a TokenStore, GETs a URL with it and parses the reply as
 * XML. Failures are not thrown but recorded in hasError, errorResId and errorDetail for the caller
 * to read. Lists, paths and filters are saved to the instance Bundle and read back in
 * onActivityCreated.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import util.FileEntry;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.torrofen.printhand.ui.widget.FileItemView;
import com.hammermill.premium.R;

import logging.ErrorLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FragmentExplorerSugarSync extends ListFragment {

	protected HostActivity activity;
	protected ArrayList<FileEntry> fileList;
	protected ArrayList<FileEntry> folderList;
	
	
	/**
	 * Volatile so that cancelLoading, called from another thread, sees the thread most recently
	 * stored here.
	 */
	public volatile StoppableThread loadThread;
	
	/**
	 * Both filters are copied from the details class's static fields when the fragment is
	 * constructed, then kept per instance.
	 */
	protected int filter = FragmentDetailsSugarSyncDetails.filterType;
	protected String textFilter = FragmentDetailsSugarSyncDetails.filterText;
	
	/**
	 * Static, so every instance shares one current path; newInstance and a state restore overwrite
	 * it for all of them.
	 */
	protected static String currentDir = "";

	// url path for root directory
	protected static String rootDir = "";
	
	protected String currentDirName = "/";
	
	/**
	 * fetchDocument sets these three together after a token failure, a 4xx or 5xx status, or an
	 * I/O error.
	 */
	boolean hasError = false;
	int errorResId = 0;
	String errorDetail = null;
	
	final OkHttpClient httpClient = new OkHttpClient();

	public FragmentExplorerSugarSync() {
	}

	// explorerType - 1 Search, anything else Device
	public static FragmentExplorerSugarSync newInstance(int explorerType, String type, boolean isTablet) {
		
		// A link already ending in "/contents" is used as is; "abc" becomes "abc/contents", and a
		// null type becomes "null/contents" through string concatenation.
		if (type != null && type.endsWith("/contents")) {
			currentDir = type;
			rootDir = type;
		} else {
			currentDir = type + "/contents";
			rootDir = currentDir; 
		}
		
		FragmentExplorerSugarSync fragment;
		// Type 1 builds the search subclass; any other value builds the device subclass.
		if (explorerType != 1) {
			fragment = new FragmentExplorerDeviceSugarSync();
		} else {
			fragment = new FragmentExplorerSearchSugarSync();
		}
		
		// Kept in the arguments so isTablet still answers after the system recreates the fragment.
		Bundle args = new Bundle();
		args.putInt("type", explorerType);
		args.putString("link", type);
		args.putBoolean("is_tablet", isTablet);
		fragment.setArguments(args);
		
		return fragment;
	}

	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	protected void setScanningVisible(boolean isVisible) {
		// The scanning view is looked up in the activity's layout, so nothing is done while there
		// is no activity or it is finishing.
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
    		return;
    	}
   
    	View scanningView = activity.findViewById(R.id.scanning);
    	if (scanningView != null) {
    		scanningView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    	}
	}

	protected static class ItemAdapter extends BaseAdapter {
		
		private Context context;
		
		private List<FileEntry> items;
		
		public ItemAdapter(Context context, List<FileEntry> items) {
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
		public boolean isEnabled(int position) {
			// items of type 1 are shown but not selectable
			return items.get(position).type != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			FileEntry item = items.get(position);
			
			FileItemView itemView;
			
			// A recycled view gets name, description and type reset; the icon is set only when the
			// item's icon is positive.
			if (convertView == null) {
	        	itemView = new FileItemView(context, item.name, item.type, item.description);
			} else {
				itemView = (FileItemView) convertView;
				itemView.setName(item.name);
				itemView.setDescription(item.description);
				itemView.setType(item.type);
			}
	        
	        if (item.icon > 0) {
	        	itemView.setIcon(item.icon);
	        }
			
			return itemView;
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// On first creation there is nothing to restore, so the fields keep their constructor and
		// newInstance values.
		if (savedInstanceState == null || savedInstanceState == null) {
			return;
		}
		
		fileList = savedInstanceState.getParcelableArrayList("file_list");
		folderList = savedInstanceState.getParcelableArrayList("folders_list");
		// Restoring writes the shared static paths too, so it affects every instance.
		currentDir = savedInstanceState.getString("current_dir");
		rootDir = savedInstanceState.getString("m_root");
		currentDirName = savedInstanceState.getString("current_dir_name");
		filter = savedInstanceState.getInt("m_filter");
		textFilter = savedInstanceState.getString("m_text_filter");
		
	}

	/** Makes sure there is a list to show before the view is made (a restore may bring none). */
	protected void prepareList() {
		if (fileList == null) {
			fileList = new ArrayList<FileEntry>();
		}
	}

	protected void loadContents(boolean showProgress) {
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes fileList directly, so the list shown must be backed by fileList in
		// the same order.
		FileEntry item = fileList.get(position);
		if (item.type == 9) {
			// "up" entry
			navigateUp();
		} else if (item.type == 0) {
			// folder
			currentDir = item.link;
			// A folder named "Docs" gives the title "Docs/".
			currentDirName = item.name + "/";
			loadContents(true);
		} else {
			startDownload(item);
		}
	}
	
	private void startDownload(FileEntry item) {
		HostActivity activity = (HostActivity) getActivity();
		// The progress message is shown before the thread starts; the fragment and the activity
		// are handed to the thread.
		activity.showProgress(getResources().getString(R.string.loading));
		SugarSyncDownloadThread loadThread = new SugarSyncDownloadThread(this, activity, item);
		loadThread.start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", folderList);
		outState.putString("current_dir", currentDir);
		outState.putString("m_root", rootDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filter); 
		outState.putString("m_text_filter", textFilter);
	}
	
	public boolean navigateUp() {
		return false;
	}
	
	public void cancelLoading() {
		if ((loadThread != null) && loadThread.isAlive()) {
			loadThread.cancel();
		}
	}
		
	protected class StoppableThread extends Thread {

		/**
		 * cancel only sets this flag; nothing in this class stops the thread.
		 */
		protected boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
		
	}
	
	public Document fetchDocument(String url) {
		
		// A new TokenStore is made on each call; its failure details are copied into this fragment
		// and then cleared on the store.
		DialogFragmentSugarSyncAuth.TokenStore tokenStore = new DialogFragmentSugarSyncAuth.TokenStore(activity, httpClient);
		String authValue = tokenStore.getAccessToken();
		if (tokenStore.failed) {
			hasError = true;
			errorResId = tokenStore.errorResId;
			errorDetail = tokenStore.errorBody;
			tokenStore.failed = false;
			tokenStore.errorResId = 0;
			tokenStore.errorBody = null;
		}
		
		// Without a token no request is made and null is returned, with any token error already
		// recorded above.
		if (authValue == null) {
			return null;
		}
		
		Document doc = null;
		
		Response response = null;
		
		try {
			
			Request.Builder builder = new Request.Builder();
			builder.url(url);
			builder.addHeader("Authorization", authValue);
			builder.get();
			Request getRequest = builder.build();
			response = httpClient.newCall(getRequest).execute();
			int status = response.code();
			// Only a 2xx reply is parsed into a DOM; other statuses outside the 4xx and 5xx ranges
			// return null with no error recorded.
			if (status >= 200 && status <= 299) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new BufferedInputStream(response.body().byteStream()));
			} else if (status >= 400 && status <= 499) {
				hasError = true;
				errorResId = R.string.http_error;
				errorDetail = response.message();
			} else if (status >= 500 && status <= 599) {
				hasError = true;
				errorResId = R.string.sugarsync_error;
				errorDetail = response.message();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			hasError = true;
			errorResId = R.string.authorization_failed_or_network_error;
			errorDetail = null;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("", "", e);
		} finally {
			// The response is closed in every path, including after a successful parse, so its
			// connection is released.
			if (response != null) {
				response.close();
			}
		}
		
		return doc;
		
	}

}
