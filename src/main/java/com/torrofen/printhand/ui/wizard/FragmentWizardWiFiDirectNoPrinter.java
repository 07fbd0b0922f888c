/*
 * Troubleshooting step for an undetected Wi-Fi Direct printer: check_wifidirect returns to the
 * previous step with goBack, connect_to_computer restarts from the "connection" step, and no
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

public class FragmentWizardWiFiDirectNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_no_printer);
		
		stepText.setText("#3.8");
		
		final RadioButton checkWifiDirectButton = (RadioButton) rootView.findViewById(R.id.check_wifidirect);
		final RadioButton connectToComputerButton = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (checkWifiDirectButton.isChecked()) {
					goBack();
				} else if (connectToComputerButton.isChecked()) {
					// Popping inclusively removes the existing "connection" entry and everything
					// above it, so the connection step shown next replaces that path rather than
					// sitting on top of it.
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
