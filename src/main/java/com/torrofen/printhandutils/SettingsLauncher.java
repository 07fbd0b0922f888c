/*
 * Starts the Wi-Fi settings screen for a result, and falls back to the general wireless settings
 * when no activity handles the first intent. On return, the calling activity gets onActivityResult
 * with its own request code. When neither screen exists, the error is only logged and nothing
 * starts.
 */
package com.torrofen.printhandutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import logging.ErrorLogger;

/**
 * Opens the system's Wi-Fi settings from a "no connection" dialog, for a result, so the screen can
 * check the connection again when the user comes back.
 */
public final class SettingsLauncher {

    private SettingsLauncher() {
    }

    /**
     * Starts the Wi-Fi settings with the given request code; where a device has none, the general
     * wireless settings.
     */
    public static void openWirelessSettings(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
            } catch (ActivityNotFoundException e2) {
                ErrorLogger.log(e2);
            }
        }
    }
}
