/*
 * Tells the user that ethernet is on while Wi-Fi is required, and offers OK, scan anyway or
 * cancel, with a checkbox to stop asking. OK and scan anyway report the chosen button and the
 * checkbox state to the target fragment through EthernetCheckListener. onAttach resolves that
 * listener, so setTargetFragment must be called before the dialog is shown. Cancel only closes the
 * dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

public class DialogFragmentEthernetCheck extends DialogFragment {

    /**
     * Both callbacks receive whether the checkbox was ticked at the moment the button was pressed.
     */
    public interface EthernetCheckListener {

        void onOk(boolean dontAskAgain);

        void onScanAnyway(boolean dontAskAgain);

    }

    private EthernetCheckListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(requireContext());
        final View view = inflater.inflate(R.layout.custom_dialog, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_dontask);
        checkBox.setVisibility(View.VISIBLE);
        // The label joins the "don't show again" text and the lowercased "scan anyway" text with a
        // comma, so ticking it is tied to scanning anyway.
        checkBox.setText(getString(R.string.dont_show_again) + ", " + getString(R.string.scan_anyway).toLowerCase());
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(view)
                .setMessage(getString(R.string.ethernet_enabled_wifi_required_text))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOk(checkBox.isChecked());
                    }
                })
                .setNeutralButton(R.string.scan_anyway, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onScanAnyway(checkBox.isChecked());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false);
        return builder.create();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Checking on attach makes a missing target fail when the dialog appears instead of on the
        // first button press.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment == null)
            throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + DialogFragmentEthernetCheck.class.getName());
        try {
            // A target that does not implement the interface is rethrown as
            // IllegalArgumentException naming its class.
            listener = (EthernetCheckListener) targetFragment;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(targetFragment.getClass().getName() + " must implement DialogFragmentEthernetCheck.Listener");
        }
    }

}
