/*
 * Shows the end-of-job dialog after printing or scanning. For a canceled job it says how many
 * pages were done; for a completed job it offers a box to stop showing the dialog and, when asked,
 * a prompt to rate the app. The factories put the canceled flag, the page counts and the rating
 * flag into the arguments. scanning is a plain field, and the title comes from the static jobName.
 * Shared preferences carry "dontshowprintsuccess", saved on OK, and "time" and "dontshowrate" for
 * the rating reminder.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

public class DialogFragmentPrintSuccess extends DialogFragment {
	
	private HostActivity activity;
	private CheckBox dontAskCheckBox;
    private SharedPreferences preferences;
    /**
     * Unlike the other inputs, scanning is not stored in the arguments, so an instance the
     * framework re-creates starts with false.
     */
    private boolean scanning;

    /** The name of the job just printed, set by the screen before it shows the dialog; it titles the dialog when set. */
    public static String jobName;

    /**
     * The two rating forms below take pagesPrinted before pagesCount and pass them here in this
     * method's order.
     */
    public static DialogFragmentPrintSuccess newInstance(boolean canceled, int pagesCount, int pagesPrinted) {
		DialogFragmentPrintSuccess dialogFragmentPrintSuccess = new DialogFragmentPrintSuccess();
		
        Bundle args = new Bundle();
        args.putBoolean("canceled", canceled);
        args.putInt("pagesCount", pagesCount);
        args.putInt("pagesPrinted", pagesPrinted);
        
        dialogFragmentPrintSuccess.setArguments(args);
        dialogFragmentPrintSuccess.scanning = false;
        return dialogFragmentPrintSuccess;
    }

	public static DialogFragmentPrintSuccess newScanInstance(boolean canceled, int pagesCount, int pagesPrinted, boolean scanning) {
		DialogFragmentPrintSuccess dialogFragmentPrintSuccess = newInstance(canceled, pagesCount, pagesPrinted);
		dialogFragmentPrintSuccess.scanning = scanning;
    return dialogFragmentPrintSuccess;
  }

	/**
	 * The screens' form: when shouldRateApp is set (the screen found the rating reminder due), the
	 * dialog also offers to rate the app in the store.
	 */
	public static DialogFragmentPrintSuccess newInstance(boolean shouldRateApp, boolean canceled, int pagesPrinted, int pagesCount) {
		DialogFragmentPrintSuccess dialogFragmentPrintSuccess = newInstance(canceled, pagesCount, pagesPrinted);
		// getArguments returns the bundle newInstance just set, so a key added after setArguments
		// still reaches onCreateDialog.
		dialogFragmentPrintSuccess.getArguments().putBoolean("shouldRateApp", shouldRateApp);
		return dialogFragmentPrintSuccess;
	}

	/**
	 * The screens' form for a scan job.
	 */
	public static DialogFragmentPrintSuccess newInstance(boolean shouldRateApp, boolean canceled, int pagesPrinted, int pagesCount, boolean scanning) {
		DialogFragmentPrintSuccess dialogFragmentPrintSuccess = newInstance(shouldRateApp, canceled, pagesPrinted, pagesCount);
		dialogFragmentPrintSuccess.scanning = scanning;
		return dialogFragmentPrintSuccess;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (HostActivity) requireActivity();
		Bundle args = requireArguments();
		boolean canceled = args.getBoolean("canceled");
        int pagesCount = args.getInt("pagesCount");
        int pagesPrinted = args.getInt("pagesPrinted");
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_fragment_printsuccess, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		dontAskCheckBox = (CheckBox) view.findViewById(R.id.check_dontask);
		// The box starts with the saved choice, so OK on a completed job writes back the current
		// state even if the user did not touch it.
		dontAskCheckBox.setChecked(preferences.getBoolean("dontshowprintsuccess", false));

		AlertDialog.Builder adb = new AlertDialog.Builder(activity)
			.setView(view)
			.setTitle(jobName != null ? jobName : getString(R.string.app_name));
        TextView message = (TextView) view.findViewById(R.id.printsuccess_message);
        if (canceled) {
			// A canceled job hides the box, and its OK button does not write the preference.
			dontAskCheckBox.setVisibility(View.GONE);

			String messageText = scanning ? getString(R.string.scanning_canceled) : getString(R.string.printing_canceled);
			if (pagesPrinted != 0) {
				// Example: with 3 of 10 pages printed, the format's two placeholders are filled
				// with 3 and then 10, after the canceled text.
				messageText = messageText + " " + String.format(getString(R.string.__of__pages_were_printed), pagesPrinted, pagesCount);
			} else {
				if (scanning) {
					messageText = messageText + " " + getString(R.string.nothing_was_scanned );
				} else {
					messageText = messageText + " " + getString(R.string.nothing_was_printed );
				}
			}
			message.setText(messageText);
            adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
			});
        } else {
            adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preferences.edit().putBoolean("dontshowprintsuccess", dontAskCheckBox.isChecked()).apply();
                    dialog.cancel();
                }
            });
			// A completed print keeps the message text from the layout; only a scan replaces it.
			if (scanning) {
				message.setText(getString(R.string.scanning_completed_successfully));
			}
			if (args.getBoolean("shouldRateApp")) {
				// Rating opens the app's store page and stops the reminder; closing the dialog
				// otherwise restarts the reminder's day.
				message.setText(message.getText() + "\n\n" + getString(R.string.rate_app_text, getString(R.string.app_name)));
				// The timestamp is written while the dialog is being built, before any button is
				// pressed.
				preferences.edit().putLong("time", System.currentTimeMillis()).apply();
				adb.setNeutralButton(getString(R.string.rate_app), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("dontshowrate", true).apply();
						try {
							// When no app handles the market URI, ActivityNotFoundException is
							// caught and printed. By then dontshowrate is already saved, and the
							// dialog still closes.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						dialog.cancel();
					}
				});
			}
        }
		return adb.create();
	}	
	
}
