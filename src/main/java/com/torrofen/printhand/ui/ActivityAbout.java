/*
 * Builds the About screen from the app config and render session: version, build and purchase
 * line, about text, optional terms and privacy links, and support buttons. Config flags decide
 * which sections get wired up and which are hidden with GONE. The value returned by getStoreName
 * is shown as the device id, and the copy and share buttons both use it. A hidden tap counter on
 * the version area writes the printer names to a text file in the app's external files directory.
 */
package com.torrofen.printhand.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.App;
import com.torrofen.printhand.DriversActivity;
import com.hammermill.premium.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import config.AppConfig;
import logging.ErrorLogger;

public class ActivityAbout extends HostActivity {
    /**
     * Counts taps on the version area; it runs from 0 to 5 and goes back to 0 when the printer
     * list is written.
     */
    private int tapCount = 0;

    private void openSupportedDrivers(View view) {
        DriversActivity.Companion.start(this);
    }

    private void sendFeedback(View view) {
        BaseActivity.contactSupport(this, getString(R.string.send_feedback));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getTitleBar().setTitle(getResources().getString(R.string.about));
        AppConfig appConfig = ((App) getApplication()).getConfig();
        String appName = getString(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(appName + " 13.4.1");
        ((TextView) findViewById(R.id.about_extras)).setText("Build tag: " + "hammerprintFreemiumWwWebRetail" + " ::: Purchased: " + (((App) getApplicationContext()).getRenderSession().isPremium() ? "yes" : "no"));
        // Stays empty when the website is disabled, so the about_text format gets an empty second
        // argument.
        String webText = "";
        if (appConfig.isWebsiteEnabled()) {
            webText = getString(R.string.about_visit_website_text, new Object[]{getString(R.string.website)});
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_text, new Object[]{appName, webText}));
        TextView terms = (TextView) findViewById(R.id.terms);
        View view = findViewById(R.id.terms_privacy_divider);
        TextView privacy = (TextView) findViewById(R.id.privacy);
        View view2 = findViewById(R.id.subs_terms_divider);
        TextView subsTerms = (TextView) findViewById(R.id.subs_terms);
        if (appConfig.isWebsiteEnabled()) {
            // Each link is an HTML anchor built from a URL string and a label; LinkMovementMethod
            // makes the anchor open when tapped.
            terms.setText(Html.fromHtml(String.format("<a href=\"%1s\">%2s</a>", new Object[]{getString(R.string.website_terms), getString(R.string.terms_of_use)})));
            terms.setMovementMethod(LinkMovementMethod.getInstance());
            privacy.setText(Html.fromHtml(String.format("<a href=\"%1s\">%2s</a>", new Object[]{getString(R.string.website_privacy), getString(R.string.privacy_policy)})));
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
            if (((App) getApplication()).getConfig().hasSubscriptionTerms()) {
                subsTerms.setText(Html.fromHtml(String.format("<a href=\"%1s\">%2s</a>", new Object[]{getString(R.string.website_subs_terms), getString(R.string.subscription_terms)})));
                subsTerms.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // With the website on but no subscription terms, only the subscriptions divider
                // and link are hidden; the terms and privacy links stay.
                view2.setVisibility(8);
                subsTerms.setVisibility(8);
            }
        } else {
            // With the website off, all five link views are hidden, including both dividers.
            terms.setVisibility(8);
            view.setVisibility(8);
            privacy.setVisibility(8);
            view2.setVisibility(8);
            subsTerms.setVisibility(8);
        }
        findViewById(R.id.supported_drivers_button).setOnClickListener(v -> openSupportedDrivers(v));
        findViewById(R.id.feedback_button).setOnClickListener(v -> sendFeedback(v));
        // 8 is GONE and 0 is VISIBLE, so the whole feedback section disappears when feedback is
        // disabled.
        findViewById(R.id.feedback_layout).setVisibility(!appConfig.isFeedbackEnabled() ? 8 : 0);
        String deviceId = ((App) getApplicationContext()).getRenderSession().getStoreName();
        ((TextView) findViewById(R.id.device_id)).setText(deviceId);
        Button copyToClipboard = (Button) findViewById(R.id.copy_to_clipboard);
        if (appConfig.isCopyDeviceIdEnabled()) {
            final String str = deviceId;
            copyToClipboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The device id serves as both the clip label and the clip text.
                    ClipData clipData = ClipData.newPlainText(str, str);
                    ClipboardManager clipboardManager = (ClipboardManager) ActivityAbout.this.getSystemService("clipboard");
                    // getSystemService may return null; then nothing is copied, but the toast
                    // still shows.
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(clipData);
                    }
                    Toast.makeText(ActivityAbout.this, ActivityAbout.this.getString(R.string.device_id_copied_to_clipboard), 0).show();
                }
            });
        } else {
            copyToClipboard.setVisibility(8);
        }
        Button sharedDeviceId = (Button) findViewById(R.id.share_device_id);
        if (appConfig.isShareDeviceIdEnabled()) {
            final String str2 = deviceId;
            sharedDeviceId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SEND with plain text lets the chooser offer any app that accepts
                    // shared text.
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", str2);
                    ActivityAbout activity = ActivityAbout.this;
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share)));
                }
            });
        } else {
            sharedDeviceId.setVisibility(8);
        }
        // Repeated taps on the version dump the printer list to a text file
        findViewById(R.id.about_version_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked count: taps one to five only raise tapCount from 0 to 5; the sixth tap
                // finds 5, resets it and writes the file, so every sixth tap produces a dump.
                if (ActivityAbout.this.tapCount < 5) {
                    ActivityAbout.this.tapCount++;
                    return;
                }
                ActivityAbout.this.tapCount = 0;
                try {
                    // The name joins the app name, "-android-printers-" and the version with dots
                    // turned into underscores, so 13.4.1 becomes 13_4_1.
                    File file = new File(ActivityAbout.this.getExternalFilesDir(null), ActivityAbout.this.getString(R.string.app_name) + "-android-printers-" + "13.4.1".replace(".", "_") + ".txt");
                    // An existing file is reused; PrintWriter truncates it, so each dump replaces
                    // the previous list with one printer name per line.
                    if (file.exists() || file.createNewFile()) {
                        PrintWriter writer = new PrintWriter(file);
                        for (String str : ((App) ActivityAbout.this.getApplicationContext()).getPrintersManager().getPrinterNames()) {
                            writer.println(str);
                        }
                        writer.close();
                        // The toast shows the file's absolute path so the user can find it.
                        Toast.makeText(ActivityAbout.this.getApplicationContext(), file.getAbsolutePath(), 0).show();
                    }
                } catch (IOException e) {
                    // I/O failures are logged, and no toast is shown.
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
