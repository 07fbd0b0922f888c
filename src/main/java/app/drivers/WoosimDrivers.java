package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import raster2.BasePrintDriver;
import printer.raster2.EscPrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Woosim has only a generic entry, driven by EscPrinterDriver.
 */
public class WoosimDrivers extends DriverHost {

    public WoosimDrivers() {
        super("internal|||generic_woosim");
    }

    @Override
    public List listAllPrinters(Context context) {
        // The returned list cannot be modified.
        return Collections.singletonList(new DriverEntry(baseDriver, baseDriver, "Generic Woosim"));
    }

    @Override
    public BasePrintDriver createDriver(String driver, String model) {
        return new EscPrinterDriver(this, driver, model);
    }

    @Override
    public List listDetectedPrinters(Context context, PrinterQuery query) {
        List list = new ArrayList();
        // Only a model containing "woosim" gets the generic entry, at rank 1.
        if(query.containsModel("woosim")) {
            list.add(new DriverEntry(baseDriver, baseDriver, "Generic Woosim", 1));
        }
        return list;

    }
}
