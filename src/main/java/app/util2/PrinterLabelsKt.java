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

import h6.Intrinsics;

import com.hammermill.premium.R;

import q6.StringsKt;

/**
 * Label, title and icon helpers for print sessions and capability options; every label falls back
 * to a printer-supplied label and then to the raw id, so a string is always returned.
 */
public abstract class PrinterLabelsKt {
    /**
     * Connection type 11 gets a fixed localized name instead of the serial number; a null or blank
     * serial yields the literal "Unknown Printer".
     */
    public static final String getPrinterName(PrintSession printSession, Context context) {
        Intrinsics.f(printSession, "<this>");
        Intrinsics.f(context, "context");
        // Checked before the serial number, so a type-11 session never shows its serial even when
        // one is set.
        if (printSession.connectionType == 11) {
            String string = context.getString(R.string.z7);
            Intrinsics.e(string, "getString(...)");
            return string;
        }

        String str = printSession.serialNumber;
        return (str == null || StringsKt.d0(str)) ? "Unknown Printer" : printSession.serialNumber;
    }

    /**
     * Returns the host name for the location, or an empty string when it is null; connection type
     * 11 gets a localized string instead.
     */
    public static final String getPrinterLocation(PrintSession printSession, Context context) {
        Intrinsics.f(printSession, "<this>");
        Intrinsics.f(context, "context");
        if (printSession.connectionType == 11) {
            String string = context.getString(R.string.ka);
            Intrinsics.e(string, "getString(...)");
            return string;
        }

        String str = printSession.hostName;
        // The host name is passed through StringsKt.Y0 and then toString before it is returned.
        return str != null ? StringsKt.Y0(str).toString() : "";
    }

    /**
     * Only "enabled" and "disabled" are localized; any other id, including an unknown one, is
     * returned unchanged as the label.
     */
    private static final String getToggleLabel(AccountingSet.AccountingOption accountingOption, Context context) {
        Number localized = null;
        String id = accountingOption.id;
        if (Intrinsics.a(id, "enabled")) {
            localized = Integer.valueOf(R.string.C3);
        } else if (Intrinsics.a(id, "disabled")) {
            localized = Integer.valueOf(R.string.T2);
        }

        String string;
        // The null check on getString is defensive; after a non-null resource id the result is
        // returned as is.
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        // An AccountingOption has no label fallback, so an unmatched id goes straight to the
        // caller.
        Intrinsics.e(id, "id");
        return id;
    }

    /**
     * Known ids "color" and "gray" get localized text; others use the option's own label, and the
     * id when that label is null or blank.
     */
    private static final String getColorModeLabel(ColorModeList.ColorMode colorMode, Context context) {
        Number localized = null;
        String id = colorMode.id;
        if (Intrinsics.a(id, "color")) {
            localized = Integer.valueOf(R.string.h2);
        } else if (Intrinsics.a(id, "gray")) {
            localized = Integer.valueOf(R.string.Z4);
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        String str = colorMode.label;
        // A blank label counts as missing, so an empty printer-supplied string never reaches the
        // UI.
        if (str == null || StringsKt.d0(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.e(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Duplex ids are matched on hash code first and then on equals, so a hash collision cannot
     * pick the wrong string; the ids compared are "None", "DuplexTumble" and "DuplexNoTumble".
     */
    private static final String getDuplexLabel(DuplexCapabilities.DuplexOption duplexOption, Context context) {
        Number localized = null;
        String id = duplexOption.id;
        // A null id skips the lookup; if the label is also missing, the id check below is reached
        // with null.
        if (id != null) {
            int iHashCode = id.hashCode();
            if (iHashCode != -495761457) {
                if (iHashCode != 2433880) {
                    if (iHashCode == 1014443248 && id.equals("DuplexNoTumble")) {
                        localized = Integer.valueOf(R.string.Z5);
                    }
                } else if (id.equals("None")) {
                    localized = Integer.valueOf(R.string.H6);
                }
            } else if (id.equals("DuplexTumble")) {
                localized = Integer.valueOf(R.string.Z8);
            }
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        String str = duplexOption.label;
        if (str == null || StringsKt.d0(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.e(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Only "pdf" and "archive" are localized; like the toggle labels there is no label fallback.
     */
    private static final String getDocumentTypeLabel(DocumentTypeList.DocumentTypeOption documentTypeOption, Context context) {
        Number localized = null;
        String id = documentTypeOption.id;
        if (Intrinsics.a(id, "pdf")) {
            localized = Integer.valueOf(R.string.X6);
        } else if (Intrinsics.a(id, "archive")) {
            localized = Integer.valueOf(R.string.u5);
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        Intrinsics.e(id, "id");
        return id;
    }

    /**
     * Maps known paper size ids to localized names through a hash-code switch; each case compares
     * with equals so only an exact id matches.
     */
    public static final String getPaperSizeLabel(MediaCapabilities.PaperSize paperSize, Context context) {
        Intrinsics.f(paperSize, "<this>");
        Intrinsics.f(context, "context");
        Number labeler = null;
        String id = paperSize.id;
        // A null id skips the switch and falls through to the label and id fallback.
        if (id != null) {
            // Case order has no effect; a new id needs both its exact String.hashCode value and
            // the equals check, or it silently falls back.
            switch (id.hashCode()) {
                case -2071339508:
                    if (id.equals("L23x23")) {
                        labeler = Integer.valueOf(R.string.d);
                        break;
                    }
                    break;
                case -2071160548:
                    if (id.equals("L29x90")) {
                        labeler = Integer.valueOf(R.string.g);
                        break;
                    }
                    break;
                case -2070266818:
                    if (id.equals("L38x90")) {
                        labeler = Integer.valueOf(R.string.h);
                        break;
                    }
                    break;
                case -2070237174:
                    if (id.equals("L39x48")) {
                        labeler = Integer.valueOf(R.string.i);
                        break;
                    }
                    break;
                case -2068598730:
                    if (id.equals("L52x29")) {
                        labeler = Integer.valueOf(R.string.o);
                        break;
                    }
                    break;
                case -2067675209:
                    if (id.equals("L62x29")) {
                        labeler = Integer.valueOf(R.string.j);
                        break;
                    }
                    break;
                case -937225961:
                    if (id.equals("rd4x12")) {
                        labeler = Integer.valueOf(R.string.c8);
                        break;
                    }
                    break;
                case 3058:
                    if (id.equals("a3")) {
                        labeler = Integer.valueOf(R.string.j0);
                        break;
                    }
                    break;
                case 3059:
                    if (id.equals("a4")) {
                        labeler = Integer.valueOf(R.string.k0);
                        break;
                    }
                    break;
                case 3060:
                    if (id.equals("a5")) {
                        labeler = Integer.valueOf(R.string.o0);
                        break;
                    }
                    break;
                case 3061:
                    if (id.equals("a6")) {
                        labeler = Integer.valueOf(R.string.p0);
                        break;
                    }
                    break;
                case 3062:
                    if (id.equals("a7")) {
                        labeler = Integer.valueOf(R.string.q0);
                        break;
                    }
                    break;
                case 3090:
                    if (id.equals("b4")) {
                        labeler = Integer.valueOf(R.string.k1);
                        break;
                    }
                    break;
                case 3091:
                    if (id.equals("b5")) {
                        labeler = Integer.valueOf(R.string.l1);
                        break;
                    }
                    break;
                case 108:
                    if (id.equals("l")) {
                        labeler = Integer.valueOf(R.string.F5);
                        break;
                    }
                    break;
                case 49802385:
                    if (id.equals("2x2in")) {
                        labeler = Integer.valueOf(R.string.q);
                        break;
                    }
                    break;
                case 49803346:
                    if (id.equals("2x3in")) {
                        labeler = Integer.valueOf(R.string.r);
                        break;
                    }
                    break;
                case 49804307:
                    if (id.equals("2x4in")) {
                        labeler = Integer.valueOf(R.string.s);
                        break;
                    }
                    break;
                case 49805268:
                    if (id.equals("2x5in")) {
                        labeler = Integer.valueOf(R.string.t);
                        break;
                    }
                    break;
                case 49807190:
                    if (id.equals("2x7in")) {
                        labeler = Integer.valueOf(R.string.u);
                        break;
                    }
                    break;
                case 49809112:
                    if (id.equals("2x9in")) {
                        labeler = Integer.valueOf(R.string.v);
                        break;
                    }
                    break;
                case 50725906:
                    if (id.equals("3x2in")) {
                        labeler = Integer.valueOf(R.string.B);
                        break;
                    }
                    break;
                case 50726867:
                    if (id.equals("3x3in")) {
                        labeler = Integer.valueOf(R.string.C);
                        break;
                    }
                    break;
                case 50727828:
                    if (id.equals("3x4in")) {
                        labeler = Integer.valueOf(R.string.D);
                        break;
                    }
                    break;
                case 50728789:
                    if (id.equals("3x5in")) {
                        labeler = Integer.valueOf(R.string.E);
                        break;
                    }
                    break;
                case 50729750:
                    if (id.equals("3x6in")) {
                        labeler = Integer.valueOf(R.string.F);
                        break;
                    }
                    break;
                case 50730711:
                    if (id.equals("3x7in")) {
                        labeler = Integer.valueOf(R.string.G);
                        break;
                    }
                    break;
                case 50732633:
                    if (id.equals("3x9in")) {
                        labeler = Integer.valueOf(R.string.H);
                        break;
                    }
                    break;
                case 51649427:
                    if (id.equals("4x2in")) {
                        labeler = Integer.valueOf(R.string.K);
                        break;
                    }
                    break;
                case 51650388:
                    if (id.equals("4x3in")) {
                        labeler = Integer.valueOf(R.string.L);
                        break;
                    }
                    break;
                case 51651349:
                    if (id.equals("4x4in")) {
                        labeler = Integer.valueOf(R.string.M);
                        break;
                    }
                    break;
                case 51653271:
                    if (id.equals("4x6in")) {
                        labeler = Integer.valueOf(R.string.N);
                        break;
                    }
                    break;
                case 51655193:
                    if (id.equals("4x8in")) {
                        labeler = Integer.valueOf(R.string.O);
                        break;
                    }
                    break;
                case 51656154:
                    if (id.equals("4x9in")) {
                        labeler = Integer.valueOf(R.string.P);
                        break;
                    }
                    break;
                case 52577753:
                    if (id.equals("5x7in")) {
                        labeler = Integer.valueOf(R.string.Q);
                        break;
                    }
                    break;
                case 97613097:
                    if (id.equals("folio")) {
                        labeler = Integer.valueOf(R.string.A4);
                        break;
                    }
                    break;
                case 102851257:
                    if (id.equals("legal")) {
                        labeler = Integer.valueOf(R.string.N5);
                        break;
                    }
                    break;
                case 108314235:
                    if (id.equals("rd4x1")) {
                        labeler = Integer.valueOf(R.string.d8);
                        break;
                    }
                    break;
                case 108314236:
                    if (id.equals("rd4x2")) {
                        labeler = Integer.valueOf(R.string.e8);
                        break;
                    }
                    break;
                case 108314237:
                    if (id.equals("rd4x3")) {
                        labeler = Integer.valueOf(R.string.f8);
                        break;
                    }
                    break;
                case 108314238:
                    if (id.equals("rd4x4")) {
                        labeler = Integer.valueOf(R.string.g8);
                        break;
                    }
                    break;
                case 108314240:
                    if (id.equals("rd4x6")) {
                        labeler = Integer.valueOf(R.string.h8);
                        break;
                    }
                    break;
                case 108314243:
                    if (id.equals("rd4x9")) {
                        labeler = Integer.valueOf(R.string.i8);
                        break;
                    }
                    break;
                case 326576769:
                    if (id.equals("L62x100")) {
                        labeler = Integer.valueOf(R.string.k);
                        break;
                    }
                    break;
                case 326576994:
                    if (id.equals("L62x178")) {
                        labeler = Integer.valueOf(R.string.l);
                        break;
                    }
                    break;
                case 326577733:
                    if (id.equals("L62x203")) {
                        labeler = Integer.valueOf(R.string.m);
                        break;
                    }
                    break;
                case 424525046:
                    if (id.equals("letter_roll")) {
                        labeler = Integer.valueOf(R.string.U5);
                        break;
                    }
                    break;
                case 579641923:
                    if (id.equals("legal_roll")) {
                        labeler = Integer.valueOf(R.string.Q5);
                        break;
                    }
                    break;
                case 602466083:
                    if (id.equals("custom_roll_2in")) {
                        labeler = Integer.valueOf(R.string.s8);
                        break;
                    }
                    break;
                case 602467044:
                    if (id.equals("custom_roll_3in")) {
                        labeler = Integer.valueOf(R.string.t8);
                        break;
                    }
                    break;
                case 602468005:
                    if (id.equals("custom_roll_4in")) {
                        labeler = Integer.valueOf(R.string.u8);
                        break;
                    }
                    break;
                case 787275751:
                    if (id.equals("legal_proll")) {
                        labeler = Integer.valueOf(R.string.P5);
                        break;
                    }
                    break;
                case 1287590697:
                    if (id.equals("letter_cs")) {
                        labeler = Integer.valueOf(R.string.S5);
                        break;
                    }
                    break;
                case 1543790283:
                    if (id.equals("2x11in")) {
                        labeler = Integer.valueOf(R.string.n);
                        break;
                    }
                    break;
                case 1543821035:
                    if (id.equals("2x22in")) {
                        labeler = Integer.valueOf(R.string.p);
                        break;
                    }
                    break;
                case 1572418473:
                    if (id.equals("3x10in")) {
                        labeler = Integer.valueOf(R.string.x);
                        break;
                    }
                    break;
                case 1572419434:
                    if (id.equals("3x11in")) {
                        labeler = Integer.valueOf(R.string.y);
                        break;
                    }
                    break;
                case 1572420395:
                    if (id.equals("3x12in")) {
                        labeler = Integer.valueOf(R.string.z);
                        break;
                    }
                    break;
                case 1572452108:
                    if (id.equals("3x24in")) {
                        labeler = Integer.valueOf(R.string.A);
                        break;
                    }
                    break;
                case 1601049546:
                    if (id.equals("4x12in")) {
                        labeler = Integer.valueOf(R.string.J);
                        break;
                    }
                    break;
                case 1715564228:
                    if (id.equals("8x10in")) {
                        labeler = Integer.valueOf(R.string.R);
                        break;
                    }
                    break;
                case 1730209718:
                    if (id.equals("legal_cs")) {
                        labeler = Integer.valueOf(R.string.O5);
                        break;
                    }
                    break;
                case 1768467785:
                    if (id.equals("a4_roll")) {
                        labeler = Integer.valueOf(R.string.n0);
                        break;
                    }
                    break;
                case -1013828191:
                    if (id.equals("a4_proll")) {
                        labeler = Integer.valueOf(R.string.m0);
                        break;
                    }
                    break;
                case 91225148:
                    if (id.equals("a4_cs")) {
                        labeler = Integer.valueOf(R.string.l0);
                        break;
                    }
                    break;
                case -1274311040:
                    if (id.equals("photo4x6")) {
                        labeler = Integer.valueOf(R.string.c7);
                        break;
                    }
                    break;
                case -1274310078:
                    if (id.equals("photo5x7")) {
                        labeler = Integer.valueOf(R.string.d7);
                        break;
                    }
                    break;
                case 273619860:
                    if (id.equals("letter_proll")) {
                        labeler = Integer.valueOf(R.string.T5);
                        break;
                    }
                    break;
                case -1106662039:
                    if (id.equals("ledger")) {
                        labeler = Integer.valueOf(R.string.L5);
                        break;
                    }
                    break;
                case -1106172890:
                    if (id.equals("letter")) {
                        labeler = Integer.valueOf(R.string.R5);
                        break;
                    }
                    break;
            }
        }

        // Ids not listed, for example a custom size, fall back to the printer's label and then to
        // the id.
        String string;
        if (labeler != null && (string = context.getString(labeler.intValue())) != null) {
            return string;
        }

        String labeler2 = paperSize.label;
        if (labeler2 == null || StringsKt.d0(labeler2)) {
            labeler2 = null;
        }

        if (labeler2 == null) {
            Intrinsics.e(id, "id");
            return id;
        }
        return labeler2;
    }

    /**
     * Has no localized table: it uses the printer's label when it is non-blank, otherwise the id.
     */
    private static final String getSimpleOptionLabel(DuplexAttributes.Duplex duplex, Context context) {
        String str = duplex.label;
        if (str == null || StringsKt.d0(str)) {
            str = null;
        }

        if (str == null) {
            String str2 = duplex.id;
            Intrinsics.e(str2, "id");
            return str2;
        }
        return str;
    }

    /**
     * Dispatches on the runtime type of the attribute; a type not listed returns its id unchanged.
     */
    public static final String getOptionLabel(AttributeSet2.Attribute attribute, Context context) {
        Intrinsics.f(attribute, "<this>");
        Intrinsics.f(context, "context");
        // The instanceof checks are mutually exclusive in effect, since each branch returns at
        // once; a subclass matching more than one takes the first.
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

        String str = attribute.id;
        Intrinsics.e(str, "id");
        return str;
    }

    /**
     * Matches resolution ids exactly, with case significant: "PLAIN_NORMAL" differs from "normal",
     * and ".gray" or ".MONO" suffixes select separate strings.
     */
    public static final String getQualityLabel(ResolutionOption.Resolution resolution, Context context) {
        Intrinsics.f(resolution, "<this>");
        Intrinsics.f(context, "context");
        Number labeler = null;
        String id = resolution.id;
        if (id != null) {
            switch (id) {
                case "PLAIN_NORMAL":
                    labeler = Integer.valueOf(R.string.l9);
                    break;
                case "PLAIN_NORMAL.MONO":
                    labeler = Integer.valueOf(R.string.m9);
                    break;
                case "best":
                    labeler = Integer.valueOf(R.string.p1);
                    break;
                case "best.gray":
                    labeler = Integer.valueOf(R.string.q1);
                    break;
                // "color" and "gray" reuse the same resource ids as the color mode labels, so both
                // places show identical text.
                case "color":
                    labeler = Integer.valueOf(R.string.h2);
                    break;
                case "default":
                    labeler = Integer.valueOf(R.string.e0);
                    break;
                case "draft":
                    labeler = Integer.valueOf(R.string.f3);
                    break;
                case "draft.gray":
                    labeler = Integer.valueOf(R.string.g3);
                    break;
                case "fast":
                    labeler = Integer.valueOf(R.string.m4);
                    break;
                case "fast.gray":
                    labeler = Integer.valueOf(R.string.n4);
                    break;
                case "gray":
                    labeler = Integer.valueOf(R.string.Z4);
                    break;
                case "high":
                    labeler = Integer.valueOf(R.string.l5);
                    break;
                case "high.gray":
                    labeler = Integer.valueOf(R.string.m5);
                    break;
                case "normal":
                    labeler = Integer.valueOf(R.string.D6);
                    break;
                case "normal.gray":
                    labeler = Integer.valueOf(R.string.E6);
                    break;
                case "photo":
                    labeler = Integer.valueOf(R.string.e7);
                    break;
            }
        }

        String string;
        if (labeler != null && (string = context.getString(labeler.intValue())) != null) {
            return string;
        }

        String str = resolution.label;
        if (str == null || StringsKt.d0(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.e(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Localizes "default", "tray1" and "manual" through the same hash-code-then-equals pattern;
     * other trays use the label and then the id.
     */
    private static final String getInputTrayLabel(InputTrayCapabilities.InputTrayOption inputTrayOption, Context context) {
        Number localized = null;
        String id = inputTrayOption.id;
        if (id != null) {
            int iHashCode = id.hashCode();
            if (iHashCode != -1081415738) {
                if (iHashCode != 110621627) {
                    if (iHashCode == 1544803905 && id.equals("default")) {
                        localized = Integer.valueOf(R.string.J2);
                    }
                } else if (id.equals("tray1")) {
                    localized = Integer.valueOf(R.string.Q9);
                }
            } else if (id.equals("manual")) {
                localized = Integer.valueOf(R.string.e6);
            }
        }

        String string;
        if (localized != null && (string = context.getString(localized.intValue())) != null) {
            return string;
        }

        String str = inputTrayOption.label;
        if (str == null || StringsKt.d0(str)) {
            str = null;
        }

        if (str == null) {
            Intrinsics.e(id, "id");
            return id;
        }
        return str;
    }

    /**
     * Returns null for connection types 2, 7, 9 and 10 and for any value outside 0 to 12, so
     * callers must handle a missing icon.
     */
    public static final Drawable getPrinterIcon(PrintSession printSession, Context context) {
        Intrinsics.f(printSession, "<this>");
        Intrinsics.f(context, "context");

        Number label = null;
        switch (printSession.connectionType) {
            // Types 0 and 6 share the same drawable.
            case 0:
                label = Integer.valueOf(R.drawable.p0);
                break;
            case 1:
                label = Integer.valueOf(R.drawable.o);
                break;
            case 2:
            case 7:
            case 9:
            case 10:
                break;
            case 3:
                label = Integer.valueOf(R.drawable.r0);
                break;
            case 4:
                label = Integer.valueOf(R.drawable.o0);
                break;
            case 5:
                label = Integer.valueOf(R.drawable.Z);
                break;
            case 6:
                label = Integer.valueOf(R.drawable.p0);
                break;
            case 8:
                label = Integer.valueOf(R.drawable.a0);
                break;
            case 11:
                label = Integer.valueOf(R.drawable.W);
                break;
            case 12:
                label = Integer.valueOf(R.drawable.q0);
                break;
        }

        if (label != null) {
            return k.a_2.b(context, label.intValue());
        }
        return null;
    }

    /**
     * Returns null for attribute types not listed, including the cut paper, darkness and speed
     * options.
     */
    public static final Drawable getOptionIcon(AttributeSet2.Attribute attribute, Context context) {
        Intrinsics.f(attribute, "<this>");
        Intrinsics.f(context, "context");

        Number label = null;
        if (attribute instanceof ResolutionOption.Resolution) {
            label = Integer.valueOf(R.drawable.b0);
        } else if (attribute instanceof MediaCapabilities.PaperSize) {
            label = Integer.valueOf(R.drawable.S);
        } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
            label = Integer.valueOf(R.drawable.w);
        } else if (attribute instanceof InputTrayCapabilities.InputTrayOption) {
            // In this method DuplexAttributes.Duplex is checked after InputTrayOption, while
            // getOptionLabel checks ColorMode first; the order only matters if a type matches more
            // than one branch.
            label = Integer.valueOf(R.drawable.n0);
        } else if (attribute instanceof DuplexAttributes.Duplex) {
            label = Integer.valueOf(R.drawable.T);
        } else if (attribute instanceof ColorModeList.ColorMode) {
            label = Integer.valueOf(R.drawable.q);
        } else if (attribute instanceof DocumentTypeList.DocumentTypeOption) {
            label = Integer.valueOf(R.drawable.c0);
        } else if (attribute instanceof AccountingSet.AccountingOption) {
            label = Integer.valueOf(R.drawable.d0);
        }

        if (label != null) {
            return k.a_2.b(context, label.intValue());
        }
        return null;
    }

    /**
     * Returns a localized section title for the attribute type; cut paper, darkness and speed get
     * fixed English keys, and any other type an empty string.
     */
    public static final String getOptionTitle(AttributeSet2.Attribute attribute, Context context) {
        Intrinsics.f(attribute, "<this>");
        Intrinsics.f(context, "context");

        Number label = null;
        if (attribute instanceof ResolutionOption.Resolution) {
            label = Integer.valueOf(R.string.S7);
        } else if (attribute instanceof MediaCapabilities.PaperSize) {
            label = Integer.valueOf(R.string.T6);
        } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
            label = Integer.valueOf(R.string.u3);
        } else if (attribute instanceof InputTrayCapabilities.InputTrayOption) {
            label = Integer.valueOf(R.string.P9);
        } else if (attribute instanceof DuplexAttributes.Duplex) {
            label = Integer.valueOf(R.string.U6);
        } else if (attribute instanceof ColorModeList.ColorMode) {
            label = Integer.valueOf(R.string.k2);
        } else if (attribute instanceof DocumentTypeList.DocumentTypeOption) {
            label = Integer.valueOf(R.string.w8);
        } else if (attribute instanceof AccountingSet.AccountingOption) {
            label = Integer.valueOf(R.string.I8);
        }

        // Options without a localized title fall back to a fixed key
        String string;
        // The fixed keys are reached only when no resource id was chosen, so a listed type never
        // gets one of them.
        return (label == null || (string = context.getString(label.intValue())) == null) ? attribute instanceof CutPaperList.CutPaperOption ? "Cut_paper" : attribute instanceof DarknessOption.DarknessLevel ? "Darkness" : attribute instanceof SpeedCapabilities.SpeedOption ? "Speed" : "" : string;
    }
}
