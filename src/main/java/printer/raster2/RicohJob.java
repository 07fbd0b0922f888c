/*
 * Prints a GDI family through the older engine's driver via OlderDriverJob, with one maker lambda
 * for reading options and printing jobs.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import com.torrofen.printservice.core.driver.DriverRicoh;

import android.content.Context;

/**
 * Ricoh GDI printers: the older engine's DriverRicoh prints the pages (a PJL job, each page a JBIG
 * image at 600 dpi in IMAGELEN pieces).
 */
public class RicohJob extends PrinterDriver {
    private final OlderDriverJob.DriverMaker maker =
            (context, transport) -> new DriverRicoh(modelName, displayName, transport, context);

    public RicohJob(DriverHost host, String modelKey, String modelName) {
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
