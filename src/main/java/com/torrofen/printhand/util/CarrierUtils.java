/*
 * Every edition switch returns false, so callers' carrier and device-maker branches never run;
 * only isWifiOnly looks at the device itself.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torrofen.printhand.PrintHand;

/**
 * What kind of build and device this is, for the older screens' network checks. This is the
 * retail build: no carrier's or device maker's edition, with their own printer search and
 * settings rules, so those switches are off. A device without telephony has no mobile data, so
 * only Wi-Fi can bring it online.
 */
public final class CarrierUtils {

    private CarrierUtils() {
    }

    public static boolean isCarrierBuild() {
        return false;
    }

    public static boolean isOemBuild() {
        return false;
    }

    /** A carrier build's printer search that runs only on the carrier's own network. */
    public static boolean useSafeSearch() {
        return false;
    }

    /** A carrier build that searches over Ethernet without asking first. */
    public static boolean isEthernetPreferred() {
        return false;
    }

    /** A carrier build whose network settings can't be opened by the app. */
    public static boolean isSettingsRestricted() {
        return false;
    }

    /** True on a device without telephony, which can go online only over Wi-Fi. */
    public static boolean isWifiOnly() {
        Context context = PrintHand.getContext();
        // Returns false when the app context isn't available, so the device then counts as having
        // mobile data.
        return context != null && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
