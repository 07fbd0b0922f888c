package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hammermill.premium.R;

public class FragmentWizardWifiNoPrinter extends FragmentWizard {

	protected boolean isSmb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);

		// FragmentWizardWifi opens this step as "smb_no_printer" or "wifi_no_printer", and any
		// type other than the first is treated as Wi-Fi.
		isSmb = "smb_no_printer".equals(getType());
		stepText.setText(isSmb ? "#3.4" : "#3.1");
		TextView title = (TextView) rootView.findViewById(R.id.wizard_step_title);
		title.setText(R.string.i_dont_see_my_printer);
		TextView textView = (TextView) rootView.findViewById(R.id.wizard_text);
		textView.setText(isSmb ? R.string.windows_shared_no_printer_text : R.string.wifi_no_printer_found_text);

		final RadioButton checkWifi = (RadioButton) rootView.findViewById(R.id.check_wifi);
		if (isSmb)
			checkWifi.setTag(Integer.valueOf(R.string.try_again));
		final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkWifi.isChecked())
					goBack();
				else if (connectToComputer.isChecked()) {
					// Pops the back stack down to the entry named "connection" before showing that
					// step again, so the wizard steps taken after it are not left on the stack.
					getParentFragmentManager().popBackStack("connection", 1);
					activity.showWizard("connection");
				} else
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
			}
		});

		return rootView;
	}

}
