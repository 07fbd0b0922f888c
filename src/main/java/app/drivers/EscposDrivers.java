/*
 * Matches ESC/POS receipt printers and builds ColorRasterPrinter drivers for them. Every entry
 * uses the bare sourceId as its key. Each test in matchDevices is independent and none returns, so
 * one printer name can yield several entries. Those can include repeated "Generic ESC/POS" entries
 * at different ranks.
 */
package app.drivers;

import printer.raster2.ColorRasterPrinter;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EscposDrivers extends DriverHost {
    public EscposDrivers() {
        super("internal|||escpos");
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        entries.add(new DriverEntry(sourceId, sourceId, "Daruma DRM-380"));
        entries.add(new DriverEntry(sourceId, sourceId, "AVPos MP800"));
        entries.add(new DriverEntry(sourceId, sourceId, "Gprinter GP-58"));
        entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new ColorRasterPrinter(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // Either the spelled-out name or the "drm380_" form selects the Daruma entry at rank 0.
        if (query.hasAnyName("daruma drm-380", "drm380_")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Daruma DRM-380", 0));
        }
        // A name containing "Printer001" is treated as the AVPos MP800; the name string itself
        // carries no vendor text.
        if (query.containsName("Printer001")) {
            entries.add(new DriverEntry(sourceId, sourceId, "AVPos MP800", 0));
        }
        if (query.containsName("Gprinter GP-58")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Gprinter GP-58", 0));
        }
        // From here on, several substrings all map to "Generic ESC/POS" with ranks of 0, 1 or 2.
        // For example, "mtp esc/pos" adds it twice, once at rank 0 and once at rank 2.
        if (query.containsName("jp58")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 1));
        }
        if (query.containsName("mp58")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 1));
        }
        if (query.containsName("bluetooth printer")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 0));
        }
        if (query.containsName("mtp")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 0));
        }
        if (query.containsName("qsprinter")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 1));
        }
        if (query.containsName("spp-r200iii")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 1));
        }
        if (query.containsName("spp-r310")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 1));
        }
        // The broadest strings come last at rank 2; because nothing returns early, they add
        // entries even after a stronger match above.
        if (query.containsName("pos-80")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 2));
        }
        if (query.containsName("mp210")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 2));
        }
        if (query.containsName("esc/pos")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic ESC/POS", 2));
        }
        return entries;
    }
}
