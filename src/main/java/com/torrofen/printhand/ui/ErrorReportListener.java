/*
 * Listens for the error dialog's report button and passes the error text shown in that dialog to
 * ErrorReporter.sendReport with the dialog's activity.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorReportListener implements DialogInterface.OnClickListener {
	
	final Activity activity;
	final String message;
	
	ErrorReportListener(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		com.torrofen.printhand.ErrorReporter.sendReport(activity, message);
	}
	
}
