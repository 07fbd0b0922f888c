package com.torrofen.printhand.services;

import common.printing.api.ModeListener;
import common.printing.api.PrinterListener;
import common.printing.api.ErrorType;

import java.util.List;

class PrinterListListener implements PrinterListener {

    final PrintServiceDiscoverySession session;

    PrinterListListener(PrintServiceDiscoverySession session) {
        this.session = session;
    }

    /**
     * Start and error events are ignored; only found printers are forwarded.
     */
    @Override
    public void start() {

    }

    @Override
    public void onPrintersFound(List<ModeListener> prnts) {
        // May be called off the main thread, so the list goes through the session's handler.
        session.postPrinters(prnts);
    }

    @Override
    public void onError(ErrorType errorType) {

    }

}
