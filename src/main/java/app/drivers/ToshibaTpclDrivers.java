/*
 * Describes Toshiba TPCL label printers and hands each chosen driver string to LabelPrinterDriver.
 * Each model maps to sourceId plus a suffix: the label width in inches, followed by tokens such as
 * "transfer", "sp4"/"sp6", "hs" and "onlyNNN". listDevices offers every model followed by three
 * generic widths. matchDevices returns nothing unless the query looks like a Toshiba/TEC device or
 * reports the TPCL command. Once through that gate, it adds each model whose name appears, and
 * then the three generic widths.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.LabelPrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ToshibaTpclDrivers extends DriverHost {

    public ToshibaTpclDrivers() {
        super("internal|||generic_toshiba_tpcl");
    }

    @Override
    public List listDevices(Context context) {
        List list = new ArrayList();

        // The suffixes here must stay identical to those in matchDevices, or a listed entry and a
        // matched entry for the same model would build different drivers.
        list.add(new DriverEntry(sourceId, sourceId + "2inch_only203",
                "Toshiba B-FP2D"));
        list.add(new DriverEntry(sourceId, sourceId + "3inch_only203",
                "Toshiba B-FP3D"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_only203",
                "Toshiba B-EP4D"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp4_only203",
                "Toshiba B-FV4"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_default_sp6_only203",
                "Toshiba BA400 Series"));

        list.add(new DriverEntry(sourceId, sourceId + "4inch_sp6_hs_only203",
                "Toshiba B-EXT4D2"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only203",
                "Toshiba B-EXT4T1-GS"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only305",
                "Toshiba B-EXT4T1-TS"));
        // Several models share one suffix: B-EXT4T1-GS, B-EXT4T3 and B-EXT4T2-GS all use
        // "4inch_transfer_sp6_hs_only203", and only their labels differ.
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only203",
                "Toshiba B-EXT4T3"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only203",
                "Toshiba B-EXT4T2-GS"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only305",
                "Toshiba B-EXT4T2-TS"));
        // The only model here with the "only600" suffix. The -TS pair uses "only305".
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only600",
                "Toshiba B-EXT4T2-HS"));

        // generic fallbacks
        list.add(new DriverEntry(sourceId, sourceId + "2inch_transfer",
                "Generic Toshiba TPCL (2 inch)"));
        list.add(new DriverEntry(sourceId, sourceId + "3inch_transfer",
                "Generic Toshiba TPCL (3 inch)"));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer",
                "Generic Toshiba TPCL (4 inch)"));
        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new LabelPrinterDriver(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // By De Morgan's law, processing goes on when either the name hits "toshiba"/"tec " or the
        // query reports "tpcl". The trailing space in "tec " is part of the search text.
        if(!query.hasAnyName("toshiba", "tec ") && !query.hasCommand("tpcl")) {
            return list;
        }

        // Each model check is independent, so a name containing several of these strings receives
        // an entry for every one.
        if(query.containsName("B-FP2D")) {
            list.add(new DriverEntry(sourceId, sourceId + "2inch_only203",
                    "Toshiba B-FP2D", 0));
        }
        if(query.containsName("B-FP3D")) {
            list.add(new DriverEntry(sourceId, sourceId + "3inch_only203",
                    "Toshiba B-FP3D", 0));
        }
        if(query.containsName("B-EP4D")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_only203",
                    "Toshiba B-EP4D", 0));
        }
        if(query.containsName("B-FV4")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp4_only203",
                    "Toshiba B-FV4", 0));
        }
        // Uses the short probe "ba4" rather than a full model name, so any name containing it maps
        // to the BA400 Series entry.
        if(query.containsName("ba4")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_default_sp6_only203",
                    "Toshiba BA400 Series", 0));
        }

        // "B-EXT4D2" is not a prefix of any of the "B-EXT4T…" names, so those two families cannot
        // set off each other's checks.
        if(query.containsName("B-EXT4D2")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_sp6_hs_only203",
                    "Toshiba B-EXT4D2", 0));
        }
        if(query.containsName("B-EXT4T1-GS")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only203",
                    "Toshiba B-EXT4T1-GS", 0));
        }
        if(query.containsName("B-EXT4T1-TS")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only305",
                    "Toshiba B-EXT4T1-TS", 0));
        }
        if(query.containsName("B-EXT4T2-GS")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only203",
                    "Toshiba B-EXT4T2-GS", 0));
        }
        if(query.containsName("B-EXT4T2-TS")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only305",
                    "Toshiba B-EXT4T2-TS", 0));
        }
        if(query.containsName("B-EXT4T2-HS")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only600",
                    "Toshiba B-EXT4T2-HS", 0));
        }
        // B-EXT4T3 is checked last, after the T2 models, so its entry follows theirs in the
        // result.
        if(query.containsName("B-EXT4T3")) {
            list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer_sp6_hs_only203",
                    "Toshiba B-EXT4T3", 0));
        }

        // generic fallbacks
        list.add(new DriverEntry(sourceId, sourceId + "2inch_transfer",
                "Generic Toshiba TPCL (2 inch)", 2));
        list.add(new DriverEntry(sourceId, sourceId + "3inch_transfer",
                "Generic Toshiba TPCL (3 inch)", 2));
        list.add(new DriverEntry(sourceId, sourceId + "4inch_transfer",
                "Generic Toshiba TPCL (4 inch)", 2));

        // Once past the gate, all three generic widths are always returned, each with 2, even when
        // no model matched.
        return list;
    }
}
