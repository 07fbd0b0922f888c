/*
 * Offers one built-in driver entry, registered under the id "internal|||generic_sprocket".
 * listDevices always returns that entry, and matchDevices returns it with score 2 when the query
 * name contains "sprocket". createDriver builds a JpegHandshakeDriver.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.JpegHandshakeDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SprocketProvider extends DriverHost {
    public SprocketProvider() {
        super("internal|||generic_sprocket");
    }

    @Override
    public PrinterDriver createDriver(String str, String str2) {
        return new JpegHandshakeDriver(this, str, str2);
    }

    @Override
    public List listDevices(Context context) {
        // The list is immutable and has exactly one entry, which uses sourceId both as its id and
        // as its driver name.
        return Collections.singletonList(new DriverEntry(sourceId, sourceId, "Generic HP Sprocket"));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery printerQuery) {
        ArrayList arrayList = new ArrayList();
        if (printerQuery.containsName("sprocket")) {
            // When the name test fails, the result is an empty list, never null.
            arrayList.add(new DriverEntry(sourceId, sourceId, "Generic HP Sprocket", 2));
        }
        return arrayList;
    }
}
