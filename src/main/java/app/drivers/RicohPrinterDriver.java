/*
 * Offers Ricoh SP-series models and a generic Ricoh entry under the same sourceId, and builds a
 * RicohJob for any of them. Matching needs a name starting with "ricoh".
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PrinterDriver;
import printer.raster2.RicohJob;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RicohPrinterDriver extends DriverHost {

    /**
     * Models are tested exactly as written, including the "Aficio" prefix where present.
     */
    private static final String[] ricohModels = {
            "Aficio SP 100", "Aficio SP 111", "Aficio SP 204",
            "SP 111 DDST", "SP 111SU DDST",
            "SP 213w"
    };

    public RicohPrinterDriver() {
        super("internal|||generic_ricoh_jbig");
    }

    @Override
    public List listDevices(Context context) {
        List devices = new ArrayList();

        for (String model : ricohModels) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Ricoh " + model));
        }
        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic Ricoh"));

        return(devices);
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new RicohJob(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // Names without the prefix give an empty list. Otherwise each model found in the name adds
        // an entry with 0.
        if (query.startsWithName("ricoh")) {
            for (String model : ricohModels) {
                if (query.containsName(model)) {
                    devices.add(new DriverEntry(this.sourceId, this.sourceId, "Ricoh " + model, 0));
                }
            }

            // The generic entry, marked with 2, follows on every prefix match.
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic Ricoh", 2));
        }

        return devices;
    }
}
