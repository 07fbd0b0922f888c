/*
 * Covers Zebra and several compatible brands with one ZplCpclPrinter, choosing behavior by
 * driver-string suffix. Plain sourceId is paired with the CPCL labels, "_zpl" with the ZPL,
 * Xprinter and 4BARCODE labels, and "_2inch"/"_3inch" with Zicox models. matchDevices runs
 * independent checks in a fixed order, so one name can collect entries from several blocks. That
 * includes repeated generic Zebra entries with different numbers.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.ZplCpclPrinter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ZebraDrivers extends DriverHost {

    /**
     * These models take plain sourceId, the string the generic CPCL entry also uses.
     */
    private static final String[] cpclModels = new String[] {
            "iMZ220",
            "iMZ320",
            "P4T",
            "QLn220",
            "QLn320",
            "ZQ510",
            "ZQ520",
            "ZQ320",
            "RW420",
    };

    /**
     * The space inside "ZP 450" is part of the search text.
     */
    private static final String[] zplOnlyModels = new String[] {
            "ZP 450",
    };

    /**
     * Zicox models split by width: these get "_2inch", and the next array gets "_3inch".
     */
    private static final String[] zicoxTwoInchModels = new String[] {
            "HDT312A",
            "HDT322"
    };

    private static final String[] zicoxThreeInchModels = new String[] {
            "XT4131A",
            "HDM322A",
    };

    /**
     * Xprinter and 4BARCODE models share the "_zpl" string with the ZPL Zebra entries.
     */
    private static final String[] xprinterModels = new String[] {
            "XP-420B",
            "XP-460B",
            "XP-365B",
    };

    private static final String[] barcode4bModels = new String[] {
            "4B-2054L",
    };

    public ZebraDrivers() {
        super("internal|||generic_zebra");
    }

    @Override
    public List listDevices(Context context) {
        List list = new ArrayList();
        for(String m: zplOnlyModels) {
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Zebra " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Zebra (ZPL)"));

        for(String m: cpclModels) {
            list.add(new DriverEntry(sourceId, sourceId, "Zebra " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId, "Generic Zebra (CPCL)"));

        for(String m: zicoxTwoInchModels) {
            list.add(new DriverEntry(sourceId, sourceId + "_2inch", "Zicox " + m));
        }
        for(String m: zicoxThreeInchModels) {
            list.add(new DriverEntry(sourceId, sourceId + "_3inch", "Zicox " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId + "_2inch", "Generic Zicox (2 inch)"));
        list.add(new DriverEntry(sourceId, sourceId + "_3inch", "Generic Zicox (3 inch)"));

        for(String m: xprinterModels) {
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Xprinter " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Xprinter"));

        for(String m: barcode4bModels) {
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "4BARCODE " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic 4BARCODE"));

        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new ZplCpclPrinter(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // Names containing "xx", "l51 bt" or "slp15b" get generic Zebra entries without any brand
        // word. The CPCL entry gets 0, 1 or 2 respectively, and "slp15b" adds no ZPL entry.
        if(query.containsName("xx")) {
            list.add(new DriverEntry(sourceId, sourceId, "Generic Zebra (CPCL)", 0));
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Zebra (ZPL)", 2));
        }
        if(query.containsName("l51 bt")) {
            list.add(new DriverEntry(sourceId, sourceId, "Generic Zebra (CPCL)", 1));
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Zebra (ZPL)", 2));
        }
        if(query.containsName("slp15b")) {
            list.add(new DriverEntry(sourceId, sourceId, "Generic Zebra (CPCL)", 2));
        }

        // Short probes such as "mz" and "rw" open this block for names without "zebra", as with
        // "iMZ320" or "RW420".
        if(query.hasAnyName("zebra", "mz", "rw", "zq")) {
            for(String m: cpclModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId, "Zebra " + m, 0));
                }
            }
            for(String m: zplOnlyModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Zebra " + m, 0));
                }
            }

            // "zpl" in the name swaps which generic entry gets 1. For example, a name "Zebra ZP
            // 450 ZPL" yields "Zebra ZP 450" with 0, Generic ZPL with 1 and Generic CPCL with 2.
            if(query.containsName("zpl")) {
                list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Zebra (ZPL)", 1));
                list.add(new DriverEntry(sourceId, sourceId, "Generic Zebra (CPCL)", 2));
            } else {
                list.add(new DriverEntry(sourceId, sourceId, "Generic Zebra (CPCL)", 1));
                list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Zebra (ZPL)", 2));
            }
        }

        // Both Zicox widths are always offered, each with 2, since the brand alone does not fix
        // the width.
        if(query.containsName("zicox")) {
            for(String m: zicoxTwoInchModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + "_2inch", "Zicox " + m, 0));
                }
            }
            for(String m: zicoxThreeInchModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + "_3inch", "Zicox " + m, 0));
                }
            }
            list.add(new DriverEntry(sourceId, sourceId + "_2inch",
                    "Generic Zicox (2 inch)", 2));
            list.add(new DriverEntry(sourceId, sourceId + "_3inch",
                    "Generic Zicox (3 inch)", 2));
        }

        // Each model with its name present gets 0, and Generic Xprinter follows with 1.
        if(query.hasAnyName("xprinter", "x xp-", "xp-")) {
            for(String m: xprinterModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Xprinter " + m, 0));
                }
            }
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic Xprinter", 1));
        }

        // Only the "4b-" prefix opens this block, and the generic 4BARCODE entry gets 2.
        if(query.containsName("4b-")) {
            for(String m: barcode4bModels) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + "_zpl", "4BARCODE " + m, 0));
                }
            }
            list.add(new DriverEntry(sourceId, sourceId + "_zpl", "Generic 4BARCODE", 2));
        }

        return list;

    }
}
