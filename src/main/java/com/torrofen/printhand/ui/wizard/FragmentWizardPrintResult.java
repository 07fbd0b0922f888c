/*
 * Asks how the test page came out and routes the answer. A good page goes to "finish", the install
 * option goes to "install_our", and manual driver choice pops back through the "test_print" entry.
 * Manual selection is hidden for a "NO_DRIVER_SELECTION" value, and the install option is hidden
 * when AppConfig reports remote printing as unavailable. With nothing checked, a toast asks for
 * the result.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import util.DateFormatter;

public class FragmentWizardPrintResult extends FragmentWizard {

	private void setBoldLabel(RadioButton rb) {
		final Spannable radioLabel = DateFormatter.applyMarkup(rb.getText(), "[b]", new StyleSpan(Typeface.BOLD));
		rb.setText(radioLabel, TextView.BufferType.SPANNABLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_print_result);

		stepText.setText("#4.4");

		final RadioButton goodPageButton = (RadioButton) rootView.findViewById(R.id.good_page);
		final RadioButton installOurButton = (RadioButton) rootView.findViewById(R.id.install_our);
		final RadioButton driverManuallyButton = (RadioButton) rootView.findViewById(R.id.driver_manually);

		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			driverManuallyButton.setVisibility(View.GONE);
		}

		// Only the install option gets [b] bold styling, and it is applied even if the button is
		// hidden just after.
		setBoldLabel(installOurButton);

		if(!((App)requireContext().getApplicationContext()).getAppConfig().isRemoteAvailable()) {
			installOurButton.setVisibility(View.GONE);
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goodPageButton.isChecked()) {
					activity.showWizard("finish");
				} else if (installOurButton.isChecked()) {
					activity.showWizard("install_our");
				} else if (driverManuallyButton.isChecked()) {
					// The inclusive pop discards the "test_print" entry and everything above it,
					// so the user lands on the step before the test print; no new step is shown
					// here.
					getParentFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else {
					Toast.makeText(activity, R.string.please_choose_test_print_results, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return rootView;
	}

}
