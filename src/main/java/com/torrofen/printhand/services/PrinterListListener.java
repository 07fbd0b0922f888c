/*
 * Forwards each batch of printers found by the manager's scans to the session, which merges them
 * on its handler thread. Start and finish events, including error results, are ignored.
 */
package com.torrofen.printhand.services;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.DiscoverCallback;
import com.torrofen.printservice.PrinterBase;

import java.util.List;

class PrinterListListener implements DiscoverCallback {

    final PrintServiceDiscoverySession session;

    PrinterListListener(PrintServiceDiscoverySession session) {
        this.session = session;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPrintersFound(List<PrinterBase> prnts) {
        session.postPrinters(prnts);
    }

    @Override
    public void onFinish(Result errorType) {

    }

}
