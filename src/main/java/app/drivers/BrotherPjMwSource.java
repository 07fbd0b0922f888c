/*
 * Offers Brother PJ, MW, RJ and QL printers, all printed through RasterPrinterDriver2. Every entry
 * uses the source id as its id and differs only by label. matchDevices scores a listed model 0 and
 * adds generic entries at 2 based on name fragments, with no check on the brand.
 */
package app.drivers;

import android.content.Context;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.PrinterDriver;
import printer.raster2.RasterPrinterDriver2;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to describe Brother drivers which are driven by the brother_pjmw
 * driver.
 */
public class BrotherPjMwSource extends DriverHost {
    private static final String[] pjMwModels = {"PJ-622", "PJ-623", "PJ-662",
      "PJ-663", "PJ-722", "PJ-723", "PJ-762", "PJ-763", "PJ-763MFi", "PJ-773",
      "PJ-822", "PJ-823", "PJ-883", "MW-120", "MW-140BT", "MW-145BT", "MW-260",
        "RJ-3050", "RJ-4030", "RJ-4030B", "RJ-4040", "RJ-4230", "QL-710W",
        "QL-720NW", "QL-1060N"};


    public BrotherPjMwSource() {
        super("internal|||brother_pjmw");
    }

    @Override
    public List listDevices(Context context) {
        List deviceList = new ArrayList();

        for (String model : pjMwModels)
            deviceList.add(new DriverEntry(sourceId, sourceId, "Brother "
                    + model));
        // Six generic labels follow the models: two each for PJ and MW, and one each for RJ and
        // QL. matchDevices offers the same six.
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother PJ"));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother PJ*3"));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother MW"));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother MW*260"));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother RJ"));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother QL"));
        return deviceList;

    }

    @Override
    public PrinterDriver createDriver(String jsonValue, String uriToUse) {
        // createDriver ignores which entry was chosen and always builds a RasterPrinterDriver2
        // from the given values.
        return new RasterPrinterDriver2(this, jsonValue, uriToUse);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List deviceList = new ArrayList();
        // No "brother" name check is made here, unlike the other Brother sources, so any name
        // containing a listed model matches.
        for (String model : pjMwModels)
            if (query.containsName(model))
                deviceList.add(new DriverEntry(sourceId, sourceId, "Brother "
                        + model, 0));
        // These fragment tests are independent of the model loop. If containsName holds for both
        // "PJ-763" and "pj-", that printer gets its named entry at 0 and also both PJ generic
        // entries at 2.
        if (query.containsName("pj-")) {
            deviceList.add(new DriverEntry(sourceId, sourceId,
                    "Generic Brother PJ", 2));
            deviceList.add(new DriverEntry(sourceId, sourceId,
                    "Generic Brother PJ*3", 2));
        }
        if (query.containsName("mw-")) {
            deviceList.add(new DriverEntry(sourceId, sourceId,
                    "Generic Brother MW", 2));
            deviceList.add(new DriverEntry(sourceId, sourceId,
                    "Generic Brother MW*260", 2));
        }
        if (query.containsName("rj-")) {
            deviceList.add(new DriverEntry(sourceId, sourceId,
                    "Generic Brother RJ", 2));
        }
        if (query.containsName("ql-")) {
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Brother QL", 2));
        }
        return deviceList;

    }


}
