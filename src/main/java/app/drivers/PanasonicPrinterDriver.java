/*
 * Offers one Panasonic KX-MB series entry and a generic Panasonic laser entry under the same
 * sourceId, and builds a PclDriver for either. Matching needs a name starting with "panasonic".
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PclDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PanasonicPrinterDriver extends DriverHost {

    public PanasonicPrinterDriver() {
        super("internal|||generic_panasonic_jbig");
    }

    @Override
    public List listDevices(Context context) {
        List devices = new ArrayList();

        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Panasonic Laser KX-MB Series"));
        devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic Panasonic Laser"));

        return(devices);
    }

    @Override
    public PrinterDriver createDriver(String printerHost, String printerName) {
        return(new PclDriver(this, printerHost, printerName));
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List devices = new ArrayList();

        // Names without the prefix give an empty list.
        if (query.startsWithName("panasonic")) {
            // The series entry, marked with 0, needs "kx-mb" in the name; the generic one, marked
            // with 2, follows on every prefix match.
            if (query.containsName("kx-mb")) {
                devices.add(new DriverEntry(this.sourceId, this.sourceId, "Panasonic Laser KX-MB Series", 0));
            }
            devices.add(new DriverEntry(this.sourceId, this.sourceId, "Generic Panasonic Laser", 2));
        }

        return devices;
    }
}
