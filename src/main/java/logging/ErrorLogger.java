/*
 * Besides the two callbacks an implementation provides, static helpers forward errors to
 * PrintersManager.logError, with or without a details string.
 */
package logging;

import com.torrofen.printservice.PrintersManager;

/**
 * Receives the errors of the print engine; the app hands one to PrintersManager. The static
 * {@link #log} passes an error to the logger PrintersManager holds.
 */
public interface ErrorLogger {

	void onError(Throwable t);

	void onError(Throwable t, String tag);

	static void log(Throwable t) {
		PrintersManager.logError(t);
	}

	/** The older screens' names for {@link #log(Throwable)}. */
	static void logException(Throwable t) {
		log(t);
	}

	static void report(Throwable t) {
		log(t);
	}

	/** Passes an error with a tag and a message; without either, as {@link #log(Throwable)}. */
	static void log(String tag, String message, Throwable t) {
		// A missing tag or message counts as empty, and the trim drops the joining space. Tag T
		// with no message gives T; when both are missing the result is empty and the one-argument
		// call is used.
		String details = ((tag == null ? "" : tag) + " " + (message == null ? "" : message)).trim();
		if (details.length() == 0) {
			PrintersManager.logError(t);
		} else {
			PrintersManager.logError(t, details);
		}
	}
}
