/*
 * Introduces mobile scanning in a dialog with a "don't show again" checkbox, a button that opens
 * ActivityPrinter, and a skip button. A static flag keeps a second instance from being shown while
 * one is up; show sets it and onDismiss clears it. Each dismissal also writes the checkbox state
 * to the "DontTellWeCanScan" preference, which this class only writes and never reads.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.hammermill.premium.R;

public class DialogFragmentWeCanScan extends DialogFragment {

    /**
     * Being static, the flag is shared by every instance in the process. A new fragment object is
     * therefore blocked too until the shown one is dismissed.
     */
    private static boolean welcomeShown = false;

    private SharedPreferences preferences;
    private CheckBox dontAskCheckBox;

    /**
     * Must run after onCreateDialog, which sets both preferences and dontAskCheckBox.
     */
    private void saveDontShowPreference() {

        // The state is written on every dismissal, so unticking the box and closing clears an
        // earlier true.
        boolean dontTellWeCanScan = dontAskCheckBox.isChecked();
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean("DontTellWeCanScan", dontTellWeCanScan);
        prefsEditor.apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_welcome, null);
        dontAskCheckBox = (CheckBox) view.findViewById(R.id.check_dontask);
        dontAskCheckBox.setText(R.string.dont_show_again);

        TextView message = (TextView) view.findViewById(R.id.welcome_message);
        final String appName = getString(R.string.app_name);
        final String url = getString(R.string.website_scanning);
        message.setText(getResources().getString(R.string.introducing_to_mobile_scanning_text, appName, url));

        ImageView banner = (ImageView) view.findViewById(R.id.banner_image);
        // The banner image in the shared welcome layout is hidden for this dialog.
        banner.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.introducing_to_mobile_scanning))
                .setView(view);
        builder.setPositiveButton(getResources().getString(R.string.manage_printers),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, ActivityPrinter.class);
                        activity.startActivity(intent);
                        // Closing through either button reaches onDismiss, which saves the
                        // checkbox state.
                        dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton(getResources().getString(R.string.skip),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Returns silently while another instance is showing. The flag is set after super.show,
        // which only schedules the fragment transaction.
        if (welcomeShown)
            return;
        super.show(manager, tag);
        welcomeShown = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Clearing the flag first lets a later show succeed once this dialog is gone.
        welcomeShown = false;
        saveDontShowPreference();
        super.onDismiss(dialogInterface);
    }

}
