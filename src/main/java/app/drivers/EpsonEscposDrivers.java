/*
 * Matches Epson mobile ESC/POS printers and builds EpsonEscposBackend drivers for them. Keys are
 * sourceId alone or with "_2in" or "_a4" appended. In matchDevices each test is independent and
 * none returns early, so one name can collect several entries. Named models get rank 0 and the
 * generic entry gets rank 2.
 */
package app.drivers;

import printer.raster2.EpsonEscposBackend;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EpsonEscposDrivers extends DriverHost {
    public EpsonEscposDrivers() {
        super("internal|||generic_escpos");
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        entries.add(new DriverEntry(sourceId, sourceId, "Epson TM-P80"));
        entries.add(new DriverEntry(sourceId, sourceId + "_2in", "Epson TM-P20"));
        entries.add(new DriverEntry(sourceId, sourceId + "_a4", "JP_A4"));
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Epson mobile ESC/POS"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new EpsonEscposBackend(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // These search strings are upper case, unlike the lower-case strings used elsewhere.
        // Because the tests do not return, a name containing both "TM-P80" and "epson esc/pos"
        // yields two entries.
        if (query.containsName("TM-P80")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Epson TM-P80", 0));
        }
        if (query.containsName("TM-P20")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_2in", "Epson TM-P20", 0));
        }
        if (query.containsName("JP_A4")) {
            entries.add(new DriverEntry(sourceId, sourceId + "_a4", "JP_A4", 0));
        }
        // Either substring adds the generic entry at rank 2, alongside any named entry found
        // above.
        if (query.hasAnyName("peripage_a40", "epson esc/pos")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Generic Epson mobile ESC/POS", 2));
        }
        return entries;
    }
}
