/*
 * Offers a single built-in driver entry under the id "internal|||generic_gwp80" and no data file.
 * listDevices always lists that one entry, and matchDevices returns it with score 0 only when the
 * query matches the given model or device strings. createDriver builds a GwpMiniDriver.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.GwpMiniDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GwpMiniProvider extends DriverHost {
    public GwpMiniProvider() {
        super("internal|||generic_gwp80");
    }

    @Override
    public PrinterDriver createDriver(String str, String str2) {
        return new GwpMiniDriver(this, str, str2);
    }

    @Override
    public List listDevices(Context context) {
        // The list is immutable and has exactly one entry, which uses the host id both as its id
        // and as its driver name.
        return Collections.singletonList(new DriverEntry(this.id, this.id, "GWP-80 Mini Printer"));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery printerQuery) {
        ArrayList arrayList = new ArrayList();
        // When the query does not match, the method returns an empty list rather than null.
        if (printerQuery.matchesModelOrDevice("gwp-80", "lific Technology Inc. IEEE-1284 Controller")) {
            arrayList.add(new DriverEntry(this.id, this.id, "GWP-80 Mini Printer", 0));
        }
        return arrayList;
    }
}
