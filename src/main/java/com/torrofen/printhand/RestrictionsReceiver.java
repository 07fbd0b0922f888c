/*
 * Copies the app's current restrictions from RestrictionsManager into a shared
 * RestrictionSettings, both when called directly at setup and on each restrictions-changed
 * broadcast.
 */
package com.torrofen.printhand;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class RestrictionsReceiver extends BroadcastReceiver {
    final RestrictionSettings settings;

    RestrictionsReceiver(RestrictionSettings settings) {
        this.settings = settings;
    }

    /**
     * Ignores the intent, which RestrictionSettings passes as null on its first direct call; only
     * context is checked for null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle;
        Intrinsics.checkNotNullParameter(context, "context");
        RestrictionsManager restrictionsManager = (RestrictionsManager) ContextCompat.getSystemService(context, RestrictionsManager.class);
        // A missing manager or null bundle becomes an empty bundle, so each key below falls back
        // to its default: true for flags, null for strings.
        if (restrictionsManager == null || (bundle = restrictionsManager.getApplicationRestrictions()) == null) {
            bundle = new Bundle();
        }
        // Every field is written on every call, so a key removed from the configuration returns
        // its field to the default rather than keeping the old value.
        this.settings.setActivationCode(bundle.getString("activation_code", null));
        this.settings.setSourceImages(bundle.getBoolean("source_images", true));
        this.settings.setSourceFiles(bundle.getBoolean("source_files", true));
        this.settings.setSourceWeb(bundle.getBoolean("source_web", true));
        this.settings.setSourceDrive(bundle.getBoolean("source_drive", true));
        this.settings.setSourceMessages(bundle.getBoolean("source_messages", true));
        this.settings.setSourceGmail(bundle.getBoolean("source_gmail", true));
        this.settings.setSourceMail(bundle.getBoolean("source_mail", true));
        this.settings.setSourceContacts(bundle.getBoolean("source_contacts", true));
        this.settings.setSourceCalendar(bundle.getBoolean("source_calendar", true));
        // Key strings must match the restriction names exactly, including the mixed case of
        // source_callLog.
        this.settings.setSourceCallLog(bundle.getBoolean("source_callLog", true));
        this.settings.setSourceFacebook(bundle.getBoolean("source_facebook", true));
        this.settings.setSourceBox(bundle.getBoolean("source_box", true));
        this.settings.setSourceDropbox(bundle.getBoolean("source_dropbox", true));
        this.settings.setSourceOnedrive(bundle.getBoolean("source_onedrive", true));
        this.settings.setSourceClipboard(bundle.getBoolean("source_clipboard", true));
        this.settings.setPrintersNetwork(bundle.getBoolean("printers_network", true));
        this.settings.setPrintersBluetooth(bundle.getBoolean("printers_bluetooth", true));
        this.settings.setPrintersWifiDirect(bundle.getBoolean("printers_wifi_direct", true));
        this.settings.setPrintersUsb(bundle.getBoolean("printers_usb", true));
        this.settings.setPrintersWindowsShared(bundle.getBoolean("printers_windows_shared", true));
        // printers_printhand_remote feeds the printersRemote flag.
        this.settings.setPrintersRemote(bundle.getBoolean("printers_printhand_remote", true));
        // Null or empty credentials make PrintCapabilities use its ProductIds defaults.
        this.settings.setRemoteUsername(bundle.getString("printhand_remote_username", null));
        this.settings.setRemotePassword(bundle.getString("printhand_remote_password", null));
        this.settings.setPrintersPrintToFile(bundle.getBoolean("printers_print_to_file", true));
        // The scan key feeds the flag behind isScanEnabled.
        this.settings.setScan(bundle.getBoolean("scan", true));
    }
}
