/*
 * Two static checks on Wi-Fi Direct. One reads the API level to tell whether the platform has it.
 * The other reads the last sticky P2P state broadcast to tell whether it is on.
 */
package com.torrofen.printhandutils;

import android.os.Build;

/** Wi-Fi Direct helpers. */
public final class WifiDirectUtils {

	private WifiDirectUtils() {
	}

	/**
	 * Whether Wi-Fi Direct is on now, as the system's last (sticky) Wi-Fi P2P state broadcast tells;
	 * false when it never told.
	 */
	public static boolean isEnabled(android.content.Context context) {
		// Registering a null receiver listens to nothing. It only returns the current sticky
		// intent for the filter, or null when none was sent.
		android.content.Intent state = context.getApplicationContext().registerReceiver(null,
				new android.content.IntentFilter(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
		return state != null && state.getIntExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_STATE, -1)
				== android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_ENABLED;
	}

	/** Whether the system offers Wi-Fi Direct (Wi-Fi P2P came with API level 14). */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
