/*
 * Prints a receipt family through the older engine's driver via OlderDriverJob, sharing one maker
 * lambda between reading options and printing. Its paper with id paper_roll is offered as a
 * continuous roll, and every printout mode is rendered at 203 dpi both ways.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import com.torrofen.printservice.core.driver.DriverEpsonESC;

import android.content.Context;

/**
 * Epson mobile receipt printers in ESC/POS: the older engine's DriverEpsonESC prints the pages (GS W
 * for the print width, then each band as a GS 8 L raster graphic), on its 3-inch papers.
 */
public class EpsonEscposBackend extends PrinterDriver {
    /**
     * The driver's printout mode leaves its resolution blank; its rows of 72 bytes (576 dots) across
     * the 205 pt printable width match the 203 dpi (8 dots a millimetre) of the thermal head.
     */
    private static final int DPI = 203;

    private final OlderDriverJob.DriverMaker maker =
            (context, transport) -> new DriverEpsonESC(modelName, displayName, transport, context);

    public EpsonEscposBackend(DriverHost host, String modelKey, String modelName) {
        super(host, modelKey, modelName, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // Naming paper_roll gives that paper height -1, so print tells the driver the page's own
        // height and a roll page is as long as what was rendered.
        OlderDriverJob.addOptions(context, maker, "paper_roll", mode -> new int[]{DPI, DPI}, sink);
    }

    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        sink.accept(null, (input, output, runner) -> OlderDriverJob.print(context, maker, request, output, runner));
    }
}
