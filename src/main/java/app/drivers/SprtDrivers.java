/*
 * Lists and matches SPRT and Keener printers, and builds a RasterDriver2 for the chosen entry.
 * Each family appears as its named models followed by a generic entry. Because every entry carries
 * the same driver string, the display name is all that separates them.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.RasterDriver2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * SPRT and Keener printers share one sourceId string with no suffix, so only the display name
 * tells entries apart.
 */
public class SprtDrivers extends DriverHost {

    private static final String[] sprtModels = new String[] {
            "T9", "T10",
    };

    private static final String[] keenerModels = new String[] {
            "K-9BT", "K-10BT",
    };

    public SprtDrivers() {
        super("internal|||sprt");
    }

    @Override
    public List listDevices(Context context) {
        List list = new ArrayList();
        // Listing order is the SPRT models, generic SPRT, the Keener models, then generic Keener.
        for(String m: sprtModels) {
            list.add(new DriverEntry(sourceId, sourceId, "SPRT " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId, "Generic SPRT"));
        for(String m: keenerModels) {
            list.add(new DriverEntry(sourceId, sourceId, "Keener " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId, "Generic Keener"));
        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new RasterDriver2(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // The SPRT and Keener checks are independent, so a name matching both gets entries from
        // each block. Inside a block, each contained model gets 0, and the generic entry is always
        // added with 2.
        if(query.hasAnyName("sprt", "t9 bt printer", "t10 bt printer")) {
            for(String m: sprtModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId, "SPRT " + m, 0));
                }
            }
            list.add(new DriverEntry(sourceId, sourceId,
                    "Generic SPRT", 2));
        }

        // Only "keener" opens this block. A name carrying just "K-9BT" gets no Keener entry.
        if(query.containsName("keener")) {
            for(String m: keenerModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId, "Keener " + m, 0));
                }
            }
            list.add(new DriverEntry(sourceId, sourceId,
                    "Generic Keener", 2));
        }

        return list;
    }
}
