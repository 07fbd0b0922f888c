/*
 * Opens the app's SharedPreferences stores through one private helper. One store is named "CLOUD".
 * The other is named after the package plus "_preferences", the file name the platform's default
 * preferences use, so both views share data.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public abstract class PreferencesKt {
    public static final SharedPreferences getCloudPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return getPreferences(context, "CLOUD");
    }

    public static final SharedPreferences getAppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return getPreferences(context, context.getPackageName() + "_preferences");
    }

    private static final SharedPreferences getPreferences(Context context, String str) {
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(str, 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }
}
