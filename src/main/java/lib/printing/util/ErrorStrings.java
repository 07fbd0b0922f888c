/*
 * Looks up a string resource through a context whose configuration is a copy of the app's with the
 * locale set to English. The app's own configuration stays as it is, and each call builds a new
 * context.
 */
package lib.printing.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Texts for error reports: a string resource in English whatever language the app shows, so
 * support reads every report (and the troubleshooting hints match it) in one language.
 */
public final class ErrorStrings {

	private ErrorStrings() {
	}

	public static String getReportString(int resId, Context context) {
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(Locale.ENGLISH);
		return context.createConfigurationContext(configuration).getResources().getString(resId);
	}
}
