/*
 * Implements a Brother HBP driver: the constructor builds paper, print-mode and duplex options,
 * and checkPrintAllowed rasterizes each page and streams it to the transport as JPEG data framed
 * by command bytes. The constructor stores in drv_params one entry of drv_params_array that the
 * printer name contains, and that value later selects between paper layouts and between several
 * command variants. checkPrintAllowed first searches for a resolution and a band height whose
 * bitmaps fit in memory. Then, for each copy and page, it writes header commands, renders the page
 * band by band into one reused page bitmap, and compresses it through a chunking stream. The send
 * is repeated once in an upgraded transport mode when an HTTP 426 reply arrives, and the
 * JobMonitor is told of job start, connecting, each page, sending and finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.R;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

// Brother HBP
public class DriverBrotherHbp extends Driver {
    
    /**
     * Candidate substrings of the printer name; the constructor keeps the last one that the name
     * contains.
     */
    private String[] drv_params_array = {"", "", ""};
    /**
     * Substring picked from drv_params_array by the constructor; stays null if the name contains
     * none. Every comparison is written as "".equals(drv_params), so a null value selects the else
     * branches rather than throwing.
     */
    private String drv_params;

    /**
     * Builds three options in order (paper, print mode, duplex), fills each with values, gives it
     * a default and current value, then passes it to applyOption. Exceptions from setValue are
     * only reported through PrintersManager, so construction always goes on to the next option.
     */
    public DriverBrotherHbp(String printerName, String pid, Transport transport, Context context) {
        super(printerName, pid, transport, context);
        
        // Each matching entry overwrites the previous one, so with several matches the later array
        // entry wins.
        for (String s : drv_params_array) {
            if (printerName.contains(s))  {
                drv_params = s;
            }
        }
        
        PrinterOption option;
        
        option = new PrinterOption(context,
                "paper",
                R.string.parameter_paper,
                true);
        Paper paper_letter;
        Paper paper_a4;
        // The two branches list letter and A4 with their dimensions in opposite order: here 792
        // and 842 come first, in the else branch 612 and 595 do. The letter paper command later
        // compares the Paper width and height fields, so the two layouts can lead to different
        // bytes there. Each Rect is the image area in the same points as the size; the 17-point
        // strip it leaves (595 against 612, 825 against 842) is subtracted when the page bitmap is
        // sized.
        if ("".equals(drv_params)) {
            paper_letter = new Paper(context,
                    "letter",
                    R.string.paper_letter,
                    792, 612,
                    new Rect(0, 0, 792, 595),
                    "");
            paper_a4 = new Paper(context,
                    "",
                    R.string.paper_a4,
                    842, 595,
                    new Rect(0, 0, 842, 578),
                    "");
            option.addValue(paper_letter);
            option.addValue(paper_a4);
        } else {
            paper_letter = new Paper(context,
                    "letter",
                    R.string.paper_letter,
                    612, 792,
                    new Rect(0, 0, 612, 775),
                    "");
            paper_a4 = new Paper(context,
                    "",
                    R.string.paper_a4,
                    595, 842,
                    new Rect(0, 0, 595, 825),
                    "");
            option.addValue(paper_letter);
            option.addValue(paper_a4);
        }
        
        option.addValue(new Paper(context,
                "legal",
                R.string.paper_legal,
                612, 1008,
                new Rect(0, 0, 612, 991),
                ""));
        option.addValue(new Paper(context,
                "ledger",
                R.string.paper_ledger,
                792, 1224,
                new Rect(0, 0, 792, 1207),
                ""));
        // This entry and the 252 by 360 one have an image area equal to the full size, so no
        // margin is cut from them.
        option.addValue(new Paper(context,
                "photo",
                R.string.paper_photo,
                288, 432,
                new Rect(0, 0, 288, 432),
                ""));
        option.addValue(new Paper(context,
                "",
                R.string.paper_l,
                252, 360,
                new Rect(0, 0, 252, 360),
                ""));
        option.addValue(new Paper(context,
                "",
                R.string.paper_b4,
                729, 1033,
                new Rect(0, 0, 729, 1016),
                ""));
        option.addValue(new Paper(context,
                "",
                R.string.paper_a3,
                842, 1190,
                new Rect(0, 0, 842, 1173),
                ""));
        
        // Values are sorted once all of them are added, before the default is chosen.
        option.sortValues();
        
        // The inherited choosePaper picks the default from the A4 and letter entries built above;
        // the result becomes both the default and the current value.
        Paper paper = choosePaper(paper_a4, paper_letter);
        
        option.setDefaultValue(paper);
        try {
            // A failure here is only reported, so the option is still applied below.
            option.setValue(paper, false);
        } catch (Exception e) {
            PrintersManager.reportException(e);
        }
        applyOption(option);
        
        // Print modes come as base ids and ".gray" variants. The job code tests these ids with
        // equals, contains, startsWith and endsWith, so renaming an id changes which command bytes
        // are sent.
        option = new PrinterOption(context,
                "printoutmode",
                R.string.parameter_printoutmode,
                false);
        
        option.addValue(new PrintoutMode(context,
                "fast",
                R.string.printoutmode_fast,
                "", ""));
        option.addValue(new PrintoutMode(context,
                "fast.gray",
                R.string.printoutmode_fast_grayscale,
                "", ""));
        option.addValue(new PrintoutMode(context,
                "draft",
                R.string.printoutmode_draft,
                "", ""));

        option.addValue(new PrintoutMode(context,
                "normal",
                R.string.printoutmode_normal,
                "", ""));
        option.addValue(new PrintoutMode(context,
                "normal.gray",
                R.string.printoutmode_normal_grayscale,
                "", ""));

        option.addValue(new PrintoutMode(context,
                "best",
                R.string.best,
                "", ""));
        option.addValue(new PrintoutMode(context,
                "best.gray",
                R.string.best_grayscale,
                "", ""));
        option.addValue(new PrintoutMode(context,
                "photo",
                R.string.printoutmode_photo,
                "", ""));
        // The default is found by scanning for the id "normal"; if no value had that id, no
        // default would be set here.
        for (OptionValue v: option.getValuesList()) {
            if (v.getId().equals("normal")) {
                option.setDefaultValue(v);
                try {
                    option.setValue(v, false);
                } catch (Exception e) {
                    PrintersManager.reportException(e);
                }
            }
        }
        applyOption(option);
        
        option = new PrinterOption(context,
                "duplexmode",
                R.string.parameter_duplexmode,
                false);
        // The ids None, DuplexNoTumble and DuplexTumble are matched literally in
        // checkPrintAllowed, both for the duplex command and for the page rotation.
        option.addValue(new DuplexMode(context, "None", R.string.off));
        option.addValue(new DuplexMode(context, "DuplexNoTumble", R.string.long_edge_standard));
        option.addValue(new DuplexMode(context, "DuplexTumble", R.string.short_edge_flip));
        for (OptionValue v: option.getValuesList()) {
            if (v.getId().equals("None")) {
                option.setDefaultValue(v);
                try {
                    option.setValue(v, false);
                } catch (Exception e) {
                    PrintersManager.reportException(e);
                }
            }
        }
        applyOption(option);
        
    }

    /**
     * Runs the whole job synchronously. It returns false only when the base check refuses the job
     * and true otherwise, whatever the outcome. Success, error or cancel is reported through
     * finishJob, together with the page count and the number of pages sent.
     */
    @Override
    public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor monitor) {
        // Check if print allowed
        if (!super.checkPrintAllowed(pages, copies, monitor)) {
            return false;
        }

        Result res = Result.OK;
        // Counts pages sent across all copies and is the last argument to finishJob.
        int pc = 0;

        // Start job
        monitor.startJob();
        
        // Without a pid the job is refused as an unsupported printer before any bitmap is
        // allocated; startJob has already run, so finishJob is still called below.
        if (pid == null) {
            ResultType errCode = ResultType.ERROR_PRINTER_UNSUPPORTED;
            
            res = Result.PRINTING_ERROR;
            errCode.setMessage(printerName);
            res.setType(errCode);

        } else {
            
            // Both bitmaps are declared outside the try so the finally block can recycle whichever
            // ones are still held, on success or failure.
            Bitmap cachedScaledBand = null;
            Bitmap pageBitmap = null;
            try {
                // Rows rendered per band; starts at 512 and only ever shrinks, first while probing
                // memory and later when a band render runs out of memory.
                int stripHeight = 512;
                int pageWidth = 0, pageHeight = 0;
                boolean lowQualityMemoryWarningLogged = false;
                
                int dpi_h = getCurrentPrinterContext().getHorizontalResolution();
                int dpi_v = getCurrentPrinterContext().getVerticalResolution();
                
                // Both resolutions are halved together until neither exceeds 600; for example 1200
                // by 600 becomes 600 by 300, and 2400 by 2400 becomes 600 by 600.
                while (dpi_h > 600 || dpi_v > 600) { // Limit the resolution to 600 DPI
                    dpi_h = dpi_h / 2;
                    dpi_v = dpi_v / 2;
                }
                
                // Lower the resolution until the page bitmap can be allocated
                while (dpi_h >= 150 && dpi_v >= 150) {
                    try {
                        
                        // The loop ends through the break below on success, or when either
                        // resolution drops under 150, in which case pageBitmap stays null and the
                        // job fails with the page size error.
                        MemoryUtils.collectGarbage();
                        
                        // Calc page margins in pixels
                        int leftWidth = getCurrentPrinterContext().getImageArea().left * dpi_h / 72;
                        int rightWidth = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpi_h / 72;
                        int topHeight = getCurrentPrinterContext().getImageArea().top * dpi_v / 72;
                        int bottomHeight = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpi_v / 72;
                        
                        // Calculate printable area in pixels
                        pageWidth = getCurrentPrinterContext().getPaperWidth() * dpi_h / 72 - leftWidth - rightWidth;
                        // Points become pixels through dpi / 72 with integer division. For
                        // example, a 595 by 842 point paper whose image area ends at 825 gives, at
                        // 300 dpi, 595*300/72 = 2479 pixels wide, and 842*300/72 = 3508 minus
                        // (842-825)*300/72 = 70, so 3438 pixels high.
                        pageHeight = getCurrentPrinterContext().getPaperHeight() * dpi_v / 72 - topHeight - bottomHeight;
                        
                        // Probe allocation of a few rows
                        cachedScaledBand = Bitmap.createBitmap(pageWidth, (int) 4, Bitmap.Config.ARGB_8888);
                        // printable area
                        pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                        // The four-row probe is freed once the page bitmap exists. If either
                        // allocation above throws, the catch below frees both and lowers the
                        // resolution.
                        if (cachedScaledBand != null) {
                            cachedScaledBand.recycle();
                            cachedScaledBand = null;
                        }
                        // Memory reserve, released once the strip height is found
                        Bitmap pageArea = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                        
                        // Find the largest strip height that can still be allocated
                        while (stripHeight > 4) {
                            // Tries 512, 256, 128 and so on down to 8 rows, keeping the first band
                            // that allocates. If 8 also fails, stripHeight ends at 4 with no band
                            // held, and the page loop renders in 4-row bands.
                            try {
                                cachedScaledBand = Bitmap.createBitmap(pageWidth,
                                        stripHeight, Bitmap.Config.ARGB_8888);
                                break;
                            } catch (OutOfMemoryError e) {
                            }
                            if (cachedScaledBand != null) {
                                cachedScaledBand.recycle();
                                cachedScaledBand = null;
                            }
                            stripHeight = stripHeight / 2;
                        }
                        
                        // The 1024 by 256 ARGB reserve (1 MiB) is freed only after the strip
                        // height is fixed, so that much memory is spare again for rendering.
                        if (pageArea != null) { pageArea.recycle(); }

                        // Leaves the resolution loop with pageBitmap allocated.
                        break;
                    } catch (OutOfMemoryError e) {
                        
                        // On out-of-memory both bitmaps are freed so the next attempt starts with
                        // neither held; the low-memory report is made only on the first failure.
                        if (pageBitmap != null) {
                            pageBitmap.recycle();
                            pageBitmap = null;
                        }
                        if (cachedScaledBand != null) {
                            cachedScaledBand.recycle();
                            cachedScaledBand = null;
                        }
                        
                        if (!lowQualityMemoryWarningLogged) {
                            MemoryUtils.reportLowMemory();
                            lowQualityMemoryWarningLogged = true;
                        }
                        // Only one axis is halved per failure: the vertical one when it is equal
                        // or larger, otherwise the horizontal one. So 600 by 600 goes to 600 by
                        // 300, then to 300 by 300.
                        if (dpi_v < dpi_h) {
                            dpi_h = dpi_h / 2;
                        } else {
                            dpi_v = dpi_v / 2;
                        }
                    }
                }
                MemoryUtils.collectGarbage();

                // A null page bitmap here means every resolution down to 150 failed, or the loop
                // never ran.
                if (pageBitmap == null) {
                    res = Result.PRINTING_ERROR;
                    res.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }
                
                // Sending starts only when res is still OK, that is, when the page bitmap was
                // allocated.
                if (res == Result.OK) {
                    monitor.connecting();
                    // Authenticate before connecting
                    if (transport instanceof HttpTransport) {
                        ((HttpTransport) transport).setCredentials(login, password);
                    }

                    // The loop body is one send attempt. It is left by the break at its end, by
                    // the 401 break or by an exception, and it repeats only through the 426
                    // continue.
                    pc = 0;
                    // Repeated only when the transport asks for a retry
                    while (res == Result.OK) {
                        // A new output stream is taken on each attempt; the finally below closes
                        // the transport after every attempt, including one that is retried.
                        OutputStream os = transport.getOutputStream(false);
                        int pagesInJob = 0;
                        // Each copy is a complete stream: 4608 zero bytes, header commands, every
                        // page, trailing commands and another 4608 zero bytes, then a flush.
                        // Cancellation is checked before each copy and before each page.
                        for (int nCopies = 0; nCopies < copies; nCopies++) {
                            if (monitor.isCancelled()) {
                                break;
                            }
                            os.write(new byte[4608]);
                            if ("".equals(drv_params)) {
                                os.write(new byte[]{});
                            } else if ("".equals(drv_params)) {
                                os.write(new byte[]{});
                            } else {
                                os.write(new byte[]{});
                            }
                            os.write(new byte[]{});

                            // page restarts at 0 for each copy, while pagesInJob keeps counting
                            // over all copies of this attempt.
                            int page = 0;
                            while (page < pages.size() && !monitor.isCancelled()) {
                                pagesInJob++;
                                monitor.startPage(page);
                                PageRenderer renderer = pages.elementAt(page);

                                if ("".equals(drv_params)) {
                                    os.write(new byte[]{});
                                } else if ("".equals(drv_params)) {
                                    os.write(new byte[]{});
                                } else {
                                    os.write(new byte[]{});
                                }
                                
                                // The print mode selects several command variants in turn. Photo
                                // and best share one quality branch, normal has its own that
                                // further depends on drv_params, and every other mode takes the
                                // last one.
                                OptionValue printoutmode = getCurrentPrinterContext().getOption("printoutmode").getValue();
                                if (!printoutmode.getId().equals("photo")  && !printoutmode.getId().equals("best")) { // Print quality
                                    if (printoutmode.getId().equals("normal")) {
                                        if ("".equals(drv_params)) {
                                            os.write(new byte[]{});
                                        } else {
                                            os.write(new byte[]{});
                                        }
                                    } else {
                                        os.write(new byte[]{});
                                    }
                                } else {
                                    os.write(new byte[]{});
                                }
                                // 300 dpi maps to 1 and 600 dpi to 2; any other value left by the
                                // memory search, such as 150, stays 0. The codes are sent in
                                // vertical, horizontal order after 0x71.
                                int rx = 0, ry = 0;
                                switch (dpi_h) {
                                    case 300: rx = 1; break;
                                    case 600: rx = 2; break;
                                }
                                switch (dpi_v) {
                                    case 300: ry = 1; break;
                                    case 600: ry = 2; break;
                                }
                                os.write(new byte[]{0x71, (byte) ry, (byte) rx});
                                os.write(new byte[]{});

                                // Gray is tested with contains in the first branch and endsWith in
                                // the second; with the ids shown, both match exactly the ".gray"
                                // values.
                                if ("".equals(drv_params) && printoutmode.getId().contains("normal")) {
                                    if (printoutmode.getId().contains("gray")) {
                                        os.write(new byte[]{});
                                    } else {
                                        os.write(new byte[]{});
                                    }
                                } else {
                                    if (printoutmode.getId().endsWith("gray")) {
                                        os.write(new byte[]{});
                                    } else {
                                        os.write(new byte[]{});
                                    }
                                }
                                
                                if ("".equals(drv_params) && (printoutmode.getId().startsWith("photo") || printoutmode.getId().startsWith("best"))) {
                                    os.write(new byte[]{});
                                } else {
                                    os.write(new byte[]{});
                                }
                                
                                os.write(new byte[]{});
                                
                                // startsWith groups best with best.gray and leaves photo alone;
                                // all remaining modes share the last branch.
                                if (printoutmode.getId().startsWith("photo")) {
                                    os.write(new byte[]{});
                                } else if (printoutmode.getId().startsWith("best")) {
                                    os.write(new byte[]{});
                                } else {
                                    os.write(new byte[]{});
                                }
                                os.write(new byte[]{});
                                
                                // The paper command follows the current paper id. For letter, the
                                // second byte is 43 when the stored width exceeds the height and 0
                                // otherwise.
                                Option paper = getCurrentPrinterContext().getOption("paper");
                                String paperId = paper.getValue().getId();

                                if ("photo".equals(paperId)) {
                                    os.write(new byte[]{});
                                } else if ("".equals(paperId)) {
                                    os.write(new byte[]{});
                                } else if (paperId.contains("letter")) { // Letter
                                    os.write(new byte[]{115, (byte) (((Paper) paper.getValue()).width > ((Paper) paper.getValue()).height ? 43 : 0)});
                                } else if (paperId.contains("")) {
                                    // Sends 42 or 1 by the same width-against-height test.
                                    os.write(new byte[]{115, (byte) (((Paper) paper.getValue()).width > ((Paper) paper.getValue()).height ? 42 : 1)});
                                } else if ("legal".equals(paperId)) { // Legal
                                    os.write(new byte[]{});
                                } else if ("ledger".equals(paperId)) { // Ledger
                                    os.write(new byte[]{});
                                } else if ("".equals(paperId)) {
                                    os.write(new byte[]{});
                                } else if ("".equals(paperId)) {
                                    os.write(new byte[]{});
                                }
                                
                                os.write(new byte[]{});
                                os.write(new byte[]{});
                                os.write(new byte[]{});
                                
                                
                                // The duplex command is added only when duplex is on and this is
                                // not the first page of the attempt, since pagesInJob was already
                                // incremented for the current page.
                                Option duplexmode = getCurrentPrinterContext().getOption("duplexmode");
                                if (!"None".equals(duplexmode.getValue().getId()) && pagesInJob > 1) {
                                    os.write(new byte[]{});
                                }

                                os.write(new byte[]{});
                                os.write(new byte[]{});

                                // Header bytes are flushed before rendering starts, so they reach
                                // the transport ahead of the image data.
                                os.flush();
                                
                                // get canvas of printable area
                                Canvas pageCanvas = new Canvas(pageBitmap);

                                // Bitmap filtering smooths bands scaled into their target rows;
                                // dithering is off.
                                Paint paint = new Paint();
                                paint.setFilterBitmap(true);
                                paint.setDither(false);
                                
                                // Back sides are drawn upside down: with landscape paper under
                                // DuplexTumble, or portrait paper under DuplexNoTumble, pages 1,
                                // 3, 5 and so on (counting from 0) are rotated 180 degrees about
                                // the origin and shifted by the page size. A pixel at x then lands
                                // at pageWidth - x and stays inside the bitmap. The Canvas is new
                                // for each page, so the transform never carries over.
                                if (getCurrentPrinterContext().getPaperWidth() > getCurrentPrinterContext().getPaperHeight()) {
                                    if ("DuplexTumble".equals(duplexmode.getValue().getId()) ) {
                                        if ((page+1) % 2 == 0) {
                                            pageCanvas.rotate(180, 0, 0);
                                            pageCanvas.translate(-pageWidth, -pageHeight);
                                        }
                                    }
                                } else {
                                    if ("DuplexNoTumble".equals(duplexmode.getValue().getId()) ) {
                                        if ((page+1) % 2 == 0) {
                                            pageCanvas.rotate(180, 0, 0);
                                            pageCanvas.translate(-pageWidth, -pageHeight);
                                        }
                                    }
                                }
                                
                                // 0 - printable area top edge
                                int offsetY = 0;
                                // Render printable area per block
                                while (offsetY < pageHeight) {

                                    // Calculate block height
                                    int bandHeight = pageHeight - offsetY;

                                    // Each band is the remaining rows or stripHeight, whichever is
                                    // smaller; a 3438-row page at 512 rows gives six full bands
                                    // and a last one of 366.
                                    if (bandHeight > stripHeight) {
                                        bandHeight = stripHeight;
                                    }
                                    
                                    // The previous band, or the one left from the memory probe, is
                                    // freed before the next render, so at most one band is held at
                                    // a time.
                                    if (cachedScaledBand != null) {
                                        cachedScaledBand.recycle();
                                        cachedScaledBand = null;
                                        MemoryUtils.collectGarbage();
                                    }

                                    int offsetY2 = bandHeight + offsetY;
                                    // On out-of-memory the band is retried at the same offsetY
                                    // with half the height, because offsetY is not advanced. Below
                                    // 4 rows the job aborts with the localized error through the
                                    // outer catch.
                                    try {
                                        cachedScaledBand = renderer.renderBand(new Rect(0, offsetY, pageWidth, offsetY2));
                                    } catch (OutOfMemoryError e) {
                                        MemoryUtils.collectGarbage();
                                        stripHeight /= 2;
                                        // If the strip height becomes less than 4 - throw an exception
                                        if (stripHeight < 4) {
                                            String text = context.getString(R.string.error_oom);
                                            throw new Exception(text);
                                        }
                                        continue;
                                    }
                                    // A null source rect draws the whole band scaled into the
                                    // target rows, so the band's own size need not match.
                                    pageCanvas.drawBitmap(cachedScaledBand, null, new Rect(0, offsetY, pageWidth, offsetY2), paint);
                                    offsetY = offsetY2;
                                }

                                // Sends the JPEG data in chunks, each preceded by a chunk header
                                OutputStream os2 = new OutputStream() {
                                    // Wraps os: image bytes collect in a 4096-byte buffer, and
                                    // each chunk sent is preceded by the per-chunk header write.
                                    // It writes to the os of the current attempt.
                                    byte[] buffer = new byte[4096];
                                    int count = 0;
                                    
                                    @Override
                                    public synchronized void write(byte[] buffer) throws IOException {
                                        this.write(buffer, 0, buffer.length);
                                    }

                                    @Override
                                    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
                                        // When a write would overflow the buffer, the pending
                                        // bytes go out as one chunk and the incoming slice goes
                                        // out unbuffered as its own chunk, so a chunk can exceed
                                        // 4096 bytes. For example, with 4000 bytes held, a
                                        // 200-byte write sends a 4000-byte chunk, then a 200-byte
                                        // chunk.
                                        if (count + length > this.buffer.length) {
                                            flushBuffer();
                                            os.write(new byte[]{});
                                            os.write(buffer, offset, length);
                                        } else {
                                            System.arraycopy(buffer, offset, this.buffer, count, length);
                                            count += length;
                                            // A buffer filled exactly is sent at once, so count is
                                            // below 4096 after every write.
                                            if (count == this.buffer.length) {
                                                flushBuffer();
                                            }
                                        }
                                    }

                                    @Override
                                    public synchronized void write(int oneByte) throws IOException {
                                        buffer[count++] = (byte) oneByte;
                                        if (count == buffer.length) {
                                            flushBuffer();
                                        }
                                    }

                                    @Override
                                    public synchronized void flush() throws IOException {
                                        flushBuffer();
                                    }

                                    // An empty buffer sends nothing, so repeated flushes add no
                                    // empty chunks.
                                    private synchronized void flushBuffer() throws IOException {
                                        if (count > 0) {
                                            os.write(new byte[]{});
                                            os.write(buffer, 0, count);
                                            count = 0;
                                        }
                                    }
                                };
                                
                                // The JPEG at quality 95 is written through os2; the explicit
                                // flush sends the last partial chunk before the page trailer
                                // write.
                                pageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, os2);
                                os2.flush();
                                os.write(new byte[]{});
                                // Counts every page sent, across all copies and attempts.
                                pc++;
                                page++;
                            }
                            os.write(new byte[]{});
                            os.write(new byte[4608]);
                            os.flush();
                        }

                        // jobSent is reported once all copies are written, before the response is
                        // checked.
                        monitor.jobSent();

                        os.flush();
                        try {
                            // A non-null response error becomes a transport error result; the
                            // attempt then ends through the break below, since the finally only
                            // closes the transport.
                            String error = transport.getResponseError();
                            if (error != null) {
                                res = Result.PRINTING_ERROR;
                                ResultType errCode = ResultType.ERROR_TRANSPORT;
                                errCode.setMessage(error);
                                res.setType(errCode);
                            }
                        } catch (Exception e) {
                            // An HTTP 426 found past the start of the message, while not yet
                            // upgraded, switches the transport to upgraded mode and restarts the
                            // send. The finally below still closes the transport before the
                            // continue. Since isUpgraded is then true, a second 426 is rethrown.
                            String message = e.getMessage();
                            if (message != null 
                                    && message.indexOf("HTTP error 426") > 0
                                    && transport instanceof HttpTransport
                                    && !((HttpTransport) transport).isUpgraded()) {
                                // Switch the transport mode and send the job again
                                ((HttpTransport) transport).setUpgraded(true);
                                continue;
                            }
                            // Anything other than an HTTP 401 is rethrown to the outer catch; a
                            // 401 ends the job with an unauthorized result.
                            if (message == null 
                                    || message.indexOf("HTTP error 401") <= 0) {
                                throw e;
                            }
                            res = Result.PRINTING_ERROR;
                            ResultType errCode = ResultType.ERROR_UNAUTHORIZED;
                            errCode.setMessage(e.getMessage());
                            res.setType(errCode);
                            break;
                        } finally {
                            try {
                                // A failure while closing replaces res with an internal error,
                                // even after a successful send.
                                transport.close();
                            } catch (Exception e) {
                                res = Result.PRINTING_ERROR;
                                ResultType errCode = ResultType.ERROR_INTERNAL;
                                errCode.setMessage(e.getMessage());
                                res.setType(errCode);
                            }
                        }
                        // Ends the retry loop after one attempt.
                        break;
                    }
                }
            } catch (Exception e) {
                // Handles IO errors, the band out-of-memory exception and rethrown transport
                // errors. Messages about a failed connection, a timeout or a host being down
                // become the unreachable error; everything else is internal.
                e.printStackTrace();
                res = Result.PRINTING_ERROR;
                String message = e.getMessage();
                ResultType errCode = ResultType.ERROR_INTERNAL;
                if (message != null 
                        && (message.contains("failed to connect")
                                || message.contains("Connection timed out")
                                || message.contains("Host is down"))) {
                    errCode = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
                errCode.setMessage(e.getMessage());
                res.setType(errCode);
                PrintersManager.reportException(e);
            } finally {
                // Both bitmaps are recycled on every path; cachedScaledBand holds the last
                // rendered band or the probe band.
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                }
                if (cachedScaledBand != null) {
                    cachedScaledBand.recycle();
                }
            }
        }
        // Cancel job if must do it
        if (monitor.isCancelled()) {
            // A cancel seen at this point replaces whatever result was set, errors included.
            res = Result.CANCEL;
        }
        // Receives the page count of one copy and the pages actually sent, which exceeds it when
        // more than one copy was printed.
        monitor.finishJob(res, pages.size(), pc);

        return true;

    }
    
}
