/*
 * Prints one printer family through a driver of the older engine, with OlderDriverJob doing the
 * work. fillOptions reads that driver's papers, printout modes and duplex modes as this engine's
 * options, and buildJob hands each job's stream and page runner to OlderDriverJob.print. One maker
 * lambda serves both, given a null transport when only options are read.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;

import com.torrofen.printservice.core.driver.DriverCanonInject;

/**
 * Canon inkjets that take BJ raster (MG and E410 models, and with "_gxxxx" in the key the G series
 * and E414). The pages are encoded by the older stack's DriverCanonInject, which gets the model
 * key as its pid; its options are this driver's options.
 */
public class CanonBjnpRasterBackend extends PrinterDriver {
    /**
     * Reads modelName and displayName each time it runs, not once when the field is set.
     */
    private final OlderDriverJob.DriverMaker maker =
            (context, transport) -> new DriverCanonInject(modelName, displayName, transport, context);

    public CanonBjnpRasterBackend(DriverHost host, String modelKey, String modelName) {
        super(host, modelKey, modelName, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // The printout modes name no resolution. A raster line of DriverCanonInject holds the
        // paper's printable width at 600 dpi (4800 dots on letter), and half of it in draft.
        OlderDriverJob.addOptions(context, maker, null, mode -> mode.getId().startsWith("draft") ? new int[]{300, 300} : new int[]{600, 600}, sink);
    }

    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        // An IOException from print, such as a driver failure or an option that could not be set,
        // passes out of this lambda unchanged.
        sink.accept(null, (status, out, pages) -> OlderDriverJob.print(context, maker, request, out, pages));
    }
}
