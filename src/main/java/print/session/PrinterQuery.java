/*
 * Classifies a printer from its reported names, MIME types and command sets. The constructor first
 * normalizes both names and lowercases the format strings, then derives the PCL, PCL XL,
 * Brother-family, color, laser and label flags through the public name, MIME-type and command
 * matchers. name, alternateName, mimeTypes and commandSets keep their raw and possibly null
 * values, while the other string fields become empty when given null.
 */
package print.session;

public abstract class PrinterQuery {
    /**
     * Index 0 holds the normalized name and index 1 the normalized alternate name. Each is empty
     * when its source is null, so the matchers can loop over both without null checks.
     */
    private final String[] normalizedNames = new String[2];
    public final String name;
    public final String alternateName;
    public final String mimeTypes;
    private final String normalizedMimeTypes;
    public final String commandSets;
    private final String normalizedCommandSets;
    public final boolean pcl;
    public final boolean pclXl;
    public final boolean brotherJ;
    public final boolean color;
    public final boolean duplex;
    /** Looks like a laser printer: it speaks PCL XL or PostScript, or its name says so. */
    public final boolean isLaser;
    /** Looks like a label printer: its name says so, or names a Brother label series (QL, PT, TD, RJ). */
    public final boolean isLabelPrinter;
    public final String colorProfiles;
    public final String paperSizes;
    public final String extras;
    /** The printer's StarIO port name (e.g. "TCP:192.168.1.20") and port settings, "" when not known. */
    public final String portName;
    public final String portSettings;

    public PrinterQuery(String name, String alternateName, String mimeTypes, String commandSets, boolean colorHint, boolean duplex, String colorProfiles, String paperSizes, String extras, String portName, String portSettings) {
        String normalized;
        String str = "";
        this.name = name;
        // These normalized fields must be filled before the capability checks below, because
        // hasMimeType, hasCommand and the name matchers all read them.
        this.normalizedNames[0] = name != null ? normalize(name.toLowerCase().trim()) : str;
        this.alternateName = alternateName;
        String[] names = this.normalizedNames;
        if (alternateName != null) {
            str = normalize(alternateName.toLowerCase().trim());
        }
        names[1] = str;
        this.mimeTypes = mimeTypes;
        this.normalizedMimeTypes = mimeTypes != null ? mimeTypes.toLowerCase().trim() : "";
        this.commandSets = commandSets;
        this.normalizedCommandSets = commandSets != null ? commandSets.toLowerCase().trim() : "";
        // Removing "pclm" first keeps PCLm-only printers out: command sets "PCLm,PWG" become
        // ",pwg", which holds no "pcl".
        boolean hasPCL = (hasMimeType("application/vnd.hp-pcl") || this.normalizedCommandSets.replace("pclm", "").contains("pcl")) || containsName("pcl");
        this.pcl = hasPCL;
        // PCL XL is assumed for a PCL printer unless a MIME type or command set names one of these
        // other formats; all of these checks are substring matches.
        this.pclXl = hasPCL && !hasAnyMimeType("application/vnd.lxk", "application/vnd.zeno-zjs", "application/vnd.hp-pcl3gui", "application/x-qpdl", "application/gdi", "application/pclm") && !matchesAnyCommand("xl2hb", "spl", "gdi", "pclm");
        boolean brotherJapanese = false;
        boolean colorLooking = false;
        if (startsWithName("brother")) {
            for (String name2 : this.normalizedNames) {
                if (name2.contains("-")) {
                    // Positions of the first and last digit after the dash
                    int start = 0;
                    int end = 0;
                    // Example "brother mfc-j491dw": the first digit after the dash is '4' and the
                    // last is '1', so length is 2 and brotherJ is set. "hl-l2350dw" gives 3 with
                    // 'l' before the first digit, so it is not set, and "mfc-j6930dw" gives 3 with
                    // 'j', so it is. When no digit follows the dash, start and end stay 0 and
                    // length 0 also sets the flag. start can use 0 as "unset" because i always
                    // begins past the dash.
                    for (int i = name2.indexOf("-") + 1; i < name2.length(); i++) {
                        if (name2.charAt(i) >= '0' && name2.charAt(i) <= '9') {
                            if (start == 0) {
                                start = i;
                            }
                            end = i;
                        }
                    }
                    int length = end - start;
                    if (length < 3) {
                        brotherJapanese = true;
                    } else if (length == 3 && name2.charAt(start - 1) == 'j') {
                        brotherJapanese = true;
                    }
                    // A 'c' after the model number marks a color model
                    if (name2.indexOf(99, end) > 0) {
                        colorLooking = true;
                    }
                }
            }
        }
        this.brotherJ = brotherJapanese;
        boolean canonColor = false;
        if (startsWithName("canon")) {
            for (String name2 : this.normalizedNames) {
                // Any 'c' left after removing "canon" counts, as in "canon mf643cdw". Both names
                // are tested even when only one of them starts with "canon".
                if (name2.replaceAll("canon", "").contains("c")) {
                    canonColor = true;
                }
            }
        }
        // " c" catches a word starting with c, as in "xerox c410".
        if (colorHint || hasAnyName("color") || this.normalizedNames[0].contains(" c") || this.normalizedNames[1].contains(" c") || canonColor) {
            colorLooking = true;
        }
        this.color = colorLooking;
        this.duplex = duplex;
        if (colorProfiles == null) {
            normalized = "";
        } else if (!colorHint || colorProfiles.contains("SRGB")) {
            normalized = colorProfiles;
        } else {
            normalized = colorProfiles + ",SRGB";
        }
        this.colorProfiles = normalized;
        this.paperSizes = paperSizes != null ? paperSizes : "";
        this.extras = extras != null ? extras : "";
        this.portName = portName != null ? portName : "";
        this.portSettings = portSettings != null ? portSettings : "";
        this.isLaser = this.pclXl || hasMimeType("application/postscript") || hasCommand("postscript") || containsName("laser");
        this.isLabelPrinter = hasAnyName("label", "ql-", "pt-", "td-", "rj-");
    }

    /**
     * Expects lowercased input, so only the lowercase alternatives in stripNoise take effect here.
     * Example: "officejet 4650_3" is prefixed to "hp officejet 4650_3" and then cut at the
     * underscore to "hp officejet 4650".
     */
    private String normalize(String query) {
        String result = stripNoise(query);
        // Treating "mfc-" models as Brother lets the constructor's startsWithName("brother") check
        // see them.
        if (result.startsWith("mfc-")) {
            result = "brother " + result;
        }
        for (String prefix : new String[]{"photosmart", "officejet", "deskjet", "dj450"}) {
            if (result.startsWith(prefix)) {
                result = "hp " + result;
                break;
            }
        }
        int index = result.lastIndexOf("_");
        return index >= 0 ? result.substring(0, index) : result;
    }

    /**
     * Drops the words series, printer, class and driver (taking the dash with "-series") and any
     * parenthesized or bracketed text, then trims the ends; "hp laserjet (pcl6) printer" becomes
     * "hp laserjet". Inner spaces are kept.
     */
    private String stripNoise(String value) {
        return value.replaceAll("-series|-Series|series|Series|printer|Printer|class|Class|driver|Driver|\\([^)]*\\)|\\[[^]]*]", "").trim();
    }

    public boolean matchesAnyCommand(String... commands) {
        for (String command : commands) {
            if (hasCommand(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring match on the lowercased command sets, so "pcl" also matches "pclxl".
     */
    public boolean hasCommand(String command) {
        return this.normalizedCommandSets.contains(command.toLowerCase());
    }

    public boolean hasAnyMimeType(String... types) {
        for (String type : types) {
            if (hasMimeType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring match as well, so "application/vnd.hp-pcl" also matches
     * "application/vnd.hp-pcl3gui".
     */
    public boolean hasMimeType(String mimeType) {
        return this.normalizedMimeTypes.contains(mimeType.toLowerCase());
    }

    public boolean hasAllNames(String... parts) {
        for (String part : parts) {
            if (!containsName(part)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasAnyName(String... parts) {
        for (String part : parts) {
            if (containsName(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The query goes through stripNoise before lowercasing, the same cleanup the names get, so
     * containsName("Laser Printer") looks for "laser".
     */
    public boolean containsName(String name) {
        String namePart = stripNoise(name).toLowerCase();
        for (String value : this.normalizedNames) {
            if (value.contains(namePart)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasExactName(String name) {
        String namePart = stripNoise(name).toLowerCase();
        for (String value : this.normalizedNames) {
            if (value.equals(namePart)) {
                return true;
            }
        }
        return false;
    }

    public boolean startsWithAnyName(String... names) {
        for (String value : names) {
            if (startsWithName(value)) {
                return true;
            }
        }
        return false;
    }

    public boolean startsWithName(String value) {
        String namePart = stripNoise(value).toLowerCase();
        for (String name : this.normalizedNames) {
            if (name.startsWith(namePart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if either normalized name holds the separator and, after it, the suffix: ("-", "d")
     * holds for "pantum p3010-d".
     */
    public boolean hasModelSuffix(String separator, String suffix) {
        String separatorPart = separator.toLowerCase();
        String suffixPart = suffix.toLowerCase();
        for (String name : this.normalizedNames) {
            int index = name.indexOf(separatorPart);
            // Searching only past the separator ignores letters before it, so ("-", "p") is false
            // for "pantum p3010-d".
            if (index >= 0 && name.indexOf(suffixPart, index + separatorPart.length()) >= 0) {
                return true;
            }
        }
        return false;
    }
}
