/*
 * Hosts a WebView page for managing spots. onCreate turns the launching intent's extras into a
 * page path and query string, with the one-time token URL-encoded and always appended last, then
 * loads it with JavaScript enabled. The page reports its outcome through the JavaScript bridge,
 * whose methods set an event code, with a spot id where there is one, as the activity result and
 * then finish.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import logging.ErrorLogger;
import com.torrofen.printhand.util.DeviceUtils;
import com.hammermill.premium.R;

import java.net.URLEncoder;

public class ActivitySpotConsole extends HostActivity {

    private View layoutView;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutView = getLayoutInflater().inflate(R.layout.activity_spot_console, null);
        webView = (WebView) layoutView.findViewById(R.id.web_view);
        final ProgressBar progressBar = (ProgressBar) layoutView.findViewById(R.id.progress_bar);
        final TextView loadingText = (TextView) layoutView.findViewById(R.id.text_web_loading);
        //Show page loading progress
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown again when a new load starts below 100 and is hidden at exactly
                // 100.
                if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);
                loadingText.setText(progress + "%");
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                }
            }
        });
        webView.requestFocus(View.FOCUS_DOWN);
        // Exposes the bridge methods below to page scripts under this name; they need JavaScript
        // to be enabled on the next line.
        webView.addJavascriptInterface(new SpotEventBridge(), "TeamPrinterWebAndroid");
        //Enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // Remote inspection of web contents is switched on only in debuggable builds.
        if (DeviceUtils.isDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        Intent in = getIntent();
        String token = in.getStringExtra("onetimetoken");
        boolean lite = in.getBooleanExtra("lite", false);
        int page = in.getIntExtra("page", -1);
        int spotId = in.getIntExtra("spotId", -1);
        String deviceId = in.getStringExtra("deviceId");
        String lat = in.getStringExtra("lat");
        String lng = in.getStringExtra("lng");
        try {
            // If encoding throws, the raw token is used. A null token makes encode throw, so the
            // string "null" ends up in the query.
            token = URLEncoder.encode(token, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.report(ex);
        }
        String prm = lite ? "lite=1&" : "";

        String url = "https://beta.spotconsole.example/";
        // Selects the path from page: 0 for all jobs, 1 for one spot, 2 for a new spot. Any other
        // value keeps the base address.
        switch (page) {
            case 0:
                url += "jobs/all";
                break;
            case 1:
                url += "spots/" + spotId;
                break;
            case 2:
                url += "spots/new";
                break;
        }
        // Every branch leaves the query ending in "?" or "&", so each later pair can simply be
        // appended. For example, page 1, spotId 7 and lite give spots/7?lite=1&token=..., and the
        // spot id appears only in the path.
        if (page == 0 && spotId != -1) {
            url += "?" + prm + "spotId=" + spotId + "&";
        } else {
            url += "?" + prm;
        }
        if (deviceId != null) {
            url += "deviceId=" + deviceId + "&";
        }
        if (lat != null) {
            url += "lat=" + lat + "&";
        }
        if (lng != null) {
            url += "lng=" + lng + "&";
        }

        url += "token=" + token;

        webView.loadUrl(url);

        suppressTitle = true;
        setContentView(layoutView);
    }

    /**
     * Event codes sent back: 0 for create, 3 for update, 1 for delete, 2 for cancel.
     * Integer.valueOf throws NumberFormatException if the page passes a non-numeric spot id.
     */
    class SpotEventBridge {
        @JavascriptInterface
        public void onSpotCreate(String spotId) {
            Intent intent = new Intent();
            intent.putExtra("event", 0);
            intent.putExtra("spotId", Integer.valueOf(spotId));
            setResult(RESULT_OK, intent);
            finish();
        }

        @JavascriptInterface
        public void onSpotUpdate(String spotId) {
            Intent intent = new Intent();
            intent.putExtra("event", 3);
            intent.putExtra("spotId", Integer.valueOf(spotId));
            setResult(RESULT_OK, intent);
            finish();
        }

        @JavascriptInterface
        public void onSpotDelete() {
            Intent intent = new Intent();
            intent.putExtra("event", 1);
            setResult(RESULT_OK, intent);
            finish();
        }

        @JavascriptInterface
        public void onSpotCancel() {
            Intent intent = new Intent();
            intent.putExtra("event", 2);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
