/*
 * Prints a mobile receipt family through the older engine's driver via OlderDriverJob, with one
 * maker lambda for reading options and printing jobs. The model key picks which model's rolls the
 * driver offers, and pages are rendered at 203 dpi whenever a mode names no resolution.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import com.torrofen.printservice.core.driver.DriverFujitsu;

import android.content.Context;

/**
 * Fujitsu FTP mobile printers: the older engine's DriverFujitsu prints the pages (GS W for the print
 * width, each row run-length coded, a feed after the page).
 */
public class FujitsuBackend extends PrinterDriver {
    /**
     * The driver's printout mode leaves its resolution blank; its rows of 48 bytes (384 dots) across
     * the 136 pt printable width of the 2-inch rolls match the 203 dpi (8 dots a millimetre) of the
     * thermal head.
     */
    private static final int DPI = 203;

    /**
     * DriverFujitsu offers the rolls of the model its printer name holds; the generic entries hold
     * none, and the host gives FTP-628 the 2-inch key and FTP-638 the 3-inch one.
     */
    private final OlderDriverJob.DriverMaker maker = (context, transport) ->
            new DriverFujitsu(modelName, modelName.endsWith("2inch") ? "FTP-628" : "FTP-638", transport, context);

    public FujitsuBackend(DriverHost host, String modelKey, String modelName) {
        super(host, modelKey, modelName, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // No paper is named as a roll here, so every page keeps its paper's fixed height; a mode
        // naming its own resolution keeps it, since the lambda is asked only when that one does
        // not parse.
        OlderDriverJob.addOptions(context, maker, null, mode -> new int[]{DPI, DPI}, sink);
    }

    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        sink.accept(null, (input, output, runner) -> OlderDriverJob.print(context, maker, request, output, runner));
    }
}
