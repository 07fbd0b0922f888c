/*
 * Runs on the session's handler to merge a batch of found printers into the session's id map. Only
 * ids not already mapped are reported to the system as new idle printers. Every printer still
 * replaces its mapped entry, so finding a printer again refreshes the stored object.
 */
package com.torrofen.printhand.services;

import android.print.PrinterId;
import android.print.PrinterInfo;

import com.torrofen.printservice.PrinterBase;

import java.util.ArrayList;
import java.util.List;

class AddPrintersTask implements Runnable {

    final PrintServiceDiscoverySession session;
    final List printers;

    AddPrintersTask(PrintServiceDiscoverySession session, List printers) {
        this.session = session;
        this.printers = printers;
    }

    @Override
    public void run() {
        List<PrinterInfo> list = new ArrayList<>();
        PrinterId id;
        for (PrinterBase printer : ((List<PrinterBase>) printers)) {
            // The id is derived from the title alone, so two printers with the same title collapse
            // into one entry.
            id = session.service.generatePrinterId(printer.getTitle());
            if (!session.printers.containsKey(id))
                list.add(new PrinterInfo.Builder(id, session.describePrinter(printer), PrinterInfo.STATUS_IDLE).build());
            session.printers.put(id, printer);
        }
        session.addPrinters(list);
    }

}
