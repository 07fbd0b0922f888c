package com.torrofen.printhandutils;

import android.os.Build;

/** Wi-Fi Direct helpers. */
public final class WifiDirectUtils {

	private WifiDirectUtils() {
	}

	/** Whether the system offers Wi-Fi Direct (Wi-Fi P2P came with API level 14). */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
