/*
 * Offers two ways to restore a premium purchase: through the store, when BillingManager reports
 * the store enabled, or by entering an activation code when web restore is enabled or has been
 * revealed. Either path shows the host's progress indicator and starts a BillingManager restore
 * with the one shared listener. The result arrives in showUpgradeResult, which hides the progress
 * and shows success or failure. The host activity must be a HostActivity.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import listeners.PrintTestListener;

public class DialogFragmentPaymentRestore extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final HostActivity activity = (HostActivity) requireActivity();
		final BillingManager billing = BillingManager.of(activity);

		final PrintTestListener listener = new PrintTestListener() {
			
			@Override
			public void onResult(final int result) {
				showUpgradeResult(activity, result);
			}
		};
		
		final RadioGroup radioGroupPaymentRestore = (RadioGroup) View.inflate(activity, R.layout.dialog_fragment_payment_restore, null);
		
		final View webView = radioGroupPaymentRestore.findViewById(R.id.restore_web);
		
		if (!billing.isWebRestoreEnabled()) {
			webView.setVisibility(View.GONE);			
		}
		
		// The store option is shown only when the store is enabled, and it is enabled and
		// pre-checked only when the store is also available, so an unavailable store leaves the
		// dialog with nothing checked.
		if (billing.isStoreEnabled()) {
			RadioButton storeRadioButton = (RadioButton) radioGroupPaymentRestore.findViewById(R.id.restore_store);
			storeRadioButton.setVisibility(View.VISIBLE);
			storeRadioButton.setEnabled(billing.isStoreAvailable());
			storeRadioButton.setChecked(billing.isStoreAvailable());
			
			// Reveal the hidden web option after five taps
			storeRadioButton.setOnClickListener(new View.OnClickListener() {
				
				// The count lives in this listener for as long as the dialog view exists and keeps
				// rising past 5, so every tap from the fifth on sets the web option visible again.
				int clicks = 0;
				
				@Override
				public void onClick(View v) {
					clicks++;
					if (clicks < 5)
						return;
					
					webView.setVisibility(View.VISIBLE);
				}
			});
		}
		
		Dialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.upgrade_or_restore_to_premium)			
			.setView(radioGroupPaymentRestore)
			.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// When no option is checked, no case matches and Continue only closes the
					// dialog.
					switch (radioGroupPaymentRestore.getCheckedRadioButtonId()) {
						case R.id.restore_store:
							activity.showProgress();
							billing.restoreFromStore(activity, listener);
							break;

						case R.id.restore_web:
							final EditText editText = (EditText) View.inflate(activity, R.layout.dialog_activation_code, null);
							new AlertDialog.Builder(activity)
									.setTitle(R.string.activation_code_required)
									.setView(editText)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											activity.showProgress();
											// The code is upper-cased with the default locale
											// before it is sent, so lower-case entry makes the
											// same request as upper-case.
											billing.restoreWithCode(editText.getText().toString().toUpperCase(), listener);									
										}
									})
									.setNegativeButton(R.string.cancel, null)
									.show();
							break;
						}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		return dialog;
	}
	
	
	/**
	 * A result of 0 means success and any other value means failure. The toast uses the
	 * application context, so it can still show after the dialog and activity go away.
	 */
	private static void showUpgradeResult(HostActivity activity, int result) {
		activity.hideProgress();
		if (result == 0) {
			Toast.makeText(activity.getApplication(), activity.getString(R.string.upgrade_successfully_text, activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
		} else {
			activity.showError(activity.getString(R.string.upgrade_failed));
        }
	}

}
