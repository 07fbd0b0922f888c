/*
 * Gathers formatting helpers for the older screens: a date-time formatter, two fixed key-to-title
 * tables, a markup pass that turns tag pairs into spans, and a path splitter. None of them keeps
 * state between calls. The tables are built once in static initializers and can't be changed
 * afterwards.
 */
package util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;

import com.hammermill.premium.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Dates of the older source screens' lists, written as the built messages picker writes them:
 * date with the year, and the time.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Context context, long millis) {
        // DateUtils picks the field order and the 12 or 24-hour clock from the device settings for
        // this context.
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Title (string resource) of each source type of the older screens, by the type key the
     * dashboard and the details screens pass around ("files", "google_docs", "skydrive" ...).
     */
    public static final Map<String, Integer> titles;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("scan", R.string.scan);
        map.put("files", R.string.files);
        map.put("gallery", R.string.gallery);
        map.put("web_pages", R.string.web_pages);
        map.put("google_docs", R.string.google_drive);
        map.put("messages", R.string.messages);
        map.put("gmail", R.string.gmail);
        map.put("emails", R.string.email);
        map.put("contacts", R.string.contacts);
        map.put("calendar", R.string.calendar);
        map.put("call_log", R.string.call_log);
        map.put("last_printed", R.string.last_printed);
        map.put("facebook", R.string.facebook);
        // Albums share the plain Facebook title.
        map.put("fb_albums", R.string.facebook);
        map.put("box", R.string.box);
        map.put("dropbox", R.string.dropbox);
        map.put("skydrive", R.string.onedrive);
        map.put("evernote", R.string.evernote);
        map.put("sugarsync", R.string.sugarsync);
        map.put("permission_denied", R.string.permission_required);
        // An unknown key gets null from the map, and unboxing that into an int throws.
        titles = Collections.unmodifiableMap(map);
    }

    /**
     * Title (string resource) of each printer list of the older printer screens, by the type key
     * the printer details screen is started with ("wifi", "bluetooth", "smb" ...).
     */
    public static final Map<String, Integer> printerTitles;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("wifi", R.string.network_printing);
        map.put("bluetooth", R.string.bluetooth_printing);
        map.put("wifidirect", R.string.wifi_direct_printing);
        map.put("usb", R.string.usb_printing);
        map.put("smb", R.string.windows_shared_printers);
        map.put("business", R.string.business_printers);
        map.put("scanwifi", R.string.wifi_scanners);
        printerTitles = Collections.unmodifiableMap(map);
    }

    /**
     * Removes each pair of {@code tag} marks from the text and gives the part between them the
     * spans, e.g. "Print [b]anything[b]" with a bold span. A second marked part gets copies of the
     * spans. Text without a complete pair comes back unchanged.
     */
    public static Spannable applyMarkup(CharSequence text, String tag, Object... spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        boolean first = true;
        while (true) {
            // Each pass searches from the start again, since earlier tags are already removed; a
            // lone last tag stops the loop and stays in the text.
            int start = builder.toString().indexOf(tag);
            if (start < 0) {
                break;
            }
            int end = builder.toString().indexOf(tag, start + tag.length());
            if (end < 0) {
                break;
            }
            // The closing tag is deleted first so that start stays valid, and then end is moved
            // back by one tag length. For "Print [b]anything[b]" with "[b]", the tags are found at
            // 6 and 17, the text becomes "Print anything", and the spans cover 6 to 14.
            builder.delete(end, end + tag.length());
            builder.delete(start, start + tag.length());
            end -= tag.length();
            for (Object span : spans) {
                Object applied = span;
                // A Spannable keeps one range per span object, so setting the same object again
                // would move it; wrapped copies let each marked part keep its own.
                if (!first && span instanceof CharacterStyle) {
                    applied = CharacterStyle.wrap((CharacterStyle) span);
                }
                builder.setSpan(applied, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            first = false;
        }
        return builder;
    }

    /**
     * The kind of a file (its extension in capitals, "PDF" for "a/b.pdf"; empty without one) and
     * its title (the file name), for the preview's dashboard.
     */
    public static String[] getTypeAndTitle(String path) {
        // File.getName keeps only the part after the last separator; a null path gives an empty
        // type and name.
        String name = path == null ? "" : new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        // The checks dot > 0 and dot before the end exclude names like ".nomedia" and "a.", which
        // get an empty type.
        String type = dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toUpperCase(java.util.Locale.ROOT) : "";
        return new String[] {type, name};
    }
}
