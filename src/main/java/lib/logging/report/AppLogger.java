/*
 * Static helpers: each screen's start and stop becomes a message line with start or stop and the
 * class's simple name, and report passes errors on to ErrorLogger.
 */
package lib.logging.report;

import android.app.Activity;

import app.analytics.AnalyticsLogger;
import logging.ErrorLogger;

/**
 * The older screens' log: errors go to the app's error log, and each screen's start and stop is
 * left as a line in the crash report log, so a report shows which screens were open.
 */
public final class AppLogger {

	private AppLogger() {
	}

	public static void onActivityStart(Activity activity) {
		AnalyticsLogger.logMessage("start " + activity.getClass().getSimpleName());
	}

	public static void onActivityStop(Activity activity) {
		AnalyticsLogger.logMessage("stop " + activity.getClass().getSimpleName());
	}

	/** Records {@code t} with the tag and message as its details. */
	public static void report(String tag, String message, Throwable t) {
		// ErrorLogger.log drops an empty tag and message, and logs the error alone when both are
		// missing.
		ErrorLogger.log(tag, message, t);
	}
}
