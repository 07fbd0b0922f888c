/*
 * Supplies Rongta receipt-printer entries and builds a ThermalPrintHandler for whichever driver
 * string and model are chosen. listDevices offers each named model and then a generic entry.
 * matchDevices returns the same entries filtered by the query name, with a trailing number on
 * each: 0 for a named model, and 1 or 2 for the generic one. Named models use the driver string
 * sourceId + "_2inch", while the generic entry uses plain sourceId.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.ThermalPrintHandler;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers Rongta printers; every entry uses sourceId as the driver and passes the printer list
 * to ThermalPrintHandler.
 */
public class RongtaDrivers extends DriverHost {

    /**
     * Each string is used twice: after "Rongta " as the display name, and as the text searched for
     * in the query name. Adding a model here therefore adds it to both methods.
     */
    private static final String[] models = new String[] {
            "RPP02",
    };

    public RongtaDrivers() {
        super("internal|||generic_rongta");
    }

    @Override
    public List listDevices(Context context) {
        List list = new ArrayList();
        for(String m: models) {
            // Named models get the "_2inch" suffixed variant, while the generic entry below keeps
            // plain sourceId.
            list.add(new DriverEntry(sourceId, sourceId + "_2inch", "Rongta " + m));
        }
        list.add(new DriverEntry(sourceId, sourceId, "Generic Rongta"));
        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new ThermalPrintHandler(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();
        // Nothing is returned unless the name hits one of these keywords, so a bare model name
        // with neither word gets no entry.
        if(query.hasAnyName("rongta", "rp")) {
            for(String m: models) {
                if(query.containsName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + "_2inch", "Rongta " + m, 0));
                }
            }
            // Set when the lowercased name is "rp" or "rpp" followed by a digit; it moves the
            // generic entry's number from 2 to 1.
            boolean probObsolete = false;
            // A null name leaves the flag false, so the generic entry gets 2.
            if(query.name != null) {
                String lowCase = query.name.toLowerCase();
                // The length test keeps charAt(3) in range. Both checks are needed: for "rpp02",
                // index 2 is 'p', so only this first check fires, seeing '0' at index 3.
                if(lowCase.startsWith("rpp") && lowCase.length() > 3
                        && Character.isDigit(lowCase.charAt(3))) {
                    probObsolete = true;
                }
                if(lowCase.startsWith("rp") && lowCase.length() > 2
                        && Character.isDigit(lowCase.charAt(2))) {
                    probObsolete = true;
                }
            }
            list.add(new DriverEntry(sourceId, sourceId, "Generic Rongta",
                    probObsolete ? 1 : 2));
        }

        return list;
    }
}
