/*
 * Offers Able_Systems printers and hands each job to a PlainRasterPrinter. Every entry uses the
 * source id as both its first and second argument. listDevices names the four models plus a
 * generic entry, and matchDevices scores named models 0 and the generic entry 2.
 */
package app.drivers;

import android.content.Context;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PlainRasterPrinter;
import printer.raster2.PrinterDriver;

import java.util.ArrayList;
import java.util.List;

public class AbleSystemsSource extends DriverHost {

    // model: Ap1200 Ap1300 Ap1310 Ap1400
    private static final String models[] = { "Ap1200", "Ap1300",
            "Ap1310", "Ap1400"};
    public AbleSystemsSource() {
        super("internal|||able_systems");
    }

    @Override
    public PrinterDriver createDriver(String jsonValue, String uriToUse) {
        return new PlainRasterPrinter(this, jsonValue, uriToUse);
    }

    @Override
    public List listDevices(Context context) {
        List deviceList = new ArrayList();

        // Listing entries carry no score argument, unlike the ones built in matchDevices.
        for (String model : models)
            deviceList.add(new DriverEntry(sourceId, sourceId, "Able_Systems "
                    + model));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Able_Systems"));
        return deviceList;

    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List deviceList = new ArrayList();
        for (String model : models)
            if (query.containsName(model))
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Able_Systems " + model, 0));
        // No brand or name check comes first, so any query with this exact type string gets the
        // generic entry, whatever its name.
        if (query.hasMimeType("application/vnd.cups-raster 100 rastertoasl"))
        deviceList.add(new DriverEntry(
                sourceId,
                sourceId,
                "Generic Able_Systems", 2));
        return deviceList;
    }

}
