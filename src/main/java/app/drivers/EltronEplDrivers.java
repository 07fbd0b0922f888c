/*
 * Supplies a single generic EPL entry for Eltron printers and builds a TsplPrinterDriver for it.
 * Only names starting with "eltron" match, at rank 2.
 */
package app.drivers;

import printer.raster2.PrinterDriver;
import printer.raster2.TsplPrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EltronEplDrivers extends DriverHost {
    public EltronEplDrivers() {
        super("internal|||generic_eltron_epl");
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Eltron mobile printer (EPL)"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new TsplPrinterDriver(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // Every Eltron-prefixed name gets this same entry; the model number is never looked at.
        if (query.startsWithName("eltron")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic Eltron mobile printer (EPL)", 2));
        }
        return entries;
    }
}
