package com.torrofen.printhand.ui.wizard;

import android.net.wifi.WifiManager;

import utils.DateFormatter;

class WifiStateRunnable implements Runnable {

	final WifiStateHandler handler;

	WifiStateRunnable(WifiStateHandler wifistatehandler) {
		super();
		handler = wifistatehandler;
	}

	@Override
	public void run() {
		// Polling stops once the activity is gone or finishing, or when h0() returns false.
		if (handler.wizard.wizardActivity == null || handler.wizard.wizardActivity.isFinishing() || !handler.wizard.h0())
			return;

		// If there is no connection yet, another message is sent, which schedules the next check
		// 200 ms later.
		if (DateFormatter.isWifiConnected(handler.wizard.wizardActivity)) {
			handler.wizard.showWifiState(WifiManager.WIFI_STATE_ENABLED);
		} else
			handler.sendEmptyMessage(0);
	}
}
