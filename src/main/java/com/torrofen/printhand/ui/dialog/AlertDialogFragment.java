/*
 * Wraps an AlertDialog.Builder: the constructor and setters configure it and return this for
 * chaining, and show builds the dialog at the end. The optional checkbox is the dialog's custom
 * view, and it shares its key and action with show, which looks up that key in the default shared
 * preferences.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

/**
 * An alert put together step by step. With a "don't show again" box: ticking it closes the
 * alert, remembers the choice under its key and runs the box's action; once remembered, show()
 * runs the action at once instead of showing the alert.
 */
public class AlertDialogFragment {

	public interface CheckedActionListener {
		void onChecked();
	}

	private final Activity activity;
	private final AlertDialog.Builder builder;
	private String dontShowKey;
	private CheckedActionListener checkedListener;
	private CheckBox dontShowBox;

	public AlertDialogFragment(Activity activity, String message, int positiveTextId,
			DialogInterface.OnClickListener positiveListener, int negativeTextId) {
		this.activity = activity;
		builder = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(positiveTextId, positiveListener);
		// 0 means the alert has no negative button.
		if (negativeTextId != 0) {
			builder.setNegativeButton(negativeTextId, null);
		}
	}

	public AlertDialogFragment setTitle(int titleId) {
		builder.setTitle(titleId);
		return this;
	}

	public AlertDialogFragment setIcon(int iconId) {
		builder.setIcon(iconId);
		return this;
	}

	public AlertDialogFragment setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
		return this;
	}

	/**
	 * Replaces any negative button the constructor set.
	 */
	public AlertDialogFragment setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(textId, listener);
		return this;
	}

	public AlertDialogFragment setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setNeutralButton(textId, listener);
		return this;
	}

	/**
	 * Replaces any view set earlier; listener must not be null, as show calls it without a check.
	 */
	public AlertDialogFragment setDontShowCheckbox(String label, String key, CheckedActionListener listener) {
		this.dontShowKey = key;
		this.checkedListener = listener;
		dontShowBox = new CheckBox(activity);
		dontShowBox.setText(label);
		builder.setView(dontShowBox);
		return this;
	}

	public void show() {
		// For a finishing or destroyed activity nothing is shown and no action runs.
		if (activity.isFinishing() || activity.isDestroyed()) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A remembered choice skips the dialog entirely, and no button listener is called.
		if (dontShowKey != null && prefs.getBoolean(dontShowKey, false)) {
			checkedListener.onChecked();
			return;
		}
		AlertDialog dialog = builder.create();
		if (dontShowBox != null) {
			// Set here because it needs the created dialog to dismiss it; unticking does nothing,
			// and apply writes the preference in the background.
			dontShowBox.setOnCheckedChangeListener((box, checked) -> {
				if (checked) {
					prefs.edit().putBoolean(dontShowKey, true).apply();
					dialog.dismiss();
					checkedListener.onChecked();
				}
			});
		}
		dialog.show();
	}
}
