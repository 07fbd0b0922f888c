/*
 * Offers Canon PIXMA, PIXUS, MAXIFY and other Canon models and hands each job to a
 * CanonPrintService. Every entry uses the source id as its id, so entries differ only by label.
 * listDevices gives one "Canon " entry per model plus the generic IVEC entry. matchDevices scores
 * named models 0, a few extra names 1 and any printer reporting the ivec command 2.
 */
package app.drivers;

import android.content.Context;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.CanonPrintService;
import printer.raster2.PrinterDriver;

import java.util.ArrayList;
import java.util.List;

public class CanonPixmaSource extends DriverHost {

    /**
     * Model strings mix "Series" and "series", and some have no range prefix. matchDevices strips
     * only PIXMA and PIXUS before testing, so the text left after that is what containsName is
     * asked about.
     */
    private static final String pixmaModels[] = { "PIXMA iP8700 Series",
            "PIXMA iP7200 Series", "PIXMA iP2600 Series", "PIXMA iP2500 Series",
            "PIXMA iP1900 Series", "PIXMA iP1800 Series", "PIXMA iP1700 Series",
            "PIXMA iP1600 Series", "PIXMA iP1500 Series", "PIXMA iP1300 Series",
            "PIXMA iP1200 series", "PIXMA iP1100 series", "PIXMA MG8100 Series",
            "PIXMA MG7100 Series", "PIXMA MG6400 Series", "PIXMA MG6300 Series",
            "PIXMA MG6200 Series", "PIXMA MG6100 Series", "PIXMA MG5550 Series",
            "PIXMA MG5500 Series", "PIXMA MG5400 Series", "PIXMA MG5300 Series",
            "PIXMA MG5200 Series", "PIXMA MG4200 Series", "PIXMA MG4100 Series",
            "PIXMA MG3500 Series", "PIXMA MG3200 Series", "PIXMA MG3100 Series",
            "PIXMA MX300 Series", "PIXMA MX320 Series", "PIXMA MX340 Series",
            "PIXMA MX350 Series", "PIXMA MX370 Series", "PIXMA MX390 Series",
            "PIXMA MX410 Series", "PIXMA MX420 Series", "PIXMA MX430 Series",
            "PIXMA MX450 Series", "PIXMA MX470 Series", "PIXMA MX510 Series",
            "PIXMA MX520 Series", "PIXMA MX530 Series", "PIXMA MX710 Series",
            "PIXMA MX720 Series", "PIXMA MX870 Series", "PIXMA MX880 Series",
            "PIXMA MX890 Series", "PIXMA MP110", "PIXMA MP130", "PIXMA MP160",
            "PIXMA MP230 Series", "PIXMA MP260 Series", "PIXMA MP495",
            "PIXMA MP499", "PIXUS MG8230", "PIXUS MG8130", "PIXUS MG6230",
            "PIXUS MG6130", "PIXUS MG5330", "PIXUS MG5230", "PIXUS MG4130",
            "PIXUS MG3130", "PIXUS MX893", "PIXUS MX883", "PIXUS MX870",
            "PIXUS MX513", "PIXUS MX420", "PIXUS MX350", "PIXMA G2020 Series",
            "PIXMA G2060 Series", "MAXIFY MB2320", "TS6150", "MG7700", "PIXMA MX490", "PIXMA E510", "MG5750",
            "MG3600", "MB5400", "MX452", "MG6800", "MG3400", "G6000",
            "TS3100", "G7000 Series", "G5000 Series", "GX6000 Series", "MG3000 series", "TS3400",
            "TS700", "TS3300", "TS200", "TR4700", "TS3700","MX920" };

    public CanonPixmaSource() {
        super("internal|||generic_bjnp_jpeg");
    }

    /**
     * Provide a list of the known supported pixma models, and a generic
     * printer.
     */
    @Override
    public List listDevices(Context context) {
        List deviceList = new ArrayList();
        for (String pm : pixmaModels)
            deviceList
                    .add(new DriverEntry(sourceId, sourceId, "Canon " + pm));
        deviceList.add(new DriverEntry(sourceId, sourceId,
                "Generic Canon PIXMA/PIXUS (IVEC)"));
        return deviceList;
    }

    @Override
    public PrinterDriver createDriver(String jsonValue, String uriToUse) {
        // The service is returned as a PrinterDriver, and the same class serves every entry from
        // this source.
        CanonPrintService service = new CanonPrintService(this, jsonValue, uriToUse);
        return service;
    }

    /**
     * If the printer is a Canon, see if it's one of the printers we know about.
     * Any printer supporting the ivec command matches the generic entry.
     */

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List deviceList = new ArrayList();
        if (query.startsWithName("canon")) {
            for (String pm : pixmaModels) {
                // For example, "PIXMA MG5300 Series" is tested as "MG5300 Series" and "PIXUS
                // MX870" as "MX870". "MAXIFY MB2320" keeps its prefix because only PIXMA and PIXUS
                // are removed. The label still uses the full string.
                if (query.containsName(pm.replaceAll("PIXMA|PIXUS", "")
                        .trim()))
                    deviceList.add(new DriverEntry(sourceId, sourceId,
                            "Canon " + pm, 0));
            }
            // Four of these five names are not in pixmaModels, but TS3700 is, so a name matching
            // it can get both its named entry at 0 and the generic entry at 1. The checks are not
            // exclusive, and each one that holds adds another copy.
            if (query.containsName("ts3500")) {
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Canon PIXMA/PIXUS (IVEC)", 1));

            }
            if (query.containsName("ts3700")) {
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Canon PIXMA/PIXUS (IVEC)", 1));
            }
            if (query.containsName("ts5100")) {
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Canon PIXMA/PIXUS (IVEC)", 1));

            }
            if (query.containsName("tr8600")) {
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Canon PIXMA/PIXUS (IVEC)", 1));
            }
            if (query.containsName("e470")) {
                deviceList.add(new DriverEntry(sourceId, sourceId,
                        "Generic Canon PIXMA/PIXUS (IVEC)", 1));
            }
        }
        // This check sits outside the "canon" name test, so any query with the ivec command gets
        // the generic entry at 2, whatever its name. A Canon name already matched above may then
        // hold the generic entry twice, at 1 and at 2.
        if (query.hasCommand("ivec"))
            deviceList.add(new DriverEntry(sourceId, sourceId,
                    "Generic Canon PIXMA/PIXUS (IVEC)", 2));
        return deviceList;
    }
}
