/*
 * Asks which computer OS the printer is attached to. Mac and Linux go to the "wifi" step, and
 * Windows goes to the "smb" step. Options are hidden according to AppConfig support flags, and
 * each label is bold-styled through its [b] markup before the next button is wired. With nothing
 * checked, a toast asks for the computer type.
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

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import util.DateFormatter;

import config.AppConfig;

public class FragmentWizardComputer extends FragmentWizard {

	/**
	 * Passes the label, the "[b]" marker and a bold StyleSpan to DateFormatter.applyMarkup, then
	 * sets the result with BufferType.SPANNABLE so the spans stay on the button.
	 */
	private void setBoldLabel(RadioButton rb) {
		final Spannable radioLabel = DateFormatter.applyMarkup(rb.getText(), "[b]", new StyleSpan(Typeface.BOLD));
		rb.setText(radioLabel, TextView.BufferType.SPANNABLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);

		stepText.setText("#2.3");

		final RadioButton macButton = (RadioButton) rootView.findViewById(R.id.mac);
		final RadioButton linuxButton = (RadioButton) rootView.findViewById(R.id.linux);
		final RadioButton windowsButton = (RadioButton) rootView.findViewById(R.id.windows);

		final AppConfig appConfig = ((App)requireContext().getApplicationContext()).getAppConfig();
		// GONE removes an option from the layout entirely, so the remaining buttons close up
		// rather than leaving gaps.
		macButton.setVisibility(appConfig.isMacSupported() ? View.VISIBLE : View.GONE);
		windowsButton.setVisibility(appConfig.isWindowsSupported() ? View.VISIBLE : View.GONE);
		linuxButton.setVisibility(appConfig.isMacSupported() ? View.VISIBLE : View.GONE);

		setBoldLabel(macButton);
		setBoldLabel(linuxButton);
		setBoldLabel(windowsButton);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mac and Linux share one next step.
				if (macButton.isChecked() || linuxButton.isChecked()) {
					activity.showWizard("wifi");
				} else if (windowsButton.isChecked()) {
					activity.showWizard("smb");
				} else {
					Toast.makeText(activity, R.string.please_choose_computer_type, Toast.LENGTH_SHORT).show();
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
