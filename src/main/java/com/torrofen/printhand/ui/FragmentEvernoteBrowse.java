/*
 * Shows an Evernote note's HTML in a WebView and lets the user print it. newInstance stores the
 * type, name and content as arguments. onCreateView builds the view and configures the WebView,
 * and onActivityCreated then loads the content, so the view must already exist. Link taps are
 * intercepted: URLs under the external cache directory open a matching preview screen, and any
 * other URL goes to an outside app.
 */
package com.torrofen.printhand.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.hammermill.premium.R;

public class FragmentEvernoteBrowse extends Fragment {

	private View rootView;
	
	private WebView webView;
	HostActivity host;
	
	private String cacheDir;

	public static FragmentEvernoteBrowse newInstance(String type, String name, String content) {
		FragmentEvernoteBrowse fragment = new FragmentEvernoteBrowse();

		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("evernote_name", name);
		args.putString("evernote_content", content);
		fragment.setArguments(args);
		Log.i("test", content);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning null leaves the fragment without a view when it is not placed in a container.
		if (container == null) return null;
		
		// Kept so that link URLs can be matched by prefix against the cache directory path.
		cacheDir = requireContext().getExternalCacheDir().getAbsolutePath();
		
		rootView = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		host = (HostActivity) getActivity();

		webView = (WebView) rootView.findViewById(R.id.web_view);

		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prints what the WebView currently shows, using the type and note name stored by
				// newInstance.
				ActivityPreviewWebPages.renderWebPage(requireContext(), webView, getArguments().getString("type"), getArguments().getString("evernote_name"), null, null);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links into the local cache open the attachment in a preview screen
				if (url.startsWith(cacheDir)) {
					Uri uri = Uri.parse(url);
					// The attachment's MIME type and display name come from the link's query
					// parameters. The MIME type's prefix picks the preview activity, and
					// ActivityPreviewFiles is the fallback.
					String contentType = uri.getQueryParameter("content_type");
					String fileName = uri.getQueryParameter("file_name");
					Intent intent = new Intent();
					if (contentType.startsWith("image/")) {
						intent.setClass(host, ActivityPreviewImages.class);
					} else if (contentType.startsWith("text/html")) {
						intent.setClass(host, ActivityDetails.class);
					} else if (contentType.startsWith("application/pdf")) {
						intent.setClass(host, ActivityPreviewFilesPDFProxy.class);	
					} else {
						intent.setClass(host, ActivityPreviewFiles.class);	
					}
					
					intent.putExtra("type", "evernote");
					// The path passed on is the URL without its query, e.g. cacheDir +
					// "/a.png?content_type=image/png" becomes cacheDir + "/a.png".
					intent.putExtra("path", url.substring(0, url.indexOf("?")));
					intent.putExtra("doc_title", fileName);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);	
				} else {
					// Other links open in whatever app handles VIEW for that URI. If no app can
					// handle it, the tap is only logged.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("FragmentEvernoteBrowse", "No activity to handle link", e);
					}
				}	

				// Returning true in every branch keeps the WebView itself from navigating away
				// from the note.
				return true;
			}
		});
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);

		// File access stays on for the WebView, while pages loaded from file URLs are barred from
		// reading other files or other origins.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The note HTML is loaded as UTF-8 text/html with a null base URL.
		webView.loadDataWithBaseURL(null, getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
	}

}
