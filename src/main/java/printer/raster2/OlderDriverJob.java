/*
 * Two entry points work on the driver's option lists: addOptions reads them once from a driver
 * with no transport, and print sets the chosen values on a fresh driver per job. In print the
 * driver runs checkPrintAllowed on its own thread over FeedPage objects, while the calling thread
 * runs the renderer and pushes strips into one Feed. Feed is the only state the two threads share,
 * guarded by its own monitor. The rendering thread calls renderingEnded, then joins the driver
 * thread, then calls check, in that order.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption;
import options.ResolutionOption.Resolution;

import app.printing.UnitConverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Prints with a Driver of the older print engine (com.torrofen.printservice.core.driver), for the
 * families whose printer language only that driver speaks. The driver's papers, printout modes and
 * duplex modes are this engine's paper, resolution and duplex options. For a job the driver is made
 * with a Transport that writes into the job's stream and runs on a thread of its own; it draws its
 * bands from the pages this engine renders, and each rendered strip waits until the driver has
 * taken its rows. A driver that draws a page as a picture gets the page's strips gathered whole.
 */
final class OlderDriverJob {

    /** Makes the family's Driver sending through the transport (null when only its options are read). */
    interface DriverMaker {
        /**
         * addOptions passes a null transport; print passes a StreamTransport over the job's
         * output.
         */
        Driver make(Context context, Transport transport);
    }

    /** The dots per inch (across, down) of a printout mode whose own resolution is blank. */
    interface ModeResolution {
        /**
         * Called only for a mode whose resolution is missing or does not parse; the array is read
         * as {across, down}.
         */
        int[] of(PrintoutMode mode);
    }

    private OlderDriverJob() {
    }

    /**
     * Makes the driver. The older engine's drivers read the app's preferences through
     * PrintersManager's context (DriverOPL's default paper asks for the vendor), which PrintersManager
     * sets when it is made; a job of this engine may come first.
     */
    private static Driver make(Context context, DriverMaker maker, Transport transport) {
        // Set only while still null, with the application context; a value already there is kept.
        if (PrintersManager.context == null) {
            PrintersManager.context = context.getApplicationContext();
        }
        return maker.make(context, transport);
    }

    /** A paper's name among this engine's sizes: its id, or its shown name where the id is blank. */
    private static String paperName(OptionValue paper) {
        return paper.getId().isEmpty() ? paper.getDisplayName() : paper.getId();
    }

    /**
     * Adds the driver's papers (sizes and print areas in points; the paper of id rollId, if any, is
     * the continuous roll, as long as the page), its printout modes as resolutions ("600x600", or
     * one number for both; a mode whose resolution is blank prints at what blankResolution gives,
     * null where every mode names its resolution) and its duplex modes, if it has them.
     */
    static void addOptions(Context context, DriverMaker maker, String rollId, ModeResolution blankResolution,
                           CapabilitiesSink sink) {
        // This driver only lends its option lists; with no transport nothing is sent.
        Driver driver = make(context, maker, null);
        PrinterOption option = driver.getCurrentPrinterContext().getPaperOption();
        List<OptionValue> values = option.getValuesList();
        PaperSize[] sizes = new PaperSize[values.size()];
        for (int i = 0; i < sizes.length; i++) {
            Paper paper = (Paper) values.get(i);
            Rect area = paper.printArea;
            // Margins are the distances from each paper edge to the print area. Worked: a 612 by
            // 792 point paper with print area (18, 18, 594, 774) gives 18 on every side, right
            // being 612 - 594 and bottom 792 - 774.
            sizes[i] = new PaperSize(paperName(paper), paper.getDisplayName(), paper.width,
                    paper.getId().equals(rollId) ? -1 : paper.height,
                    area.left, area.top, paper.width - area.right, paper.height - area.bottom, null);
        }
        // The selected size is named by the same paperName rule as the list, or is empty when the
        // driver has no current paper.
        sink.add(new MediaCapabilities(option.getCurrentValue() != null ? paperName(option.getCurrentValue()) : "", sizes));

        option = driver.getCurrentPrinterContext().getOption("printoutmode");
        values = option.getValuesList();
        Resolution[] resolutions = new Resolution[values.size()];
        for (int i = 0; i < resolutions.length; i++) {
            PrintoutMode mode = (PrintoutMode) values.get(i);
            // Worked: "600x300" gives {600, 300} and "360" gives {360, 360}; a blank or
            // unparseable one falls to blankResolution, which then must not be null.
            int[] dpi = parseResolution(mode.resolution);
            if (dpi == null) {
                dpi = blankResolution.of(mode);
            }
            resolutions[i] = new Resolution(mode.getId(), mode.getDisplayName(), dpi[0], dpi[1]);
        }
        sink.add(new ResolutionOption(idOf(option), resolutions));

        option = driver.getCurrentPrinterContext().getOption("duplexmode");
        // A driver without a duplexmode option adds no duplex capability at all.
        if (option != null) {
            values = option.getValuesList();
            DuplexCapabilities.DuplexOption[] sides = new DuplexCapabilities.DuplexOption[values.size()];
            for (int i = 0; i < sides.length; i++) {
                DuplexMode mode = (DuplexMode) values.get(i);
                sides[i] = new DuplexCapabilities.DuplexOption(mode.getId(), mode.getDisplayName(), mode.isBackSideRotated(), null);
            }
            sink.add(new DuplexCapabilities(idOf(option), sides));
        }
    }

    /**
     * The id given is that of the option's current value, not of the option itself; empty when
     * nothing is current.
     */
    private static String idOf(PrinterOption option) {
        return option.getCurrentValue() != null ? option.getCurrentValue().getId() : "";
    }

    /** "HxV" or one number for both, as the older PrinterContext reads it; null when blank or bad. */
    private static int[] parseResolution(String resolution) {
        if (resolution == null) {
            return null;
        }
        // Splits at the first 'x' with no trimming; "600x", "x600", " 600" and an empty string all
        // throw NumberFormatException and give null.
        int x = resolution.indexOf('x');
        try {
            return x >= 0
                    ? new int[]{Integer.parseInt(resolution.substring(0, x)), Integer.parseInt(resolution.substring(x + 1))}
                    : new int[]{Integer.parseInt(resolution), Integer.parseInt(resolution)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sets the option's value of this name (the first such) on the driver. */
    private static void choose(PrinterOption option, String name, boolean byPaperName) throws Exception {
        // Papers match by paperName, the rule addOptions used to name them, so a size picked from
        // the offered list finds its paper again; modes and duplex modes match by id. An unknown
        // name leaves the driver's current value in place.
        for (OptionValue value : option.getValuesList()) {
            if ((byPaperName ? paperName(value) : value.getId()).equals(name)) {
                option.setValue(value, true);
                return;
            }
        }
    }

    /**
     * Runs the job: the driver, set to the chosen paper, mode and duplex mode, gets as many pages as
     * this engine renders (request.offset, the copies among them) and sends them into output.
     */
    static void print(Context context, DriverMaker maker, PrinterDriver.PrintRequest request, OutputStream output,
                      PrinterDriver.PageRunner runner) throws IOException {
        // Media and resolution must be present with a selection; duplex may be absent or have none
        // selected.
        PaperSize size = request.settings.get(MediaCapabilities.class).selected;
        Resolution resolution = request.settings.get(ResolutionOption.class).selected;
        DuplexCapabilities duplex = request.settings.get(DuplexCapabilities.class);
        // A fresh driver per job, writing through StreamTransport into this job's output.
        Driver driver = make(context, maker, new StreamTransport(output));
        try {
            choose(driver.getCurrentPrinterContext().getPaperOption(), size.name, true);
            // -1 marks the roll paper that addOptions built from rollId.
            if (size.height == -1) {
                // the roll is as long as the page: (height, width, resolution), in points
                driver.onPrepare(request.pageHeight, size.width, 72);
            }
            PrinterOption modeOption = driver.getCurrentPrinterContext().getOption("printoutmode");
            choose(modeOption, resolution.name, false);
            PrintoutMode mode = (PrintoutMode) modeOption.getCurrentValue();
            // A blank mode resolution is filled from the chosen Resolution, whose numbers for such
            // a mode came from blankResolution, so the driver works at the dpi the pages are
            // rendered at. This changes the mode object the driver holds.
            if (mode.resolution == null || mode.resolution.isEmpty()) {
                mode.resolution = resolution.horizontalDpi + "x" + resolution.verticalDpi;
            }
            if (duplex != null && duplex.selected != null) {
                choose(driver.getCurrentPrinterContext().getOption("duplexmode"), duplex.selected.name, false);
            }
        } catch (Exception e) {
            // Option errors become an IOException before the driver thread starts or any byte is
            // sent.
            throw new IOException(e);
        }

        // Worked: a roll job with pageHeight 400 uses 400 points; a fixed paper with pageHeight 0
        // uses size.height.
        int height = request.pageHeight > 0 ? request.pageHeight : size.height;
        // left is the left margin in pixels: band draws each strip that far in from the paper's
        // edge.
        Feed feed = new Feed(request.offset, UnitConverter.pointsToPixels(size.marginLeft, resolution.horizontalDpi),
                size.width, height, resolution);
        Vector<PageRenderer> pages = new Vector<>();
        // request.offset is the number of pages this engine renders, copies included; pages are
        // numbered in render order from 0.
        for (int i = 0; i < request.offset; i++) {
            pages.add(new FeedPage(feed, i));
        }
        // The driver gets its own thread because it pulls bands and blocks in Feed.band while the
        // rendering below pushes strips and blocks in Feed.offer; on one thread each would wait
        // for the other forever.
        Thread job = new Thread(() -> {
            try {
                // The older driver prints the copies it is told; this engine's pages already hold them
                driver.checkPrintAllowed(pages, 1, feed);
            } catch (Throwable e) {
                // Any throwable is kept in feed as an IOException; endDriver then wakes a renderer
                // blocked in offer.
                feed.fail(e);
            } finally {
                feed.endDriver();
            }
        }, "older driver job");
        // Started before rendering, since offer waits for the driver to take each strip.
        job.start();
        try {
            runner.run((page, lastPage, source) -> {
                // startPage must come before the page's strips, so offer tags them with this
                // page's number, started - 1.
                feed.startPage();
                source.provide((offsetY, bitmap) -> feed.offer(offsetY, bitmap));
            });
        } finally {
            // Runs even when rendering throws, so a driver waiting in band sees that no strips
            // remain and finishes the page with white rows; join then waits for the driver to end.
            feed.renderingEnded();
            try {
                job.join();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and check still runs while the driver thread
                // may still be working.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only after the driver ended or the join was interrupted; a job this engine
        // stopped early ends cancelled, which check does not report.
        feed.check();
    }

    /** Strips rendered by this engine, handed to the driver's thread one at a time; the driver's job monitor. */
    private static final class Feed implements JobMonitor {
        /**
         * The page count the job expects; isCancelled compares it with started.
         */
        private final int pages;
        /** Where the strips begin across the page, in pixels. */
        private final int left;
        /** The page's size in points, and the resolution it is rendered at. */
        private final int width;
        private final int height;
        private final Resolution resolution;
        /** Pages this engine has begun. */
        private int started;
        /** The strip waiting for the driver, its page (in the order rendered) and its first row. */
        private Bitmap strip;
        private int stripPage;
        private int stripTop;
        /** The last page the driver asked for as a picture, its bitmap and its number. */
        private Picture picture;
        private Bitmap whole;
        /**
         * -1 means no page is gathered, since pages are numbered from 0.
         */
        private int picturePage = -1;
        /**
         * rendered is set by renderingEnded, driverEnded by endDriver, finished by the driver's
         * finish call.
         */
        private boolean rendered;
        private boolean driverEnded;
        private boolean finished;
        /**
         * Set from a throwable of the driver thread, a finish result other than OK or CANCEL, or a
         * driver that ended without finishing; offer and check throw it.
         */
        private IOException failure;

        Feed(int pages, int left, int width, int height, Resolution resolution) {
            this.pages = pages;
            this.left = left;
            this.width = width;
            this.height = height;
            this.resolution = resolution;
        }

        synchronized void startPage() {
            started++;
        }

        /** Hands a strip to the driver and waits until the driver is done with it. */
        synchronized void offer(int top, Bitmap bitmap) throws IOException, InterruptedException {
            // Once the driver has ended, strips are dropped without waiting.
            if (!driverEnded) {
                strip = bitmap;
                // The page of the latest startPage: 0 for the first page, since startPage comes
                // first.
                stripPage = started - 1;
                stripTop = top;
                notifyAll();
                // Waits until band releases this very bitmap (sets strip to null) or the driver
                // ends.
                while (strip == bitmap && !driverEnded) {
                    wait();
                }
            }
            // A driver that ended after finishing leaves failure null, so rendering runs on to its
            // end with strips dropped.
            if (driverEnded && failure != null) {
                // no use rendering the rest
                throw failure;
            }
        }

        /** This engine has no more pages. */
        synchronized void renderingEnded() {
            rendered = true;
            notifyAll();
        }

        /** The rows clip of the page, on white; rows this engine did not render stay white. */
        synchronized Bitmap band(int page, Rect clip) throws InterruptedException {
            // A new white bitmap of the clip's size on every call, handed to the driver.
            Bitmap band = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
            band.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(band);
            // A page gathered for picture is served from whole, because its strips were already
            // used up gathering it.
            if (picturePage == page) {
                // the strips were gathered for the picture
                canvas.drawBitmap(whole, -clip.left, -clip.top, null);
                return band;
            }
            // A strip is released once its bottom lies inside the band, so its rows above any
            // later band are gone: bands must be asked for top down.
            while (true) {
                while (strip == null && !rendered) {
                    wait();
                }
                // No strip left, or one for a later page: this page has no more rows, and the
                // later strip stays for its own page.
                if (strip == null || stripPage > page) {
                    break;
                }
                if (stripPage == page) {
                    // Worked: with left 50, a strip at row 300 and clip (0, 256, w, 512), the
                    // strip lands at x 50, y 44 of the band.
                    canvas.drawBitmap(strip, left - clip.left, stripTop - clip.top, null);
                    // the strip's rows below the band are for the next band
                    if (stripTop + strip.getHeight() > clip.bottom) {
                        // Breaks without releasing, so the next band call draws the same strip
                        // again at its own offset.
                        break;
                    }
                }
                // Releases the strip and wakes offer; a strip of an earlier page also ends here,
                // undrawn.
                strip = null;
                notifyAll();
            }
            return band;
        }

        /** The whole page in points, its strips gathered in one bitmap; kept until another page is asked for. */
        synchronized Picture picture(int page) throws InterruptedException {
            // Only the page gathered last is kept; asking for another drops it, and its strips
            // cannot be gathered again.
            if (picturePage != page) {
                picture = null;
                whole = null;
                picturePage = -1;
                // picturePage is reset first so this band call reads strips instead of the old
                // whole.
                whole = band(page, new Rect(0, 0, UnitConverter.pointsToPixels(width, resolution.horizontalDpi),
                        UnitConverter.pointsToPixels(height, resolution.verticalDpi)));
                picture = new Picture();
                Canvas canvas = picture.beginRecording(width, height);
                // Scales pixels back to points. Worked: 2550 pixels at 300 dpi draw 2550 * 72 /
                // 300 = 612 points wide, the width of the recording.
                canvas.drawBitmap(whole, null, new RectF(0, 0, whole.getWidth() * 72f / resolution.horizontalDpi,
                        whole.getHeight() * 72f / resolution.verticalDpi), null);
                picture.endRecording();
                // Set only after gathering succeeded; if band throws, picturePage stays -1.
                picturePage = page;
            }
            return picture;
        }

        synchronized void fail(Throwable e) {
            // A later call replaces an earlier failure.
            failure = e instanceof IOException ? (IOException) e : new IOException(e);
        }

        synchronized void endDriver() {
            driverEnded = true;
            // Clears the strip so offer, waiting on it, wakes and returns.
            strip = null;
            // A driver that returned without calling finish counts as failed; a failure already
            // kept, or a finished job, keeps its own outcome.
            if (!finished && failure == null) {
                failure = new IOException("the driver ended the job without a result");
            }
            notifyAll();
        }

        /** Throws the driver's failure; a job this engine stopped ends cancelled, which is no failure. */
        synchronized void check() throws IOException {
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * The driver's progress calls are ignored; only finish and isCancelled affect the job.
         */
        @Override
        public void start() {
        }

        @Override
        public void startPage(int page) {
        }

        @Override
        public void setPageProgress(int page, int progress) {
        }

        @Override
        public void startSending() {
        }

        @Override
        public void finishSending() {
        }

        @Override
        public synchronized void finish(Result result, int pages, int printed) {
            finished = true;
            // CANCEL is no failure: a job this engine stopped through isCancelled ends without
            // error.
            if (result != Result.OK && result != Result.CANCEL) {
                // The message is the result type's message, else the type's name, else the
                // result's own name.
                String message = result.getType() != null ? result.getType().getMessage() : null;
                failure = new IOException(message != null ? message
                        : result.getType() != null ? result.getType().name() : result.name());
            }
        }

        /** The job is cancelled when this engine stopped before its last page. */
        @Override
        public synchronized boolean isCancelled() {
            // True only once rendering has ended with fewer pages started than expected, so the
            // driver is never told to cancel while rendering still runs.
            return rendered && started < pages;
        }
    }

    /** A page of the job as the driver asks for it: bands of rows, in order, or the whole page as a picture. */
    private static final class FeedPage extends PageRenderer {
        private final Feed feed;
        private final int page;

        FeedPage(Feed feed, int page) {
            this.feed = feed;
            this.page = page;
        }

        @Override
        public Bitmap renderFragment(Rect clip) {
            try {
                return feed.band(page, clip);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Rethrown unchecked because the override declares no checked exception; on the
                // driver thread print's catch then keeps it as the failure.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Picture renderPicture() {
            try {
                return feed.picture(page);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sends the driver's data into the job's stream; the job's connection is closed by this engine. */
    private static final class StreamTransport extends Transport {
        private final OutputStream output;

        StreamTransport(OutputStream output) {
            super("", "");
            this.output = output;
        }

        @Override
        public OutputStream openOutputStream(boolean fast) {
            // The wrapper's close only flushes, so the driver's closing of its stream leaves the
            // job's stream open for this engine to close.
            return new FilterOutputStream(output) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Passes the whole array on at once; FilterOutputStream's own version writes
                    // one byte at a time.
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            };
        }

        @Override
        public void open() {
        }

        @Override
        public void close() throws IOException {
            // Flushes only, for the same reason as the stream's close.
            output.flush();
        }
    }
}
