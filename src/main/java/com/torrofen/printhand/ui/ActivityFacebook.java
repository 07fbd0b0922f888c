/*
 * Hosts Facebook-based image browsing. It relays activity results to the Facebook SDK's callback
 * manager and watches the access token, so losing the login or letting it expire closes the
 * details pane on large screens. The title comes from the type extra, and the screen's content
 * context is set to images.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.hammermill.premium.R;

import com.torrofen.printservice.ContextType;
import logging.ErrorLogger;
import app.ui.DisplayUtils;
import util.DateFormatter;

public class ActivityFacebook extends HostActivity {
    private CallbackManager callbackManager;
    private String sharedType;

    /**
     * Only large screens show a details pane here. The pane is told its selection is gone and is
     * then removed with the fade transition (4099 is TRANSIT_FRAGMENT_FADE). A failed commit, such
     * as one after state is saved, is logged rather than thrown.
     */
    private void closeDetails() {
        if (DisplayUtils.isLargeScreen(this)) {
            FragmentDetails fragmentDetails = (FragmentDetails) getSupportFragmentManager().findFragmentById(R.id.details);
            if (fragmentDetails != null) {
                try {
                    fragmentDetails.onSelectionCleared();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragmentDetails);
                    transaction.setTransition(4099);
                    transaction.commit();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the SDK callbacks registered with this manager would never
        // receive their results.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        this.callbackManager = CallbackManager.Factory.create();
        // The tracker is not kept in a field; it closes the details pane when the token is cleared
        // or when the new token has expired.
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null || currentAccessToken.isExpired()) {
                    ActivityFacebook.this.closeDetails();
                }
            }
        };
        String stringExtra = getIntent().getStringExtra("type");
        this.sharedType = stringExtra;
        if (stringExtra == null) {
            stringExtra = getIntent().getStringExtra("type");
        }
        // String.valueOf turns a missing type into the key "null".
        getTitleBar().setTitle(getResources().getString(DateFormatter.titles.get(String.valueOf(stringExtra)).intValue()));
        contextType = ContextType.IMAGES;
    }
}
