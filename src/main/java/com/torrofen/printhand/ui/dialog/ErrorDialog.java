/*
 * Builds an alert from a message and a button text resource with its listener, optionally adding a
 * second button with no listener; the caller still calls show() or create() as on any builder.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An error message with an OK-style button (and optionally a cancel-style one); more buttons,
 * the title and the icon are set on it like on any AlertDialog.Builder.
 */
public class ErrorDialog extends AlertDialog.Builder {

	public ErrorDialog(Context context, String message, int positiveId, DialogInterface.OnClickListener positive) {
		this(context, message, positiveId, positive, 0);
	}

	/** {@code negativeId} 0 shows no second button; the second button just closes the dialog. */
	public ErrorDialog(Context context, String message, int positiveId, DialogInterface.OnClickListener positive, int negativeId) {
		super(context);
		setMessage(message);
		// Back closes the dialog too, without running the positive listener.
		setCancelable(true);
		setPositiveButton(positiveId, positive);
		if (negativeId != 0) {
			setNegativeButton(negativeId, null);
		}
	}
}
