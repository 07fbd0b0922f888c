package com.torrofen.printhand.ui.wizard;

import app.ui.NetworkUtils;

import android.net.wifi.WifiManager;


class WifiStateRunnable implements Runnable {

	final WifiStateHandler handler;

	WifiStateRunnable(WifiStateHandler wifistatehandler) {
		super();
		handler = wifistatehandler;
	}

	@Override
	public void run() {
		// Polling stops once the activity is gone or finishing, or when isAdded() returns false.
		if (handler.wizard.activity == null || handler.wizard.activity.isFinishing() || !handler.wizard.isAdded())
			return;

		// If there is no connection yet, another message is sent, which schedules the next check
		// 200 ms later.
		if (NetworkUtils.isWifiConnected(handler.wizard.activity)) {
			handler.wizard.showWifiState(WifiManager.WIFI_STATE_ENABLED);
		} else
			handler.sendEmptyMessage(0);
	}
}
