/*
 * Static checks on the build's debuggable flag, the system version and a list's scroll position;
 * the debuggable check answers false when the app context is missing.
 */
package com.torrofen.printhand.util;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.torrofen.printhand.PrintHand;

/**
 * Facts about the device and the build that the older screens ask for.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/** Whether this is a debuggable build (web content debugging is allowed then). */
	public static boolean isDebuggable() {
		// Returns false without an app context; otherwise it tests the debuggable bit of the
		// application flags.
		return PrintHand.getContext() != null
				&& (PrintHand.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Whether views may use hardware layers: web views on systems before Android 4.4 draw wrongly
	 * with them.
	 */
	public static boolean supportsHardwareLayers() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** Scrolls the list to its last row (nothing for a missing or empty list). */
	public static void scrollListToEnd(android.widget.ListView list) {
		if (list != null && list.getCount() > 0) {
			// Rows count from 0, so with 5 rows this selects row 4.
			list.setSelection(list.getCount() - 1);
		}
	}
}
