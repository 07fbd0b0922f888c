/*
 * Offers the PRT MPT-III and MPT-II models plus a generic entry, all under the same sourceId, and
 * builds an EscpDriver for any of them. matchDevices acts only on names containing "mpt".
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.EscpDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MptPrinterDriver extends DriverHost {

    private static final String[] mptModels = {
            "MPT-III", "MPT-II"
    };

    public MptPrinterDriver() {
        super("internal|||prt_mpt");
    }

    @Override
    public List listDevices(Context context) {
        List devices = new ArrayList();

        for (String model : mptModels) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "PRT " + model));
        }
        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic PRT MPT"));

        return(devices);
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new EscpDriver(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // Names without "mpt" yield an empty list. Otherwise each listed model found in the name
        // is added with 0.
        if (query.containsName("mpt")) {
            for (String model : mptModels) {
                if (query.containsName(model)) {
                    devices.add(new DriverEntry(this.sourceId, this.sourceId, "PRT " + model, 0));
                }
            }

            // The generic entry, marked with 2, is added after any model entries whenever "mpt" is
            // in the name, so it always comes last.
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic PRT MPT", 2));
        }

        return
                devices;
    }
}
