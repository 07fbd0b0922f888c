/*
 * Finds printers and scanners over several channels and makes one of them the current printer,
 * with its driver attached. Network discovery runs a group of tasks that share one
 * ManagerDiscoverListener. Bluetooth, Wi-Fi Direct, address, IP, cloud and business-server
 * discovery each report to their own callback. When a saved printer is restored, an inner callback
 * waits for that printer to show up, then connects a transport and attaches a driver on a worker
 * thread. Every change of the current printer persists it and a short recent list through
 * MemoryUtils. Static helpers for settings, ids, licence and SLS checks, feedback and error
 * logging read the static context, so a manager must be constructed first.
 */
package com.torrofen.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printhandutils.LicenseChecker;
import com.torrofen.printhandutils.WifiDirectUtils;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printhandutils.settings.AdvancedSettingsManager;
import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printhandutils.settings.SettingsDefaults;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printingsdk.ISetLicenseCallback;
import logging.ErrorLogger;
import com.torrofen.printservice.core.DriverInfoBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterCore;
import com.torrofen.printservice.core.library.PrinterBackend;
import com.torrofen.printservice.core.library.PrinterDriverRegistry;
import com.torrofen.printservice.core.driver.DriverPDF;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WiFiDirectTransport;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypePDF;
import com.torrofen.printservice.discover.BluetoothDiscover;
import com.torrofen.printservice.discover.DiscoverBroadcast;
import com.torrofen.printservice.discover.DiscoverByAddress;
import com.torrofen.printservice.discover.DiscoverCloud;
import com.torrofen.printservice.discover.DiscoverIp;
import com.torrofen.printservice.discover.DiscoverMdns;
import com.torrofen.printservice.discover.DiscoverScanner;
import com.torrofen.printservice.discover.DiscoverSubnet;
import com.torrofen.printservice.discover.DiscoverTask;
import com.torrofen.printservice.discover.DiscoverUpnp;
import com.torrofen.printservice.discover.PrinterDiscover;
import com.torrofen.printservice.discover.SoapConfig;
import com.torrofen.printservice.discover.WifiDirectDiscover;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.secure.SecureFileUtils;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.util.PrinterEquality;
import com.torrofen.printservice.util.PrinterFileInfo;
import com.torrofen.printservice.util.TextUtils;
import com.torrofen.printservice.util.User;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import com.torrofen.printservice.R;

/**
 * Searches for supported printers through wifi, bluetooth, cloud and other channels,
 * keeps the current and recent printers and loads their drivers.
 */

public class PrintersManager {
	/**
	 * Static, so the context of the last constructed manager is the one every static helper, the
	 * SettingCategory titles and the settings registry read.
	 */
	public static Context context;
	/**
	 * Cached contents of the INSTALLATION file, filled on the first getInstallationId call and
	 * kept for the life of the process.
	 */
	private static String installationId;
	private PrintersWatcher watcher;
	private PrinterBase currentPrinter;
	/**
	 * Printers that were current before, most recent first; setCurrentPrinter keeps at most five
	 * entries and persists the list on every change.
	 */
	private LinkedList<PrinterBase> recentPrinters;
	private SharedPreferences prefs;
	/**
	 * Installs drivers, lists driver infos and creates or detects devices for the connect threads;
	 * built in the constructor from the same preferences.
	 */
	PrinterCore printerCore;
	/**
	 * Printers gathered by ManagerDiscoverListener during a network discover; cleared when each
	 * wifi, light or IP discover starts, and used as the lock while reports are merged.
	 */
	private List<PrinterBase> foundPrinters;
	/**
	 * Tasks of the current wifi or light discover. It is also the lock for starting, replacing and
	 * stopping them, and its size tells onTaskFinished how many tasks must report.
	 */
	private List <DiscoverTask> discoverTasks;
	/**
	 * start and selectPrinter reset it to false; the restore callbacks and the connect threads set
	 * it to true. A connect thread that finds it already true calls listener.onStart again.
	 */
	private boolean busy;
	/**
	 * Shared by all tasks of one wifi or light discover; each allowed start creates a new one.
	 */
	private ManagerDiscoverListener discoverListener;
	/**
	 * Holds the last business or token-based printer discover; startBusinessDiscover and
	 * startPrinterDiscover both overwrite it.
	 */
	private DiscoverTask printerTask;
	private DiscoverTask bluetoothTask;
	private DiscoverTask wifiDirectTask;
	private DiscoverTask manualTask;
	private DiscoverTask ethernetTask;
    private DiscoverTask cloudTask;

	/**
	 * Scanner driver registries that loadDrivers keeps after dropping failed and "SANE"-type ones.
	 * initSane fills it during a wifi discover, and it is cleared when that discover finishes.
	 */
	List <PrinterDriverRegistry> drivers = null;

	/**
	 * Maps name fragments to scanner driver entries, built from drivers. onPrinterFound matches
	 * keys as substrings of lower-cased titles and models, so only lower-case keys can ever match.
	 */
	Map<String, PrinterDriverRegistry.DriverEntry> driverByName = null;

	/**
	 * Ids that checkSls has already handled in this process; a repeated id returns at once.
	 */
	private static Set<String> slsIds = new HashSet<String>();
	private static SlsListener slsListener;
	/**
	 * Created lazily by getSettings and shared by every manager instance.
	 */
	private static AdvancedSettingsManager advancedSettings;
    private static SettingsDefaults settingsDefaults;
    private static ErrorLogger errorLogger;

	/**
	 * Creates the manager.
	 * @param context - context used for preferences, assets and resources
	 */
	public PrintersManager(Context context, ErrorLogger errorLogger, SettingsDefaults defaults) {
		// Assigned through this, but the field is static, so every instance and static helper now
		// uses this context.
		this.context = context;
        this.errorLogger = errorLogger;
        // A null defaults provider is replaced by one that returns the caller's fallback
        // unchanged, so getSettings never has to check for null.
        if (defaults != null) {
            settingsDefaults = defaults;
        } else {
            settingsDefaults = new SettingsDefaults() {
                @Override
                public Object getDefault(String key, Object defaultValue) {
                    return defaultValue;
                }
            };
        }
		// MemoryUtils needs its context before importPrinters and the later load and save calls
		// run.
		MemoryUtils.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        printerCore = new PrinterCore(context, prefs);
		watcher = new PrintersWatcher(this);
		discoverTasks = new ArrayList<DiscoverTask>();
		foundPrinters = new ArrayList<PrinterBase>();

        // A printers.xml under the storage root is imported whenever it exists. The file is not
        // deleted here, so each construction imports it again while it is present.
        File oldPrintersFile = new File(DirectoryUtils.getStorageRoot() + "/PrintHand/printers.xml");
        if (oldPrintersFile.exists()) {
            MemoryUtils.importPrinters(oldPrintersFile);
        }
		// Starts empty; start replaces it with the persisted list.
		recentPrinters = new LinkedList<PrinterBase>();

        // PrinterEquality service mode is switched on only when the package name equals this
        // literal.
        if ("com.torrofen.printhand.service".equals(context.getPackageName())) {
            PrinterEquality.setServiceMode(true);
        }

        // Splits the old combined SMB credential entry into separate keys; once the old key is
        // gone it does nothing.
        migrateSmbAuth(context);
	}

    /**
     * Returns the stored auth token, or the anonymous one if no token is set.
     *
     * @return auth token, or an empty string if neither is set
     */
    public String getToken() {
        // Example: an empty "token" with "tokenAnonymous" set to "abc" returns "abc"; when both
        // are absent the result is "".
        String token = prefs.getString("token", "");
        if (token.equals("")) {
            token = prefs.getString("tokenAnonymous", "");
        }
        return token;
    }

    /**
	 * Sets listener for SLS check results
	 * @param listener for SLS updates
	 */
	public void setSlsListener(SlsListener listener) {
		this.slsListener = listener;
	}
	
	/**
	 * Get list of driver assets
	 * @return list of "first line|size" entries of driver assets
	 */
	public List<String> getDriverAssets() {
		ArrayList<String> items = new ArrayList<String>();
		
		try {
			AssetManager am = context.getAssets();
			// Only entries directly under the printservice asset folder whose names begin with
			// "drv_" are read. Each gives "firstLine|length", where length is what available()
			// reports on the freshly opened stream. A missing first line gives "null|length".
			String[] assets = am.list("printservice");
			for (String asset : assets) {
				if (asset.startsWith("drv_")) {
					InputStream driverInputStream = am.open("printservice/" + asset);
					int driverLength = driverInputStream.available();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(driverInputStream));
					String firstLine = br.readLine();
					items.add(firstLine + "|" + driverLength);
					br.close();
					driverInputStream.close();
				}
			}
		} 
		catch (IOException e) {
			// An IOException ends the whole loop, so the list holds only the entries read before
			// the failing asset.
			logError(e);
			e.printStackTrace();
		}
		
		return items;
	}

    /**
     * Builds the shared registry on the first call. It reads the static context and
     * settingsDefaults, so a PrintersManager must have been constructed first. Each default comes
     * from settingsDefaults, which falls back to the literal given here; for example
     * timeout_wifi_discover is 15000 unless the provider returns something else.
     */
    public static ISettingsManager getSettings() {
        if (advancedSettings == null) {
            advancedSettings = new AdvancedSettingsManager(new File(context.getFilesDir(), "advancedsettings.xml").getPath(),
                    context.getResources(), SettingCategory.values());

            // The plain discover timeouts are read by the public discover methods; the init ones
            // are read by loadPrinter when a saved printer is restored.
            advancedSettings.addSetting("timeout_wifi_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_wifi_discover_title,
                    R.string.advanced_parameter_timeout_wifi_discover_description,
                    settingsDefaults.getDefault("timeout_wifi_discover", 15000));
            advancedSettings.addSetting("timeout_bluetooth_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_bluetooth_discover_title,
                    R.string.advanced_parameter_timeout_bluetooth_discover_description,
                    settingsDefaults.getDefault("timeout_bluetooth_discover", 15000));
            advancedSettings.addSetting("timeout_wifidirect_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_wifidirect_discover_title,
                    R.string.advanced_parameter_timeout_wifidirect_discover_description,
                    settingsDefaults.getDefault("timeout_wifidirect_discover", 5000));
            advancedSettings.addSetting("timeout_init_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_init_discover_title,
                    R.string.advanced_parameter_timeout_init_discover_description,
                    settingsDefaults.getDefault("timeout_init_discover", 4000));
            advancedSettings.addSetting("timeout_init_bluetooth_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_init_bluetooth_discover_title,
                    R.string.advanced_parameter_timeout_init_bluetooth_discover_description,
                    settingsDefaults.getDefault("timeout_init_bluetooth_discover", 10000));
            advancedSettings.addSetting("timeout_init_wifidirect_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_init_wifidirect_discover_title,
                    R.string.advanced_parameter_timeout_init_wifidirect_discover_description,
                    settingsDefaults.getDefault("timeout_init_wifidirect_discover", 5000));

            // A list setting whose only choices are these four strings, defaulting to "None".
            advancedSettings.addListSetting("default_paper", Arrays.asList("None", "A4", "Letter", "4\"x6\" (10x15 cm)"),
                    SettingCategory.GENERAL,
                    R.string.advanced_parameter_default_paper,
                    R.string.advanced_parameter_default_paper_description,
                    settingsDefaults.getDefault("default_paper", "None"));

            // Transport timeouts and the USB delay go in the TRANSPORT category; this class reads
            // none of them itself.
            advancedSettings.addSetting("timeout_bjnp_connect", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_bjnp_connect_title,
                    R.string.advanced_parameter_timeout_bjnp_connect_description,
                    settingsDefaults.getDefault("timeout_bjnp_connect", 180000));
            advancedSettings.addSetting("timeout_bjnp_check", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_bjnp_check_title,
                    R.string.advanced_parameter_timeout_bjnp_check_description,
                    settingsDefaults.getDefault("timeout_bjnp_check", 15000));
            advancedSettings.addSetting("timeout_ipp", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_ipp_title,
                    R.string.advanced_parameter_timeout_ipp_description,
                    settingsDefaults.getDefault("timeout_ipp", 2000));
            advancedSettings.addSetting("timeout_lpd", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_lpd_title,
                    R.string.advanced_parameter_timeout_lpd_description,
                    settingsDefaults.getDefault("timeout_lpd", 15000));
            advancedSettings.addSetting("timeout_raw", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_raw_title,
                    R.string.advanced_parameter_timeout_raw_description,
                    settingsDefaults.getDefault("timeout_raw", 15000));
            advancedSettings.addSetting("timeout_tpl", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_tpl_title,
                    R.string.advanced_parameter_timeout_tpl_description,
                    settingsDefaults.getDefault("timeout_tpl", 15000));
            advancedSettings.addSetting("timeout_wrpt", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_timeout_wrpt_title,
                    R.string.advanced_parameter_timeout_wrpt_description,
                    settingsDefaults.getDefault("timeout_wrpt", 15000));
            advancedSettings.addSetting("delay_usb", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER,
                    R.string.advanced_parameter_delay_usb_title,
                    R.string.advanced_parameter_delay_usb_description,
                    settingsDefaults.getDefault("delay_usb", 0));

            // Called once, after every setting has been registered.
            advancedSettings.load();
        }
        return advancedSettings;
    }

    /**
     * Without an ErrorLogger the throwable is dropped; many callers also print the stack trace
     * themselves.
     */
    public static void logError(Throwable t) {
        if (errorLogger != null) {
            errorLogger.onError(t);
        }
    }

    /**
     * The tag is passed on as extra detail, for example the SANE library name when native linking
     * fails.
     */
    public static void logError(Throwable t, String tag) {
        if (errorLogger != null) {
            errorLogger.onError(t, tag);
        }
    }

    // The drivers and the printer model report errors under these names.
    public static ISettingsManager getPreferences() { return getSettings(); }
    /**
     * Returns the campaign id, so every call also writes that id to preferences.
     */
    public static String getVendor() { return getCampaignId(); }
    public static void reportException(Throwable t) { logError(t); }
    public static void reportError(Throwable t) { logError(t); }
    public static void reportThrowable(Throwable t) { logError(t); }
    public static void logException(Throwable t) { logError(t); }
    public static void handleException(Throwable t) { logError(t); }
    public static void reportExceptionWithDetails(Throwable t, String details) { logError(t, details); }

	/**
	 * Starts manager and loads the current and recent printers.
	 * @param listener - notified when loading of the current printer is finished
	 */
	public void start(final DriverInstallListener listener) {
		// Reset so that the first connect thread after this only sets busy and does not repeat
		// onStart, which is called just below.
		busy = false;
        listener.onStart();
		// Both values come from persisted state. loadPrinter then tries to reach the current
		// printer again and attach its driver, and it finishes through listener.
		recentPrinters = MemoryUtils.loadRecentPrinters();
		currentPrinter = MemoryUtils.loadCurrentPrinter();
		final PrinterBase loadPrinter = currentPrinter;
        loadPrinter(loadPrinter, false, listener);
	}

    /**
     * Chooses from the saved printer's type code how to reach it, and passes a callback that
     * connects once the printer is seen; force is carried through to connectTransport. Types 0, 5,
     * 9 and 10 use the network discover limited to the printer's ids, 1 Bluetooth, 2 cloud, 3
     * address, 4 IP, 6 the first transport directly, 7 the first driver info, 8 the business
     * server, 11 the PDF printer, 12 Wi-Fi Direct and 13 the token-based discover. Any other type
     * calls no listener method.
     */
    private void loadPrinter(PrinterBase loadPrinter, final boolean force, final DriverInstallListener listener) {
        if (loadPrinter != null) {
            switch (loadPrinter.getType()) {
                case 0:
                case 5:
                case 9:
                case 10:
                    // The printer's id set is the search set, so when it is non-empty
                    // startWifiDiscover destroys running tasks instead of refusing to start.
                    startWifiDiscover(new PrinterDiscoverCallback(loadPrinter, force, listener), ((Printer)loadPrinter).id, getSettings().getInt("timeout_init_discover"), DiscoverScanMode.NORMAL_MODE);
                    break;
                case 1:
                    startBluetoothDiscover(new PrinterDiscoverCallback(loadPrinter, force, listener), ((Printer)loadPrinter).id, getSettings().getInt("timeout_init_bluetooth_discover"));
                    break;
                case 2:
                    // A stored cloud account is used before a refresh token. With neither, the
                    // callback finishes at once with OK; since nothing was listed, that clears the
                    // current printer.
                    String googleCloudAccount = prefs.getString("googleCloudAccount", null);
                    String cloudPrintRefreshToken = prefs.getString("cloudprint_refresh_token", null);
                    CloudCallback cloudCallback = new CloudCallback(loadPrinter, listener);
                    if (googleCloudAccount != null) {
                        startCloudDiscover(googleCloudAccount, null, cloudCallback, getSettings().getInt("timeout_init_discover"));
                    } else if (cloudPrintRefreshToken != null) {
                        startCloudDiscover(null, cloudPrintRefreshToken, cloudCallback, getSettings().getInt("timeout_init_discover"));
                    } else {
                        cloudCallback.onFinish(Result.OK);
                    }
                    break;
                case 3:
                    startManualDiscover(new ManualPrinterCallback(loadPrinter, force, listener), ((Printer)loadPrinter).id, getSettings().getInt("timeout_init_discover"));
                    break;
                case 4:
                    startEthernetDiscover(new PrinterDiscoverCallback(loadPrinter, force, listener), ((Printer)loadPrinter).id, getSettings().getInt("timeout_init_discover"));
                    break;
                case 6:
                    // Type 6 skips discovery and connects through the first transport type, which
                    // must exist.
                    connectTransport((TransportType) loadPrinter.getTransportTypes().get(0), (Printer) loadPrinter, force, listener);
                    break;
                case 7: {
                    TransportType firstType = (TransportType) loadPrinter.getTransportTypes().get(0);
                    // Uses the first driver info of the first transport type and clears the
                    // current printer on failure. With no driver infos the result is
                    // ERROR_LIBRARY_PACK_NOT_INSTALLED and no connect is tried.
                    List<PrinterDriverInfo> infos = printerCore.getDriverInfos(firstType, (Printer) loadPrinter);
                    if (infos.size() > 0) {
                        connectPrinter((Printer)loadPrinter, infos.get(0), (TransportType) loadPrinter.getTransportTypes().get(0), true, listener);
                    } else {
                        Result result = Result.SETUP_ERROR;
                        result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
                        listener.onFinish(result);
                    }
                    break;
                }
                case 8:
                    // Reuses the business credentials stored by the last startBusinessDiscover,
                    // which writes them back again.
                    startBusinessDiscover(prefs.getString("BusinessUsername", null), prefs.getString("BusinessPassword", null),
                            prefs.getString("BusinessServer", null), prefs.getBoolean("BusinessUseSSL", false), new LicenseServerCallback(loadPrinter, listener), getSettings().getInt("timeout_init_discover"));
                    break;
                case 11:
                    // The PDF printer needs no discovery: it is rebuilt and made current, and the
                    // listener gets OK straight away.
                    addPdfPrinter();
                    listener.onFinish(Result.OK);
                    break;
                case 12:
                    startWifiDirectDiscover(new PrinterDiscoverCallback(loadPrinter, force, listener), ((Printer)loadPrinter).id, getSettings().getInt("timeout_init_wifidirect_discover"));
                    break;
                case 13:
                    // getToken supplies the stored token, or the anonymous one when no token is
                    // stored.
                    startPrinterDiscover(loadPrinter, new LicenseServerCallback(loadPrinter, listener), getToken(), getSettings().getInt("timeout_init_wifidirect_discover"));
                    break;
                default:
                    break;
            }
        } else {
            // Without a saved printer the listener still gets OK, on its own thread like the other
            // paths.
            new Thread() {
                @Override
                public void run() {
                    listener.onFinish(Result.OK);
                }
            }.start();
        }
    }
	
	/**
	 * @return the current printer, with or without a driver (null if none was chosen)
	 */
	public PrinterBase getCurrentPrinter() {
		return currentPrinter;
	}

	/**
	 * @return current printer if it has a driver, otherwise null
	 */
	public PrinterBase getReadyPrinter() {
		// A current printer with no driver attached yet is not ready; the cast assumes current
		// printers are Printer instances.
		if (currentPrinter != null && ((Printer)currentPrinter).hasDriver()) {
			return currentPrinter;
		}
		return null;
	}
	
	/**
	 * Moves the old current printer to the front of the recent list, then installs the new one and
	 * persists both. Example: with five recent printers, none equal to the old current one,
	 * addFirst makes six and removeLast trims back to five. At most one entry is added per call,
	 * so one removal keeps the cap. Passing null clears the current printer but still pushes the
	 * old one into the list.
	 */
	private void setCurrentPrinter(PrinterBase printerUnit) {
		if (currentPrinter != null) {
			if (recentPrinters.contains(currentPrinter)) {
				recentPrinters.remove(currentPrinter);
				recentPrinters.addFirst(currentPrinter);
			}
			else {
				recentPrinters.addFirst(currentPrinter);
			}
		}
		if (recentPrinters.size() > 5) {
			recentPrinters.removeLast();
		}
		currentPrinter = printerUnit;
		MemoryUtils.saveCurrentPrinter(currentPrinter);
		MemoryUtils.saveRecentPrinters(recentPrinters);
	}
	
	/**
	 * @return recent printers list
	 */
	public List<PrinterBase> getRecentPrinters() {
		// Returns a copy without the current printer, so callers can change it freely and never
		// see the current printer listed.
		List<PrinterBase> recent = new LinkedList<PrinterBase>();
		recent.addAll(recentPrinters);
		if (currentPrinter != null) {
			recent.remove(currentPrinter);
		}
		return recent;
	}
	
	/**
	 * Removes printer from recent list
	 * @param printerUnit - printer to remove. If it is not in the recent list, nothing happens
	 */
	public void removeRecentPrinter(PrinterBase printerUnit) {
		// equals decides which entry is removed, and the list is saved only when something was
		// actually removed.
		if (printerUnit != null && recentPrinters != null && recentPrinters.contains(printerUnit)) {
			if (recentPrinters.remove(printerUnit)) {
				MemoryUtils.saveRecentPrinters(recentPrinters);
			}
		}
	}
	
	/**
	 * Starts searching printers on wifi network
	 * @param callback - for receive processing found printers
	 * @return false if discover already in process otherwise true if searching successfully start
	 */
	public boolean discoverWifi(DiscoverCallback callback) {
		// A null search set means a full discover, which is refused while any earlier task is
		// still alive.
		return startWifiDiscover(callback, null, getSettings().getInt("timeout_wifi_discover"), DiscoverScanMode.NORMAL_MODE);
	}

    public boolean discoverWifiNoSearch(DiscoverCallback callback) {
        // Quick variant: a timeout of exactly 1000 makes ManagerDiscoverListener stop all tasks
        // once more than one printer is known.
        return startWifiDiscover(callback, null, 1000, DiscoverScanMode.NO_DISCOVER);
    }

    public boolean discoverLightNoSearch(DiscoverCallback callback) {
        // Same quick stop as discoverWifiNoSearch, but without SANE setup and with the scanner
        // task's last flag set to true.
        return startLightDiscover(callback, null, 1000, DiscoverScanMode.NO_DISCOVER);
    }

    /**
     * Returns false only when a task is alive and no search set is given; with a search set, live
     * tasks are destroyed and a new discover starts. The work runs on a new thread. The callback's
     * onStart arrives through the listener, then five tasks are built and started while
     * discoverTasks is locked, so stopDiscoverTasks cannot interleave with the setup.
     */
    private boolean startWifiDiscover(DiscoverCallback callback, Set<String> search, int timeout, DiscoverScanMode scanMode) {
		boolean allow = true;
		synchronized (discoverTasks) {
			for (DiscoverTask task : discoverTasks) {
				if (task.isAlive()) {
					if (search != null && !search.isEmpty()) {
						task.destroy();
					} else {
						allow = false;
					}
				}
			}
		}
		if (allow) {
			discoverListener = new ManagerDiscoverListener(callback, timeout);
			new Thread() {
				public void run() {
					// A null task name tells the listener to call callback.onStart instead of
					// recording a task.
					discoverListener.onTaskStarted((String)null);
					if (hasNetwork()) {
						// Cleared here so results of a previous discover are gone before any new
						// task can report.
						foundPrinters.clear();
						synchronized (discoverTasks) {
							discoverTasks.clear();
							DiscoverTask discover = new DiscoverSubnet(context, timeout, printerCore.getDriverCache(), discoverListener, search);
							discoverTasks.add(discover);
                            discover = new DiscoverBroadcast(context, timeout, discoverListener, search);
							discoverTasks.add(discover);
							discover = new DiscoverScanner(context, timeout, printerCore.getDriverCache(), discoverListener, search, false, false);
                            discoverTasks.add(discover);
							discover = new DiscoverUpnp(context, timeout, discoverListener, search);
							discoverTasks.add(discover);
							discover = new DiscoverMdns(context, timeout, discoverListener, search);
							discoverTasks.add(discover);
                            // SANE setup runs before the tasks start, so loadDrivers has filled
                            // drivers and driverByName by the time onPrinterFound matches printers
                            // to scanner backends. A native link failure is logged with the
                            // library name, and discovery goes on without scanner matching.
                            try {
                                initSane();
                            } catch (UnsatisfiedLinkError e) {
                                e.printStackTrace();
                                logError(e, "lib name = " + getSaneLibName());
                            }
							for (DiscoverTask task : discoverTasks) {
								task.start();
							}
						}
					}
					else {
						// Without a network the callback gets onStart from the listener, then
						// DISCOVER_ERROR with ERROR_ETHERNET. No task is created, so discoverTasks
						// still holds the previous tasks.
						Result discoverResult = Result.DISCOVER_ERROR;
						discoverResult.setType(ResultType.ERROR_ETHERNET);
						callback.onFinish(discoverResult);
					}
				}
			}.start();
		}
		// true means a discover was started or the no-network error was reported; it says nothing
		// about printers found.
		return allow;
	}

    /**
     * Same as startWifiDiscover but without initSane. Scanner matching in onPrinterFound happens
     * here only if drivers and driverByName are still set from an earlier discover that has not
     * finished.
     */
    private boolean startLightDiscover(DiscoverCallback callback, Set<String> search, int timeout, DiscoverScanMode scanMode) {
        boolean allow = true;
        synchronized (discoverTasks) {
            for (DiscoverTask task : discoverTasks) {
                if (task.isAlive()) {
                    if (search != null && !search.isEmpty()) {
                        task.destroy();
                    } else {
                        allow = false;
                    }
                }
            }
        }
        if (allow) {
            discoverListener = new ManagerDiscoverListener(callback, timeout);
            new Thread() {
                public void run() {
                    discoverListener.onTaskStarted((String) null);
                    if (hasNetwork()) {
                        foundPrinters.clear();
                        synchronized (discoverTasks) {
                            discoverTasks.clear();
                            DiscoverTask discover = new DiscoverSubnet(context, timeout, printerCore.getDriverCache(), discoverListener, search);
                            discoverTasks.add(discover);
                            discover = new DiscoverBroadcast(context, timeout, discoverListener, search);
                            discoverTasks.add(discover);
                            discover = new DiscoverScanner(context, timeout, printerCore.getDriverCache(), discoverListener, search, false, true);
                            discoverTasks.add(discover);
                            discover = new DiscoverUpnp(context, timeout, discoverListener, search);
                            discoverTasks.add(discover);
                            discover = new DiscoverMdns(context, timeout, discoverListener, search);
                            discoverTasks.add(discover);
                            for (DiscoverTask task : discoverTasks) {
                                task.start();
                            }
                        }
                    }
                    else {
                        Result discoverResult = Result.DISCOVER_ERROR;
                        discoverResult.setType(ResultType.ERROR_ETHERNET);
                        callback.onFinish(discoverResult);
                    }
                }
            }.start();
        }
        return allow;
    }

    /**
	 * Stops all wifi search threads
	 */
	public void stopDiscoverTasks() {
		// Tasks that have already ended are skipped. The list itself is kept, so onTaskFinished
		// can still compare against its size.
		synchronized (discoverTasks) {
			for (DiscoverTask task : discoverTasks) {
				if (task.isAlive()) {
					task.destroy();
				}
			}
		}
	}

    public void discoverCloud(String googleCloudAccount, String cloudPrintRefreshToken, CloudSearchListener callback) {
        // A public cloud discover always uses a fixed 15000 timeout instead of a setting.
        startCloudDiscover(googleCloudAccount, cloudPrintRefreshToken, callback, 15000);
    }

    private void startCloudDiscover(String googleCloudAccount, String cloudPrintRefreshToken, CloudSearchListener callback, int timeout) {
        callback.onStart();
        cloudTask = new DiscoverCloud(context, timeout, prefs, printerCore.getDriverCache(), googleCloudAccount, cloudPrintRefreshToken, callback);
        // The account is stored even when null, and SharedPreferences treats putString with null
        // as remove. So a refresh-token discover drops the saved account, and loadPrinter later
        // falls back to the token.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("googleCloudAccount", googleCloudAccount);
        editor.commit();
        cloudTask.start();
    }

    public void discoverBusiness(String username, String password, String server, boolean useSSL, LicenseCallback businessCallback) {
        startBusinessDiscover(username, password, server, useSSL, businessCallback, 15000);
    }

    private void startPrinterDiscover(PrinterBase printer, LicenseCallback businessCallback, String token, int timeout) {
        // Each new task replaces printerTask; the earlier one is not stopped here.
        businessCallback.onStart();
        printerTask = new PrinterDiscover(context, printer, token, timeout, businessCallback);
        printerTask.start();
    }

    private void startBusinessDiscover(String username, String password, String server, boolean useSSL, LicenseCallback businessCallback, int timeout) {
        businessCallback.onStart();
        // All four business values, the password included, are stored so loadPrinter can repeat
        // this discover for a saved business printer. commit writes them synchronously before the
        // task starts.
        printerTask = new SoapConfig(context, timeout, prefs, "YOUR_APP_ID", username, password, server, useSSL, businessCallback);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BusinessUsername", username);
        editor.putString("BusinessPassword", password);
        editor.putString("BusinessServer", server);
        editor.putBoolean("BusinessUseSSL", useSSL);
        editor.commit();
        printerTask.start();
    }

    public void discoverBusinessFull(String username, String password, String server, boolean useSSL,
                                 String printerName, String modelFilter, String locationFilter,
                                 String manufacturerFilter, String clientID, String partner,
                                 String model, String page, String token,
                                 LicenseCallback businessCallback, boolean pppt) {
        // Unlike discoverBusiness, this stores no credentials and keeps no task in printerTask, so
        // loadPrinter cannot repeat it.
        businessCallback.onStart();
        new SoapConfig(context, 15000, prefs, "YOUR_APP_ID", username, password, server, useSSL,
                printerName, modelFilter, locationFilter, manufacturerFilter, clientID, partner,
                model, page, token, businessCallback, pppt).start();
    }

    public void discoverSoap(String server, boolean useSSL, LicenseCallback soapCallback) {
        new SoapConfig(context, 15000, server, useSSL, soapCallback);
    }

    /**
     * Registers a new account on the business server (the "Register" call of its SOAP service, with
     * the same data layout as the printers search) and reports the outcome: OK once the server took
     * the account (the caller then signs in with it), otherwise the error. The server's message for
     * the user, if any, goes to onMessage.
     */
    public void signUpBusiness(final String name, final String password, final String server, final boolean useSSL,
                               final String email, final String group, final String nick, final String phone,
                               final String country, final String zip, final String address, final String state,
                               final String city, final LicenseCallback callback) {
        // onStart runs on the caller's thread; everything else, onMessage and onFinish included,
        // runs on the BusinessSignUp thread.
        callback.onStart();
        new Thread("BusinessSignUp") {
            public void run() {
                Result result = Result.OK;
                try {
                    String url = server.contains("://") ? server : (useSSL ? "https://" : "http://") + server;
                    com.torrofen.printservice.util.SoapMessage request = new com.torrofen.printservice.util.SoapMessage("Register", "Param", "data");
                    org.w3c.dom.Element data = request.getDataElement();
                    String[][] fields = {{"app-id", "YOUR_APP_ID"}, {"name", name}, {"password", password}, {"email", email},
                            {"group", group}, {"nick", nick}, {"phone", phone}, {"country", country}, {"zip", zip},
                            {"address", address}, {"state", state}, {"city", city}};
                    // Null fields are left out of the request rather than sent empty.
                    for (String[] field : fields) {
                        if (field[1] != null) {
                            XmlUtils.addTextChild(data, field[0], field[1]);
                        }
                    }
                    org.w3c.dom.Element reply = new com.torrofen.printservice.util.SoapService(url, "PS4Android", false).call(request).getDataElement();
                    // A reply without a data element counts as a failure and goes down the same
                    // error path as a network exception.
                    if (reply == null) {
                        throw new Exception("No answer from " + url);
                    }
                    // The server's message is passed on before the error is checked, so the user
                    // sees it even when the sign-up failed.
                    String message = XmlUtils.getChildText(reply, "message");
                    if (message != null) {
                        callback.onMessage(message);
                    }
                    String error = XmlUtils.getChildText(reply, "error");
                    if (error != null && error.length() > 0) {
                        throw new Exception(error);
                    }
                } catch (Exception e) {
                    // Every failure, a server error text included, becomes DISCOVER_ERROR with
                    // ERROR_NO_CONNECTION carrying the exception message. OK is reported only when
                    // the reply had no non-empty error.
                    logError(e);
                    ResultType type = ResultType.ERROR_NO_CONNECTION;
                    type.setMessage(e.getMessage());
                    result = Result.DISCOVER_ERROR;
                    result.setType(type);
                }
                // Called exactly once on every path, after any onMessage.
                callback.onFinish(result);
            }
        }.start();
    }

    public boolean discoverBluetooth(DiscoverCallback callback) {
        return discoverBluetooth(callback, null);
    }

    private boolean discoverBluetooth(DiscoverCallback callback, Set<String> search) {
        return startBluetoothDiscover(callback, search, getSettings().getInt("timeout_bluetooth_discover"));
    }

    /**
     * Refused only while the previous Bluetooth task is alive. The new task is created and stored
     * on a worker thread, so bluetoothTask still refers to the old task until that thread runs. On
     * a device without Bluetooth support the error reaches the callback without onStart, and the
     * method still returns true.
     */
    private boolean startBluetoothDiscover(DiscoverCallback callback, Set<String> search, int timeout) {
        boolean allow = true;
        if (bluetoothTask != null) {
            allow = !bluetoothTask.isAlive();
        }
        if (allow) {
            if (BluetoothDiscover.isSupported(context)) {
                callback.onStart();
                new Thread() {
                    public void run() {
                        bluetoothTask = new BluetoothDiscover(context, timeout, callback, search, null);
                        bluetoothTask.start();
                    }
                }.start();
            } else {
                Result discoverResult = Result.DISCOVER_ERROR;
                discoverResult.setType(ResultType.ERROR_BLUETOOTH);
                callback.onFinish(discoverResult);
            }
        }
        return allow;
    }

    public boolean discoverWifiDirect(DiscoverCallback callback) {
        return discoverWifiDirect(callback, null);
    }

    private boolean discoverWifiDirect(DiscoverCallback callback, Set<String> search) {
        return startWifiDirectDiscover(callback, search, getSettings().getInt("timeout_wifidirect_discover"));
    }

    /**
     * Same pattern as the Bluetooth start: one live task at a time. Unsupported devices get
     * DISCOVER_ERROR with ERROR_WIFIDIRECT, and true is still returned.
     */
    private boolean startWifiDirectDiscover(DiscoverCallback callback, Set<String> search, int timeout) {
        boolean allow = true;
        if (wifiDirectTask != null) {
            allow = !wifiDirectTask.isAlive();
        }
        if (allow) {
            if (WifiDirectUtils.isSupported()) {
                callback.onStart();
                new Thread() {
                    public void run() {
                        wifiDirectTask = new WifiDirectDiscover(context, timeout, callback, search);
                        wifiDirectTask.start();
                    }
                }.start();
            } else {
                Result discoverResult = Result.DISCOVER_ERROR;
                discoverResult.setType(ResultType.ERROR_WIFIDIRECT);
                callback.onFinish(discoverResult);
            }
        }
        return allow;
    }

    public DiscoverHandle discoverManual(ManualDiscoverCallback callback) {
        // Starts an address discover with no search set and a 15000 timeout, and returns its
        // handle.
        return discoverManual(callback, null);
    }

    public DiscoverHandle discoverManual(ManualDiscoverCallback callback, String domain, String login, String password, String title) {
        // not started here
        manualTask = new DiscoverByAddress(context, 15000, callback, null);
        ((DiscoverByAddress) manualTask).setCredentials(domain, login, password, title);
        // The returned handle is the object stored in manualTask, so the field always refers to
        // the last address discover created.
        return (DiscoverHandle) manualTask;
    }

    private DiscoverHandle discoverManual(ManualDiscoverCallback callback, Set<String> search) {
        return startManualDiscover(callback, search,15000);
    }

    /**
     * Starts at once; the cast requires DiscoverByAddress to be a DiscoverHandle.
     */
    private DiscoverHandle startManualDiscover(ManualDiscoverCallback callback, Set<String> search, int timeout) {
        manualTask = new DiscoverByAddress(context, timeout, callback, search);
        manualTask.start();
        return (DiscoverHandle) manualTask;
    }

	/**
	 * Stops bluetooth search threads
	 */
	public void stopBluetoothDiscover() {
		if (bluetoothTask != null) {
			// destroy is called even when the task has already ended.
			bluetoothTask.destroy();
		}
	}

	/**
	 * Stops wifi direct search threads
	 */
	public void stopWifiDirectDiscover() {
		if (wifiDirectTask != null) {
			wifiDirectTask.destroy();
		}
	}

	/**
	 * Starts searching printers by IP
	 */
	public void discoverEthernet(DiscoverCallback callback) {
		discoverEthernet(callback, null);
	}

    private void discoverEthernet(DiscoverCallback callback, Set<String> search) {
        startEthernetDiscover(callback, search, 15000);
    }

    private void startEthernetDiscover(DiscoverCallback callback, Set<String> search, int timeout) {
        // onStart comes first, so unlike the Bluetooth path even the no-network error follows an
        // onStart. DiscoverIp reports straight to the callback, not through foundPrinters.
        callback.onStart();
        if (hasNetwork()) {
            foundPrinters.clear();
            ethernetTask = new DiscoverIp(context, timeout, callback, search);
            ethernetTask.start();
        }
        else {
            Result discoverResult = Result.DISCOVER_ERROR;
            discoverResult.setType(ResultType.ERROR_ETHERNET);
            callback.onFinish(discoverResult);
        }
    }
	
	/**
	 * Collects driver infos for every transport type of the printer and passes them to the listener.
	 * @param printer to query
	 * @param listener receives transport types and associated driver infos
	 */
	public void getDriverInfo(final PrinterBase printer, final PrintersListener listener) {
		// Runs on a new thread. A Wi-Fi Direct printer (type 12) is connected first, then driver
		// infos are collected for each transport type in list order. Types with a null list are
		// left out. An exception or OutOfMemoryError ends the loop, and the listener still gets
		// what was collected so far, possibly an empty map.
		new Thread() {
			public void run() {
				listener.onStart();
				LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> printerInfo = new LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>>(10, 0.75f, false);
				try {
                    if (12 == printer.getType()) {
                        connectWifiDirect((Printer) printer);
                    }
					for (PrinterGroup transportType : printer.getTransportTypes()) {
						List<PrinterDriverInfo> infos = printerCore.getDriverInfos((TransportType) transportType, ((Printer) printer));
						if (infos != null) {
							printerInfo.put(transportType, infos);
						}
					}
				} 
				catch (Exception e) {
					logError(e);
				}
                catch (OutOfMemoryError err) {
                    logError(err);
                }
				listener.onFinish(printerInfo);
			}
		}.start();
	}

    private void connectWifiDirect(Printer printer) {
        try {
            // Assumes the first transport type wraps a WiFiDirectTransport. Any failure, a failed
            // cast included, is only printed, and the driver lookup goes on.
            WiFiDirectTransport transport = (WiFiDirectTransport) ((TransportType) printer.getTransportTypes().get(0)).getTransport();
            transport.connectTo(printer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * Loads the driver list for the given transport type and passes it to the listener.
	 * @param transportType - transport type associated with the printer
	 * @param listener for call when driver list ready
	 */
	public void loadDriverList(final PrinterGroup transportType, final DriverListListener listener) {
		new Thread() {
			public void run() {
				listener.onStart();
				try {
					// Either kind of failure still ends in onFinish with an empty Vector, so the
					// listener always receives a list.
					listener.onFinish(printerCore.getDriverList((TransportType)transportType));
				} 
				catch (Exception e) {
					e.printStackTrace();
					logError(e);
					Vector<PrinterFileInfo> drivers = new Vector<PrinterFileInfo>();
					listener.onFinish(drivers);
				}
                catch (OutOfMemoryError err) {
                    err.printStackTrace();
                    logError(err);
                    Vector<PrinterFileInfo> drivers = new Vector<PrinterFileInfo>();
                    listener.onFinish(drivers);
                }
			}
		}.start();
	}

    /**
     * Installs the driver of the given backend.
     *
     * @param backend backend whose driver is installed
     * @return true if driver was installed successfully
     */
    public boolean installDriver(PrinterBackend backend, boolean overwrite) throws Exception {
        // The backend must also be a PrinterDriverRegistry. Files come from its source, no
        // progress listener is passed, and exceptions from the install reach the caller.
        return printerCore.installDriverFiles(backend, ((PrinterDriverRegistry) backend).getSource(), false, null, overwrite);
    }

    /**
     * Installs the driver of the given backend.
     *
     * @param backend backend whose driver is installed
     * @return true if driver was installed successfully
     */
    public boolean installDriver(PrinterBackend backend) {
        // Installs with a listener that ignores every event, so the boolean is the only outcome
        // the caller sees.
        return printerCore.installDriver(backend, false, new DriverInstallListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(Result result) {
            }
        });
    }

    static void copyFile(String srFile, String dtFile) throws IOException {
        SecureFileUtils.copyFile(srFile, dtFile);
    }

    /**
     * Adds a registry's SANE backends to its dll.conf. For each entry it copies "<entry>.conf"
     * from the sibling directory named after the registry and appends the entry name. Example:
     * path "/d/drivers/main", name "foo" and entry "abc" copy
     * "/d/drivers/foo/sane/etc/sane.d/abc.conf" to "/d/drivers/main/sane/etc/sane.d/abc.conf" and
     * append the line "abc". The file is opened for appending, so existing lines stay.
     */
    public static Result setupSaneConf(PrinterDriverRegistry driver) throws IOException {
        Result ret = Result.OK;
        FileWriter dstConf = null;
        Iterator<PrinterDriverRegistry.DriverEntry> i = driver.getEntries();

        try {
            String path = driver.getPath();
            File dconf = new File(path + "/" + "sane/etc/sane.d/" + "dll.conf");
            if (!dconf.getParentFile().exists()) {
                dconf.getParentFile().mkdirs();
            }
            if (!dconf.exists()) {
                dconf.createNewFile();
            }
            dstConf = new FileWriter(dconf, true);
            String oldPath = path.substring(0, path.lastIndexOf('/'));

            while (i.hasNext()) {
                PrinterDriverRegistry.DriverEntry entry = i.next();
                String fileName = entry + ".conf";
                copyFile(oldPath + "/" + driver.getName() + "/" + "sane/etc/sane.d/" + fileName, path + "/" + "sane/etc/sane.d/" + fileName);
                dstConf.append(entry + "\n");
            }
        } catch (IOException e) {
            // The first IOException stops the remaining entries and sets the result to
            // SETUP_ERROR. Only an IOException from closing the writer reaches the caller.
            e.printStackTrace();
            ret = Result.SETUP_ERROR;
        } finally {
            if (dstConf != null) {
                dstConf.close();
            }
        }

        return ret;
    }

    /**
     * For the main registry, every other registry is installed with overwrite set, and each one
     * that succeeds gets its own SANE configuration. The given registry is configured last either
     * way. A failure marks the result SETUP_ERROR but does not stop the remaining registries.
     */
    public Result setupDrivers(PrinterDriverRegistry driver) throws IOException {
        Result ret = Result.OK;
        if (driver.isMain()) {
            List<PrinterDriverRegistry> registries = PrinterDriverRegistry.loadList(context, null, false);
            for (PrinterDriverRegistry drv : registries) {
                if (!drv.isMain()) {
                    boolean ok = false;
                    try {
                        ok = printerCore.installDriverFiles(drv, drv.getSource(), false, new DriverInstallListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onFinish(Result result) {
                            }
                        }, true);
                    } catch (Exception e) {
                        ret = Result.SETUP_ERROR;
                        e.printStackTrace();
                    }

                    if (ok) {
                        if (setupSaneConf(drv) != Result.OK) {
                            ret = Result.SETUP_ERROR;
                        }
                    }
                }
            }
        }

        if (setupSaneConf(driver) != Result.OK) {
            ret = Result.SETUP_ERROR;
        }
        return ret;
    }

    /**
     * Installs the driver and sets up its SANE configuration.
     *
     * @param driver registry whose driver is installed
     * @return true if driver was installed successfully
     */
    public boolean installDriver(PrinterDriverRegistry driver, boolean additional, DriverInstallListener listener) {
        // The result reflects installation alone; neither the Result nor an IOException from
        // setupDrivers changes it.
        boolean ok = printerCore.installDriver(driver, additional, listener);
        if (ok) {
            try {
                setupDrivers(driver);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ok;
    }

    /**
     * A printer that already has a driver becomes current at once, and the listener gets only
     * onFinish, on the caller's thread. Otherwise the printer is located again like a saved
     * printer, with pageInput passed as force.
     */
    public void selectPrinter(PrinterBase printer, boolean pageInput, final DriverInstallListener listener) {
        if (((Printer) printer).hasDriver()) {
            setCurrentPrinter(printer);
            listener.onFinish(Result.OK);
        } else {
            busy = false;
            listener.onStart();
            loadPrinter(printer, pageInput, listener);
        }
    }
	
	/**
	 * Loads the given driver for the printer and makes it the current printer
	 * @param printer  - printer for which the driver is loaded
	 * @param driverInfo - driver for loading
	 * @param transportType - transport type associated with this printer
	 * @param replaceCurrentPrinter - clear the current printer if the device cannot be created
	 * @param listener for call after loading drivers on printer
	 */
	public void connectPrinter(final PrinterBase printer, final PrinterDriverInfo driverInfo, final PrinterGroup transportType, final boolean replaceCurrentPrinter, final DriverInstallListener listener) {
		// Runs on a new thread: connects the transport, prepares the driver, creates the device
		// and attaches it. Wi-Fi Direct printers (type 12) skip connect here, because
		// getDriverInfo is where this class connects them. On success the transport type name is
		// recorded and the printer becomes current.
		new Thread() {
			public void run() {
				// The first connect after start or selectPrinter only sets busy, because those
				// already called onStart; later connects call onStart again.
				if (busy) {
                    if (listener != null) {
                        listener.onStart();
                    }
				}
				else {
					busy = true;
				}
				Transport transport = null;
				try {
					transport = ((TransportType)transportType).getTransport();
                    if (printer.getType() != 12) {
                        transport.setForceConnect(true);
                        transport.connect();
                    }
                    try {
                        boolean driverInstall = printerCore.prepareDriver((DriverInfoBase) driverInfo, replaceCurrentPrinter, listener);
                        if (driverInstall) {
                            try {
                                if (((Printer)printer).attachDriver(printerCore.createDevice((DriverInfoBase) driverInfo, transport))) {
                                    ((Printer)printer).setCurrentTransportTypeName(transportType.getName());
                                    setCurrentPrinter(printer);
                                    if (listener != null) {
                                        listener.onFinish(Result.OK);
                                    }
                                } else {
                                    // The current printer is cleared only with
                                    // replaceCurrentPrinter; otherwise the previous current
                                    // printer stays when the device cannot be attached.
                                    if (replaceCurrentPrinter) {
                                        setCurrentPrinter(null);
                                    }
                                    Result result = Result.SETUP_ERROR;
                                    result.setType(ResultType.ERROR_DRIVER);
                                    if (listener != null) {
                                        listener.onFinish(result);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (replaceCurrentPrinter) {
                                    setCurrentPrinter(null);
                                }
                                Result result = Result.SETUP_ERROR;
                                ResultType resultType = ResultType.ERROR_DRIVER;
                                resultType.setMessage(e.getMessage());
                                result.setType(resultType);
                                if (listener != null) {
                                    listener.onFinish(result);
                                }
                            }
                        } else {
                            Result result = Result.SETUP_ERROR;
                            result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
                            if (listener != null) {
                                listener.onFinish(result);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Result result = Result.SETUP_ERROR;
                        // An exception whose message is exactly "no connection" is reported as
                        // ERROR_NO_CONNECTION; any other message gives
                        // ERROR_LIBRARY_PACK_INSTALLATION.
                        result.setType("no connection".equals(e.getMessage()) ? ResultType.ERROR_NO_CONNECTION :
                                ResultType.ERROR_LIBRARY_PACK_INSTALLATION);
                        if (listener != null) {
                            listener.onFinish(result);
                        }
                    }
                }
				catch (Exception e) {
					e.printStackTrace();
					// A transport failure always clears the current printer, whatever
					// replaceCurrentPrinter says. It is also the only failure in this method that
					// gets logged.
					setCurrentPrinter(null);
					Result result = Result.SETUP_ERROR;
					ResultType resultType = ResultType.ERROR_TRANSPORT;
					resultType.setMessage(e.getMessage());
					result.setType(resultType);
					if (listener != null) {
						listener.onFinish(result);
					}
					logError(e);
				}
			}
		}.start();
	}
	
	/**
	 * Connects the transport, detects the device and makes the printer current
	 * @param transportType - transport type to connect
	 * @param printer  - printer to set up
	 * @param resetDrivers - unused
	 * @param listener for call after the printer is set up
	 */
	private void connectTransport(final TransportType transportType, final Printer printer, final boolean resetDrivers, final DriverInstallListener listener) {
		// Connects the transport, lets printerCore detect the device with a listener that ignores
		// events, and makes the printer current once a driver is attached.
		new Thread() {
			public void run() {
				if (busy) {
					listener.onStart();
				}
				else {
					busy = true;
				}
				Transport transport = transportType.getTransport();
				try {
                    // The reverse of connectPrinter: here only Wi-Fi Direct printers force the
                    // connect, and connect is called for every type.
                    if (printer.type == 12) {
                        transport.setForceConnect(true);
                    } else {
                        transport.setForceConnect(false);
                    }
					transport.connect();
					boolean newPUnitAdded = printer.attachDriver(printerCore.detectDevice(transportType, printer,
                            new DriverInstallListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onProgress(int progress) {
                                }

                                @Override
                                public void onFinish(Result result) {
                                }
                            }));
					if (newPUnitAdded) {
                        printer.setCurrentTransportTypeName(transportType.getName());
							setCurrentPrinter(printer);
						listener.onFinish(Result.OK);
					}
					else {
						// When no driver gets attached the result is
						// ERROR_LIBRARY_PACK_NOT_INSTALLED, and the current printer is left
						// unchanged.
						Result result = Result.SETUP_ERROR;
						result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
                        listener.onFinish(result);
                    }
				} 
				catch (Exception e) {
					e.printStackTrace();
					Result result = Result.SETUP_ERROR;
					ResultType resultType = ResultType.ERROR_TRANSPORT;
					resultType.setMessage(e.getMessage());
					result.setType(resultType);
					// The listener hears the error before the current printer is cleared, so code
					// in onFinish still sees the old current printer.
					listener.onFinish(result);
					setCurrentPrinter(null);
				}
			}
		}.start();
	}

	/**
	 * Builds the PDF printer (type 11) from scratch on each call. It attaches DriverPDF, gives the
	 * printer one PDF transport type, connects transport index 0 with a listener that ignores
	 * events, and makes it current. It is always marked online, and its id set holds only
	 * "printer_pdf".
	 */
	public void addPdfPrinter() {
        Printer pdfPrinter = new Printer(11);
        pdfPrinter.model = "PDF Printer";
        pdfPrinter.title = "PDF Printer";
        pdfPrinter.description = "PDF Printer";
        pdfPrinter.id.add("printer_pdf");
		pdfPrinter.online = true;
		pdfPrinter.owner = new User();

		pdfPrinter.attachDriver(new DriverPDF(context));
		TransportType t = new TransportTypePDF("pdf", "file.pdf");
        // getTransport is called before the type is added; its return value is not kept.
        t.getTransport();
		pdfPrinter.addTransportType(t);
		pdfPrinter.connectTransport(0, new DriverInstallListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(Result result) {
            }
        });
        pdfPrinter.setCurrentTransportTypeName(t.getName());
		setCurrentPrinter(pdfPrinter);
	}

	/**
	 * Titles come from string resources through the static context. Each category's id is its
	 * constant name, for example "GENERAL".
	 */
	enum SettingCategory implements ISettingsManager.Category {
        GENERAL() {
            @Override
            public String getTitle() {
                return context.getString(R.string.advanced_category_general);
            }
        },
        DRIVER() {
            @Override
            public String getTitle() {
                return context.getString(R.string.advanced_category_driver);
            }
        },
        TRANSPORT() {
            @Override
            public String getTitle() {
                return context.getString(R.string.advanced_category_transport);
            }
        },
        SCAN() {
            @Override
            public String getTitle() {
                return context.getString(R.string.advanced_category_scan);
            }
        };

        @Override
        public String getId() {
            return toString();
        }
    }
	
	/**
	 * Counts network interfaces and reports no network only when exactly one exists. Zero
	 * interfaces, two or more, or any exception all give true; for example, two interfaces give
	 * true and one gives false.
	 */
	public static boolean hasNetwork() {
		try {
			int networkInterfaces = 0;
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); 
			while (interfaces.hasMoreElements()) {
				interfaces.nextElement(); 
        	 	networkInterfaces++;
			}
			if (networkInterfaces == 1) return false;
		} catch (Exception e) {
			logError(e);
		}
		return true;
	}
	private enum DiscoverScanMode {
        NO_DISCOVER,
        ONLY_SCAN,
        SCAN_PLUS_WIFI,
        NORMAL_MODE,
    }

    /**
     * Restores a printer found by address. onlineSet means "seen but not yet connected": the first
     * sighting sets it, and starting a connect clears it so onFinish does not connect a second
     * time. listed records that the printer was seen at all.
     */
    private class ManualPrinterCallback implements ManualDiscoverCallback {
        private PrinterBase printer;
        private boolean onlineSet;
        private boolean listed;
        private boolean force;
        private DriverInstallListener listener;

        public ManualPrinterCallback(PrinterBase printer, boolean force, DriverInstallListener listener) {
            this.printer = printer;
            this.listener = listener;
            this.force = force;
        }

        @Override
        public void onStart() {
            onlineSet = false;
            listed = false;
        }

        @Override
        public void onPrintersFound(List<PrinterBase> printers) {
            // Matching uses equals. The saved printer takes the found copy's data, and the first
            // transport type whose id is among the printer's ids is connected at once.
            if (printers.contains(printer)) {
                if (!onlineSet) {
                    ((Printer) printer).online = true;
                    onlineSet = true;
                    listed = true;
                }
                ((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));
                for (PrinterGroup transportType : printer.getTransportTypes()) {
                    if (((Printer) printer).id.contains(transportType.getId())) {
                        onlineSet = false;
                        connectTransport((TransportType) transportType, (Printer) printer, force, listener);
                        break;
                    }
                }
            }
        }

        /**
         * A connect started in onPrintersFound leaves onlineSet false, so nothing more happens
         * here. Any other ending, non-OK results included, clears the current printer and reports
         * OK. The return after connectTransport skips the final busy assignment.
         */
        @Override
        public void onFinish(Result result) {
            if (result == Result.OK) {
                if (listed) {
                    if (onlineSet && printer != null) {
                        for (PrinterGroup transportType : printer.getTransportTypes()) {
                            if (((Printer) printer).id.contains(transportType.getId())) {
                                connectTransport((TransportType) transportType, (Printer) printer, force, listener);
                                return;
                            }
                        }
                        setCurrentPrinter(null);
                        listener.onFinish(Result.OK);
                    }
                } else {
                    setCurrentPrinter(null);
                    listener.onFinish(Result.OK);
                }
            } else {
                setCurrentPrinter(null);
                listener.onFinish(Result.OK);
            }
            busy = true;
        }

        @Override
        public void onAccountsFound(List<Account> accounts) {

        }

        /**
         * No credentials are offered: the restore ends with OK, and null goes back to the
         * discover.
         */
        @Override
        public String onAuthRequired() {
            setCurrentPrinter(null);
            listener.onFinish(Result.OK);
            return null;
        }
    }

    /**
     * Restores a printer found through the network, Bluetooth, IP or Wi-Fi Direct discovers;
     * onlineSet and listed work as in ManualPrinterCallback.
     */
    private class PrinterDiscoverCallback implements DiscoverCallback {
        private PrinterBase printer;
        private boolean onlineSet;
        private boolean listed;
        private boolean force;
        private DriverInstallListener listener;
        public PrinterDiscoverCallback(PrinterBase printer, boolean force, DriverInstallListener listener) {
            this.printer = printer;
            this.listener = listener;
            this.force = force;
        }

        @Override
        public void onStart() {
            onlineSet = false;
            listed = false;
        }

        @Override
        public void onPrintersFound(List<PrinterBase> printers) {
            if (printers.contains(printer)) {
                if (!onlineSet) {
                    ((Printer) printer).online = true;
                    onlineSet = true;
                    listed = true;
                }
                ((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));
                List <PrinterGroup> types = printer.getTransportTypes();
                // wait until at least min(id count, 12) transport types are known
                int opt = 12;
                // Example: a printer with 3 ids waits for 3 transport types, and one with 20 ids
                // waits for 12. While fewer types are known, a report is only merged, and the
                // decision waits for a later report.
                if (((Printer)printer).id.size() < opt) {
                    opt = ((Printer)printer).id.size();
                }
                final boolean isSaneDevice = ((Printer) printer).isSaneDevice();
                if (types.size() >= opt) {
                    boolean selected = false;
                    for (PrinterGroup transportType : types) {
                        // Only the transport type used last is connected here. A match clears
                        // onlineSet, so onFinish will not connect again.
                        if (((Printer) printer).id.contains(((TransportType) transportType).getId()) && transportType.getName().equals(printer.getCurrentTransportTypeName())) {
                            onlineSet = false;
                            selected = true;
                            connectTransport((TransportType) transportType, (Printer) printer, force, listener);
                        }

                        if (isSaneDevice) {
                            if (((TransportType) transportType).getId().startsWith("sane://")) {
                                onlineSet = false;
                            }
                        }

                        // Discovery on all channels stops after a match, except for scanner
                        // devices, whose reports keep arriving so more transport types can be
                        // merged.
                        if (selected && !isSaneDevice) {
                            stopDiscoverTasks();
                            stopBluetoothDiscover();
                            stopWifiDirectDiscover();
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onFinish(Result result) {
            if (result == Result.OK) {
                if (listed) {
                    if (onlineSet && printer != null) {
                        // onlineSet still true means the printer was seen but not connected. The
                        // first pass tries only the last used transport type, the second any type
                        // whose id is among the printer's ids. If neither fits, the current
                        // printer is cleared and OK is reported. A printer never seen gives
                        // ERROR_PRINTER_OFF_NETWORK_UNREACHABLE, and a failed discover passes its
                        // own result on.
                        boolean checkCurrent = true;
                        List <PrinterGroup> types = printer.getTransportTypes();
                        // first try the last used transport type, then any known one
                        while (true) {
                            for (PrinterGroup transportType : types) {
                                if (checkCurrent && !transportType.getName().equals(printer.getCurrentTransportTypeName())) {
                                    continue;
                                }
                                if (((Printer) printer).id.contains(((TransportType) transportType).getId())) {
                                    connectTransport((TransportType) transportType, (Printer) printer, force, listener);
                                    return;
                                }
                            }
                            if (!checkCurrent) {
                                setCurrentPrinter(null);
                                listener.onFinish(Result.OK);
                                break;
                            }
                            checkCurrent = false;
                        }
                    }
                } else {
                    setCurrentPrinter(null);
                    Result discoverResult = Result.DISCOVER_ERROR;
                    discoverResult.setType(ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE);
                    listener.onFinish(discoverResult);
                }
            } else {
                setCurrentPrinter(null);
                listener.onFinish(result);
            }
            // Reached only on paths that did not start a connect; the returns above skip it.
            busy = true;
        }
    }

	/**
	 * Cloud restore: it does not wait for a transport count, connects the first transport whose id
	 * is listed without force, and reports OK for every outcome, failures included.
	 */
	private class CloudCallback implements CloudSearchListener {
        private PrinterBase printer;
        private boolean onlineSet;
        private boolean listed;
        private DriverInstallListener listener;
        public CloudCallback(PrinterBase printer, DriverInstallListener listener) {
            this.printer = printer;
            this.listener = listener;
        }

        @Override
        public void onStart() {
            onlineSet = false;
            listed = false;
        }

        @Override
        public void onPrintersFound(List<PrinterBase> printers) {
            if (printers.contains(printer)) {
                if (!onlineSet) {
                    ((Printer) printer).online = true;
                    onlineSet = true;
                    listed = true;
                }
                ((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));
            }
        }

        @Override
        public void onFinish(Result result) {
            if (result == Result.OK) {
                if (listed) {
                    if (onlineSet && printer != null) {
                        for (PrinterGroup transportType : printer.getTransportTypes()) {
                            if (((Printer) printer).id.contains(((TransportType) transportType).getId())) {
                                connectTransport((TransportType) transportType, (Printer) printer, false, listener);
                                return;
                            }
                        }
                        setCurrentPrinter(null);
                        listener.onFinish(Result.OK);
                    }
                } else {
                    setCurrentPrinter(null);
                    listener.onFinish(Result.OK);
                }
            } else {
                setCurrentPrinter(null);
                listener.onFinish(Result.OK);
            }
            busy = true;
        }

        @Override
        public void onAuthIntent(Intent intent) {
            // Clearing onlineSet makes onFinish skip the connect while authorization is pending;
            // listed stays set, so no error is reported either.
            onlineSet = false;
        }

        @Override
        public String onChallenge(String challenge) {
            // The challenge is answered with TextUtils.convert of the given text.
            return TextUtils.convert(challenge);
        }
    }

	/**
	 * Collects printers reported by the discover tasks and tracks when all tasks are finished
	 */
	private class ManagerDiscoverListener implements DiscoverListener {
		private DiscoverCallback callback;
		/**
		 * Status per task name: 0 after onTaskStarted, 2 after onTaskFinished.
		 */
		private HashMap<String, Integer> statusByName;

        /**
         * A value of exactly 1000 marks the quick discover. It becomes -1 after the early stop, so
         * the stop happens only once.
         */
        private int timeout;
		public ManagerDiscoverListener(DiscoverCallback callback, int timeout) {
			this.callback = callback;
            this.timeout = timeout;
			statusByName = new HashMap<String, Integer>();
		}

		@Override
		public void onTaskStarted(String taskName) {
			synchronized (statusByName) {
				// Named starts are recorded as running; the null start from the start methods is
				// forwarded as onStart.
				if (taskName != null) {
					statusByName.put(taskName, 0);
				}
				else {
					callback.onStart();
				}
			}
		}

		@Override
		public void onPrinterFound(PrinterBase printer) {
			synchronized (foundPrinters) {
				boolean added = true;
				for (PrinterBase foundPrinter : foundPrinters) {
					if (printer.equals(foundPrinter)) {
						added = false;
						if (((Printer)foundPrinter).mergeFrom(printer)) {
							callback.onPrintersFound(foundPrinters);
						}
					}
				}
				boolean mergedFlag = false;
				if (!added) {
					for (int i = 0; i < foundPrinters.size(); i++) {
						for (int j = i +1; j < foundPrinters.size(); j++) {
							// j steps back after a removal because the next printer has moved into
							// slot j.
							if (foundPrinters.get(i).equals(foundPrinters.get(j))) {
								((Printer) foundPrinters.get(i)).mergeFrom(foundPrinters.get(j));
								foundPrinters.remove(j);
								mergedFlag = true;
								j--;
							}
						}
					}
				}
				if (mergedFlag) {
					callback.onPrintersFound(foundPrinters);
				}
				if (added) {
					foundPrinters.add(printer);
					callback.onPrintersFound(foundPrinters);

                    // libStatus 0 is the state initSane waits for before loading drivers, and
                    // matching also needs loadDrivers to have run during this discover. Only type
                    // 0 printers are matched.
                    if (SaneNative.libStatus() == 0 && driverByName != null && drivers != null) {
                        if (printer.getType() == 0) {
                            Printer p = (Printer) printer;
                            String model = p.model.toLowerCase();
                            String title = p.getDisplayName().toLowerCase();
                            PrinterDriverRegistry.DriverEntry entry = null;
                            // The first key in map iteration order that appears in either the
                            // lower-cased title or the model wins; later matches are ignored.
                            for (Map.Entry<String, PrinterDriverRegistry.DriverEntry> i : driverByName.entrySet()) {
                                if (title.contains(i.getKey()) || model.contains(i.getKey())) {
                                    entry = i.getValue();
                                    break;
                                }
                            }

                            if (entry != null) {
                                try {
                                    String name = entry.getDeviceName(p.getAddress());
                                    if (name != null) {
                                        if (!p.isSaneDevice()) {
                                            MemoryUtils.log("TAG", "PrinterReceived scan saneopen, " + name);
                                        }

                                        if (!p.isSaneDevice()) {
                                            if (!entry.isExcluded(model)) {
                                                if (p.mergeFrom(SaneNative.printerFromPID(new String("sane://" + name + "|TITLE:"
                                                        + p.title + "|VENDOR:" + entry.getVendor() + "|MODEL:" + p.model + "|" + ".scanner")))) {
                                                    callback.onPrintersFound(foundPrinters);
                                                }
                                            }
                                        }
                                    } else {
                                        MemoryUtils.log("TAG", "!!! PrintersManager PrinterReceived: name is NULL");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }
                    }
				}
                // Quick mode: with a timeout of 1000, all tasks stop as soon as more than one
                // printer is known.
                if (timeout == 1000 && foundPrinters.size() > 1) {
                    stopDiscoverTasks();
                    timeout = -1;
                }
			}
		}

		@Override
		public void onTaskFinished(String taskName) {
			synchronized (statusByName) {
				statusByName.put(taskName, 2);
				if (!statusByName.containsValue(0) && statusByName.size() == discoverTasks.size()) {
                    clearDrivers();
                    callback.onFinish(Result.OK);
				}
			}
		}
	}

	/**
	 * Waits for a business or license server discover to report the loaded printer
	 */
	private class LicenseServerCallback implements LicenseCallback {
		/**
		 * Same flow as CloudCallback, except that a sighting does not mark the printer online;
		 * messages and parameters from the server are ignored.
		 */
		private PrinterBase printer;
		private boolean onlineSet;
		private boolean listed;
        private DriverInstallListener listener;
		public LicenseServerCallback(PrinterBase printer, DriverInstallListener listener) {
			this.printer = printer;
            this.listener = listener;
		}

		@Override
		public void onStart() {
			onlineSet = false;
			listed = false;
		}

		@Override
		public void onPrintersFound(List<PrinterBase> printers) {
			if (printers.contains(printer)) {
				if (!onlineSet) {
					onlineSet = true;
					listed = true;
				}
				((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));
			}
		}

		@Override
		public void onFinish(Result result) {
			if (result == Result.OK) {
				if (listed) {
					if (onlineSet && printer != null) {
						for (PrinterGroup transportType : printer.getTransportTypes()) {
							if (((Printer) printer).id.contains(((TransportType) transportType).getId())) {
								connectTransport((TransportType) transportType, (Printer) printer, false, listener);
								return;
							}
						}
						setCurrentPrinter(null);
                        listener.onFinish(Result.OK);
					}
				} else {
					setCurrentPrinter(null);
                    listener.onFinish(Result.OK);
                }
			} else {
				setCurrentPrinter(null);
                listener.onFinish(Result.OK);
			}
			busy = true;
		}

		@Override
		public void onMessage(String info) {
		}

		@Override
		public void onParameters(Map parameters) {
		}
	}

	/**
	 * Builds an id from the telephony device id, Build.SERIAL and "**" plus the Android id,
	 * stripping spaces and backslashes after each step. A failing step is logged and skipped, and
	 * a null telephony id becomes the text "null". Example: "35 12", "AB" and "c0" give
	 * "3512AB**c0". The installation id is used only when every step failed and the text stayed
	 * empty.
	 */
	public static String getDeviceId() {
		String device_id = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			device_id = "" + telephonyManager.getDeviceId();
			device_id = device_id.replace(" ", "");
			device_id = device_id.replace("\\", "");
			device_id = device_id.replace("\\\\", "");
		}
		catch (Throwable tr) {
			tr.printStackTrace();
            logError(tr);
		}
		try {
			device_id += Build.SERIAL;
			device_id = device_id.replace(" ", "");
			device_id = device_id.replace("\\", "");
			device_id = device_id.replace("\\\\", "");
		}
		catch (Throwable tr) {
			tr.printStackTrace();
            logError(tr);
		}
		try {
			device_id += "**" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			device_id = device_id.replace(" ", "");
			device_id = device_id.replace("\\", "");
			device_id = device_id.replace("\\\\", "");
		}
		catch (Throwable tr) {
			tr.printStackTrace();
            logError(tr);
		}
		if (device_id.equals("")) {
			try {
				device_id = getInstallationId();
			}
			catch (Throwable tr) {
				tr.printStackTrace();
                logError(tr);
			}
		}
		return device_id;
	};

	/**
	 * Synchronized so two first calls cannot both create the file. The file holds a random UUID
	 * written once and read back; read or write failures are rethrown unchecked.
	 */
	synchronized public static String getInstallationId() {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeInstallationId(installation);
				installationId = readFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	private static String readFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		// Reads the whole file into one array sized to its int-cast length and decodes it with the
		// platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationId(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Stores the key under "ltid" and runs a normal, not premium, check. apply updates the
	 * in-memory preferences at once, so checkLicense reads the new key.
	 */
	public void setLicense(String key, ISetLicenseCallback callback) {
        setLicense(key, callback, false);
    }

    private void setLicense(String key, ISetLicenseCallback callback, boolean premium) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("ltid", key);
		editor.apply();
        checkLicense(callback, premium);
	}

	/**
	 * Looks in three places: preferences, then the CID asset, then the first system app file whose
	 * name contains the literal, read as a zip for an entry ending in "CID". An empty line counts
	 * as missing. The result, "" when nothing was found, is always stored, so later calls return
	 * it from preferences without searching again.
	 */
	public static String getCampaignId() {
		String cid = PreferenceManager.getDefaultSharedPreferences(context).getString("campaign_id", null);

		if (cid == null) {
			try {
				DataInputStream dis = new DataInputStream(context.getAssets().open("CID"));
				cid = dis.readLine();
				dis.close();
				if (cid == null || cid.length() <= 0) {
					cid = null;
				}
			}
			catch (FileNotFoundException e) {
			}
			catch (Exception e) {
				e.printStackTrace();
                logError(e);
			}
		}

		// A missing CID asset is not logged; other read errors are.
		if (cid == null) {
			try {
				File sysapps = new File("/system/app");
				
				File[] roapps = (File[])sysapps.listFiles();
				if (roapps != null) {
					for(int i=0;i<roapps.length;i++) {
						if (roapps[i].getName().toLowerCase().indexOf("printhand") >= 0) {
							FileInputStream fis = new FileInputStream(roapps[i]);
							ZipInputStream zis = new ZipInputStream(fis);
							
							ZipEntry ze = null;
							while((ze = zis.getNextEntry()) != null){
								if(ze.getName().endsWith("CID")){
									DataInputStream dis = new DataInputStream(zis);
									cid = dis.readLine();
									dis.close();
									break;
								}
							}
							fis.close();
							if (cid != null && cid.length() <= 0) {
								cid = null;
							}
							// only the first matching system app is checked
							break;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
                logError(e);
			}
		}

		if (cid == null)
			cid = "";

		SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor1.putString("campaign_id", cid);
		editor1.commit();
		return cid;
	}

	/**
	 * Reports start, then checks the cached "result" value: "255" for a normal check, "0" for a
	 * forced one, or "100" for either finishes OK at once without contacting the checker.
	 * Otherwise a thread reports serverCheck, asks LicenseChecker and stores the response code. It
	 * finishes OK on 100 and LICENSE_ERROR otherwise, with the code as the message; no answer at
	 * all gives LICENSE_ERROR without a message. RemoteExceptions from the callback are printed.
	 */
	private static void checkLicense(final ISetLicenseCallback callback, final boolean forced) {
		final String ltid = PreferenceManager.getDefaultSharedPreferences(context).getString("ltid", null);

        if (callback != null) {
			try {
				callback.start();
			} catch (RemoteException exception) {
				exception.printStackTrace();
			}
		}

		String result = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");

		if ((result.equals("255") && !forced ) || (result.equals("0") && forced) || result.equals(String.valueOf(100))) {
            Result resultObject = Result.OK;
            resultObject.setType(ResultType.OK);
			if (callback != null) {
				try {
					callback.finish(resultObject);
				} catch (RemoteException exception) {
					exception.printStackTrace();
				}
            }
		}
		else {
            new Thread() {
                public void run() {
                    try {
                        if (callback != null) {
                            callback.serverCheck();
                        }
                    } catch (RemoteException re) {
                        re.printStackTrace();
                        logError(re);
                    }

                    LicenseChecker checker = new LicenseChecker(context);
                    Pair<Integer, String> pair;
                    if (forced) {
                        pair = checker.checkPremium(ltid);
                    } else {
                        pair = checker.check(ltid);
                    }
                    if (pair != null) {
                        int responseCode = pair.first;
                        String deviceId = pair.second;
                        SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // The code is stored whatever its value, so it decides the cached shortcut
                        // on the next call. Example: a normal check answered 255 reports
                        // LICENSE_ERROR with message "255" now, and the next normal check finishes
                        // OK from the cache.
                        editor1.putString("result", String.valueOf(responseCode));
                        editor1.apply();
                        if (responseCode == 100) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_id", deviceId).apply();
                            // A successful forced check also stores two extra keys, one of them
                            // the package name's characters from index 4 to 18, so the package
                            // name must be at least 19 characters long.
                            if (forced) {
                                editor1.putString("dynamixsofware", context.getPackageName().substring(4, 19));
                                editor1.putBoolean("premium" + context.getPackageName(), true);
                                editor1.apply();
                            }

                            Result resultObject = Result.OK;
                            resultObject.setType(ResultType.OK);
                            try {
                                if (callback != null) {
                                    callback.finish(resultObject);
                                }
                            } catch (RemoteException re) {
                                logError(re);
                                re.printStackTrace();
                            }
                        } else {
                            Result resultObject = Result.LICENSE_ERROR;
                            ResultType resultType = ResultType.ERROR_LICENSE_CHECK;
                            resultType.setMessage(String.valueOf(responseCode));
                            resultObject.setType(resultType);
                            try {
                                if (callback != null) {
                                    callback.finish(resultObject);
                                }
                            } catch (RemoteException re) {
                                re.printStackTrace();
                                logError(re);
                            }
                        }
                    } else {
                        Result resultObject = Result.LICENSE_ERROR;
                        resultObject.setType(ResultType.ERROR_LICENSE_CHECK);
                        try {
                            if (callback != null) {
                                callback.finish(resultObject);
                            }
                        } catch (RemoteException re) {
                            re.printStackTrace();
                            logError(re);
                        }
                    }
                }
            }.start();
		}
	}

	/**
	 * Handles each id at most once per process, and sends a request only when the stored renew
	 * time is more than an hour old. Example: with no stored time the default lies 3660000 ms
	 * back, so 3660 seconds have passed and the request goes out. With a time stored ten minutes
	 * ago, the stored time moves to now and nothing is sent.
	 */
	synchronized public static void checkSls(final String id) {

		if (slsIds.isEmpty() || !slsIds.contains(id)) {
			slsIds.add(id);
		}
		else {
			return;
		}
		
		SharedPreferences slsPrefs = PrintersManager.context.getSharedPreferences("SLS", 0);
		long renewTime = System.currentTimeMillis() - 3660000;
		renewTime =	slsPrefs.getLong("SLSRenewTime", renewTime);
		long nowTime = System.currentTimeMillis();
		long seconds = (nowTime-renewTime)/1000;

		boolean flag = false;
		
		if (seconds > 3600) {
			flag = true;
		}
		else {
			SharedPreferences.Editor editor = slsPrefs.edit();
			editor.putLong("SLSRenewTime", nowTime);
			editor.commit();
		}
		
		if (slsIds.isEmpty() || !flag) {
			return;
		}
		
		// Runs on a new thread. Each successful response is appended to a cache in the "SLS"
		// preferences as "xml0", "xml1" and so on, with the count under "xml", so the cache grows
		// by one entry per request.
		new Thread() {
			public void run() {
				
				String url = "https://service.example/php/CheckSls.php";				
				String query = "<data xmlns=\"\"><id>" + id + "</id><dev_id>"
				+ getDeviceId() + "</dev_id></data>";
                
                HttpTransportBase httpTransport = HttpTransportBase.getInstance(context);
                httpTransport.setTimeout(15 * 1000);

				try {					
					httpTransport.setData(query.getBytes());
					httpTransport.setUrl(url);
                    httpTransport.execute();
					if (httpTransport.isSuccessful()) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(httpTransport.getInputStream()));
						String line;
						StringBuilder builder = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						
						String xml = builder.toString().replace("\n", "").replace("\t", "");
						
						SharedPreferences slsCachePrefs = PrintersManager.context.getSharedPreferences("SLS", 0);
						int count = slsCachePrefs.getInt("xml", 0);
						List<String> cache = new ArrayList<String>();
						
						for (int i = 0; i < count; i++) {
							cache.add(slsCachePrefs.getString("xml" + i, ""));
						}
						
						cache.add(xml);
												
						SharedPreferences.Editor editor = slsCachePrefs.edit();
						
						editor.putInt("xml", cache.size());
						
						for (int i = 0; i < cache.size(); i++) {
							editor.putString("xml" + i, cache.get(i));
						}
						
						editor.commit();	
						
						Document document = XmlUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
						
						NodeList nodeList = document.getChildNodes();
						
						// Only top-level "response" elements are read. An "error" child ends
						// processing at once, skipping later children and the listener;
						// "pages_available" is stored as pages_allowed and "welcome_text" as it
						// is. slsListener is used without a null check, so setSlsListener must
						// have been called first. Any failure, a non-numeric page count included,
						// is logged.
						for (int i = 0; i < nodeList.getLength(); i++) {
							if (nodeList.item(i).getNodeName().equals("response")) {
								
								NodeList nodeList2 = nodeList.item(i).getChildNodes();
																
								for(int j = 0; j < nodeList2.getLength(); j++) {
									if (nodeList2.item(j).getNodeName().equals("error")) {
										return;
									}																												
									if (nodeList2.item(j).getNodeName().equals("pages_available")) {
										editor.putInt("pages_allowed", Integer.valueOf(nodeList2.item(j).getTextContent()));
										editor.commit();
									}
									if (nodeList2.item(j).getNodeName().equals("welcome_text")) {
										editor.putString("welcome_text", nodeList2.item(j).getTextContent());
										editor.commit();
									}
								}
								
								slsListener.onSlsUpdated();
							}
						}
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
                    logError(e);
				}
				finally {
					if (httpTransport != null) {
                        httpTransport.close();
					}
				}
				return;
			}
		}.start();
	}

	/**
	 * Example: a 300-character value keeps its first 255 characters, and shorter values come back
	 * as an equal new string. A null value throws.
	 */
	private static String trimTo255(String src) {
		if (src.length() > 255) {
			return new String(src.substring(0, 255));
		}
		else {
			return new String(src);
		}
	}
	
	/**
	 * Sends the device model, the Android release, the app version name and every caller field,
	 * each cut to 255 characters, and only logs the outcome. A null field value throws inside
	 * trimTo255, so the request is not sent and the error is only logged.
	 */
	public static void sendFeedback(final Map<String, String> fields) {
		new Thread() {
			public void run() {
				HttpTransportBase httpTransport = HttpTransportBase.getInstance(context);
                httpTransport.setTimeout(15 * 1000);

				try {
					PackageManager pm = context.getPackageManager();
					PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

					httpTransport.addParam("phone_model", trimTo255(android.os.Build.MODEL));
					httpTransport.addParam("android_version", trimTo255(android.os.Build.VERSION.RELEASE));
					httpTransport.addParam("printhand_version", trimTo255(info.versionName));

					for (Map.Entry<String, String> entry : fields.entrySet()) {
						String name = entry.getKey();
						String value = entry.getValue();
						httpTransport.addParam(name, trimTo255(value));
					}
					
					httpTransport.setUrl("https://www.service.example/php/ScanProblem.php");
			        httpTransport.execute();
			        
					if (httpTransport.isSuccessful()) {
						String response = httpTransport.getResponse();
						MemoryUtils.log("PrintersManager", "Feedback sended succeussfully. Status line:" + httpTransport.getStatusCode() + " " + httpTransport.getStatusMessage());
						MemoryUtils.log("PrintersManager", "Feedback Result:" + response);
					}
					else {
						MemoryUtils.log("PrintersManager", "Feedback send error");
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
                    logError(e);
				}
				finally {
					if (httpTransport != null) {
						httpTransport.close();
					}
				}
				return;
			}
		}.start();
	}

    /**
     * Installs the default registry with overwrite, starts the native library only when it is not
     * ready yet, and loads the scanner drivers once libStatus reports 0. Returns true only in that
     * case. Every exception is printed and gives false, while UnsatisfiedLinkError reaches the
     * caller, and startWifiDiscover catches it.
     */
    public boolean initSane() throws UnsatisfiedLinkError {
        boolean ret = false;
        try {
            PrinterDriverRegistry cached = PrinterDriverRegistry.loadDefault(context);
            boolean ok = installDriver(cached, true);
            if (ok) {
                if (SaneNative.libStatus() != 0) {
                    SaneNative.saneInit(cached.getPath(), context);
                }

                if (SaneNative.libStatus() == 0) {
                    loadDrivers();
                    ret = true;
                } else {
                    MemoryUtils.log("PrintersManager", "discover SANE error: library not loaded");
                }
            }
        } catch (SaneNative.SaneException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Installs every registry and keeps only those that installed and are not of type "SANE"; the
     * name map is then built from the ones kept. An IOException is only printed, leaving whatever
     * was assigned before it.
     */
    private void loadDrivers() {
        try {
            drivers = PrinterDriverRegistry.loadAll(context);

            for (Iterator<PrinterDriverRegistry> it = drivers.iterator(); it.hasNext();) {
                PrinterDriverRegistry drv = it.next();
                boolean ok = installDriver((PrinterBackend) drv);
                if (!ok || drv.getType().equals("SANE")) {
                    it.remove();
                }
            }

            driverByName = PrinterDriverRegistry.buildEntryMap(context, drivers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a wifi discover finishes, so driver data lasts for one discover only. Both
     * fields end up null, which turns scanner matching off.
     */
    private void clearDrivers() {
        if (driverByName != null) {
            driverByName.clear();
            driverByName = null;
        }

        if (drivers != null) {
            drivers.clear();
            drivers = null;
        }
    }

    public String getSaneLibName() {
        return printerCore.getSaneLibName();
    }

    public List<String> getBackendNames() {
        return printerCore.getBackendNames();
    }

    /**
     * The names of every printer model the app has a driver for, family by family as the driver list
     * shows them, each name once.
     */
    public List<String> getPrinterNames() {
        // Blocks the calling thread until the driver handles are loaded, and keeps the first
        // occurrence of each name in family-then-leaf order. An interrupt restores the thread's
        // interrupt flag and returns an empty list, since loading had not returned.
        List<String> names = new ArrayList<String>();
        try {
            app.render.DriverRegistry.DriverGroup all = kotlinx.coroutines.BuildersKt.runBlocking(
                    kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> app.render.DriverRegistry.loadDriverHandles(context, null, null, null, continuation));
            for (app.render.DriverRegistry.DriverGroup family : all.getBranches()) {
                for (app.render.RenderSource source : family.getLeaves()) {
                    if (!names.contains(source.getName())) {
                        names.add(source.getName());
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return names;
    }

    private void migrateSmbAuth(Context context) {
        // stored URL-encoded as [domain;]login:password
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            final String smbKey = "smb_auth";
            String auth = sp.getString(smbKey, null);
            if (auth != null) {
                auth = URLDecoder.decode(auth, "UTF-8");
                // Splits at the first colon, so passwords may contain colons; a value without a
                // colon makes substring throw and leaves the old key in place. Example:
                // "D;user:p:w" gives domain "D", login "user" and password "p:w". A missing domain
                // stores null, which SharedPreferences treats as removing smb_domain.
                int sep = auth.indexOf(':');
                String username = auth.substring(0, sep);
                String password = auth.substring(sep + 1, auth.length());

                String domain = null;
                int domSep = username.indexOf(';');
                if (domSep != -1) {
                    domain = username.substring(0, domSep++);
                    username = username.substring(domSep, username.length());
                }

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("smb_login", username);
                editor.putString("smb_password", password);
                editor.putString("smb_domain", domain);
                // The combined key is removed in the same edit, so the migration runs only once.
                editor.remove(smbKey);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
