/*
 * Provides a second family of raster drivers backed by the "drv_hplip.dat" table. As in the other
 * table-backed host, an anonymous DriverTable subclass adds extra model names for certain entries,
 * two respellings for names containing "Professional ", and fixed scores that combine exact entry
 * names with tests on the query's name, color, laser, label and PCL flags. Any entry or query that
 * no rule covers is scored by the base DriverTable. listDevices and matchDevices delegate to the
 * table, and createDriver returns a RasterPrinterDriver. The alias arrays are static, filled once
 * at class load and reached through package-private getters.
 */
package app.drivers;

import print.session.PrinterQuery;
import printer.raster2.RasterPrinterDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.List;

public class HplipDrivers extends DriverHost {
    /**
     * Each array holds the extra model names for one entry, and splitAliases chooses it by the
     * entry's exact name.
     */
    private static final String[] ricohMpC2003;
    private static final String[] hpLaserJetProfessionalFamily;
    private static final String[] pantumLaserFamily;
    private static final String[] genericPantumLaserDuplex;
    private static final String[] hpColorLaserJetCp1525n;
    private static final String[] hpLaserMfpFamily;
    private static final String[] hpEnvy6010;
    private static final String[] hpEnvy7855;
    private static final String[] genericMultiFunctionFamily;
    private static final String[] colorMultiFunctionFamily;
    private static final String[] hpDeskjet4200;
    private static final String[] hpSmartTank520540;
    private static final String[] hpSmartTank580590;
    /**
     * Built in the constructor; it is the only state that listDevices and matchDevices rely on.
     */
    private final DriverTable driverTable;

    static {
        // The same entry name maps to this same single alias in the other table-backed host's
        // class.
        ricohMpC2003 = new String[]{"RICOH MP C2003"};
        hpLaserJetProfessionalFamily = new String[]{"HP LaserJet Professional p1102w", "HP LaserJet Professional m12a", "HP LaserJet Professional m12w"};
        pantumLaserFamily = new String[]{"Pantum M6500 series", "Pantum P2510 series", "Pantum P2200 series", "Generic Pantum Laser"};
        genericPantumLaserDuplex = new String[]{"Generic Pantum Laser (duplex)"};
        hpColorLaserJetCp1525n = new String[]{"HP Color LaserJet cp1525n"};
        hpLaserMfpFamily = new String[]{"HP Laser 103a", "HP Laser 107a", "HP Laser 107r", "HP Laser 107w", "HP Laser 108a", "HP Laser 108w", "HP Laser 103 107 108", "HP Laser MFP 131a", "HP Laser MFP 133pn", "HP Laser MFP 135a", "HP Laser MFP 135ag", "HP Laser MFP 135r", "HP Laser MFP 135w", "HP Laser MFP 135wg", "HP Laser MFP 135wr", "HP Laser MFP 136a", "HP Laser MFP 136w", "HP Laser MFP 136nw", "HP Laser MFP 137fnw", "HP Laser MFP 137fwg", "HP Laser MFP 138p", "HP Laser MFP 138pn", "HP Laser MFP 138pnw", "HP Laser MFP 138fnw", "HP Laser MFP 131 133 135-138"};
        hpEnvy6010 = new String[]{"HP Envy 6010"};
        hpEnvy7855 = new String[]{"HP Envy 7855"};
        // A monochrome catch-all list aliased to the generic monochrome PCL entry; many of its
        // names are scored in scoreModel by prefix or exact name.
        genericMultiFunctionFamily = new String[]{"Xerox WC 6515", "Brother MFC-8810DW", "HP LaserJet M1536dnf MFP", "Generic Kyocera TASKalfa 180", "Generic Kyocera TASKalfa 255", "Generic Kyocera TASKalfa 300i", "Generic Kyocera TASKalfa 305", "Generic Kyocera TASKalfa 420i", "Generic Kyocera TASKalfa 520i", "Generic Kyocera TASKalfa 3010i", "Generic Kyocera TASKalfa 3500i", "Generic Kyocera TASKalfa 4500i", "Generic Kyocera TASKalfa 5500i", "Generic Kyocera TASKalfa 6500i", "Generic Kyocera FS-820", "Generic Kyocera FS-1028MFP", "Generic Kyocera FS-1030D", "Generic Kyocera FS-1100", "Generic Kyocera FS-1118MFP", "Generic Kyocera FS-1120D", "Generic Kyocera FS-1128MFP", "Generic Kyocera FS-1300D", "Generic Kyocera FS-1320D", "Generic Kyocera FS-1370DN", "Generic Kyocera FS-2000D", "Generic Kyocera FS-3040MFP", "Generic Kyocera FS-3900DN", "Generic Kyocera FS-4020DN", "Generic Kyocera FS-6025MFP", "Generic Kyocera FS-6525MFP", "Generic Kyocera CS 255", "Generic Kyocera CS 4500i", "Generic Kyocera CS 6500i", "Generic Kyocera KM-1635", "Generic Kyocera KM-2550", "Generic Kyocera KM-2560", "Generic Kyocera KM-2810", "Generic Kyocera KM-2820", "Generic Kyocera KM-3530", "Generic Kyocera KM-5050", "Generic Canon IR", "Generic Canon IR-ADV", "Generic Ricoh Aficio MP", "Generic Ricoh Aficio SP", "Generic Xerox", "Generic HP", "Generic Canon MF", "Generic Dell", "Generic Samsung", "Generic Lexmark", "Generic Brother"};
        // The color counterpart of the list above, aliased to the generic color PCL entry.
        colorMultiFunctionFamily = new String[]{"HP DeskJet 2800 series", "Brother MFC-L3770CDW", "Brother MFC-9140CDN", "Brother HL-4150CDN", "Generic Kyocera TASKalfa 250ci", "Generic Kyocera TASKalfa 300ci", "Generic Kyocera TASKalfa 351ci", "Generic Kyocera TASKalfa 400ci", "Generic Kyocera TASKalfa 3050ci", "Generic Kyocera TASKalfa 3550ci", "Generic Kyocera TASKalfa 3551ci", "Generic Kyocera TASKalfa 4550ci", "Generic Kyocera TASKalfa 7550ci", "Generic Kyocera FS-1030MFP", "Generic Kyocera FS-1035MFP", "Generic Kyocera FS-1130MFP", "Generic Kyocera FS-1135MFP", "Generic Kyocera FS-1370DN", "Generic Kyocera FS-3140MFP", "Generic Kyocera FS-3640MFP", "Generic Kyocera FS-4200DN", "Generic Kyocera FS-C1020MFP", "Generic Kyocera FS-C2026MFP", "Generic Kyocera FS-C2126MFP", "Generic Kyocera FS-C2526MFP", "Generic Kyocera FS-C2626MFP", "Generic Kyocera FS-C5015N", "Generic Kyocera FS-C5100DN", "Generic Kyocera FS-C5150DN", "Generic Kyocera FS-C5250DN", "Generic Kyocera FS-C5300DN", "Generic Kyocera FS-C5350DN", "Generic Kyocera FS-C5400DN", "Generic Kyocera FS-C8020MFP", "Generic Kyocera FS-C8025MFP", "Generic Kyocera FS-C8525MFP", "Generic Kyocera CS 3050ci", "Generic Kyocera CS 3550ci", "Generic Kyocera CS 5550ci", "Generic Kyocera M6230cidn", "Generic Kyocera M6235cidn", "Generic Kyocera M6630cidn", "Generic Kyocera M6635cidn", "Generic Kyocera P6230cdn", "Generic Kyocera P6235cdn", "Generic Kyocera P7240cdn", "Generic Canon IR C", "Generic Canon IR-ADV C", "Generic Ricoh Aficio MP C", "Generic Ricoh Aficio SP C", "Generic Xerox Color", "Generic HP Color", "Generic Canon MF Color", "Generic Dell Color", "Generic Samsung Color", "Generic Lexmark Color", "Generic Brother Color"};
        hpDeskjet4200 = new String[]{"HP Deskjet 4200 Series"};
        // The underscore is part of the name, and scoreModel raises this entry only for a query
        // whose name is exactly this string.
        hpSmartTank520540 = new String[]{"HP Smart Tank 520_540 Series"};
        hpSmartTank580590 = new String[]{"HP Smart Tank 580_590 Series"};
    }

    public HplipDrivers() {
        super("drv_hplip");
        this.driverTable = new DriverTable(this, "drv_hplip.dat") {

            // Additional model names that are served by the given driver entry.
            @Override
            String[] splitAliases(String str) {
                // Each branch compares exactly and returns the shared static array, which callers
                // must not modify; names without a branch fall through to the base table.
                if (str.equals("HP Color LaserJet 5500")) {
                    return HplipDrivers.getRicohMpC2003();
                }
                // This spelling with a space and the unspaced one on the next branch are different
                // keys that lead to different alias arrays.
                if (str.equals("HP LaserJet Professional p 1102w")) {
                    return HplipDrivers.getHpLaserJetProfessionalFamily();
                }
                if (str.equals("HP LaserJet Professional p1102")) {
                    return HplipDrivers.getPantumLaserFamily();
                }
                if (str.equals("HP LaserJet Professional p1606dn")) {
                    return HplipDrivers.getGenericPantumLaserDuplex();
                }
                if (str.equals("HP Color LaserJet cp1515n")) {
                    return HplipDrivers.getHpColorLaserJetCp1525n();
                }
                if (str.equals("HP Laser Ns 1020")) {
                    return HplipDrivers.getHpLaserMfpFamily();
                }
                if (str.equals("HP Envy 5660 Series")) {
                    return HplipDrivers.getHpEnvy6010();
                }
                if (str.equals("HP Envy Photo 7800 Series")) {
                    return HplipDrivers.getHpEnvy7855();
                }
                // This branch and the next attach the two large catch-all lists, and their entries
                // are scored by the PCL rules at the end of scoreModel.
                if (str.equals("Generic PCL 5e/PCL XL Printer")) {
                    return HplipDrivers.getGenericMultiFunctionFamily();
                }
                if (str.equals("Generic PCL 5c/PCL XL Printer")) {
                    return HplipDrivers.getColorMultiFunctionFamily();
                }
                if (str.equals("HP Deskjet 4100 Series")) {
                    return HplipDrivers.getHpDeskjet4200();
                }
                if (str.equals("HP Smart Tank 510 Series")) {
                    return HplipDrivers.getHpSmartTank520540();
                }
                if (str.equals("HP Smart Tank Plus 570 Series")) {
                    return HplipDrivers.getHpSmartTank580590();
                }
                return super.splitAliases(str);
            }

            // Alternative spellings of a model name.
            @Override
            String[] splitNames(String str) {
                // A name such as "X Professional Y" yields "X Pro Y" and "X Y"; String.replace
                // changes every occurrence, not just the first.
                if (str.contains("Professional ")) {
                    return new String[]{str.replace("Professional ", "Pro "), str.replace("Professional ", "")};
                }
                return super.splitNames(str);
            }

            // Ranks how well a driver entry fits the queried printer.
            @Override
            int scoreModel(String str, PrinterQuery printerQuery) {
                // Uses hasExactName rather than a substring test, so only one specific query name
                // raises this entry to 2.
                if (str.equals("HP Laser Ns 1020") && printerQuery.hasExactName("HP Laser 1003-1008")) {
                    return 2;
                }
                // These two entries get 1 only when the query name equals the entry name exactly.
                if (str.equals("HP Smart Tank 520_540 Series") && printerQuery.hasExactName(str)) {
                    return 1;
                }
                if (str.equals("HP Smart Tank 580_590 Series") && printerQuery.hasExactName(str)) {
                    return 1;
                }
                if (str.equals("HP Officejet 100 Mobile l411") && printerQuery.containsName("ojl411")) {
                    return 0;
                }
                // hasAnyName accepts either of the two fragments, whereas the rule just above
                // needs its single fragment.
                if (str.equals("HP OfficeJet 150 Mobile l511") && printerQuery.hasAnyName("ojl511", "officejet150")) {
                    return 0;
                }
                // The same name test combined with opposite results from hasModelSuffix("-", "d")
                // means at most one of these two generic entries can score 1 for a given query.
                if (str.equals("Generic Pantum Laser") && printerQuery.containsName("pantum") && !printerQuery.hasModelSuffix("-", "d")) {
                    return 1;
                }
                if (str.equals("Generic Pantum Laser (duplex)") && printerQuery.containsName("pantum") && printerQuery.hasModelSuffix("-", "d")) {
                    return 1;
                }
                // Strips the prefix and requires the query name to contain the remaining model
                // text, so each generic name in the catch-all lists matches only its own model.
                if (str.startsWith("Generic Kyocera ") && printerQuery.containsName("kyocera") && printerQuery.containsName(str.replace("Generic Kyocera ", ""))) {
                    return 1;
                }
                // The monochrome rules require color to be false, while the color rules below test
                // the name alone, so a color query whose name contains only the shorter fragment
                // is rejected here and may be caught later.
                if (str.equals("Generic Canon IR") && printerQuery.containsName("canon ir") && !printerQuery.color) {
                    return 2;
                }
                if (str.equals("Generic Canon IR-ADV") && printerQuery.containsName("canon ir-adv") && !printerQuery.color) {
                    return 2;
                }
                if (str.equals("Generic Canon IR C") && printerQuery.containsName("canon ir c")) {
                    return 2;
                }
                if (str.equals("Generic Canon IR-ADV C") && printerQuery.containsName("canon ir-adv c")) {
                    return 2;
                }
                // These four rules return 1 or 2 depending on rankFor, rather than a fixed number.
                if (str.equals("Generic Ricoh Aficio MP") && printerQuery.containsName("ricoh aficio mp") && !printerQuery.color) {
                    return rankFor(printerQuery);
                }
                if (str.equals("Generic Ricoh Aficio SP") && printerQuery.containsName("ricoh aficio sp") && !printerQuery.color) {
                    return rankFor(printerQuery);
                }
                if (str.equals("Generic Ricoh Aficio MP C") && printerQuery.containsName("ricoh aficio mp c")) {
                    return rankFor(printerQuery);
                }
                if (str.equals("Generic Ricoh Aficio SP C") && printerQuery.containsName("ricoh aficio sp c")) {
                    return rankFor(printerQuery);
                }
                // This entry has two rules; when both would hold, this one returns 1 before the
                // second, which returns 2, is reached.
                if (str.equals("Generic Xerox") && printerQuery.containsName("xerox") && printerQuery.isLaser && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Xerox") && printerQuery.containsName("fx docuprint m115")) {
                    return 2;
                }
                if (str.equals("Generic Xerox Color") && printerQuery.containsName("xerox") && printerQuery.isLaser && printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic HP") && printerQuery.containsName("hp") && printerQuery.isLaser && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic HP Color") && printerQuery.containsName("hp") && printerQuery.isLaser && printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Canon MF") && printerQuery.containsName("canon mf") && printerQuery.isLaser && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Canon MF Color") && printerQuery.containsName("canon mf") && printerQuery.isLaser && printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Dell") && printerQuery.containsName("dell") && printerQuery.isLaser && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Dell Color") && printerQuery.containsName("dell") && printerQuery.isLaser && printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Samsung") && printerQuery.containsName("samsung") && printerQuery.isLaser && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Samsung Color") && printerQuery.containsName("samsung") && printerQuery.isLaser && printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Lexmark") && printerQuery.containsName("lexmark") && printerQuery.isLaser && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Lexmark Color") && printerQuery.containsName("lexmark") && printerQuery.isLaser && printerQuery.color) {
                    return 1;
                }
                // Label printers are excluded here and in the color rule below, even when they are
                // lasers with the brand in their name.
                if (str.equals("Generic Brother") && printerQuery.containsName("brother") && printerQuery.isLaser && !printerQuery.isLabelPrinter && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic Brother Color") && printerQuery.containsName("brother") && printerQuery.isLaser && !printerQuery.isLabelPrinter && printerQuery.color) {
                    return 1;
                }
                // A general fallback for any PCL query, split only by the color flag; it is
                // reached only when no earlier rule has returned.
                if (str.equals("Generic PCL 5e/PCL XL Printer") && printerQuery.pcl && !printerQuery.color) {
                    return 1;
                }
                if (str.equals("Generic PCL 5c/PCL XL Printer") && printerQuery.pcl && printerQuery.color) {
                    return 1;
                }
                // Entries and queries that no rule above covers get the base DriverTable score.
                return super.scoreModel(str, printerQuery);
            }

            // Returns 1 for a PCL query and 2 otherwise; it is shared by the four rules above that
            // use it.
            private int rankFor(PrinterQuery printerQuery) {
                return printerQuery.pcl ? 1 : 2;
            }
        };
    }

    /**
     * Returns the shared array itself rather than a copy.
     */
    static String[] getRicohMpC2003() {
        return ricohMpC2003;
    }

    static String[] getHpColorLaserJetCp1525n() {
        return hpColorLaserJetCp1525n;
    }

    static String[] getHpDeskjet4200() {
        return hpDeskjet4200;
    }

    static String[] getHpEnvy6010() {
        return hpEnvy6010;
    }

    static String[] getHpEnvy7855() {
        return hpEnvy7855;
    }

    static String[] getHpLaserMfpFamily() {
        return hpLaserMfpFamily;
    }

    static String[] getPantumLaserFamily() {
        return pantumLaserFamily;
    }

    static String[] getGenericPantumLaserDuplex() {
        return genericPantumLaserDuplex;
    }

    static String[] getHpLaserJetProfessionalFamily() {
        return hpLaserJetProfessionalFamily;
    }

    static String[] getHpSmartTank520540() {
        return hpSmartTank520540;
    }

    static String[] getHpSmartTank580590() {
        return hpSmartTank580590;
    }

    static String[] getColorMultiFunctionFamily() {
        return colorMultiFunctionFamily;
    }

    static String[] getGenericMultiFunctionFamily() {
        return genericMultiFunctionFamily;
    }

    @Override
    public List listDevices(Context context) {
        // Entries come only from the table built in the constructor.
        return this.driverTable.readEntries(context);
    }

    @Override
    public PrinterDriver createDriver(String str, String str2) {
        // Passes both strings through unchanged; this host builds a RasterPrinterDriver where the
        // other table-backed host builds an IjsPrintDriver.
        return new RasterPrinterDriver(this, str, str2);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery printerQuery) {
        // The overridden hooks above hold all of this host's model-specific matching rules.
        return this.driverTable.matchEntries(context, printerQuery);
    }
}
