/*
 * Offers Kodak OPL printers in two output variants and picks entries for a discovered printer.
 * Models in the first list and their generic entry are tagged with sourceId plus "gziptok". Models
 * in the second list and their generic entry are tagged with sourceId alone. createDriver builds a
 * KodakJob for either variant. listDevices lists every entry, while matchDevices keeps only those
 * whose name or capabilities fit the query.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.KodakJob;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KodakPrinterDriver extends DriverHost {

    /**
     * Models offered with the "gziptok" variant identifier.
     */
    private static final String[] kodakModels = {
            "ESP 1.2", "ESP 3.2", "ESP C110", "ESP C115", "ESP C310", "ESP C315",
            "ESP Office 2150 Series", "ESP Office 2170 Series", "ESP Office 4100 Series", "ESP Office 6100 Series",
            "HERO 2.2", "HERO 3.1", "HERO 4.2", "HERO 5.1", "HERO 6.1", "HERO 7.1", "HERO 9.1"
    };

    /**
     * Models offered with the plain sourceId identifier.
     */
    private static final String[] kodakJbigModels = {
            "5100", "5300", "5500", "ESP 3200 Series", "ESP 3", "ESP 5200 Series", "ESP 5",
            "ESP 7200 Series", "ESP 7", "ESP 9200 Series", "ESP 9"
    };

    public KodakPrinterDriver() {
        super("internal|||generic_opl");
    }

    @Override
    public List listDevices(Context context) {
        List devices = new ArrayList();

        for (String model : kodakModels) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId + "gziptok", "KODAK " + model));
        }
        devices.add(new DriverEntry(this.sourceId, this.sourceId + "gziptok", "Generic KODAK OPL (gziptok)"));

        for (String model : kodakJbigModels) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "KODAK " + model));
        }
        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic KODAK OPL (jbig)"));

        return(devices);
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new KodakJob(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // Per-model entries need a name starting with "kodak" and get 0 as the last argument.
        if (query.startsWithName("kodak")) {
            for (String model : kodakModels) {
                // Zeros are removed before the name test, so "ESP C110" is checked as "ESP C11"
                // and "5100" as "51".
                if (query.containsName(model.replace("0", ""))) {
                    devices.add(new DriverEntry(this.sourceId, this.sourceId + "gziptok", "KODAK " + model, 0));
                }
            }

            for (String model : kodakJbigModels) {
                if (query.containsName(model.replace("0", ""))) {
                    devices.add(new DriverEntry(this.sourceId, this.sourceId, "KODAK " + model, 0));
                }
            }

        }

        // Both generic entries, marked with 2, depend only on the OPL MIME type or the "opl"
        // command. They can therefore appear alongside model entries or with no name match at all.
        if (query.hasMimeType("application/vnd.ek-opl") || query.hasCommand("opl")) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId + "gziptok", "Generic KODAK OPL (gziptok)", 2));
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic KODAK OPL (jbig)", 2));
        }

        return devices;
    }
}
