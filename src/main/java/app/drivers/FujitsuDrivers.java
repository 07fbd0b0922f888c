/*
 * Matches Fujitsu mobile printers and builds FujitsuBackend drivers for them. Keys are sourceId
 * with "2inch" or "3inch" appended, chosen by which model array a name comes from. Both methods
 * loop over the same static arrays, so adding a model name to an array updates the catalogue and
 * the matching together. Every qualifying query also gets both generic widths.
 */
package app.drivers;

import printer.raster2.FujitsuBackend;
import printer.raster2.PrinterDriver;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FujitsuDrivers extends DriverHost {
    private static final String[] ftp628Models = new String[]{"FTP-628"};
    private static final String[] ftp638Models = new String[]{"FTP-638"};

    public FujitsuDrivers() {
        super("internal|||generic_fujitsu");
    }

    @Override
    public List listDevices(Context context) {
        List entries = new ArrayList();
        // Display names are the array value with "Fujitsu " in front, so "FTP-628" is listed as
        // "Fujitsu FTP-628" with the 2-inch key.
        for (String modelName : ftp628Models) {
            entries.add(new DriverEntry(sourceId, sourceId + "2inch", "Fujitsu " + modelName));
        }
        for (String modelName : ftp638Models) {
            entries.add(new DriverEntry(sourceId, sourceId + "3inch", "Fujitsu " + modelName));
        }
        entries.add(new DriverEntry(sourceId, sourceId + "2inch", "Generic Fujitsu mobile printer (2 inch)"));
        entries.add(new DriverEntry(sourceId, sourceId + "3inch", "Generic Fujitsu mobile printer (3 inch)"));
        return entries;
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new FujitsuBackend(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List entries = new ArrayList();
        // The gate accepts names starting with "fujitsu" or "ftp-"; inside it, the model test uses
        // the upper-case array value, such as "FTP-628".
        if (query.startsWithAnyName("fujitsu", "ftp-")) {
            for (String modelName : ftp628Models) {
                if (query.containsName(modelName)) {
                    entries.add(new DriverEntry(sourceId, sourceId + "2inch", "Fujitsu " + modelName, 0));
                }
            }
            for (String modelName : ftp638Models) {
                if (query.containsName(modelName)) {
                    entries.add(new DriverEntry(sourceId, sourceId + "3inch", "Fujitsu " + modelName, 0));
                }
            }
            // These two generics are added for every name that passes the gate, even after a named
            // match. For example, an "FTP-638" name returns three entries: its named model at rank
            // 0 and both generics at rank 2.
            entries.add(new DriverEntry(sourceId, sourceId + "2inch", "Generic Fujitsu mobile printer (2 inch)", 2));
            entries.add(new DriverEntry(sourceId, sourceId + "3inch", "Generic Fujitsu mobile printer (3 inch)", 2));
        }
        return entries;
    }
}
