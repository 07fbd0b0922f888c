/*
 * Polls for a Wi-Fi connection: message 0 schedules a WifiStateRunnable 200 ms later, which either
 * shows the list or sends 0 again.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Handler;
import android.os.Message;

class WifiStateHandler extends Handler {

	final FragmentWizardWifi wizard;

	WifiStateHandler(FragmentWizardWifi fragmentwizardwifi) {
		super();
		wizard = fragmentwizardwifi;
	}

	@Override
	public void handleMessage(Message message) {
		// check the connection again after a short delay
		if (message.what == 0)
			postDelayed(new WifiStateRunnable(this), 200L);
	}
}
