/*
 * Matches Datamax label printers and drives them with EscPosLabelPrinter. Any name containing
 * "datamax" yields exactly one entry: the 4t/4te model at rank 0, or else the generic at rank 2.
 */
package app.drivers;

import printer.raster2.EscPosLabelPrinter;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DatamaxDrivers extends DriverHost {
    public DatamaxDrivers() {
        super("internal|||generic_datamax");
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        entries.add(new DriverEntry(sourceId, sourceId, "Datamax_O'Neil microFlash 4t/4te"));
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Datamax_O'Neil microFlash"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new EscPosLabelPrinter(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        if (query.containsName("datamax")) {
            // A plain substring test, so "4te" names also land here, and so does any Datamax name
            // that happens to contain "4t".
            if (query.containsName("4t")) {
                entries.add(new DriverEntry(sourceId, sourceId, "Datamax_O'Neil microFlash 4t/4te", 0));
            } else {
                entries.add(new DriverEntry(sourceId, sourceId, "Generic Datamax_O'Neil microFlash", 2));
            }
        }
        return entries;
    }
}
