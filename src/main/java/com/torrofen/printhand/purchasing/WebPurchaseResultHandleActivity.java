package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;

public class WebPurchaseResultHandleActivity extends Activity {
    /**
     * The purchase manager gets the result before finish, so this activity shows nothing and
     * closes whatever the outcome.
     */
    private void handleIntent(Intent intent) {
        ((App) getApplication()).getPurchaseManager().handleWebPurchaseResult(this, intent);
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
