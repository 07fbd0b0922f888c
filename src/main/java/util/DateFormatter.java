package util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Dates of the older source screens' lists, written as the built messages picker writes them:
 * date with the year, and the time.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
