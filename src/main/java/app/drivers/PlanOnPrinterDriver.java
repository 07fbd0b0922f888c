/*
 * Offers a single PlanOn PrintStik entry and builds a LetterPrinterDriver for it.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.LetterPrinterDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlanOnPrinterDriver extends DriverHost {

    public PlanOnPrinterDriver() {
        super("internal|||planon_printstik");
    }

    @Override
    public List listDevices(Context context) {
        // Listing always returns this one entry in an immutable list.
        return(Collections.singletonList(new DriverEntry(this.sourceId, this.sourceId, "PlanOn PrintStik")));
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new LetterPrinterDriver(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // Accepts four spellings of the product name. Any other name gives an empty list, and a
        // match adds the entry with 0.
        if (query.hasAnyName("printstik", "printstick", "printerstik", "printerstick")) {
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "PlanOn PrintStik", 0));
        }

        return devices;
    }
}
