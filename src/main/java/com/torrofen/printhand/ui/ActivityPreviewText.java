/*
 * Reads plain text from the launch intent on worker and shows it as a text print job once the
 * result is posted back through mainHandler. The text is built from the data URI's content
 * followed by any EXTRA_TEXT, so both sources can appear in one document. A shared random key
 * pairs showProgress with the hideProgress in showTextPreview. The margin comes from the app's
 * print settings.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import app.analytics.AnalyticsLogger;
import app.ui.NetworkUtils;

import com.hammermill.premium.R;

import print.layout.PageLayout;
import print.layout.TextSection;

public class ActivityPreviewText extends PrintPreviewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.print_layout_settings;

        String key = UUID.randomUUID().toString();
        showProgress(key, getString(R.string.loading));
        worker.execute(() -> loadText(key));
    }

    private void loadText(String key) {
        // Built on the worker and then handed to the posted callback, so it is not changed after
        // posting.
        StringBuilder text = new StringBuilder();

        Uri dataUri = getIntent().getData();
        if (dataUri != null) {
            // A failed open or read is only recorded; lines already read are kept and EXTRA_TEXT
            // is still appended.
            try {
                InputStream is = getContentResolver().openInputStream(dataUri);
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Every line gets a trailing newline, so content "a\nb" becomes
                            // "a\nb\n" and line-ending style is normalised to "\n".
                            text.append(line).append("\n");
                        }
                    } finally {
                        // Closing the reader also closes the stream it wraps, even when readLine
                        // throws.
                        reader.close();
                    }
                }
            } catch (Exception e) {
                AnalyticsLogger.recordException(e);
            }
        }

        CharSequence extraText = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (extraText != null) {
            // Appended after the file text, with no separator added between them.
            text.append(extraText);
        }

        mainHandler.post(() -> showTextPreview(key, dataUri, text));
    }

    private void showTextPreview(String key, Uri dataUri, StringBuilder text) {
        hideProgress(key);

        // Without a data URI the document name is not set here.
        if (dataUri != null) {
            documentName = NetworkUtils.getFileName(this, dataUri);
        }
        PageLayout textSection = new TextSection(text.toString(), getSource());

        PrintCapabilities capabilities = ((App)getApplication()).getPrintHand();

        // margin
        switch (capabilities.getMargin()) {
            // "0" and any unrecognised margin value both select a zero margin.
            case "1_4":
                textSection.getMarginOption().select("margin_quarter");
                break;

            case "1_3":
                textSection.getMarginOption().select("margin_third");
                break;

            case "1_2":
                textSection.getMarginOption().select("margin_half");
                break;

            case "0":
                textSection.getMarginOption().select("margin_zero");
                break;

            default:
                textSection.getMarginOption().select("margin_zero");
                break;
        }

        setPrintJob(textSection);
    }

    public static void start(Context context, String printJobName, Uri fileUri) {
        // Passes null text, which getCharSequenceExtra returns as null, so loadText appends
        // nothing extra.
        startWithText(context, printJobName, fileUri, null);
    }

    public static void startWithText(Context context, String printJobName, Uri fileUri, CharSequence text) {
        context.startActivity(createLaunchIntent(context, ActivityPreviewText.class, printJobName)
            .setData(fileUri)
            .putExtra(Intent.EXTRA_TEXT, text));
    }

}
