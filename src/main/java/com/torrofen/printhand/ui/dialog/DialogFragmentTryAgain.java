/*
 * Shows an "upgrade required" dialog whose Try again button reruns a purchase check through
 * BillingManager. startPrintTest runs that check for any HostActivity. A zero result refreshes the
 * activity's options. Any other result opens a fresh copy of this dialog, so the user can retry
 * until the check passes or they cancel.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import listeners.PrintTestListener;

public class DialogFragmentTryAgain extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires the host to be a HostActivity, because startPrintTest uses its
        // progress and options methods.
        final HostActivity activity = (HostActivity) getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_print_test, null);

        TextView text = (TextView) view.findViewById(R.id.label_message);
        text.setText(R.string.printing_features_requires_activation_over_internet_text);

        return new AlertDialog.Builder(activity)
            .setTitle(getResources().getString(R.string.upgrade_required))
            .setView(view)
            // Add action buttons
            .setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPrintTest(activity);
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), null)
            .create();
    }

    /**
     * Shows progress before the asynchronous check and hides it once the result arrives, whatever
     * that result is. Static, so other screens can start the same check without this dialog.
     */
    public static void startPrintTest(final HostActivity activity) {
        activity.showProgress();
        BillingManager.of(activity).checkTestPurchase(new PrintTestListener() {
            @Override
            public void onPrintTestResult(int result) {
                activity.hideProgress();
                if (result == 0) {
                    activity.onOptionsChanged();
                } else {
                    new DialogFragmentTryAgain().show(activity.getSupportFragmentManager(), "DialogFragmentTryAgain");
                }
            }
        });
    }
}
