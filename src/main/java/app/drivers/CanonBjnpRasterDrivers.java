/*
 * Offers drivers for Canon inkjet models that all use CanonBjnpRasterBackend. listDevices returns
 * a fixed catalogue. matchDevices turns a PrinterQuery into candidate DriverEntry objects, giving
 * rank 0 to named models and rank 1 to the two generic entries. Each entry's key is the inherited
 * sourceId, with "_gxxxx" appended for the G series and the E414. Matching walks an ordered chain
 * of substring tests and returns at the first model-family hit, so the order of the tests decides
 * which entry wins.
 */
package app.drivers;

import printer.raster2.CanonBjnpRasterBackend;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CanonBjnpRasterDrivers extends DriverHost {
    public CanonBjnpRasterDrivers() {
        // This string goes to DriverHost; every entry below reads the inherited sourceId field
        // when it builds its key.
        super("internal|||generic_bjnp_raster");
    }

    @Override
    public List listDevices(Context context) {
        // Catalogue entries use the three-argument DriverEntry constructor and carry no rank. Only
        // two key forms occur: the plain sourceId for the MG models, the E410 and the BJRaster3
        // generic, and sourceId + "_gxxxx" for the others.
        List entries = new ArrayList();
        entries.add(new DriverEntry(sourceId, sourceId, "Canon MG2400 series"));
        entries.add(new DriverEntry(sourceId, sourceId, "Canon MG2500 series"));
        entries.add(new DriverEntry(sourceId, sourceId, "Canon MG2900 series"));
        entries.add(new DriverEntry(sourceId, sourceId, "Canon PIXMA E410"));
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Inject (BJRaster3)"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G1010 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2000 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2010 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2030 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2070 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3000 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3010 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3020 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3030 series"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon PIXMA E414"));
        entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Generic Canon Inject (G series)"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        // Every key this host hands out gets the same backend; the key and name are passed through
        // unchanged.
        return new CanonBjnpRasterBackend(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // Any name that does not start with "canon" gets an empty list, so none of the tests below
        // can match another vendor.
        if (!query.startsWithName("canon")) {
            return entries;
        }
        // The E410 and E414 tests add an entry but do not return, so the same name still runs
        // through the family tests below and can pick up a second entry.
        if (query.containsName("e410")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Canon PIXMA E410", 0));
        }
        if (query.containsName("e414")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon PIXMA E414", 0));
        }
        // This must come before the "mg2" test below, because every "mg25" name also contains
        // "mg2". For example, "canon mg2520" stops here with the MG2500 entry instead of getting
        // the generic one.
        if (query.containsName("mg25")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Canon MG2500 series", 0));
            return entries;
        }
        if (query.containsName("mg2400")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Canon MG2400 series", 0));
            return entries;
        }
        if (query.containsName("mg2900")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Canon MG2900 series", 0));
            return entries;
        }
        // Catch-all for the MG2 and MG3 families not named above. It gives the BJRaster3 generic
        // at rank 1, and it returns before the G tests run.
        if (query.hasAnyName("mg2", "mg3")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Inject (BJRaster3)", 1));
            return entries;
        }
        // Each G test needs the full five-character model code, so a name like "canon g3010"
        // misses every earlier test and stops at its own branch.
        if (query.containsName("g1010")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G1010 series", 0));
            return entries;
        }
        if (query.containsName("g2000")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2000 series", 0));
            return entries;
        }
        if (query.containsName("g2010")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2010 series", 0));
            return entries;
        }
        if (query.containsName("g2030")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2030 series", 0));
            return entries;
        }
        if (query.containsName("g2070")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G2070 series", 0));
            return entries;
        }
        if (query.containsName("g3000")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3000 series", 0));
            return entries;
        }
        if (query.containsName("g3010")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3010 series", 0));
            return entries;
        }
        if (query.containsName("g3020")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3020 series", 0));
            return entries;
        }
        if (query.containsName("g3030")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Canon G3030 series", 0));
            return entries;
        }
        // Loosest test in the file: any remaining Canon name whose model begins with "g" gets the
        // generic G entry, so it must stay last.
        if (query.hasAnyName("canon g", "pixma g")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_gxxxx", "Generic Canon Inject (G series)", 1));
        }
        // Holds at most the E410/E414 entries when no family test matched.
        return entries;
    }
}
