/*
 * Prints a laser family through the older engine's driver via OlderDriverJob, sharing one maker
 * lambda between reading options and printing. Options are offered for every key, but only a key
 * containing capt can build a job.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;

import com.torrofen.printservice.core.driver.DriverCanonLBP;

/**
 * Canon lasers of the UFR host. The keys with "capt" print in CAPT, which the older stack's
 * DriverCanonLBP encodes (it gets the model key as its pid; its options are this driver's), at 600
 * dpi across and, with "dpi400" in the key, 400 dpi down. Nothing in the tree writes UFR II (the
 * JBIG, JPEG and Plus keys), so their jobs end with that error before anything is sent.
 */
public class RasterDriver extends PrinterDriver {
    private final OlderDriverJob.DriverMaker maker =
            (context, transport) -> new DriverCanonLBP(modelName, displayName, transport, context);

    public RasterDriver(DriverHost host, String modelKey, String modelName) {
        super(host, modelKey, modelName, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // Its printout mode names no resolution: the key gives the one down the page.
        int down = modelName.contains("dpi400") ? 400 : 600;
        // Worked: a key with dpi400 offers every blank mode as 600x400, so pages render at 600 dpi
        // across and 400 down; other keys get 600x600.
        OlderDriverJob.addOptions(context, maker, null, mode -> new int[]{600, down}, sink);
    }

    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        // The check runs only when a job is built, before the sink is given anything, so the
        // options of such keys are still listed.
        if (!modelName.contains("capt")) {
            throw new UnsupportedOperationException("UFR II is not supported: " + displayName);
        }
        sink.accept(null, (status, out, pages) -> OlderDriverJob.print(context, maker, request, out, pages));
    }
}
