/*
 * Previews HTML passed in an intent. A worker thread works out a base URL from the intent data and
 * takes the markup from the text extras; the main thread then builds an HtmlPrintDocument from
 * both.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

import app.analytics.AnalyticsLogger;
import app.ui.NetworkUtils;
import com.hammermill.premium.R;
import print.layout.HtmlPrintDocument;

public class ActivityPreviewHtml extends PrintPreviewActivity {

    private void showHtmlPreview(String tag, Uri uri, String html, String baseUrl) {
        hideProgress(tag);
        // A title extra read in onCreate takes precedence over the URI's display name.
        if (documentName == null && uri != null) {
            documentName = NetworkUtils.getFileName(this, uri);
        }
        setPrintJob(new HtmlPrintDocument(getApplication(), html, baseUrl, getSource()));
    }

    private void loadHtml(String tag) {
        String baseUrl = null;
        Uri data = getIntent().getData();
        if (data != null) {
            // Data whose path doesn't contain this app's package name is copied line by line to a
            // timestamped file in the external cache, and that file becomes the base URL. URIs
            // with a matching path are used directly.
            if (data.getPath() == null || !data.getPath().contains(getPackageName())) {
                File file = new File(getExternalCacheDir(), "html_" + System.currentTimeMillis() + ".html");
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(data)));
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    try {
                        String s;
                        while ((s = in.readLine()) != null) {
                            // readLine strips line endings, so each line is written back with
                            // "\n"; CRLF input therefore comes out with LF endings.
                            out.append(s).append("\n");
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    AnalyticsLogger.recordException(e);
                }
                baseUrl = "file://" + file.getAbsolutePath();
            } else {
                baseUrl = data.toString();
            }
        }
        // The markup is read only from the extras; the data URI supplies only the base URL.
        // EXTRA_HTML_TEXT wins, then EXTRA_TEXT, which is converted with Html.toHtml when it
        // carries spans. With neither, the HTML stays null.
        String htmlText = getIntent().getStringExtra(Intent.EXTRA_HTML_TEXT);
        if (htmlText == null) {
            CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text instanceof Spanned) {
                htmlText = Html.toHtml((Spanned) text);
            } else if (text != null) {
                htmlText = text.toString();
            }
        }
        String finalHtmlText = htmlText;
        String finalBaseUrl = baseUrl;
        mainHandler.post(() -> showHtmlPreview(tag, data, finalHtmlText, finalBaseUrl));
    }

    public static void launch(Context context, String tag, Uri uri) {
        launchWithTitle(context, tag, null, uri);
    }

    /**
     * A null title puts a null extra, so onCreate leaves documentName null and showHtmlPreview
     * falls back to the file name.
     */
    public static void launchWithTitle(Context context, String tag, String title, Uri uri) {
        Intent intent = createLaunchIntent(context, ActivityPreviewHtml.class, tag);
        context.startActivity(intent.setData(uri).putExtra("title", title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.icon_html;
        documentName = getIntent().getStringExtra("title");

        String tag = UUID.randomUUID().toString();
        showProgress(tag, getString(R.string.loading));
        worker.execute(() -> loadHtml(tag));
    }
}
