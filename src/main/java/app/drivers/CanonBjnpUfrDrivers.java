/*
 * Picks Canon laser drivers for printers described by PrinterQuery, with every key served by
 * RasterDriver. matchDevices tests name prefixes in order from most to least specific and returns
 * a single entry at the first hit. For the broad families it also uses the query's color flag to
 * choose between the monochrome and colour variants. When no prefix matches, a command-based test
 * is the last chance for an entry. Ranks for the generic entries come from resolveUfrLevel.
 */
package app.drivers;

import printer.raster2.PrinterDriver;
import printer.raster2.RasterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CanonBjnpUfrDrivers extends DriverHost {
    public CanonBjnpUfrDrivers() {
        super("internal|||generic_bjnp_ufr");
    }

    /**
     * Gives rank 1 when the printer name or its command set mentions "ufr", and rank 2 otherwise.
     * For example, "canon ir-adv c5535 ufr ii" scores 1, while "canon ir-adv c5535" with no ufr
     * command scores 2.
     */
    private int resolveUfrLevel(PrinterQuery query) {
        if (query.containsName("ufr") || query.hasCommand("ufr")) {
            return 1;
        }
        return 2;
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        // Each suffix is appended directly to sourceId with no separator, giving keys such as
        // sourceId + "dpi400_nonduplex_capt". The bare sourceId stands for the 600x600 JBIG
        // variant.
        entries.add(new DriverEntry(sourceId, sourceId + "dpi400_nonduplex", "Canon MF3010"));
        entries.add(new DriverEntry(sourceId, sourceId + "dpi400_nonduplex_capt", "Canon LBP6030"));
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Laser (UFR II JBIG) 600x600"));
        entries.add(new DriverEntry(sourceId, sourceId + "dpi400", "Generic Canon Laser (UFR II JBIG) 600x400"));
        entries.add(new DriverEntry(sourceId, sourceId + "jpeg", "Generic Canon Laser (UFR II JPEG) 600x600"));
        entries.add(new DriverEntry(sourceId, sourceId + "dpi400_jpeg", "Generic Canon Laser (UFR II JPEG) 600x400"));
        entries.add(new DriverEntry(sourceId, sourceId + "capt", "Generic Canon Laser (UFR II CAPT) 600x600"));
        entries.add(new DriverEntry(sourceId, sourceId + "dpi400_capt", "Generic Canon Laser (UFR II CAPT) 600x400"));
        entries.add(new DriverEntry(sourceId, sourceId + "plus", "Generic Canon Laser (UFR II Plus)"));
        entries.add(new DriverEntry(sourceId, sourceId + "color_plus", "Generic Canon Laser Color (UFR II Plus)"));
        entries.add(new DriverEntry(sourceId, sourceId + "color_jpeg", "Generic Canon Laser Color (UFR II JPEG)"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        // Every key in this host's catalogue is handled by the same RasterDriver class.
        return new RasterDriver(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // The named-model prefixes come first because broader tests below, such as "canon mf" and
        // "canon lbp", would otherwise catch them.
        if (query.startsWithName("canon mf3010")) {
            entries.add(new DriverEntry(sourceId, sourceId + "dpi400_nonduplex", "Canon MF3010", 0));
            return entries;
        }
        if (query.startsWithName("canon mf4400")) {
            // The MF4400 gets a fixed rank of 1 rather than resolveUfrLevel, so its rank does not
            // depend on whether "ufr" appears.
            entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Laser (UFR II JBIG) 600x600", 1));
            return entries;
        }
        if (query.startsWithName("canon lbp6030")) {
            entries.add(new DriverEntry(sourceId, sourceId + "dpi400_nonduplex_capt", "Canon LBP6030", 0));
            return entries;
        }
        // A name starting with "canon generic plus ufr" always maps to the colour Plus entry,
        // whatever the color flag says.
        if (query.startsWithName("canon generic plus ufr")) {
            entries.add(new DriverEntry(sourceId, sourceId + "color_plus", "Generic Canon Laser Color (UFR II Plus)", 1));
            return entries;
        }
        // This must come before the "canon ir" test, because "canon ir-adv" also starts with
        // "canon ir" and would otherwise get the JPEG variants.
        if (query.startsWithName("canon ir-adv")) {
            if (query.color) {
                entries.add(new DriverEntry(sourceId, sourceId + "color_plus", "Generic Canon Laser Color (UFR II Plus)", resolveUfrLevel(query)));
                return entries;
            }
            entries.add(new DriverEntry(sourceId, sourceId + "plus", "Generic Canon Laser (UFR II Plus)", resolveUfrLevel(query)));
            return entries;
        }
        if (query.startsWithAnyName("canon ir", "canon ipr")) {
            if (query.color) {
                entries.add(new DriverEntry(sourceId, sourceId + "color_jpeg", "Generic Canon Laser Color (UFR II JPEG)", resolveUfrLevel(query)));
                return entries;
            }
            entries.add(new DriverEntry(sourceId, sourceId + "jpeg", "Generic Canon Laser (UFR II JPEG) 600x600", resolveUfrLevel(query)));
            return entries;
        }
        // The MF2 and MF4 prefixes take the JBIG entry; every other "canon mf" name falls through
        // to the CAPT entry in the next test.
        if (query.startsWithAnyName("canon mf2", "canon mf4")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Laser (UFR II JBIG) 600x600", resolveUfrLevel(query)));
            return entries;
        }
        if (query.startsWithName("canon mf")) {
            entries.add(new DriverEntry(sourceId, sourceId + "capt", "Generic Canon Laser (UFR II CAPT) 600x600", resolveUfrLevel(query)));
            return entries;
        }
        // "canon lbp1" has to come before the general "canon lbp" test, which sends the rest of
        // the LBP line to the CAPT entry.
        if (query.startsWithName("canon lbp1")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Laser (UFR II JBIG) 600x600", resolveUfrLevel(query)));
            return entries;
        }
        if (query.startsWithName("canon lbp")) {
            entries.add(new DriverEntry(sourceId, sourceId + "capt", "Generic Canon Laser (UFR II CAPT) 600x600", resolveUfrLevel(query)));
            return entries;
        }
        if (query.startsWithName("ufr")) {
            // A name that starts with "ufr" and contains "ii lt" takes the CAPT key before the
            // color flag is even looked at.
            if (query.containsName("ii lt")) {
                entries.add(new DriverEntry(sourceId, sourceId + "capt", "Generic Canon Laser (UFR II) 600x600 CAPT", resolveUfrLevel(query)));
                return entries;
            }
            if (query.color) {
                entries.add(new DriverEntry(sourceId, sourceId + "color_jpeg", "Generic Canon Laser Color (UFR II JPEG)", resolveUfrLevel(query)));
                return entries;
            }
            entries.add(new DriverEntry(sourceId, sourceId + "jpeg", "Generic Canon Laser (UFR II JPEG) 600x600", resolveUfrLevel(query)));
            return entries;
        }
        // Used only when no name prefix matched. A "ufr" or "lipslx" command still yields one CAPT
        // entry; otherwise the list stays empty.
        if (query.matchesAnyCommand("ufr", "lipslx")) {
            entries.add(new DriverEntry(sourceId, sourceId + "capt", "Generic Canon Laser (UFR II) 600x600 CAPT", resolveUfrLevel(query)));
        }
        return entries;
    }
}
