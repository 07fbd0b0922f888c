package app.drivers;

import printer.raster2.ColorRasterPrinter;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * All entries share one key; only the display name and level differ, so matching just picks a
 * label and a confidence.
 */
public class EscposDrivers extends DriverHost {
    public EscposDrivers() {
        super("internal|||escpos");
    }

    @Override
    public List listDrivers(Context context) {
        List entries = new ArrayList();
        entries.add(new DriverEntry(key, key, "Daruma DRM-380"));
        entries.add(new DriverEntry(key, key, "AVPos MP800"));
        entries.add(new DriverEntry(key, key, "Gprinter GP-58"));
        entries.add(new DriverEntry(key, key, "Generic ESC/POS"));
        return entries;
    }

    @Override
    public PrinterDriver createBackend(String modelKey, String modelName) {
        return new ColorRasterPrinter(this, modelKey, modelName);
    }

    @Override
    public List matchDrivers(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        if (query.nameContainsAny("daruma drm-380", "drm380_")) {
            entries.add(new DriverEntry(key, key, "Daruma DRM-380", 0));
        }
        // A name holding "Printer001" is taken to mean the AVPos MP800.
        if (query.nameContains("Printer001")) {
            entries.add(new DriverEntry(key, key, "AVPos MP800", 0));
        }
        if (query.nameContains("Gprinter GP-58")) {
            entries.add(new DriverEntry(key, key, "Gprinter GP-58", 0));
        }
        // No early returns: a name holding several of these strings adds "Generic ESC/POS" more
        // than once, maybe at different levels.
        if (query.nameContains("jp58")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 1));
        }
        if (query.nameContains("mp58")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 1));
        }
        // These name patterns score level 0, stronger than the level-1 and level-2 ones around
        // them.
        if (query.nameContains("bluetooth printer")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 0));
        }
        if (query.nameContains("mtp")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 0));
        }
        if (query.nameContains("qsprinter")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 1));
        }
        if (query.nameContains("spp-r200iii")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 1));
        }
        if (query.nameContains("spp-r310")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 1));
        }
        if (query.nameContains("pos-80")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 2));
        }
        if (query.nameContains("mp210")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 2));
        }
        if (query.nameContains("esc/pos")) {
            entries.add(new DriverEntry(key, key, "Generic ESC/POS", 2));
        }
        return entries;
    }
}
