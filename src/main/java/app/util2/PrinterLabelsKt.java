/*
 * Turns print sessions and print options into the text and icons the UI shows, resolving every
 * string and drawable against the Context passed in and keeping no state. Printer name and
 * location come from the session's fields, except that connection type 11 gets the localized
 * print-to-file strings; getPrinterIcon gives type 11 the PDF icon. getOptionLabel, getOptionIcon
 * and getOptionTitle each test the option's runtime type in a chain and take the first match. Most
 * labelers look the option id up among known ids, then fall back to a non-blank display name and
 * finally to the raw id.
 */
package app.util2;

import print.session.PrintSession;

import options.AccountingSet;
import options.AttributeSet2;
import options.ColorModeList;
import options.CutPaperList;
import options.DarknessOption;
import options.DocumentTypeList;
import options.DuplexAttributes;
import options.DuplexCapabilities;
import options.InputTrayCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;
import options.SpeedCapabilities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import kotlin.jvm.internal.Intrinsics;

import com.hammermill.premium.R;

import kotlin.text.StringsKt;

public abstract class PrinterLabelsKt {
    /**
     * Name shown for a printer. Example: a session with connection type 0 and serial "  " gives
     * "Unknown Printer", because isBlank treats whitespace-only text as blank; with serial "X1" it
     * gives "X1".
     */
    public static final String getPrinterName(PrintSession printSession, Context context) {
        Intrinsics.checkNotNullParameter(printSession, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // Type 11 ignores the serial number entirely and uses the localized print-to-file text.
        if (printSession.connectionType == 11) {
            String string = context.getString(R.string.print_to_file);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }

        String str = printSession.serialNumber;
        return (str == null || StringsKt.isBlank(str)) ? "Unknown Printer" : printSession.serialNumber;
    }

    /**
     * Location line for a printer: the print-to-file location text for type 11, otherwise the host
     * name. A null host gives an empty string, so the result is never null.
     */
    public static final String getPrinterLocation(PrintSession printSession, Context context) {
        Intrinsics.checkNotNullParameter(printSession, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        if (printSession.connectionType == 11) {
            String string = context.getString(R.string.print_to_file_location);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }

        String str = printSession.hostName;
        // The host name is trimmed of surrounding whitespace before it is returned.
        return str != null ? StringsKt.trim(str).toString() : "";
    }

    /**
     * Labels an accounting option. Only the exact ids "enabled" and "disabled" are localized; any
     * other id is returned as is, with no display-name fallback, unlike most other labelers here.
     */
    private static final String getToggleLabel(AccountingSet.AccountingOption accountingOption, Context context) {
        // Boxed string resource id; null means no known id matched.
        Number localized = null;
        String id = accountingOption.name;
        if (Intrinsics.areEqual(id, "enabled")) {
            localized = Integer.valueOf(R.string.option_enabled);
        } else if (Intrinsics.areEqual(id, "disabled")) {
            localized = Integer.valueOf(R.string.option_disabled);
        }

        String string;
        // getString returns a non-null String for a resource that exists, so this branch is taken
        // whenever a known id matched; the null test only keeps the assignment inside the
        // condition.
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        // A null id that matched nothing fails here with a NullPointerException instead of being
        // returned.
        Intrinsics.checkNotNullExpressionValue(id, "id");
        return id;
    }

    /**
     * Labels a color mode in three steps: a resource for "color" or "gray", else the display name
     * if it has non-whitespace text, else the raw id. Example: id "mono" with display name "Mono"
     * gives "Mono"; with display name " " it gives "mono".
     */
    private static final String getColorModeLabel(ColorModeList.ColorMode colorMode, Context context) {
        Number localized = null;
        String id = colorMode.name;
        if (Intrinsics.areEqual(id, "color")) {
            localized = Integer.valueOf(R.string.value_color);
        } else if (Intrinsics.areEqual(id, "gray")) {
            localized = Integer.valueOf(R.string.value_gray);
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        String str = colorMode.displayName;
        // Whitespace-only display names are treated like missing ones, so a blank label never
        // reaches the UI.
        if (str == null || StringsKt.isBlank(str)) {
            str = null;
        }

        // Reached only when there is neither a resource nor a usable display name; a null id then
        // throws a NullPointerException.
        if (str == null) {
            Intrinsics.checkNotNullExpressionValue(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Labels a two-sided printing option. "DuplexNoTumble" maps to the long-edge text,
     * "DuplexTumble" to the short-edge text and "None" to off; then the same display-name and id
     * fallback as for color modes applies.
     */
    private static final String getDuplexLabel(DuplexCapabilities.DuplexOption duplexOption, Context context) {
        Number localized = null;
        String id = duplexOption.name;
        // A null id skips the lookup instead of failing on hashCode.
        if (id != null) {
            // The hash code only narrows the candidates. Each branch still confirms with equals,
            // since two different strings can share a hash, and a hash match with a different
            // string leaves the label unset.
            int iHashCode = id.hashCode();
            if (iHashCode != -495761457) {
                if (iHashCode != 2433880) {
                    if (iHashCode == 1014443248 && id.equals("DuplexNoTumble")) {
                        localized = Integer.valueOf(R.string.long_edge_standard);
                    }
                } else if (id.equals("None")) {
                    localized = Integer.valueOf(R.string.off);
                }
            } else if (id.equals("DuplexTumble")) {
                localized = Integer.valueOf(R.string.short_edge_flip);
            }
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        // The display name is consulted only when no known id matched.
        String str = duplexOption.displayName;
        if (str == null || StringsKt.isBlank(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.checkNotNullExpressionValue(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Labels a save-format option. "pdf" and "archive" get localized text, and every other id
     * comes back raw, without looking at a display name.
     */
    private static final String getDocumentTypeLabel(DocumentTypeList.DocumentTypeOption documentTypeOption, Context context) {
        Number localized = null;
        String id = documentTypeOption.name;
        if (Intrinsics.areEqual(id, "pdf")) {
            localized = Integer.valueOf(R.string.save_format_pdf);
        } else if (Intrinsics.areEqual(id, "archive")) {
            localized = Integer.valueOf(R.string.save_format_zip);
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        Intrinsics.checkNotNullExpressionValue(id, "id");
        return id;
    }

    /**
     * Maps a paper-size id to its localized name by exact, case-sensitive comparison, so "A4" does
     * not match "a4" and goes to the display-name fallback. Example: "letter" hits its case,
     * passes equals and yields the paper_letter text, while "letter_roll", "letter_proll" and
     * "letter_cs" are separate ids with their own strings. Public so callers can label a paper
     * size directly as well as through getOptionLabel.
     */
    public static final String getPaperSizeLabel(MediaCapabilities.PaperSize paperSize, Context context) {
        Intrinsics.checkNotNullParameter(paperSize, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Number labeler = null;
        String id = paperSize.name;
        // A null id skips the lookup; the fallback below then returns the display name, or throws
        // if that is blank too.
        if (id != null) {
            // Each case pairs a hash with the single id it stands for. The equals test confirms
            // the match, and on a mismatch the case breaks with labeler still null, so the
            // fallback runs.
            switch (id.hashCode()) {
                case -2071339508:
                    if (id.equals("L23x23")) {
                        labeler = Integer.valueOf(R.string.paper_l23x23);
                        break;
                    }
                    break;
                case -2071160548:
                    if (id.equals("L29x90")) {
                        labeler = Integer.valueOf(R.string.paper_l29x90);
                        break;
                    }
                    break;
                case -2070266818:
                    if (id.equals("L38x90")) {
                        labeler = Integer.valueOf(R.string.paper_l38x90);
                        break;
                    }
                    break;
                case -2070237174:
                    if (id.equals("L39x48")) {
                        labeler = Integer.valueOf(R.string.paper_l39x48);
                        break;
                    }
                    break;
                case -2068598730:
                    if (id.equals("L52x29")) {
                        labeler = Integer.valueOf(R.string.paper_l52x29);
                        break;
                    }
                    break;
                case -2067675209:
                    if (id.equals("L62x29")) {
                        labeler = Integer.valueOf(R.string.paper_l62x29);
                        break;
                    }
                    break;
                case -937225961:
                    if (id.equals("rd4x12")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x12);
                        break;
                    }
                    break;
                case 3058:
                    if (id.equals("a3")) {
                        labeler = Integer.valueOf(R.string.paper_a3);
                        break;
                    }
                    break;
                case 3059:
                    if (id.equals("a4")) {
                        labeler = Integer.valueOf(R.string.paper_a4);
                        break;
                    }
                    break;
                case 3060:
                    if (id.equals("a5")) {
                        labeler = Integer.valueOf(R.string.paper_a5);
                        break;
                    }
                    break;
                case 3061:
                    if (id.equals("a6")) {
                        labeler = Integer.valueOf(R.string.paper_a6);
                        break;
                    }
                    break;
                case 3062:
                    if (id.equals("a7")) {
                        labeler = Integer.valueOf(R.string.paper_a7);
                        break;
                    }
                    break;
                case 3090:
                    if (id.equals("b4")) {
                        labeler = Integer.valueOf(R.string.paper_b4);
                        break;
                    }
                    break;
                case 3091:
                    if (id.equals("b5")) {
                        labeler = Integer.valueOf(R.string.paper_b5);
                        break;
                    }
                    break;
                // The lowercase single-letter id "l" is separate from the capitalized "L" label
                // sizes, because matching is case-sensitive.
                case 108:
                    if (id.equals("l")) {
                        labeler = Integer.valueOf(R.string.paper_l);
                        break;
                    }
                    break;
                case 49802385:
                    if (id.equals("2x2in")) {
                        labeler = Integer.valueOf(R.string.paper_2x2);
                        break;
                    }
                    break;
                case 49803346:
                    if (id.equals("2x3in")) {
                        labeler = Integer.valueOf(R.string.paper_2x3);
                        break;
                    }
                    break;
                case 49804307:
                    if (id.equals("2x4in")) {
                        labeler = Integer.valueOf(R.string.paper_2x4);
                        break;
                    }
                    break;
                case 49805268:
                    if (id.equals("2x5in")) {
                        labeler = Integer.valueOf(R.string.paper_2x5);
                        break;
                    }
                    break;
                case 49807190:
                    if (id.equals("2x7in")) {
                        labeler = Integer.valueOf(R.string.paper_2x7);
                        break;
                    }
                    break;
                case 49809112:
                    if (id.equals("2x9in")) {
                        labeler = Integer.valueOf(R.string.paper_2x9);
                        break;
                    }
                    break;
                case 50725906:
                    if (id.equals("3x2in")) {
                        labeler = Integer.valueOf(R.string.paper_3x2);
                        break;
                    }
                    break;
                case 50726867:
                    if (id.equals("3x3in")) {
                        labeler = Integer.valueOf(R.string.paper_3x3);
                        break;
                    }
                    break;
                case 50727828:
                    if (id.equals("3x4in")) {
                        labeler = Integer.valueOf(R.string.paper_3x4);
                        break;
                    }
                    break;
                case 50728789:
                    if (id.equals("3x5in")) {
                        labeler = Integer.valueOf(R.string.paper_3x5);
                        break;
                    }
                    break;
                case 50729750:
                    if (id.equals("3x6in")) {
                        labeler = Integer.valueOf(R.string.paper_3x6);
                        break;
                    }
                    break;
                case 50730711:
                    if (id.equals("3x7in")) {
                        labeler = Integer.valueOf(R.string.paper_3x7);
                        break;
                    }
                    break;
                case 50732633:
                    if (id.equals("3x9in")) {
                        labeler = Integer.valueOf(R.string.paper_3x9);
                        break;
                    }
                    break;
                case 51649427:
                    if (id.equals("4x2in")) {
                        labeler = Integer.valueOf(R.string.paper_4x2);
                        break;
                    }
                    break;
                case 51650388:
                    if (id.equals("4x3in")) {
                        labeler = Integer.valueOf(R.string.paper_4x3);
                        break;
                    }
                    break;
                case 51651349:
                    if (id.equals("4x4in")) {
                        labeler = Integer.valueOf(R.string.paper_4x4);
                        break;
                    }
                    break;
                case 51653271:
                    if (id.equals("4x6in")) {
                        labeler = Integer.valueOf(R.string.paper_4x6);
                        break;
                    }
                    break;
                case 51655193:
                    if (id.equals("4x8in")) {
                        labeler = Integer.valueOf(R.string.paper_4x8);
                        break;
                    }
                    break;
                case 51656154:
                    if (id.equals("4x9in")) {
                        labeler = Integer.valueOf(R.string.paper_4x9);
                        break;
                    }
                    break;
                case 52577753:
                    if (id.equals("5x7in")) {
                        labeler = Integer.valueOf(R.string.paper_5x7);
                        break;
                    }
                    break;
                case 97613097:
                    if (id.equals("folio")) {
                        labeler = Integer.valueOf(R.string.paper_folio);
                        break;
                    }
                    break;
                case 102851257:
                    if (id.equals("legal")) {
                        labeler = Integer.valueOf(R.string.paper_legal);
                        break;
                    }
                    break;
                case 108314235:
                    if (id.equals("rd4x1")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x1);
                        break;
                    }
                    break;
                case 108314236:
                    if (id.equals("rd4x2")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x2);
                        break;
                    }
                    break;
                case 108314237:
                    if (id.equals("rd4x3")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x3);
                        break;
                    }
                    break;
                case 108314238:
                    if (id.equals("rd4x4")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x4);
                        break;
                    }
                    break;
                case 108314240:
                    if (id.equals("rd4x6")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x6);
                        break;
                    }
                    break;
                case 108314243:
                    if (id.equals("rd4x9")) {
                        labeler = Integer.valueOf(R.string.paper_rd4x9);
                        break;
                    }
                    break;
                case 326576769:
                    if (id.equals("L62x100")) {
                        labeler = Integer.valueOf(R.string.paper_l62x100);
                        break;
                    }
                    break;
                case 326576994:
                    if (id.equals("L62x178")) {
                        labeler = Integer.valueOf(R.string.paper_l62x178);
                        break;
                    }
                    break;
                case 326577733:
                    if (id.equals("L62x203")) {
                        labeler = Integer.valueOf(R.string.paper_l62x203);
                        break;
                    }
                    break;
                case 424525046:
                    if (id.equals("letter_roll")) {
                        labeler = Integer.valueOf(R.string.paper_letter_roll);
                        break;
                    }
                    break;
                case 579641923:
                    if (id.equals("legal_roll")) {
                        labeler = Integer.valueOf(R.string.paper_legal_roll);
                        break;
                    }
                    break;
                case 602466083:
                    if (id.equals("custom_roll_2in")) {
                        labeler = Integer.valueOf(R.string.paper_roll_custom_2_inch);
                        break;
                    }
                    break;
                case 602467044:
                    if (id.equals("custom_roll_3in")) {
                        labeler = Integer.valueOf(R.string.paper_roll_custom_3_inch);
                        break;
                    }
                    break;
                case 602468005:
                    if (id.equals("custom_roll_4in")) {
                        labeler = Integer.valueOf(R.string.paper_roll_custom_4_inch);
                        break;
                    }
                    break;
                case 787275751:
                    if (id.equals("legal_proll")) {
                        labeler = Integer.valueOf(R.string.paper_legal_proll);
                        break;
                    }
                    break;
                case 1287590697:
                    if (id.equals("letter_cs")) {
                        labeler = Integer.valueOf(R.string.paper_letter_cs);
                        break;
                    }
                    break;
                case 1543790283:
                    if (id.equals("2x11in")) {
                        labeler = Integer.valueOf(R.string.paper_2x11);
                        break;
                    }
                    break;
                case 1543821035:
                    if (id.equals("2x22in")) {
                        labeler = Integer.valueOf(R.string.paper_2x22);
                        break;
                    }
                    break;
                case 1572418473:
                    if (id.equals("3x10in")) {
                        labeler = Integer.valueOf(R.string.paper_3x10);
                        break;
                    }
                    break;
                case 1572419434:
                    if (id.equals("3x11in")) {
                        labeler = Integer.valueOf(R.string.paper_3x11);
                        break;
                    }
                    break;
                case 1572420395:
                    if (id.equals("3x12in")) {
                        labeler = Integer.valueOf(R.string.paper_3x12);
                        break;
                    }
                    break;
                case 1572452108:
                    if (id.equals("3x24in")) {
                        labeler = Integer.valueOf(R.string.paper_3inch_x_24);
                        break;
                    }
                    break;
                case 1601049546:
                    if (id.equals("4x12in")) {
                        labeler = Integer.valueOf(R.string.paper_4x12);
                        break;
                    }
                    break;
                case 1715564228:
                    if (id.equals("8x10in")) {
                        labeler = Integer.valueOf(R.string.paper_8x10);
                        break;
                    }
                    break;
                case 1730209718:
                    if (id.equals("legal_cs")) {
                        labeler = Integer.valueOf(R.string.paper_legal_cs);
                        break;
                    }
                    break;
                case 1768467785:
                    if (id.equals("a4_roll")) {
                        labeler = Integer.valueOf(R.string.paper_a4_roll);
                        break;
                    }
                    break;
                case -1013828191:
                    if (id.equals("a4_proll")) {
                        labeler = Integer.valueOf(R.string.paper_a4_proll);
                        break;
                    }
                    break;
                case 91225148:
                    if (id.equals("a4_cs")) {
                        labeler = Integer.valueOf(R.string.paper_a4_cs);
                        break;
                    }
                    break;
                // Both photo ids map to photo-paper strings, with "photo4x6" using the plain photo
                // resource.
                case -1274311040:
                    if (id.equals("photo4x6")) {
                        labeler = Integer.valueOf(R.string.paper_photo);
                        break;
                    }
                    break;
                case -1274310078:
                    if (id.equals("photo5x7")) {
                        labeler = Integer.valueOf(R.string.paper_photo_5x7);
                        break;
                    }
                    break;
                case 273619860:
                    if (id.equals("letter_proll")) {
                        labeler = Integer.valueOf(R.string.paper_letter_proll);
                        break;
                    }
                    break;
                case -1106662039:
                    if (id.equals("ledger")) {
                        labeler = Integer.valueOf(R.string.paper_ledger);
                        break;
                    }
                    break;
                case -1106172890:
                    if (id.equals("letter")) {
                        labeler = Integer.valueOf(R.string.paper_letter);
                        break;
                    }
                    break;
            }
        }

        // Same three-step fallback as the other labelers: resource text, then non-blank display
        // name, then raw id.
        String string;
        if (labeler != null && (string = context.getString(labeler.intValue())) != null) {
            return string;
        }

        String labeler2 = paperSize.displayName;
        if (labeler2 == null || StringsKt.isBlank(labeler2)) {
            labeler2 = null;
        }

        // A null id that reaches this point with no display name throws a NullPointerException.
        if (labeler2 == null) {
            Intrinsics.checkNotNullExpressionValue(id, "id");
            return id;
        }
        return labeler2;
    }

    /**
     * Labels a DuplexAttributes.Duplex option from its own data only: the display name when it has
     * non-whitespace text, otherwise the raw id. No string resource is looked up.
     */
    private static final String getSimpleOptionLabel(DuplexAttributes.Duplex duplex, Context context) {
        String str = duplex.displayName;
        if (str == null || StringsKt.isBlank(str)) {
            str = null;
        }

        if (str == null) {
            String str2 = duplex.name;
            Intrinsics.checkNotNullExpressionValue(str2, "id");
            return str2;
        }
        return str;
    }

    /**
     * Single entry point for option text. It tests the runtime type in a fixed order and hands off
     * to the matching labeler, so the first instanceof that holds decides the label.
     * DuplexCapabilities.DuplexOption and DuplexAttributes.Duplex are different types and get
     * different labelers.
     */
    public static final String getOptionLabel(AttributeSet2.Attribute attribute, Context context) {
        Intrinsics.checkNotNullParameter(attribute, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        if (attribute instanceof ResolutionOption.Resolution) {
            return getQualityLabel((ResolutionOption.Resolution) attribute, context);
        } else if (attribute instanceof MediaCapabilities.PaperSize) {
            return getPaperSizeLabel((MediaCapabilities.PaperSize) attribute, context);
        } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
            return getDuplexLabel((DuplexCapabilities.DuplexOption) attribute, context);
        } else if (attribute instanceof InputTrayCapabilities.InputTrayOption) {
            return getInputTrayLabel((InputTrayCapabilities.InputTrayOption) attribute, context);
        } else if (attribute instanceof ColorModeList.ColorMode) {
            return getColorModeLabel((ColorModeList.ColorMode) attribute, context);
        } else if (attribute instanceof DuplexAttributes.Duplex) {
            return getSimpleOptionLabel((DuplexAttributes.Duplex) attribute, context);
        } else if (attribute instanceof DocumentTypeList.DocumentTypeOption) {
            return getDocumentTypeLabel((DocumentTypeList.DocumentTypeOption) attribute, context);
        } else if (attribute instanceof AccountingSet.AccountingOption) {
            return getToggleLabel((AccountingSet.AccountingOption) attribute, context);
        }

        // Any other attribute type is shown by its raw id, which throws a NullPointerException
        // when that id is null.
        String str = attribute.name;
        Intrinsics.checkNotNullExpressionValue(str, "id");
        return str;
    }

    /**
     * Maps a print-quality id to localized text by exact string match. Ids with a ".gray" suffix,
     * and "PLAIN_NORMAL.MONO", get the grayscale variant of the base mode. For example,
     * "fast.gray" yields the fast-grayscale string, while "Fast" matches nothing and falls back to
     * the display name or id. Public so callers can label a resolution directly as well as through
     * getOptionLabel.
     */
    public static final String getQualityLabel(ResolutionOption.Resolution resolution, Context context) {
        Intrinsics.checkNotNullParameter(resolution, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Number labeler = null;
        String id = resolution.name;
        // Needed because a switch on a null String throws NullPointerException.
        if (id != null) {
            switch (id) {
                case "PLAIN_NORMAL":
                    labeler = Integer.valueOf(R.string.standard);
                    break;
                case "PLAIN_NORMAL.MONO":
                    labeler = Integer.valueOf(R.string.standard_grayscale);
                    break;
                case "best":
                    labeler = Integer.valueOf(R.string.best);
                    break;
                case "best.gray":
                    labeler = Integer.valueOf(R.string.best_grayscale);
                    break;
                // These ids reuse the same resources as the color-mode labels, so a quality named
                // "color" reads the same as the color mode of that name.
                case "color":
                    labeler = Integer.valueOf(R.string.value_color);
                    break;
                case "default":
                    labeler = Integer.valueOf(R.string.value_default);
                    break;
                case "draft":
                    labeler = Integer.valueOf(R.string.draft);
                    break;
                case "draft.gray":
                    labeler = Integer.valueOf(R.string.draft_grayscale);
                    break;
                case "fast":
                    labeler = Integer.valueOf(R.string.printoutmode_fast);
                    break;
                case "fast.gray":
                    labeler = Integer.valueOf(R.string.printoutmode_fast_grayscale);
                    break;
                case "gray":
                    labeler = Integer.valueOf(R.string.value_gray);
                    break;
                case "high":
                    labeler = Integer.valueOf(R.string.high_quality);
                    break;
                case "high.gray":
                    labeler = Integer.valueOf(R.string.high_quality_grayscale);
                    break;
                case "normal":
                    labeler = Integer.valueOf(R.string.printoutmode_normal);
                    break;
                case "normal.gray":
                    labeler = Integer.valueOf(R.string.printoutmode_normal_grayscale);
                    break;
                case "photo":
                    labeler = Integer.valueOf(R.string.printoutmode_photo);
                    break;
            }
        }

        String string;
        if (labeler != null && (string = context.getString(labeler.intValue())) != null) {
            return string;
        }

        // Reached for any id outside the cases above, including a null id.
        String str = resolution.displayName;
        if (str == null || StringsKt.isBlank(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.checkNotNullExpressionValue(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Labels an input tray. "default", "tray1" and "manual" get localized text, with the usual
     * display-name and id fallback for all other trays.
     */
    private static final String getInputTrayLabel(InputTrayCapabilities.InputTrayOption inputTrayOption, Context context) {
        Number localized = null;
        String id = inputTrayOption.name;
        if (id != null) {
            int iHashCode = id.hashCode();
            // The hash tests narrow the choice and equals confirms it, as in the duplex labeler.
            if (iHashCode != -1081415738) {
                if (iHashCode != 110621627) {
                    if (iHashCode == 1544803905 && id.equals("default")) {
                        localized = Integer.valueOf(R.string.tray_default);
                    }
                } else if (id.equals("tray1")) {
                    localized = Integer.valueOf(R.string.tray_1);
                }
            } else if (id.equals("manual")) {
                localized = Integer.valueOf(R.string.tray_manual);
            }
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        String str = inputTrayOption.displayName;
        if (str == null || StringsKt.isBlank(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.checkNotNullExpressionValue(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Chooses a printer icon from the session's connection type. Types 0 and 6 share the network
     * icon, and type 11 gets the PDF icon while getPrinterName shows print-to-file text for it.
     * Types 2, 7, 9 and 10, and any value outside 0 to 12, give null, so callers must accept a
     * missing icon.
     */
    public static final Drawable getPrinterIcon(PrintSession printSession, Context context) {
        Intrinsics.checkNotNullParameter(printSession, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");

        Number label = null;
        switch (printSession.connectionType) {
            case 0:
                label = Integer.valueOf(R.drawable.icon_printer_network);
                break;
            case 1:
                label = Integer.valueOf(R.drawable.icon_printer_bluetooth);
                break;
            // These types leave label null, the same result as an unlisted type.
            case 2:
            case 7:
            case 9:
            case 10:
                break;
            case 3:
                label = Integer.valueOf(R.drawable.icon_printer_windows);
                break;
            case 4:
                label = Integer.valueOf(R.drawable.icon_printer_usb);
                break;
            case 5:
                label = Integer.valueOf(R.drawable.icon_printer_phclient);
                break;
            case 6:
                label = Integer.valueOf(R.drawable.icon_printer_network);
                break;
            case 8:
                label = Integer.valueOf(R.drawable.icon_printer_business);
                break;
            case 11:
                label = Integer.valueOf(R.drawable.icon_printer_pdf);
                break;
            case 12:
                label = Integer.valueOf(R.drawable.icon_printer_wifidirect);
                break;
        }

        // AppCompatResources.getDrawable also inflates vector drawables on older platform
        // versions, and may itself return null.
        if (label != null) {
            return AppCompatResources.getDrawable(context, label.intValue());
        }
        return null;
    }

    /**
     * Picks the icon for an option row using the same type chain as getOptionLabel, except that
     * DuplexAttributes.Duplex is tested before ColorModeList.ColorMode. Unmatched types get null.
     */
    public static final Drawable getOptionIcon(AttributeSet2.Attribute attribute, Context context) {
        Intrinsics.checkNotNullParameter(attribute, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");

        Number label = null;
        if (attribute instanceof ResolutionOption.Resolution) {
            label = Integer.valueOf(R.drawable.ic_option_quality);
        } else if (attribute instanceof MediaCapabilities.PaperSize) {
            label = Integer.valueOf(R.drawable.ic_option_paper);
        } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
            label = Integer.valueOf(R.drawable.ic_option_duplex);
        } else if (attribute instanceof InputTrayCapabilities.InputTrayOption) {
            label = Integer.valueOf(R.drawable.ic_option_tray);
        } else if (attribute instanceof DuplexAttributes.Duplex) {
            label = Integer.valueOf(R.drawable.ic_option_paper_type);
        } else if (attribute instanceof ColorModeList.ColorMode) {
            label = Integer.valueOf(R.drawable.ic_option_color);
        } else if (attribute instanceof DocumentTypeList.DocumentTypeOption) {
            label = Integer.valueOf(R.drawable.ic_option_document_type);
        } else if (attribute instanceof AccountingSet.AccountingOption) {
            label = Integer.valueOf(R.drawable.ic_option_accounting);
        }

        // A null result means no icon for this type, not an error.
        if (label != null) {
            return AppCompatResources.getDrawable(context, label.intValue());
        }
        return null;
    }

    /**
     * Picks the heading for an option's group. Resolutions are titled as print-out mode,
     * DuplexAttributes.Duplex as paper type, document types with the save-as text and accounting
     * options as secure print.
     */
    public static final String getOptionTitle(AttributeSet2.Attribute attribute, Context context) {
        Intrinsics.checkNotNullParameter(attribute, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");

        Number label = null;
        if (attribute instanceof ResolutionOption.Resolution) {
            label = Integer.valueOf(R.string.parameter_printoutmode);
        } else if (attribute instanceof MediaCapabilities.PaperSize) {
            label = Integer.valueOf(R.string.parameter_paper);
        } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
            label = Integer.valueOf(R.string.parameter_duplexmode);
        } else if (attribute instanceof InputTrayCapabilities.InputTrayOption) {
            label = Integer.valueOf(R.string.parameter_tray);
        } else if (attribute instanceof DuplexAttributes.Duplex) {
            label = Integer.valueOf(R.string.parameter_papertype);
        } else if (attribute instanceof ColorModeList.ColorMode) {
            label = Integer.valueOf(R.string.parameter_colormode);
        } else if (attribute instanceof DocumentTypeList.DocumentTypeOption) {
            label = Integer.valueOf(R.string.file_save_as);
        } else if (attribute instanceof AccountingSet.AccountingOption) {
            label = Integer.valueOf(R.string.securePrint);
        }

        // Options without a localized title fall back to a fixed key
        String string;
        // Unmatched types are checked in this order: cut paper, darkness, speed. These keys are
        // plain literals, not localized. Example: a DarknessLevel sets no resource id, so label
        // stays null and "Darkness" is returned. Any other type gets an empty string, so the
        // result is never null.
        return (label == null || (string = context.getString(label.intValue())) == null) ? attribute instanceof CutPaperList.CutPaperOption ? "Cut_paper" : attribute instanceof DarknessOption.DarknessLevel ? "Darkness" : attribute instanceof SpeedCapabilities.SpeedOption ? "Speed" : "" : string;
    }
}
