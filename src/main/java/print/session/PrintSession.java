/*
 * Holds one discovered printer's state: its connection type, identifiers, the transports it can
 * use, the chosen connection, the capability source, and remembered option choices. Loading
 * settings and printing both run as tasks on one shared background thread. A print runs as a chain
 * of nested callbacks: executeJob picks out paper, resolution and duplex, the preview source calls
 * prepareTiling, the render source calls startPrintStream, the connection calls streamTiles, the
 * job processor calls renderTiles, and each page ends in renderStrip. Exceptions and counters
 * cross these callbacks in one-element arrays and are read back after each callback returns.
 * initialize, or setPrinterInfo plus selectConnection, must run before printing, because
 * printerInfo and connection are used there without null checks.
 */
package print.session;

import kotlin.Pair;

import app.printing.PrintJobFilter;
import app.printing.ErrorCallback;
import app.printing.PreviewSource;
import app.printing.PrintPreferences;
import app.printing.PrintResult;
import app.printing.PrinterSettings;
import app.printing.UnitConverter;

import options.ColorModeList;
import options.DuplexAttributes;
import options.AttributeSet2;
import options.InputTrayCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;
import options.DuplexCapabilities;

import connection.NetworkConnection;
import connection.UsbConnection;
import connection.ProgressReportingConnection;
import connection.Connection;
import connection.IppConnection;
import connection.ReusableConnection;
import connection.StreamingConnection;

import app.printer.PrinterStorage;

import app.render.RenderSource;
import app.render.ConnectionData;
import app.render.NetworkData;
import app.render.UsbData;
import app.render.BluetoothData;
import app.render.IppData;
import app.render.PrintConfig;

import app.analytics.AnalyticsLogger;
import app.analytics.AnalyticsLogger.PrintJob2;
import app.analytics.AnalyticsLogger.PrintJob2.PrintOptions;
import app.analytics.AnalyticsLogger.PrintJob2.PrinterInfo2;

import D1.PrinterProtocol;

import y1.ConnectionParams;

import L1.ListUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import x1.AttributeHelper;

public class PrintSession {
    /**
     * Static, so every session shares it. With one core thread, one maximum thread and an
     * unbounded queue, tasks from all sessions run one at a time in submission order, and the
     * keep-alive never applies because no thread beyond the core is ever created.
     */
    private static final Executor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
    /**
     * Printer capability values added by initialize; createPrintConfig reads the keys "pdl",
     * "usb_CMD", "Color", "URF", "portName" and "portSettings".
     */
    private final HashMap options = new HashMap();
    /**
     * Transports added by initialize; selectConnection only accepts a connection found in this
     * list.
     */
    private final ArrayList connections = new ArrayList();
    public final int connectionType;
    private final PrintPreferences featureFlags;
    /**
     * An unmodifiable view without a copy, so later changes by the caller to the given set still
     * show here; equals matches sessions on any shared identifier.
     */
    public final Set identifiers;
    private final JobListener listener;
    private final PrinterSettings debugOptions;
    public final String serialNumber;
    public final String hostName;
    public final String displayName;
    /**
     * Stays null until initialize or setPrinterInfo runs; isReady reports false while it is null.
     */
    private RenderSource printerInfo = null;
    private Connection connection = null;
    private String jobName = null;
    private String userName = null;
    private String make = null;
    private String model = null;
    private final ErrorCallback printerConnector;
    /**
     * Maps the key AttributeHelper.getKey gives for a setting to the name of the value last chosen
     * for it; deliverAttributes uses it to preselect values.
     */
    private final Map cachedAttributes = new HashMap();
    /**
     * storeAttributes can only turn this on; only setSortRequired turns it off again.
     */
    private boolean sortRequired = false;
    /**
     * Name of the connection to prefer; initialize selects the connection with this name when one
     * is present.
     */
    private String preferredConnection = null;

    /**
     * Callback interface for print job state changes.
     */
    public interface JobListener {
        /**
         * Called when job state changes.
         * @param session The updated session
         */
        public abstract void onJobChanged(PrintSession session);
    }

    /**
     * Creates a print session for a discovered printer.
     *
     * @param connectionType Connection type constant
     * @param identifiers Identifiers used to match sessions
     * @param serialNumber Printer serial number
     * @param hostName Printer host name
     * @param displayName Display name for UI
     * @param debugOptions Printer settings
     * @param featureFlags Print preferences
     * @param printerConnector Callback passed on to page rendering
     * @param listener Callback for state changes
     */
    public PrintSession(int connectionType, Set identifiers, String serialNumber, String hostName, String displayName, PrinterSettings debugOptions, PrintPreferences featureFlags, ErrorCallback printerConnector, JobListener listener) {
        this.connectionType = connectionType;
        // Wrapping blocks changes through this session's public field, but it does not guard
        // against changes made by the caller.
        this.identifiers = Collections.unmodifiableSet(identifiers);
        this.serialNumber = serialNumber;
        this.hostName = hostName;
        this.displayName = displayName;
        this.debugOptions = debugOptions;
        this.featureFlags = featureFlags;
        this.printerConnector = printerConnector;
        this.listener = listener;
    }

    /**
     * Loads available print settings and selects the cached value of each where present.
     */
    private void deliverAttributes(Context context, Consumer consumer) {
        // Each pair holds a setting's available values and its default selection.
        List pages = printerInfo.loadPages(context);
        List highlighted = new ArrayList();
        for (Pair pair : (List<Pair>) pages) {
            List values = (List) pair.getFirst();
            AttributeSet2.Attribute selected = (AttributeSet2.Attribute) pair.getSecond();
            // The key comes from the default selection, so the lookup finds the value last stored
            // for the same setting.
            String cached = (String) cachedAttributes.get(AttributeHelper.getKey(selected));
            // Example: cached "A4" with values [Letter, A4] selects A4. If the cached name matches
            // no value, or nothing is cached, the default stays selected.
            if (cached != null) {
                for (AttributeSet2.Attribute value : (List<AttributeSet2.Attribute>) values) {
                    if (value.name.equals(cached)) {
                        selected = value;
                        break;
                    }
                }
            }
            highlighted.add(new Pair(values, selected));
        }
        if (sortRequired) {
            // Sorting runs on the list that already holds the cached selections, so the choices
            // made above survive it.
            AttributeHelper.sortValues(highlighted, true);
        }
        // The group is looked up in the loaded pages but applied to the rebuilt list, whose pairs
        // keep the same order.
        Object group = ListUtils.findGroup(pages);
        if (group != null) {
            ListUtils.applyGroup(highlighted, group);
        }
        // The consumer runs on the shared executor thread, not on the thread that called
        // loadAttributesAsync.
        consumer.accept(highlighted);
    }

    /**
     * Renders a page in horizontal strips and passes each strip to the consumer;
     * halves the strip height and retries when memory runs out.
     */
    private void renderStrip(int startY, int endY, int[] stripHeight, int tile, boolean enabled, boolean downscale, PreviewSource.BitmapSource gen, int width, int height, boolean hotfix, PrintJobFilter filter, RenderSource.StripeConsumer consumer) throws IOException {
        // startY advances strip by strip, so the page's first row is kept to mirror strip
        // positions for a rotated back side.
        int pageTop = startY;
        // stripHeight is a one-element array shared by every page of the job, so a height halved
        // after running out of memory stays halved for later strips and pages.
        while (startY < endY) {
            Bitmap strip;
            // Clamps the last strip to the page bottom; a 3000-row page with 1024-row strips gives
            // strips of 1024, 1024 and 952 rows.
            int stripEnd = Math.min(stripHeight[0] + startY, endY);
            try {
                // Odd tile indexes are back sides. When duplex and back-side rotation are both on,
                // the strip is taken from the mirrored band of the page and turned 180 degrees.
                // Example: pageTop 100, endY 3100, first strip 100..1124 renders source rows
                // 2076..3100, the bottom of the page, which after rotation becomes the top strip.
                if (tile % 2 == 1 && enabled && downscale) {
                    Bitmap base = gen.createBitmap(width, pageTop + endY - stripEnd, height, pageTop + endY - startY);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180.0f);
                    strip = Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), matrix, true);
                } else {
                    // The bitmap source takes left, top, right and bottom bounds, the form the
                    // blank renderer also uses; the horizontal bounds arrive here as width and
                    // height.
                    strip = gen.createBitmap(width, startY, height, stripEnd);
                }
                // When this debug option is on, ten red vertical lines are drawn at equal steps. A
                // 1100-pixel-wide strip gets a step of 100, lines at x = 100 to 1000, and a stroke
                // width of 27.5.
                if (debugOptions.isBluetoothEnabled()) {
                    Canvas canvas = new Canvas(strip);
                    int step = strip.getWidth() / 11;
                    float[] points = new float[40];
                    for (int i = 0; i < 10; i++) {
                        int offset = i * 4;
                        float x = step * (i + 1);
                        points[offset] = x;
                        points[offset + 1] = 0.0f;
                        points[offset + 2] = x;
                        points[offset + 3] = strip.getHeight();
                    }
                    Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(strip.getWidth() / 40.0f);
                    canvas.drawLines(points, paint);
                }
                // The offset passed is startY even for a rotated strip, so the consumer places
                // strips in output order.
                consumer.accept(startY, strip);
            } catch (OutOfMemoryError e) {
                PrinterStorage.collectGarbage();
                stripHeight[0] = stripHeight[0] / 2;
                if (stripHeight[0] < 4 || !printerInfo.isCacheable()) {
                    throw new IOException("Error: Out of memory. Paper size is too large");
                }
                continue;
            }
            // The strip is recycled once accept returns, so a consumer must not hold onto the
            // bitmap.
            strip.recycle();
            // Progress is measured against endY, not against the height from pageTop. Example:
            // stripEnd 1124 with endY 3100 gives 36. The final strip reaches 100 and is not
            // reported here.
            int progress = (stripEnd * 100) / endY;
            if (hotfix && progress < 100) {
                // A progress report; the boolean result is ignored here, while renderTiles treats
                // the same call with progress 0 as a cancel check.
                filter.matches(tile, progress, null, null);
            }
            startY = stripEnd;
        }
    }

    /**
     * Hands one page to the processor and stores an IOException in the given array instead of throwing it.
     */
    private void scheduleRenderStrip(RenderSource.PageProcessor processor, int copyIndex, int pageCount, int pageIndex, int top, int bottom, int[] stripHeight, boolean duplex, boolean rotateBackSide, int left, int right, boolean reportProgress, PrintJobFilter printJobFilter, IOException[] errors, boolean pageFlag, PreviewSource.BitmapSource bitmapSource) {
        try {
            // Pages are numbered across copies: with 4 padded pages per copy, copy 1 page 2 is
            // number 6. The processor's callback cannot throw past onPage, so the IOException is
            // kept in errors and renderTiles rethrows it.
            processor.process(pageIndex + (copyIndex * pageCount), pageFlag, consumer -> renderStrip(top, bottom, stripHeight, pageIndex, duplex, rotateBackSide, bitmapSource, left, right, reportProgress, printJobFilter, consumer));
        } catch (IOException e) {
            errors[0] = e;
        }
    }

    /**
     * Renders all tiles for the job in sequence, honoring cancellation and progress.
     */
    private void renderTiles(int stripHeight, boolean duplex, int pageCount, boolean collate, int copies, PrintJobFilter printJobFilter, PrintResult[] result, PreviewSource.PageListener pageListener, int top, int bottom, boolean rotateBackSide, int left, int right, int[] printedPages, RenderSource.PageProcessor pageProcessor) throws IOException {
        // Forced striping on a cacheable source uses 1024-row strips; otherwise the first attempt
        // renders the whole printable height in one strip.
        int[] stripHeights = {(this.featureFlags.isForcePageStriping() && this.printerInfo.isCacheable()) ? 1024 : stripHeight};
        // Duplex with an odd page count adds one blank side, so each copy fills whole sheets.
        boolean padded = duplex && pageCount % 2 == 1;
        int paddedCount = pageCount + (padded ? 1 : 0);
        // Collated jobs repeat the whole document in the outer loop. Uncollated jobs repeat each
        // page, or each front and back pair when duplex, in the inner loop.
        int outerCopies = collate ? copies : 1;
        for (int outer = 0; outer < outerCopies; outer++) {
            for (int pageStart = 0; pageStart < paddedCount; pageStart += (!collate && duplex) ? 2 : 1) {
                int innerCopies = collate ? 1 : copies;
                for (int inner = 0; inner < innerCopies; inner++) {
                    int side = 0;
                    int sidesPerStep = (!collate && duplex) ? 2 : 1;
                    while (side < sidesPerStep) {
                        // Either outerCopies or innerCopies is 1, so one of outer and inner is
                        // always 0, and their sum is the copy number.
                        int copyIndex = outer + inner;
                        int pageIndex = pageStart + side;
                        // Only the padding index, equal to pageCount, is not a real page.
                        boolean realPage = pageIndex != pageCount;
                        // The last copy does not get the padding blank. Example: 3 pages, duplex,
                        // 2 copies, uncollated gives 0,1,0,1,2,blank,2, which is the 7 sides
                        // prepareTiling predicts.
                        if (padded && copyIndex == copies - 1 && !realPage) {
                            break;
                        }
                        // A true result from the filter with progress 0 means cancel. Padding
                        // sides skip this check.
                        if (!realPage || !printJobFilter.matches(pageIndex, 0, null, null)) {
                            IOException[] errors = {null};
                            (realPage ? pageListener : createBlankRenderer()).onPage(pageIndex, (pageFlag, bitmapSource) -> scheduleRenderStrip(pageProcessor, copyIndex, paddedCount, pageIndex, top, bottom, stripHeights, duplex, rotateBackSide, left, right, realPage, printJobFilter, errors, pageFlag, bitmapSource));
                            if (errors[0] != null) {
                                throw errors[0];
                            }
                            // Only real pages count, so padding blanks do not raise the printed
                            // total that executeJob reports.
                            if (realPage) {
                                printedPages[0] = printedPages[0] + 1;
                            }
                            // Advances to the back side only after the front has rendered without
                            // error.
                            side++;
                        } else {
                            result[0] = PrintResult.cancelled();
                            // This break leaves only the side loop; the outer loops go on and
                            // check the filter again for each later page.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts rendering and streaming a protocol-specific print job.
     */
    private void streamTiles(RenderSource.JobProcessor jobProcessor, int stripHeight, boolean duplex, int pageCount, boolean collate, int copies, PrintJobFilter printJobFilter, PrintResult[] result, PreviewSource.PageListener pageListener, int top, int bottom, boolean rotateBackSide, int left, int right, int[] printedPages, OutputStream outputStream, InputStream inputStream) throws IOException {
        // The job processor owns the connection's streams and calls back with a page processor,
        // which renderTiles feeds page by page.
        jobProcessor.process(inputStream, outputStream, pageProcessor -> renderTiles(stripHeight, duplex, pageCount, collate, copies, printJobFilter, result, pageListener, top, bottom, rotateBackSide, left, right, printedPages, pageProcessor));
    }

    /**
     * Configures the active connection for the given connection data and streams the job through it.
     */
    private void startPrintStream(int stripHeight, boolean duplex, int pageCount, boolean collate, int copies, PrintJobFilter printJobFilter, PrintResult[] result, PreviewSource.PageListener pageListener, int top, int bottom, boolean rotateBackSide, int left, int right, int[] printedPages, ConnectionData connectionData, RenderSource.JobProcessor jobProcessor) throws IOException {
        // Each transport gets its target from the matching kind of connection data: a USB device,
        // a network address, Bluetooth port details, or an IPP descriptor.
        Connection connection = this.connection;
        if ((connection instanceof ProgressReportingConnection) && (connectionData instanceof UsbData)) {
            ((ProgressReportingConnection) connection).setTarget(new ConnectionParams.Target(((UsbData) connectionData).device));
        }
        Connection connection2 = this.connection;
        if ((connection2 instanceof ProgressReportingConnection) && (connectionData instanceof NetworkData)) {
            ((ProgressReportingConnection) connection2).setTarget(new ConnectionParams.Target(((NetworkData) connectionData).address));
        }
        Connection connection3 = this.connection;
        if ((connection3 instanceof StreamingConnection) && (connectionData instanceof BluetoothData)) {
            BluetoothData bluetoothData = (BluetoothData) connectionData;
            ((StreamingConnection) connection3).setDescriptor(new PrinterProtocol.DeviceDescriptor(bluetoothData.getAddress(), bluetoothData.getName(), bluetoothData.getPortName(), bluetoothData.getPortSettings(), bluetoothData.getModel(), bluetoothData.getTimeout()));
        }
        // An IPP printer gets the job description the driver gives (a URF raster job).
        Connection ippConnection = this.connection;
        if ((ippConnection instanceof IppConnection) && (connectionData instanceof IppData)) {
            ((IppConnection) ippConnection).deviceDescriptor = ((IppData) connectionData).descriptor;
        }
        // The connection supplies its streams to the callback, so the whole job renders and sends
        // inside this call.
        this.connection.connect((outputStream, inputStream) -> streamTiles(jobProcessor, stripHeight, duplex, pageCount, collate, copies, printJobFilter, result, pageListener, top, bottom, rotateBackSide, left, right, printedPages, outputStream, inputStream));
        // After sending, the target and descriptors are cleared so that the next job sets its own.
        if (this.connection instanceof ProgressReportingConnection) {
            ((ProgressReportingConnection) this.connection).setTarget(new ConnectionParams.Target());
        }
        Connection connection4 = this.connection;
        if (connection4 instanceof StreamingConnection) {
            ((StreamingConnection) connection4).setDescriptor(null);
        }
        if (ippConnection instanceof IppConnection) {
            ((IppConnection) ippConnection).deviceDescriptor = null;
        }
    }

    /**
     * Builds tile geometry and prepares the page renderer.
     */
    private void prepareTiling(MediaCapabilities.PaperSize paperSize, ResolutionOption.Resolution resolution, DuplexCapabilities.DuplexOption duplexOption, int[] documentPages, int copies, Context context, List list, boolean collate, Object obj, PrintJobFilter printJobFilter, PrintResult[] result, int[] printedPages, IOException[] errors, int pageCount, int documentPageCount, int paperHeight, PreviewSource.PageListener pageListener) {
        try {
            // Margins are in points and are turned into pixels at the resolution's horizontal or
            // vertical dpi; the right and bottom bounds are measured from the left and top edges.
            int left = UnitConverter.pointsToPixels(paperSize.marginLeft, resolution.horizontalDpi);
            int top = UnitConverter.pointsToPixels(paperSize.marginTop, resolution.verticalDpi);
            int right = UnitConverter.pointsToPixels(paperSize.width - paperSize.marginRight, resolution.horizontalDpi);
            // The page height comes from the preview source, not from the paper size.
            int bottom = UnitConverter.pointsToPixels(paperHeight - paperSize.marginBottom, resolution.verticalDpi);
            // Starts as the full printable height; renderTiles may swap in 1024 rows.
            int stripHeight = bottom - top;
            // A missing duplex option or one named "None" means single-sided.
            boolean hasDuplex = (duplexOption == null || duplexOption.name.equals("None")) ? false : true;
            boolean rotateBackSide = hasDuplex && duplexOption.rotateBackSide;
            documentPages[0] = documentPageCount;
            // Copies are rendered one by one only when the source reports itself printable;
            // otherwise a single copy is rendered.
            int effectiveCopies = this.printerInfo.isPrintable() ? copies : 1;
            // A one-page job is never treated as duplex here, so it gets no padding.
            boolean duplexPadding = pageCount > 1 && hasDuplex;
            int pagesTimesCopies = pageCount * effectiveCopies;
            // Counts the sides renderTiles will send. Example: 3 pages, 2 copies, duplex gives 6 +
            // 1 = 7, since every copy but the last gets a padding blank.
            int totalPages = (duplexPadding && effectiveCopies > 1 && pageCount % 2 == 1) ? pagesTimesCopies + (effectiveCopies - 1) : pagesTimesCopies;
            // The full copy count goes to the renderer, while renderTiles gets effectiveCopies;
            // the two flags report a reusable connection and a USB or network connection.
            this.printerInfo.renderPages(context, this.printerConnector, list, paperHeight, totalPages, copies, collate, this.connection instanceof ReusableConnection, (this.connection instanceof UsbConnection) || (this.connection instanceof NetworkConnection), obj, (connectionData, jobProcessor) -> startPrintStream(stripHeight, duplexPadding, pageCount, collate, effectiveCopies, printJobFilter, result, pageListener, top, bottom, rotateBackSide, left, right, printedPages, connectionData, jobProcessor));
        } catch (IOException e) {
            // Kept in errors because the preview callback cannot throw; executeJob rethrows it
            // after loadPreview returns.
            errors[0] = e;
        }
    }

    /**
     * Runs a print job end-to-end, reporting status and cancellation.
     */
    private void executeJob(List list, PreviewSource previewSource, int copies, Context context, boolean collate, Object obj, PrintJobFilter printJobFilter, String jobLabel, PrintOptions printOptions) {
        int errorCode;
        PrintResult[] result = {PrintResult.success()};
        int[] documentPages = {0};
        int[] printedPages = {0};
        try {
            // Choices are stored, and the listener told, before printing starts, so they are
            // remembered even if the job fails.
            storeAttributes(list);
            MediaCapabilities.PaperSize[] paperSizes = new MediaCapabilities.PaperSize[1];
            ResolutionOption.Resolution[] resolutions = new ResolutionOption.Resolution[1];
            DuplexCapabilities.DuplexOption[] duplexOptions = new DuplexCapabilities.DuplexOption[1];
            // If the list holds two values of one kind, the later one wins. A missing kind stays
            // null and is passed on as null.
            Iterator it = list.iterator();
            while (it.hasNext()) {
                AttributeSet2.Attribute attribute = (AttributeSet2.Attribute) it.next();
                if (attribute instanceof MediaCapabilities.PaperSize) {
                    paperSizes[0] = (MediaCapabilities.PaperSize) attribute;
                } else if (attribute instanceof ResolutionOption.Resolution) {
                    resolutions[0] = (ResolutionOption.Resolution) attribute;
                } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
                    duplexOptions[0] = (DuplexCapabilities.DuplexOption) attribute;
                }
            }
            MediaCapabilities.PaperSize paperSize = paperSizes[0];
            ResolutionOption.Resolution resolution = resolutions[0];
            DuplexCapabilities.DuplexOption duplexOption = duplexOptions[0];
            IOException[] errors = {null};
            previewSource.loadPreview(paperSize, resolution, (pageCount, documentPageCount, paperHeight, pageListener) -> prepareTiling(paperSize, resolution, duplexOption, documentPages, copies, context, list, collate, obj, printJobFilter, result, printedPages, errors, pageCount, documentPageCount, paperHeight, pageListener));
            if (errors[0] != null) {
                throw errors[0];
            }
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
            String message = e.getMessage();
            if (message != null) {
                // Codes come from the message text: connection failures give 10, "Out of memory"
                // 11, "HTTP error 401" 9, and any other message or no message 8.
                if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
                    errorCode = 10;
                } else if (message.contains("Out of memory")) {
                    errorCode = 11;
                } else if (message.contains("HTTP error 401")) {
                    errorCode = 9;
                } else {
                    errorCode = 8;
                }
            } else {
                errorCode = 8;
            }
            result[0] = PrintResult.failure(errorCode, message != null ? message : "error internal");
        }
        // The final report passes the result and the number of real pages printed; for a cancelled
        // job this is the count before the cancel.
        printJobFilter.matches(null, null, result[0], printedPages[0]);
        // documentPages stays 0 if preparation never reached prepareTiling.
        AnalyticsLogger.logPrint(context, new PrintJob2(jobLabel, printOptions, previewSource.getContentInfo(), String.valueOf(documentPages[0]), buildJobSummary(list), result[0].getStatus(), String.valueOf(printedPages[0])));
    }

    /**
     * Supplies padding sides. Each side is a white bitmap the size of the requested bounds; -1 is
     * the opaque white ARGB value.
     */
    private PreviewSource.PageListener createBlankRenderer() {
        return (pageIndex, callback) -> {
            callback.onResult(false, (left, top, right, bottom) -> {
                Bitmap blank = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                blank.eraseColor(-1);
                return blank;
            });
        };
    }

    /**
     * Turns job options into strings for analytics. A sides value of 1 to 3 picks one of three
     * labels, anything else gives "none"; pageSetKey 1 gives "odd", 2 "even", any other "all".
     */
    public static PrintOptions createOptionsSnapshot(int copies, boolean collate, int sides, boolean imageNFitPage, int pageSetKey, boolean pageOrderKey, int resolutionKey) {
        String pages;
        switch (sides) {
            case 1:
                pages = "text_field";
                break;
            case 2:
                pages = "list_selection";
                break;
            case 3:
                pages = "print_service";
                break;
            default:
                pages = "none";
                break;
        }
        return new PrintOptions(String.valueOf(copies), collate ? "yes" : "no", pageSetKey != 1 ? pageSetKey != 2 ? "all" : "even" : "odd", pages, imageNFitPage ? "yes" : "no", pageOrderKey ? "yes" : "no", String.valueOf(resolutionKey));
    }

    /**
     * Takes the last value of each kind from the chosen settings. Any missing value, capability
     * source or connection is reported as "unknown", and a null name or serial number as an empty
     * string.
     */
    private PrinterInfo2 buildJobSummary(List list) {
        MediaCapabilities.PaperSize paperSize = null;
        ResolutionOption.Resolution resolution = null;
        DuplexCapabilities.DuplexOption duplexOption = null;
        InputTrayCapabilities.InputTrayOption inputTrayOption = null;
        DuplexAttributes.Duplex duplex = null;
        ColorModeList.ColorMode colorMode = null;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            AttributeSet2.Attribute attribute = (AttributeSet2.Attribute) it.next();
            if (attribute instanceof MediaCapabilities.PaperSize) {
                paperSize = (MediaCapabilities.PaperSize) attribute;
            } else if (attribute instanceof ResolutionOption.Resolution) {
                resolution = (ResolutionOption.Resolution) attribute;
            } else if (attribute instanceof DuplexCapabilities.DuplexOption) {
                duplexOption = (DuplexCapabilities.DuplexOption) attribute;
            } else if (attribute instanceof InputTrayCapabilities.InputTrayOption) {
                inputTrayOption = (InputTrayCapabilities.InputTrayOption) attribute;
            } else if (attribute instanceof DuplexAttributes.Duplex) {
                duplex = (DuplexAttributes.Duplex) attribute;
            } else if (attribute instanceof ColorModeList.ColorMode) {
                colorMode = (ColorModeList.ColorMode) attribute;
            }
        }
        return new PrinterInfo2(
                describeConnectionType(),
                this.displayName != null ? this.displayName : "",
                this.serialNumber != null ? this.serialNumber : "",
                this.printerInfo != null ? this.printerInfo.getId() : "unknown",
                this.printerInfo != null ? this.printerInfo.getBackend().getDriverId() : "unknown",
                this.connection != null ? this.connection.name : "unknown",
                paperSize != null ? paperSize.name : "unknown",
                resolution != null ? resolution.name : "unknown",
                duplexOption != null ? duplexOption.name : "unknown",
                inputTrayOption != null ? inputTrayOption.name : "unknown",
                duplex != null ? duplex.name : "unknown",
                colorMode != null ? colorMode.name : "unknown"
        );
    }

    /**
     * Returns the available transport connections.
     */
    public List getConnections() {
        // Returns the live list, not a copy, so changes by the caller also change what
        // selectConnection accepts.
        return this.connections;
    }

    /**
     * Types 0 and 6 both map to "network"; 2, 7, 9, 10 and any value not listed map to "unknown".
     */
    public String describeConnectionType() {
        switch (this.connectionType) {
            case 0:
                return "network";
            case 1:
                return "bluetooth";
            case 2:
            case 7:
            case 9:
            case 10:
            default:
                return "unknown";
            case 3:
                return "windows_shared";
            case 4:
                return "usb";
            case 5:
                return "acme_network";
            case 6:
                return "network";
            case 8:
                return "acme_cloud";
            case 11:
                return "print_to_file";
            case 12:
                return "wifi_direct";
        }
    }

    /**
     * Returns true when the printer capabilities and connection are ready.
     */
    public boolean isReady() {
        // True only once both the capability source and a connection are set, as initialize does.
        return (this.printerInfo == null || this.connection == null) ? false : true;
    }

    /**
     * Loads print settings asynchronously and delivers the resulting list to the callback.
     */
    public void loadAttributesAsync(Context context, Consumer consumer) {
        // The callback runs on the shared executor thread, after any tasks queued before it.
        executor.execute(() -> deliverAttributes(context, consumer));
    }

    /**
     * Executes the print job asynchronously with the provided rendering and connection data.
     */
    public void executeAsync(Context context, String jobLabel, PreviewSource previewSource, List list, int copies, boolean collate, Object obj, PrintOptions printOptions, PrintJobFilter printJobFilter) {
        // Because the executor has one thread, a second job waits until the first has finished.
        executor.execute(() -> executeJob(list, previewSource, copies, context, collate, obj, printJobFilter, jobLabel, printOptions));
    }

    /**
     * Remembers the chosen settings for later print jobs.
     */
    public void storeAttributes(List list) {
        // Each setting's key gets the newly chosen name, overwriting the older one; keys not in
        // the list keep their earlier values.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            AttributeSet2.Attribute attribute = (AttributeSet2.Attribute) it.next();
            this.cachedAttributes.put(AttributeHelper.getKey(attribute), attribute.name);
        }
        if (AttributeHelper.needsSorting(list)) {
            this.sortRequired = true;
        }
        // Runs on the calling thread, which is the executor thread when called from executeJob.
        this.listener.onJobChanged(this);
    }

    /**
     * Associates device capability metadata with this session.
     */
    public void setPrinterInfo(RenderSource renderSource) {
        this.printerInfo = renderSource;
        // The make comes from the source's id and the model from its name, as in initialize.
        setMakeAndModel(this.printerInfo.getId(), renderSource.getName());
        this.listener.onJobChanged(this);
    }

    /**
     * Sets the printer make and model.
     */
    public void setMakeAndModel(String make, String model) {
        this.make = make;
        this.model = model;
    }

    /**
     * Enables sorting of printer-provided option lists before presentation.
     */
    public void setSortRequired(boolean sortRequired) {
        this.sortRequired = sortRequired;
    }

    /**
     * Sets the job name.
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Sets the user name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Replaces the contents in place, so a map obtained earlier from getCachedAttributes shows the
     * new entries.
     */
    public void setCachedAttributes(Map map) {
        this.cachedAttributes.clear();
        this.cachedAttributes.putAll(map);
    }

    public void setPreferredConnection(String name) {
        this.preferredConnection = name;
    }

    /**
     * A connection not in the list is ignored, and no notification is sent for it.
     */
    public void selectConnection(Connection connection) {
        if (this.connections.contains(connection)) {
            this.connection = connection;
            setPreferredConnection(connection.name);
            this.listener.onJobChanged(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrintSession)) {
            return false;
        }
        PrintSession printSession = (PrintSession) obj;
        if (this.connectionType != printSession.connectionType) {
            return false;
        }
        Iterator it = this.identifiers.iterator();
        while (it.hasNext()) {
            if (printSession.identifiers.contains((String) it.next())) {
                return true;
            }
        }
        Iterator it2 = printSession.identifiers.iterator();
        while (it2.hasNext()) {
            if (this.identifiers.contains((String) it2.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for connection types 5, 8 and 11.
     */
    public boolean canPrintDirectly() {
        return (this.connectionType == 5 || this.connectionType == 8 || this.connectionType == 11) ? false : true;
    }

    /**
     * Returns true for connection type 0.
     */
    public boolean isNetwork() {
        return this.connectionType == 0;
    }

    /**
     * Initializes the session with printer capabilities and discovered connections.
     */
    public void initialize(Map map, List list, RenderSource renderSource) {
        // Options and connections are added to what is already held, not replacing it.
        this.options.putAll(map);
        this.connections.addAll(list);
        Iterator it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                Connection connection = (Connection) it.next();
                // With no preferred name, equals(null) is false, so no connection matches here.
                if (connection.name.equals(this.preferredConnection)) {
                    this.connection = connection;
                    break;
                }
            } else {
                break;
            }
        }
        // The first connection is used only when none matched and none was chosen before; an empty
        // list then throws IndexOutOfBoundsException.
        if (this.connection == null) {
            this.connection = (Connection) list.get(0);
        }
        this.printerInfo = renderSource;
        // Stores the chosen name so that a later initialize picks the same connection again.
        setPreferredConnection(this.connection.name);
        setMakeAndModel(renderSource.getId(), renderSource.getName());
        this.listener.onJobChanged(this);
    }

    /**
     * Returns the loaded printer capability set.
     */
    public RenderSource getPrinterInfo() {
        return this.printerInfo;
    }

    /**
     * Builds a config from the stored capability values; a missing key gives null.
     */
    public PrintConfig createPrintConfig() {
        boolean hasStreaming;
        Iterator it = this.connections.iterator();
        while (true) {
            if (!it.hasNext()) {
                hasStreaming = false;
                break;
            } else if (((Connection) it.next()) instanceof StreamingConnection) {
                hasStreaming = true;
                break;
            }
        }
        // Color is on only when the "Color" value is "t" in either case; a missing value gives
        // false.
        return new PrintConfig(this.displayName, this.serialNumber, (String) this.options.get("pdl"), (String) this.options.get("usb_CMD"), "t".equalsIgnoreCase((String) this.options.get("Color")), hasStreaming, (String) this.options.get("URF"), (String) this.options.get("portName"), (String) this.options.get("portSettings"));
    }

    public boolean isSortRequired() {
        return this.sortRequired;
    }

    public String getMake() {
        return this.make;
    }

    public String getModel() {
        return this.model;
    }

    public String getJobName() {
        return this.jobName;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * Returns the live map, so changes by the caller affect which values deliverAttributes
     * preselects.
     */
    public Map getCachedAttributes() {
        return this.cachedAttributes;
    }

    public String getPreferredConnection() {
        return this.preferredConnection;
    }

    public Connection getConnection() {
        return this.connection;
    }
}
