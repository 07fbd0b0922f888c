/*
 * Provides one family of print drivers whose model list lives in the "drv_gutenprint.dat" table.
 * The constructor wraps that table in an anonymous DriverTable subclass that adds this family's
 * rules: extra model names for certain entries, alternative prefix spellings, and fixed scores for
 * particular entry and query combinations. Any name those rules do not cover falls through to the
 * base DriverTable logic. listDevices and matchDevices both delegate to the table, and
 * createDriver turns a chosen entry into an IjsPrintDriver. The static alias arrays are filled
 * once at class load and reached from the inner class through package-private getters.
 */
package app.drivers;

import print.session.PrinterQuery;
import printer.raster2.IjsPrintDriver;
import printer.raster2.PrinterDriver;

import android.content.Context;

import java.util.List;

public class GutenprintDrivers extends DriverHost {
    /**
     * Each array holds the extra model names for exactly one driver entry: splitAliases maps an
     * entry name to it, and scoreModel also consults three of them.
     */
    private static final String[] canonMp600r;
    private static final String[] canonIp5200r;
    private static final String[] ricohC2003;
    private static final String[] canonLbp6650;
    private static final String[] canonI560;
    private static final String[] brotherHl5380dw;
    private static final String[] canonE510;
    private static final String[] brotherMfc9340;
    private static final String[] canonTs8120;
    private static final String[] ricohMpC3503;
    private static final String[] okiB401;
    private static final String[] genericCanonIp110;
    private static final String[] genericCanonIp90;
    private static final String[] genericEpsonM100Family;
    private static final String[] genericEpsonT11Family;
    private static final String[] genericEpsonTx11Family;
    private static final String[] genericEpsonT23;
    private static final String[] genericEpsonT24;
    private static final String[] canonIp2800Family;
    private static final String[] hpDesignJet510;
    private static final String[] genericEpsonL1800;
    private static final String[] genericEpsonL1300;
    private static final String[] genericEpsonL800Family;
    private static final String[] genericEpsonL100Family;
    private static final String[] brotherHl6050;
    private static final String[] canonMg3620;
    private static final String[] dellColorMfpE525w;
    private static final String[] brotherHlL2350dw;
    /**
     * The only per-instance state: it is built in the constructor and used by both listDevices and
     * matchDevices.
     */
    private final DriverTable driverTable;

    static {
        // The static initializer runs at class load, before any constructor, so none of these
        // arrays is null when splitAliases or scoreModel reads them.
        canonMp600r = new String[]{"Canon PIXMA MP600R"};
        canonIp5200r = new String[]{"Canon PIXMA iP5200R"};
        ricohC2003 = new String[]{"RICOH MP C2003"};
        canonLbp6650 = new String[]{"Canon LBP6650/3470"};
        canonI560 = new String[]{"Canon i560"};
        brotherHl5380dw = new String[]{"Brother HL-5380DW"};
        canonE510 = new String[]{"Canon PIXMA E510"};
        // An array may hold several names, and every one of them becomes an alias of the same
        // entry.
        brotherMfc9340 = new String[]{"Brother MFC-9340CDW", "Brother MFC-9140CDW"};
        canonTs8120 = new String[]{"Canon PIXMA TS8120"};
        ricohMpC3503 = new String[]{"Ricoh MP C3503"};
        okiB401 = new String[]{"Oki B401"};
        genericCanonIp110 = new String[]{"Generic Canon IP110"};
        genericCanonIp90 = new String[]{"Generic Canon IP90"};
        genericEpsonM100Family = new String[]{"Generic Epson M100", "Generic Epson M105", "Generic Epson M200", "Generic Epson M205"};
        genericEpsonT11Family = new String[]{"Generic Epson T11", "Generic Epson T20e", "Generic Epson T25", "Generic Epson T22e", "Generic Epson NX125", "Generic Epson NX127", "Generic Epson SX125", "Generic Epson SX130", "Generic Epson S22"};
        // The {x} placeholder is kept in the stored name; for names with the generic prefix,
        // scoreModel strips it before matching a query.
        genericEpsonTx11Family = new String[]{"Generic Epson TX11{x}", "Generic Epson TX12{x}", "Generic Epson TX13{x}"};
        genericEpsonT23 = new String[]{"Generic Epson T23"};
        genericEpsonT24 = new String[]{"Generic Epson T24"};
        canonIp2800Family = new String[]{"Canon PIXMA iP2800", "Canon PIXMA iP2820", "Canon PIXMA MP230 Series"};
        hpDesignJet510 = new String[]{"HP DesignJet 510"};
        genericEpsonL1800 = new String[]{"Generic Epson L1800"};
        genericEpsonL1300 = new String[]{"Generic Epson L1300"};
        genericEpsonL800Family = new String[]{"Generic Epson L800", "Generic Epson L830", "Generic Epson L850", "Generic Epson T50", "Generic Epson T60"};
        // Several names here lack the generic prefix, so the prefix rule in scoreModel never
        // applies to them; the three of those that end in {x} have dedicated exact-name rules
        // there instead.
        genericEpsonL100Family = new String[]{"Generic Epson L100", "Generic Epson L110", "Epson L120", "Epson L13{x}", "Generic Epson L200", "Epson L210", "Epson L22{x}", "Generic Epson L300", "Generic Epson L31{x}", "Generic Epson L350", "Epson L360", "Generic Epson L365", "Epson L38{x}", "Generic Epson CX4300"};
        brotherHl6050 = new String[]{"Brother HL-6050"};
        canonMg3620 = new String[]{"Canon MG3620"};
        dellColorMfpE525w = new String[]{"Dell Color MFP E525W"};
        brotherHlL2350dw = new String[]{"Brother HL-L2350DW"};
    }

    public GutenprintDrivers() {
        // The host id; the table created next takes this object as its host and reads a data file
        // with the same base name.
        super("drv_gutenprint");
        // The anonymous subclass overrides three hooks, and each override ends by calling the
        // DriverTable version for names it does not handle.
        this.driverTable = new DriverTable(this, "drv_gutenprint.dat") {

            // Additional model names that are served by the given driver entry.
            @Override
            String[] splitAliases(String str) {
                // Each branch compares the whole entry name exactly and returns the shared static
                // array itself, so callers must not modify the result; an unlisted name gets the
                // base result.
                if (str.equals("Canon PIXMA MP600")) {
                    return GutenprintDrivers.getCanonMp600r();
                }
                if (str.equals("Canon PIXMA iP5200")) {
                    return GutenprintDrivers.getCanonIp5200r();
                }
                if (str.equals("HP Color LaserJet 5500")) {
                    return GutenprintDrivers.getRicohC2003();
                }
                if (str.equals("Canon LBP-3360")) {
                    return GutenprintDrivers.getCanonLbp6650();
                }
                if (str.equals("Canon BJC-8500")) {
                    return GutenprintDrivers.getCanonI560();
                }
                if (str.equals("Brother HL-5170DN")) {
                    return GutenprintDrivers.getBrotherHl5380dw();
                }
                if (str.equals("Canon PIXMA MG3100")) {
                    return GutenprintDrivers.getCanonE510();
                }
                if (str.equals("Brother MFC-9500")) {
                    // The only branch here whose array carries two alias names rather than one.
                    return GutenprintDrivers.getBrotherMfc9340();
                }
                if (str.equals("Canon PIXMA iP8100")) {
                    return GutenprintDrivers.getCanonTs8120();
                }
                if (str.equals("Ricoh Aficio 3045")) {
                    return GutenprintDrivers.getRicohMpC3503();
                }
                if (str.equals("Oki B4350")) {
                    return GutenprintDrivers.getOkiB401();
                }
                if (str.equals("Canon PIXMA iP100")) {
                    return GutenprintDrivers.getGenericCanonIp110();
                }
                if (str.equals("Canon PIXMA MP140")) {
                    return GutenprintDrivers.getGenericCanonIp90();
                }
                if (str.equals("Epson Stylus C80")) {
                    return GutenprintDrivers.getGenericEpsonM100Family();
                }
                if (str.equals("Epson Stylus T13")) {
                    return GutenprintDrivers.getGenericEpsonT11Family();
                }
                if (str.equals("Epson Stylus TX100")) {
                    return GutenprintDrivers.getGenericEpsonTx11Family();
                }
                if (str.equals("Epson Stylus T20")) {
                    return GutenprintDrivers.getGenericEpsonT23();
                }
                if (str.equals("Epson Stylus T21")) {
                    return GutenprintDrivers.getGenericEpsonT24();
                }
                if (str.equals("Canon PIXUS iP2700")) {
                    return GutenprintDrivers.getCanonIp2800Family();
                }
                if (str.equals("HP DesignJet 700")) {
                    return GutenprintDrivers.getHpDesignJet510();
                }
                if (str.equals("Epson Stylus Photo 1400")) {
                    return GutenprintDrivers.getGenericEpsonL1800();
                }
                if (str.equals("Epson WorkForce 1100")) {
                    return GutenprintDrivers.getGenericEpsonL1300();
                }
                if (str.equals("Epson Artisan 50")) {
                    return GutenprintDrivers.getGenericEpsonL800Family();
                }
                if (str.equals("Epson Stylus CX5400")) {
                    return GutenprintDrivers.getGenericEpsonL100Family();
                }
                if (str.equals("Brother HL-7050")) {
                    return GutenprintDrivers.getBrotherHl6050();
                }
                if (str.equals("Canon S300")) {
                    return GutenprintDrivers.getCanonMg3620();
                }
                if (str.equals("Generic PCL 6 PCL XL Printer")) {
                    return GutenprintDrivers.getDellColorMfpE525w();
                }
                if (str.equals("Brother HL-1870N")) {
                    return GutenprintDrivers.getBrotherHlL2350dw();
                }
                return super.splitAliases(str);
            }

            // Alternative spellings of a model name.
            @Override
            String[] splitNames(String str) {
                // Both prefixes are 12 characters long, so substring(12) keeps only the model part
                // M; the result holds three spellings: the InkJet prefix, the bare brand prefix
                // and the other 12-character prefix, each followed by M.
                if (str.startsWith("Canon PIXMA ")) {
                    String strSubstring = str.substring(12);
                    return new String[]{"Canon InkJet " + strSubstring, "Canon " + strSubstring, "Canon PIXUS " + strSubstring};
                }
                // Mirrors the branch above with the two prefixes swapped; neither branch returns
                // the input's own spelling.
                if (str.startsWith("Canon PIXUS ")) {
                    String strSubstring2 = str.substring(12);
                    return new String[]{"Canon InkJet " + strSubstring2, "Canon " + strSubstring2, "Canon PIXMA " + strSubstring2};
                }
                return super.splitNames(str);
            }

            // Ranks how well a driver entry fits the queried printer.
            @Override
            int scoreModel(String str, PrinterQuery printerQuery) {
                // Each of the first four rules returns 0 only when the entry name is an exact
                // match and the query name contains the listed fragments; if either part fails,
                // evaluation moves on to the next rule.
                if (str.equals("Canon SELPHY-DS700") && printerQuery.containsName("canon ds700")) {
                    return 0;
                }
                if (str.equals("Canon SELPHY-DS810") && printerQuery.containsName("canon ds810")) {
                    return 0;
                }
                if (str.equals("Epson L22{x}") && printerQuery.containsName("epson") && printerQuery.containsName("l22")) {
                    return 0;
                }
                if (str.equals("Epson L38{x}") && printerQuery.containsName("epson") && printerQuery.containsName("l38")) {
                    return 0;
                }
                // Either signal is enough, so a printer that reports PostScript only through its
                // MIME types, or only through its command set, still gets 2.
                if (str.equals("Generic PostScript Level 2") && (printerQuery.hasMimeType("application/postscript") || printerQuery.hasCommand("postscript"))) {
                    return 2;
                }
                // Strips the generic prefix and requires the query name to contain both the brand
                // fragment and the remaining model text. For example, a generic entry whose
                // remainder is R scores 2 for any query name that contains R.
                if (str.startsWith("Generic Canon ") && printerQuery.containsName("canon") && printerQuery.containsName(str.replace("Generic Canon ", ""))) {
                    return 2;
                }
                // Also removes the {x} placeholder, so an entry written as a stem plus {x} matches
                // every query name that contains the stem.
                if (str.startsWith("Generic Epson ") && printerQuery.containsName("epson") && printerQuery.containsName(str.replace("Generic Epson ", "").replace("{x}", ""))) {
                    // Names found in three particular alias arrays get 1 instead of 2. The linear
                    // search in containsName runs only after the name test above has already
                    // passed.
                    if (containsName(str, GutenprintDrivers.getGenericEpsonL1800()) || containsName(str, GutenprintDrivers.getGenericEpsonL1300()) || containsName(str, GutenprintDrivers.getGenericEpsonL100Family())) {
                        return 1;
                    }
                    return 2;
                }
                // The {x} is not stripped for this name; instead the stem is spelled out as a
                // fragment, in the same way as the other exact-name rules above.
                if (str.equals("Epson L13{x}") && printerQuery.containsName("epson") && printerQuery.containsName("l13")) {
                    return 0;
                }
                // Entries that no rule covers, and covered entries whose query conditions fail,
                // get the score from the base DriverTable.
                return super.scoreModel(str, printerQuery);
            }

            // Checks membership by a linear scan using String.equals, so the match is exact and
            // case-sensitive; an empty array gives false.
            private boolean containsName(String str, String[] strArr) {
                for (String str2 : strArr) {
                    if (str2.equals(str)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Returns the shared array itself, not a copy, so every caller sees the same instance.
     */
    static String[] getDellColorMfpE525w() {
        return dellColorMfpE525w;
    }

    static String[] getRicohMpC3503() {
        return ricohMpC3503;
    }

    static String[] getGenericEpsonL1800() {
        return genericEpsonL1800;
    }

    static String[] getGenericEpsonL100Family() {
        return genericEpsonL100Family;
    }

    static String[] getGenericEpsonL1300() {
        return genericEpsonL1300;
    }

    static String[] getGenericEpsonL800Family() {
        return genericEpsonL800Family;
    }

    static String[] getBrotherHlL2350dw() {
        return brotherHlL2350dw;
    }

    static String[] getBrotherHl5380dw() {
        return brotherHl5380dw;
    }

    static String[] getBrotherHl6050() {
        return brotherHl6050;
    }

    static String[] getBrotherMfc9340() {
        return brotherMfc9340;
    }

    static String[] getGenericCanonIp110() {
        return genericCanonIp110;
    }

    static String[] getCanonIp2800Family() {
        return canonIp2800Family;
    }

    static String[] getCanonIp5200r() {
        return canonIp5200r;
    }

    static String[] getCanonTs8120() {
        return canonTs8120;
    }

    static String[] getCanonI560() {
        return canonI560;
    }

    static String[] getCanonLbp6650() {
        return canonLbp6650;
    }

    static String[] getCanonE510() {
        return canonE510;
    }

    static String[] getGenericCanonIp90() {
        return genericCanonIp90;
    }

    static String[] getCanonMp600r() {
        return canonMp600r;
    }

    static String[] getCanonMg3620() {
        return canonMg3620;
    }

    static String[] getGenericEpsonM100Family() {
        return genericEpsonM100Family;
    }

    static String[] getGenericEpsonT11Family() {
        return genericEpsonT11Family;
    }

    static String[] getGenericEpsonT23() {
        return genericEpsonT23;
    }

    static String[] getGenericEpsonT24() {
        return genericEpsonT24;
    }

    static String[] getGenericEpsonTx11Family() {
        return genericEpsonTx11Family;
    }

    static String[] getRicohC2003() {
        return ricohC2003;
    }

    static String[] getHpDesignJet510() {
        return hpDesignJet510;
    }

    static String[] getOkiB401() {
        return okiB401;
    }

    @Override
    public List listDevices(Context context) {
        // The list comes entirely from the table built in the constructor; this method adds no
        // entries of its own.
        return this.driverTable.readEntries(context);
    }

    @Override
    public PrinterDriver createDriver(String str, String str2) {
        // Passes both strings through unchanged, together with this host.
        return new IjsPrintDriver(this, str, str2);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery printerQuery) {
        // Matching is done by the table, whose overridden hooks above hold all of this class's
        // model-specific rules.
        return this.driverTable.matchEntries(context, printerQuery);
    }
}
