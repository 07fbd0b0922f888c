/*
 * Stores a few app settings in the app's SharedPreferences and, when constructed, moves three
 * older keys to their current form. Each older flag stored as true is removed, and its meaning is
 * then written through the matching setter, so a later construction finds nothing left to move.
 * The getters fall back to defaults when a key is absent. The renderer setting only accepts names
 * found in RENDERER_NAMES.
 */
package com.torrofen.printhand;

import android.app.Application;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;

import app.util2.PreferencesKt;

public final class AppPreferences {
    /**
     * Allowed renderer names, matched case-sensitively by both getPdfRenderer and setPdfRenderer;
     * the getters hand out this array itself, not a copy.
     */
    private static final String[] RENDERER_NAMES = {"Default", "Pdfium", "System"};
    public static final RendererOptions helper = new RendererOptions(null);
    private final SharedPreferences preferences;

    public AppPreferences(Application app) {
        Intrinsics.checkNotNullParameter(app, "app");
        SharedPreferences appPreferences = PreferencesKt.getAppPreferences(app);
        this.preferences = appPreferences;
        boolean z = false;
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // removal is already visible to the next read.
        if (appPreferences.getBoolean("app_use_pdfium", false)) {
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.remove("app_use_pdfium");
            editor.apply();
            setPdfRenderer("Pdfium");
        }
        // An older flag stored as true becomes show_print_result false: the same choice, stated
        // the opposite way.
        if (appPreferences.getBoolean("dontshowprintsuccess", false)) {
            SharedPreferences.Editor editor2 = appPreferences.edit();
            editor2.remove("dontshowprintsuccess");
            editor2.apply();
            setPrintResultShown(false);
        }
        if (appPreferences.getBoolean("dont_show_ethernet_check_dialog", false)) {
            z = true;
        }
        if (z) {
            SharedPreferences.Editor editor3 = appPreferences.edit();
            editor3.remove("dont_show_ethernet_check_dialog");
            editor3.apply();
            setEnableWifiWithEthernetShown(false);
        }
    }

    public static final String[] getRendererNames() {
        return RENDERER_NAMES;
    }

    public final void setEnableWifiWithEthernetShown(boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("show_enable_wifi_with_ethernet", value);
        editor.apply();
    }

    public final boolean isEnableWifiWithEthernetShown() {
        return this.preferences.getBoolean("show_enable_wifi_with_ethernet", true);
    }

    public final boolean isPrintResultShown() {
        return this.preferences.getBoolean("show_print_result", true);
    }

    public final void setPrintResultShown(boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("show_print_result", value);
        editor.apply();
    }

    public final boolean isKeepScreenOn() {
        // Read and written under this exact key spelling; changing it in only one of the two
        // methods would lose the stored value. Unset means true.
        return this.preferences.getBoolean("keep_sreen_on", true);
    }

    public final void setKeepScreenOn(boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("keep_sreen_on", value);
        editor.apply();
    }

    public final String getPdfRenderer() {
        // Unset or unknown values fall back: an empty string, or a stored "Skia", is not in
        // RENDERER_NAMES, so the result is "Default".
        String string = this.preferences.getString("app_pdf_renderer", "");
        if (!ArraysKt.contains(RENDERER_NAMES, string)) {
            string = null;
        }
        return string == null ? "Default" : string;
    }

    public final void setPdfRenderer(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Names outside RENDERER_NAMES are dropped without error; for example, "pdfium" in lower
        // case leaves the stored value unchanged.
        if (ArraysKt.contains(RENDERER_NAMES, value)) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString("app_pdf_renderer", value);
            editor.apply();
        }
    }

    public static final class RendererOptions {
        private RendererOptions() {
        }

        public RendererOptions(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String[] getRendererNames() {
            return AppPreferences.RENDERER_NAMES;
        }
    }
}
