/*
 * Reacts to the "printer_setup" broadcast by taking the manager's ready printer, mapping it under
 * its title-based id and reporting it with capabilities.
 */
package com.torrofen.printhand.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.print.PrinterId;

import com.torrofen.printservice.PrinterBase;

class PrinterSetupReceiver extends BroadcastReceiver {

    final PrintServiceDiscoverySession session;

    PrinterSetupReceiver(PrintServiceDiscoverySession session) {
        super();
        this.session = session;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("printer_setup".equals(intent.getAction())) {
            // Nothing happens when no printer is ready. The id matches the one AddPrintersTask
            // computed for the same title, so the existing entry is replaced.
            PrinterBase printer = session.manager().getReadyPrinter();
            if (printer != null) {
                PrinterId id = session.service.generatePrinterId(printer.getTitle());
                session.printers.put(id, printer);
                session.addPrinter(id, printer, true);
            }
        }
    }

}
