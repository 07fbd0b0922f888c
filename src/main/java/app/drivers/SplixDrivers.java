/*
 * Serves Splix entries from the data file drv_splix.dat through a DriverTable, which does both the
 * listing and the matching. Every chosen entry is driven by a RasterPrinterDriver. Two model names
 * are redirected to fixed alias arrays held in this class.
 */
package app.drivers;

import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.RasterPrinterDriver;

import android.content.Context;

import java.util.List;

public class SplixDrivers extends DriverHost {

    private static final String[] dell3130Models = new String[] {
            "Dell 3130",
    };

    private static final String[] samsungM2023Models = new String[] {
            "Samsung M2023",
    };

    /**
     * The anonymous subclass replaces the aliases for exactly "Dell 1100" and "Samsung M2020". Any
     * other name falls through to the base splitAliases. equals is exact, so a different case or
     * extra spacing misses the override.
     */
    private final DriverTable driver = new DriverTable(this, "drv_splix.dat") {
        @Override
        String[] splitAliases(String name) {
            if(name.equals("Dell 1100")) {
                return getDell3130Models();
            } else if(name.equals("Samsung M2020")) {
                return getSamsungM2023Models();
            } else {
                return super.splitAliases(name);
            }
        }
    };

    public SplixDrivers() {
        super("drv_splix");
    }

    @Override
    public List listDevices(Context context) {
        return driver.readEntries(context);
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new RasterPrinterDriver(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        return driver.matchEntries(context, query);
    }

    /**
     * Returns the static array itself rather than a copy, so writing into the result changes what
     * every later call sees.
     */
    static String[] getDell3130Models() {
        return dell3130Models;
    }

    static String[] getSamsungM2023Models() {
        return samsungM2023Models;
    }
}
