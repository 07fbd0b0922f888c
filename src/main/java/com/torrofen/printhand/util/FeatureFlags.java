/*
 * Reports whether document printing is available, judging by the system version alone.
 */
package com.torrofen.printhand.util;

import android.os.Build;

/**
 * Whether the device can print documents (PDF, Word, Excel, PowerPoint, text) and not just
 * pictures: documents are rendered with the platform's PDF renderer (API 21 and later).
 */
public final class FeatureFlags {

	private FeatureFlags() {
	}

	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
