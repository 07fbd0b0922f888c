/*
 * Lists TSC Alpha label printers plus a generic TSC entry, all sharing the plain sourceId driver
 * string, and prints through a TsplLabelPrinter. Matching requires "tsc" in the name before any
 * model is considered.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.TsplLabelPrinter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TscAlphaDrivers extends DriverHost {

    /**
     * Each string becomes the display name after "TSC " and is also the text searched for in the
     * query name.
     */
    private static final String[] alphaModels = new String[] {
            "Alpha-4L", "Alpha-3R", "Alpha-4R"
    };

    public TscAlphaDrivers() {
        super("internal|||tsc_alpha");
    }

    @Override
    public List listDevices(Context context) {
        List list = new ArrayList();
        for(String m: alphaModels) {
            list.add(new DriverEntry(sourceId, sourceId, "TSC " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId, "Generic TSC"));
        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new TsplLabelPrinter(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();
        // A name carrying only "Alpha-4L" without "tsc" gets no entry.
        if (query.containsName("tsc")) {
            for(String m: alphaModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId, "TSC " + m, 0));
                }
            }
            // This generic entry is given 1, where most other generic entries in this package get
            // 2.
            list.add(new DriverEntry(sourceId, sourceId, "Generic TSC", 1));
        }

        return list;

    }
}
