package com.torrofen.printhand;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import app.util2.PreferencesKt;

/**
 * Holds the process-wide application so code without a context can reach one; getContext returns
 * null until setApplication runs.
 */
public class PrintHand {
    private static Application app;

    public static void setApplication(Application application) {
        app = application;
    }

    public static Context getContext() {
        return app;
    }

    /** The older screens' theme: 0 the light one, 1 the black one. */
    public static int theme;

    /** Set when the older screens must open on the splash screen (it loads the printer first). */
    public static boolean showSplash;

    /** Shows the app in the language {@code locale} names ("de", "pt_BR", ...) from now on. */
    public static void setLocale(String locale) {
        if (app == null) {
            return;
        }
        String[] parts = locale.split("_");
        Locale chosen = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(chosen);
        Resources resources = app.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(chosen);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The processor family a library or driver pack is built for on this device: "arm", "arm_64",
     * "x86" or "x86_64" (library and driver packs are built for the same families).
     */
    public static String getArchitecture(Context context, boolean library, boolean driver) {
        String abi = Build.SUPPORTED_ABIS[0];
        return (abi.contains("x86") ? "x86" : "arm") + (abi.contains("64") ? "_64" : "");
    }

    /** The app's name for itself in web requests: package, version and Android release. */
    public static String getUserAgent() {
        String version = "";
        if (app != null) {
            try {
                version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // no version to tell
            }
        }
        return (app != null ? app.getPackageName() : "app") + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * The product this build is made for ("hammerprint", the flavour product App reports); the older
     * screens compare it with the names of other products that behave differently.
     */
    public static String getBrand() {
        return "hammerprint";
    }

    /** The app's settings. */
    public static SharedPreferences getSettings() {
        return PreferencesKt.getAppPreferences(app);
    }
}
