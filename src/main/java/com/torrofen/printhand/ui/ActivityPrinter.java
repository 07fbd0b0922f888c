/*
 * Runs the add-printer screen: it shows one tile per enabled printer kind, and each tile opens a
 * picker activity through an ActivityResultLauncher registered when the activity is constructed.
 * The file, print-client and business picks go straight to a driver pack built from the pick. USB,
 * Windows shared, Bluetooth, Wi-Fi Direct and network picks first go through
 * printerManager.searchPrinters, and the first search result decides whether to finish, prompt
 * about a missing driver, or offer a driver choice, with DriversActivity as the fallback. Each
 * completed path ends in finishWithSession. There a SessionFactory creates a PrintSession with
 * PrinterManager.createJob, fills its parameters and connection list through a public static setup
 * method, makes it the default printer, logs it and closes the screen. The pendingCallback field
 * carries the SessionFactory across the DriversActivity round trip.
 */
package com.torrofen.printhand.ui;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewKt;
import androidx.core.view.WindowInsetsCompat;

import app.analytics.AnalyticsLogger;

import bluetooth.PrinterConnector;

import printapi.PrinterService;

import print.discovery.PrinterClient;

import connection.BusinessConnection;
import connection.Connection;
import connection.DiscoveredPrinterConnection;
import connection.IppConnection;
import connection.LpdConnection;
import connection.TplConnection;
import connection.PdfConnection;
import connection.ProgressReportingConnection;
import connection.ReusableConnection;
import connection.SecureNetworkConnection;
import connection.SocketConnection;
import connection.StarMicronicsConnection;
import connection.UsbConnection;
import connection.UsbIppConnection;
import connection.WifiDirectConnection;
import connection.WindowsSharedConnection;
import connection.WprtConnection;

import app.printer.PrinterDiscovery;

import printer.raster2.BusinessPrinterDriver;
import printer.raster2.GenericFilePrinter;
import printer.raster2.PrintHandClientDriver;

import app.printing.PrintPreferences;
import app.printing.PrinterManager;
import app.printing.PrinterSettings;

import app.render.DriverRegistry;
import app.render.PrintConfig;
import app.render.RenderSource;
import render.DriverType;

import print.session.PrintSession;

import app.printer.discovery.PrinterDiscovery.CredentialsProvider;
import app.printer.discovery.PrinterDiscovery.SharedPrinter;
import discovery.WindowsAuth;

import repository.PrinterRepository;

import app.ui.NetworkUtils;

import widget.PrinterTile;

import app.wifi.direct.WifiDirectHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.BluetoothPrinterPickerActivity;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.NetworkPrinterPickerActivity;
import com.torrofen.printhand.PrintCapabilities;
import com.torrofen.printhand.PrintHandNetworkPrinterPickerActivity;
import com.torrofen.printhand.PrintHandRemotePrinterPickerActivity;
import com.torrofen.printhand.UsbPrinterPickerActivity;
import com.torrofen.printhand.WiFiDirectPrinterPickerActivity;
import com.torrofen.printhand.WindowsSharedPrinterPickerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.hammermill.premium.R;

public class ActivityPrinter extends BaseActivity {
    /**
     * The older printer screens' choice in progress (the setup wizard, the printer details lists,
     * the manual setup and driver dialogs): the printer, the driver chosen for it, and the
     * connection (transport type) it is set up over, as the older engine's
     * PrintersManager.connectPrinter takes them.
     */
    public static com.torrofen.printservice.core.Printer selectedPrinter;
    public static com.torrofen.printservice.PrinterDriverInfo selectedConfig;
    public static com.torrofen.printservice.PrinterGroup selectedDriver;

    /**
     * One launcher per picker screen. Each is registered in the constructor and fired with a null
     * input from tileClickListener, and its result goes to the matching on...Picked handler.
     */
    private final ActivityResultLauncher businessLauncher;
    private final ActivityResultLauncher usbLauncher;
    private final ActivityResultLauncher bluetoothLauncher;
    private final ActivityResultLauncher wifiDirectLauncher;
    private final ActivityResultLauncher windowsSharedLauncher;
    private final ActivityResultLauncher networkLauncher;
    private final ActivityResultLauncher printClientLauncher;
    private final ActivityResultLauncher pdfLauncher;
    private PrinterManager printerManager;
    private PrintCapabilities capabilities;
    private final View.OnClickListener tileClickListener;
    /**
     * SessionFactory parked while DriversActivity is open. awaitDriverSelection sets it, and
     * onDriverChosen uses it and then clears it. As a plain field it starts as null in a new
     * instance, so a driver result that reaches a fresh instance is dropped.
     */
    private SessionFactory pendingCallback = null;
    private final ActivityResultLauncher driversLauncher;

    /**
     * All launchers are registered here, during construction, because AndroidX requires
     * registerForActivityResult to be called before the activity is started. Registering later,
     * for example from a click, would throw.
     */
    public ActivityPrinter() {
        // The non-null synchronous value is what lets onPdfPicked's null check pass. Tapping the
        // file tile therefore finishes with a file-print session without any picker screen.
        pdfLauncher = registerForActivityResult(new ActivityResultContract<Void, Object>() {
            @Override
            public Intent createIntent(Context context, Void input) {
                return new Intent();
            }

            // Delivers a result at once, so no activity is started
            @Override
            public ActivityResultContract.SynchronousResult<Object> getSynchronousResult(Context context, Void input) {
                return new ActivityResultContract.SynchronousResult<>(new Object());
            }

            @Override
            public Object parseResult(int resultCode, Intent intent) {
                return null;
            }
        }, this::onPdfPicked);
        businessLauncher = registerForActivityResult(new PrintHandRemotePrinterPickerActivity.RemotePickerContract(),
                this::onBusinessPrinterPicked);
        usbLauncher = registerForActivityResult(new UsbPrinterPickerActivity.PrinterPickerContract(),
                this::onUsbPrinterPicked);
        bluetoothLauncher = registerForActivityResult(new BluetoothPrinterPickerActivity.PrinterResultContract(),
                this::onBluetoothPrinterPicked);
        wifiDirectLauncher = registerForActivityResult(new WiFiDirectPrinterPickerActivity.PrinterPickerContract(),
                this::onWifiDirectPrinterPicked);
        windowsSharedLauncher = registerForActivityResult(new WindowsSharedPrinterPickerActivity.PrinterPickerContract(),
                this::onWindowsSharedPicked);
        networkLauncher = registerForActivityResult(new NetworkPrinterPickerActivity.NetworkPickerContract(),
                this::onNetworkPrinterPicked);
        printClientLauncher = registerForActivityResult(new PrintHandNetworkPrinterPickerActivity.PickerResultContract(),
                this::onPrintClientPicked);
        // Takes the PrintConfig of the search that found no suitable driver and yields the
        // RenderSource the user picked, or null when nothing is picked.
        driversLauncher = registerForActivityResult(new DriversActivity.PickDriverContract(), this::onDriverChosen);
        // Dispatches on the tag that addMenuItem puts on each tile, compared against the TAG_
        // constants. A tag that matches none of them does nothing, and a view with no tag would
        // fail at token.equals.
        tileClickListener = v -> {
            String token = (String) v.getTag();
            if (token.equals(TAG_PDF)) {
                pdfLauncher.launch(null);
            } else if (token.equals(TAG_BUSINESS)) {
                businessLauncher.launch(null);
            } else if (token.equals(TAG_USB)) {
                usbLauncher.launch(null);
            } else if (token.equals(TAG_BLUETOOTH)) {
                bluetoothLauncher.launch(null);
            } else if (token.equals(TAG_WIFI_DIRECT)) {
                wifiDirectLauncher.launch(null);
            } else if (token.equals(TAG_SMB)) {
                windowsSharedLauncher.launch(null);
            } else if (token.equals(TAG_NETWORK)) {
                networkLauncher.launch(null);
            } else if (token.equals(TAG_PH_CLIENT)) {
                printClientLauncher.launch(null);
            }
        };
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ActivityPrinter.class);
        activity.startActivity(intent);
    }

    /**
     * Builds the final PrintSession once a driver (RenderSource) is known. Each picker handler
     * captures its picked printer in one of these, so the same driver-resolution and dialog flow
     * serves every printer kind.
     */
    private interface SessionFactory {
        PrintSession create(RenderSource ph);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        getHelper().setTitle(getString(R.string.a_printer_btn_add), true);

        // Sizes the top spacer to the status-bar height, for example a 63 px status bar gives the
        // view a height of 63. The listener runs again whenever insets change.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.inset_top), (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewKt.updateLayoutParams(view, params -> {
                params.height = systemInsets.top;
                return kotlin.Unit.INSTANCE;
            });
            return insets;
        });

        // Pads left and right by whichever of the system-bar and display-cutout insets is larger
        // on each side, keeping top and bottom padding. For example, a system-bar left of 0 and a
        // cutout left of 80 give a left padding of 80. The same rule is repeated for the three
        // section containers below and for each tile in addMenuItem.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.inset_root), (view, insets) -> {
            Insets primary = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets secondary = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int left = Math.max(primary.left, secondary.left);
            int right = Math.max(primary.right, secondary.right);
            ViewKt.updatePadding(view, left, view.getPaddingTop(), right, view.getPaddingBottom());
            return insets;
        });
        // Only the bottom padding follows the system-bar inset, so the last content clears the
        // navigation bar. The cutout is not taken into account here.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.inset_bottom), (view, insets) -> {
            Insets primary = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewKt.updatePadding(view, view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), primary.bottom);
            return insets;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.printer_local), (view, insets) -> {
            Insets primary = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets secondary = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int left = Math.max(primary.left, secondary.left);
            int right = Math.max(primary.right, secondary.right);
            ViewKt.updatePadding(view, left, view.getPaddingTop(), right, view.getPaddingBottom());
            return insets;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.printer_private), (view, insets) -> {
            Insets primary = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets secondary = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int left = Math.max(primary.left, secondary.left);
            int right = Math.max(primary.right, secondary.right);
            ViewKt.updatePadding(view, left, view.getPaddingTop(), right, view.getPaddingBottom());
            return insets;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.printer_other), (view, insets) -> {
            Insets primary = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets secondary = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int left = Math.max(primary.left, secondary.left);
            int right = Math.max(primary.right, secondary.right);
            ViewKt.updatePadding(view, left, view.getPaddingTop(), right, view.getPaddingBottom());
            return insets;
        });

        // Both must be set before refreshTiles, which reads capabilities, and before any tap,
        // since runPrinterSearch and finishWithSession use printerManager.
        printerManager = ((App) getApplication()).getPrintService();
        capabilities = ((App) getApplication()).getPrintHand();

        // The notes view is optional in the layout, and when it is absent this step is skipped.
        // highlightSpans receives the formatted text, the "[b]" marker and a bold StyleSpan. Its
        // result is set as SPANNABLE text so the spans are kept.
        TextView notesText = (TextView) findViewById(R.id.printer_notes);
        if (null != notesText) {
            if (capabilities.isNotesEnabled()) {
                notesText.setText(getString(R.string.a_printer_notes, getString(R.string.a_printer_notes_inner)));
                notesText.setText(NetworkUtils.highlightSpans(notesText.getText(), "[b]", new StyleSpan(Typeface.BOLD)),
                        TextView.BufferType.SPANNABLE);
            } else {
                notesText.setVisibility(View.GONE);
            }
        }

        refreshTiles();
    }

    /**
     * Rebuilds the tiles after a configuration change the activity handles itself. Because
     * addMenuItem empties each container first, the tiles are replaced rather than doubled.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshTiles();
    }

    /**
     * Adds one tile per enabled capability and hides whole sections that would be empty. Sections
     * are only hidden here and never made visible again, so each later run can only keep or hide
     * them.
     */
    private void refreshTiles() {
        if (capabilities.isNetworkPrintingEnabled()) {
            addMenuItem(TAG_NETWORK, R.id.printer_wifi, R.drawable.icon_printer_network, R.string.i_add_wifi);
        }

        if (capabilities.isPrintHandClientEnabled()) {
            addMenuItem(TAG_PH_CLIENT, R.id.printer_ph_client, R.drawable.icon_printer_phclient, R.string.ash_printer_phclient);
        }

        if (capabilities.isBluetoothPrintingEnabled()) {
            addMenuItem(TAG_BLUETOOTH, R.id.printer_bluetooth, R.drawable.icon_printer_bluetooth, R.string.i_add_bluetooth);
        }

        if (capabilities.isWifiDirectPrintingEnabled()) {
            addMenuItem(TAG_WIFI_DIRECT, R.id.printer_wifi_direct, R.drawable.icon_printer_wifidirect, R.string.a_printer_wifi_direct);
        }

        if (capabilities.isUsbPrintingEnabled()) {
            addMenuItem(TAG_USB, R.id.printer_usb, R.drawable.icon_printer_usb, R.string.i_add_usb);
        }

        if (capabilities.isWindowsSharedEnabled()) {
            addMenuItem(TAG_SMB, R.id.printer_smb, R.drawable.icon_printer_windows, R.string.a_printer_smb);
        }

        if (capabilities.isPrintToFileEnabled()) {
            addMenuItem(TAG_PDF, R.id.printer_pdf, R.drawable.icon_printer_pdf, R.string.a_printer_pdf);
        }

        if (capabilities.isRemotePrintingEnabled()) {
            addMenuItem(TAG_BUSINESS, R.id.printer_business, R.drawable.icon_printer_business, R.string.a_printer_ph_business);
        }

        // The local section depends on these five flags only. The print-client and file tiles do
        // not count here, and the printer_other section is never hidden by this method.
        if (!capabilities.isNetworkPrintingEnabled() && !capabilities.isBluetoothPrintingEnabled() &&
                !capabilities.isWifiDirectPrintingEnabled() && !capabilities.isUsbPrintingEnabled() &&
                !capabilities.isWindowsSharedEnabled()) {
            findViewById(R.id.printer_local).setVisibility(View.GONE);
        }

        // The private section is shown only when isRemotePrintingEnabled() is true, matching
        // the business tile above.
        if (!capabilities.isRemotePrintingEnabled()) {
            findViewById(R.id.printer_private).setVisibility(View.GONE);
        }
    }

    /**
     * Tag values stored on each tile and compared in tileClickListener. They must stay distinct so
     * that a tap selects exactly one launcher.
     */
    private static final String TAG_BUSINESS = "business";
    private static final String TAG_PDF = "to_file";
    private static final String TAG_USB = "usb";
    private static final String TAG_BLUETOOTH = "bluetooth";
    private static final String TAG_WIFI_DIRECT = "wifidirect";
    private static final String TAG_SMB = "smb";
    private static final String TAG_PH_CLIENT = "ph_client";
    private static final String TAG_NETWORK = "wifi";

    /**
     * Replaces whatever the container holds with a single PrinterTile that carries the given tag
     * and shares tileClickListener. The layoutResId view must exist and be a ViewGroup, or the
     * cast or removeAllViews fails.
     */
    private void addMenuItem(String tag, int layoutResId, int iconResId, int labelResId) {
        ViewGroup container = (ViewGroup) findViewById(layoutResId);
        container.removeAllViews();

        PrinterTile tile = new PrinterTile(this, iconResId, this.getResources().getString(labelResId), "printer_dashboard");
        tile.setTag(tag);
        tile.setOnClickListener(tileClickListener);

        // Same left/right rule as the section containers, larger of system bars and cutout,
        // applied to the tile itself.
        ViewCompat.setOnApplyWindowInsetsListener(tile, (view, insets) -> {
            Insets primary = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets secondary = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int left = Math.max(primary.left, secondary.left);
            int right = Math.max(primary.right, secondary.right);
            ViewKt.updatePadding(view, left, view.getPaddingTop(), right, view.getPaddingBottom());
            return insets;
        });
        container.addView(tile);
    }

    /**
     * result is the synchronous Object from pdfLauncher, so this runs immediately with no driver
     * search. The driver group comes from a GenericFileService pack, and buildPdfSession turns it
     * into the session.
     */
    private void onPdfPicked(Object result) {
        if (null != result) {
            finishWithSession((driver) -> buildPdfSession(driver), DriverRegistry.wrapDriverPack(
                    new GenericFilePrinter.GenericFileService()).createDriverGroup("", ""));
        }
    }

    /**
     * Creates the job with kind 11, the single id "printer_pdf" and three empty strings, then
     * attaches the file connection.
     */
    private PrintSession buildPdfSession(RenderSource ph) {
        PrintSession session = ((App) getApplication()).getPrintService().createJob(11,
                Collections.singleton("printer_pdf"), "", "", "");
        setupFilePrinter(session, ph);
        return session;
    }

    /**
     * Uses empty parameters and a connection list holding only a PdfConnection before initialize
     * binds them to the driver.
     */
    public static void setupFilePrinter(PrintSession ph, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        List<Connection> connections = new ArrayList<>();
        connections.add(new PdfConnection());
        ph.initialize(params, connections, driver);
    }

    /**
     * No printer search is run for print-client printers. The driver group is built directly from
     * a FakeDriverFactory wrapping the pick, and a null pick (picker cancelled) does nothing.
     */
    private void onPrintClientPicked(PrinterClient.PrinterInfo2 pick) {
        if (null != pick) {
            finishWithSession((driver) -> buildPrintClientSession(pick, driver), DriverRegistry.wrapDriverPack(
                    new PrintHandClientDriver.FakeDriverFactory(pick)).createDriverGroup("", ""));
        }
    }

    private PrintSession buildPrintClientSession(PrinterClient.PrinterInfo2 pick, RenderSource ph) {
        PrintSession session = getSharedPrinterIds(((App) getApplication()).getPrintService(), pick);
        setupSharedPrinter(session, pick, ph);
        return session;
    }

    /**
     * Builds the single id as printer id, "@", then the host's service name. For example, id "42"
     * on service "office-pc" gives "42@office-pc". The title and host IP are passed on, and the
     * last field is empty.
     */
    public static PrintSession getSharedPrinterIds(PrinterManager localRef, PrinterClient.PrinterInfo2 printerInfo) {
        return localRef.createJob(5, Collections.singleton(printerInfo.getId() + "@" + printerInfo.getHost().getServiceName()),
                printerInfo.getTitle(), printerInfo.getHost().getIp(), "");
    }

    /**
     * Uses empty parameters and a single DiscoveredPrinterConnection.
     */
    public static void setupSharedPrinter(PrintSession ph, PrinterClient.PrinterInfo2 printerInfo, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        List<Connection> connections = new ArrayList<>();
        connections.add(new DiscoveredPrinterConnection());
        ph.initialize(params, connections, driver);
    }

    /**
     * Business printers also skip the search. The driver group comes from a BusinessDriverFactory
     * given the app info and the pick, and a null pick does nothing.
     */
    private void onBusinessPrinterPicked(PrinterService.PrinterInfo2 pick) {
        if (null != pick) {
            finishWithSession((driver) -> buildBusinessSession(pick, driver), DriverRegistry.wrapDriverPack(
                    new BusinessPrinterDriver.BusinessDriverFactory(((App) getApplication()).getAppInfo(), pick)).createDriverGroup("", ""));
        }
    }

    private PrintSession buildBusinessSession(PrinterService.PrinterInfo2 pick, RenderSource ph) {
        PrintSession session = createBusinessSession(((App) getApplication()).getPrintService(), pick);
        setupCloudServerPrinter(session, pick, ((App) getApplication()).getAppInfo(), ph);
        return session;
    }

    /**
     * Kind 8 job keyed by the printer id alone, with title and owner as the next two fields and an
     * empty last field.
     */
    public static PrintSession createBusinessSession(PrinterManager localRef, PrinterService.PrinterInfo2 printerInfo) {
        return localRef.createJob(8, Collections.singleton(printerInfo.getId()),
                printerInfo.getTitle(), printerInfo.getOwner(), "");
    }

    /**
     * Uses empty parameters and a single BusinessConnection.
     */
    public static void setupCloudServerPrinter(PrintSession ph, PrinterService.PrinterInfo2 printerInfo, PrinterService.ClientAppInfo clientAppInfo, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        List<Connection> connections = new ArrayList<>();
        connections.add(new BusinessConnection());
        ph.initialize(params, connections, driver);
    }

    /**
     * Copies the USB details into a PrintConfig for the "usb" search. Command set, URF, port name
     * and port settings are passed only from the pick, and the third and fifth arguments are fixed
     * as null and false.
     */
    private void onUsbPrinterPicked(PrinterRepository.PrinterInfo pick) {
        if (null != pick) {
            PrintConfig searchConfig = new PrintConfig(
                    pick.getModel(), pick.getName(), null, pick.getCommandSet(),
                    false, pick.isIpp(), pick.getUrf(), pick.getPortName(), pick.getPortSettings());
            runPrinterSearch("usb", (driver) -> buildUsbSession(pick, driver), searchConfig);
        }
    }

    private PrintSession buildUsbSession(PrinterRepository.PrinterInfo pick, RenderSource ph) {
        PrintSession session = getRepositoryPrinterIds(((App) getApplication()).getPrintService(), pick);
        setupRepositoryPrinter(session, pick, getApplicationContext(), ((App) getApplication()).getPrintHand(),
                ((App) getApplication()).getPrintService().getPreferences(), ph);
        return session;
    }

    /**
     * Composes the id as vendor_product_serial plus a protocol part. For example, vendor 1208,
     * product 4096, serial "X1" with IPP gives "1208_4096_X1._ipp._usb.local.", and without IPP
     * gives "1208_4096_X1._pdl-datastream._usb.local.". An empty name falls back to "USB Printer",
     * while getName() returning null would throw at isEmpty().
     */
    public static PrintSession getRepositoryPrinterIds(PrinterManager localRef, PrinterRepository.PrinterInfo printerInfo) {
        return localRef.createJob(4,
                Collections.singleton(printerInfo.getVendorId() + "_" + printerInfo.getProductId() + "_" + printerInfo.getSerialNumber() +
                        (printerInfo.isIpp() ? "._ipp" : "._pdl-datastream") + "._usb.local."),
                !printerInfo.getName().isEmpty() ? printerInfo.getName() : "USB Printer", String.valueOf(printerInfo.getVendorId()), printerInfo.getName());
    }

    /**
     * Puts each optional field into the parameter map only when it is non-null, so absent values
     * leave no key at all. Then exactly one connection is chosen: Star first, then USB IPP, else
     * plain USB.
     */
    public static void setupRepositoryPrinter(PrintSession ph, PrinterRepository.PrinterInfo printerInfo, Context context, PrinterSettings printerSettings, PrintPreferences preferences, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        if (printerInfo.getCommandSet() != null) {
            params.put("usb_CMD", printerInfo.getCommandSet());
        }
        if (printerInfo.getUrf() != null) {
            params.put("URF", printerInfo.getUrf());
        }
        if (printerInfo.getPortName() != null) {
            params.put("portName", printerInfo.getPortName());
        }
        if (printerInfo.getPortSettings() != null) {
            params.put("portSettings", printerInfo.getPortSettings());
        }
        List<Connection> connections = new ArrayList<>();
        // Both answers are read from printerSettings and preferences at each call rather than
        // copied now, so later setting changes reach the connection.
        UsbConnection.ConnectionPolicy connectionPolicy = new UsbConnection.ConnectionPolicy() {
            @Override
            public boolean isWifiEnabled() {
                return printerSettings.isWifiEnabled();
            }

            @Override
            public int getUsbDelay() {
                return preferences.getUsbDelay();
            }
        };
        // The Star check uses the session's serialNumber and displayName, which createJob has just
        // filled, so it takes precedence over the pick's IPP flag.
        if (PrinterDiscovery.isStarPrinter(ph.serialNumber, ph.displayName)) {
            connections.add(new StarMicronicsConnection());
        } else if (printerInfo.isIpp()) {
            connections.add(new UsbIppConnection(context, connectionPolicy, printerInfo));
        } else {
            connections.add(new UsbConnection(context, connectionPolicy, printerInfo));
        }
        ph.initialize(params, connections, driver);
    }

    /**
     * A Windows share supplies only model and name to the "windows_shared" search. Every other
     * PrintConfig field is null or false.
     */
    private void onWindowsSharedPicked(SharedPrinter pick) {
        if (null != pick) {
            PrintConfig searchConfig = new PrintConfig(
                    pick.getModel(), pick.getName(), null, null,
                    false, false, null, null, null);
            runPrinterSearch("windows_shared", (driver) -> buildWindowsSharedSession(pick, driver), searchConfig);
        }
    }

    private PrintSession buildWindowsSharedSession(SharedPrinter pick, RenderSource ph) {
        PrintSession session = createWindowsSharedSession(((App) getApplication()).getPrintService(), pick);
        setupCloudPrinter(session, pick, ((App) getApplication()).getWindowsAuth(), ph);
        return session;
    }

    public static PrintSession createWindowsSharedSession(PrinterManager localRef, SharedPrinter printerInfo) {
        String encodedShareName = "";
        // UTF-8 is a charset every Java platform must support, so the catch branch does not run in
        // practice.
        try {
            encodedShareName = URLEncoder.encode(printerInfo.getName(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return localRef.createJob(3, Collections.singleton("smb://" +
                        printerInfo.getHost() + "/" + encodedShareName + "/"), printerInfo.getName(),
                printerInfo.getHost(), printerInfo.getModel());
    }

    /**
     * Uses a single WindowsSharedConnection holding the share and the app's Windows credentials,
     * with empty parameters.
     */
    public static void setupCloudPrinter(PrintSession ph, SharedPrinter item, CredentialsProvider windowsCreds, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        List<Connection> connections = new ArrayList<>();
        connections.add(new WindowsSharedConnection(item, windowsCreds));
        ph.initialize(params, connections, driver);
    }

    /**
     * The device info fills the model slot of the search config, and port name and settings are
     * carried through for the "bluetooth" search.
     */
    private void onBluetoothPrinterPicked(PrinterConnector.PortSettings pick) {
        if (null != pick) {
            PrintConfig searchConfig = new PrintConfig(
                    pick.getDeviceInfo(), pick.getName(), null, null,
                    false, false, null, pick.getPortName(), pick.getPortSettings());
            runPrinterSearch("bluetooth", (driver) -> buildBluetoothSession(pick, driver), searchConfig);
        }
    }

    private PrintSession buildBluetoothSession(PrinterConnector.PortSettings pick, RenderSource ph) {
        PrintSession session = getBluetoothPrinterIds(((App) getApplication()).getPrintService(), pick);
        setupBluetoothPrinter(session, pick, getApplicationContext(), ph);
        return session;
    }

    /**
     * Kind 1 job keyed by the device name. For example, "PT-200" gives
     * "PT-200._pdl-datastream._bluetooth.local.". Address and device info fill the other fields.
     */
    public static PrintSession getBluetoothPrinterIds(PrinterManager localRef, PrinterConnector.PortSettings item) {
        return localRef.createJob(1, Collections.singleton(
                        item.getName() + "._pdl-datastream._bluetooth.local."), item.getName(), item.getAddress(),
                item.getDeviceInfo());
    }

    /**
     * Port name and settings enter the map only when non-null. A Star printer, judged from the
     * session's serialNumber and displayName, gets a StarMicronicsConnection, and every other
     * printer a ProgressReportingConnection.
     */
    public static void setupBluetoothPrinter(PrintSession ph, PrinterConnector.PortSettings item, Context context, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        if (item.getPortName() != null) {
            params.put("portName", item.getPortName());
        }
        if (item.getPortSettings() != null) {
            params.put("portSettings", item.getPortSettings());
        }
        List<Connection> connections = new ArrayList<>();
        if (PrinterDiscovery.isStarPrinter(ph.serialNumber, ph.displayName)) {
            connections.add(new StarMicronicsConnection());
        } else {
            connections.add(new ProgressReportingConnection(context, item));
        }
        ph.initialize(params, connections, driver);
    }

    /**
     * The peer label fills the model slot of the search config, alongside the peer name, for the
     * "wifi_direct" search.
     */
    private void onWifiDirectPrinterPicked(WifiDirectHelper.PeerInfo pick) {
        if (null != pick) {
            PrintConfig searchConfig = new PrintConfig(
                    pick.getLabel(), pick.getName(), null, null,
                    false, false, null, null, null);
            runPrinterSearch("wifi_direct", (driver) -> buildWifiDirectSession(pick, driver), searchConfig);
        }
    }

    private PrintSession buildWifiDirectSession(WifiDirectHelper.PeerInfo pick, RenderSource ph) {
        PrintSession session = getWifiDirectPrinterIds(((App) getApplication()).getPrintService(), pick);
        setupWifiDirectPrinter(session, pick, getApplicationContext(),
                ((App) getApplication()).getPrintService().getPreferences(), ph);
        return session;
    }

    /**
     * Kind 12 job keyed by the peer name. For example, "Lab-P" gives
     * "Lab-P._pdl-datastream._wifidirect.local.". Address and label fill the other fields.
     */
    public static PrintSession getWifiDirectPrinterIds(PrinterManager localRef, WifiDirectHelper.PeerInfo peerInfo) {
        return localRef.createJob(12,
                Collections.singleton(peerInfo.getName() + "._pdl-datastream._wifidirect.local."),
                peerInfo.getName(), peerInfo.getAddress(), peerInfo.getLabel());
    }

    /**
     * The timeout is passed as a method reference, so the connection reads getRawTimeout each time
     * it asks rather than a value fixed now.
     */
    public static void setupWifiDirectPrinter(PrintSession ph, WifiDirectHelper.PeerInfo peerInfo, Context context, PrintPreferences preferences, RenderSource driver) {
        Map<String, String> params = new HashMap<>();
        List<Connection> connections = new ArrayList<>();
        connections.add(new WifiDirectConnection(context, peerInfo, preferences::getRawTimeout));
        ph.initialize(params, connections, driver);
    }

    private void onNetworkPrinterPicked(printer.discovery.PrinterDiscovery.PrinterInfo2 pick) {
        if (null != pick) {
            // The fifth argument is true only when the instance name equals "t", ignoring case.
            // The sixth is true when a printer feature exists, or when protocol info exists and is
            // secure, because && binds tighter than ||. For example, no feature plus secure
            // protocol info gives true.
            PrintConfig searchConfig = new PrintConfig(pick.getModel(), pick.getName(),
                    pick.getFriendlyName(), pick.getSerial(),
                    "t".equalsIgnoreCase(pick.getInstanceName()), pick.getPrinterFeature() != null ||
                    pick.getProtocolInfo() != null && pick.getProtocolInfo().isSecure(),
                    pick.getDeviceId(), pick.getFirmwareVersion(), pick.getDriverVersion());
            runPrinterSearch("network", (driver) -> buildNetworkSession(pick, driver), searchConfig);
        }
    }

    private PrintSession buildNetworkSession(printer.discovery.PrinterDiscovery.PrinterInfo2 pick, RenderSource ph) {
        PrintSession session = getNetworkPrinterIds(((App) getApplication()).getPrintService(), pick);
        setupNetworkPrinter(session, pick, getApplicationContext(),
                ((App) getApplication()).getPrintService().getPreferences(), ph);
        return session;
    }

    /**
     * Collects one service name per discovery source and feature present on the printer. When no
     * source yields any name, it falls back to a Star "TCP:" name or timestamp-based names and
     * marks the job kind 6; otherwise the kind is 0.
     */
    public static PrintSession getNetworkPrinterIds(PrinterManager localRef, printer.discovery.PrinterDiscovery.PrinterInfo2 printerInfo) {
        // A set, so the same name produced twice collapses to one entry and the order of names
        // carries no meaning.
        Set<String> serviceNames = new HashSet<>();

        // The prefix is "bonjour_" plus server and service name, for example "bonjour_srv_Lab".
        // Each present feature then adds one suffixed name, and a printer with an IPP feature and
        // scan info gets both "._ipp" and "._pdl-datastream" entries.
        if (null != printerInfo.getIppSource()) {
            String serviceName = "bonjour_" + printerInfo.getIppSource().getServerName() +
                    "_" + printerInfo.getIppSource().getServiceName();
            if (printerInfo.getVendorInfo() != null) {
                serviceNames.add(serviceName + "._printer._tcp.local.");
            }
            if (printerInfo.getScanInfo() != null) {
                serviceNames.add(serviceName + "._pdl-datastream._tcp.local.");
            }
            if (printerInfo.getPrinterFeature() != null) {
                serviceNames.add(serviceName + "._ipp._tcp.local.");
            }
            if (printerInfo.getAltAddress() != null) {
                serviceNames.add(serviceName + "._canon-bjnp1._tcp.local.");
            }
        }

        // The alias is appended only when it is non-null and differs from the base name. For
        // example, base "HP" with alias "Office" gives "snmp_HP_Office", and alias "HP" or null
        // gives "snmp_HP". The BJNP suffix is not produced for this source.
        if (null != printerInfo.getMdnsSource()) {
            String baseName = printerInfo.getMdnsSource().getServiceName();
            String key = printerInfo.getMdnsSource().getAlias();
            String serviceName = "snmp_" + baseName;
            if (key != null && !key.equals(baseName)) {
                serviceName = serviceName + "_" + key;
            }
            if (printerInfo.getVendorInfo() != null) {
                serviceNames.add(serviceName + "._printer._tcp.local.");
            }
            if (printerInfo.getScanInfo() != null) {
                serviceNames.add(serviceName + "._pdl-datastream._tcp.local.");
            }
            if (printerInfo.getPrinterFeature() != null) {
                serviceNames.add(serviceName + "._ipp._tcp.local.");
            }
        }

        // Keeps the MAC from its seventh character on and pads it with six zeros. For example,
        // "001122AABBCC" gives "bjnp_AABBCC000000_MX._canon-bjnp1._tcp.local." for model "MX". A
        // MAC shorter than six characters makes substring throw.
        if (null != printerInfo.getLprSource()) {
            String idSuffix = printerInfo.getLprSource().getMac().substring(6) + "000000";
            serviceNames.add("bjnp_" + idSuffix + "_" + printerInfo.getModel() +
                    "._canon-bjnp1._tcp.local.");
        }

        // Splits the WSD name into model and name at the first matching separator, tried in this
        // order: trailing "(...)", trailing "[...]", " _", then " - ". Only the first matching
        // form is applied.
        if (null != printerInfo.getWsdSource()) {
            String name2 = printerInfo.getWsdSource().getName();
            String model2 = null;
            // For example, "Brother HL (Office)" gives model "Brother HL" and name "Office".
            // "Office (Brother HL)" splits the other way and is then swapped by the check below to
            // the same result.
            if (name2.contains("(") && name2.endsWith(")")) {
                int i = name2.indexOf("(");
                model2 = name2.substring(0, i).trim();
                name2 = name2.substring(i + 1, name2.length() - 1).trim();
            } else if (name2.contains("[") && name2.endsWith("]")) {
                int i = name2.indexOf("[");
                model2 = name2.substring(0, i).trim();
                name2 = name2.substring(i + 1, name2.length() - 1).trim();
            } else if (name2.contains(" _")) {
                int i = name2.indexOf(" _");
                model2 = name2.substring(0, i).trim();
                name2 = name2.substring(i + 2).trim();
            } else if (name2.contains(" - ")) {
                int i = name2.indexOf(" - ");
                model2 = name2.substring(0, i).trim();
                name2 = name2.substring(i + 3).trim();
            }
            // A single-word prefix with a multi-word remainder means the parts are the other way round
            if (model2 != null && !model2.contains(" ") && name2.contains(" ")) {
                String temp = model2;
                model2 = name2;
                name2 = temp;
            }
            // When no separator matched, model2 stays null and the printer's own model is used.
            // For example, name "Office" with model "Brother HL" gives "wprt_Office_Brother
            // HL._wprt._tcp.local.".
            serviceNames.add("wprt_" + name2 + "_" + (model2 != null ? model2 : printerInfo.getModel()) + "._wprt._tcp.local.");
        }

        // Joins vendor, model and serial with underscores and then another underscore before the
        // protocol part. For example, "V", "M", "S" with IPP gives "V_M_S_._ipp._tpl.local.".
        if (null != printerInfo.getRawSource()) {
            serviceNames.add(printerInfo.getRawSource().getVendor() + "_" + printerInfo.getRawSource().getModel() + "_" +
                    printerInfo.getRawSource().getSerialNumber() + "_" +
                    (printerInfo.getRawSource().isIpp() ? "._ipp" : "._pdl-datastream") +
                    "._tpl.local.");
        }

        int connectionKind;
        if (serviceNames.isEmpty()) {
            if (PrinterDiscovery.isStarPrinter(printerInfo.getName(), printerInfo.getModel())) {
                serviceNames.add("TCP:" + printerInfo.getCommunicateAddress() + "_" + printerInfo.getName());
            } else {
                // The id is the current time in milliseconds as text, so it differs between runs.
                // If none of the five features is present, serviceNames stays empty even in this
                // branch.
                String id = System.currentTimeMillis() + "";
                if (printerInfo.getVendorInfo() != null) {
                    serviceNames.add(id + "._printer._tcp.local.");
                }
                if (printerInfo.getScanInfo() != null) {
                    serviceNames.add(id + "._pdl-datastream._tcp.local.");
                }
                if (printerInfo.getPrinterFeature() != null) {
                    serviceNames.add(id + "._ipp._tcp.local.");
                }
                if (printerInfo.getAltAddress() != null) {
                    serviceNames.add(id + "._canon-bjnp1._tcp.local.");
                }
                if (printerInfo.getPortInfo() != null) {
                    serviceNames.add(id + "._wprt._tcp.local.");
                }
            }
            // Kind 6 marks a session keyed by a fallback name. setupNetworkPrinter relies on
            // this value to fill in protocol and URI.
            connectionKind = 6;
        } else {
            connectionKind = 0;
        }
        return localRef.createJob(connectionKind, serviceNames,
                printerInfo.getName(), printerInfo.getHost(), printerInfo.getModel());
    }

    /**
     * Fills the parameter map from the discovery fields, builds a connection per protocol the
     * printer advertised, initializes the session, and for kind-6 sessions derives protocol and
     * URI from the first connection.
     */
    public static void setupNetworkPrinter(
            PrintSession ph, printer.discovery.PrinterDiscovery.PrinterInfo2 printerInfo,
            Context context, PrintPreferences preferences,
            RenderSource driver
    ) {
        // Each key is written only when its source field is non-null, so initialize never sees
        // null values in the map.
        Map<String, String> params = new HashMap<>();
        if (printerInfo.getSerial() != null) {
            params.put("usb_CMD", printerInfo.getSerial());
        }
        if (printerInfo.getDeviceId() != null) {
            params.put("URF", printerInfo.getDeviceId());
        }
        if (printerInfo.getFriendlyName() != null) {
            params.put("pdl", printerInfo.getFriendlyName());
        }
        if (printerInfo.getInstanceName() != null) {
            params.put("Color", printerInfo.getInstanceName());
        }
        if (printerInfo.getFirmwareVersion() != null) {
            params.put("portName", printerInfo.getFirmwareVersion());
        }
        if (printerInfo.getDriverVersion() != null) {
            params.put("portSettings", printerInfo.getDriverVersion());
        }
        List<Connection> connections = new ArrayList<>();
        // For a Star printer only the StarMicronicsConnection is added and the per-protocol
        // connections below are skipped entirely.
        if (PrinterDiscovery.isStarPrinter(ph.serialNumber, ph.displayName)) {
            connections.add(new StarMicronicsConnection());
        } else {
            // Each present feature adds its own connection independently, so one printer can end
            // up with several, up to all six.
            if (printerInfo.getAltAddress() != null) {
                connections.add(new ReusableConnection(
                        printerInfo.getCommunicateAddress(),
                        printerInfo.getAltAddress(),
                        preferences.bjnpTimeoutProvider
                ));
            }
            if (printerInfo.getScanInfo() != null) {
                connections.add(new SocketConnection(
                        printerInfo.getCommunicateAddress(),
                        printerInfo.getScanInfo(),
                        preferences.rawTimeoutProvider
                ));
            }
            if (printerInfo.getPrinterFeature() != null) {
                connections.add(new IppConnection(
                        printerInfo.getCommunicateAddress(),
                        printerInfo.getHost(),
                        printerInfo.getPrinterFeature(),
                        preferences.ippTimeoutProvider,
                        context.getExternalCacheDir(),
                        context
                ));
            }
            if (printerInfo.getVendorInfo() != null) {
                connections.add(new LpdConnection(
                        printerInfo.getCommunicateAddress(),
                        printerInfo.getVendorInfo(),
                        preferences.lpdTimeoutProvider
                ));
            }
            if (printerInfo.getPortInfo() != null) {
                connections.add(new WprtConnection(
                        printerInfo.getCommunicateAddress(),
                        printerInfo.getPortInfo(),
                        preferences.wprtTimeoutProvider,
                        context.getExternalCacheDir()
                ));
            }
            if (printerInfo.getProtocolInfo() != null) {
                // Secure protocol info selects SecureNetworkConnection, otherwise TplConnection.
                // Both share the same arguments, including a getTplTimeout reference read on
                // demand.
                connections.add(printerInfo.getProtocolInfo().isSecure() ?
                        new SecureNetworkConnection(printerInfo.getCommunicateAddress(), printerInfo.getProtocolInfo(), preferences::getTplTimeout, context) :
                        new TplConnection(printerInfo.getCommunicateAddress(), printerInfo.getProtocolInfo(), preferences::getTplTimeout, context));
            }
        }
        ph.initialize(params, connections, driver);
        // Only sessions created with connection kind 6 get a protocol and URI here. Kind 6 is
        // chosen in getNetworkPrinterIds when no service name could be derived, and the first
        // connection in the list supplies both. The list order below (BJNP, RAW, IPP, LPD, WPRT,
        // then TPL) therefore decides which protocol wins. A protocol not named in the switch
        // leaves the URI empty.
        if (ph.connectionType == 6 && !connections.isEmpty()) {
            Connection connection = connections.get(0);
            String uri = "";
            switch (connection.protocol) {
                case "IPP": {
                    IppConnection connection2 = (IppConnection) connection;
                    uri = "ipp://" + connection2.host + ":" + connection2.printerFeature.getPort() + "/" + connection2.printerFeature.getPath();
                    break;
                }
                case "LPD": {
                    LpdConnection connection2 = (LpdConnection) connection;
                    uri = "lpd://" + connection2.host + ":" + connection2.vendorInfo.getPort() + "/" + connection2.vendorInfo.getPath();
                    break;
                }
                case "RAW": {
                    SocketConnection connection2 = (SocketConnection) connection;
                    uri = "raw://" + connection2.host + ":" + connection2.scanInfo.getPort();
                    break;
                }
                case "BJNP": {
                    ReusableConnection connection2 = (ReusableConnection) connection;
                    uri = "bjnp://" + connection2.host + ":" + connection2.altAddress.getPort();
                    break;
                }
                case "WPRT": {
                    WprtConnection connection2 = (WprtConnection) connection;
                    uri = "wprt://" + connection2.host + ":" + connection2.portInfo.getPort() + "/" + connection2.portInfo.getPath();
                    break;
                }
            }
            // The protocol name goes through setJobName and the built URI through setUserName.
            ph.setJobName(connection.protocol);
            ph.setUserName(uri);
        }
    }

    /**
     * A null result (DriversActivity closed with nothing chosen) leaves the screen open.
     * pendingCallback is cleared in either case, so a later driver result cannot reuse an old
     * factory.
     */
    private void onDriverChosen(RenderSource result) {
        if (null != result) {
            SessionFactory callback = pendingCallback;
            if (null != callback) {
                finishWithSession(callback, result);
            }
        }
        pendingCallback = null;
    }

    /**
     * A fresh UUID ties this search's progress indicator to the matching hideProgress in
     * onSearchResult, so overlapping searches hide only their own indicator. An exception from the
     * search call is recorded through AnalyticsLogger and not rethrown.
     */
    private void runPrinterSearch(String connectionType, SessionFactory callback, PrintConfig request) {
        try {
            String operationId = UUID.randomUUID().toString();
            showProgress(operationId, this.getString(R.string.a_progress_searching));
            printerManager.searchPrinters(connectionType, request, (kinds) -> this.onSearchResult(operationId, callback, request, kinds));
        } catch (Exception ex) {
            AnalyticsLogger.recordException(ex);
        }
    }

    /**
     * The progress indicator is hidden first in every case. Dialogs and finishing are skipped once
     * the activity is finishing or destroyed, since the search may complete after the user has
     * left.
     */
    private void onSearchResult(String operationId, SessionFactory callback, PrintConfig request, List kinds) {
        hideProgress(operationId);
        if (!isFinishing() && !isDestroyed()) {
            // Only the first entry counts. Each entry is expected to be a kotlin.Pair of a
            // RenderSource and its DriverType, and an empty list means no driver was found.
            kotlin.Pair firstKind = !kinds.isEmpty() ? (kotlin.Pair) kinds.get(0) : null;
            if (null == firstKind) {
                showNoDriverDialog(callback, request);
                return;
            }
            // A generic first match leads to three outcomes. If isAvailableInBuild is false, the
            // no-driver prompt is shown. If isStapleAllowed is false, the generic driver is used
            // at once. Otherwise the user may accept it or pick another. Any non-generic match is
            // used without asking.
            if (firstKind.getSecond() == DriverType.GENERIC) {
                if (!capabilities.isAvailableInBuild()) {
                    showNoDriverDialog(callback, request);
                } else if (!capabilities.isStapleAllowed()) {
                    finishWithSession(callback, (RenderSource) firstKind.getFirst());
                } else {
                    showDriverChoiceDialog(callback, request, (RenderSource) firstKind.getFirst());
                }
            } else {
                finishWithSession(callback, (RenderSource) firstKind.getFirst());
            }
        }
    }

    /**
     * Non-cancelable prompt. The positive button opens DriversActivity with the search's
     * PrintConfig, and Cancel only dismisses the dialog, leaving this screen open.
     */
    private void showNoDriverDialog(SessionFactory callback, PrintConfig request) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.a_print_no_driver)
                .setPositiveButton(R.string.a_printer_btn_drivers, (dialog, which) -> onPromptConfirm(callback, request, dialog, which))
                .setNegativeButton(R.string.a_printer_btn_cancel, null)
                .show();
    }

    /**
     * Yes finishes with the generic driver found, the neutral button opens DriversActivity, and
     * Cancel dismisses. setCancelable(false) keeps back presses and outside taps from closing it.
     */
    private void showDriverChoiceDialog(SessionFactory callback, PrintConfig request, RenderSource ph) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.a_print_other_driver)
                .setPositiveButton(R.string.a_main_btn_yes, (dialog, which) -> onPromptUseDefault(callback, ph, dialog, which))
                .setNeutralButton(R.string.a_printer_btn_drivers, (dialog, which) -> onPromptOpenDrivers(callback, request, dialog, which))
                .setNegativeButton(R.string.a_printer_btn_cancel, null)
                .show();
    }

    /**
     * The factory must be stored before launching, because onDriverChosen reads pendingCallback
     * when the result arrives.
     */
    private void awaitDriverSelection(SessionFactory callback, PrintConfig request) {
        pendingCallback = callback;
        driversLauncher.launch(request);
    }

    /**
     * The session has to exist before it becomes the default printer and before its connection
     * type is logged. finish() then closes the screen in every case, so this is the single exit on
     * success.
     */
    private void finishWithSession(SessionFactory callback, RenderSource ph) {
        PrintSession session = callback.create(ph);
        printerManager.setDefaultPrinter(session);

        AnalyticsLogger.logPrinterAdd(this, session.describeConnectionType());

        finish();
    }

    /**
     * Ignores dialog and which. It has the same effect as onPromptOpenDrivers: both send the user
     * to DriversActivity with the same factory and config.
     */
    private void onPromptConfirm(SessionFactory callback, PrintConfig request, DialogInterface dialog, int which) {
        awaitDriverSelection(callback, request);
    }

    /**
     * Accepts the generic driver offered in showDriverChoiceDialog.
     */
    private void onPromptUseDefault(SessionFactory callback, RenderSource ph, DialogInterface dialog, int which) {
        finishWithSession(callback, ph);
    }

    private void onPromptOpenDrivers(SessionFactory callback, PrintConfig request, DialogInterface dialog, int which) {
        awaitDriverSelection(callback, request);
    }
}
