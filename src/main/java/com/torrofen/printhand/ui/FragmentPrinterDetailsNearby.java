/*
 * Lists the nearby printers found by one shared search of a single connection type and connects to
 * the one the user taps. The type comes from getType2() in onCreateView, which attaches
 * messageHandler3 to the static currentScanner. Scan events then arrive as messages 0 to 3 that
 * rebuild the printers list, switch between the scanning layout, the list and the empty text, and
 * update the status line. checkScanPrerequisites and the permission requests gate each scan, and
 * onListItemClick repeats the network test before connectToPrinter resolves driver info and
 * connects. In SCANWIFI mode, the library set up in onCreate must be installed before any scan
 * runs.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetup;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.ui.wizard.FragmentWizardWiFiDirect;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import util.AccessUtils;
import app.ui.NetworkUtils;
import util.PermissionHelper;
import util.PrinterProgressCallback;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.core.DriverInfoBase;
import com.torrofen.printservice.core.Printer;

import components.LibraryRegistry;

import logging.ErrorLogger;

import plugin.PreferenceListener;
import plugin.PrinterPreferences;

public class FragmentPrinterDetailsNearby extends FragmentPrinterDetails {

    /**
     * Static, so it outlives any one fragment instance. onCreateView points it at PrinterSearch's
     * stored search for the chosen type, which may be null, and startScanWithOptions creates and
     * starts a new search only while it is null.
     */
    private static PrinterSearch currentScanner;
    /**
     * SCANWIFI runs the Wi-Fi search but keeps only printers whose isSaneDevice() is true. WIFI,
     * SCANWIFI and BLUETOOTH pass through checkScanPrerequisites, while USB never does.
     */
    enum ConnectionType {WIFI, BLUETOOTH, WIFIDIRECT, USB, SCANWIFI}

    private View rootView3;
    private Button buttonManualSetup;
    private Button buttonScan;
    private View scanningLayout;
    private TextView scanningText;
    private View emptyView;
    /**
     * Set once in onCreateView from getType2(). Any type string other than the four named ones
     * becomes USB.
     */
    private ConnectionType printerType;
    /**
     * Created in onCreate, which runs before onCreateView. It is consulted only when printerType
     * is SCANWIFI.
     */
    private PrinterPreferences scanLibrary;
    /**
     * Built with the no-argument Handler constructor, so it handles messages on the looper of the
     * thread that constructs the fragment. After the switch, every message ends in
     * updateScanStatus(msg.what), except the Wi-Fi Direct wizard branch of code 3, which calls it
     * itself before returning.
     */
    private Handler messageHandler3 = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // 0: printers found, 1: scan started, 2: scan finished, 3: scan error, 9999: refresh list in wizard mode
            switch (msg.what) {
                case 0:
                    try {
                        // The list is cleared first, so each code 0 message replaces the shown
                        // printers with the List<Printer> in msg.obj instead of appending to it.
                        clearPrinters();
                        if (printerType == ConnectionType.SCANWIFI) {
                            List<Printer> xPrinters = new ArrayList<>();
                            for (Printer printer: (List<Printer>) msg.obj) {
                                if (printer.isSaneDevice()) xPrinters.add(printer);
                            }
                            if (xPrinters.size() > 0) printers.addAll(xPrinters);
                        } else {
                            printers.addAll((List<Printer>) msg.obj);
                        }
                        adapter.notifyDataSetChanged();
                        // The focus change is posted 100 ms later on this same handler, so it runs
                        // after the current message, including updateScanStatus, has finished.
                        if (wizardMode) postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AccessUtils.setAccessibilityFocus((ListView) rootView3.findViewById(android.R.id.list));
                            }
                        }, 100);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                case 1:
                    try {
                        // When a scan starts, earlier results are dropped. updateEmptyState(true)
                        // then keeps the empty text hidden and the list visible while scanning
                        // runs.
                        clearPrinters();
                        adapter.notifyDataSetChanged();
                        if (wizardMode) postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AccessUtils.setAccessibilityFocus((ListView) rootView3.findViewById(android.R.id.list));
                            }
                        }, 100);
                        updateEmptyState(true);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                case 2:
                    try {
                        if (wizardMode) postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AccessUtils.setAccessibilityFocus((ListView) rootView3.findViewById(android.R.id.list));
                            }
                        }, 100);
                        // The empty text can only appear once the scan has finished.
                        // showNoPrintersDialog itself does nothing in wizard mode or when the
                        // fragment is not resumed.
                        updateEmptyState(false);
                        if (printers.size() == 0) showNoPrintersDialog();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                case 3:
                    // When the error is a disabled Wi-Fi Direct and the parent is an attached
                    // Wi-Fi Direct wizard, the parent shows the state instead of a result dialog.
                    // The early return would skip the trailing update, so updateScanStatus(3) runs
                    // here to re-enable the scan button and hide the scanning layout.
                    if (((Result) msg.obj).getType() == ResultType.ERROR_WIFIDIRECT_DISABLED && getParentFragment() != null && getParentFragment() instanceof FragmentWizardWiFiDirect && getParentFragment().isAdded()) {
                        ((FragmentWizardWiFiDirect) getParentFragment()).updateWifiDirectStatus(false);
                        updateScanStatus(msg.what);
                        return;
                    }
                    try {
                        activity.showResult((Result) msg.obj);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                // onCreateView sends code 9999 only in wizard mode, and updateScanStatus has no
                // case for it, so only the focus change happens.
                case 9999:
                    if (wizardMode) postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccessUtils.setAccessibilityFocus((ListView) rootView3.findViewById(android.R.id.list));
                        }
                    }, 100);
                    break;

            }
            updateScanStatus(msg.what);
        }
    };

    /**
     * Stores the tapped printer in the static ActivityPrinter.selectedPrinter, then asks the
     * printers manager for its driver configs. onFinish takes the first transport type and that
     * type's first config. If the config has rank 2 and the app config requires driver selection,
     * it sends message 0 on handler instead of connecting. Otherwise it connects with progress
     * reported through callback.
     */
    private void connectToPrinter(Printer printer) {
        ActivityPrinter.selectedPrinter = printer;
        ((App) requireContext().getApplicationContext()).getPrintersManager().getDriverInfo(
                ActivityPrinter.selectedPrinter, new PrintersListener() {
                    @Override
                    public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> configs) {
                        List<PrinterGroup> entries = ActivityPrinter.selectedPrinter.getTransportTypes();
                        // With no driver entries message 1 is sent on the handler, which hides
                        // the progress shown by onStart.
                        if (entries != null && entries.size() > 0) {
                            ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);
                            List<PrinterDriverInfo> configs2 = configs.get(ActivityPrinter.selectedDriver);
                            if (configs2 != null && configs2.size() > 0) {
                                ActivityPrinter.selectedConfig = configs.get(ActivityPrinter.selectedDriver).get(0);
                                if (((DriverInfoBase) ActivityPrinter.selectedConfig).getRank() == 2 && ((App) requireContext().getApplicationContext()).getAppConfig().isDriverSelectionRequired()) {
                                    handler.sendEmptyMessage(0);
                                } else {
                                    ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(
                                            ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig,
                                            ActivityPrinter.selectedDriver, false, callback);
                                    // The flag is set as soon as the connect call is made, not
                                    // when the connection finishes.
                                    FragmentDashboard.refreshPending = true;
                                }
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onStart() {
                        // Progress goes to callback, which onCreateView builds on messageHandler
                        // and not on messageHandler3, so connection progress and scan events use
                        // separate handlers.
                        callback.onStart();
                    }
                });
    }

    /**
     * Returns early while the activity is gone or finishing, or while printers is still null. For
     * example, with scanning false, zero printers and the scanning layout gone, the empty text is
     * shown and the list is hidden. If the scanning layout is still visible, both stay hidden.
     */
    private void updateEmptyState(boolean scanning) {
        if (activity == null || activity.isFinishing() || printers == null) return;
        boolean showEmptyMessage = !scanning && printers.size() == 0;
        emptyView.setVisibility(showEmptyMessage && scanningLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        rootView3.findViewById(android.R.id.list).setVisibility(showEmptyMessage ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns whether a scan may start now. A disabled Bluetooth adapter shows a notice and
     * returns false. For WIFI and SCANWIFI, a failed network test shows a dialog and returns
     * false, and the dialog may itself restart the scan. WIFIDIRECT and USB fall through the
     * switch and return true.
     */
    private boolean checkScanPrerequisites(boolean startNow) {
        switch (printerType) {
            case BLUETOOTH:
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.bluetooth_required)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return false;
                }
                break;
            case SCANWIFI:
            case WIFI:
                // The scan is blocked only when all four hold: no Wi-Fi, no mobile connection, the
                // Wi-Fi check enabled in the app config, and not the case of active Ethernet with
                // the Ethernet Wi-Fi check disabled. For example, with Ethernet only and that
                // Ethernet check enabled, the scan is blocked.
                if (!NetworkUtils.isWifiConnected(requireActivity()) &&
                        !NetworkUtils.isMobileConnected(requireActivity()) &&
                    ((App) requireActivity().getApplicationContext()).getAppConfig().isWifiCheckEnabled() &&
                    !(NetworkUtils.isEthernetActive(requireActivity()) && !((App) requireActivity().getApplication()).getAppConfig().isEthernetWifiCheckEnabled())) {
                    // With Ethernet active and Wi-Fi switched on, the dialog offers a scan-anyway
                    // path. Otherwise it only tells the user Wi-Fi is required.
                    if (NetworkUtils.isEthernetActive(requireActivity()) && NetworkUtils.isWifiEnabled2(requireActivity())) {
                        new InstallDriverDialogBuilder(requireActivity(), getResources().getString(R.string.ethernet_enabled_wifi_required_text))
                                .addDontShowAgain(getResources().getString(R.string.dont_show_again) + ", " + getResources().getString(R.string.scan_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new InstallDriverDialogBuilder.MessageDialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Both the don't-show-again confirm and the neutral button
                                        // restart with skipSSIDCheck true. Without that flag,
                                        // checkScanPrerequisites would fail the same way and show
                                        // this dialog again.
                                        startScanWithOptions(startNow, true);
                                    }
                                })
                                .setPositiveButton(R.string.ok, null)
                                .setNeutralButton(R.string.scan_anyway, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startScanWithOptions(startNow, true);
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(requireActivity())
                                .setMessage(R.string.wifi_required_text)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    private void startScan(boolean startNow) {
        startScanWithOptions(startNow, false);
    }

    /**
     * skipSSIDCheck bypasses checkScanPrerequisites. When no search exists, one is created for the
     * type and started at once, whatever startNow says, provided the checks pass. When a search
     * exists, it is only pointed at messageHandler3, and it restarts only when startNow is true.
     * For example, a non-wizard onCreateView calls startScan(false), which just reattaches an
     * existing search, while the scan button calls startScan(true) to restart it.
     */
    private void startScanWithOptions(boolean startNow, boolean skipSSIDCheck) {
        switch (printerType) {
            case WIFI:
            case SCANWIFI:
                if (currentScanner == null) {
                    // Each type takes its own start call, matched to the factory method that
                    // created the search.
                    if (skipSSIDCheck || checkScanPrerequisites(startNow)) {
                        currentScanner = PrinterSearch.createWifiSearch(messageHandler3);
                        currentScanner.startWifi(requireContext());
                    }
                } else {
                    currentScanner.setHandler(messageHandler3);
                    if (startNow && (skipSSIDCheck || checkScanPrerequisites(startNow)))
                        currentScanner.startWifi(requireContext());
                }
                break;
            case BLUETOOTH:
                if (currentScanner == null) {
                    if (skipSSIDCheck || checkScanPrerequisites(startNow)) {
                        currentScanner = PrinterSearch.createBluetoothSearch(messageHandler3);
                        currentScanner.startBluetooth(requireContext());
                    }
                } else {
                    currentScanner.setHandler(messageHandler3);
                    if (startNow && (skipSSIDCheck || checkScanPrerequisites(startNow)))
                        currentScanner.startBluetooth(requireContext());
                }
                break;
            case WIFIDIRECT:
                if (currentScanner == null) {
                    if (skipSSIDCheck || checkScanPrerequisites(startNow)) {
                        currentScanner = PrinterSearch.createWifiDirectSearch(messageHandler3);
                        currentScanner.startWifiDirect(requireContext());
                    }
                } else {
                    currentScanner.setHandler(messageHandler3);
                    if (startNow && (skipSSIDCheck || checkScanPrerequisites(startNow))) {
                        currentScanner.setHandler(messageHandler3);
                        currentScanner.startWifiDirect(requireContext());
                    }
                }
                break;
            case USB:
                if (currentScanner == null) {
                    // USB has no prerequisite step, so a USB search is created or restarted
                    // without any dialog.
                    currentScanner = PrinterSearch.createUsbSearch(messageHandler3);
                    currentScanner.startUsb(requireContext());
                } else {
                    currentScanner.setHandler(messageHandler3);
                    if (startNow) {
                        currentScanner.setHandler(messageHandler3);
                        currentScanner.startUsb(requireContext());
                    }
                }
                break;
        }
    }

    /**
     * Without a container no view is built and no scan starts. super.onCreateView runs first, and
     * its return value is replaced by the layout inflated here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (container == null) {
            return null;
        }
        activity = (HostActivity) getActivity();
        rootView3 = inflater.inflate(R.layout.fragment_printer_details_nearby, container, false);
        listView = rootView3.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        buttonManualSetup = rootView3.findViewById(R.id.button_manual_setup);
        wizardMode = isWizard();
        // The type string chooses printerType. The manual setup button appears only for "wifi" and
        // only when the app config enables manual setup.
        String type = getType2();
        if ("wifi".equals(type)) {
            printerType = ConnectionType.WIFI;
            if (((App) requireActivity().getApplication()).getAppConfig().isManualSetupEnabled()) {
                buttonManualSetup.setVisibility(View.VISIBLE);
                buttonManualSetup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragmentPrinterManualSetup dialog = new DialogFragmentPrinterManualSetup();
                        dialog.show(getChildFragmentManager(), "DialogFragmentPrinterManualSetup");
                    }
                });
            }
        } else if ("scanwifi".equals(type)) {
            printerType = ConnectionType.SCANWIFI;
        } else if ("bluetooth".equals(type)) {
            printerType = ConnectionType.BLUETOOTH;
        } else if ("wifidirect".equals(type)) {
            printerType = ConnectionType.WIFIDIRECT;
        } else {
            printerType = ConnectionType.USB;
        }

        // Wizard mode uses the reload button in the bottom panel and hides the top panel.
        // Otherwise the top scan button gets a label chosen by printerType.
        if (wizardMode) {
            buttonScan = rootView3.findViewById(R.id.button_reload);
            rootView3.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView3.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            buttonScan = rootView3.findViewById(R.id.button_scan);
            String scanText = "";
            switch (printerType) {
                case WIFI:
                    scanText = getResources().getString(R.string.scan_for_wifi_printers);
                    break;
                case BLUETOOTH:
                    scanText = getResources().getString(R.string.scan_for_bluetooth_printers);
                    break;
                case WIFIDIRECT:
                    scanText = getResources().getString(R.string.scan_for_wifi_direct_printers);
                    break;
                case USB:
                    scanText = getResources().getString(R.string.scan_for_usb_printers);
                    break;
                case SCANWIFI:
                    scanText = getResources().getString(R.string.scan_for_wifi_scanners);
                    break;
            }
            buttonScan.setText(scanText);
        }

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan(true);
            }
        });

        // Takes the stored search of the matching kind, and SCANWIFI shares the Wi-Fi search. A
        // null here makes the next startScan create a new search.
        switch (printerType) {
            case WIFI:
            case SCANWIFI:
                currentScanner = PrinterSearch.wifiSearch;
                break;
            case BLUETOOTH:
                currentScanner = PrinterSearch.bluetoothSearch;
                break;
            case WIFIDIRECT:
                currentScanner = PrinterSearch.wifiDirectSearch;
                break;
            case USB:
                currentScanner = PrinterSearch.usbSearch;
                break;
        }

        scanningLayout = rootView3.findViewById(R.id.scanning);
        scanningText = rootView3.findViewById(R.id.scanning_text);
        emptyView = rootView3.findViewById(R.id.text_empty);

        // The list, adapter and callback are rebuilt on every view creation, so results must be
        // reloaded from the search, as the branches below do.
        callback = new PrinterProgressCallback(messageHandler);
        printers = new ArrayList<>();
        adapter = new PrinterListAdapter(activity, printers);
        listView.setAdapter(adapter);

        // The initial load and scan run only on first creation. After a configuration change the
        // existing scanner is reattached and its current results (none for Wi-Fi Direct) are
        // posted to the new list.
        if (savedInstanceState == null) {
            // On first creation the list is filled at once from the search's current results.
            // SCANWIFI keeps only isSaneDevice() entries and Wi-Fi Direct starts empty.
            if (currentScanner != null) {
                if (printerType == ConnectionType.SCANWIFI) {
                    List<Printer> xPrinters = new ArrayList<>();
                    for (Printer printer: currentScanner.getPrinters()) {
                        if (printer.isSaneDevice()) xPrinters.add(printer);
                    }
                    if (xPrinters.size() > 0) printers.addAll(xPrinters);
                } else if (printerType != ConnectionType.WIFIDIRECT) {
                    printers.addAll(currentScanner.getPrinters());
                }
            }
            adapter.notifyDataSetChanged();
            // In SCANWIFI mode, no scan runs until the library is installed. Until then the scan
            // button stays disabled, and onResume offers the install.
            if (printerType == ConnectionType.SCANWIFI) {
                try {
                    if (scanLibrary.isInstalled()) {
                        startScan(wizardMode);
                    } else {
                        buttonScan.setEnabled(false);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else if (printerType == ConnectionType.BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String[] permissions = new String[] { android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT };
                if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
                    startScan(wizardMode);
                } else {
                    requestPermissions(permissions, 34556);
                }
            } else if (printerType == ConnectionType.BLUETOOTH || printerType == ConnectionType.WIFIDIRECT) {
                if (PermissionHelper.hasPermissions(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    startScan(wizardMode);
                } else {
                    requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 34556);
                }
            } else {
                startScan(wizardMode);
            }
            // Queued, so the focus change runs after this view has been returned and attached.
            if (wizardMode) messageHandler3.sendEmptyMessage(9999);
        } else if (currentScanner != null) {
            currentScanner.setHandler(messageHandler3);
            if (printerType != ConnectionType.WIFIDIRECT) {
                // A copy of the results is posted as message 0. The handler then replaces the new,
                // empty list once the view is in place, and updateScanStatus shows the matching
                // count.
                messageHandler3.obtainMessage(0, new ArrayList<Printer>(currentScanner.getPrinters())).sendToTarget();
            }
        }

        return rootView3;
    }

    @Override
    public void onPause() {
        // Wi-Fi Direct results are dropped on every pause, in line with their being skipped when
        // the view is rebuilt. The status text is cleared too.
        if (printerType == ConnectionType.WIFIDIRECT) {
            clearPrinters();
            adapter.notifyDataSetChanged();
            scanningText.setText("");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The search outlives this screen; a later screen points it at its own handler.
        PrinterSearch.releaseHandler(messageHandler3);
        super.onDestroy();
    }

    /**
     * Does nothing when the fragment is not added, since getResources needs an attached fragment.
     * The count is read after the handler has changed the list. For example, three printers from
     * message 0 give a found text of 3, while message 1 always shows 0 because the list was just
     * cleared.
     */
    private void updateScanStatus(int state) {
        if (!isAdded()) {
            return;
        }
        int count = printers != null? printers.size() : 0;
        switch (state) {
            case 0:
                scanningText.setText(String.format(getResources().getString(R.string.__printers_found), count));
                break;
            case 1:
                try {
                    buttonScan.setEnabled(false);
                    scanningLayout.setVisibility(View.VISIBLE);
                    scanningText.setText(String.format(getResources().getString(R.string.scanning__braces), count));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
            case 2:
            // A finished scan (2) and an error (3) both re-enable scanning and hide the scanning
            // layout.
            case 3:
                try {
                    buttonScan.setEnabled(true);
                    scanningLayout.setVisibility(View.GONE);
                    scanningText.setText(String.format(getResources().getString(R.string.__printers_found), count));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
        }
    }

    /**
     * Builds the message from a general no-printers text plus a text that depends on the type,
     * formatted with the app name.
     */
    private void showNoPrintersDialog() {
        int textId = 0;
        switch (printerType) {
            case WIFI:
                textId = R.string.no_wifi_printers_text;
                break;
            case BLUETOOTH:
                textId = R.string.no_bluetooth_printers_text;
                break;
            case WIFIDIRECT:
                textId = R.string.no_printers_were_found;
                break;
            case USB:
                textId = R.string.no_usb_printers_text;
                break;
        }
        if (!wizardMode && isResumed()) {
            InstallDriverDialogBuilder dialogBuilder = new InstallDriverDialogBuilder(activity,
                    getResources().getString(R.string.no_printers_were_found) + "\n\n" +
                            getResources().getString(textId, getResources().getString(R.string.app_name)),
                    R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, 0);
            dialogBuilder.show();
        }
    }

    /**
     * Success is judged by checking the requested permissions again through PermissionHelper, not
     * by reading grantResults. On success the scan starts as it would have in onCreateView.
     * Otherwise the explanation matches the permission set that was asked for: Bluetooth on
     * Android 12 and later, location in every other case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
                startScan(wizardMode);
            } else {
                if (printerType == ConnectionType.BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    showPermissionRequest(permissions, R.string.bluetooth_access_required_to_discover_devices);
                } else {
                    showPermissionRequest(permissions, R.string.location_access_required_to_discover_devices);
                }
            }
        }
    }

    /**
     * The empty state is recomputed on every resume. In SCANWIFI mode without the library, the
     * list is cleared and the install prompt appears on every resume until the install succeeds.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState(false);
        if (printerType == ConnectionType.SCANWIFI && !scanLibrary.isInstalled()) {
            clearPrinters();
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.user_action_required)
                    .setMessage(R.string.ask_install_scan_library_and_drivers_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog shows the percentage reported by the install. It
                            // is dismissed in onFinished whether or not the install succeeded.
                            ProgressDialog dialog2 = ProgressDialog.show(requireContext(), null, getString(R.string.processing));
                            scanLibrary.install(new PreferenceListener() {
                                @Override
                                public void onProgress(int percent) {
                                    dialog2.setMessage(String.format(getString(R.string.processing_), percent));
                                }

                                @Override
                                public void onFinished(boolean success) {
                                    dialog2.dismiss();
                                    // On success the scan button disabled in onCreateView is
                                    // enabled again and a scan starts. On failure only an error
                                    // dialog is shown.
                                    if (success) {
                                        buttonScan.setEnabled(true);
                                        startScan(wizardMode);
                                    } else {
                                        new AlertDialog.Builder(requireContext())
                                                .setTitle(R.string.error_during_setup)
                                                .setMessage(R.string.library_pack_installation_error)
                                                .show();
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * For "wifi" and "scanwifi", this runs the same four-part network test as
     * checkScanPrerequisites, with the dialog offering connect-anyway instead. A disabled
     * Bluetooth adapter blocks connecting, and any other type connects at once.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        String type = getType2();
        if ("wifi".equals(type) || "scanwifi".equals(type)) {
            if (!NetworkUtils.isWifiConnected(requireActivity()) &&
                    !NetworkUtils.isMobileConnected(requireActivity()) &&
                ((App) requireActivity().getApplication()).getAppConfig().isWifiCheckEnabled() &&
                    !(NetworkUtils.isEthernetActive(requireActivity()) && !((App) requireActivity().getApplication()).getAppConfig().isEthernetWifiCheckEnabled()
                    )) {
                if (NetworkUtils.isEthernetActive(requireActivity()) && NetworkUtils.isWifiEnabled2(requireActivity())) {
                    new InstallDriverDialogBuilder(requireActivity(), getResources().getString(R.string.ethernet_enabled_wifi_required_text))
                            .addDontShowAgain(getResources().getString(R.string.dont_show_again) + ", " + getResources().getString(R.string.connect_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new InstallDriverDialogBuilder.MessageDialogCallback() {
                                @Override
                                public void onConfirm() {
                                    // position is captured here, but printers.get(position) is
                                    // read only when the user confirms, so it uses the list as it
                                    // stands at that moment.
                                    connectToPrinter(printers.get(position));
                                }
                            })
                            .setPositiveButton(R.string.cancel, null)
                            .setNeutralButton(R.string.connect_anyway, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    connectToPrinter(printers.get(position));
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(requireActivity())
                            .setMessage(R.string.wifi_required_text)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            } else {
                connectToPrinter(printers.get(position));
            }
        } else if ("bluetooth".equals(type) && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.bluetooth_required)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            connectToPrinter(printers.get(position));
        }
    }

    /**
     * scanLibrary is built here because onCreate runs before onCreateView and onResume, which both
     * read it in SCANWIFI mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanLibrary = new LibraryRegistry(((App) requireContext().getApplicationContext()).getFileManager()).sane();
    }
}
