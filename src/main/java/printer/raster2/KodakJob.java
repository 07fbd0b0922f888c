/*
 * Prints an inkjet family through the older engine's driver via OlderDriverJob, with one maker
 * lambda for reading options and printing jobs.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import com.torrofen.printservice.core.driver.DriverOPL;

import android.content.Context;

/**
 * Kodak inkjets in OPL: the older engine's DriverOPL prints the pages, as JBIG planes, or as
 * deflated 8-bit rows when the driver id ends in "gziptok".
 */
public class KodakJob extends PrinterDriver {
    private final OlderDriverJob.DriverMaker maker =
            (context, transport) -> new DriverOPL(modelName, displayName, transport, context);

    public KodakJob(DriverHost host, String modelKey, String modelName) {
        super(host, modelKey, modelName, true, true);
    }

    /**
     * The null lambda leaves addOptions no fallback, so this holds only while every mode's
     * resolution parses as "HxV" or as one number.
     */
    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // every mode names its resolution
        OlderDriverJob.addOptions(context, maker, null, null, sink);
    }

    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        // Driver failures reach the caller as the IOException print throws.
        sink.accept(null, (input, output, runner) -> OlderDriverJob.print(context, maker, request, output, runner));
    }
}
