/*
 * Offers Brother printers from three model tables, bh9, bh11 and bhs13, and creates a
 * JpegPrintDriver for each job. listDevices builds one entry per model, with an id made of the
 * source id, the model and the table suffix, and then a generic entry per table whose id is the
 * source id plus the suffix. matchDevices only considers queries whose name starts with "brother".
 * Its ids carry only the table suffix, so the per-model ids appear only in the listing. Named
 * models score 0, bh9ExtraModels 1 and the HBP fallback 2.
 */
package app.drivers;

import android.content.Context;

import print.session.DriverEntry;
import print.session.PrinterQuery;
import printer.raster2.JpegPrintDriver;
import printer.raster2.PrinterDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to describe Brother inkjets driven by the BH9, BH11 and BHS13
 * drivers.
 */
public class BrotherInkjetSource extends DriverHost {

    private static final String bh9Models[] = { "DCP-365CN", "DCP-373CW",
            "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN",
            "DCP-535CN", "DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW",
            "DCP-597CW", "DCP-J140W", "DCP-J315W", "DCP-J515N", "DCP-J515W",
            "DCP-J715N", "DCP-J715W", "MFC-253CW", "MFC-255CW", "MFC-257CW",
            "MFC-295CN", "MFC-490CN", "MFC-490CW", "MFC-495CN", "MFC-495CW",
            "MFC-695CDN", "MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN",
            "MFC-990CW", "MFC-J265W", "MFC-J270W", "MFC-J410W", "MFC-J415W",
            "MFC-J615N", "MFC-J615W", "MFC-J630W", "MFC-J850DN", "MFC-J885DW",
            "MFC-J950DN", "MFC-5490CN", "DCP-6690CW", "MFC-5890CN",
            "MFC-5895CW", "MFC-6490CN", "MFC-6490CW", "MFC-6890CN",
            "MFC-6890CDW", "DCP-135C", "DCP-195C", "DCP-J100", "DCP-J105",
            "DCP-J125", "DCP-J132W", "DCP-J152W", "DCP-J172W", "DCP-J552DW",
            "DCP-J752DW", "DCP-T300", "DCP-T500W", "DCP-T700W", "DCP-T710W",
            "MFC-T800W", "MFC-290C", "MFC-870CDN", "MFC-J200", "MFC-J220",
            "MFC-J285DW", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW",
            "MFC-J650DW", "MFC-J680DW", "MFC-J745DW", "MFC-J870DW",
            "MFC-J875DW", "DCP-T220" };

    /**
     * listDevices never lists these models; a match on one yields the generic BH9 label at score 1
     * instead of a named entry.
     */
    private static final String bh9ExtraModels[] = { "DCP-T520W", "DCP-T530DW", "DCP-T310", "DCP-T420W" };

    private static final String bh11Models[] = { "DCP-J525N", "DCP-J525W",
            "DCP-J725N", "DCP-J725DW", "DCP-J925N", "DCP-J925DW", "MFC-J275W",
            "MFC-J280W", "MFC-J425W", "MFC-J430W", "MFC-J432W", "MFC-J435W",
            "MFC-J4340DW", "MFC-J540N", "MFC-J625DW", "MFC-J635DW",
            "MFC-J705D", "MFC-J740N", "MFC-J810DN", "MFC-J825N", "MFC-J825DW",
            "MFC-J835DW", "MFC-J840N", "MFC-J860DN", "MFC-J940N",
            "MFC-J955DN", "MFC-J960DN", "MFC-J985DW", "MFC-J5910DW",
            "MFC-J5910CDW", "MFC-J6310W", "MFC-J6510DW", "MFC-J6710DW",
            "MFC-J6710CDW", "MFC-J6910DW", "MFC-J6910CDW" };

    private static final String bhs13Models[] = { "DCP-J4110DW",
            "DCP-J4120DW", "DCP-J4120N", "DCP-J4210N", "DCP-J4215N",
            "DCP-J4220N", "DCP-J4225N", "MFC-J2310", "MFC-J2320", "MFC-J2510",
            "MFC-J2720", "MFC-J3520", "MFC-J3720", "MFC-J4305DW",
            "MFC-J4310DW", "MFC-J4315DW", "MFC-J4320DW", "MFC-J4405DW",
            "MFC-J4410DW", "MFC-J4415DW", "MFC-J4420DW", "MFC-J4505DW",
            "MFC-J4510DW", "MFC-J4515DW", "MFC-J4510N", "MFC-J4605DW",
            "MFC-J4610DW", "MFC-J4615DW", "MFC-J4620DW", "MFC-J4625DW",
            "MFC-J4710DW", "MFC-J4720N", "MFC-J4725N", "MFC-J4810DN",
            "MFC-J4910CDW", "MFC-J497DW", "MFC-J5320DW", "MFC-J5520DW",
            "MFC-J5620DW", "MFC-J5620CDW", "MFC-J5625DW", "MFC-J5720DW",
            "MFC-J5720CDW", "MFC-J5820DN", "MFC-J5920DW", "MFC-J6520DW",
            "MFC-J6720DW", "MFC-J6920DW", "MFC-J6925DW", "MFC-J6930DW" };

    public BrotherInkjetSource() {
        super("internal|||generic_hbp_jpeg");
    }

    /**
     * Lists the known models of each driver variant, each list followed by
     * a generic entry for that variant.
     */
    @Override
    public List listDevices(Context context) {
        List deviceList = new ArrayList();

        // For example, DCP-365CN gets the id sourceId + "DCP-365CNBH9" and the label "Brother
        // DCP-365CN".
        for (String model : bh9Models)
            deviceList.add(new DriverEntry(sourceId, sourceId + model + "BH9",
                    "Brother " + model));
        deviceList.add(new DriverEntry(sourceId, sourceId + "BH9",
                "Generic Brother Inkjet (BH9)"));

        for (String model : bh11Models)
            deviceList.add(new DriverEntry(sourceId, sourceId + model + "BH11",
                    "Brother " + model));
        deviceList.add(new DriverEntry(sourceId, sourceId + "BH11",
                "Generic Brother Inkjet (BH11)"));

        for (String model : bhs13Models)
            deviceList.add(new DriverEntry(sourceId, sourceId + model + "BHS13",
                    "Brother " + model));
        deviceList.add(new DriverEntry(sourceId, sourceId + "BHS13",
                "Generic Brother Inkjet (BHS13)"));

        return deviceList;
    }

    @Override
    public PrinterDriver createDriver(String jsonValue, String uriToUse) {
        // The same driver class is built whichever table an entry came from, with jsonValue and
        // uriToUse passed straight through.
        return new JpegPrintDriver(this, jsonValue, uriToUse);
    }

    /**
     * Only Brother printers are matched. The generic BH9 entry is offered for
     * HBP printers flagged as Brother inkjets.
     */
    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List deviceList = new ArrayList();
        // Every check sits inside this test, so a query whose name does not start with "brother"
        // returns an empty list even if it carries the HBP type or command.
        if (query.startsWithName("brother")) {
            // The tables are scanned independently with no de-duplication, so a name for which
            // containsName holds for several models gets one entry per model.
            for (String model : bh9Models) {
                if (query.containsName(model)) {
                    deviceList.add(new DriverEntry(sourceId, sourceId + "BH9",
                            "Brother " + model, 0));
                }
            }
            for (String model : bh9ExtraModels) {
                if (query.containsName(model)) {
                    deviceList.add(new DriverEntry(sourceId, sourceId + "BH9",
                            "Generic Brother Inkjet (BH9)", 1));
                }
            }
            // bh11 and bhs13 matches keep the model's own label, unlike bh9ExtraModels matches.
            for (String model : bh11Models) {
                if (query.containsName(model)) {
                    deviceList.add(new DriverEntry(sourceId, sourceId + "BH11",
                            "Brother " + model, 0));
                }
            }
            for (String model : bhs13Models) {
                if (query.containsName(model)) {
                    deviceList.add(new DriverEntry(sourceId, sourceId
                            + "BHS13", "Brother " + model, 0));
                }
            }
            // The fallback needs both an HBP type or command and the query's brotherJ flag.
            // BrotherLaserSource makes the same HBP test with brotherJ false, so a Brother HBP
            // printer gets a generic entry from exactly one of the two sources.
            if ((query.hasMimeType("application/vnd.brother-hbp") || query
                    .hasCommand("hbp")))
                if (query.brotherJ)
                    deviceList.add(new DriverEntry(sourceId, sourceId + "BH9",
                            "Generic Brother Inkjet (BH9)", 2));
        }
        return deviceList;
    }

}
