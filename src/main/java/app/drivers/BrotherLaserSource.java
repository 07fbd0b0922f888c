/*
 * Offers Brother laser models and two Lenovo names, handing every job to a BrotherLaserDriver.
 * Every entry uses the source id as its id, so entries differ only by label. listDevices returns
 * one entry per model plus "Generic Brother Laser", and matchDevices scores named models 0 and the
 * generic entry 2.
 */
package app.drivers;

import android.content.Context;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.BrotherLaserDriver;
import printer.raster2.PrinterDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to describe Brother drivers which are driven by the brlaser driver.
 */
public class BrotherLaserSource extends DriverHost {

    private static final String[] laserModels = { "DCP-1510 Series",
            "DCP-1600 Series", "DCP-7030", "DCP-7040", "DCP-7055",
            "DCP-7055W", "DCP-7060D", "DCP-7065DN", "DCP-7080",
            "DCP-L2500D Series", "DCP-L2520D Series", "DCP-L2540DW Series",
            "HL-1110 Series", "HL-1200 Series", "HL-1210 Series",
            "HL-2030 Series", "HL-2040 Series", "HL-2130 Series",
            "HL-2140 Series", "HL-2220 Series", "HL-L2300D Series",
            "HL-L2305D Series", "HL-L2315D Series", "HL-L2320D Series",
            "HL-L2340D Series", "HL-L2360D Series", "HL-L2365D Series",
            "MFC-1910W", "MFC-7240", "MFC-7360N", "MFC-7365DN", "MFC-7840W",
            "MFC-L2710DW Series", "MFC-L2750W", "HL-2270DW", "HL-L2402D",
            "DCP-1610W"};

    /**
     * These names are matched only by exact name, and they map to the generic laser label instead
     * of a named one.
     */
    private static final String[] lenovoModels = {"Lenovo M7400", "Lenovo LJ2200"};


    public BrotherLaserSource() {
        super("internal|||generic_brlaser");
    }

    @Override
    public List listDevices(Context context) {
        List deviceList = new ArrayList();

        for (String model : laserModels)
            deviceList.add(new DriverEntry(sourceId, sourceId, "Brother "
                    + model));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother Laser"));
        return deviceList;

    }

    @Override
    public PrinterDriver createDriver(String jsonValue, String uriToUse) {
        return new BrotherLaserDriver(this, jsonValue, uriToUse);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List deviceList = new ArrayList();
        if (query.startsWithName("brother")) {
            // Each model for which containsName holds adds its own entry, and nothing removes
            // duplicates.
            for (String model : laserModels)
                if (query.containsName(model))
                    deviceList.add(new DriverEntry(sourceId, sourceId, "Brother "
                            + model, 0));
            // This mirrors the BH9 fallback in BrotherInkjetSource with the brotherJ test
            // inverted, so Brother HBP printers not flagged by brotherJ land here.
            if ((query.hasMimeType("application/vnd.brother-hbp") || query
                    .hasCommand("hbp"))
                    && !query.brotherJ)
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Brother Laser", 2));
        }
        // This loop runs outside the "brother" name check, so the Lenovo names are tested whatever
        // the query's name starts with.
        for (String lenovoModel : lenovoModels)
            if (query.hasExactName(lenovoModel))
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Brother Laser", 2));
        return deviceList;

    }
}
