/*
 * Asks whether to buy the premium upgrade or restore an earlier purchase. On Continue it opens the
 * matching follow-up dialog, DialogFragmentPaymentUpgrade or DialogFragmentPaymentRestore, through
 * the parent fragment manager; Cancel only closes it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.hammermill.premium.R;

public class DialogFragmentPayment  extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final RadioGroup radioGroupNewRestore = (RadioGroup) View.inflate(requireActivity(), R.layout.dialog_fragment_payment, null);
		Dialog dialog = new AlertDialog.Builder(requireActivity())
			.setTitle(getResources().getString(R.string.upgrade_or_restore_to_premium))
			.setView(radioGroupNewRestore)
			.setPositiveButton(getResources().getString(R.string.continue_), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If neither radio is checked, no case matches and Continue only closes the
					// dialog.
					switch (radioGroupNewRestore.getCheckedRadioButtonId()) {
						case R.id.new_upgrade:
							DialogFragmentPaymentUpgrade dialogFragmentPaymentUpgrade = new DialogFragmentPaymentUpgrade();
							dialogFragmentPaymentUpgrade.show(getParentFragmentManager(), "PaymentUpgrade");
							break;

						case R.id.restore_upgrade:
							DialogFragmentPaymentRestore dialogFragmentPaymentRestore = new DialogFragmentPaymentRestore();
							dialogFragmentPaymentRestore.show(getParentFragmentManager(), "PaymentRestore");
							break;
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.create();
		return dialog;
	}
}
