/*
 * Builds the printer options for a cloud print queue and sends jobs to it. The constructor fetches
 * the printer's capability JSON over HTTPS and turns its media size, color and duplex options into
 * PrinterOption values, each carrying a JSON fragment; if nothing usable arrives it falls back to
 * a fixed list of paper sizes and one generic mode. checkPrintAllowed renders each page in
 * horizontal strips, packs the strips as JPEG images into a hand-written PDF, and streams it as
 * the last part of a multipart form whose ticket part joins the fragments of the selected values.
 * Calls on the transport run in order: startRequest, all part writes, the HTTP execute, then
 * finishRequest in a finally block.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.R;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.GoogleCloudTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.discover.DiscoverCloud;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.JsonUtils;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Every option value built here carries its own ticket fragment in drv_params, so the job ticket
 * needs no knowledge of the capability format beyond what the constructor parses.
 */
public class DriverCloud extends Driver {

    private boolean glandscape;

    /**
     * Treats each char as one raw byte (only its low 8 bits are kept) and decodes the bytes as
     * UTF-8, so a string holding the chars 0xC3 0xA9 comes back as the single char é. A null input
     * is returned as null, and the input is returned unchanged if the charset is missing.
     */
    private String toUtf8(String bad_utf8) {
        if (bad_utf8 != null) {
            try {
                char[] bs = new char[bad_utf8.length()];
                bad_utf8.getChars(0, bad_utf8.length(), bs, 0);
                byte[] bb = new byte[bs.length];
                for (int i = 0; i < bb.length; i++)
                    bb[i] = (byte) (bs[i] & 0xFF);
                String ret = new String(bb, "UTF-8");
                return ret;
            } catch (UnsupportedEncodingException e) {
                return bad_utf8;
            }
        }
        return bad_utf8;
    }

    /**
     * All network and parsing failures are swallowed, so a printer that cannot be queried still
     * gets a working paper list and print mode from the fallbacks further down.
     */
    public DriverCloud(String server, String options, Transport transport, Context context) {
        super(server, options, transport, context);
        PrinterOption paper_option = new PrinterOption(context, "paper", R.string.parameter_paper, true);
        PrinterOption printoutmode_option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
        PrinterOption tray_option = new PrinterOption(context, "tray", R.string.parameter_tray, false);
        PrinterOption duplexmode_option = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);

        // populate parameters
        Paper defaultPaper = null;
        DiscoverCloud.GPrinter gPrinter = null;
        HttpTransportBase http_trnsport = null;
        try {
            String parameters_body;
            // The printer id is cut at its first "@" and only the part before it is sent; an id
            // with no "@" makes substring throw, which the catch below turns into the fallback
            // path.
            parameters_body = "https://www.google.com/cloudprint/printer?output=json&printerid=" + transport.getPrinterId().substring(0, transport.getPrinterId().indexOf("@"));

            String authHeaderType;
            if (((GoogleCloudTransport) transport).isOAuth()) {
                authHeaderType = "GoogleLogin auth=";
            } else {
              authHeaderType = "Bearer ";
            }
            http_trnsport = HttpTransportBase.create(context);
            http_trnsport.setTimeout(15000);
            http_trnsport.setTokenType(((GoogleCloudTransport) transport).getTokenType());
            // The header value is the prefix chosen above followed directly by the token from the
            // transport.
            http_trnsport.setHeader("Authorization", authHeaderType + ((GoogleCloudTransport) transport).getToken());
            http_trnsport.setHeader("X-CloudPrint-Proxy", "PrintService");
            http_trnsport.setUrl(parameters_body);

            http_trnsport.execute();

            // Any status other than 200 leaves gPrinter null, which again leads to the fallback
            // option lists.
            if (http_trnsport.getStatusCode() == 200) {
                InputStream responseInputStream = http_trnsport.getInputStream();
               DiscoverCloud.GPrinterList gPrinterList = (DiscoverCloud.GPrinterList) JsonUtils.read(new BufferedInputStream(responseInputStream), DiscoverCloud.GPrinterList.class);
                if (gPrinterList.printers != null) {
                    for (int i = 0; i < gPrinterList.printers.size(); i++) {
                        // Matching uses contains on the full id, so if several listed printers
                        // match, the last one in the list wins.
                        if (transport.getPrinterId().contains(gPrinterList.printers.get(i).id)) {
                            gPrinter = gPrinterList.printers.get(i);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // nothing
        } finally {
            // Released in the finally block, so the connection is freed whether the request
            // succeeded, returned an error status or threw.
            if (http_trnsport != null) {
                http_trnsport.release();
            }
        }
        // Each capability block is optional; a missing media_size, color or duplex section simply
        // leaves that option empty for the checks after this block.
        if (gPrinter != null && gPrinter.capabilities != null && gPrinter.capabilities.printer != null) {
            // populate paper
            if (gPrinter.capabilities.printer.media_size != null) {
                ArrayList<DiscoverCloud.MediaSizeOption> media_size_options = gPrinter.capabilities.printer.media_size.option;
                if (media_size_options != null) {
                    DiscoverCloud.MediaSizeOption media_size_option;
                    String paper_prom;
                    String drv_params;
                    String paper_title;
                    Rect paper_margins;
                    Paper paper;
                    for (int i = 0; i < media_size_options.size(); i++) {
                        media_size_option = media_size_options.get(i);

                        paper_prom = null;
                        // The name is preferred; without it a vendor id gives a key such as
                        // "CUSTOM_7"; with neither the key stays null and the entry is dropped at
                        // the check below.
                        if (media_size_option.name != null) {
                            paper_prom = media_size_option.name;
                        } else if (media_size_option.vendor_id != null) {
                            paper_prom = "CUSTOM_" + media_size_option.vendor_id;
                        }

                        // A missing display name gives a null title here, which also drops the
                        // entry.
                        paper_title = toUtf8(media_size_option.custom_display_name);
                        int width = 0;
                        if (media_size_option.width_microns != null) {
                            try {
                                // microns to points: 25400 microns are 72 points, so
                                // 210000 gives 595
                                width = Integer.parseInt(media_size_option.width_microns) * 72 / 25400;
                            } catch (NumberFormatException e) {
                                // nothing
                            }
                        }
                        // A height that is not a number leaves height at 0, which drops the entry
                        // the same way a bad width does.
                        int height = 0;
                        if (media_size_option.height_microns != null) {
                            try {
                                height = Integer.parseInt(media_size_option.height_microns) * 72 / 25400;
                            } catch (NumberFormatException e) {
                                // nothing
                            }
                        }

                        // The rectangle spans the whole sheet, from 0,0 to width,height, so no
                        // margin is passed on.
                        paper_margins = new Rect(0, 0, width, height);

                        // All four must hold; for example width_microns "abc" leaves width 0 and
                        // the size never reaches the list.
                        if (paper_prom != null && paper_title != null && width > 0 && height > 0) {
                            // The original micron strings are sent back rather than the rounded
                            // points, so 210000 by 297000 gives "media_size": {"width_microns":
                            // 210000, "height_microns": 297000}, with a vendor_id member only when
                            // the capability had one.
                            drv_params = "\"media_size\": {\"width_microns\": " + media_size_option.width_microns + ", \"height_microns\": " + media_size_option.height_microns + (media_size_option.vendor_id != null ? ", \"vendor_id\": \"" + media_size_option.vendor_id + "\"" : "") + "}";
                            paper = new Paper(context, paper_prom, paper_title, width, height, paper_margins, drv_params);

                            // If several sizes are flagged as default, the last one flagged wins.
                            if ("true".equals(media_size_option.is_default)) {
                                defaultPaper = paper;
                            }

                            paper_option.addValue(paper);
                        }
                    }

                    // Without a flagged default, the first accepted size in capability order
                    // becomes the default, before sortValues reorders the list.
                    if (defaultPaper == null && paper_option.getValuesList().size() > 0) {
                        defaultPaper = (Paper) paper_option.getValuesList().get(0);
                    }
                }
            }
            // populate color
            if (gPrinter.capabilities.printer.color != null) {
                ArrayList<DiscoverCloud.ColorOption> color_options = gPrinter.capabilities.printer.color.option;
                if (color_options != null) {
                    DiscoverCloud.ColorOption color_option;
                    PrintoutMode printoutMode;
                    String drv_params;
                    String type_prom;
                    String type_title;
                    PrintoutMode autoPrintoutMode = null;
                    for (int i = 0; i < color_options.size(); i++) {
                        color_option = color_options.get(i);

                        type_prom = null;
                        type_title = null;
                        // A color type sets its key here; the monochrome if-else chain below then
                        // matches nothing for it, so the color result is kept. A custom type
                        // appends its vendor id, so CUSTOM_COLOR with vendor id "2" gives
                        // "COLOR2".
                        if ("STANDARD_COLOR".equals(color_option.type) || "CUSTOM_COLOR".equals(color_option.type)) {
                            type_prom = "COLOR";
                            if (color_option.type.startsWith("CUSTOM_")) {
                                type_prom = "COLOR" + color_option.vendor_id;
                            }
                            type_title = color_option.custom_display_name != null ? toUtf8(color_option.custom_display_name) : "Color";
                        }
                        // Types that none of these branches name, for example other custom types,
                        // leave type_prom null and are skipped.
                        if ("STANDARD_MONOCHROME".equals(color_option.type) || "CUSTOM_MONOCHROME".equals(color_option.type)) {
                            type_prom = "MONOCHROME";
                            if (color_option.type.startsWith("CUSTOM_")) {
                                type_prom = "MONOCHROME" + color_option.vendor_id;
                            }
                            type_title = color_option.custom_display_name != null ? toUtf8(color_option.custom_display_name) : "Grayscale";
                        } else if ("AUTO".equals(color_option.type)) {
                            type_prom = "AUTO";
                            type_title = color_option.custom_display_name != null ? toUtf8(color_option.custom_display_name) : "Auto";
                        }

                        if (type_prom != null && type_title != null) {
                            // The fragment echoes the capability's own type and vendor id, giving
                            // for example "color": {"type": "STANDARD_MONOCHROME"}.
                            drv_params = "\"color\": {\"type\": \"" + color_option.type + "\"" + (color_option.vendor_id != null ? ", \"vendor_id\": \"" + color_option.vendor_id + "\"" : "") + "}";
                            printoutMode = new PrintoutMode(context, type_prom, type_title, "200x200", drv_params);
                            // The AUTO mode is remembered so it can serve as the default when no
                            // option is flagged.
                            if (type_prom.equals("AUTO")) {
                                autoPrintoutMode = printoutMode;
                            }
                            printoutmode_option.addValue(printoutMode);

                            if ("true".equals(color_option.is_default)) {
                                printoutmode_option.setDefaultValue(printoutMode);
                            }
                        }
                    }

                    // The default falls back first to AUTO, and only without AUTO to the first
                    // added mode.
                    if (printoutmode_option.getDefaultValue() == null && printoutmode_option.getValuesList().size() > 0) {
                        if (autoPrintoutMode == null) {
                            printoutmode_option.setDefaultValue((OptionValue) printoutmode_option.getValuesList().get(0));
                        } else {
                            printoutmode_option.setDefaultValue(autoPrintoutMode);
                        }
                    }
                }
            }
            // populate duplex
            if (gPrinter.capabilities.printer.duplex != null) {
                ArrayList<DiscoverCloud.DuplexOption> duplex_options = gPrinter.capabilities.printer.duplex.option;
                if (duplex_options != null) {
                    DiscoverCloud.DuplexOption duplex_option;
                    String drv_params;
                    String type_prom;
                    String type_title;
                    DuplexMode duplexMode;
                    DuplexMode defaultDuplexMode = null;
                    for (int i = 0; i < duplex_options.size(); i++) {
                        duplex_option = duplex_options.get(i);
                        type_prom = null;
                        type_title = null;
                        // LONG_EDGE is set by this separate if; the SHORT_EDGE and NO_DUPLEX chain
                        // below does not match it, so its key and title stay. Other duplex types
                        // are skipped.
                        if ("LONG_EDGE".equals(duplex_option.type)) {
                            type_prom = duplex_option.type;
                            type_title = "Long Edge (Standard)";
                        }
                        if ("SHORT_EDGE".equals(duplex_option.type)) {
                            type_prom = duplex_option.type;
                            type_title = "Short Edge (Flip)";
                        } else if ("NO_DUPLEX".equals(duplex_option.type)) {
                            type_prom = duplex_option.type;
                            type_title = "Off";
                        }

                        if (type_prom != null && type_title != null) {
                            drv_params = "\"duplex\": {\"type\": \"" + duplex_option.type + "\"}";
                            duplexMode = new DuplexMode(context, type_prom, type_title, false, drv_params);
                            // NO_DUPLEX is remembered as the default to use when the capability
                            // flags none.
                            if ("NO_DUPLEX".equals(type_prom)) {
                                defaultDuplexMode = duplexMode;
                            }
                            duplexmode_option.addValue(duplexMode);

                            if ("true".equals(duplex_option.is_default)) {
                                duplexmode_option.setDefaultValue(duplexMode);
                            }
                        }
                    }

                    // Same rule as for color: flagged default first, then NO_DUPLEX, then the
                    // first added mode.
                    if (duplexmode_option.getDefaultValue() == null && duplexmode_option.getValuesList().size() > 0) {
                        if (defaultDuplexMode == null) {
                            duplexmode_option.setDefaultValue((OptionValue) duplexmode_option.getValuesList().get(0));
                        } else {
                            duplexmode_option.setDefaultValue(defaultDuplexMode);
                        }
                    }
                }
            }
        }

        // unknown paper
        if (paper_option.getValuesList().size() == 0) {
            // Sizes are in points, 72 per inch, so letter is 8.5 by 11 inches, 612 by 792. The
            // empty drv_params keeps media_size out of the ticket, since the ticket builder adds
            // only non-empty fragments. Letter becomes the default.
            paper_option.addValue(new Paper(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
            paper_option.addValue(new Paper(context, "l", R.string.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
            defaultPaper = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
            paper_option.addValue(defaultPaper);
            paper_option.addValue(new Paper(context, "a4", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), ""));
            paper_option.addValue(new Paper(context, "legal", R.string.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
            paper_option.addValue(new Paper(context, "a3", R.string.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), ""));
            paper_option.addValue(new Paper(context, "ledger", R.string.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), ""));
            paper_option.addValue(new Paper(context, "b4", R.string.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), ""));
        }

        // Sorting happens after defaultPaper is chosen; the default is held by reference, so its
        // place in the sorted list does not matter.
        paper_option.sortValues();
        // By this point defaultPaper is not null: either a capability size was chosen at the
        // fallback above, or letter was set by the fixed list.
        paper_option.setDefaultValue(defaultPaper);
        try {
            paper_option.setValue(defaultPaper, false);
        } catch (Exception e) {
            PrintersManager.reportError(e);
        }
        applyOption(paper_option);

        // unknown printoutmode
        if (printoutmode_option.getValuesList().size() == 0) {
            // A single generic mode with no ticket fragment, so the ticket then carries no color
            // member.
            PrintoutMode printoutMode = new PrintoutMode(context, "default", R.string.printoutmode_default, "200x200", "");
            printoutmode_option.addValue(printoutMode);
            printoutmode_option.setDefaultValue(printoutMode);
            try {
                printoutmode_option.setValue(printoutMode, false);
            } catch (Exception e) {
                PrintersManager.reportError(e);
            }
        }
        // Paper and print mode are always applied, while tray and duplex are applied only when
        // they have values.
        applyOption(printoutmode_option);

        // tray
        if (tray_option.getValuesList().size() > 0) {
            applyOption(tray_option);
        }

        // duplex
        if (duplexmode_option.getValuesList().size() > 0) {
            applyOption(duplexmode_option);
        }
    }

    /**
     * Always returns true; the job's real outcome, including errors and cancellation, goes to
     * jobMonitor.setResult at the end.
     */
    @Override
    public boolean checkPrintAllowed(Vector<PageRenderer> pagesList, int numberOfCopies, final JobMonitor jobMonitor) {
        Result result = Result.OK;

        jobMonitor.start();

        Bitmap bm = null;
        int pagesComplete = 0;
        try {
            int hres = getCurrentPrinterContext().getHResolution();
            int vres = getCurrentPrinterContext().getVResolution();
            // Pixel sizes are paper points times resolution over 72; A4 at 200 dpi gives 595 * 200
            // / 72 = 1652 pixels wide and 842 * 200 / 72 = 2338 pixels high, both truncated.
            int width = getCurrentPrinterContext().getPaperWidth() * hres / 72;
            int page_height = getCurrentPrinterContext().getPaperHeight() * vres / 72;
            int strip_height;

            // The bitmap returned here only proves that a strip of this height fits in memory; it
            // is recycled before the first real strip is rendered.
            Pair<Integer, Bitmap> pair = createPageBitmap(width);
            strip_height = pair.first;
            bm = pair.second;

            job:
            {
                // Breaking out of the labeled block skips all output and jobMonitor.finish(),
                // while the finally block still recycles and calls finishRequest.
                if (bm == null) {
                    result = Result.PRINTING_ERROR;
                    result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                    break job;
                }

                // generate parameters
                PrinterOption paper_option = getCurrentPrinterContext().getOption("paper");
                // The paper value is used without a null check; the constructor passes a non-null
                // defaultPaper to setValue.
                Paper paper = (Paper) paper_option.getValue();
                PrinterOption printoutmode_option = getCurrentPrinterContext()
                        .getOption("printoutmode");
                PrintoutMode printoutmode = (PrintoutMode) printoutmode_option
                        .getValue();
                PrinterOption tray_option = getCurrentPrinterContext().getOption("tray");
                Tray tray = null;
                if (tray_option != null) {
                    tray = (Tray) tray_option.getValue();
                }
                PrinterOption duplex_option = getCurrentPrinterContext().getOption("duplexmode");
                DuplexMode duplexmode = null;
                if (duplex_option != null) {
                    duplexmode = (DuplexMode) duplex_option.getValue();
                }

                jobMonitor.prepare();
                // generate json ticket
                String json_ticket = "\"copies\": {\"copies\": " + numberOfCopies + "}";
                if (paper.drv_params != null && paper.drv_params.length() > 0) {
                    json_ticket += "," + paper.drv_params;
                }
                if (tray != null && tray.drv_params != null && tray.drv_params.length() > 0) {
                    json_ticket += "," + tray.drv_params;
                }
                if (printoutmode != null && printoutmode.drv_params != null && printoutmode.drv_params.length() > 0) {
                    json_ticket += "," + printoutmode.drv_params;
                }
                if (duplexmode != null && duplexmode.drv_params != null && duplexmode.drv_params.length() > 0) {
                    json_ticket += "," + duplexmode.drv_params;
                }
                json_ticket = "{\"version\": \"1.0\", \"print\": {" + json_ticket + "}}";

                // startRequest must run before any write to the transport stream; the finally
                // block pairs it with finishRequest.
                transport.startRequest();

                // Each form part starts with "--" plus the boundary __PRINTSERVICE__, then its
                // headers, a blank line and the value; the PDF file is the last part.
                transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"output\"\r\n\r\n".getBytes());
                transport.getOutputStream(false).write("json\r\n".getBytes());

                transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"printerid\"\r\n\r\n".getBytes());
                // Same cut at the first "@" as in the constructor; an id with no "@" throws here
                // and ends as a printing error.
                transport.getOutputStream(false).write((transport.getPrinterId().substring(0, transport.getPrinterId().indexOf("@")) + "\r\n").getBytes());

                transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"title\"\r\n\r\n".getBytes());
                transport.getOutputStream(false).write("Printed from Android Device\r\n".getBytes());

                transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"ticket\"\r\n\r\n".getBytes());
                transport.getOutputStream(false).write((json_ticket + "\r\n").getBytes());

                transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"contentType\"\r\n\r\n".getBytes());
                transport.getOutputStream(false).write("application/pdf\r\n".getBytes());

                transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"content\"; filename=\"printservice_out.pdf\"\r\n".getBytes());
                transport.getOutputStream(false).write("Content-Type: application/pdf\r\n\r\n".getBytes());

                // Counting starts only here, so cos.count gives offsets from the first PDF byte
                // and not from the start of the form, which is what the xref table needs.
                CountingOutputStream cos = new CountingOutputStream(transport.getOutputStream(false));

                // generate header
                Hashtable<Integer, Integer> xrefs = new Hashtable<Integer, Integer>();

                // generate output
                cos.write("%PDF-1.4\n".getBytes());
                cos.write(new byte[] {37, -64, -56, -52, -46, 13, 10});

                // generate info dictionary
                xrefs.put(1, cos.count);
                // Object numbers 1 to 3 are fixed: 1 is this info dictionary, 2 the catalog and 3
                // the pages root. The last two are written after the pages because the root needs
                // the final list of page objects.
                cos.write("1 0 obj\n".getBytes());
                cos.write("<<\n".getBytes());
                cos.write("/Title (Printed from Android)\n".getBytes());
                cos.write(">>\n".getBytes());
                cos.write("endobj\n".getBytes());

                // generate pages
                // a dot as decimal mark whatever the locale, as PDF wants it
                DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
                // Page objects are numbered from 4 upward, and each page takes a run: content
                // stream N, page object N+1, then one image object per strip from N+2.
                int object_number = 4;
                // Collects " N 0 R" for every page object; the leading space is cut off when the
                // pages root is written.
                String kids = "";
                int page_number = 0;
                PageRenderer page;
                File tmpFile;
                for (int i = 0; i < pagesList.size(); i++) {
                    // Cancellation is checked only between pages; pages already written are still
                    // uploaded below, and the result is reported as CANCEL.
                    if (jobMonitor.isCancelled()) {
                        break;
                    }
                    jobMonitor.setCurrentPage(i);
                    page = pagesList.elementAt(i);
                    tmpFile = null;
                    try {
                        // Every strip JPEG of the current page goes into this one temporary file,
                        // one after the other; the finally block deletes it after each page.
                        tmpFile = new File(DirectoryUtils.getTempDirectory(context, true, false), "printservice.tmp");
                        CountingOutputStream tmp_cos = new CountingOutputStream(new FileOutputStream(tmpFile));
                        // Each entry is {JPEG byte length, width, height} for one strip, in the
                        // order the strips were written to the temp file.
                        Vector<int[]> pageImages = new Vector<int[]>();
                        StringBuffer content = new StringBuffer();
                        int strip_top = 0;
                        int progress = 0;

                        // Progress from 0 to 50 covers rendering the strips, and 50 to 100 covers
                        // copying their bytes into the PDF.
                        jobMonitor.setPageProgress(i, 0);
                        while (strip_top < page_height) {
                            int strip_height2;
                            // The last strip takes whatever height is left; 2338 rows with
                            // 1024-row strips gives strips of 1024, 1024 and 290.
                            if (page_height - strip_top > strip_height) {
                                strip_height2 = strip_height;
                            } else {
                                strip_height2 = page_height - strip_top;
                            }

                            // create strip bitmap
                            int last_progress = progress;
                            try {
                                // The previous strip is freed before the next is rendered, so at
                                // most one strip bitmap is held at a time.
                                if (bm != null) {
                                    bm.recycle();
                                    bm = null;
                                    MemoryUtils.collectGarbage();
                                }
                                bm = page.getBitmapFragment(new Rect(0, strip_top, width, strip_top + strip_height2));
                            } catch (OutOfMemoryError e1) {
                                // reduce strip height
                                MemoryUtils.collectGarbage();
                                // On memory exhaustion the strip height halves and, because
                                // strip_top has not moved, the same strip is retried; the smaller
                                // height is kept for the rest of the job, and below 4 rows the job
                                // fails with the out-of-memory message.
                                strip_height = strip_height / 2;
                                if (strip_height < 4) {
                                    throw new Exception(
                                            context.getString(R.string.error_oom));
                                }
                                progress = last_progress;
                                continue;
                            }

                            // generate output data
                            tmp_cos.count = 0;
                            // Resetting count before compressing makes it equal to this strip's
                            // JPEG byte length, which later becomes the image's /Length and tells
                            // the copy loop where the strip ends in the temp file.
                            bm.compress(Bitmap.CompressFormat.JPEG, 95, tmp_cos);
                            // The image name below uses pageImages.size() after this add, so names
                            // run from im<page>_1 upward, matching the names written in the page's
                            // XObject dictionary and in each image's /Name.
                            pageImages.add(new int[]{tmp_cos.count, width, strip_height2});

                            // generate stream
                            if (content.length() > 0) content.append("Q ");
                            // PDF's origin is bottom-left, so a strip starting at strip_top lands
                            // at y = page_height - strip_top - strip_height2, converted back to
                            // points. Positions and sizes keep two decimals, so the strips meet
                            // without gaps; the clip is the strip's own rectangle (x y width
                            // height).
                            content.append("q 0 ").append(df.format((page_height - strip_top - strip_height2) * 72f / vres)).append(" ").append(df.format(width * 72f / hres)).append(" ").append(df.format(strip_height2 * 72f / vres)).append(" re h W n\n");
                            // The cm operator scales the unit-square image to the strip's width
                            // and height in points and moves it to the same y as its clip, so
                            // every strip fills exactly its own rectangle.
                            content.append("q ").append(df.format(width * 72f / hres)).append(" 0 0 ").append(df.format(strip_height2 * 72f / vres)).append(" 0 ").append(df.format((page_height - strip_top - strip_height2) * 72f / vres)).append(" cm /im" + i + "_" + pageImages.size() + " Do Q\n");

                            // Moving strip_top down only after a successful render is what lets
                            // the out-of-memory branch retry the same rows.
                            strip_top += strip_height2;

                            // This is half the page's share of progress; at strip_top 1169 of 2338
                            // it gives 25.
                            progress = strip_top * 50 / page_height;
                            if (last_progress != progress) {
                                jobMonitor.setPageProgress(i, progress);
                            }
                        }
                        // the last strip's clip is closed too, so q and Q stay balanced
                        if (content.length() > 0) content.append("Q\n");
                        // The temp file must be closed so that its full length is on disk before
                        // it is read back below.
                        tmp_cos.close();

                        // generate content stream
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The content stream is deflated to match the /FlateDecode filter, and
                        // /Length gives the compressed size, not the text length.
                        DeflaterOutputStream dos = new DeflaterOutputStream(baos);
                        dos.write(content.toString().getBytes());
                        dos.close();
                        byte[] data = baos.toByteArray();

                        xrefs.put(object_number, cos.count);
                        // Numbers are post-incremented as objects are written, so after this line
                        // object_number is already the page object's number N+1, which is the
                        // number added to kids.
                        cos.write((object_number++ + " 0 obj\n").getBytes());
                        cos.write("<<\n".getBytes());
                        cos.write("/Filter/FlateDecode\n".getBytes());
                        cos.write(("/Length " + data.length + "\n").getBytes());
                        cos.write(">>stream\r\n".getBytes());
                        cos.write(data);
                        cos.write("\nendstream\n".getBytes());
                        cos.write("endobj\n".getBytes());

                        // generate page object
                        kids += " " + object_number + " 0 R";
                        xrefs.put(object_number, cos.count);
                        cos.write((object_number++ + " 0 obj\n").getBytes());
                        cos.write("<<\n".getBytes());
                        cos.write("/Type/Page\n".getBytes());
                        cos.write("/Parent 3 0 R\n".getBytes());
                        // The MediaBox is the pixel size turned back into points, so it matches
                        // the paper size up to the truncation made when the pixel sizes were
                        // computed.
                        cos.write(("/MediaBox[0 0 " + df.format(width * 72f / hres) + " " + df.format(page_height * 72f / vres) + "]\n").getBytes());
                        cos.write("/Resources\n".getBytes());
                        cos.write("<<\n".getBytes());
                        cos.write("/ProcSet[/PDF/ImageC]\n".getBytes());
                        cos.write("/XObject\n".getBytes());
                        cos.write("<<\n".getBytes());
                        // After the page object's number was taken, object_number is N+2, so strip
                        // k maps to object N+2+k-1, the numbers the image loop below assigns.
                        for (int k = 1; k <= pageImages.size(); k++) {
                            cos.write(("/im" + i + "_" + k + " " + (object_number + k - 1) + " 0 R\n").getBytes());
                        }
                        cos.write(">>\n".getBytes());
                        cos.write(">>\n".getBytes());
                        // object_number - 2 is the content stream written just before this page
                        // object.
                        cos.write(("/Contents " + (object_number - 2) + " 0 R \n").getBytes());
                        cos.write(">>\n".getBytes());
                        cos.write("endobj\n".getBytes());

                        // The strip JPEGs are read back in the same order they were written, so
                        // the lengths stored in pageImages mark off each strip's bytes.
                        FileInputStream fis = new FileInputStream(tmpFile);
                        int j = 0;
                        int[] pageImage;
                        for (int k = 0; k < pageImages.size(); k++) {
                            pageImage = pageImages.get(k);
                            xrefs.put(object_number, cos.count);
                            cos.write((object_number++ + " 0 obj\n").getBytes());
                            cos.write("<<\n".getBytes());
                            cos.write("/Type/XObject\n".getBytes());
                            cos.write("/Subtype/Image\n".getBytes());
                            cos.write(("/Name/im" + i + "_" + (k + 1) + "\n").getBytes());
                            cos.write(("/Width " + pageImage[1] + "\n").getBytes());
                            cos.write(("/Height " + pageImage[2] + "\n").getBytes());
                            cos.write("/BitsPerComponent 8\n".getBytes());
                            cos.write("/ColorSpace/DeviceRGB\n".getBytes());
                            cos.write("/Filter/DCTDecode\n".getBytes());
                            cos.write(("/Length " + pageImage[0] + "\n").getBytes());
                            cos.write(">>stream\r\n".getBytes());
                            byte[] buffer = new byte[1024 * 4];
                            int b, count = 0;
                            while (count < pageImage[0]) {
                                if (pageImage[0] - count > buffer.length) {
                                    b = fis.read(buffer);
                                } else {
                                    // The read is capped at the bytes left in this strip, so one
                                    // image stream never takes bytes that belong to the next; a
                                    // read that hits the end of file early throws.
                                    b = fis.read(buffer, 0, pageImage[0] - count);
                                }
                                if (b < 0) {
                                    throw new IOException();
                                }
                                cos.write(buffer, 0, b);
                                count += b;
                                j += b;
                                // j counts bytes over all strips of the page, so progress climbs
                                // from 50 to 100 as the whole temp file is copied.
                                if (progress != 50 + (int) (j * 50 / tmpFile.length())) {
                                    progress = 50 + (int) (j * 50 / tmpFile.length());
                                    jobMonitor.setPageProgress(i, progress);
                                }
                            }
                            cos.write("\nendstream\n".getBytes());
                            cos.write("endobj\n".getBytes());
                        }
                        fis.close();

                    } finally {
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                    }
                    // page_number and pagesComplete rise together here; page_number drives the PDF
                    // page count, while pagesComplete goes to the monitor's result.
                    page_number++;
                    jobMonitor.setPageProgress(i, 100);
                    pagesComplete++;
                }

                // With no page written, for example when the job is cancelled before the first
                // page, no trailer, closing boundary or HTTP request is sent, and the job still
                // reaches finish.
                if (page_number != 0) {
                    // generate pages root
                    xrefs.put(3, cos.count);
                    // Written now because /Count and /Kids depend on how many pages the loop
                    // finished.
                    cos.write("3 0 obj\n".getBytes());
                    cos.write("<<\n".getBytes());
                    cos.write("/Type/Pages\n".getBytes());
                    cos.write(("/Count " + page_number + "\n").getBytes());
                    cos.write(("/Kids[" + kids.substring(1) + "]\n").getBytes());
                    cos.write(">>\n".getBytes());
                    cos.write("endobj\n".getBytes());

                    // generate pages catalog
                    xrefs.put(2, cos.count);
                    cos.write("2 0 obj\n".getBytes());
                    cos.write("<<\n".getBytes());
                    cos.write("/Type/Catalog\n".getBytes());
                    cos.write("/Pages 3 0 R\n".getBytes());
                    // PrintScaling /None asks viewers not to scale the page when printing.
                    cos.write("/ViewerPreferences <</PrintScaling /None>>\n".getBytes());
                    cos.write(">>\n".getBytes());
                    cos.write("endobj\n".getBytes());

                    // startxref at the end must hold the offset of the xref keyword itself, so it
                    // is read just before writing it.
                    int xref_position = cos.count;
                    // generate xref
                    cos.write("xref\n".getBytes());
                    // One subsection covers objects 0 to object_number - 1, since object_number is
                    // one past the last object written.
                    cos.write(("0 " + object_number + "\n").getBytes());
                    // Each xref entry is a 10-digit offset, a 5-digit generation and a flag, ended
                    // by a two-byte line end, giving the fixed 20-byte entries the PDF format
                    // requires; entry 0 is the usual free entry.
                    cos.write("0000000000 65535 f\r\n".getBytes());
                    String position;
                    // Every number from 1 upward has an offset: 1 to 3 are put explicitly, and
                    // every later number was put before its object was written.
                    for (int i = 1; i < object_number; i++) {
                        position = xrefs.get(i).toString();
                        // The offset is zero-padded to 10 digits, so 1234 becomes 0000001234.
                        while (position.length() < 10) {
                            position = "0" + position;
                        }
                        cos.write((position + " 00000 n\r\n").getBytes());
                    }

                    // generate trailer
                    cos.write("trailer\n".getBytes());
                    cos.write("<<\n".getBytes());
                    // /Size is one more than the highest object number, counting object 0.
                    cos.write(("/Size " + object_number + "\n").getBytes());
                    cos.write("/Info 1 0 R\n".getBytes());
                    cos.write("/Root 2 0 R\n".getBytes());
                    cos.write(">>\n".getBytes());
                    cos.write("startxref\n".getBytes());
                    cos.write((xref_position + "\n").getBytes());
                    cos.write("%%EOF\n".getBytes());

                    // Written on the raw transport stream after the PDF's %%EOF; the extra
                    // trailing "--" closes the multipart body.
                    transport.getOutputStream(false).write("--__PRINTSERVICE__--\r\n".getBytes());

                    // The request is only sent here, after the whole body has been written.
                    HttpTransportBase ht = ((GoogleCloudTransport) transport).getHttpTransport();
                    ht.execute();int rc = ht.getStatusCode();
                    // A failed request throws with its status code and the error text when there
                    // is one; the catch below turns this into a printing error.
                    if (!ht.isSuccessful()) {
                        String et = ht.getErrorText();
                        throw new Exception("HTTP error " + rc
                                + (et != null ? ": " + et : ""));
                    }
                }

                // Reached only after the whole body was sent, or after no page was written at all.
                jobMonitor.finish();
            }
        } catch (Exception e) {
            // Messages with these connection phrases are reported as the printer being
            // unreachable; every other exception becomes an internal error carrying the
            // exception's message.
            e.printStackTrace();
            result = Result.PRINTING_ERROR;
            ResultType rt = ResultType.ERROR_INTERNAL;
            String m = e.getMessage();
            if (m != null) {
                if (m.contains("failed to connect")
                        || m.contains("Connection timed out")
                        || m.contains("Host is down")) {
                    rt = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
            }
            rt.setMessage(e.getMessage());
            result.setType(rt);
            PrintersManager.reportError(e);
        } finally {
            // bm may already be null here, after an out-of-memory retry or when no bitmap could be
            // created.
            if (bm != null) {
                bm.recycle();
            }
            try {
                // finishRequest runs on every path, success, error or early break, and its own
                // exception is printed rather than thrown.
                transport.finishRequest();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Cancellation wins over any error recorded above.
        jobMonitor.setResult(
                jobMonitor.isCancelled() ? Result.CANCEL : result,
                pagesList.size(), pagesComplete);
        return true;
    }

    /**
     * Finds the tallest strip height, starting at 1024 rows and halving, for which a full-width
     * ARGB bitmap can be allocated with some memory to spare. It returns that height with the
     * bitmap, or a height of 4 or less with a null bitmap when every attempt fails.
     */
    private Pair<Integer, Bitmap> createPageBitmap(int aWidth) {
        Bitmap bm = null;
        int h = 1024;
        boolean aTrimmResorted = false;
        while (h > 4) {
            MemoryUtils.collectGarbage();
            // ARGB_8888 takes 4 bytes per pixel, and strips of 16 MiB or more are skipped without
            // trying; at 5000 pixels wide, 1024 rows need 20,480,000 bytes, so the first attempt
            // uses 512 rows.
            if ((4 * aWidth * h) >= (16 * 1024 * 1024)) {
                h = h / 2;
                continue;
            }

            try {
                // On success the loop breaks before the halving at its end, so the returned height
                // is the one this bitmap was made with.
                bm = Bitmap.createBitmap(aWidth, h,
                        Bitmap.Config.ARGB_8888);
                if (bm != null) {
                    // Allocate array of 65536 elements
                    final byte[] lTestArray = new byte[65536];
                    // The extra array and the 1024 by 256 bitmap must also fit after the strip
                    // bitmap; if either runs out of memory, the strip bitmap is freed in the catch
                    // and a smaller height is tried.
                    if (lTestArray != null) {
                        // Test bitmap
                        final Bitmap lTestBmp = Bitmap.createBitmap(
                                1024, 256,
                                Bitmap.Config.ARGB_8888);
                        if (lTestBmp != null) {
                            lTestBmp.recycle();
                            // Done
                            break;
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // The strip bitmap was created but a test allocation failed; freeing it lets the
                // next, smaller attempt start from the same memory.
                if (bm != null) {
                    bm.recycle();
                    bm = null;
                } else {
                    // When the strip bitmap itself cannot be allocated, memory trimming is tried
                    // once, and only after the height has fallen below 256.
                    if (!aTrimmResorted && h < 256) {
                        // Call trim memory to recover
                        MemoryUtils.trimMemory();
                        aTrimmResorted = true;
                    }
                }
            }

            // Halving down to 4 gives at most nine attempts from 1024.
            h = h / 2;
        }
        // The caller treats a null bitmap as a page too large for memory; the height is only used
        // when the bitmap is not null.
        return Pair.create(h, bm);
    }
}
