/*
 * Extends the platform alert builder with an opt-out checkbox backed by the default shared
 * preferences. addDontShowAgain has to be called before show(), since show() reads the key and
 * wires the box only then; the key also marks whether a box was added. show() checks the stored
 * flag first and either goes straight to the callback or creates the dialog and hooks the box to
 * it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

/**
 * The alert of the older printer screens: a message with a positive button and, unless its text
 * is 0, a negative one that closes it (a driver to install, no printer found, Wi-Fi needed). It
 * may carry a "don't show again" box, as {@link AlertDialogFragment} does: ticking it closes the
 * alert, remembers the choice under its key and runs the callback; once remembered, show() runs
 * the callback at once instead of showing the alert.
 */
public class InstallDriverDialogBuilder extends AlertDialog.Builder {

    /** What a remembered or just ticked "don't show again" box goes on with. */
    public interface MessageDialogCallback {
        void onConfirm();
    }

    private String dontShowKey;
    private MessageDialogCallback dontShowCallback;
    private CheckBox dontShowBox;

    public InstallDriverDialogBuilder(Context context, String message) {
        super(context);
        setMessage(message);
    }

    public InstallDriverDialogBuilder(Context context, String message, int positiveTextId,
            DialogInterface.OnClickListener positiveListener, int negativeTextId) {
        this(context, message);
        setPositiveButton(positiveTextId, positiveListener);
        if (negativeTextId != 0) {
            setNegativeButton(negativeTextId, null);
        }
    }

    /** Adds the "don't show again" box with its label, the preference key it is kept under and its callback. */
    public InstallDriverDialogBuilder addDontShowAgain(String label, String key, MessageDialogCallback callback) {
        dontShowKey = key;
        dontShowCallback = callback;
        dontShowBox = new CheckBox(getContext());
        dontShowBox.setText(label);
        setView(dontShowBox);
        return this;
    }

    @Override
    public AlertDialog show() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A null key means no box was added, so the alert always shows; the flag reads as false
        // when it was never stored.
        if (dontShowKey != null && prefs.getBoolean(dontShowKey, false)) {
            dontShowCallback.onConfirm();
            // Callers get null here, not a dialog, when the alert was skipped.
            return null;
        }
        final AlertDialog dialog = create();
        if (dontShowBox != null) {
            // The listener is set here, not in addDontShowAgain, because it needs the dialog
            // created just above in order to dismiss it.
            dontShowBox.setOnCheckedChangeListener((box, checked) -> {
                // Unticking does nothing; only ticking acts, and it closes the alert at once.
                if (checked) {
                    prefs.edit().putBoolean(dontShowKey, true).apply();
                    dialog.dismiss();
                    dontShowCallback.onConfirm();
                }
            });
        }
        dialog.show();
        return dialog;
    }
}
