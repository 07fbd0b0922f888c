/*
 * Describes a remote printer from a PrinterClient.PrinterInfo2 record and sends jobs to the host
 * at that record's base URL. fillOptions turns the record into paper, resolution, tray and duplex
 * choices, and uses built-in lists when the record has no paper formats or bins. buildJob reads
 * the chosen settings and registers the job with PrinterClient.printDocument to get an id. For
 * each batch of pages it calls submitJob, which streams the pages as JPEGs into a cache file
 * through writeBitmap and then uploads that file under the same id. FakeDriverFactory wraps one
 * fixed record and returns this driver.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.InputTrayCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import print.discovery.PrinterClient;
import print.session.PrinterQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintHandClientDriver extends PrinterDriver {

    /**
     * Supplies paper formats, bins, color and duplex flags, the host and the printer id;
     * buildJob's parameter of the same name shadows it, so the job code reaches it through
     * this.config.
     */
    private final PrinterClient.PrinterInfo2 config;

    @Override
    protected void fillOptions(Context context, CapabilitiesSink settings) {

        ArrayList<MediaCapabilities.PaperSize> medias = new ArrayList<>();
        // With no reported formats, a fixed list in points is used, e.g. photo4x6 is 288x432, that
        // is 4x6 inches at 72 points each, and the default becomes "a4" below.
        if (config.getPaperFormats().isEmpty()) {
            medias.add(new MediaCapabilities.PaperSize("photo4x6", 288, 432, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("l", 252, 360, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("letter", 612, 792, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("a4", 595, 842, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("legal", 612, 1008, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("a3", 842, 1190, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("ledger", 792, 1224, 0, 0, 0, 0));
            medias.add(new MediaCapabilities.PaperSize("b4", 729, 1033, 0, 0, 0, 0));
        } else {
            for (PrinterClient.PrinterInfo2.PaperFormat pf : config.getPaperFormats())
                medias.add(new MediaCapabilities.PaperSize(pf.getId(), pf.getName(), pf.getWidth(), pf.getHeight(), pf.getMarginLeft(), pf.getMarginTop(), pf.getMarginRight(), pf.getMarginBottom(), pf.getCustom()));
        }
        settings.add(new MediaCapabilities(config.getPaperFormats().isEmpty() ? "a4" : config.getDefaultPaperFormat(), medias.toArray(new MediaCapabilities.PaperSize[0])));

        ArrayList<ResolutionOption.Resolution> resolutions = new ArrayList<>();
        // Every entry is 200x200; only the extra string differs, "0", "1" or "2", and buildJob
        // passes it to printDocument as the mode. Gray and color are offered only when the record
        // reports color.
        resolutions.add(new ResolutionOption.Resolution("default", 200, 200, "0"));
        if (config.getColor()) {
            resolutions.add(new ResolutionOption.Resolution("gray", 200, 200, "1"));
            resolutions.add(new ResolutionOption.Resolution("color", 200, 200, "2"));
        }
        settings.add(new ResolutionOption("default", resolutions.toArray(new ResolutionOption.Resolution[0])));

        ArrayList<InputTrayCapabilities.InputTrayOption> trays = new ArrayList<>();
        // A lone "default" tray stands for no bin choice; buildJob sends it as a null tray.
        if (config.getBins().isEmpty()) {
            trays.add(new InputTrayCapabilities.InputTrayOption("default"));
        } else {
            for (PrinterClient.PrinterInfo2.PrinterBin bin : config.getBins())
                trays.add(new InputTrayCapabilities.InputTrayOption(bin.getId(), bin.getName()));
        }
        settings.add(new InputTrayCapabilities(config.getBins().isEmpty() ? "default" : config.getDefaultBin(), trays.toArray(new InputTrayCapabilities.InputTrayOption[0])));

        ArrayList<DuplexCapabilities.DuplexOption> duplex = new ArrayList<>();
        // Only "DuplexNoTumble" is turned into "1" in the request; "None" sends "0".
        duplex.add(new DuplexCapabilities.DuplexOption("None", false));
        if (config.getDuplex())
            duplex.add(new DuplexCapabilities.DuplexOption("DuplexNoTumble", false));
        settings.add(new DuplexCapabilities("None", duplex.toArray(new DuplexCapabilities.DuplexOption[0])));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest config, JobSink jobSink) {

        MediaCapabilities media = config.settings.get(MediaCapabilities.class);
        ResolutionOption resolution = config.settings.get(ResolutionOption.class);
        DuplexCapabilities duplex = config.settings.get(DuplexCapabilities.class);
        InputTrayCapabilities inputTray = config.settings.get(InputTrayCapabilities.class);

        // The id from printDocument is shared by every page batch this job submits. Width and
        // height are sent only for a size whose extra is Boolean TRUE, i.e. a custom size;
        // otherwise they go as null.
        jobSink.accept(null, (header, footer, pageRunner) -> {
            String id;
            try {
                id = PrinterClient.printDocument(this.config.getHost().getBaseUrl(), this.config.getId(), media.selected.name,
                        Boolean.TRUE.equals(media.selected.extra) ? String.valueOf(media.selected.width) : null, Boolean.TRUE.equals(media.selected.extra) ? String.valueOf(media.selected.height) : null, inputTray.selected.name.equals("default") ? null : inputTray.selected.name, supportsPreview, (String) resolution.selected.extra, duplex.selected.name.equals("DuplexNoTumble") ? "1" : "0", config.pageWidth, config.reverse);
            } catch (Exception e) {
                // Any failure to register the job is rethrown as IOException, so no pages are
                // written.
                throw new IOException(e);
            }
            // Each page run hands its count, side flag and bitmap source to submitJob, which
            // uploads that run as one file.
            pageRunner.run((pageCount, alternateSide, bitmapSource) -> submitJob(context, id, config, pageCount, alternateSide, bitmapSource));
        });
    }

    /**
     * pageList is filled by writeBitmap with one JPEG byte length per page, in page order, and is
     * read only when supportsPreview is set.
     */
    private void submitJob(Context context, String id, PrintRequest config, int pages, boolean alternateSide, BitmapSource bitmapSource) throws IOException {
        File cd = context.getExternalCacheDir();
        File outFile = new File(cd, "printservice.tmp");
        FileOutputStream fileWriter = new FileOutputStream(outFile);
        List<Integer> pageList = new ArrayList<>();
        bitmapSource.provide((page, preview) -> writeBitmap(cd, pageList, fileWriter, page, preview));
        if (supportsPreview) {
            // trailer: byte size of each page, then the page count, each as 32-bit little-endian
            int pl = pageList.size();
            for (int i = 0; i < pl; i++) {
                int ps = pageList.get(i);
                // Low byte first, e.g. a page of 70000 bytes (0x00011170) is written as 0x70,
                // 0x11, 0x01, 0x00.
                fileWriter.write(ps & 0xFF);
                fileWriter.write((ps >> 8) & 0xFF);
                fileWriter.write((ps >> 16) & 0xFF);
                fileWriter.write((ps >> 24) & 0xFF);
            }
            fileWriter.write(pl & 0xFF);
            fileWriter.write((pl >> 8) & 0xFF);
            fileWriter.write((pl >> 16) & 0xFF);
            fileWriter.write((pl >> 24) & 0xFF);
        }
        // Closed before the upload so every page and trailer byte is in the file the upload reads.
        fileWriter.close();
        try {
            // Passes the page count and the request's offset with the file; failures come back as
            // IOException and leave the file in place.
            PrinterClient.uploadPageBlocking(this.config.getHost().getBaseUrl(), id, pages, config.offset, outFile);
        } catch (Exception e) {
            throw new IOException(e);
        }
        try {
            // Waits 800 ms after the upload before deleting the file; an interrupt just ends the
            // wait early.
            Thread.sleep(800);
        } catch (InterruptedException e) {
        }
        outFile.delete();
    }

    /**
     * preview is the shared job stream and previewBitmap the page image, both at JPEG quality 95.
     * With supportsPreview the page is first compressed to its own file so its length can be
     * recorded, then copied into the job stream in 4096-byte chunks; without it the page is
     * compressed straight into the stream and no length is kept.
     */
    private void writeBitmap(File tmpDir, List<Integer> pageList, FileOutputStream preview, int page, Bitmap previewBitmap) throws IOException {
        if (supportsPreview) {
            File pageFile = new File(tmpDir, "printservice2.tmp");
            FileOutputStream fileWriter = new FileOutputStream(pageFile);
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileWriter);
            fileWriter.close();
            pageList.add((int) pageFile.length());
            FileInputStream fileReader = new FileInputStream(pageFile);
            byte[] buf = new byte[4096];
            int count;
            while ((count = fileReader.read(buf)) != -1) {
                preview.write(buf, 0, count);
            }
            fileReader.close();
            pageFile.delete();
        } else {
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 95, preview);
        }
    }


    /**
     * Host named "fake" that lists and matches no devices; createDriver ignores the requested id
     * and name and always builds a driver for the record given here.
     */
    public static class FakeDriverFactory extends DriverHost {
        private final PrinterClient.PrinterInfo2 config;

        public FakeDriverFactory(PrinterClient.PrinterInfo2 config) {
            super("fake");
            this.config = config;
        }

        @Override
        public List listDevices(Context context) {
            return Collections.emptyList();
        }

        @Override
        public PrinterDriver createDriver(String printerId, String name) {
            return new PrintHandClientDriver(this, config);
        }

        @Override
        public List matchDevices(Context context, PrinterQuery printerQuery) {
            return Collections.emptyList();
        }
    }

    /**
     * Registers under a fixed driver id and display name, passing the record's stripe count to
     * PrinterDriver.
     */
    public PrintHandClientDriver(DriverHost factory, PrinterClient.PrinterInfo2 config) {
        super(factory, "internal|||phClient", "PrintHand client driver", false, config.getStripes());
        this.config = config;
    }

}
