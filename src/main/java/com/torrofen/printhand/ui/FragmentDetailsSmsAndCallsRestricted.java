/*
 * Shows the web page named by R.string.website_no_sms_and_calls in place of SMS and call features,
 * with a progress bar visible until loading reaches 100.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.hammermill.premium.R;

public class FragmentDetailsSmsAndCallsRestricted extends FragmentDetails {

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
		View rootView = layoutInflater.inflate(R.layout.fragment_details_sms_and_calls_restricted, container,false);
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		WebView webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(final WebView webView, 
										final int i, 
										final String s, 
										final String s1) {
				// A failed load is replaced by a small inline HTML page that holds the error
				// description.
				webView.loadDataWithBaseURL( 
						null,
						"<html><body><b>Error:</b> " + s + "</body></html>"
						, 
						"text/html", 
						"UTF-8",
						null
					);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Every link the page navigates to opens in an outside viewer through ACTION_VIEW.
				// Returning true keeps the WebView from loading it itself.
				startActivity(
						new Intent( 
								Intent.ACTION_VIEW, 
								Uri.parse(url)
							)
					);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView webView, int i) {
				progressBar.setVisibility(i < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl(getString(R.string.website_no_sms_and_calls));
		return rootView;
	}
}
