/*
 * Sends the user to a web billing page and carries the license code back when they return. start()
 * saves the URL and a continuation in static fields, then launches this activity. The first
 * onResume() clears the URL and opens it in a custom tab. A later intent whose URI carries a
 * license_code query parameter fills licenseCode. The next onResume() then resumes the saved
 * continuation with that code, or passes the code to PurchaseActivity if no continuation is
 * waiting, and finishes.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.util2.CustomTabsKt;

import com.torrofen.printhand.PurchaseActivity;

import kotlin.coroutines.Continuation;

/**
 * Opens the website billing URL.
 * When the user returns, resumes the pending continuation with the license code, or hands the code to PurchaseActivity.
 */
public final class LaunchWebBillingFlowProxyActivity extends Activity {

    private static Continuation<?> billingContinuation = null;
    private static String pendingUrl = null;

    private String licenseCode;

    /**
     * Both statics must be set before startActivity, because the new instance's first onResume()
     * reads them.
     */
    public static final void start(Activity activity, String url, Continuation<String> billingCompletedContinuation) {
        LaunchWebBillingFlowProxyActivity.setPendingUrl(url);
        LaunchWebBillingFlowProxyActivity.setBillingContinuation(billingCompletedContinuation);
        activity.startActivity(new Intent(activity, LaunchWebBillingFlowProxyActivity.class));
    }

    public static final void setPendingUrl(String url) {
        pendingUrl = url;
    }

    public static final void setBillingContinuation(Continuation<?> continuation) {
        billingContinuation = continuation;
    }

    /**
     * A missing URI or a missing parameter leaves licenseCode null, so a later intent without data
     * clears an earlier code.
     */
    private final void readLicenseCode(Intent intent) {
        Uri data = intent.getData();
        licenseCode = data != null ? data.getQueryParameter("license_code") : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        readLicenseCode(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readLicenseCode(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = pendingUrl;
        if (url != null) {
            // Clearing the URL before opening the tab means the resume that follows the tab does
            // not open it again and moves on to delivering the result.
            pendingUrl = null;
            CustomTabsKt.openCustomTab(this, Uri.parse(url));
            return;
        }
        Continuation<?> continuation = billingContinuation;
        if (continuation != null) {
            billingContinuation = null;
            // The continuation is resumed even when licenseCode is null, so a caller waiting on it
            // is always released once the user returns.
            continuation.resumeWith(licenseCode);
            finish();
            return;
        }
        String code = licenseCode;
        if (code != null) {
            PurchaseActivity.startWithLicense(this, code);
            finish();
            return;
        }
        finish();
    }
}
