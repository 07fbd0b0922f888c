/*
 * Forwards the dialog's click to PrinterHandler.onInstallConfirmed, together with the handler and
 * activity it was made with and the dialog and button pressed. That method decides what each
 * button does.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;

/**
 * The install button of the settings' printer list's driver question: the driver of the printer
 * being set up is downloaded and installed ({@link PrinterHandler#onInstallConfirmed}).
 */
class InstallDriverClickListener implements DialogInterface.OnClickListener {

    private final PrinterHandler handler;
    private final HostActivity activity;

    InstallDriverClickListener(PrinterHandler handler, HostActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrinterHandler.onInstallConfirmed(handler, activity, dialog, which);
    }
}
