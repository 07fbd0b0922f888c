package printer.raster2;

import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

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

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Runs a driver of the older print stack (core.driver.Driver*) as the printer language of a
 * back-end of this engine. The older driver's paper, printout mode and duplex options become the
 * back-end's options (each value keeps the older value as its extra), the values chosen for a job
 * are set back on the older driver, and its checkPrintAllowed writes the job into the job's output
 * stream. It runs on a thread of its own and draws each page from the bitmap this engine rendered
 * for it, one page at a time.
 */
final class OlderDriverJob {
    /** Makes the older driver: its constructor's (pid, printer name, transport, context). */
    interface Factory {
        Driver create(String pid, String printerName, Transport transport, Context context);
    }

    /** The dots per inch (across, down) of a printout mode whose own resolution is blank. */
    interface ModeResolution {
        int[] of(PrintoutMode mode);
    }

    private OlderDriverJob() {
    }

    /**
     * The older driver for a model. Its constructor reads the older stack's settings (the vendor
     * for the default paper), which need the context a PrintersManager keeps.
     */
    static Driver create(Context context, Factory factory, String pid, String printerName) {
        if (PrintersManager.context == null) {
            PrintersManager.context = context.getApplicationContext();
        }
        return factory.create(pid, printerName, null, context);
    }

    /** Adds the older driver's paper, printout mode and duplex options, in this engine's form. */
    static void addOptions(Driver driver, CapabilitiesSink sink, ModeResolution modeResolution) {
        PrinterOption papers = driver.getCurrentPrinterContext().getOption("paper");
        if (papers != null) {
            List<MediaCapabilities.PaperSize> sizes = new ArrayList<>();
            for (OptionValue value : papers.getValuesList()) {
                Paper paper = (Paper) value;
                Rect area = paper.printArea;
                sizes.add(new MediaCapabilities.PaperSize(paper.getId(), paper.getDisplayName(), paper.width, paper.height,
                        area.left, area.top, paper.width - area.right, paper.height - area.bottom, paper));
            }
            sink.add(new MediaCapabilities(idOf(papers), sizes.toArray(new MediaCapabilities.PaperSize[0])));
        }
        PrinterOption modes = driver.getCurrentPrinterContext().getOption("printoutmode");
        if (modes != null) {
            List<ResolutionOption.Resolution> resolutions = new ArrayList<>();
            for (OptionValue value : modes.getValuesList()) {
                PrintoutMode mode = (PrintoutMode) value;
                int[] dpi = parseResolution(mode.resolution);
                if (dpi == null) {
                    dpi = modeResolution.of(mode);
                }
                resolutions.add(new ResolutionOption.Resolution(mode.getId(), mode.getDisplayName(), dpi[0], dpi[1], mode));
            }
            sink.add(new ResolutionOption(idOf(modes), resolutions.toArray(new ResolutionOption.Resolution[0])));
        }
        PrinterOption duplexModes = driver.getCurrentPrinterContext().getOption("duplexmode");
        if (duplexModes != null) {
            List<DuplexCapabilities.DuplexOption> sides = new ArrayList<>();
            for (OptionValue value : duplexModes.getValuesList()) {
                DuplexMode mode = (DuplexMode) value;
                sides.add(new DuplexCapabilities.DuplexOption(mode.getId(), mode.getDisplayName(), mode.isBackSideRotated(), mode));
            }
            sink.add(new DuplexCapabilities(idOf(duplexModes), sides.toArray(new DuplexCapabilities.DuplexOption[0])));
        }
    }

    private static String idOf(PrinterOption option) {
        return option.getCurrentValue() != null ? option.getCurrentValue().getId() : "";
    }

    /** "HxV" or one number for both, as the older PrinterContext reads it; null when blank or bad. */
    private static int[] parseResolution(String resolution) {
        if (resolution == null) {
            return null;
        }
        int x = resolution.indexOf("x");
        try {
            return x >= 0
                    ? new int[]{Integer.parseInt(resolution.substring(0, x)), Integer.parseInt(resolution.substring(x + 1))}
                    : new int[]{Integer.parseInt(resolution), Integer.parseInt(resolution)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets the job's chosen values on the older driver that made the options. The printout mode
     * gets the chosen resolution written out, as the older context reads it.
     */
    static void select(Driver driver, CapabilitiesSink settings) throws Exception {
        MediaCapabilities media = settings.get(MediaCapabilities.class);
        if (media != null && media.selected != null) {
            driver.getCurrentPrinterContext().getOption("paper").setValue((Paper) media.selected.extra, true);
        }
        ResolutionOption resolution = settings.get(ResolutionOption.class);
        if (resolution != null && resolution.selected != null) {
            PrintoutMode mode = (PrintoutMode) resolution.selected.extra;
            mode.resolution = resolution.selected.horizontalDpi + "x" + resolution.selected.verticalDpi;
            driver.getCurrentPrinterContext().getOption("printoutmode").setValue(mode, true);
        }
        DuplexCapabilities duplex = settings.get(DuplexCapabilities.class);
        if (duplex != null && duplex.selected != null) {
            driver.getCurrentPrinterContext().getOption("duplexmode").setValue((DuplexMode) duplex.selected.value, true);
        }
    }

    /**
     * Prints the job: the older driver writes into {@code out} while this engine renders the
     * pages (the request's page count, copies included) through {@code runner}. Throws when the
     * older driver ends the job with an error.
     */
    static void print(Driver driver, PrinterDriver.PrintRequest request, OutputStream out, PrinterDriver.PageRunner runner) throws IOException {
        MediaCapabilities.PaperSize paper = request.settings.get(MediaCapabilities.class).selected;
        ResolutionOption.Resolution resolution = request.settings.get(ResolutionOption.class).selected;
        int paperHeight = request.pageHeight > 0 ? request.pageHeight : paper.height;
        // The printable area in printer pixels, as this engine renders it
        Rect area = new Rect(UnitConverter.pointsToPixels(paper.marginLeft, resolution.horizontalDpi),
                UnitConverter.pointsToPixels(paper.marginTop, resolution.verticalDpi),
                UnitConverter.pointsToPixels(paper.width - paper.marginRight, resolution.horizontalDpi),
                UnitConverter.pointsToPixels(paperHeight - paper.marginBottom, resolution.verticalDpi));
        Handoff pages = new Handoff(request.offset);
        Vector<PageRenderer> renderers = new Vector<>();
        for (int i = 0; i < request.offset; i++) {
            renderers.add(new HandedPage(pages, i, area, paper.width, paperHeight, resolution));
        }
        driver.setTransport(new JobTransport(out));
        Result[] result = {null};
        Throwable[] failure = {null};
        JobMonitor monitor = new JobMonitor() {
            @Override public void start() {}
            @Override public void startPage(int page) {}
            @Override public void setPageProgress(int page, int progress) {}
            @Override public void startSending() {}
            @Override public void finishSending() {}
            @Override public void finish(Result r, int count, int printed) { result[0] = r; }
            @Override public boolean isCancelled() { return pages.endedEarly(); }
        };
        Thread encoder = new Thread(() -> {
            try {
                // The older driver prints the copies it is told; this engine's pages already hold them
                driver.checkPrintAllowed(renderers, 1, monitor);
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                pages.finish();
            }
        }, "older-driver-job");
        encoder.start();
        try {
            int[] index = {0};
            runner.run((page, last, source) -> {
                Bitmap[] whole = {null};
                source.provide((y, strip) -> {
                    if (whole[0] == null) {
                        whole[0] = Bitmap.createBitmap(strip.getWidth(), area.height(), Bitmap.Config.ARGB_8888);
                        whole[0].eraseColor(Color.WHITE);
                    }
                    new Canvas(whole[0]).drawBitmap(strip, 0, y - area.top, null);
                });
                if (whole[0] != null) {
                    pages.put(index[0]++, whole[0]);
                }
            });
        } finally {
            pages.end();
            try {
                encoder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        if (failure[0] != null) {
            throw new IOException(failure[0]);
        }
        if (result[0] != null && result[0] != Result.OK && result[0] != Result.CANCEL) {
            String message = result[0].getType() != null ? result[0].getType().getMessage() : null;
            throw new IOException(message != null ? message : result[0].name());
        }
    }

    /**
     * Passes the pages from this engine's thread to the older driver's: a page is handed over when
     * the driver asks for it and kept until it asks for the next one or ends.
     */
    private static final class Handoff {
        private final int count;
        private int wanted;
        private int delivered = -1;
        private Bitmap bitmap;
        private boolean ended;
        private boolean done;

        Handoff(int count) {
            this.count = count;
        }

        synchronized Bitmap get(int page) {
            if (page > wanted) {
                wanted = page;
                notifyAll();
            }
            while (delivered < page && !ended) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            if (delivered != page) {
                throw new IllegalStateException("Page " + (page + 1) + " was not rendered");
            }
            return bitmap;
        }

        synchronized void put(int page, Bitmap rendered) throws InterruptedException {
            while (wanted < page && !done) {
                wait();
            }
            if (!done) {
                bitmap = rendered;
                delivered = page;
                notifyAll();
                while (wanted <= page && !done) {
                    wait();
                }
            }
            rendered.recycle();
        }

        /** This engine rendered its last page. */
        synchronized void end() {
            ended = true;
            notifyAll();
        }

        /** The older driver finished. */
        synchronized void finish() {
            done = true;
            notifyAll();
        }

        /** This engine stopped before its last page: the job was cancelled. */
        synchronized boolean endedEarly() {
            return ended && delivered < count - 1;
        }
    }

    /** One page for the older driver, drawn from the bitmap of its printable area. */
    private static final class HandedPage extends PageRenderer {
        private final Handoff pages;
        private final int index;
        private final Rect area;
        private final int width;
        private final int height;
        private final ResolutionOption.Resolution resolution;

        HandedPage(Handoff pages, int index, Rect area, int width, int height, ResolutionOption.Resolution resolution) {
            this.pages = pages;
            this.index = index;
            this.area = area;
            this.width = width;
            this.height = height;
            this.resolution = resolution;
        }

        @Override
        public Bitmap renderFragment(Rect clip) {
            Bitmap page = pages.get(index);
            Bitmap fragment = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
            fragment.eraseColor(Color.WHITE);
            new Canvas(fragment).drawBitmap(page, area.left - clip.left, area.top - clip.top, null);
            return fragment;
        }

        @Override
        public Picture renderPicture() {
            Bitmap page = pages.get(index);
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(width, height);
            float x = 72f / resolution.horizontalDpi;
            float y = 72f / resolution.verticalDpi;
            canvas.drawBitmap(page, null, new RectF(area.left * x, area.top * y, area.left * x + page.getWidth() * x,
                    area.top * y + page.getHeight() * y), null);
            picture.endRecording();
            return picture;
        }
    }

    /** Gives the older driver the job's output stream; the connection is this engine's. */
    private static final class JobTransport extends Transport {
        private final OutputStream out;

        JobTransport(OutputStream job) {
            super("", "");
            out = new OutputStream() {
                @Override public void write(int b) throws IOException { job.write(b); }
                @Override public void write(byte[] b, int off, int len) throws IOException { job.write(b, off, len); }
                @Override public void flush() throws IOException { job.flush(); }
                @Override public void close() throws IOException { job.flush(); }
            };
        }

        @Override
        public OutputStream openOutputStream(boolean fast) {
            return out;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() throws IOException {
            out.flush();
        }
    }
}
