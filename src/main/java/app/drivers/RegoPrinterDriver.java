/*
 * Offers four Rego RG models and a generic Rego entry, all under the same sourceId, and builds a
 * RasterPrinter for any of them. Matching needs a name starting with "rg-".
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PrinterDriver;
import printer.raster2.RasterPrinter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RegoPrinterDriver extends DriverHost {

    /**
     * Full model codes, shown with a "Rego " prefix but tested exactly as written against the
     * query name.
     */
    private static final String[] regoModels = {
            "RG-MLP80A", "RG-MDP58B", "RG-MTP58B", "RG-MTP80B"
    };

    public RegoPrinterDriver() {
        super("internal|||rego");
    }

    @Override
    public List listDevices(Context context) {
        List devices = new ArrayList();

        for (String model : regoModels) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Rego " + model));
        }
        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic Rego"));

        return(devices);
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new RasterPrinter(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // The required prefix is the model code's "rg-" rather than the brand name; other names
        // give an empty list.
        if (query.startsWithName("rg-")) {
            for (String model : regoModels) {
                if (query.containsName(model)) {
                    devices.add(new DriverEntry(this.sourceId, this.sourceId, "Rego " + model, 0));
                }
            }

            // The generic entry, marked with 2, follows on every prefix match, even without a
            // model hit.
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic Rego", 2));
        }

        return
                devices;
    }
}
