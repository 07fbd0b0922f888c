/*
 * Shows a web page in an embedded WebView, with a progress bar that is visible only while loading
 * is below 100 percent. Load errors replace the page with a small HTML error summary. Every link
 * the page tries to follow is handed to an external app through an ACTION_VIEW intent instead of
 * loading inside the view.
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

public class FragmentDetailsGooglePolices extends FragmentDetails {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_google_polices, container, false);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String summary = "<html><body><b>Error:</b> " + description + "</body></html>";
                // A null base URL and inline HTML keep the error text inside this same view
                // instead of navigating anywhere.
                view.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Returning true tells the WebView the navigation was handled, so the view itself
                // never leaves the first loaded page.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Hides the bar once progress reaches 100 and shows it for any lower value, so it
                // reappears if loading restarts.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl("https://vendor.example/no-sms-n-call.php?app=sampleapp");

        return view;
    }

}
