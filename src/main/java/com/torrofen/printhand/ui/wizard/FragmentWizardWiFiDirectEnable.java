/*
 * Wizard step asking the user to enable Wi-Fi Direct; each time it resumes, it retries connecting
 * the current Wi-Fi Direct printer on a background thread.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import com.torrofen.printservice.core.Printer;

import com.torrofen.printservice.core.transport.WiFiDirectTransport;
import com.torrofen.printservice.core.transporttype.TransportType;

import logging.ErrorLogger;

public class FragmentWizardWiFiDirectEnable extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_enable);
		
		stepText.setText("#4.5");
		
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
		
		Printer printer = (Printer) ((App) requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
		// Without a current printer there is nothing to connect, so the step just waits.
		if (printer == null) return;
		
		// Wi-Fi Direct printer: go on to the test print once it connects
		if (printer.getType() == 12) {
			
			activity.showProgress();
			
			// Connecting runs off the UI thread, and only the step change is posted back with
			// runOnUiThread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					boolean disabled = false;
					try {
						((WiFiDirectTransport) ((TransportType) printer.getTransportTypes().get(0)).getTransport()).connectTo(printer);
					} catch (Exception e) {
						if ("wifi p2p disabled".equals(e.getMessage())) {
							disabled = true;
						} else {
							ErrorLogger.log(e);
						}
					}
					
					activity.hideProgress();
					
					// The reverse of the test print step's check: while the radio is still
					// reported disabled the user stays here, and any other outcome, including a
					// logged failure, moves on to "test_print".
					if (!disabled) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.showWizard("test_print");
							}
						});
					}
				}
			}).start();
		}
	}
	
}
