package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WebPurchaseResultHandleActivity extends Activity {
    /**
     * The web checkout's return goes on to LaunchWebBillingFlowProxyActivity (singleTask: the
     * waiting instance gets it as a new intent) before finish, so this activity shows nothing and
     * closes whatever the outcome.
     */
    private void handleIntent(Intent intent) {
        startActivity(new Intent(intent).setClass(this, LaunchWebBillingFlowProxyActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch that reuses this instance arrives here, not in onCreate, so both paths must
        // reach handleIntent.
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
