/*
 * Help step shown when no Bluetooth printer is found. The user chooses between checking Bluetooth
 * again, which returns to the previous step, and connecting through a computer, which restarts
 * from the connection step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.hammermill.premium.R;

public class FragmentWizardBluetoothNoPrinter extends FragmentWizard {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth_no_printer);

		stepText.setText("#3.2");

		final RadioButton bluetoothOption = (RadioButton) rootView.findViewById(R.id.check_bluetooth);
		final RadioButton computerOption = (RadioButton) rootView.findViewById(R.id.connect_to_computer);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bluetoothOption.isChecked()) {
					goBack();
				} else if(computerOption.isChecked()){
					// pop back to the "connection" step inclusively, then show it again
					getParentFragmentManager().popBackStack("connection", 1);
					// Showing "connection" again puts a new copy on the now shorter back stack,
					// and any value saved for it with saveSetting is passed on.
					activity.showWizard("connection");
				} else {
					// With neither option chosen the step stays where it is and only a short toast
					// is shown.
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return rootView;
	}
}
