/*
 * Troubleshooting step for an undetected USB printer: choosing check_usb returns to the previous
 * step with goBack, choosing connect_to_computer restarts from the "connection" step, and no
 * choice only shows a toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.hammermill.premium.R;

public class FragmentWizardUSBNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb_no_printer);
		
		stepText.setText("#3.6");
		
		final RadioButton checkUSBButton = (RadioButton) rootView.findViewById(R.id.check_usb);
		final RadioButton connectToComputerButton = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (checkUSBButton.isChecked()) {
					goBack();
				} else if (connectToComputerButton.isChecked()) {
					// POP_BACK_STACK_INCLUSIVE also removes the "connection" entry itself, so
					// showWizard pushes a fresh connection step instead of stacking a second one
					// above the old path.
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.showWizard("connection");
				} else {
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return rootView;
	}

}
