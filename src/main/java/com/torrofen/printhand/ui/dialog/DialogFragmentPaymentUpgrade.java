/*
 * Runs the premium purchase flow. The first dialog offers store or web billing; the web option
 * stays hidden unless it is enabled or revealed by five taps. BillingManager is then asked for
 * purchasable variants. When they load, handleUpgradeResult either buys the single variant at once
 * or, if subscription variants also exist, opens SelectBillingDialog to let the user pick one.
 * Each purchase reports through a PrintTestListener to showUpgradeResult, which hides the progress
 * shown at the start and shows a toast or an error.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.App;
import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import listeners.BillingCallback;
import listeners.PrintTestListener;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentPaymentUpgrade extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final HostActivity activity = (HostActivity) requireActivity();
		final BillingManager billing = BillingManager.of(activity);

		final PrintTestListener listener = new PrintTestListener() {
			
			@Override
			public void onResult(int result) {
				showUpgradeResult(activity, result);
			}
		};
		
		final RadioGroup radioGroupPaymentUpgrade = (RadioGroup) View.inflate(activity, R.layout.dialog_fragment_payment_upgrade, null);
		
		final View webView = radioGroupPaymentUpgrade.findViewById(R.id.upgrade_web);
		
		if (!billing.isWebUpgradeEnabled()) {
			webView.setVisibility(View.GONE);			
		}
		
		if (billing.isStoreEnabled()) {
			RadioButton storeRadioButton = (RadioButton) radioGroupPaymentUpgrade.findViewById(R.id.upgrade_store);
			storeRadioButton.setVisibility(View.VISIBLE);
			// Availability is read once, so the enabled and checked states of the store option
			// always agree.
			boolean billingAvailable = billing.isStoreAvailable();
			storeRadioButton.setEnabled(billingAvailable);
			storeRadioButton.setChecked(billingAvailable);
			
			// Reveal the hidden web option after five taps
			storeRadioButton.setOnClickListener(new View.OnClickListener() {
				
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

		// One callback serves both the store and web requests, so both routes reach the same
		// result handling.
		BillingCallback cb = new BillingCallback() {
			@Override
			public void onVariantsLoaded(boolean success, Bundle variant, ArrayList<Bundle> sub_variants) {
				handleUpgradeResult(activity, listener, success, variant, sub_variants);
			}
		};

		Dialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.upgrade_or_restore_to_premium)			
			.setView(radioGroupPaymentUpgrade)
			.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (radioGroupPaymentUpgrade.getCheckedRadioButtonId()) {
						case R.id.upgrade_store:
							activity.showProgress();
							billing.requestStoreVariants(activity, cb);
							break;

						case R.id.upgrade_web:
							activity.showProgress();
							billing.requestWebVariants(cb);
							break;
						}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		return dialog;
	}

	/**
	 * A failed load is reported as -1, which reaches showUpgradeResult as a failure. With no sub
	 * variants the progress stays up while the purchase runs. Otherwise it is hidden before the
	 * picker opens, and the picker shows it again once the user continues.
	 */
	private static void handleUpgradeResult(HostActivity activity, PrintTestListener listener, boolean result, Bundle variant, ArrayList<Bundle> sub_variants) {
		if (!result) {
			listener.onResult(-1);
			return;
		}

		if (sub_variants == null || sub_variants.isEmpty()) {
			startPurchase(activity, variant, listener);
		} else {
			activity.hideProgress();
			SelectBillingDialog.show2(activity.getSupportFragmentManager(), variant, sub_variants);
		}
	}

	/**
	 * Gets the BillingManager from the activity, so the nested dialog can start a purchase without
	 * holding its own reference.
	 */
	private static void startPurchase(Activity activity, Bundle variant, PrintTestListener listener) {
		BillingManager.of(activity).purchase(activity, variant, listener);
	}

	private static void showUpgradeResult(HostActivity activity, int result) {
		activity.hideProgress();
		if (result == 0) {
			Toast.makeText(activity.getApplication(), activity.getString(R.string.upgrade_successfully_text, activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
		} else {
			activity.showError(activity.getString(R.string.upgrade_failed));
		}
	}

	/**
	 * Lists the subscription variants and then the unlimited variant, and buys the row the user
	 * picks. selectedVariant holds the most recently tapped row.
	 */
	public static class SelectBillingDialog extends DialogFragment {
		private Bundle selectedVariant = null;

		/**
		 * The variants travel in the fragment arguments, and the list is rebuilt from them each
		 * time the dialog is created.
		 */
		static void show2(FragmentManager m, Bundle variant, ArrayList<Bundle> sub_variants) {
			SelectBillingDialog dialog = new SelectBillingDialog();
			Bundle args = new Bundle();
			args.putBundle("unlimited_variant", variant);
			args.putParcelableArrayList("sub_variants", sub_variants);
			dialog.setArguments(args);
			dialog.show(m, "select billing");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Example: two subscriptions plus an unlimited variant give [sub1, sub2, null,
			// unlimited], four rows with the divider at index 2. If there is no unlimited variant,
			// there is no divider.
			final List<Bundle> variants = new ArrayList<>();
			ArrayList<Bundle> subs = requireArguments().getParcelableArrayList("sub_variants");
			if (subs != null) {
				variants.addAll(subs);
			}
			Bundle v = requireArguments().getBundle("unlimited_variant");
			if (v != null) {
				// A null entry is shown as a divider
				variants.add(null);
				variants.add(v);
			}

			ListAdapter adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return variants.size();
				}

				@Override
				public Object getItem(int position) {
					return variants.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public int getViewTypeCount() {
					return 2;
				}

				@Override
				public int getItemViewType(int position) {
					// null is not an instance of Bundle, so divider rows get type 1, and isEnabled
					// returns false for them, so they cannot be picked.
					return variants.get(position) instanceof Bundle ? 0 : 1;
				}

				@Override
				public boolean isEnabled(int position) {
					return getItemViewType(position) == 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Recycled views come back only for rows of the same view type, so a reused
					// convertView already matches the layout this case needs.
					switch (getItemViewType(position)) {
						case 0:
							if (convertView == null) {
								convertView = LayoutInflater.from(SelectBillingDialog.this.requireContext()).inflate(R.layout.dialog_list_item_billing_variant, parent, false);
							}

							Bundle b = variants.get(position);
							((TextView) convertView.findViewById(R.id.title)).setText(b.getString("title"));
							((TextView) convertView.findViewById(R.id.price)).setText(b.getString("price"));
							break;

						case 1:
							if (convertView == null) {
								convertView = LayoutInflater.from(SelectBillingDialog.this.requireContext()).inflate(R.layout.dialog_list_item_divider, parent, false);
							}
							break;
					}
					return convertView;
				}
			};

			AlertDialog dialog = new AlertDialog.Builder(requireContext())
					.setTitle(R.string.upgrade_or_restore_to_premium)
					.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is an adapter position and indexes variants directly, because
							// the adapter shows the list unchanged.
							selectedVariant = variants.get(which);
							((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
					})
					.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button stays disabled until a row is tapped; this null
							// check is a second guard.
							if (selectedVariant != null) {
								final HostActivity activity = (HostActivity) requireActivity();
								activity.showProgress();
								startPurchase(activity, selectedVariant, new PrintTestListener() {
									@Override
									public void onResult(int result) {
										showUpgradeResult(activity, result);
									}
								});
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
			// The button is disabled in onShow because an AlertDialog creates its buttons only
			// when it is shown, and getButton returns null before then.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			return dialog;
		}
	}
}
