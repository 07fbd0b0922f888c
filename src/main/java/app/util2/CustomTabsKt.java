/*
 * Holds one static helper that shows a web address in a Custom Tab; the class is abstract and has
 * only static members, so it is never instantiated.
 */
package app.util2;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public abstract class CustomTabsKt {
    /**
     * Opens the address in a Custom Tab of the user's browser (a plain browser view where no
     * browser offers Custom Tabs).
     */
    public static final void openCustomTab(Context context, Uri uri) {
        new CustomTabsIntent.Builder().build().launchUrl(context, uri);
    }
}
