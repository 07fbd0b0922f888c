/*
 * Prints a job in one of two ways, chosen in checkPrintAllowed: printBitmap renders each page, and
 * printLines sends a fixed 1-bit pattern for each page. The constructor registers three paper
 * sizes, each 216 units wide, and one printout mode. The bitmap path first probes how tall a
 * rendering stripe memory allows, then renders each page stripe by stripe. It turns the pixels to
 * gray, dithers them by error diffusion into one bit per dot and writes a byte row per printed
 * line to a new transport stream for each page. Memory shortages, transport errors and HTTP status
 * text become Result values reported through the JobMonitor, which also gets progress after every
 * block of up to 128 rows.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.DebugUtils;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.R;
import com.torrofen.printservice.util.MemoryUtils;
import com.twotechnologies.a.c.d;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class DriverN5 extends Driver {
    /**
     * Picks the output path; in this class only the constructor assigns it, to
     * LT_IMAGE_PRTGRAPHIC, which sends jobs to printBitmap.
     */
    LineType lineType;

    /**
     * LT_IMAGE_PRTGRAPHIC selects printBitmap; each other value selects one fixed pattern built in
     * printLines.
     */
    enum LineType {
        DIAGONAL,
        TWO_BUFFERS,
        STRIPES,
        VERT_HALF,
        LT_IMAGE_PRTGRAPHIC
    }

    public DriverN5(String name, String vendor, Transport transport, Context context) {
        super(name, vendor, transport, context);
        this.lineType = LineType.LT_IMAGE_PRTGRAPHIC;
        PrinterOption paper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
        // Sizes are in 1/72-inch units, since both print paths scale them by dpi/72: 216 = 3 × 72,
        // 288 = 4 × 72, 432 = 6 × 72. The last argument becomes drv_params, which printBitmap
        // parses as bytes per printed line, so "99" caps a line at 99 × 8 = 792 dots.
        paper.addValue(new Paper(context, "3x3in", R.string.paper_3x3, 216, 216, new Rect(0, 0, 216, 216), "99"));
        paper.addValue(new Paper(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(0, 0, 216, 288), "99"));
        paper.addValue(new Paper(context, "3x6in", R.string.paper_3x6, 216, 432, new Rect(0, 0, 216, 432), "99"));
        // Sorting comes before the default is chosen, so the default is the first value in sorted
        // order, not necessarily the first one added.
        paper.sortValues();
        paper.setDefaultValue((OptionValue) paper.getValuesList().get(0));
        try {
            // A failure here is only printed; the option is still applied with its default set.
            paper.setValue((OptionValue) paper.getValuesList().get(0), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyOption(paper);
        PrinterOption pom = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
        // This is the only printout mode, so the loop below always makes it both the default and
        // the current value.
        pom.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, "192x192"));
        for (OptionValue val : pom.getValuesList()) {
            if (val.getId().equals("normal")) {
                pom.setDefaultValue(val);
                try {
                    pom.setValue(val, false);
                } catch (Exception e2) {
                    PrintersManager.reportException(e2);
                }
            }
        }
        applyOption(pom);
    }

    @Override
    public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor monitor) {
        // When d.g() returns false, the job ends at once with ERROR_N5_PRINTER_NOT_READY and a
        // count of 0, and the base-class checks never run.
        if (!d.g()) {
            Result result = Result.PRINTING_ERROR;
            result.setType(ResultType.ERROR_N5_PRINTER_NOT_READY);
            monitor.finishingPrintJob(result, pages.size(), 0);
            return false;
        } else if (this.lineType == LineType.LT_IMAGE_PRTGRAPHIC) {
            return printBitmap(pages, copies, monitor);
        } else {
            return printLines(pages, copies, monitor);
        }
    }

    /**
     * Sends a fixed pattern instead of the page content. It is reached only for the four non-image
     * line types, so the switch below always fills bdata.
     */
    private boolean printLines(Vector<PageRenderer> pages, int copies, JobMonitor monitor) {
        if (!super.checkPrintAllowed(pages, copies, monitor)) {
            return false;
        }
        Result result = Result.OK;
        monitor.startingPrintJob();
        int dpix = getCurrentPrinterContext().getHResolution();
        int dpiy = getCurrentPrinterContext().getVResolution();
        while (true) {
            // Halves both resolutions until each is at most 600. For example, 1200 × 1200 becomes
            // 600 × 600 on the second pass, and the body then always returns.
            if (dpix <= 600 && dpiy <= 600) {
                int reqWidth = getCurrentPrinterContext().getPaperWidth();
                int reqWidth2 = (reqWidth * dpix) / 72;
                int reqHeight = getCurrentPrinterContext().getPaperHeight();
                int reqHeight2 = (reqHeight * dpiy) / 72;
                DebugUtils.log("TAG", "!!! DriverN5: pp_height " + ((reqHeight2 - 0) - 0));
                monitor.sendingPages();
                try {
                    // Copies form the outer loop and pages the inner one. A cancel stops both
                    // loops before the next page begins.
                    for (int iCopy = 0; iCopy < copies && !monitor.isCancelled(); iCopy++) {
                        for (int i = 0; i < pages.size() && !monitor.isCancelled(); i++) {
                            MemoryUtils.freeMemory();
                            monitor.preparePage(i);
                            PageRenderer pr = pages.elementAt(i);
                            monitor.sendingPage(i, 0);
                            DebugUtils.log("TAG", "!!! DriverN5: Page " + i + ", h=" + pr.getPageSize().getHeight() + ", w=" + pr.getPageSize().getWidth());
                            String s = DebugUtils.getDebugPath();
                            if (s != null) {
                                File file = new File(s);
                            }
                            monitor.sendingPage(i, 100);
                            // Each page gets its own stream, which is flushed and closed right
                            // after its single buffer is written.
                            OutputStream os = transport.getOutputStream(false);
                            int xpage_width = 576;
                            int xpage_height = 255;
                            byte[] bdata = null;
                            // test patterns in a 1-bit-per-pixel buffer
                            switch (this.lineType) {
                                case DIAGONAL:
                                    xpage_height = 255;
                                    xpage_width = 576;
                                    float yy = 0.0f;
                                    // Step = 255 / 576 ≈ 0.443, so y reaches about 254.6 at x =
                                    // 575 and the truncated row stays within the 255 rows.
                                    float step = (1.0f * xpage_height) / xpage_width;
                                    float xx = 0.0f;
                                    // At 576 × 255 pixels and 8 pixels per byte, this is 18360
                                    // bytes.
                                    bdata = new byte[(xpage_width * xpage_height) / 8];
                                    for (int j = 0; j < xpage_width; j++) {
                                        DebugUtils.BitImage.setPixel(bdata, (int) xx, (int) yy, (byte) 1);
                                        xx += 1.0f;
                                        yy += step;
                                    }
                                    break;
                                case TWO_BUFFERS:
                                    xpage_height = 576;
                                    xpage_width = 576;
                                    bdata = new byte[(xpage_width * xpage_height) / 8];
                                    // Sets two-pixel-thick lines along all four edges of a 576 ×
                                    // 576 square, a buffer of 41472 bytes.
                                    for (int j2 = 0; j2 < xpage_width; j2++) {
                                        DebugUtils.BitImage.setPixel(bdata, j2, 0, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, j2, 1, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, j2, xpage_height - 1, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, j2, xpage_height - 2, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, 0, j2, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, 1, j2, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, xpage_width - 1, j2, (byte) 1);
                                        DebugUtils.BitImage.setPixel(bdata, xpage_width - 2, j2, (byte) 1);
                                    }
                                    break;
                                case STRIPES:
                                    xpage_height = 1152;
                                    xpage_width = 576;
                                    bdata = new byte[(xpage_height * xpage_width) / 8];
                                    for (int j3 = 0; j3 < bdata.length; j3++) {
                                        // Every byte of the 82944-byte buffer has its high four
                                        // bits set and its low four bits clear.
                                        bdata[j3] = -16;
                                    }
                                    break;
                                case VERT_HALF:
                                    xpage_height = 1152;
                                    xpage_width = 576;
                                    bdata = new byte[(xpage_height * xpage_width) / 8];
                                    for (int j4 = 0; j4 < 72; j4++) {
                                        int i2 = 0;
                                        while (i2 < xpage_height) {
                                            // Each row spans 576 / 8 = 72 bytes. The first 36
                                            // bytes of a row are set to all ones and the other 36
                                            // to zero, for each of the 1152 rows.
                                            bdata[((i2 * xpage_width) / 8) + j4] = j4 < 36 ? (byte) -1 : 0;
                                            i2++;
                                        }
                                    }
                                    break;
                            }
                            DebugUtils.log("TAG", "!!! DriverN5: xpage w = " + xpage_width + ", height = " + xpage_height);
                            DebugUtils.log("TAG", "!!! DriverN5: end filling buffer " + bdata.length);
                            os.write(bdata);
                            DebugUtils.log("TAG", "!!! DriverN5: end data write");
                            os.flush();
                            os.close();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Only an out-of-memory error changes the result. Any other exception is just
                    // logged, so the result stays OK and the method returns true.
                    DebugUtils.log("TAG", "!!! DriverN5: OutOfMemoryError");
                    e.printStackTrace();
                    result = Result.PRINTING_ERROR;
                    ResultType rt = ResultType.ERROR_EXCEPTION;
                    rt.setMessage(e.getMessage());
                    result.setType(rt);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    DebugUtils.log("TAG", "!!! DriverN5: some exception" + e2.getMessage());
                } finally {
                    com.twotechnologies.a.c.a_2.a();
                }
                // A cancel overrides any other result in the report, while the return value still
                // reflects result itself.
                monitor.finishingPrintJob(monitor.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
                return result == Result.OK;
            }
            dpix /= 2;
            dpiy /= 2;
        }
    }

    /**
     * Renders each page in horizontal stripes and dithers them to 1 bit per dot. It returns false
     * only when the base check fails or on HTTP 401; other failures are reported to the monitor
     * and it still returns true.
     */
    private boolean printBitmap(Vector<PageRenderer> pages, int copies, JobMonitor monitor) {
        if (!super.checkPrintAllowed(pages, copies, monitor)) {
            return false;
        }
        Result result = Result.OK;
        monitor.startingPrintJob();
        Bitmap xbmp = null;
        int printId = 0;
        try {
            try {
                int dpix = getCurrentPrinterContext().getHResolution();
                int dpiy = getCurrentPrinterContext().getVResolution();
                int pp_width = ((getCurrentPrinterContext().getPaperWidth() * dpix) / 72 - 0) - 0;
                int pp_height = ((getCurrentPrinterContext().getPaperHeight() * dpiy) / 72 - 0) - 0;
                // Starting height of a rendering stripe in pixel rows. The loop below halves it
                // until its buffers fit in memory.
                int STRIPE_HEIGHT_MAX = 1024;
                boolean retMemLack = false;
                int[] pixels = null;
                // find the largest stripe height whose buffers fit into memory
                while (STRIPE_HEIGHT_MAX > 4) {
                    MemoryUtils.freeMemory();
                    try {
                        pp_width = ((getCurrentPrinterContext().getPaperWidth() * dpix) / 72 - 0) + 0;
                        pp_height = ((getCurrentPrinterContext().getPaperHeight() * dpiy) / 72 - 0) + 0;
                        // Skips any height whose ARGB_8888 stripe (4 bytes per pixel) would reach
                        // 16 MiB. Example: pp_width 576 gives 576 × 4 × 1024 = 2359296 bytes, so
                        // 1024 is tried first.
                        if (pp_width * 4 * STRIPE_HEIGHT_MAX < 16777216) {
                            xbmp = Bitmap.createBitmap(pp_width, STRIPE_HEIGHT_MAX, Bitmap.Config.ARGB_8888);
                            if (xbmp != null) {
                                // Holds up to 128 rows of pixels plus one extra row that keeps the
                                // diffused error from one line to the next.
                                pixels = new int[pp_width * 129];
                                // Allocates a 64 KiB array and a 1024 × 256 bitmap only as
                                // headroom probes. A height is accepted by the break only if both
                                // succeed, which skips the halving.
                                if (new byte[65536] != null) {
                                    Bitmap testBmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                    if (testBmp != null) {
                                        testBmp.recycle();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // On a shortfall, the stripe bitmap is released before the next try. If no
                        // bitmap was made, caches are cleared just once, the first time the height
                        // is below 256.
                        if (xbmp != null) {
                            xbmp.recycle();
                            xbmp = null;
                        } else if (!retMemLack && STRIPE_HEIGHT_MAX < 256) {
                            MemoryUtils.clearCaches();
                            retMemLack = true;
                        }
                        pixels = null;
                    }
                    // Heights tried are 1024, 512, down to 8. The loop stops once the height is 4
                    // or less without a successful probe.
                    STRIPE_HEIGHT_MAX /= 2;
                }
                MemoryUtils.freeMemory();
                // No stripe height fit, so the job is reported as a page too large for memory and
                // nothing is sent.
                if (xbmp == null) {
                    result = Result.PRINTING_ERROR;
                    result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }
                if (result == Result.OK) {
                    monitor.sendingPages();
                    printId = 0;
                    // Normally runs once. It repeats only when an HTTP 426 reply switches an
                    // HttpTransport to secure, and then it sends the whole job again, all copies
                    // and pages.
                    while (result == Result.OK) {
                        try {
                        for (int i = 0; i < copies && !monitor.isCancelled(); i++) {
                            for (int i2 = 0; i2 < pages.size() && !monitor.isCancelled(); i2++) {
                                OutputStream os = transport.getOutputStream(false);
                                // drv_params of the current paper is the byte width of one printed
                                // line; a value that is not a number throws here and ends in the
                                // outer catch.
                                int bytesPerLine = Integer.parseInt(((Paper) getCurrentPrinterContext().getPaperOption().getValue()).drv_params);
                                monitor.preparePage(i2);
                                PageRenderer pr = pages.elementAt(i2);
                                DebugUtils.log("TAG", "!!! DriverN5: xpage w = " + pr.getPageSize().getWidth() + ", h=" + pr.getPageSize().getHeight());
                                monitor.sendingPage(i2, 0);
                                int stripe_data_end = 0;
                                while (stripe_data_end < pp_height && !monitor.isCancelled()) {
                                    // The stripe is whatever remains, capped at the maximum.
                                    // Example at 192 dpi: 3x6in gives 432 × 192 / 72 = 1152 rows,
                                    // sent as stripes of 1024 and 128.
                                    int current_stripe_height = pp_height - stripe_data_end;
                                    if (current_stripe_height > STRIPE_HEIGHT_MAX) {
                                        current_stripe_height = STRIPE_HEIGHT_MAX;
                                    }
                                    // Drops the previous stripe, or on the first stripe the probe
                                    // bitmap, before rendering the next one.
                                    if (xbmp != null) {
                                        xbmp.recycle();
                                        xbmp = null;
                                        MemoryUtils.freeMemory();
                                    }
                                    int i4 = stripe_data_end + 0;
                                    try {
                                        xbmp = pr.renderStripe(new Rect(0, i4, pp_width + 0, i4 + current_stripe_height));
                                        DebugUtils.log("TAG", "!!! DriverN5: pp_цidth " + pp_width);
                                    } catch (OutOfMemoryError e) {
                                        // retry the same stripe with half the height
                                        MemoryUtils.freeMemory();
                                        // The continue goes back to the same stripe_data_end, so
                                        // the same rows are rendered again with half the height.
                                        // Below 4, the job fails with the error_oom text.
                                        STRIPE_HEIGHT_MAX /= 2;
                                        if (STRIPE_HEIGHT_MAX < 4) {
                                            String ex_msg = context.getString(R.string.error_oom);
                                            throw new Exception(ex_msg);
                                        }
                                        continue;
                                    }
                                    int block = 0;
                                    while (true) {
                                        // Takes the stripe in blocks of at most 128 rows so they
                                        // fit in pixels. A stripe of 200 rows becomes blocks of
                                        // 128 and 72.
                                        int line_count = 128;
                                        if (block + 128 > current_stripe_height) {
                                            line_count = current_stripe_height - block;
                                        }
                                        // Copies rows from the top of pixels. The offsets below
                                        // step by pp_width, so they match only when the rendered
                                        // stripe is pp_width wide.
                                        xbmp.getPixels(pixels, 0, xbmp.getWidth(), 0, block, xbmp.getWidth(), line_count);
                                        DebugUtils.log("TAG", "!!! DriverN5: xbmp w = " + xbmp.getWidth());
                                        // Slot 0 carries the previous line's error at x − 1 for
                                        // the diagonal term. It starts at zero for each block.
                                        int[] nerror0 = new int[3];
                                        // the row after the 128 pixel rows keeps the error diffused from the previous line
                                        int err0_offset = pp_width * 128;
                                        int i5 = 0;
                                        int noffset = 0;
                                        while (i5 < line_count) {
                                            byte[] dither90line = new byte[bytesPerLine];
                                            // couner2 walks the error row, which getPixels never
                                            // overwrites, so errors carry across blocks, stripes,
                                            // pages and copies.
                                            int couner2 = err0_offset;
                                            int x = 0;
                                            while (x < pp_width && x < bytesPerLine * 8) {
                                                int pix = pixels[noffset + x];
                                                // Luma weighted ×1000: blue (low byte) 114, green
                                                // 587, red 299, so gray runs from 0 to 255000.
                                                int gray = ((pix & 255) * 114) + (((pix >> 8) & 255) * 587) + (((pix >> 16) & 255) * 299);
                                                // Floyd–Steinberg weights pulled from neighbours: 1
                                                // from the line above at x − 1, 5 from above at x, 3
                                                // from above at x + 1, and 7 from the current line
                                                // at x − 1. These sum to 16.
                                                int err = nerror0[0] + pixels[couner2] * 5;
                                                if (x + 1 < pp_width) {
                                                    err += pixels[couner2 + 1] * 3;
                                                }
                                                if (x - 1 >= 0) {
                                                    err += pixels[couner2 - 1] * 7;
                                                }
                                                int gray2 = err / 16 + gray;
                                                if (gray2 < 0) {
                                                    gray2 = 0;
                                                }
                                                if (gray2 > 255000) {
                                                    gray2 = 255000;
                                                }
                                                // Below half scale the dot is set, with the most
                                                // significant bit leftmost, and the remaining gray
                                                // passes on as error; otherwise the error is gray −
                                                // 255000. Example: mid-gray 128000 prints no dot and
                                                // leaves −127000, and the next pixel gets 128000 −
                                                // 889000/16 = 72438, so it prints.
                                                if (gray2 < 128000) {
                                                    dither90line[x / 8] |= 1 << (7 - (x % 8));
                                                } else {
                                                    gray2 -= 255000;
                                                }
                                                // Keeps this cell's old value from the line above
                                                // before it is replaced, so the next pixel can use
                                                // it as its diagonal term.
                                                nerror0[0] = pixels[couner2];
                                                pixels[couner2] = gray2;
                                                couner2++;
                                                x++;
                                            }
                                            // Writes ceil(x / 8) bytes. Example: pp_width 576
                                            // gives 72 bytes; a 900-pixel width is cut at 792
                                            // dots, giving 99 bytes.
                                            os.write(dither90line, 0, (x / 8) + (x % 8 > 0 ? 1 : 0));
                                            i5++;
                                            noffset += pp_width;
                                        }
                                        block += line_count;
                                        // Progress is the percentage of the page's rows done.
                                        // Example: after the first 128 of 1152 rows, 12800 / 1152
                                        // = 11.
                                        int progress = ((block + 0) + stripe_data_end) * 100;
                                        monitor.sendingPage(i2, progress / pp_height);
                                        if (block >= current_stripe_height) {
                                            break;
                                        }
                                    }
                                    stripe_data_end += current_stripe_height;
                                }
                                // Each page's stream closes here, and printId counts pages fully
                                // sent across all copies.
                                os.flush();
                                os.close();
                                printId++;
                            }
                        }
                        } catch (Exception e) {
                            // Closes the transport quietly before passing the failure to the outer
                            // catch, which turns it into an error result.
                            try {
                                transport.close();
                            } catch (Exception ignored) {
                            }
                            throw e;
                        }
                        try {
                            // A non-null transport error after sending turns the job into
                            // ERROR_TRANSPORT.
                            String transportError = transport.getError();
                            if (transportError != null) {
                                result = Result.PRINTING_ERROR;
                                ResultType rt3 = ResultType.ERROR_TRANSPORT;
                                rt3.setMessage(transportError);
                                result.setType(rt3);
                            }
                        } catch (Exception e) {
                            DebugUtils.log("TAG", "!!! DriverN5: exception 1");
                            e.printStackTrace();
                            String msg3 = e.getMessage();
                            // indexOf > 0 requires the status text after the start of the message.
                            // The finally still closes the transport before the job is retried.
                            if (msg3 != null && msg3.indexOf("HTTP error 426") > 0 && (transport instanceof HttpTransport) && !((HttpTransport) transport).isSecure()) {
                                // send the job again over a secure connection
                                ((HttpTransport) transport).setSecure(true);
                                continue;
                            }
                            // Any message other than HTTP 401 goes to the outer catch. On 401 the
                            // job is reported as unauthorized and the method returns false.
                            if (msg3 == null || msg3.indexOf("HTTP error 401") <= 0) {
                                throw e;
                            }
                            Result result3 = Result.PRINTING_ERROR;
                            ResultType rt4 = ResultType.ERROR_UNAUTHORIZED;
                            rt4.setMessage(e.getMessage());
                            result3.setType(rt4);
                            if (xbmp != null) {
                                xbmp.recycle();
                            }
                            monitor.finishingPrintJob(monitor.isCancelled() ? Result.CANCEL : result3, pages.size(), printId);
                            return false;
                        } finally {
                            try {
                                // A failure to close marks the job as an internal error; the break
                                // after this block then ends the loop.
                                transport.close();
                            } catch (Exception e2) {
                                result = Result.PRINTING_ERROR;
                                ResultType rt5 = ResultType.ERROR_INTERNAL;
                                rt5.setMessage(e2.getMessage());
                                result.setType(rt5);
                            }
                        }
                        // Leaves the loop after one full pass unless a 426 retry used continue
                        // above.
                        break;
                    }
                }
            } catch (Exception e) {
                DebugUtils.log("TAG", "!!! DriverN5: exception 2");
                e.printStackTrace();
                result = Result.PRINTING_ERROR;
                String msg = e.getMessage();
                ResultType rt = ResultType.ERROR_INTERNAL;
                // Known connection failure texts are reported as the printer being off or the
                // network unreachable; any other exception becomes an internal error.
                if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
                    rt = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
                rt.setMessage(e.getMessage());
                result.setType(rt);
                PrintersManager.reportException(e);
            }
        } catch (Throwable th) {
            // Errors not caught inside, such as out-of-memory outside the guarded calls, still
            // free the stripe bitmap before they propagate.
            if (xbmp != null) {
                xbmp.recycle();
            }
            throw th;
        }
        if (xbmp != null) {
            xbmp.recycle();
        }
        monitor.finishingPrintJob(monitor.isCancelled() ? Result.CANCEL : result, pages.size(), printId);
        // The result has already gone to the monitor, so the method returns true here even when
        // result is an error.
        return true;
    }
}
