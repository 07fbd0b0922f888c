/*
 * Shows the printers, or for the scanner Wi-Fi type only SANE devices, that a background search
 * finds over Wi-Fi, Bluetooth, Wi-Fi Direct or USB, and connects the one the user taps.
 * onCreateView picks the search type from getType2, fills the list from results the static
 * PrinterSearch already holds and calls startSearch, which runs ensureConnectivity before it
 * creates or restarts a search. The search reports back through the private Handler: code 0
 * replaces the list, 1 clears it, 2 marks the end and 3 carries a Result, while updateScanStatus
 * and updateListVisibility redraw from printerSearch.state and the list size. Tapping a row
 * repeats the connectivity checks, then connectPrinter asks the PrintersManager for driver info
 * and connects with the first transport and driver. When the SANE libraries fail to load, onResume
 * opens a backend chooser, and onActivityResult installs the chosen backends on an AsyncTask
 * before scanning.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import logging.ErrorLogger;
import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetup;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.ui.wizard.FragmentWizardWiFiDirect;
import com.torrofen.printhand.util.CarrierUtils;
import com.torrofen.printhand.util.DeviceUtils;
import app.ui.NetworkUtils;
import com.torrofen.printhandutils.SettingsLauncher;
import com.torrofen.printhandutils.WifiDirectUtils;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.library.PrinterDriverRegistry;
import com.torrofen.printservice.core.scan.SaneNative;

import util.PrinterProgressCallback;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Uses activity, listView, adapter, printers, callback and wizardMode, which are not declared here
 * and are assigned in onCreateView; the handler messages and click callbacks rely on them having
 * been set there.
 */
public class FragmentPrinterDetailsNearbyJio extends FragmentPrinterDetails {

    /**
     * Passed to the backend chooser as its target request code; onActivityResult reads the chosen
     * backends only when this code comes back.
     */
    private static final int REQUEST_CODE_INSTALL_DRIVERS = 1;
    /**
     * Set in onCreateView when a scanner search finds the SANE libraries not loaded. onResume
     * resets it before adding the chooser dialog, so a second resume does not add the dialog
     * again.
     */
    boolean scanDriversNeeded = false;
    /** Set while a Wi-Fi Direct printer waits for Wi-Fi Direct to be turned on. */
    boolean wifiDirectPending = false;

    /** One step of a scan backend install: a backend starting (its title as message) or a percent done. */
    static class InstallProgress {
        /**
         * showProgress reads percent only when message is null; a non-null message marks the start
         * of a backend and the percent is then ignored.
         */
        final int percent;
        final String message;

        /**
         * Only percent and message are kept; the owner argument is not stored.
         */
        InstallProgress(Fragment owner, int percent, String message) {
            this.percent = percent;
            this.message = message;
        }
    }

    /**
     * Kept so the delayed wizard scroll runnables can look up the list after onCreateView has
     * returned.
     */
    private View rootView;
    /**
     * Visible while the search state is 1. updateListVisibility also reads its visibility, so the
     * empty text stays hidden while it shows.
     */
    private View scanningView;
    private View emptyView;
    private TextView scanningText;
    private Button manualSetupButton;
    /**
     * The reload button in wizard mode and the scan button otherwise. It is disabled while a
     * search runs and while scan backends are missing.
     */
    private Button actionButton;
    /**
     * Static, so one search and its results outlive this fragment and are shared by every
     * instance. onCreateView points it at the PrinterSearch held for the current type, which may
     * be null; startSearch creates one when it is.
     */
    private static PrinterSearch printerSearch;

    /**
     * SCANWIFI uses the same Wi-Fi search as WIFI but keeps only SANE devices from its results.
     */
    private enum Nearby { WIFI, BLUETOOTH, WIFIDIRECT, USB, SCANWIFI }
    private Nearby searchType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Without a parent container nothing is inflated, and neither the views nor the search are
        // set up.
        if (container == null) {
            return null;
        }
        
        activity = ((HostActivity) getActivity());

        rootView = inflater.inflate(R.layout.fragment_printer_details_nearby, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        manualSetupButton = (Button) rootView.findViewById(R.id.button_manual_setup);
        wizardMode = isWizard();
        String searchTypeName = getType2();
        // "business" maps to the Wi-Fi search as well. Any name not matched below, including null,
        // falls through to USB.
        if ("wifi".equals(searchTypeName) || "business".equals(searchTypeName)) {
            searchType = Nearby.WIFI;
            // The manual setup button is offered only for the Wi-Fi printer search, and not on
            // OEM, carrier or safe-search builds.
            if (!(CarrierUtils.isOemBuild() || CarrierUtils.isCarrierBuild() || CarrierUtils.useSafeSearch())) {
                manualSetupButton.setVisibility(View.VISIBLE);
            }
        } else if ("scanwifi".equals(searchTypeName)) {
            searchType = Nearby.SCANWIFI;
        } else if ("bluetooth".equals(searchTypeName)) {
            searchType = Nearby.BLUETOOTH;
        } else if ("wifidirect".equals(searchTypeName)) {
            searchType = Nearby.WIFIDIRECT;
        } else {
            searchType = Nearby.USB;
        }
        // Wizard mode hides the top panel and shows the bottom one, whose reload button becomes
        // the action button; otherwise the scan button is labelled for the search type.
        if (wizardMode) {
            actionButton = (Button) rootView.findViewById(R.id.button_reload);
            rootView.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            actionButton = (Button) rootView.findViewById(R.id.button_scan);
            String text = "";
            switch (searchType) {
                case WIFI:
                    text = getResources().getString(R.string.label_scan_wifi);
                    break;                    
                case BLUETOOTH:
                    text = getResources().getString(R.string.label_scan_bluetooth);
                    break;
                case WIFIDIRECT:
                    text = getResources().getString(R.string.label_scan_wifidirect);
                    break;
                case USB:
                    text = getResources().getString(R.string.label_scan_usb);
                    break;
                case SCANWIFI:
                    text = getResources().getString(R.string.label_scan_wifi_scanners);
                    break;
            }
            actionButton.setText(text);
        }
        // A press always forces the search, so a finished search is started again, not just
        // reattached (see startSearch).
        actionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startScan(true);
            }
        });
        
        manualSetupButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new DialogFragmentPrinterManualSetup().show(getChildFragmentManager(), "DialogFragmentPrinterManualSetup");
            }
        });
        
        // Both Wi-Fi types share one search object, so a scanner screen can reuse printers that a
        // printer screen already found and filter them.
        switch (searchType) {
            case WIFI:
            case SCANWIFI:
                printerSearch = PrinterSearch.wifiSearch;
                break;
            case BLUETOOTH:
                printerSearch = PrinterSearch.bluetoothSearch;
                break;
            case WIFIDIRECT:
                printerSearch = PrinterSearch.wifiDirectSearch;
                break;
            case USB:
                printerSearch = PrinterSearch.usbSearch;
                break;
        }
        scanningView = rootView.findViewById(R.id.scanning);
        scanningText = (TextView) rootView.findViewById(R.id.scanning_text);
        emptyView = rootView.findViewById(R.id.text_empty);
        // librariesLoaded reflects only initSane's result. If loading the registry or initSane
        // throws, it stays false and a scanner screen asks for backends.
        boolean librariesLoaded = false;
        try {
            PrinterDriverRegistry registry = PrinterDriverRegistry
                    .loadDefault(PrintHand.getContext());
            librariesLoaded = ((App) requireContext().getApplicationContext()).getPrintersManager().initSane();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.report(e);
        }
        // Connection progress from connectPrinter goes to messageHandler, not to the search
        // handler at the bottom of this class.
        callback = new PrinterProgressCallback(messageHandler);
        // The list is filled and the scan started only on a fresh creation. On recreation, the
        // static search keeps running without reporting to this screen.
        if (savedInstanceState == null) {
            // filling printers list
            printers = new ArrayList<Printer>();
            // The list starts from any results the existing search already holds, so reopening the
            // screen shows earlier finds before a new scan reports.
            if (printerSearch != null) {
                // Only SANE devices are copied. For example, of five stored Wi-Fi results with two
                // SANE scanners, the list starts with those two.
                if (searchType == Nearby.SCANWIFI) {
                    List<Printer> temp = new ArrayList<Printer>();
                    for (PrinterBase p : printerSearch.getPrinters()) {
                        if (((Printer) p).isSaneDevice()) {
                            temp.add((Printer) p);
                        }
                    }
                    if (temp.size() > 0) {
                        printers.addAll(temp);
                    }
                } else {
                    // A Wi-Fi Direct list starts empty, matching onPause, which clears it each
                    // time the screen leaves.
                    if (searchType != Nearby.WIFIDIRECT) {
                        printers.addAll(printerSearch.getPrinters());
                    }
                }
            }
            adapter = new PrinterListAdapter(activity, printers);
            listView.setAdapter(adapter);
            // A scanner search cannot run without the SANE libraries, so the button is disabled
            // and onResume shows the backend chooser instead of scanning.
            if (searchType == Nearby.SCANWIFI) {
                try {
                    // Handle a case when remote libraries aren't installed or updated yet.
                    if (!librariesLoaded) {
                        scanDriversNeeded = true;
                        actionButton.setEnabled(false);
                    } else {
                        scanDriversNeeded = false;
                        // force equals wizardMode. Outside the wizard a finished search is left
                        // alone and only a running one is reattached; in the wizard a finished one
                        // is restarted.
                        startScan(wizardMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                startScan(wizardMode);
            }
            if (wizardMode) {
                // Code 9999 only scrolls the list to its end, 100 ms later, in wizard mode.
                handler.sendEmptyMessage(9999);
            }
        }
        
        return rootView;
    }
    
    /**
     * Returns true only when the medium for the search type is ready; otherwise it shows a dialog
     * and returns false. For the Wi-Fi types, with neither Wi-Fi nor mobile data but an Ethernet
     * network, it may start the search itself through startSearch(force, true) and still return
     * false, so the caller does not start it twice. USB has no case here and always passes.
     */
    private boolean ensureConnectivity(boolean showEthernetDialog, final boolean force) {
        switch (searchType) {
            case WIFIDIRECT:
                // Wi-Fi Direct fails only when the device does not support it; the dialog's OK
                // opens the Wi-Fi settings chooser.
                if (!WifiDirectUtils.isSupported()) {
                    InstallDriverDialogBuilder wifiDialog = new InstallDriverDialogBuilder(activity,
                            getResources().getString(R.string.label_wifidirect_required),
                            R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(Intent.createChooser(new Intent(
                                            android.provider.Settings.ACTION_WIFI_SETTINGS),
                                            getResources().getString(
                                                    R.string.error_open_wifi_settings)));
                                }
                            }, R.string.button_cancel);
                    wifiDialog.show();
                    return false;
                }
                break;
            case BLUETOOTH:
                // Bluetooth counts as ready only when a default adapter exists and is enabled.
                if (!(android.bluetooth.BluetoothAdapter.getDefaultAdapter() != null && android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled())) {
                    // For the "enginasion" brand, OK just dismisses the dialog and no settings
                    // chooser is offered.
                    if (PrintHand.getBrand().equals("enginasion")) {
                        InstallDriverDialogBuilder enginasionBluetoothDialog = new InstallDriverDialogBuilder(
                                activity,
                                getResources().getString(R.string.label_bluetooth_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }, 0);
                        enginasionBluetoothDialog.show();
                    } else {
                        InstallDriverDialogBuilder bluetoothDialog = new InstallDriverDialogBuilder(activity,
                                getResources().getString(R.string.label_bluetooth_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(Intent.createChooser(new Intent(
                                                android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
                                                getResources().getString(
                                                        R.string.error_open_bluetooth_settings)));
                                    }
                                }, R.string.button_cancel);
                        bluetoothDialog.show();
                    }
                    return false;
                }
                break;
            case WIFI:
            case SCANWIFI:
                // Mobile data also counts as connected, so the Wi-Fi dialogs appear only when
                // neither network is up.
                if (!(NetworkUtils.isWifiConnected(activity)
                        || NetworkUtils.isMobileConnected(activity))) {
                    if (showEthernetDialog && NetworkUtils.hasEthernetNetwork(activity)) {
                        // When Ethernet is preferred, the search starts at once with no dialog,
                        // with checked true so it is not checked again.
                        if (CarrierUtils.isEthernetPreferred()) {
                            startSearch(force, true);
                            return false;
                        } else {
                            // OK opens the wireless settings, "scan anyway" starts the search with
                            // checks skipped, and the don't-show-again callback also starts it.
                            // The dialog cannot be cancelled by tapping outside it.
                            new InstallDriverDialogBuilder(
                                    activity,
                                    getResources().getString(
                                            R.string.label_ethernet_enabled_wifi_required),
                                    R.string.button_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SettingsLauncher.openWirelessSettings(activity, 0);
                                        }
                                    }, R.string.button_cancel)
                                            .addDontShowAgain(getResources().getString(
                                                    R.string.label_check_dontshow)
                                                    + ", "
                                                    + getResources()
                                                            .getString(R.string.button_scan_anyway)
                                                            .toLowerCase(),
                                                    "dont_show_ethernet_check_dialog",
                                                    new InstallDriverDialogBuilder.MessageDialogCallback() {
                                                        @Override
                                                        public void onConfirm() {
                                                            startSearch(force, true);
                                                        }
                                                    })
                                            .setCancelable(false)
                                            .setNeutralButton(R.string.button_scan_anyway,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                int id) {
                                                            startSearch(force, true);
                                                            dialog.cancel();
                                                        };
                                                    })
                                            .show();
                        }
                        return false;
                    }
                    // No Wi-Fi, mobile or Ethernet network: only the plain Wi-Fi-required dialog
                    // is shown.
                    InstallDriverDialogBuilder wifiDialog = new InstallDriverDialogBuilder(activity,
                            getResources().getString(R.string.label_wifi_required),
                            R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SettingsLauncher.openWirelessSettings(activity, 0);
                                }
                            }, R.string.button_cancel);
                    wifiDialog.show();
                    return false;
                }
                break;
        }
        return true;
    }
    
    @Override
    public void onPause() {
        // Wi-Fi Direct results are cleared each time the screen pauses, so on return the list
        // stays empty until the search reports again.
        if (searchType == Nearby.WIFIDIRECT) {
            clearPrinters();
            adapter.notifyDataSetChanged();
            scanningText.setText("");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The static search outlives this screen; a later screen points it at its own handler.
        PrinterSearch.releaseHandler(handler);
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Called with searching false, so an empty list shows the empty text unless the scanning
        // view is still visible.
        updateListVisibility(false);

        // The flag is cleared before the dialog is added, so the chooser is shown once per flag
        // set.
        if (scanDriversNeeded) {
            clearPrinters();
            scanDriversNeeded = false;
            DialogFragmentChooseScanDrivers driversDlg = DialogFragmentChooseScanDrivers.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The target fragment makes the chooser's result come back to onActivityResult with
            // REQUEST_CODE_INSTALL_DRIVERS.
            driversDlg.setTargetFragment(this, REQUEST_CODE_INSTALL_DRIVERS);
            ft.add(driversDlg, "scanDriverDialog");
            ft.commit();
        }

        // Retries the connection with the printer, config and transport kept in ActivityPrinter's
        // static fields, passing true this time. The pending flag is cleared first, so if Wi-Fi
        // Direct is still off, nothing is retried later.
        if (searchType == Nearby.WIFIDIRECT && wifiDirectPending) {
            wifiDirectPending = false;
            if (WifiDirectUtils.isEnabled(activity)) {
                ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter,
                        ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, true,
                        callback);
            }
        }
    }
    
    /**
     * Redraws the status line from printerSearch.state and the current list size. For example,
     * state 2 with three printers enables the action button, hides the scanning view and formats
     * label_printers_found with 3.
     */
    private void updateScanStatus() {
        if (printerSearch == null) {
            return;
        }
        // Messages can arrive after the fragment is detached, when getResources could no longer
        // reach a context.
        if (!isAdded()) {
            return;
        }
        int printersSize = printers != null ? printers.size() : 0;
        // search state: 1 while running, 2 when done
        switch (printerSearch.state) {
            // State 0 updates only the text and leaves the button and scanning view as they are.
            // Any state other than 0, 1 or 2 changes nothing.
            case 0:
                scanningText.setText(String.format(getResources()
                        .getString(R.string.label_printers_found), printersSize));
                break;
            case 1:
                try {
                    // Disallow scans from actionButton temporarily
                    actionButton.setEnabled(false);
                    scanningView.setVisibility(View.VISIBLE);
                    scanningText.setText(String.format(getResources()
                            .getString(R.string.label_scanning), printersSize));
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.report(e);
                    return;
                }
                break;
            case 2:
                try {
                    // Allow scans from actionButton again
                    actionButton.setEnabled(true);
                    scanningView.setVisibility(View.GONE);
                    scanningText.setText(String.format(getResources().getString(
                            R.string.label_printers_found), printersSize));
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.report(e);
                    return;
                }
                break;
        }
    }
    
    private void startScan(boolean force) {
        startSearch(force, false);
    }

    /**
     * Every type follows the same three cases. With no search object, connectivity is checked
     * unless checked is set, then a search bound to handler is created and started. At state 1 the
     * handler is only rebound. Otherwise, only when force is set, connectivity is checked again
     * and the search is rebound and started again. checked is true only when ensureConnectivity
     * has already let the search go ahead through Ethernet.
     */
    private void startSearch(boolean force, boolean checked) {
        // a running search (state 1) only gets the handler again
        switch (searchType) {
            case WIFI:
            case SCANWIFI:
                if (printerSearch == null) {
                    if (!(checked || ensureConnectivity(true, force))) {
                        break;
                    }
                    printerSearch = PrinterSearch.createWifiSearch(handler);
                    // Safe-search builds use the separate safe Wi-Fi start in both the create and
                    // the restart path.
                    if (CarrierUtils.useSafeSearch()) {
                        printerSearch.startWifiSafe(requireContext());
                    } else {
                        printerSearch.startWifi(requireContext());
                    }
                } else if (printerSearch.state == 1) {
                    printerSearch.start(handler);
                } else if (force) {
                    // For example, a scan-button press after a search has finished arrives here
                    // with force true and checked false, so connectivity is checked again before
                    // the restart.
                    if (checked || ensureConnectivity(true, force)) {
                        printerSearch.start(handler);
                        if (CarrierUtils.useSafeSearch()) {
                            printerSearch.startWifiSafe(requireContext());
                        } else {
                            printerSearch.startWifi(requireContext());
                        }
                    }
                }
                break;
            case BLUETOOTH:
                if (printerSearch == null) {
                    if (!(checked || ensureConnectivity(true, force))) {
                        break;
                    }
                    printerSearch = PrinterSearch.createBluetoothSearch(handler);
                    printerSearch.startBluetooth(requireContext());
                } else if (printerSearch.state == 1) {
                    printerSearch.start(handler);
                } else if (force) {
                    if (checked || ensureConnectivity(true, force)) {
                        printerSearch.start(handler);
                        printerSearch.startBluetooth(requireContext());
                    }
                }
                break;
            case WIFIDIRECT:
                if (printerSearch == null) {
                    if (!(checked || ensureConnectivity(true, force))) {
                        break;
                    }
                    printerSearch = PrinterSearch.createWifiDirectSearch(handler);
                    printerSearch.startWifiDirect(requireContext());
                } else if (printerSearch.state == 1) {
                    printerSearch.start(handler);
                } else if (force) {
                    if (checked || ensureConnectivity(true, force)) {
                        printerSearch.start(handler);
                        printerSearch.startWifiDirect(requireContext());
                    }
                }
                break;
            case USB:
                // USB skips ensureConnectivity, so checked has no effect for this type.
                if (printerSearch == null) {
                    printerSearch = PrinterSearch.createUsbSearch(handler);
                    printerSearch.startUsb(requireContext());
                } else if (printerSearch.state == 1) {
                    printerSearch.start(handler);
                } else if (force) {
                    printerSearch.start(handler);
                    printerSearch.startUsb(requireContext());
                }
        }
    }
    
    /**
     * Shown only outside wizard mode and while the fragment is visible; the type-specific hint is
     * formatted with the app name.
     */
    private void showNoPrintersDialog() {
        int textId = 0;
        switch (searchType) {
            case WIFI:
                textId = R.string.dialog_no_wifi_printers_text;
                break;                    
            case BLUETOOTH:
                textId = R.string.dialog_no_bt_printers_text;
                break;
            case WIFIDIRECT:
                textId = R.string.dialog_no_bt_printers_text;
                break;
            case USB:
                textId = R.string.dialog_no_usb_printers_text;
                break;
        }
        if (!wizardMode && isVisible()) {
            InstallDriverDialogBuilder noPrinters = new InstallDriverDialogBuilder(activity, getResources().getString(
                    R.string.label_no_printers_found)
                    + "\n\n"
                   + getResources().getString(textId, getResources().getString(
                            R.string.app_name)), R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }, 0);
            noPrinters.show();
        }
    }
    
    /**
     * isAdded guards against finishing the host from a message or click that arrives after
     * detachment.
     */
    private void closeHostActivity() {
        if (isAdded()) {
            activity.finish();
        }
    }
    
    /**
     * searching=true keeps the list shown even when empty. With searching=false and no printers,
     * the list is hidden and the empty text shows only when the scanning view is gone; while it is
     * visible, both stay hidden.
     */
    private void updateListVisibility(boolean searching) {
        if (activity == null || activity.isFinishing() || printers == null) {
            return;
        }
        boolean showListView;
        if (!searching && printers.size() == 0) {
            showListView = false;
        } else {
            showListView = true;
        }
        ((View) emptyView)
                .setVisibility(showListView || scanningView.getVisibility() != View.GONE ? View.GONE
                        : View.VISIBLE);
        ((View) rootView.findViewById(android.R.id.list)).setVisibility(showListView ? View.VISIBLE
                : View.GONE);
    }
    
    /**
     * The tapped printer is stored in ActivityPrinter before the driver lookup, and onFinish reads
     * it back from there. onFinish uses the printer's first transport type and the first driver
     * listed for it; a printer with no transport types is not connected.
     */
    private void connectPrinter(final PrinterBase printer) {
        ActivityPrinter.selectedPrinter = (Printer) printer;
        ((App) requireContext().getApplicationContext()).getPrintersManager().getDriverInfo(ActivityPrinter.selectedPrinter, new PrintersListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> drivers) {
                List<PrinterGroup> groups = ActivityPrinter.selectedPrinter.getTransportTypes();
                if (groups != null && groups.size() > 0) {
                    ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes()
                            .get(0);
                    List<PrinterDriverInfo> driversList = drivers.get(ActivityPrinter.selectedDriver);
                    if (driversList == null || driversList.size() <= 0) {
                        // This sends message 1 to the handler inherited from
                        // FragmentPrinterDetails, which this class's own handler field hides, not
                        // to the search handler below.
                        FragmentPrinterDetailsNearbyJio.super.handler.sendEmptyMessage(1);
                    } else {
                        ActivityPrinter.selectedConfig = drivers.get(ActivityPrinter.selectedDriver).get(0);
                        if (ActivityPrinter.selectedConfig.isInstalled()) {
                            // Nothing to download: the printer is connected with its driver at once.
                            ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter,
                                    ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, callback);
                        } else {
                            ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter,
                                    ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false,
                                    callback);
                            // Both branches connect the same way with false; only a driver that is
                            // not yet installed also marks the dashboard for refresh.
                            FragmentDashboard.refreshPending = true;
                        }
                    }
                }

            }
        });
    }
    
    /**
     * Repeats the checks of ensureConnectivity for the tapped row, but ends by connecting instead
     * of searching. The first test does not match "business", so that type goes straight to the
     * final branch, as does USB.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        String searchTypeName = getType2();
        if ("wifi".equals(searchTypeName) || "scanwifi".equals(searchTypeName)) {
            if (!NetworkUtils.isWifiConnected(getActivity())
                    && !NetworkUtils.isMobileConnected(getActivity())) {
                if (NetworkUtils.hasEthernetNetwork(activity)) {
                    if (CarrierUtils.isEthernetPreferred()) {
                        // Ethernet preferred: connects at once with no dialog.
                        connectPrinter(printers.get(position));
                    } else {
                        // The final position is captured, so the "connect anyway" button and the
                        // don't-show-again callback connect the same row later.
                        new InstallDriverDialogBuilder(
                                activity,
                                getResources().getString(
                                        R.string.label_ethernet_enabled_wifi_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SettingsLauncher.openWirelessSettings(activity, 0);
                                    }
                                }, R.string.button_cancel)
                                        .addDontShowAgain(getResources().getString(
                                                R.string.label_check_dontshow)
                                                + ", "
                                                + getResources().getString(
                                                        R.string.button_connect_anyway)
                                                        .toLowerCase(),
                                                "dont_show_ethernet_check_dialog",
                                                new InstallDriverDialogBuilder.MessageDialogCallback() {
                                                    @Override
                                                    public void onConfirm() {
                                                        connectPrinter(printers.get(position));
                                                    }
                                                })
                                        .setCancelable(false)
                                        .setNeutralButton(R.string.button_connect_anyway,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int id) {
                                                        connectPrinter(printers.get(position));
                                                        dialog.cancel();
                                                    };
                                                })
                                        .show();
                    }
                } else {
                    InstallDriverDialogBuilder wifiDialog = new InstallDriverDialogBuilder(activity,
                            getResources().getString(R.string.label_wifi_required),
                            R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SettingsLauncher.openWirelessSettings(activity, 0);
                                }
                            }, R.string.button_cancel);
                    wifiDialog.show();
                }
            } else {
                // Connected to wifi, tapped on item: ok to connect
                connectPrinter(printers.get(position));
            }
        } else if ("bluetooth".equals(searchTypeName) && !(android.bluetooth.BluetoothAdapter.getDefaultAdapter() != null && android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled())) {
            // As in ensureConnectivity, the "enginasion" brand gets a dialog that only dismisses
            // itself.
            if (PrintHand.getBrand().equals("enginasion")) {
                InstallDriverDialogBuilder enginasionBluetoothDialog = new InstallDriverDialogBuilder(activity,
                        getResources().getString(R.string.label_bluetooth_required),
                        R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }, 0);
                enginasionBluetoothDialog.show();
            } else {
                InstallDriverDialogBuilder bluetoothDialog = new InstallDriverDialogBuilder(activity,
                        getResources().getString(R.string.label_bluetooth_required),
                        R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(Intent.createChooser(new Intent(
                                        android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
                                        getResources().getString(
                                                R.string.error_open_bluetooth_settings)));
                            }
                        }, R.string.button_cancel);
                bluetoothDialog.show();
            }
        } else if ("wifidirect".equals(searchTypeName) && !WifiDirectUtils.isSupported()) {
            // Unsupported Wi-Fi Direct closes the host activity instead of showing a dialog.
            closeHostActivity();
        } else {
            // Use this block if bluetooth is already connected or we don't need it
            connectPrinter(printers.get(position));
        }
    }

    /**
     * Handles only the backend chooser's result: the chosen BackendsParcel is installed on an
     * AsyncTask while the host activity shows progress. The superclass still receives every result
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CODE_INSTALL_DRIVERS:
                    final DialogFragmentChooseScanDrivers.BackendsParcel backendsParcel =
                            (DialogFragmentChooseScanDrivers.BackendsParcel) data.getSerializableExtra("backends_data");
                    // With no parcel nothing is installed, and the action button stays disabled.
                    if (backendsParcel != null) {
                        activity.showProgress();
                        // doInBackground runs on a worker thread, while onProgressUpdate and
                        // onPostExecute run on the main thread, so all activity and view calls are
                        // made from those two.
                        new AsyncTask<Void, InstallProgress, Result>() {

                            @Override
                            protected void onPostExecute(Result result) {
                                onInstallFinished(result);
                            }

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected void onProgressUpdate(InstallProgress... progress) {
                                showProgress(progress);
                            }

                            @Override
                            protected Result doInBackground(Void... params) {
                                return installBackends(params);
                            }

                            // Success needs both Result.OK and SaneNative.libStatus() == 0. A link
                            // error counts as not loaded and is logged with the SANE library name.
                            protected void onInstallFinished(Result errCode) {
                                activity.hideProgress();
                                boolean libraryLoaded = true;
                                try {
                                    libraryLoaded = SaneNative.libStatus() == 0;
                                } catch (UnsatisfiedLinkError e) {
                                    e.printStackTrace();
                                    PrintersManager.logError(e, "lib name = " +
                                            ((App) requireContext().getApplicationContext()).getPrintersManager().getSaneLibName());
                                    libraryLoaded = false;
                                }

                                // On success the button is enabled again and a scan starts, forced
                                // only in wizard mode; any failure shows the library pack error
                                // instead.
                                if (errCode == Result.OK && libraryLoaded) {
                                    actionButton.setEnabled(true);
                                    startScan(wizardMode);
                                } else {
                                    activity.showError(activity
                                            .getString(R.string.error_library_pack_installation));
                                }
                            }

                            // Only the first element is read. A backend start hides the progress
                            // bar and shows "processing" followed by its title; a percent update
                            // moves the bar.
                            protected void showProgress(InstallProgress... progress) {
                                if (progress[0].message != null) {
                                    activity.hideProgress();
                                    activity.showMessage(activity.getResources()
                                            .getString(R.string.label_processing) + " " +
                                            progress[0].message);
                                } else {
                                    activity.updateProgress(progress[0].percent);
                                }
                            }

                            // Installs each selected backend that is not yet installed, in list
                            // order. For example, with three backends where the first is already
                            // installed and the second fails, the first is skipped, SETUP_ERROR is
                            // returned and the third is never tried.
                            protected Result installBackends(Void... params) {

                                Iterator<DialogFragmentChooseScanDrivers.BackendInfo> iterator = backendsParcel.getInfoList().iterator();

                                if (iterator != null) {
                                    Result result = Result.OK;
                                    while (iterator.hasNext()) {
                                        final DialogFragmentChooseScanDrivers.BackendInfo backendInfo = iterator.next();
                                        // Unselected backends and those already installed are
                                        // skipped without any progress update.
                                        if (backendInfo.getSelected() &&
                                                !backendInfo.getBackend().isInstalled()) {
                                            // A false return from installDriver stops the loop at
                                            // once. The listener's onFinish is empty, so the
                                            // outcome rests only on that return value.
                                            if (!((App) requireContext().getApplicationContext()).getPrintersManager().installDriver(
                                                    backendInfo.getBackend(), true, new DriverInstallListener() {

                                                        @Override
                                                        public void onStart() {
                                                            // A backend start is published as percent 0 with the
                                                            // backend title, which showProgress turns into a
                                                            // message.
                                                            publishProgress(new InstallProgress[]{
                                                                    new InstallProgress(FragmentPrinterDetailsNearbyJio.this, 0,
                                                                            backendInfo.getBackend().getTitle())});
                                                        }

                                                        @Override
                                                        public void onProgress(int progress) {
                                                            publishProgress(new InstallProgress[]{
                                                                    new InstallProgress(FragmentPrinterDetailsNearbyJio.this,
                                                                            progress, null)});
                                                        }

                                                        @Override
                                                        public void onFinish(Result result) {
                                                        }
                                                    })) {
                                                return Result.SETUP_ERROR;
                                            }
                                        }
                                    }
                                    // result is set once and not changed in the loop, so finishing
                                    // the loop returns OK.
                                    return result;
                                } else {
                                    return Result.OK;
                                }
                            }
                        }.execute();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Bound to the looper of the thread that constructs the fragment. Codes: 0 brings the full
     * result list in obj, 1 a cleared list, 2 the end of the search, 3 a Result, and 9999 asks
     * only for the wizard scroll.
     */
    private Handler handler = new Handler() {
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // The list is replaced, not merged, since each message 0 carries the whole
                        // current result list.
                        clearPrinters();
                        // For example, a list of five results with two SANE devices leaves those
                        // two on a scanner screen and all five on other screens.
                        if (searchType == Nearby.SCANWIFI) {
                            List<Printer> temp = new ArrayList<Printer>();
                            for (PrinterBase p : (List<PrinterBase>) msg.obj) {
                                if (((Printer) p).isSaneDevice()) {
                                    temp.add((Printer) p);
                                }
                            }
                            if (temp.size() > 0) {
                                printers.addAll(temp);
                            }
                        } else {
                            printers.addAll((List<Printer>) msg.obj);
                        }
                        adapter.notifyDataSetChanged();
                        // In the wizard the list is scrolled to its end 100 ms later, not at once.
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView lw = (ListView)
                                            rootView.findViewById(android.R.id.list);
                                    DeviceUtils.scrollListToEnd(lw);
                                }
                            }, 100);
                        }
                        updateScanStatus();
                    } catch (Exception e) {
                        ErrorLogger.report(e);
                    }
                    break;
                case 1:
                    try {
                        // The search is starting again: the list is emptied but kept visible
                        // through updateListVisibility(true), so the empty text does not show
                        // during the scan.
                        clearPrinters();
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView lw = (ListView)
                                            rootView.findViewById(android.R.id.list);
                                    DeviceUtils.scrollListToEnd(lw);
                                }
                            }, 100);
                        }
                        updateScanStatus();
                        updateListVisibility(true);
                    } catch (Exception e) {
                        ErrorLogger.report(e);
                    }
                    break;
                case 2:
                    try {
                        // The search has ended: the status is redrawn and, if nothing was found,
                        // the no-printers dialog is offered.
                        updateScanStatus();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView lw = (ListView)
                                            rootView.findViewById(android.R.id.list);
                                    DeviceUtils.scrollListToEnd(lw);
                                }
                            }, 100);
                        }
                        updateListVisibility(false);
                        if (printers.size() == 0) {
                            showNoPrintersDialog();
                        }
                    } catch (Exception e) {
                        ErrorLogger.report(e);
                    }
                    break;
                case 3:
                    // A disabled Wi-Fi Direct result tells a parent Wi-Fi Direct wizard to show
                    // the disabled status; outside that wizard the host activity is closed. Other
                    // results are shown by the activity.
                    if (((Result) msg.obj).getType().equals(
                            ResultType.ERROR_WIFIDIRECT_DISABLED))
                    {
                        Fragment fragment = getParentFragment();
                        // Check it is being created in the Wizard
                        if (fragment != null && fragment instanceof FragmentWizardWiFiDirect) {
                            if (fragment.isAdded()) {
                                FragmentWizardWiFiDirect wizard = (FragmentWizardWiFiDirect)fragment;
                                wizard.updateWifiDirectStatus(false);
                            }
                        } else {
                            closeHostActivity();
                        }
                    } else {
                        try {
                            activity.showResult((Result) msg.obj);
                        } catch (Exception e) {
                            ErrorLogger.report(e);
                        }
                    }
                    // The status line is redrawn after both kinds of result.
                    updateScanStatus();
                    break;
                // Sent from onCreateView in wizard mode; it only schedules the same delayed scroll
                // to the end of the list.
                case 9999:
                    if (wizardMode) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ListView lw = (ListView) rootView.findViewById(android.R.id.list);
                                DeviceUtils.scrollListToEnd(lw);
                            }
                        }, 100);
                    }
                    break;
            }
        }
    };
}
