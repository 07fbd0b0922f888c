/*
 * Sends print jobs to a remote print server rather than a local device. fillOptions turns the
 * server's printer description into paper, resolution, tray and duplex choices. buildJob gives the
 * sink a task that calls submitJob when it runs. submitJob registers the job to get a job id and
 * post address. For each run of the page runner, sendJob renders every page to JPEG through
 * writePage, stores them in one cache file and uploads it; submitJob then reports the request
 * offset. The nested factory builds this driver from one fixed printer description.
 */
package printer.raster2;

import printapi.PrinterService;
import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import print.session.PrinterQuery;
import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.InputTrayCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

public class BusinessPrinterDriver extends PrinterDriver {

    private static final byte[] data = new byte[]{
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    /**
     * Client details passed first to each PrinterService call here; printerInfo supplies the
     * server, token and printer id for those calls, plus the capability lists read by fillOptions.
     */
    private final PrinterService.ClientAppInfo options;
    private final PrinterService.PrinterInfo2 printerInfo;

    public BusinessPrinterDriver(DriverHost host, PrinterService.ClientAppInfo options, PrinterService.PrinterInfo2 printerInfo) {
        // The driver id and label are fixed, and the last argument is read from the printer
        // description, whereas the ESC and TSPL drivers pass true for both of the last two.
        super(host, "internal|||business", "Business printers driver", false, printerInfo.getStripes());
        this.options = options;
        this.printerInfo = printerInfo;
    }

    /**
     * Appends one page to the job file. The bitmap is first compressed to a separate temp file so
     * its byte count is known. Its bytes are then copied in 16 KB chunks onto fileOut, which stays
     * open across pages.
     */
    private void writePage(File externalCacheDir, Cipher c, FileOutputStream fileOut, List sizes, int i, Bitmap bitmap) throws IOException {
        File tempFile2 = new File(externalCacheDir, "printservice.tmp2");
        FileOutputStream fos = new FileOutputStream(tempFile2);
        // JPEG at quality 95. The second temp file is recreated and deleted for each page, so
        // pages have to be written one at a time.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        fos.close();
        FileInputStream fin = new FileInputStream(tempFile2);
        byte[] buf = new byte[16384];
        int size = 0;
        while (true) {
            int n = fin.read(buf);
            if (n != -1) {
                fileOut.write(buf, 0, n);
                size += n;
            } else {
                break;
            }
        }
        // Per-page sizes only feed the trailer that sendJob appends, so they are kept only when
        // preview is supported.
        if (supportsPreview) {
            sizes.add(size);
        }
        fin.close();
        tempFile2.delete();
    }

    /**
     * Builds and uploads one job file for a run of the page runner: every page from bitmapSource
     * as back-to-back JPEGs, an optional size trailer, then an upload to postAddress under jobid
     * with request.offset.
     */
    private void sendJob(final Context activity, Cipher c, String postAddress, String jobid, PrintRequest request, int blackColor, boolean reverse, BitmapSource bitmapSource) throws IOException {
        File externalCacheDir = activity.getExternalCacheDir();
        File tempFile = new File(externalCacheDir, "printservice.tmp");
        FileOutputStream fileOut = new FileOutputStream(tempFile);

        List sizes = new ArrayList();
        // writePage runs once per page, in the order the source provides them, and each call
        // appends to the same fileOut.
        bitmapSource.provide((i, bitmap) -> writePage(externalCacheDir, c, fileOut, sizes, i, bitmap));

        // Trailer layout: one 4-byte little-endian length per page, then the page count in the
        // same form, so the count fills the last four bytes and the lengths sit just before it.
        if (supportsPreview) {
            int size = sizes.size();
            for (int i = 0; i < size; i++) {
                int sz = (int) sizes.get(i);
                // Low byte first; a 70000-byte page (0x11170) is written as 0x70, 0x11, 0x01,
                // 0x00.
                fileOut.write((sz & 0xFF));
                fileOut.write((sz >> 8) & 0xFF);
                fileOut.write((sz >> 16) & 0xFF);
                fileOut.write((sz >> 24) & 0xFF);
            }
            fileOut.write((size & 0xFF));
            fileOut.write((size >> 8) & 0xFF);
            fileOut.write((size >> 16) & 0xFF);
            fileOut.write((size >> 24) & 0xFF);
        }
        fileOut.close();

        // Any upload failure, checked or not, is rethrown as IOException so it leaves by the same
        // path as the file writes.
        try {
            PrinterService.uploadFileBlocking(options, printerInfo.getServer(), printerInfo.getToken(), postAddress, jobid, blackColor, request.offset, tempFile);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Waits 800 ms before deleting the uploaded file; an interrupt only cuts the wait short.
        try {
            Thread.sleep(800);
        } catch (InterruptedException xe) {
        }
        tempFile.delete();
    }

    /**
     * Runs the job in three steps that must stay in order: register it for a job id and post
     * address, upload the pages through sendJob, then report request.offset for that job id. A
     * failure in the first or last step becomes an IOException and ends the sequence.
     */
    private void submitJob(MediaCapabilities mediaCapabilities, InputTrayCapabilities inputTrayCapabilities, ResolutionOption resolutionCapabilities, DuplexCapabilities duplexCapabilities, PrintRequest request, final Context activity, InputStream in, OutputStream out, PageRunner pageRunner) throws IOException {
        String jobid;
        String postAddress;
        try {
            // Custom sizes (extra true) send width and height as strings and others send null. The
            // 'default' tray becomes null, the resolution extra ('0', '1' or '2' from fillOptions)
            // is sent as is, and only 'DuplexNoTumble' turns duplex on.
            final PrinterService.JobPostResult r = PrinterService.submitPrintJobBlocking(options,
                    printerInfo.getServer(),
                    printerInfo.getToken(),
                    printerInfo.getId(),
                    mediaCapabilities.selected.name,
                    (Boolean) mediaCapabilities.selected.extra ? String.valueOf(mediaCapabilities.selected.width) : null,
                    (Boolean) mediaCapabilities.selected.extra ? String.valueOf(mediaCapabilities.selected.height) : null,
                    inputTrayCapabilities.selected.name.equals("default") ? null : inputTrayCapabilities.selected.name,
                    supportsPreview,
                    (String) resolutionCapabilities.selected.extra,
                    duplexCapabilities.selected.name.equals("DuplexNoTumble"),
                    request.pageWidth,
                    request.reverse,
                    false);
            // A non-null error string from the server fails the job before any page is rendered.
            if (r.getError() != null) {
                throw new Exception(r.getError());
            }
            jobid = r.getJobId();
            postAddress = r.getPostAddress();
        } catch (Exception e) {
            throw new IOException(e);
        }

        // pages are uploaded without encryption
        pageRunner.run((blackColor, reverse, bitmapSource) -> sendJob(activity, null, postAddress, jobid, request, blackColor, reverse, bitmapSource));

        try {
            final PrinterService.JobStatus s = PrinterService.updateJobBlocking(options,
                    printerInfo.getServer(),
                    printerInfo.getToken(),
                    jobid,
                    request.offset);
            // A non-null status is treated as a failure message, so a successful update must
            // return no status.
            if (s.getStatus() != null) {
                throw new Exception(s.getStatus());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink capabilitiesSink) {
        List<MediaCapabilities.PaperSize> mediaSizes = new ArrayList<>();
        // With no formats from the server, a built-in list in points is used (letter is 612 by
        // 792), none marked custom, with 'a4' as the default.
        if (printerInfo.getPaperFormats().isEmpty()) {
            mediaSizes.add(new MediaCapabilities.PaperSize("photo4x6", 288, 432, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("l", 252, 360, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("letter", 612, 792, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("a4", 595, 842, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("legal", 612, 1008, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("a3", 842, 1190, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("ledger", 792, 1224, 0, 0, 0, 0, Boolean.FALSE));
            mediaSizes.add(new MediaCapabilities.PaperSize("b4", 729, 1033, 0, 0, 0, 0, Boolean.FALSE));
        } else {
            for (PrinterService.PrinterInfo2.PaperFormat paperFormat : (List<PrinterService.PrinterInfo2.PaperFormat>) printerInfo.getPaperFormats()) {
                mediaSizes.add(new MediaCapabilities.PaperSize(paperFormat.getId(),
                        paperFormat.getName(),
                        paperFormat.getWidth(),
                        paperFormat.getHeight(),
                        paperFormat.getAreaX(),
                        paperFormat.getAreaY(),
                        paperFormat.getAreaWidth(),
                        paperFormat.getAreaHeight(),
                        paperFormat.getCustom()));
            }
        }
        capabilitiesSink.add(new MediaCapabilities(printerInfo.getPaperFormats().isEmpty() ? "a4" : printerInfo.getDefaultPaperFormat(), mediaSizes.toArray(new MediaCapabilities.PaperSize[0])));

        List<ResolutionOption.Resolution> resolutions = new ArrayList<>();
        // All modes are 200 dpi. The extra string is what submitJob sends as the resolution value,
        // and gray and colour are offered only for colour printers.
        resolutions.add(new ResolutionOption.Resolution("default", 200, 200, "0"));
        if (printerInfo.getColor()) {
            resolutions.add(new ResolutionOption.Resolution("gray", 200, 200, "1"));
            resolutions.add(new ResolutionOption.Resolution("color", 200, 200, "2"));
        }
        capabilitiesSink.add(new ResolutionOption("default", resolutions.toArray(new ResolutionOption.Resolution[0])));

        List<InputTrayCapabilities.InputTrayOption> bins = new ArrayList<>();
        // An empty bin list yields a single 'default' tray, which submitJob sends as null.
        if (printerInfo.getBins().isEmpty()) {
            bins.add(new InputTrayCapabilities.InputTrayOption("default"));
        } else {
            for (PrinterService.PrinterInfo2.Bin bin : (List<PrinterService.PrinterInfo2.Bin>) printerInfo.getBins()) {
                bins.add(new InputTrayCapabilities.InputTrayOption(bin.getId(), bin.getName()));
            }
        }
        capabilitiesSink.add(new InputTrayCapabilities(printerInfo.getBins().isEmpty() ? "default" : printerInfo.getDefaultBin(), bins.toArray(new InputTrayCapabilities.InputTrayOption[0])));

        List<DuplexCapabilities.DuplexOption> duplexes = new ArrayList<>();
        // 'None' is always offered and is the default. 'DuplexNoTumble' is added for duplex
        // printers and is the only value submitJob maps to duplex on.
        duplexes.add(new DuplexCapabilities.DuplexOption("None", false));
        if (printerInfo.getDuplex()) {
            duplexes.add(new DuplexCapabilities.DuplexOption("DuplexNoTumble", false));
        }
        capabilitiesSink.add(new DuplexCapabilities("None", duplexes.toArray(new DuplexCapabilities.DuplexOption[0])));

    }

    /**
     * Reads the chosen settings now and defers the network work: the task passed to the sink calls
     * submitJob only when the sink runs it.
     */
    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest request, JobSink sink) {
        MediaCapabilities mediaCapabilities = request.settings.get(MediaCapabilities.class);
        ResolutionOption resolutionCapabilities = request.settings.get(ResolutionOption.class);
        DuplexCapabilities duplexCapabilities = request.settings.get(DuplexCapabilities.class);
        InputTrayCapabilities inputTrayCapabilities = request.settings.get(InputTrayCapabilities.class);
        sink.accept(null, (in, out, pageRunner) -> submitJob(mediaCapabilities, inputTrayCapabilities, resolutionCapabilities, duplexCapabilities, request, context, in, out, pageRunner));
    }

    /**
     * Host that makes this driver for one fixed printer description. It lists and matches no
     * devices, so the driver is reached only through createDriver.
     */
    public static class BusinessDriverFactory extends DriverHost {
        private final PrinterService.PrinterInfo2 printerInfo;
        private final PrinterService.ClientAppInfo options;

        public BusinessDriverFactory(PrinterService.ClientAppInfo options, PrinterService.PrinterInfo2 printerInfo) {
            super("fake");
            this.options = options;
            this.printerInfo = printerInfo;
        }

        @Override
        public List listDevices(Context context) {
            return Collections.EMPTY_LIST;
        }

        /**
         * The id and name are ignored; each call returns a new driver over the stored options and
         * printer description.
         */
        @Override
        public PrinterDriver createDriver(String id, String name) {
            return new BusinessPrinterDriver(this, options, printerInfo);
        }

        @Override
        public List matchDevices(Context context, PrinterQuery q) {
            return Collections.EMPTY_LIST;
        }
    }
}
