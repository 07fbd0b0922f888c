/*
 * Matches Canon CAPT laser printers and serves every key with CupsRasterDriver. Keys are sourceId
 * alone or with "res6" or "res6v3" appended. matchDevices first requires a Canon CAPT/LBP name
 * prefix or a "capt" command. It then returns one named model at rank 0, or, when no model code
 * appears, all three generic variants at rank 2 so the caller can choose.
 */
package app.drivers;

import printer.raster2.CupsRasterDriver;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CanonCaptLaserDrivers extends DriverHost {
    public CanonCaptLaserDrivers() {
        super("internal|||generic_capt");
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        entries.add(new DriverEntry(sourceId, sourceId, "Canon LBP2900"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP6000"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP6020"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6v3", "Canon LBP6200"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP3000"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP3010/LBP3018/LBP3050"));
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Laser (CAPT) 600x400"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6", "Generic Canon Laser (CAPT) 600x600"));
        entries.add(new DriverEntry(sourceId, sourceId + "res6v3", "Generic Canon Laser (CAPT v3) 600x600"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new CupsRasterDriver(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // Both conditions must fail to bail out, so a printer with any name still qualifies here
        // if it reports a "capt" command.
        if (!query.startsWithAnyName("canon capt usb", "canon lbp")
                && !query.hasCommand("capt")) {
            return entries;
        }
        // Each test looks for the model code anywhere in the name and returns at the first hit, so
        // at most one named entry is produced.
        if (query.containsName("lbp2900")) {
            entries.add(new DriverEntry(sourceId, sourceId, "Canon LBP2900", 0));
            return entries;
        }
        if (query.containsName("lbp6000")) {
            entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP6000", 0));
            return entries;
        }
        if (query.containsName("lbp6020")) {
            entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP6020", 0));
            return entries;
        }
        if (query.containsName("lbp6200")) {
            entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP6200", 0));
            return entries;
        }
        if (query.containsName("lbp3010/lbp3018/lbp3050")) {
            entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP3010/LBP3018/LBP3050", 0));
            return entries;
        }
        if (query.containsName("lbp3000")) {
            entries.add(new DriverEntry(sourceId, sourceId + "res6", "Canon LBP3000", 0));
            return entries;
        }
        // Reached only for qualifying names with no known model code. It returns three candidates
        // that differ only in key and resolution label, all at the same rank of 2.
        entries.add(new DriverEntry(sourceId, sourceId, "Generic Canon Laser (CAPT) 600x400", 2));
        entries.add(new DriverEntry(sourceId, sourceId + "res6", "Generic Canon Laser (CAPT) 600x600", 2));
        entries.add(new DriverEntry(sourceId, sourceId + "res6v3", "Generic Canon Laser (CAPT v3) 600x600", 2));
        return entries;
    }
}
