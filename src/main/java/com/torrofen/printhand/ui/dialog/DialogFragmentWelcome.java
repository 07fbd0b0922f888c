/*
 * Welcome dialog offering three ways forward: add a printer, run the printer setup wizard, or
 * skip. Each button first stores the "don't ask" checkbox state under DontAskSetupPrinter in the
 * default shared preferences. The first two buttons then open ActivityPrinter or ActivityWizard.
 * prefs and dontAskCheckBox are set only in onCreateDialog, so savePreference works only once the
 * dialog has been built.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.hammermill.premium.R;

public class DialogFragmentWelcome extends DialogFragment {

    private android.content.SharedPreferences prefs;
    private CheckBox dontAskCheckBox;

    /**
     * Writes the checkbox state asynchronously with apply. A ticked box stores true and an
     * unticked one stores false, so confirming with the box clear overwrites an earlier true.
     */
    private void savePreference() {
        boolean dontAskFlag = dontAskCheckBox.isChecked();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DontAskSetupPrinter", dontAskFlag);
        editor.apply();

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_welcome, null);
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        dontAskCheckBox = (CheckBox)view.findViewById(R.id.check_dontask);
        // Closing the dialog without a button, for example with Back, runs none of these
        // listeners, so nothing is saved in that case.
        return new AlertDialog.Builder(activity)
            .setView(view)
            .setTitle(String.format(getResources().getString(R.string.welcome_to__), getResources().getString(R.string.app_name)))
            // Add action buttons

            .setPositiveButton(getResources().getString(R.string.add_printer), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePreference();
                    ActivityPrinter.start(activity);
                }
            })
            .setNeutralButton(getResources().getString(R.string.printer_setup_wizard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePreference();
                    Intent intent = new Intent(activity, ActivityWizard.class);
                    activity.startActivity(intent);
                }
            })
            .setNegativeButton(getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePreference();

                }
            })
            .create();
    }

}
