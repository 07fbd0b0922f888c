/*
 * Wizard step for picking a Wi-Fi Direct printer. The three views are kept in fields so
 * updateWifiDirectStatus can switch the screen between a printer list and a request to turn Wi-Fi
 * Direct on; onResume always takes the enabled branch.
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

public class FragmentWizardWiFiDirect extends FragmentWizard {

	protected View dontSeePrinterButton;
	protected TextView wizardText;
	protected View listPanel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect);
		
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);
		
		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.showWizard("wifidirect_no_printer");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				goBack();
			}
		});
		
        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateWifiDirectStatus(true);
		
	}
	
	/**
	 * Needs onCreateView to have run, since the fields it touches are set there. With true it
	 * shows the detection text, the don't-see button and the list panel, and replaces the details
	 * fragment with one for "wifidirect". With false it hides both views, shows the enable request
	 * and leaves the current details fragment alone.
	 */
	public void updateWifiDirectStatus(boolean wifiDirectIsEnabled) {
		stepText.setText("#2.8");
        wizardText.setText(wifiDirectIsEnabled ? getResources().getString(R.string.printer_needs_connect_by_wifi_direct_and_detected_printers_) : getResources().getString(R.string.ask_enable_wifi_direct));
        dontSeePrinterButton.setVisibility(wifiDirectIsEnabled ? View.VISIBLE : View.GONE);
        listPanel.setVisibility(wifiDirectIsEnabled ? View.VISIBLE : View.GONE);
        if (wifiDirectIsEnabled) {
        	
    		FragmentPrinterDetails newDetails = FragmentPrinterDetails.newInstance("wifidirect", true);
            FragmentTransaction hft = getChildFragmentManager().beginTransaction();
            hft.replace(R.id.details, newDetails);
			hft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			hft.commit();
        }
	}
	
}
