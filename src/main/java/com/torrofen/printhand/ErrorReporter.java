/*
 * Builds an e-mail to the support address whose body is the error message followed by the Android
 * release and device model, and lets the user choose the mail app.
 */
package com.torrofen.printhand;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.hammermill.premium.R;

/** Sends an error the user saw to support by e-mail, with the device it happened on. */
public class ErrorReporter {

	public static void sendReport(Activity activity, String message) {
		// A SENDTO intent with a mailto address goes to apps that handle that scheme.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", activity.getString(R.string.support_email), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Error report");
		intent.putExtra(Intent.EXTRA_TEXT, message + "\n\nAndroid: " + Build.VERSION.RELEASE + "\nDevice: " + Build.MODEL + "\n");
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.choose_email_application)));
	}
}
