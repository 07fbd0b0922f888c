/*
 * Offers Toshiba HSP receipt printers at two resolutions and renders them through a
 * FloydSteinbergDriver. The resolution travels as the driver-string suffix "r180" or "r203". Named
 * models and generic entries share those two strings, so they differ only in display name.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.FloydSteinbergDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ToshibaHspDrivers extends DriverHost {

    /**
     * Each array holds the names of one model, and either name in the query selects the same
     * entry.
     */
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
    public List listDevices(Context context) {
        List list = new ArrayList();
        // HSP150 (TRST-P1X) → 180x180
        list.add(new DriverEntry(sourceId, sourceId + "r180", "Toshiba HSP150 (TRST-P1X)"));
        // HSP100 (TRST-P2X) → 203x203
        list.add(new DriverEntry(sourceId, sourceId + "r203", "Toshiba HSP100 (TRST-P2X)"));
        // The generic entries reuse the model driver strings, with only a different label.
        list.add(new DriverEntry(sourceId, sourceId + "r180", "Generic Toshiba HSP (180x180)"));
        list.add(new DriverEntry(sourceId, sourceId + "r203", "Generic Toshiba HSP (203x203)"));
        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new FloydSteinbergDriver(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // The model checks run without requiring "toshiba", so a name with only "TRST-P1X" still
        // gets the HSP150 entry, though the generic pair is skipped.
        if (query.hasAnyName(hsp150Models)) {
            list.add(new DriverEntry(sourceId, sourceId + "r180",
                    "Toshiba HSP150 (TRST-P1X)", 0));
        }
        if (query.hasAnyName(hsp100Models)) {
            list.add(new DriverEntry(sourceId, sourceId + "r203",
                    "Toshiba HSP100 (TRST-P2X)", 0));
        }

        // Both generic resolutions are offered, each with 2, because the name alone does not
        // settle which one applies.
        if (query.containsName("toshiba")) {
            list.add(new DriverEntry(sourceId, sourceId + "r180",
                    "Generic Toshiba HSP (180x180)", 2));
            list.add(new DriverEntry(sourceId, sourceId + "r203",
                    "Generic Toshiba HSP (203x203)", 2));
        }
        return list;
    }
}
