/*
 * Wizard step offering a business printer location: the business radio button is shown only when
 * the app configuration allows it, and its label is set again with styled spans. Next moves to the
 * "business" step only while that button is checked. Otherwise a toast asks the user to choose a
 * location.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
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

public class FragmentWizardRemote extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// inflateLayout is called before stepText, backButton and rootView are touched.
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_remote);

		stepText.setText("#2.5");
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				goBack();
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final RadioButton businessButton = (RadioButton) rootView.findViewById(R.id.business);
		businessButton.setVisibility(((App) requireContext().getApplicationContext()).getAppConfig().isBusinessAvailable() ? View.VISIBLE : View.GONE);
		
		applyBoldMarkup(businessButton);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if (businessButton.isChecked()) {
					activity.showWizard("business");
				} else {
					Toast.makeText(activity, R.string.please_choose_printer_location, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void applyBoldMarkup(RadioButton button) {
		// DateFormatter.applyMarkup is given the "[b]" tag and a bold StyleSpan; setting the
		// result with BufferType.SPANNABLE keeps any spans it attached.
		CharSequence text = DateFormatter.applyMarkup(button.getText(), "[b]", new StyleSpan(Typeface.BOLD));
		button.setText(text, TextView.BufferType.SPANNABLE);
	}
	
}
