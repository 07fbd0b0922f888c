/*
 * Shows the results of an SMB network browse as one list of an optional "go up" row, then servers
 * or workgroups, then printers, and lets the user move through the levels or connect to a printer.
 * The scan button and onCreateView call startSearch, which checks the network and then creates or
 * reuses the shared static SmbSearch, routes its messages to messageHandler4 and calls browse.
 * messageHandler4 gets codes 0 to 5 for printers found, scan started, scan finished, finished with
 * a result, servers found and login needed. It refills printers or serverList, rebuilds
 * adapterItems in the fixed order and updates the status text. A click maps its list position back
 * to adapterItems and goes up a level, opens a server, or loads drivers and connects to the chosen
 * printer. smbPrinter and printerService are static, so every instance of this fragment shares
 * them.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetupSMB;
import com.torrofen.printhand.ui.widget.RowAdapter;
import com.torrofen.printhand.ui.widget.ListRows;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.core.DriverInfoBase;
import com.torrofen.printservice.core.Printer;

import logging.ErrorLogger;

import util.AccessUtils;
import app.ui.NetworkUtils;
import util.PrinterProgressCallback;

import com.torrofen.printhand.ui.SmbSearch.ServerEntry;

public class FragmentPrinterDetailsSMB extends FragmentPrinterDetails  {
    /**
     * Set by refreshPrinters from browse(). Its getParents() decides whether the list has a parent
     * row and what the parent text shows. goUp() and open() move it between levels.
     */
    public static SmbSearch printerService;
    /** The outcome of the last printer set by hand (DialogFragmentPrinterManualSetupSMB). */
    public static Result setupResult;
    /**
     * Shared search instance. onCreateView replaces it with SmbSearch.current each time the view
     * is built. refreshPrinters creates a new one only when this is still null.
     */
    private static SmbSearch smbPrinter;
    /**
     * Server entries from the latest message 4. In adapterItems they come right after the optional
     * parent row and before the printers.
     */
    private ArrayList<ServerEntry> serverList;
    /**
     * The list the RowAdapter shows, always built as an optional ParentRow, then serverList, then
     * printers. Click positions index into this list, and connectToPrinter depends on that order
     * to map a position back into serverList.
     */
    private ArrayList<Object> adapterItems;
    private View rootView4;
    private TextView scanningText;
    /**
     * Its visibility is read by updateEmptyState, so the empty text stays hidden while a scan is
     * showing.
     */
    private View scanningView;
    private Button scanButton;
    private Button manualSetupButton;
    private TextView parentText;
    private View emptyView;

    /**
     * Adds only the parent row, and only when at least one parent level exists. Every caller
     * clears adapterItems first and appends servers and printers afterwards, so the row can only
     * sit at index 0.
     */
    private void rebuildAdapterItems(){
        if(printerService != null && printerService.getParents().size() > 0){
            adapterItems.add(new ListRows.ParentRow());
        }
    }

    /**
     * Shows progress before branching. Messages 2 and 3, and the Cancel button of the login
     * dialog, call hideProgress. The click position is resolved against adapterItems as it stands
     * now.
     */
    private void connectToPrinter(int position){
        activity.showProgress();
        if(adapterItems == null){
            adapterItems = new ArrayList<>();
        }
        // Only index 0 can be the parent row. Going up makes the search report the new level
        // through messageHandler4.
        if(position == 0 && adapterItems.get(position) instanceof ListRows.ParentRow){
            printerService.goUp();
        }else if(adapterItems.get(position) instanceof Printer){
            if(serverList == null){
                serverList = new ArrayList<>();
            }
            // Stored in the static ActivityPrinter field so the asynchronous listener below, and
            // other screens, read the same printer.
            ActivityPrinter.selectedPrinter = (Printer) adapterItems.get(position);
            ((App)(requireContext().getApplicationContext())).getPrintersManager().getDriverInfo(ActivityPrinter.selectedPrinter, new PrintersListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> drivers) {

                    // The drivers come from the selected printer rather than from the map's keys,
                    // so a printer with no drivers sends message 1 on the handler.
                    List<PrinterGroup> availableDrivers = ActivityPrinter.selectedPrinter.getTransportTypes();
                    if (availableDrivers != null && availableDrivers.size() > 0) {
                        // Only the first transport type is tried, even when the printer offers
                        // several.
                        ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);
                        List<PrinterDriverInfo> configs = drivers.get(ActivityPrinter.selectedDriver);

                        if (configs != null && configs.size() > 0) {
                            // Uses the first config of that type, the same list that configs
                            // already points to.
                            ActivityPrinter.selectedConfig = drivers.get(ActivityPrinter.selectedDriver).get(0);

                            // A rank of 2 together with driver install enabled sends message 0 to
                            // the inherited handler and does not connect now. In every other case
                            // connectPrinter runs with the flag false, and the callback built in
                            // onCreateView reports progress.
                            if (((DriverInfoBase) ActivityPrinter.selectedConfig).getRank() == 2 &&
                                    ((App) (requireContext().getApplicationContext())).getAppConfig().isDriverInstallEnabled()) {
                                handler.sendEmptyMessage(0);
                            } else {
                                ((App) (requireContext().getApplicationContext())).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter,
                                        ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, callback);
                            }

                        } else {
                            // Message 1 is also sent when the chosen transport type has no configs
                            // in the map, or is missing from it.
                            handler.sendEmptyMessage(1);
                        }

                    } else {
                        handler.sendEmptyMessage(1);
                    }

                }

            });

        }else{
            // Moves back past the parent row into serverList. Example: with a parent row and two
            // servers, position 2 gives serverList index 1; with no parent row, position 2 gives
            // index 2. Printers come after all servers, so a position that is neither the parent
            // row nor a Printer lands in this range.
            ServerEntry server = serverList.get(position - (adapterItems.get(0) instanceof ListRows.ParentRow ? 1 : 0));
            // Opening a server browses one level down. The new entries arrive as later messages.
            printerService.open(server);
        }
    }

    /**
     * The list counts as empty only when no scan is running, there are no printers and no servers,
     * and there are no parent levels to go back to. Example: while a scan runs, isDiscovering is
     * true, so the list stays visible even with nothing in it yet.
     */
    private void updateEmptyState(boolean isDiscovering){
        if(activity != null && !activity.isFinishing()) {
            // Nothing can be decided until the inherited printers list exists.
            if(printers == null){
                return;
            }
            if(serverList == null){
                serverList = new ArrayList<>();
            }
            boolean isEmpty = !isDiscovering && printers.size() == 0 && serverList.size() == 0 && (printerService == null ||  printerService.getParents().size() == 0);
            // The empty text also needs the scanning view to be gone, so it never shows on top of
            // the progress row.
            emptyView.setVisibility(isEmpty && scanningView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            rootView4.findViewById(android.R.id.list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Joins the parent levels with " | ". Example: parents ["A", "B"] give "A | B". No parents
     * give an empty string, and the view is then hidden. When printerService is null the view
     * keeps whatever it showed before.
     */
    private void updateParentText(){
        if(printerService != null) {
            StringBuilder parentString = new StringBuilder();
            List<String> domains = printerService.getParents();
            for (int index = 0, len = domains.size(); index < len; index++) {
                String domain = domains.get(index);

                if (index > 0) {
                    parentString.append(" | ");
                }

                parentString.append(domain);
            }

            String parentResult = parentString.toString();
            parentText.setVisibility(!parentResult.equals("") ? View.VISIBLE : View.GONE);
            parentText.setText(parentResult);
        }
    }

    /**
     * Blocks the scan when there is no Wi-Fi and no hotspot, the Wi-Fi check is on, and there is
     * either no Ethernet network or the Ethernet check is also on. It returns false after either
     * dialog, so the caller does not scan now. A scan happens later only through the dialog's
     * scan-anyway paths, which call refreshPrinters with ignoreCheck true so this check is
     * skipped.
     */
    private boolean checkNetworkReady(final boolean refresh){
        if(!NetworkUtils.isWifiConnected(requireActivity()) && !NetworkUtils.isHotspotEnabled(requireActivity()) &&
                ((App)requireActivity().getApplication()).getAppConfig().isWifiCheckEnabled() &&
                (!NetworkUtils.hasEthernetNetwork(requireActivity()) || ((App)requireActivity().getApplication()).getAppConfig().isEthernetCheckEnabled())) {
            if(NetworkUtils.hasEthernetNetwork(requireActivity()) && NetworkUtils.isEthernetActive(requireActivity())){
                // Used when Ethernet is present and active. Both the don't-show-again callback and
                // the neutral button start the scan. The preference key here is the same one the
                // connect dialog in onListItemClick uses.
                new InstallDriverDialogBuilder(requireActivity(), getResources().getString(R.string.ethernet_enabled_smb_wifi_required_text))
                        .addDontShowAgain(getResources().getString(R.string.dont_show_again)+", "+getResources().getString(R.string.scan_anyway).toLowerCase(),
                                "dont_show_ethernet_check_dialog", new InstallDriverDialogBuilder.MessageDialogCallback() {

                            @Override
                            public void onConfirm() {
                                refreshPrinters(refresh, true);
                            }

                        }).setPositiveButton(R.string.ok, null)
                        .setNeutralButton(R.string.scan_anyway, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refreshPrinters(refresh, true);
                            }
                        }).show();
            } else {
                // With no usable Ethernet the user only gets a message, and no scan follows.
                new AlertDialog.Builder(requireActivity()).setMessage(R.string.smb_wifi_required_text)
                        .setPositiveButton(R.string.ok, null).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Always goes through the network check. Only the dialogs call refreshPrinters with
     * ignoreCheck true.
     */
    private void startSearch(final boolean refresh){
        refreshPrinters(refresh, false);
    }

    /**
     * A new search instance always browses. An existing one always gets messageHandler4 rebound,
     * so a reused search reports to this fragment, but it browses again only when refresh is true.
     * startSearch(false) from onCreateView therefore keeps the cached results.
     */
    private void refreshPrinters(boolean refresh, boolean ignoreCheck){
        if(ignoreCheck || checkNetworkReady(refresh)){
            if(smbPrinter == null) {
                smbPrinter = SmbSearch.create(messageHandler4);
                printerService = smbPrinter.browse(requireContext());
            }else {
                smbPrinter.setHandler(messageHandler4);
                if (refresh) {
                    printerService = smbPrinter.browse(requireContext());
                }
            }
        }
    }

    /**
     * Codes 2 and 3 re-enable the scan button and hide the scanning row. Codes 0, 4 and 5 leave
     * both as they are and only rewrite the text. In these branches the workgroup count is taken
     * to be part of the server count.
     */
    private void updateStatusText(int state){
        if(isAdded()) {
            // 1: scan started, 2 and 3: scan finished
            if (state == 1) {
                scanButton.setEnabled(false);
                scanningView.setVisibility(View.VISIBLE);
                updateParentText();
                // The running count adds printers and servers already known to the search, not
                // this fragment's lists.
                scanningText.setText(String.format(getResources().getString(R.string.scanning__braces), smbPrinter.getPrinters().size() + smbPrinter.getServers().size()));
            } else {
                if(state == 2 || state == 3){
                    scanButton.setEnabled(true);
                    scanningView.setVisibility(View.GONE);
                }
                // Reads this fragment's lists, which the handler cases have just refilled.
                int printersFound = printers.size();
                int serversFound = serverList.size();
                updateParentText();
                // Example: 0 printers and 5 servers with 2 workgroups gives the mixed text with 2
                // workgroups and 3 servers. With 0 workgroups only the server text is used. When
                // all 5 are workgroups only the workgroup text is used.
                if (printersFound == 0 && serversFound > 0) {
                    int workgroupsFound = smbPrinter.getWorkgroupCount();
                    if (workgroupsFound == 0) {
                        scanningText.setText(String.format(getResources().getString(R.string.__servers_found), serversFound - workgroupsFound));
                    } else if (workgroupsFound == serversFound) {
                        scanningText.setText(String.format(getResources().getString(R.string.__workgroups_found), workgroupsFound));
                    } else {
                        scanningText.setText(String.format(getResources().getString(R.string.__workgroups__servers_found), workgroupsFound, serversFound - workgroupsFound));
                    }
                } else if (serversFound == 0 && printersFound > 0) {
                    scanningText.setText(String.format(getResources().getString(R.string.__printers_found), printersFound));
                } else if (serversFound > 0 && printersFound > 0) {
                    int workgroupsFound = smbPrinter.getWorkgroupCount();
                    scanningText.setText(String.format(getResources().getString(R.string.__workgroups__servers__printers_found),
                            workgroupsFound, serversFound - workgroupsFound, printersFound));
                } else {
                    scanningText.setText(getResources().getString(R.string.nothing_found));
                }
            }
        }
    }

    /**
     * Each list case clears adapterItems and rebuilds it in the same order before
     * notifyDataSetChanged. updateStatusText then runs after every message, including unknown
     * codes.
     */
    private Handler messageHandler4 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // printers found
                case 0: {
                    try {
                        // Message 0 replaces the printers with the list in msg.obj and keeps the
                        // current serverList.
                        clearPrinters();

                        //noinspection unchecked
                        printers.addAll((List<Printer>) msg.obj);
                        if(adapterItems == null){
                            adapterItems = new ArrayList<>();
                        }
                        adapterItems.clear();
                        rebuildAdapterItems();
                        adapterItems.addAll(serverList);
                        adapterItems.addAll(printers);
                        // In wizard mode, accessibility focus moves to the list 100 ms after it is
                        // refreshed.
                        if(wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessUtils.setAccessibilityFocus((ListView)rootView4.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        // Wrapped apart from the outer try so that a failing adapter refresh is
                        // logged without aborting the rest of the case.
                        try{
                            adapter.notifyDataSetChanged();
                        }catch(Exception e){
                            ErrorLogger.log(e);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                }
                // scan started
                case 1: {
                    try {
                        // Starting a scan clears the printers and shows only the parent row.
                        // serverList keeps its entries but is not added back until a later
                        // message.
                        clearPrinters();
                        if (adapterItems == null) {
                            adapterItems = new ArrayList<>();
                        }
                        adapterItems.clear();
                        rebuildAdapterItems();
                        if(wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessUtils.setAccessibilityFocus((ListView)rootView4.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        // true keeps the list visible during the scan even when it has no rows.
                        updateEmptyState(true);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                }
                // scan finished
                case 2: {
                    try {
                        // Hides the progress shown by connectToPrinter or by an earlier step.
                        activity.hideProgress();

                        if (adapterItems == null) {
                            adapterItems = new ArrayList<>();
                        }
                        adapterItems.clear();
                        rebuildAdapterItems();
                        adapterItems.addAll(serverList);
                        adapterItems.addAll(printers);
                        if(wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessUtils.setAccessibilityFocus((ListView)rootView4.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        updateEmptyState(false);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    break;
                }
                // scan finished with driver info
                case 3: {
                    try {
                        if (adapterItems == null) {
                            adapterItems = new ArrayList<>();
                        }
                        adapterItems.clear();
                        rebuildAdapterItems();
                        adapterItems.addAll(serverList);
                        adapterItems.addAll(printers);
                        if(wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessUtils.setAccessibilityFocus((ListView)rootView4.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        updateEmptyState(false);
                        updateParentText();
                        // msg.obj holds a Result here. It is shown after the list and texts are
                        // refreshed.
                        activity.showResult((Result) msg.obj);
                        activity.hideProgress();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    break;
                }
                // servers found
                case 4: {
                    if (serverList == null) {
                        serverList = new ArrayList<>();
                    }
                    // Message 4 replaces the servers and keeps the current printers, so both kinds
                    // of row stay in the list together.
                    serverList.clear();

                    @SuppressWarnings("unchecked") List<ServerEntry> serversFound = (List<ServerEntry>) msg.obj;

                    serverList.addAll(serversFound);

                    if (adapterItems == null) {
                        adapterItems = new ArrayList<>();
                    }
                    adapterItems.clear();
                    rebuildAdapterItems();
                    adapterItems.addAll(serverList);
                    adapterItems.addAll(printers);
                    if(wizardMode) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AccessUtils.setAccessibilityFocus((ListView)rootView4.findViewById(android.R.id.list));
                            }
                        }, 100);
                    }
                    try{
                        adapter.notifyDataSetChanged();
                    }catch(Exception e){
                        ErrorLogger.log(e);
                    }

                    break;
                }
                // authorization required
                case 5: {
                    // Message 5 asks for a login. The login field and its label are forced visible
                    // in the shared authorization layout.
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    final View dialogView = layoutInflater.inflate(R.layout.dialog_authorization , null);
                    dialogView.findViewById(R.id.login_label).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.login_edit).setVisibility(View.VISIBLE);

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.password_for_computer_or_domain_required)
                            .setView(dialogView)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String login = ((EditText) dialogView.findViewById(R.id.login_edit)).getText().toString();
                                    String password = ((EditText) dialogView.findViewById(R.id.password_edit)).getText().toString();
                                    smbPrinter.authorize(login, password);
                                }

                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.hideProgress();
                                    smbPrinter.authorize(null, null);
                                }
                            })
                            .create().show();

                    break;
                }

                default: {
                    break;
                }
            }

            // Runs for every code, so the status text follows each message.
            updateStatusText(msg.what);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach, and every view field stays unset.
        if (container == null) {
            // no container, nothing to show
            return null;
        }

        activity = (HostActivity) getActivity();

        // Wizard mode uses the reload button in the bottom panel and hides the top panel.
        // Otherwise the top scan button is used.
        wizardMode = isWizard();

        rootView4 = inflater.inflate(R.layout.fragment_printer_details_smb, container, false);

        listView = rootView4.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        manualSetupButton = rootView4.findViewById(R.id.button_manual_setup);
        if(wizardMode) {
            scanButton = rootView4.findViewById(R.id.button_reload);

            rootView4.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView4.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            scanButton = rootView4.findViewById(R.id.button_scan);
        }

        // Takes up the search that is current in SmbSearch, replacing the static value from an
        // earlier instance.
        smbPrinter = SmbSearch.current;

        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A manual scan always asks for a fresh browse, still behind the network check.
                startSearch(true);
            }
        });

        manualSetupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The manual setup dialog works on the same search instance as this list.
                new DialogFragmentPrinterManualSetupSMB(smbPrinter).show(getParentFragmentManager(),
                        "DialogFragmentPrinterManualSetupSMB");
            }

        });

        scanningView = rootView4.findViewById(R.id.scanning);
        scanningText = rootView4.findViewById(R.id.scanning_text);
        parentText = rootView4.findViewById(R.id.smb_parent_text);

        // Wraps the inherited messageHandler, not messageHandler4. connectPrinter uses this
        // callback to report its progress.
        callback = new PrinterProgressCallback(messageHandler);

        emptyView = rootView4.findViewById(R.id.text_empty);
        // Lists and the adapter are filled from the cached results only on a fresh start. After a
        // restore they start empty and are filled by later search messages.
        if(savedInstanceState == null) {
            printers = new ArrayList<>();
            if(smbPrinter != null) {
                printers.addAll(smbPrinter.getPrinters());
            }
            serverList = new ArrayList<>();
            if(smbPrinter != null) {
                serverList.addAll(smbPrinter.getServers());
            }
            adapterItems = new ArrayList<>();
            // The adapter holds this same list object. The handler cases change it in place, so
            // notifyDataSetChanged is enough to refresh the view.
            adapter = new RowAdapter(activity, adapterItems);
            listView.setAdapter(adapter);

            // Runs before the rebuild so that a printerService set by browse is already in place
            // when rebuildAdapterItems checks for parent levels.
            startSearch(false);
            rebuildAdapterItems();
            adapterItems.addAll(serverList);
            adapterItems.addAll(printers);
        } else {
            printers = new ArrayList<>();
            serverList = new ArrayList<>();
            adapterItems = new ArrayList<>();
            adapter = new RowAdapter(activity, adapterItems);
            listView.setAdapter(adapter);
        }

        return rootView4;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs with isDiscovering false, so an empty result shows the empty text again once the
        // scanning row is gone.
        updateEmptyState(false);
    }

    /**
     * Applies the same network rule as checkNetworkReady, but offers connect-anyway instead of
     * scan-anyway. Here the positive button cancels, and both the don't-show-again callback and
     * the neutral button connect to the clicked position directly.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        if (!NetworkUtils.isWifiConnected(requireActivity()) &&
                !NetworkUtils.isHotspotEnabled(requireActivity()) &&
                ((App)requireActivity().getApplication()).getAppConfig().isWifiCheckEnabled() &&
                (!NetworkUtils.hasEthernetNetwork(requireActivity()) || ((App)requireActivity().getApplication()).getAppConfig().isEthernetCheckEnabled())) {
            if(NetworkUtils.hasEthernetNetwork(requireActivity()) && NetworkUtils.isEthernetActive(requireActivity())){
                new InstallDriverDialogBuilder(requireActivity(), getResources().getString(R.string.ethernet_enabled_smb_wifi_required_text))
                        .addDontShowAgain(getResources().getString(R.string.dont_show_again)+", "+getResources().getString(R.string.connect_anyway).toLowerCase(),
                                "dont_show_ethernet_check_dialog", new InstallDriverDialogBuilder.MessageDialogCallback() {

                            @Override
                            public void onConfirm() {
                                connectToPrinter(position);
                            }

                        }).setPositiveButton(R.string.cancel, null)
                        .setNeutralButton(R.string.connect_anyway, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                connectToPrinter(position);
                            }
                        }).show();
            } else {
                new AlertDialog.Builder(requireActivity()).setMessage(R.string.smb_wifi_required_text)
                        .setPositiveButton(R.string.ok, null).show();
            }

        }else{
            connectToPrinter(position);
        }
    }

    /**
     * Only printer rows open the menu. The printer is stored in the static field first, and the
     * first transport type is stored as selectedDriver after showContextMenu has been called.
     */
    @Override
    protected void onListItemLongClick(int position) {
        final Object item = adapter.getItem(position);

        if (!(item instanceof Printer)) {
            return;
        }
        ActivityPrinter.selectedPrinter = (Printer ) (item);
        String printerName = ((Printer) item).getTitle();

        showContextMenu(printerName, true, false);

        List<PrinterGroup> availableDrivers = ActivityPrinter.selectedPrinter.getTransportTypes();
        // When the printer has no transport types, selectedDriver keeps its earlier value.
        if ((availableDrivers != null) && (availableDrivers.size() > 0)) {
            ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);
        }
    }
}
