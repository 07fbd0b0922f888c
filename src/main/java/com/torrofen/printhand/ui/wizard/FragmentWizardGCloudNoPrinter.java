/*
 * Wizard step for a user who cannot see their printer: "check again" returns to the previous step,
 * and "another printing" pops the back stack up to and including the "connection" entry (flag 1 is
 * inclusive) and reopens that step. With neither choice checked, a toast asks for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.hammermill.premium.R;

public class FragmentWizardGCloudNoPrinter extends FragmentWizard {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_gcloud_no_printer);
		stepText.setText("#3.5");

		final RadioButton checkGcloudButton = (RadioButton) rootView.findViewById(R.id.check_gcloud);
		final RadioButton anotherPrintingButton = (RadioButton) rootView.findViewById(R.id.another_printing);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkGcloudButton.isChecked()) {
					goBack();
				} else if (anotherPrintingButton.isChecked()) {
					getParentFragmentManager().popBackStack("connection", 1);
					activity.showWizard("connection");
				} else {
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}

			}
		});
		return rootView;
	}
}
