/*
 * Wraps ContextCompat and Fragment permission checks for several permissions at once. One method
 * answers whether all are granted, the other whether any still warrants a rationale.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runtime permission checks of the older screens: whether permissions are granted, and whether a
 * denied one may still be asked for with a rationale.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /** True when every given permission is granted; no permissions at all count as granted. */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted, so later ones are not checked.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system would show a rationale for one of the denied permissions, that is the
     * user refused it once but may still be asked; false once every denied one is refused for good
     * (it can then only be granted in the app's settings).
     */
    public static boolean shouldShowRationale(Fragment fragment, String[] permissions) {
        // True as soon as one permission calls for a rationale; an empty array gives false. The
        // system answers false for a permission that is already granted, so granted ones never
        // make this true.
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
