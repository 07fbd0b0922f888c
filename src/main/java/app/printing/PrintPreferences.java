/*
 * Stores printer settings in the app's default SharedPreferences: a default paper size, a forced
 * page-striping flag, a USB delay and a set of per-transport timeouts, each with a built-in
 * default when the key is unset. Each getter reads the stored value on every call. Each setter
 * writes through apply(), which saves to disk in the background but updates the in-memory value at
 * once, so the next getter already sees it. The five TimeoutProvider fields wrap getters, so
 * connections built with them read the current timeout each time they ask, not a value captured
 * when they were built.
 */
package app.printing;

import connection.IppConnection;
import connection.LpdConnection;
import connection.ReusableConnection;
import connection.SocketConnection;
import connection.WprtConnection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

public class PrintPreferences {

	private static final String PREF_PAPER = "printing_default_paper";

	private static final String PREF_PAGE_STRIPING = "printing_force_page_striping";

	private static final String PREF_USB_DELAY = "printing_usb_delay";

	private static final String PREF_RAW_TIMEOUT = "printing_raw_timeout";

	private static final String PREF_IPP_TIMEOUT = "printing_ipp_timeout";

	private static final String PREF_LPD_TIMEOUT = "printing_lpd_timeout";

	private static final String PREF_TPL_TIMEOUT = "printing_tpl_timeout";

	private static final String PREF_BLUETOOTH_TIMEOUT = "printing_bluetooth_timeout";

	private static final String PREF_WIFIDIRECT_TIMEOUT = "printing_wifidirect_timeout";

	private static final String PREF_BLUETOOTH_INIT_TIMEOUT = "printing_bluetooth_init_timeout";

	private static final String PREF_WIFIDIRECT_INIT_TIMEOUT = "printing_wifidirect_init_timeout";

	/**
	 * These are the only values accepted for the default paper. Index 0, "None", is the fallback
	 * that getDefaultPaper returns for anything stored outside this list.
	 */
	public static final String[] PAPER_SIZES = new String[] {
			"None",
			"A4",
			"Letter",
			"4\"x6\" (10x15 cm)",
		};

    private static final String PREF_BJNP_CONNECT_TIMEOUT = "printing_bjnp_connect_timeout";

    private static final String PREF_WPRT_TIMEOUT = "printing_wprt_timeout";

    private static final String PREF_WIFI_TIMEOUT = "printing_wifi_timeout";

    private static final String PREF_WIFI_INIT_TIMEOUT = "printing_wifi_init_timeout";

	private final SharedPreferences preferences;  // Instance used for printer settings

	/**
	 * The constructor is package-private, so only app.printing code such as PrinterManager creates
	 * instances, and every instance reads and writes the context's one default preference file.
	 */
	PrintPreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getBjnpConnectTimeout() {
		// This default is larger than every other timeout default in the class.
		return preferences.getInt(PREF_BJNP_CONNECT_TIMEOUT, 180000);
	}

	public int getBluetoothInitTimeout() {
		// PrinterManager passes this value to Bluetooth discovery when it re-finds a saved
		// printer.
		return preferences.getInt(PREF_BLUETOOTH_INIT_TIMEOUT, 10000);
	}

	public int getBluetoothTimeout() {
		return preferences.getInt(PREF_BLUETOOTH_TIMEOUT, 15000);
	}

	public String getDefaultPaper() {
		// An unset key reads as the empty string, which is not in PAPER_SIZES and so falls through
		// to "None". A stored "Legal" or "a4" also returns "None", because the list match uses
		// case-sensitive equals.
		String paper = preferences.getString(PREF_PAPER, "");
		if (Arrays.asList(PAPER_SIZES).contains(paper)) {
			return paper;
		} else {
			return PAPER_SIZES[0];  // None
		}
	}

	public int getIppTimeout() {
		return preferences.getInt(PREF_IPP_TIMEOUT, 5000);
	}

	public int getLpdTimeout() {
		return preferences.getInt(PREF_LPD_TIMEOUT, 15000);
	}

	public int getRawTimeout() {
		return preferences.getInt(PREF_RAW_TIMEOUT, 15000);
	}

	public int getTplTimeout() {
		return preferences.getInt(PREF_TPL_TIMEOUT, 15000);
	}

	public int getUsbDelay() {
		// The default is zero unless a value has been stored.
		return preferences.getInt(PREF_USB_DELAY, 0);
	}

	public int getWifiDirectInitTimeout() {
		// PrinterManager passes this value to Wi-Fi Direct peer discovery.
		return preferences.getInt(PREF_WIFIDIRECT_INIT_TIMEOUT, 10000);
	}

	public int getWifiDirectTimeout() {
		return preferences.getInt(PREF_WIFIDIRECT_TIMEOUT, 15000);
	}

	public int getWifiInitTimeout() {
		// PrinterManager uses this value for both shared-host discovery and network printer
		// discovery.
		return preferences.getInt(PREF_WIFI_INIT_TIMEOUT, 5000);
	}

    public int getWifiTimeout() {
    	return preferences.getInt(PREF_WIFI_TIMEOUT, 15000);
    }

	public int getWprtTimeout() {
		return preferences.getInt(PREF_WPRT_TIMEOUT, 15000);
	}

	public boolean isForcePageStriping() {
		// Striping is off unless it has been explicitly set.
		return preferences.getBoolean(PREF_PAGE_STRIPING, false);
	}

	public void setBjnpConnectTimeout(int bjnpConnectTimeout) {
		// apply() does not block. The new value is visible to getBjnpConnectTimeout immediately
		// and is written to disk later.
		preferences.edit().putInt(PREF_BJNP_CONNECT_TIMEOUT, bjnpConnectTimeout).apply();
	}

	public void setBluetoothInitTimeout(int bluetoothInitTimeout) {
		preferences.edit().putInt(PREF_BLUETOOTH_INIT_TIMEOUT, bluetoothInitTimeout).apply();
	}

	public void setBluetoothTimeout(int bluetoothTimeout) {
		preferences.edit().putInt(PREF_BLUETOOTH_TIMEOUT, bluetoothTimeout).apply();
	}

	public void setDefaultPaper(String paper) {
		// Values outside PAPER_SIZES are dropped without any error, so this setter never stores an
		// unlisted size.
		if (Arrays.asList(PAPER_SIZES).contains(paper)) {
			preferences.edit().putString(PREF_PAPER, paper).apply();
		}
	}

	public void setForcePageStriping(boolean forcePageStriping) {
		preferences.edit().putBoolean(PREF_PAGE_STRIPING, forcePageStriping).apply();
	}

	public void setIppTimeout(int ippTimeout) {
		preferences.edit().putInt(PREF_IPP_TIMEOUT, ippTimeout).apply();
	}

	public void setLpdTimeout(int lpdTimeout) {
		preferences.edit().putInt(PREF_LPD_TIMEOUT, lpdTimeout).apply();
	}

	public void setRawTimeout(int rawTimeout) {
		preferences.edit().putInt(PREF_RAW_TIMEOUT, rawTimeout).apply();
	}

	public void setTplTimeout(int tplTimeout) {
		preferences.edit().putInt(PREF_TPL_TIMEOUT, tplTimeout).apply();
	}

	public void setUsbDelay(int usbDelay) {
		preferences.edit().putInt(PREF_USB_DELAY, usbDelay).apply();
	}

	public void setWifiDirectInitTimeout(int wifiDirectInitTimeout) {
		preferences.edit().putInt(PREF_WIFIDIRECT_INIT_TIMEOUT, wifiDirectInitTimeout).apply();
	}

	public void setWifiDirectTimeout(int wifiDirectTimeout) {
		preferences.edit().putInt(PREF_WIFIDIRECT_TIMEOUT, wifiDirectTimeout).apply();
	}

	public void setWifiInitTimeout(int wifiInitTimeout) {
		preferences.edit().putInt(PREF_WIFI_INIT_TIMEOUT, wifiInitTimeout).apply();
	}

	public void setWifiTimeout(int wifiTimeout) {
		preferences.edit().putInt(PREF_WIFI_TIMEOUT, wifiTimeout).apply();
	}

	public void setWprtTimeout(int wprtTimeout) {
		preferences.edit().putInt(PREF_WPRT_TIMEOUT, wprtTimeout).apply();
	}

	/**
	 * Each call delegates to getWprtTimeout, so a later setWprtTimeout also affects connections
	 * that already hold this provider.
	 */
	public final WprtConnection.TimeoutProvider wprtTimeoutProvider =
			new WprtConnection.TimeoutProvider() {

		@Override
		public int getTimeout() {
			return getWprtTimeout();
		}
	};

    /**
     * This provider is given to the BJNP connections built in PrinterManager, with the same
     * live-lookup behaviour as the other providers.
     */
    public final ReusableConnection.TimeoutProvider bjnpTimeoutProvider =
    		new ReusableConnection.TimeoutProvider() {

    	@Override
    	public int getTimeout() {
    		return getBjnpConnectTimeout();
    	}

    };

	/**
	 * This provider is used by RAW socket connections.
	 */
	public final SocketConnection.TimeoutProvider rawTimeoutProvider =
			new SocketConnection.TimeoutProvider() {

		@Override
		public int getTimeout() {
			return getRawTimeout();
		}
	};

	/**
	 * This provider is used by IPP connections.
	 */
	public final IppConnection.TimeoutProvider ippTimeoutProvider =
			new IppConnection.TimeoutProvider() {

		@Override
		public int getTimeout() {
			return getIppTimeout();
		}
	};

	/**
	 * This provider is used by LPD connections.
	 */
	public final LpdConnection.TimeoutProvider lpdTimeoutProvider =
			new LpdConnection.TimeoutProvider() {

		@Override
		public int getTimeout() {
			return getLpdTimeout();
		}
	};

}
