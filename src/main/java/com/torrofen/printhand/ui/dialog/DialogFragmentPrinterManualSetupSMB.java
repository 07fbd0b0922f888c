/*
 * Collects an SMB printer's domain, path, login and password and checks the domain and path
 * against a character pattern. It then passes the values to SmbSearch.addPrinter on a worker
 * thread and closes the dialog. The search comes from the constructor when one was passed;
 * otherwise a new one is made. A later activity result with request code 1 closes the dialog and
 * finishes the host activity.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.FragmentPrinterDetailsSMB;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.SmbSearch;
import com.hammermill.premium.R;

import java.util.regex.Pattern;

public class DialogFragmentPrinterManualSetupSMB extends DialogFragment {

    /**
     * Allows only letters, digits, hyphens and dots, e.g. "srv01.local" passes and "srv/share"
     * fails; "*" also matches an empty string, so submitPrinter checks the lengths separately.
     */
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile("^[-.a-zA-Z0-9]*$");

    private HostActivity activity;
    private View dialogView;
    private EditText domainField;
    private EditText pathField;
    private EditText loginField;
    private EditText passwordField;
    private Button positiveButton;
    private SharedPreferences preferences;
    private int printerIncrement;
    /**
     * The search whose addPrinter receives the entered values; it is null when the no-argument
     * constructor was used.
     */
    private SmbSearch printerInfo;

    public DialogFragmentPrinterManualSetupSMB() {
    }

    public DialogFragmentPrinterManualSetupSMB(SmbSearch printerInfo) {
        this.printerInfo = printerInfo;
    }

    private void submitPrinter() {
        final String domain = domainField.getText().toString();
        final String path = pathField.getText().toString();
        final String login = loginField.getText().toString();
        final String password = passwordField.getText().toString();
        // Both path and domain must be non-empty and match HOSTNAME_PATTERN; otherwise a toast is
        // shown and the dialog stays open, because the click listener set in onStart does not
        // close it.
        if (path.length() == 0 || domain.length() == 0 || !HOSTNAME_PATTERN.matcher(path).matches() ||
                !HOSTNAME_PATTERN.matcher(domain).matches()) {
            Toast.makeText(activity, R.string.empty_or_incorrect_path, Toast.LENGTH_LONG).show();
            return;
        }
        activity.showProgress(activity.getResources().getString(R.string.processing));
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The outcome is only stored in a static field for FragmentPrinterDetailsSMB to
                // read; this dialog does not wait for it.
                // Before any browse ran there is no search yet to hold the printer: a new one is made.
                SmbSearch search = printerInfo != null ? printerInfo : SmbSearch.create(null);
                FragmentPrinterDetailsSMB.setupResult = search.addPrinter(path, domain, login, password);
            }
        }).start();
        ((AlertDialog) getDialog()).cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        d.setCanceledOnTouchOutside(false);
        positiveButton = (Button) d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            // Setting the button's listener after the dialog is shown replaces the one that closes
            // the dialog, so a failed check in submitPrinter leaves it open.
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitPrinter();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (HostActivity) requireActivity();
        preferences = activity.getPreferences(0);
        printerIncrement = preferences.getInt("printer_increment", 0) + 1;
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);
        domainField = (EditText) dialogView.findViewById(R.id.printer_domain);
        pathField = (EditText) dialogView.findViewById(R.id.printer_path);
        loginField = (EditText) dialogView.findViewById(R.id.edit_login);
        passwordField = (EditText) dialogView.findViewById(R.id.edit_password);
        return new AlertDialog.Builder(requireActivity())
                .setView(dialogView)
                .setTitle(getResources().getString(R.string.app_name))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 closes this dialog and ends the host activity with RESULT_FIRST_USER, the
        // same result the TCP setup dialog sets after connecting.
        if(requestCode == 1) {
            getDialog().cancel();
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
        }
    }
}
