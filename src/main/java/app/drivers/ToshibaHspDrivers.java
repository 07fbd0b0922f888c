package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import raster2.BasePrintDriver;
import printer.raster2.FloydSteinbergDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Toshiba HSP printers; the driver suffix picks resolution: "r180" for 180x180, "r203" for
 * 203x203.
 */
public class ToshibaHspDrivers extends DriverHost {

    private static final String[] hsp150Models = new String[]{
            "HSP150", "TRST-P1X",
    };

    private static final String[] hsp100Models = new String[] {
            "HSP100", "TRST-P2X",
    };

    public ToshibaHspDrivers() {
        super("internal|||generic_toshiba_hsp");
    }

    @Override
    public List listAllPrinters(Context context) {
        List list = new ArrayList();
        // HSP150 (TRST-P1X) → 180x180
        list.add(new DriverEntry(baseDriver, baseDriver + "r180", "Toshiba HSP150 (TRST-P1X)"));
        // HSP100 (TRST-P2X) → 203x203
        list.add(new DriverEntry(baseDriver, baseDriver + "r203", "Toshiba HSP100 (TRST-P2X)"));
        // Generic entries reuse the same suffixes as the named models.
        list.add(new DriverEntry(baseDriver, baseDriver + "r180", "Generic Toshiba HSP (180x180)"));
        list.add(new DriverEntry(baseDriver, baseDriver + "r203", "Generic Toshiba HSP (203x203)"));
        return list;
    }

    @Override
    public BasePrintDriver createDriver(String driver, String model) {
        return new FloydSteinbergDriver(this, driver, model);
    }

    @Override
    public List listDetectedPrinters(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // Named model checks run without any brand check, so a bare "TRST-P1X" still matches.
        if (query.hasAnyModel(hsp150Models)) {
            list.add(new DriverEntry(baseDriver, baseDriver + "r180",
                    "Toshiba HSP150 (TRST-P1X)", 0));
        }
        if (query.hasAnyModel(hsp100Models)) {
            list.add(new DriverEntry(baseDriver, baseDriver + "r203",
                    "Toshiba HSP100 (TRST-P2X)", 0));
        }

        // Generics appear only when "toshiba" is in the model, independent of the named matches
        // above.
        if (query.containsModel("toshiba")) {
            list.add(new DriverEntry(baseDriver, baseDriver + "r180",
                    "Generic Toshiba HSP (180x180)", 2));
            list.add(new DriverEntry(baseDriver, baseDriver + "r203",
                    "Generic Toshiba HSP (203x203)", 2));
        }
        return list;
    }
}
