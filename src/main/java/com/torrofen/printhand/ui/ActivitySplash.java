/*
 * Shows the splash screen while the printers manager starts. onCreate lays out the screen, notes
 * the start time and connects billing; it may first run a one-time test-purchase check, then
 * starts loading in either case. When loading finishes, the screen is kept up for at least 500 ms,
 * then the Result is returned under code 96 and the activity finishes on the main thread.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrofen.printhand.App;
import com.torrofen.printhand.purchasing.BillingManager;
import com.hammermill.premium.R;

import listeners.PrintTestListener;

import util.DateFormatter;

import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.intentapi.Result;

import logging.ErrorLogger;

public class ActivitySplash extends FragmentActivity {

    /**
     * Set in onCreate and read when loading finishes, to enforce the minimum display time.
     */
    private long startTime;

    /**
     * Bound to the creating thread's looper, so the posted finish runs on the main thread.
     */
    private final Handler handler = new Handler();

    private void setupLayout() {
        setContentView(R.layout.activity_splash);
        TextView sloganLabel = (TextView) findViewById(R.id.text_slogan);
        if (((App)getApplication()).getAppConfig().isSloganEnabled()) {
            sloganLabel.setText(getString(R.string.app_slogan, getString(R.string.app_name)));
            // The [b] markup in the slogan is turned into bold text.
            sloganLabel.setText(DateFormatter.applyMarkup(sloganLabel.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
        } else {
            sloganLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again for the new configuration, so the slogan is set up again as
        // well.
        setupLayout();
    }

    private void waitForLoad() {
        ((App) getApplication()).getPrintersManager().start(new DriverInstallListener() {

            @Override
            public void onProgress(int percentage) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(final Result info) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Loading that ends after 200 ms sleeps for the remaining 300 ms.
                if (elapsedTime < 500) {
                    try {
                        Thread.sleep(500 - elapsedTime);
                    } catch (InterruptedException e) {
                        ErrorLogger.log(e);
                    }
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent data = new Intent();
                        // The Result is passed on as a Parcelable extra for the caller.
                        data.putExtra("result", (android.os.Parcelable) info);
                        setResult(96, data);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        startTime = System.currentTimeMillis();
        BillingManager manager = BillingManager.of(this);
        manager.connect();
        // The static flag is cleared first, so the check runs once per process; its result is
        // ignored and loading starts either way.
        if (HostActivity.checkBillingOnStart) {
            HostActivity.checkBillingOnStart = false;
            manager.checkTestPurchase(new PrintTestListener() {
                @Override
                public void onResult(int result) {
                    waitForLoad();
                }
            });
        } else {
            waitForLoad();
        }
    }
}
