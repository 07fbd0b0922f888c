/*
 * Answers a restrictions-list request by returning the app's manifest restriction entries plus
 * four of its own. onReceive calls goAsync and does the work on a new thread, which must end with
 * result.finish() to release the pending broadcast. Current values for the three boolean entries
 * are read from the incoming restrictions bundle, defaulting to false. The list is then put back
 * into that same bundle, which becomes the result extras.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import com.hammermill.premium.R;

import java.util.ArrayList;

public class GetRestrictionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PendingResult result = goAsync();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Releases older than this guard get an OK result with no extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Bundle extras = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);
                    // The app's own entries (res/xml/app_restrictions, the APP_RESTRICTIONS meta-data)
                    // come first.
                    ArrayList<RestrictionEntry> restrictions = new ArrayList<>(((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).getManifestRestrictions(context.getPackageName()));

                    // PrintHand restriction
                    RestrictionEntry entry0 = new RestrictionEntry("is_restricted", "true");
                    // TYPE_NULL passes the key along without presenting it to the user as a
                    // setting.
                    entry0.setType(RestrictionEntry.TYPE_NULL);
                    restrictions.add(entry0);

                    // Cloud Print restriction
                    RestrictionEntry entry1 = new RestrictionEntry("cloud", extras.getBoolean("cloud", false));
                    // Each boolean entry gets its title and description from string resources
                    // through setEntryText.
                    setEntryText(context, entry1, R.string.prnt_cloud, R.string.restriction_desc_cloud_print);
                    restrictions.add(entry1);

                    // Gmail restriction
                    RestrictionEntry entry2 = new RestrictionEntry("gmail", extras.getBoolean("gmail", false));
                    setEntryText(context, entry2, R.string.btn_gmail, R.string.restriction_desc_gmail);
                    restrictions.add(entry2);

                    // Google Drive restriction
                    RestrictionEntry entry3 = new RestrictionEntry("google_docs", extras.getBoolean("google_docs", false));
                    setEntryText(context, entry3, R.string.btn_google_drive, R.string.restriction_desc_gdrive);
                    restrictions.add(entry3);

                    // The result bundle is the incoming one with the list added, so any other keys
                    // it already held are returned too.
                    extras.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, restrictions);
                    result.setResult(Activity.RESULT_OK, null, extras);
                } else {
                    result.setResult(Activity.RESULT_OK, null, null);
                }
                // finish must follow setResult; without it the broadcast stays pending until the
                // system gives up on it.
                result.finish();
            }
        };
        thread.start();
    }

    /**
     * Resolves both strings through the given context, so they follow that context's current
     * locale.
     */
    private void setEntryText(Context context, RestrictionEntry entry, int titleRes, int descRes) {
        entry.setTitle(context.getString(titleRes));
        entry.setDescription(context.getString(descRes));
    }
}
