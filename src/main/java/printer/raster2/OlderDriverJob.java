package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption;
import options.ResolutionOption.Resolution;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;

import app.printing.UnitConverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Prints with a Driver of the older print engine (com.torrofen.printservice.core.driver), for the
 * families whose printer language only that driver speaks. The driver's papers and printout modes
 * are this engine's paper and resolution options. For a job the driver is made with a Transport that
 * writes into the job's stream and runs on a thread of its own; it draws its bands from the pages
 * this engine renders, and each rendered strip waits until the driver has taken its rows.
 */
final class OlderDriverJob {

    /** Makes the family's Driver sending through the transport (null when only its options are read). */
    interface DriverMaker {
        Driver make(Context context, Transport transport);
    }

    private OlderDriverJob() {
    }

    /**
     * Makes the driver. The older engine's drivers read the app's preferences through
     * PrintersManager's context (DriverOPL's default paper asks for the vendor), which PrintersManager
     * sets when it is made; a job of this engine may come first.
     */
    private static Driver make(Context context, DriverMaker maker, Transport transport) {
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
     * the continuous roll, as long as the page) and its printout modes as resolutions ("600x600", or
     * one number for both; a mode whose resolution is blank prints at blankDpi).
     */
    static void addOptions(Context context, DriverMaker maker, String rollId, int blankDpi, CapabilitiesSink sink) {
        Driver driver = make(context, maker, null);
        PrinterOption option = driver.getCurrentPrinterContext().getPaperOption();
        List<OptionValue> values = option.getValuesList();
        PaperSize[] sizes = new PaperSize[values.size()];
        for (int i = 0; i < sizes.length; i++) {
            Paper paper = (Paper) values.get(i);
            Rect area = paper.printArea;
            sizes[i] = new PaperSize(paperName(paper), paper.getDisplayName(), paper.width,
                    paper.getId().equals(rollId) ? -1 : paper.height,
                    area.left, area.top, paper.width - area.right, paper.height - area.bottom, null);
        }
        sink.add(new MediaCapabilities(paperName(option.getCurrentValue()), sizes));

        option = driver.getCurrentPrinterContext().getOption("printoutmode");
        values = option.getValuesList();
        Resolution[] resolutions = new Resolution[values.size()];
        for (int i = 0; i < resolutions.length; i++) {
            PrintoutMode mode = (PrintoutMode) values.get(i);
            int horizontal = blankDpi;
            int vertical = blankDpi;
            if (mode.resolution != null && !mode.resolution.isEmpty()) {
                int x = mode.resolution.indexOf('x');
                horizontal = Integer.parseInt(x >= 0 ? mode.resolution.substring(0, x) : mode.resolution);
                vertical = Integer.parseInt(x >= 0 ? mode.resolution.substring(x + 1) : mode.resolution);
            }
            resolutions[i] = new Resolution(mode.getId(), mode.getDisplayName(), horizontal, vertical);
        }
        sink.add(new ResolutionOption(option.getCurrentValue().getId(), resolutions));
    }

    /**
     * Runs the job: the driver, set to the chosen paper and mode, gets as many pages as this engine
     * renders (request.offset, the copies among them) and sends them into output.
     */
    static void print(Context context, DriverMaker maker, PrinterDriver.PrintRequest request, OutputStream output,
                      PrinterDriver.PageRunner runner) throws IOException {
        PaperSize size = request.settings.get(MediaCapabilities.class).selected;
        Resolution resolution = request.settings.get(ResolutionOption.class).selected;
        Driver driver = make(context, maker, new StreamTransport(output));
        try {
            PrinterOption paperOption = driver.getCurrentPrinterContext().getPaperOption();
            for (OptionValue paper : paperOption.getValuesList()) {
                if (paperName(paper).equals(size.name)) {
                    paperOption.setValue(paper, true);
                }
            }
            if (size.height == -1) {
                // the roll is as long as the page: (height, width, resolution), in points
                driver.onPrepare(request.pageHeight, size.width, 72);
            }
            PrinterOption modeOption = driver.getCurrentPrinterContext().getOption("printoutmode");
            for (OptionValue value : modeOption.getValuesList()) {
                if (value.getId().equals(resolution.name)) {
                    modeOption.setValue(value, true);
                    PrintoutMode mode = (PrintoutMode) value;
                    if (mode.resolution == null || mode.resolution.isEmpty()) {
                        mode.resolution = resolution.horizontalDpi + "x" + resolution.verticalDpi;
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        Feed feed = new Feed(request.offset, UnitConverter.pointsToPixels(size.marginLeft, resolution.horizontalDpi));
        Vector<PageRenderer> pages = new Vector<>();
        for (int i = 0; i < request.offset; i++) {
            pages.add(new FeedPage(feed, i));
        }
        Thread job = new Thread(() -> {
            try {
                driver.checkPrintAllowed(pages, 1, feed);
            } catch (Throwable e) {
                feed.fail(e.toString());
            } finally {
                feed.endDriver();
            }
        }, "older driver job");
        job.start();
        try {
            runner.run((page, lastPage, source) -> {
                feed.startPage();
                source.provide((offsetY, bitmap) -> feed.offer(offsetY, bitmap));
            });
        } finally {
            feed.renderingEnded();
            try {
                job.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        feed.check();
    }

    /** Strips rendered by this engine, handed to the driver's thread one at a time; the driver's job monitor. */
    private static final class Feed implements JobMonitor {
        private final int pages;
        /** Where the strips begin across the page, in pixels. */
        private final int left;
        /** Pages this engine has begun. */
        private int started;
        /** The strip waiting for the driver, its page (in the order rendered) and its first row. */
        private Bitmap strip;
        private int stripPage;
        private int stripTop;
        private boolean rendered;
        private boolean driverEnded;
        private boolean finished;
        private String failure;

        Feed(int pages, int left) {
            this.pages = pages;
            this.left = left;
        }

        synchronized void startPage() {
            started++;
        }

        /** Hands a strip to the driver and waits until the driver is done with it. */
        synchronized void offer(int top, Bitmap bitmap) throws IOException, InterruptedException {
            if (!driverEnded) {
                strip = bitmap;
                stripPage = started - 1;
                stripTop = top;
                notifyAll();
                while (strip == bitmap && !driverEnded) {
                    wait();
                }
            }
            if (driverEnded && failure != null) {
                // no use rendering the rest
                throw new IOException(failure);
            }
        }

        /** This engine has no more pages. */
        synchronized void renderingEnded() {
            rendered = true;
            notifyAll();
        }

        /** The rows clip of the page, on white; rows this engine did not render stay white. */
        synchronized Bitmap band(int page, Rect clip) throws InterruptedException {
            Bitmap band = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
            band.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(band);
            while (true) {
                while (strip == null && !rendered) {
                    wait();
                }
                if (strip == null || stripPage > page) {
                    break;
                }
                if (stripPage == page) {
                    canvas.drawBitmap(strip, left - clip.left, stripTop - clip.top, null);
                    // the strip's rows below the band are for the next band
                    if (stripTop + strip.getHeight() > clip.bottom) {
                        break;
                    }
                }
                strip = null;
                notifyAll();
            }
            return band;
        }

        synchronized void fail(String message) {
            failure = message;
        }

        synchronized void endDriver() {
            driverEnded = true;
            strip = null;
            if (!finished && failure == null) {
                failure = "the driver ended the job without a result";
            }
            notifyAll();
        }

        /** Throws the driver's failure; a job this engine stopped ends cancelled, which is no failure. */
        synchronized void check() throws IOException {
            if (failure != null) {
                throw new IOException(failure);
            }
        }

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
            if (result != Result.OK && result != Result.CANCEL) {
                String message = result.getType() != null ? result.getType().getMessage() : null;
                failure = message != null ? message : result.getType() != null ? result.getType().name() : result.name();
            }
        }

        /** The job is cancelled when this engine stopped before its last page. */
        @Override
        public synchronized boolean isCancelled() {
            return rendered && started < pages;
        }
    }

    /** A page of the job as the driver asks for it: bands of rows, in order. */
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
                throw new IllegalStateException(e);
            }
        }

        /** The pages come as rendered bitmaps only. */
        @Override
        public Picture renderPicture() {
            throw new UnsupportedOperationException("the page is rendered in strips");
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
            return new FilterOutputStream(output) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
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
            output.flush();
        }
    }
}
