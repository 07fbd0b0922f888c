/*
 * Keeps web payment outcomes in a private preferences file, keyed by transaction id, until flush
 * writes them to the crash report log and empties the file. Both methods do nothing while the app
 * context is unavailable.
 */
package com.torrofen.printhand.billing.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printhand.PrintHand;

import app.analytics.AnalyticsLogger;

/**
 * Keeps the outcome of each web payment (transaction id and status) until the next payment
 * screen opens, which writes the kept outcomes to the crash report log and clears them.
 */
public final class PaymentRecorder {

	private static final String PREFS = "web_payments";

	private PaymentRecorder() {
	}

	private static SharedPreferences prefs() {
		Context context = PrintHand.getContext();
		return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
	}

	public static void record(String transactionId, String status) {
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			// A second record with the same id replaces its status.
			prefs.edit().putString(transactionId, status).apply();
		}
	}

	public static void flush() {
		SharedPreferences prefs = prefs();
		if (prefs == null) {
			return;
		}
		for (java.util.Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			AnalyticsLogger.logMessage("web payment " + entry.getKey() + ": " + entry.getValue());
		}
		// Cleared after logging, so each outcome is logged once.
		prefs.edit().clear().apply();
	}
}
