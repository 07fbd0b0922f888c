/*
 * Sets up the paper and printout-mode choices for a roll printer and sends each page to it as a
 * raster of one-bit lines. The constructor registers the options and picks the longest roll as the
 * default. checkPrintAllowed first finds a band height whose bitmap fits in memory. It then
 * renders each page band by band, packs each row into bits with dark pixels set, and writes them
 * between fixed command bytes to the transport's stream. The whole job is sent again only after an
 * HTTP 426 reply, once the transport has been switched to secure mode.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

public class DriverSPRT extends Driver {

    /**
     * Builds two options, paper and printout mode, and applies each through applyOption once its
     * default and current value are set; a failing setValue is reported, not thrown, so
     * construction still finishes.
     */
    public DriverSPRT(String id, String url, Transport transport, Context context) {
        super(id, url, transport, context);

        PrinterOption option;
        option = new PrinterOption(context, "paper", R.string.parameter_paper, true);
        Paper paper;
        // The URL test picks between two sets of five rolls: 226 units wide with printable columns
        // 11 to 215, or 162 wide with columns 11 to 151. Paper sizes are in 1/72 inch, the divisor
        // used in checkPrintAllowed.
        if (url.toLowerCase().contains("".toLowerCase()) || url.toLowerCase().contains("".toLowerCase())) {
            option.addValue(new Paper(context, "roll1",  R.string.paper_3x3,  226, 216, new Rect(11, 0, 215, 216), ""));
            option.addValue(new Paper(context, "roll2",  R.string.paper_3x5,  226, 360, new Rect(11, 0, 215, 360), ""));
            option.addValue(new Paper(context, "roll3",  R.string.paper_3x7,  226, 504, new Rect(11, 0, 215, 504), ""));
            option.addValue(new Paper(context, "roll4",  R.string.paper_3x9,  226, 648, new Rect(11, 0, 215, 648), ""));
            paper = new Paper(context, "roll5",  R.string.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), "");
            option.addValue(paper);
        } else {
            option.addValue(new Paper(context, "roll1",  R.string.paper_2x3,  162, 230, new Rect(11, 0, 151, 230), ""));
            option.addValue(new Paper(context, "roll2",  R.string.paper_2x5,  162, 360, new Rect(11, 0, 151, 360), ""));
            option.addValue(new Paper(context, "roll3",  R.string.paper_2x7,  162, 504, new Rect(11, 0, 151, 504), ""));
            option.addValue(new Paper(context, "roll4",  R.string.paper_2x9,  162, 648, new Rect(11, 0, 151, 648), ""));
            paper = new Paper(context, "roll5",  R.string.paper_2x11, 162, 792, new Rect(11, 0, 151, 792), "");
            option.addValue(paper);
        }
        // After either branch, paper holds the fifth and longest roll, so that roll becomes both
        // the default and the current value.
        option.setDefaultValue(paper);
        try {
            option.setValue(paper, false);
        } catch (Exception e) {
            PrintersManager.reportException(e);
        }
        applyOption(option);

        // The printout-mode option has only the one "normal" value, set as both default and
        // current value.
        option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
        PrintoutMode mode = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "", "");
        option.addValue(mode);
        option.setDefaultValue(mode);
        try {
            option.setValue(mode, false);
        } catch (Exception e) {
            PrintersManager.reportException(e);
        }
        applyOption(option);
    }

    /**
     * Returns false only when the base check refuses the job. Once the job has started it always
     * returns true, and it reports success, failure or cancellation through
     * jobMonitor.onJobFinish.
     */
    @Override
    public boolean checkPrintAllowed(Vector<PageRenderer> pagesContext, int numCopies, JobMonitor jobMonitor) {
        if (!super.checkPrintAllowed(pagesContext, numCopies, jobMonitor)) {
            return false;
        }

        Bitmap tmp = null;
        OutputStream os;
        int slice = 1024;
        boolean mem_failed = false;
        Result result = Result.OK;
        jobMonitor.onJobStart();
        int pagesPrinted = 0;

        try {

            // Converts the image-area margins from 1/72 inch to device pixels. For example, at a
            // horizontal resolution of 200 on the 226-wide roll, left is 11*200/72 = 30, right is
            // 11*200/72 = 30, and renderWidth is 627-60 = 567.
            int xdpi = getCurrentPrinterContext().getHResolution();
            int ydpi = getCurrentPrinterContext().getVResolution();
            int leftMargin = getCurrentPrinterContext().getImageArea().left * xdpi / 72;
            int rightMargin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * xdpi / 72;
            int topMargin = getCurrentPrinterContext().getImageArea().top * ydpi / 72;
            int bottomMargin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * ydpi / 72;
            int renderWidth = getCurrentPrinterContext().getPaperWidth() * xdpi / 72 - leftMargin - rightMargin;
            int renderHeight = getCurrentPrinterContext().getPaperHeight() * ydpi / 72 - topMargin - bottomMargin;
            int bytesLeft;
            int bytesToWrite;
            int k = 0;

            // Halve the band height until a band bitmap and some spare memory can be allocated
            while (slice > 4) {
                MemoryUtils.freeMemory();
                try {
                    xdpi = getCurrentPrinterContext().getHResolution();
                    ydpi = getCurrentPrinterContext().getVResolution();
                    leftMargin = getCurrentPrinterContext().getImageArea().left * xdpi / 72;
                    rightMargin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * xdpi / 72;
                    topMargin = getCurrentPrinterContext().getImageArea().top * ydpi / 72;
                    bottomMargin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * ydpi / 72;
                    renderWidth = getCurrentPrinterContext().getPaperWidth() * xdpi / 72 - leftMargin - rightMargin;
                    renderHeight = getCurrentPrinterContext().getPaperHeight() * ydpi / 72 - topMargin - bottomMargin;

                    // Heights are tried from 1024 down to 8, halving each pass. A height whose
                    // ARGB band would reach 16 MiB is skipped without allocating. A successful
                    // attempt breaks out before the halving, so slice keeps the height that fit.
                    if (renderWidth * 4 * slice < (1024*1024*16)) {
                        tmp = Bitmap.createBitmap(renderWidth, slice, Bitmap.Config.ARGB_8888);
                        // Besides the band, a 64 KiB array and a 1024x256 bitmap must also be
                        // allocated. This leaves headroom for rendering, and the larger bitmap is
                        // released at once.
                        if (tmp != null && new byte[65536] != null) {
                            Bitmap tmp2 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                            if (tmp2 != null) {
                                tmp2.recycle();
                                break;
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // If the band was allocated but the headroom check failed, the band is freed
                    // so the next, smaller try starts clean. Otherwise, the first failure at a
                    // height under 256 triggers a single trimMemory.
                    if (tmp != null) {
                        tmp.recycle();
                        tmp = null;
                    } else if (!mem_failed) {
                        if (slice < 256) {
                            MemoryUtils.trimMemory();
                            mem_failed = true;
                        }
                    }
                }
                slice /= 2;
            }

            MemoryUtils.freeMemory();

            // A null band here means that every height down to 8 failed, so the job ends as out of
            // memory before anything is sent.
            if (tmp == null) {
                result = Result.PRINTING_ERROR;
                result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
            }

            if (result == Result.OK) {
                jobMonitor.onSendingStart();

                if (transport instanceof HttpTransport) {
                    ((HttpTransport)transport).setCredentials(login, password);
                }

                // Loops only when the 426 branch below switches to secure mode; every other
                // outcome breaks, throws or leaves result not OK.
                while (result == Result.OK) {
                    os = transport.getOutputStream(false);

                    // Copies are made by rendering and sending every page again, so a cancel check
                    // is needed in each nested loop.
                    for (int j=0;j<numCopies;j++) {
                        if (jobMonitor.isCancelled()) {
                            break;
                        }


                        for (int p=0;p<pagesContext.size();p++) {
                            if (jobMonitor.isCancelled()) {
                                break;
                            }

                            os.write( new byte[] {} );
                            os.write( new byte[] {} );
                            os.write( new byte[] {} );
                            os.write( new byte[] {} );
                            os.write( new byte[] {} );
                            os.write( new byte[] {} );


                            jobMonitor.onPageStart(p);

                            PageRenderer pageContext = pagesContext.elementAt(p);

                            jobMonitor.onPageProgress(p, 0);

                            // k is the first pixel row of the current band. It is advanced only
                            // after a band is written, so a retry after running out of memory
                            // renders the same rows again.
                            for (k=0;k<renderHeight;){

                                if (jobMonitor.isCancelled()) {
                                    break;
                                }

                                bytesLeft = renderHeight - k;
                                bytesToWrite = bytesLeft > slice ? slice : bytesLeft;

                                // The previous band, including the probe bitmap from the sizing
                                // loop, is freed before the next one is rendered to keep peak
                                // memory low.
                                if (tmp != null) {
                                    tmp.recycle();
                                    tmp = null;
                                    MemoryUtils.freeMemory();
                                }

                                try {
                                    // On OutOfMemoryError the band height is halved and the same
                                    // band is retried. Below 4 an exception is thrown, which the
                                    // outer catch reports as an internal error.
                                    tmp = pageContext.renderArea(new Rect(leftMargin, topMargin + k, leftMargin + renderWidth, topMargin + k + bytesToWrite));
                                } catch (OutOfMemoryError e) {
                                    MemoryUtils.freeMemory();
                                    slice /= 2;
                                    if (slice < 4) {
                                        throw new Exception(context.getString(R.string.error_oom));
                                    }
                                    continue;
                                }

                                int width = tmp.getWidth();
                                int height = bytesToWrite;

                                // Each printed line is 72 bytes, or 576 dots, so the band width
                                // must not exceed 576 pixels. The buffer is zeroed per row because
                                // bits are only ever set, never cleared.
                                byte[] bytes = new byte[72];
                                int pix, grey;

                                for (int y=0;y<height;y++) {

                                    for (int x=0;x<72;x++) {
                                        bytes[x] = 0;
                                    }

                                    os.write(22);
                                    os.write(72);

                                    // Pack the line into bits, most significant bit first; dark pixels are set
                                    int z=0, f=0;
                                    // f counts 1 to 8 within byte z. Pixel x lands in byte x/8 at
                                    // bit 7-(x%8): x=0 gives 0x80 in byte 0, and x=8 moves to byte
                                    // 1 at 0x80.
                                    for (int x=0;x<width;x++) {
                                        pix = tmp.getPixel(x, y);
                                        // Uses weights of 0.3 for the low byte, 0.59 for the
                                        // middle byte and 0.1 for bits 16-23, and ignores alpha. A
                                        // grey value below 128 counts as dark.
                                        grey = (int)((pix & 255)*0.3+((pix & 65280)>>8)*0.59+((pix &16711680)>>16)*0.1);
                                        f++;
                                        if (f>8) {
                                            z++;
                                            f=1;
                                        }
                                        if (grey<128) {
                                            bytes[z] |= 1<<(8-f);
                                        }
                                    }

                                    os.write(bytes);
                                    os.write(21);
                                    os.write(1);

                                    // Progress is based on the page's pixel rows; for example, row
                                    // 50 of a 200-row page reports 25.
                                    jobMonitor.onPageProgress(p, ((k+y)*100/renderHeight));
                                }

                                k+=bytesToWrite;
                            }

                            // Fixed bytes are written after every page, and a different fixed
                            // sequence is written once per attempt after all copies, before the
                            // flush.
                            os.write(29);
                            os.write(68);
                            os.write(0);
                            pagesPrinted++;
                        }

                    }

                    os.write(29);
                    os.write(86);
                    os.write(109);
                    os.flush();
                    try {
                        // A non-null response text means the printer rejected the job; a null one
                        // means success. Either way the retry loop ends.
                        String httpResponse = transport.readResponseError();
                        if (httpResponse != null) {
                            result = Result.PRINTING_ERROR;
                            ResultType errType = ResultType.ERROR_TRANSPORT;
                            errType.setMessage(httpResponse);
                            result.setType(errType);
                        }
                        break;
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        // The text must appear after the start of the message (indexOf > 0). The
                        // 426 retry is taken only while the HTTP transport is not yet secure, so
                        // it can happen at most once.
                        if ((msg != null) && (msg.indexOf("HTTP error 426") > 0) && (transport instanceof HttpTransport) && (!((HttpTransport)transport).isSecure())) {
                            // Switch the transport mode and send the job again
                            ((HttpTransport)transport).setSecure(true);
                        } else if ((msg != null) && (msg.indexOf("HTTP error 401") > 0)) {
                            // A 401 ends the job as unauthorized. Any other exception is rethrown
                            // to the outer catch.
                            result = Result.PRINTING_ERROR;
                            ResultType errType = ResultType.ERROR_UNAUTHORIZED;
                            errType.setMessage(e.getMessage());
                            result.setType(errType);
                            break;
                        } else {
                            throw e;
                        }
                    } finally {
                        try {
                            // The connection is closed after every attempt. A close failure turns
                            // the result into an internal error, which also stops the retry loop.
                            transport.closeConnection();
                        } catch (Exception e) {
                            result = Result.PRINTING_ERROR;
                            ResultType errType = ResultType.ERROR_INTERNAL;
                            errType.setMessage(e.getMessage());
                            result.setType(errType);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            result = Result.PRINTING_ERROR;
            String msg = e.getMessage();
            ResultType errType = ResultType.ERROR_INTERNAL;
            // Connection failures recognized by their message text are reported as the printer
            // being unreachable; everything else is reported as an internal error.
            if ((msg != null) && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
                errType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }
            errType.setMessage(e.getMessage());
            result.setType(errType);
            PrintersManager.reportException(e);
        } finally {
            if (tmp != null) {
                tmp.recycle();
                tmp = null;
            }
        }

        // Cancellation overrides any other result, including an error that happened after the
        // cancel.
        if (jobMonitor.isCancelled()) {
            result = Result.CANCEL;
        }
        jobMonitor.onJobFinish(result, pagesContext.size(), pagesPrinted);
        return true;
    }

}
