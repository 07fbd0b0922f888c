package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import printing.Printer;

import devices.PrinterDevice;

import logging.ErrorLogger;

/**
 * Step asking the user to turn on Wi-Fi Direct; on each resume it retries the connection.
 */
public class FragmentWizardWiFiDirectEnable extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_enable);
		
		stepNumberText.setText("#4.5");
		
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
		
		Printer printer = ((App) D1().getApplicationContext()).getPrinterManager().getCurrentPrinter();
		if (printer == null) return;
		
		// Wi-Fi Direct printer: go on to the test print once it connects
		if (printer.getType() == 12) {
			
			// Progress stays shown while the blocking connect runs on a worker thread.
			wizardActivity.showProgress();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					boolean disabled = false;
					try {
						((PrinterDevice) printer).connect();
					} catch (Exception e) {
						if ("wifi p2p disabled".equals(e.getMessage())) {
							disabled = true;
						} else {
							ErrorLogger.log(e);
						}
					}
					
					wizardActivity.hideProgress();
					
					// Any result other than the "wifi p2p disabled" message moves on to the test
					// print, including other logged connect failures; while disabled the user
					// stays here.
					if (!disabled) {
						wizardActivity.runOnUiThread(new Runnable() {
							public void run() {
								wizardActivity.showWizard("test_print");
							}
						});
					}
				}
			}).start();
		}
	}
	
}
