/*
 * Shows an upgrade-required dialog in front of a preview screen, worded for scanning or for
 * test-page printing according to the boolean argument "isScan". The upgrade button either opens
 * the payment dialog or, when the app's render session runs in EMBEDDED_CODE mode, starts the
 * print test through DialogFragmentTryAgain. The neutral button hands control back to the hosting
 * PreviewActivityBase to print, and the cancel button only closes the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PreviewActivityBase;
import com.hammermill.premium.R;

import app.premium.PremiumMode;

public class DialogFragmentPrintTest extends DialogFragment {
    
    public static String TAG = "DialogFragmentPrintTest";

    private View contentView;
    private String neutralLabel;
    boolean isScan;
    /**
     * Picks, on the neutral button, between startPrinting(false) and stopPrinting on the host;
     * onCreateDialog sets it to true each time the dialog is built.
     */
    private boolean resumeAfterClose;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a PreviewActivityBase, otherwise this cast throws; the neutral listener
        // keeps this reference.
        final PreviewActivityBase activity = (PreviewActivityBase) requireActivity();
        contentView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_print_test, null);
        // requireArguments throws when the fragment has no arguments bundle; a bundle without
        // "isScan" gives false, which selects the print-test wording.
        isScan = requireArguments().getBoolean("isScan", false);
        TextView labelText = (TextView) contentView.findViewById(R.id.label_message);
        if (isScan) {
            labelText.setText(activity.getResources().getString(R.string.need_upgrade_for_scan_text));
        } else {
            labelText.setText(activity.getResources().getString(R.string.need_upgrade_or_print_test_page_text));
        }
        neutralLabel = activity.getResources().getString(isScan ? R.string.scan_preview : R.string.print_test_page_now);
        resumeAfterClose = true;
        return new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.upgrade_required))
                .setView(contentView)
                .setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        App app = (App) requireActivity().getApplication();
                        // In EMBEDDED_CODE mode no payment dialog is shown, and the host must then
                        // be a HostActivity for the cast below.
                        if (app.getRenderSession().getMode() != PremiumMode.EMBEDDED_CODE) {
                            new DialogFragmentPayment().show(getParentFragmentManager(), "payment");
                        } else {
                            DialogFragmentTryAgain.startPrintTest((HostActivity) requireActivity());
                        }
                    }
                })
                .setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (resumeAfterClose) {
                            activity.startPrinting(false);
                        } else {
                            activity.stopPrinting();
                        }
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

}
