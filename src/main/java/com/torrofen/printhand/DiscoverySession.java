/*
 * Reports the service's printers to the Android print framework during discovery and starts
 * capability loading when the framework tracks a printer. Each discovery pass reconciles the
 * printers already shown with those the service knows, through findPrinter and listPrinters, and
 * shows a placeholder entry when none remain. Tracking hands the printer to the registry with a
 * PrinterCapabilitiesListener, which later re-adds the printer with its capabilities and status.
 */
package com.torrofen.printhand;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.torrofen.printservice.core.Printer;

import com.torrofen.printservice.PrinterBase;

class DiscoverySession extends PrinterDiscoverySession {
    final SystemPrintService service;

    DiscoverySession(SystemPrintService service) {
        this.service = service;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        // First pass: a reported printer whose local id matches no known printer title gets no map
        // entry, so its id is queued for removal; an earlier placeholder is dropped the same way.
        Map<PrinterBase, PrinterInfo> printerMap = new HashMap();
        List<PrinterId> selectedPrinterIds = new ArrayList<>();
        Iterator iterator = this.getPrinters().iterator();

        while(iterator.hasNext()) {
            PrinterInfo printerInfo = (PrinterInfo)iterator.next();
            PrinterBase printer = this.service.findPrinter(printerInfo.getId());
            if (printer != null) {
                printerMap.put(printer, printerInfo);
            }

            if (!printerMap.containsValue(printerInfo)) {
                selectedPrinterIds.add(printerInfo.getId());
            }
        }

        // Every known printer gets freshly built info, which replaces any entry the first pass
        // stored for the same key.
        Iterator printerIterator = this.service.listPrinters().iterator();

        while(printerIterator.hasNext()) {
            PrinterBase printer = (PrinterBase)printerIterator.next();
            printerMap.put(printer, this.service.createPrinterInfo(printer));
        }

        this.addPrinters(new ArrayList(printerMap.values()));
        this.removePrinters(selectedPrinterIds);
        // With nothing left, one entry with local id "suggestion" stands in; tracking or
        // validating it does nothing unless a known printer has that title.
        if (this.getPrinters().size() == 0) {
            PrinterInfo installSuggestedPrinterInfo = (new PrinterInfo.Builder(this.service.generatePrinterId("suggestion"), this.service.getString(R.string.system_print_service_no_printers_suggestion), 3)).build();
            this.addPrinters(Collections.singletonList(installSuggestedPrinterInfo));
        }

    }

    @Override
    public void onStartPrinterStateTracking(final PrinterId printerId) {
        // Both the backing printer and its reported info are needed; if several reported entries
        // share the id, the last one wins. The backing object must be a Printer, since the cast is
        // unchecked.
        PrinterBase printer = this.service.findPrinter(printerId);
        PrinterInfo toTrack = null;
        Iterator infoIterator = this.getPrinters().iterator();

        while(infoIterator.hasNext()) {
            PrinterInfo candidate = (PrinterInfo)infoIterator.next();
            if (candidate.getId().equals(printerId)) {
                toTrack = candidate;
            }
        }

        if (printer != null && toTrack != null) {
            final Printer printerDevice = (Printer)printer;
            this.service.printerRegistry.selectPrinter(printer, false, new PrinterCapabilitiesListener(this, printerId, printerDevice, toTrack));
        }

    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        // Ids with no known printer are skipped and keep whatever entry they already have.
        List<PrinterInfo> list = new ArrayList();
        Iterator idIterator = printerIds.iterator();

        while(idIterator.hasNext()) {
            PrinterId id = (PrinterId)idIterator.next();
            PrinterBase printer = this.service.findPrinter(id);
            if (printer != null) {
                list.add(this.service.createPrinterInfo(printer));
            }
        }

        this.addPrinters(list);
    }
}
