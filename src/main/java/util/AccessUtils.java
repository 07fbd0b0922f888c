/*
 * Static checks that answer from the device, the build flags or an activity's state, plus one
 * helper that moves accessibility focus. The methods share no state. Those that need a Context
 * take the app-wide one from PrintHand and answer false when it is null.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;

/**
 * Small device and accessibility checks of the older screens. The display checks they also call
 * (tablet, screen size) are app.ui.DisplayUtils'.
 */
public final class AccessUtils {

    private AccessUtils() {
    }

    /**
     * Moves the focus, and so the screen reader, to a list whose items have just changed (the
     * add-printer wizard's list of found printers). A list that is gone by then is left alone.
     */
    public static void setAccessibilityFocus(ListView list) {
        // An empty list is skipped too, so focus never lands on a list with nothing in it.
        if (list == null || list.getCount() == 0) {
            return;
        }
        // Focus is requested before the focused event is sent, so the event follows the actual
        // focus change.
        list.requestFocus();
        list.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /** True when the app was built debuggable, so a web view may be inspected. */
    public static boolean isDebuggable() {
        Context context = PrintHand.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Hardware-accelerated layers exist from Android 3.0 on. */
    public static boolean supportsHardwareLayers() {
        // Compares the running API level, so the answer is fixed for the life of the process.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The contacts filter "only contacts with phone numbers" is hidden on a device without
     * telephony.
     */
    public static boolean shouldHidePhonesFilter() {
        Context context = PrintHand.getContext();
        // With no context the filter stays shown.
        return context != null && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * True when the screen may not be driven from outside any more (it is finishing or already
     * destroyed); an options screen then leaves its refresh for the next resume.
     */
    public static boolean isRestricted(android.app.Activity activity) {
        // A null activity counts as restricted, so callers need no separate null check.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
