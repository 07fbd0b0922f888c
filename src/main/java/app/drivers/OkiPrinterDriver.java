/*
 * Describes OKI ML 9-pin dot-matrix models for listing and matching, all tied to the same
 * sourceId, and builds a PageDriver for a chosen printer. Matching needs a name starting with "oki
 * ml".
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PageDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OkiPrinterDriver extends DriverHost {

    /**
     * Bare model numbers: they are prefixed with "OKI ML " for display but tested without the
     * prefix against the query name.
     */
    private static final String[] okiModels = {
            "186", "320", "420", "600", "1120"
    };

    public OkiPrinterDriver() {
        super("internal|||generic_oki9pin");
    }

    @Override
    public List listDevices(Context context) {
        List devices = new ArrayList();
        for (String model : okiModels) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "OKI ML " + model));
        }
        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic OKI ML (9 pin dot matrix)"));

        return(devices);
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new PageDriver(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // Other names give an empty list. A name such as "oki ml 320" that contains "320" adds
        // "OKI ML 320" with 0, then the generic entry with 2.
        if (query.startsWithName("oki ml")) {
            for (String model : okiModels) {
                if (query.containsName(model)) {
                    devices.add(new DriverEntry(this.sourceId, this.sourceId, "OKI ML " + model, 0));
                }
            }

            // The generic entry is added on every prefix match, even when no model number is
            // found.
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic OKI ML (9 pin dot matrix)", 2));
        }

        return
                devices;
    }
}
