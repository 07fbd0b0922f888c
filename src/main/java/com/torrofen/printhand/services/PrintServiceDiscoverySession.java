/*
 * Connects the system print framework's discovery session to the app's printer manager. Starting
 * discovery registers a setup receiver, reports the recent and ready printers, and launches Wi-Fi,
 * Bluetooth and Wi-Fi Direct scans. The scan results come back through PrinterListListener and are
 * merged by AddPrintersTask on the handler thread. The printers map links each system PrinterId to
 * its PrinterBase and is read during tracking and validation. Only the manager's ready printer is
 * reported with capabilities. Tracking any other printer opens a setup screen, and
 * PrinterSetupReceiver then reports the configured printer again.
 */
package com.torrofen.printhand.services;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.torrofen.printservice.DiscoverCallback;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivitySetupPrinterFromService;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class PrintServiceDiscoverySession extends PrinterDiscoverySession {

    /**
     * Bound to the looper of the thread that constructs the session, so posted merges run there.
     */
    private final Handler uiHandler;
    private final BroadcastReceiver setupReceiver;
    private final DiscoverCallback listener;
    final PrintServiceForKitKat service;
    /**
     * Filled by AddPrintersTask and PrinterSetupReceiver, with keys from generatePrinterId over
     * the printer title.
     */
    final HashMap<PrinterId, PrinterBase> printers;

    PrintServiceDiscoverySession(PrintServiceForKitKat service) {
        super();
        this.uiHandler = new Handler();
        printers = new HashMap<>();
        this.service = service;
        setupReceiver = new PrinterSetupReceiver(this);
        listener = new PrinterListListener(this);
    }

    /** The older engine's printer manager, which finds and keeps the printers. */
    PrintersManager manager() {
        return ((App) service.getApplication()).getPrintersManager();
    }

    String describePrinter(PrinterBase printer) {
        // Maps a type code to a connection label shown after the title. Codes 0, 5, 6, 7, 9 and 10
        // count as Wi-Fi, 1 as Bluetooth and 4 as USB, giving for example "Office (USB)".
        int type = printer.getType();
        String connType = null;
        switch (type) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                connType = service.getString(R.string.prnt_wifi);
                break;
            case 1:
                connType = service.getString(R.string.prnt_bluetooth);
                break;
            case 4:
                connType = service.getString(R.string.prnt_usb);
                break;
        }
        return printer.getTitle() + " (" + connType + ")";
    }

    final void addPrinter(PrinterId id, PrinterBase printer, boolean capabilities) {
        PrinterInfo.Builder pib = new PrinterInfo.Builder(id, describePrinter(printer), PrinterInfo.STATUS_IDLE);
        if (capabilities) {
            PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(id);
            List<PrintAttributes.MediaSize> sizes = new ArrayList<>();
            int defaultSize = 0;
            // Only the first option whose id contains "paper" is read. The break below ends the
            // loop after that option, whether or not any size was kept.
            for (Option printerOption : printer.getOptionList()) {
                if (!printerOption.getId().contains("paper")) continue;
                // The option's current selection; the size whose id matches it becomes the
                // default.
                OptionValue value = printer.getOptionValue(printerOption);
                for (OptionValue sizeValue : printer.getOptionValues(printerOption)) {
                    // Assumes every value of a paper option is a Paper; any other
                    // type throws ClassCastException.
                    Paper parameter = (Paper) sizeValue;
                    String mediaId = parameter.getId();
                    String label = parameter.getDisplayName();
                    int width = parameter.width;
                    int height = parameter.height;
                    if (mediaId == null || mediaId.isEmpty()
                            || label == null || label.isEmpty()
                            || width <= 0 || height <= 0) continue;
                    // sizes are in points, the media size wants thousandths of an inch
                    if (mediaId.equals(value.getId())) defaultSize = sizes.size();
                    // Integer division truncates: a size of 595 by 842 points becomes 595000/72 =
                    // 8263 by 842000/72 = 11694 thousandths of an inch.
                    sizes.add(new PrintAttributes.MediaSize(mediaId, label, width * 1000 / 72, height * 1000 / 72));
                }
                break;
            }
            for (int i = 0; i < sizes.size(); i++) {
                builder.addMediaSize(sizes.get(i), i == defaultSize);
            }
            // Resolution and color modes are fixed values rather than printer options: 300 by 300
            // dpi, and color or monochrome with color as the default.
            builder.addResolution(new PrintAttributes.Resolution("default", "default", 300, 300), true);
            builder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
            builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            // When no paper size survives the filter, the printer is reported without
            // capabilities.
            if (!sizes.isEmpty()) pib.setCapabilities(builder.build());
        }
        // Reporting an id that was already added updates the system's existing entry for that
        // printer.
        addPrinters(Collections.singletonList(pib.build()));
    }

    void postPrinters(List<PrinterBase> printers) {
        // Whatever thread calls this, the map and addPrinters are touched only on the handler's
        // thread.
        uiHandler.post(new AddPrintersTask(this, printers));
    }

    @Override
    public void onDestroy() {
        try {
            // The receiver is registered only when discovery starts, so a session destroyed before
            // that gets IllegalArgumentException, which is caught here.
            service.unregisterReceiver(setupReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        service.registerReceiver(setupReceiver, new IntentFilter("printer_setup"));
        List<PrinterBase> prnts = manager().getRecentPrinters();
        PrinterBase prnt = manager().getReadyPrinter();
        if (prnt != null) {
            // Adds the current printer to the list returned by getRecentPrinters, so that list must be
            // modifiable.
            prnts.add(prnt);
        }
        postPrinters(prnts);
        // Running tasks and Bluetooth discovery are stopped before the three new scans start, and
        // each scan reports through the same listener.
        manager().stopDiscoverTasks();
        manager().stopBluetoothDiscover();
        manager().discoverWifi(listener);
        manager().discoverBluetooth(listener);
        manager().discoverWifiDirect(listener);
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId id) {
        PrinterBase printer = printers.get(id);
        if (printer != null) {
            PrinterBase def = manager().getReadyPrinter();
            // Capabilities are sent only when the tracked printer equals the manager's ready
            // printer and that printer has a non-empty option list; the ready instance is then
            // reported.
            boolean capabilities = def != null && def.getOptionList() != null && !def.getOptionList().isEmpty() && def.equals(printer);
            addPrinter(id, capabilities ? def : printer, capabilities);
            if (!capabilities) {
                // The setup screen reads the printer from this static field, so the field must be
                // set before the intent is sent.
                ActivityPrinter.selectedPrinter = (Printer) printer;
                Intent intent = new Intent(service, ActivitySetupPrinterFromService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // From API 29 a background service cannot simply start an activity, so a
                // full-screen notification carries the intent instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    service.showNotification(R.string.action_required, R.string.tap_to_continue_setup_printer, intent);
                } else {
                    service.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onStopPrinterDiscovery() {
        manager().stopDiscoverTasks();
        manager().stopBluetoothDiscover();
        manager().stopWifiDirectDiscover();
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId id) {
        // do nothing
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        for (PrinterId id : printerIds) {
            PrinterBase printer = printers.get(id);
            if (printer != null) {
                PrinterBase def = manager().getReadyPrinter();
                // Unlike state tracking, this path does not check the option list. A ready printer
                // without paper options is still sent through the capabilities path and ends up
                // reported without capabilities.
                boolean capabilities = printer.equals(def);
                if (capabilities) printer = def;
                addPrinter(id, printer, capabilities);
            }
        }
    }

}
