/*
 * Groups static helpers. Two parallel maps turn a source key into a string or drawable resource
 * id. The connectivity checks read the ConnectivityManager or WifiManager afresh on every call and
 * keep no state. One helper finds a display file name for a content Uri, and another styles the
 * text between a pair of tag markers and strips the markers.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.hammermill.premium.R;

import app.analytics.AnalyticsLogger;

public abstract class NetworkUtils {

    /**
     * Maps a source key to its label string resource; a key that is not listed gives null from
     * get.
     */
    public final static Map<String, Integer> sourceLabels = new HashMap<>();
    static {
        sourceLabels.put("gallery", R.string.source_gallery);
        sourceLabels.put("files", R.string.source_files);
        sourceLabels.put("web_pages", R.string.source_web_pages);
        sourceLabels.put("google_docs", R.string.source_google_docs);
        sourceLabels.put("messages", R.string.source_messages);
        sourceLabels.put("gmail", R.string.source_gmail);
        sourceLabels.put("emails", R.string.source_emails);
        sourceLabels.put("contacts", R.string.source_contacts);
        sourceLabels.put("calendar", R.string.source_calendar);
        sourceLabels.put("call_log", R.string.source_call_log);
        sourceLabels.put("facebook", R.string.source_facebook);
        sourceLabels.put("box", R.string.source_box);
        sourceLabels.put("dropbox", R.string.source_dropbox);
        sourceLabels.put("skydrive", R.string.source_skydrive);
        sourceLabels.put("clipboard", R.string.source_clipboard);
        sourceLabels.put("scan", R.string.source_scan);
    }

    /**
     * Holds the same keys as sourceLabels, mapped to drawable ids, so a key can be looked up in
     * both maps.
     */
    public final static Map<String, Integer> sourceIcons = new HashMap<>();
    static {
        sourceIcons.put("gallery", R.drawable.ic_source_gallery);
        sourceIcons.put("files", R.drawable.ic_source_files);
        sourceIcons.put("web_pages", R.drawable.ic_source_web_pages);
        sourceIcons.put("google_docs", R.drawable.ic_source_google_docs);
        sourceIcons.put("messages", R.drawable.ic_source_messages);
        sourceIcons.put("gmail", R.drawable.ic_source_gmail);
        sourceIcons.put("emails", R.drawable.ic_source_emails);
        sourceIcons.put("contacts", R.drawable.ic_source_contacts);
        sourceIcons.put("calendar", R.drawable.ic_source_calendar);
        sourceIcons.put("call_log", R.drawable.ic_source_call_log);
        sourceIcons.put("facebook", R.drawable.ic_source_facebook);
        sourceIcons.put("box", R.drawable.ic_source_box);
        sourceIcons.put("dropbox", R.drawable.ic_source_dropbox);
        sourceIcons.put("skydrive", R.drawable.ic_source_skydrive);
        sourceIcons.put("clipboard", R.drawable.ic_source_clipboard);
        sourceIcons.put("scan", R.drawable.ic_source_scan);
    }
    
    /**
     * Looks only at the active network. hasEthernetNetwork can return true while this returns
     * false, when an Ethernet network exists but another network is active.
     */
    public static boolean isEthernetActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean hasEthernetNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns on the first Ethernet network found. Networks whose info comes back null are
        // skipped.
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Unlike isActiveNetworkOfType, this also counts a network that is still connecting.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        return isActiveNetworkOfType(context, ConnectivityManager.TYPE_WIFI);
    }

    /** True when the active network is a connected mobile data network. */
    public static boolean isMobileConnected(Context context) {
        return isActiveNetworkOfType(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Shared by isWifiConnected and isMobileConnected. All three conditions must hold: there is an
     * active network, it has the requested type, and it is fully connected.
     */
    private static boolean isActiveNetworkOfType(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == type && networkInfo.isConnected();
    }

    public static boolean isHotspotEnabled(Context context) {
        try {
            final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Looks up isWifiApEnabled by reflection because it is not called through a public API
            // here. Any exception, such as a missing method, is recorded, and the method then
            // returns false.
            final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            final Object result = method.invoke(manager);
            // A result that is not a Boolean also falls through to false.
            if (result instanceof Boolean) return (Boolean) result;
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
        return false;
    }

    public static boolean isWifiEnabled2(Context context) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Tries three sources in turn: the DISPLAY_NAME column from the content resolver, then the
     * decoded last path segment, then the literal "unknown".
     */
    public static String getFileName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        } catch (Exception e) {
            AnalyticsLogger.logMessage(uri.toString());
            AnalyticsLogger.recordException(e);
        }
        if (cursor != null) {
            try {
                // Only the first row is read. A null name there also falls through to the path
                // fallback.
                if (cursor.moveToFirst()) {
                    String filename = cursor.getString(0);
                    if (filename != null) {
                        return filename;
                    }
                }
            } finally {
                // The finally block closes the cursor on the early return as well.
                cursor.close();
            }
        }
        String filename = uri.getLastPathSegment();
        if (filename != null) {
            // Percent-escapes are decoded, so "my%20file.pdf" becomes "my file.pdf".
            filename = Uri.decode(filename);
            if (filename != null) {
                return filename;
            }
        }
        return "unknown";
    }

    /**
     * Applies every style to the text between the first two occurrences of tag and removes both
     * tags. Trace with "a**b**c" and tag "**": start = 1 + 2 = 3 and end = 4. The styles cover
     * "b". Deleting 4..6 gives "a**bc", and deleting 1..3 gives "abc" with the span moved to 1..2.
     */
    public static CharSequence highlightSpans(CharSequence str, String tag, CharacterStyle... styles) {
        int start = str.toString().indexOf(tag) + tag.length();
        int end = str.toString().indexOf(tag, start);
        // With no closing tag after start, the input is returned unchanged.
        if (end > -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder(str);
            for (CharacterStyle style : styles) {
                builder.setSpan(style, start, end, 0);
            }
            // The closing tag is deleted first so that start and end still point at the right
            // characters. SpannableStringBuilder then shifts the spans when the opening tag is
            // removed.
            builder.delete(end, end + tag.length());
            builder.delete(start - tag.length(), start);
            return builder;
        }
        return str;
    }
}
