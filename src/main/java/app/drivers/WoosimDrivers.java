/*
 * Exposes a single generic Woosim entry printed through an EscPrinterDriver. It is offered in
 * matching only when the name contains "woosim".
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.EscPrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WoosimDrivers extends DriverHost {

    public WoosimDrivers() {
        super("internal|||generic_woosim");
    }

    @Override
    public List listDevices(Context context) {
        // Collections.singletonList is immutable, so a caller can't add to this list, unlike the
        // ArrayList returned by matchDevices.
        return Collections.singletonList(new DriverEntry(sourceId, sourceId, "Generic Woosim"));
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new EscPrinterDriver(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();
        if(query.containsName("woosim")) {
            // There are no named models, so a matching name gets just this entry, with 1.
            list.add(new DriverEntry(sourceId, sourceId, "Generic Woosim", 1));
        }
        return list;

    }
}
