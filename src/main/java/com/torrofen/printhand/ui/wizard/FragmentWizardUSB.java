/*
 * Wizard step for picking a USB printer: it shows the USB selection text, lets "don't see my
 * printer" open the "usb_no_printer" step, and places a FragmentPrinterDetails for "usb" in the
 * details container.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.hammermill.premium.R;

public class FragmentWizardUSB extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb);

		stepText.setText("#2.6");
		
		((TextView) rootView.findViewById(R.id.wizard_text)).setText(getResources().getString(R.string.select_usb_printer_text));
				
		rootView.findViewById(R.id.dont_see_my_printer_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.showWizard("usb_no_printer");
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				goBack();
			}
		});
		
		// The details fragment goes through the child fragment manager and is replaced each time
		// the view is created, so it lives and dies with this step rather than with the activity.
		FragmentPrinterDetails currentDetails = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
		FragmentPrinterDetails newDetails = FragmentPrinterDetails.newInstance("usb", true);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.details, newDetails);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
        
        return rootView;
	}
	
}
