/*
 * Shows a bundled HTML help page in a WebView. onCreate configures the view and adds a progress
 * listener only when one of the in-app browsing flags is set. It then routes link clicks through a
 * WebViewClient and loads the page named by the "help_page" extra from the app assets, using a
 * per-language folder when the device language is in the localized set.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.BuildFlags;
import com.hammermill.premium.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ActivityHelp extends ActivityBase {

	/**
	 * Languages that have their own help folder; for "ru" the path uses help-ru, and any other
	 * language falls back to plain help.
	 */
	private static final Set<String> localizedLanguages = Collections.unmodifiableSet(new HashSet<String>(Collections.singletonList("ru")));
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);
		resumed = true;

        final WebView helpWebView = (WebView) findViewById(R.id.help_view);
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.getSettings().setBlockNetworkImage(false);
        helpWebView.getSettings().setLoadsImagesAutomatically(true);
        helpWebView.getSettings().setSupportMultipleWindows(false);
        helpWebView.getSettings().setUseWideViewPort(false);
        helpWebView.getSettings().setLoadWithOverviewMode(true);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		final TextView progressText = (TextView) findViewById(R.id.text_progress);
		final LinearLayout loadingProgress = (LinearLayout) findViewById(R.id.loading_progress);

        if (BuildFlags.inAppBrowsing || BuildFlags.inAppBrowsingAlt){
			helpWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				@SuppressLint("SetTextI18n")
				public void onProgressChanged(WebView view, int progress) {
					// Shows the progress panel again when a new load starts after an earlier load
					// hid it at 100 percent.
					if (progress < 100 && loadingProgress.getVisibility() == ProgressBar.GONE) {
						loadingProgress.setVisibility(ProgressBar.VISIBLE);
					}
					progressBar.setProgress(progress);
					progressText.setText(progress + "%");
					// At 100 the panel is hidden again so it does not cover the finished page.
					if (progress == 100) {
						loadingProgress.setVisibility(ProgressBar.GONE);
					}
				}
			});
		}

        helpWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed page with a minimal inline HTML message that carries the
				// WebView's error description.
				helpWebView.loadDataWithBaseURL(null, "<html><body><b>Error:</b> " + description
						+ "</body></html>", "text/html", "UTF-8", null);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With both browsing flags off, web links open in an external browser, and
				// returning true stops the WebView from navigating; with either flag on they fall
				// through to the default handling below.
				if (url.startsWith("http") && !BuildFlags.inAppBrowsing && !BuildFlags.inAppBrowsingAlt) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});

		// extract page identifier to show
		String page = getIntent().getStringExtra("help_page");
		// A "splash" request maps to the overview page; any other value is used directly as the
		// file name.
		if ("splash".equals(page)) {
			// special case, open overview page
			page = "overview";
		}

		String lang = getResources().getConfiguration().locale.getLanguage();
		helpWebView.loadUrl("file:///android_asset/help"
				+ (localizedLanguages.contains(lang) ? "-" + lang : "")
				+ "/" + page + ".html");

        getPrinterManager().setTitle(getResources().getString(R.string.help));
	}

}
