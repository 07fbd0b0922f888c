package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import raster2.BasePrintDriver;
import raster2.SprtPrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * SPRT and Keener printers share one baseDriver string with no suffix, so only the display name
 * tells entries apart.
 */
public class SprtDrivers extends DriverHost {

    private static final String[] sprtModels = new String[] {
            "T9", "T10",
    };

    private static final String[] keenerModels = new String[] {
            "K-9BT", "K-10BT",
    };

    public SprtDrivers() {
        super("internal|||sprt");
    }

    @Override
    public List listAllPrinters(Context context) {
        List list = new ArrayList();
        // Order matters for listing: SPRT models, then their generic, then Keener models, then
        // theirs.
        for(String m: sprtModels) {
            list.add(new DriverEntry(baseDriver, baseDriver, "SPRT " + m));
        }
        list.add(new DriverEntry(baseDriver, baseDriver, "Generic SPRT"));
        for(String m: keenerModels) {
            list.add(new DriverEntry(baseDriver, baseDriver, "Keener " + m));
        }
        list.add(new DriverEntry(baseDriver, baseDriver, "Generic Keener"));
        return list;
    }

    @Override
    public BasePrintDriver createDriver(String driver, String model) {
        return new SprtPrinterDriver(this, driver, model);
    }

    @Override
    public List listDetectedPrinters(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // SPRT and Keener checks are independent; a query matching both gets both groups.
        if(query.hasAnyModel("sprt", "t9 bt printer", "t10 bt printer")) {
            for(String m: sprtModels) {
                if(query.hasModel(m)) {
                    list.add(new DriverEntry(baseDriver, baseDriver, "SPRT " + m, 0));
                }
            }
            // The generic entry is added whenever the brand check passes, even if no named model
            // matched.
            list.add(new DriverEntry(baseDriver, baseDriver,
                    "Generic SPRT", 2));
        }

        if(query.hasModel("keener")) {
            for(String m: keenerModels) {
                if(query.hasModel(m)) {
                    list.add(new DriverEntry(baseDriver, baseDriver, "Keener " + m, 0));
                }
            }
            list.add(new DriverEntry(baseDriver, baseDriver,
                    "Generic Keener", 2));
        }

        return list;
    }
}
