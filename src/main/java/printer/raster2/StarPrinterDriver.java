/*
 * Prints through a StarIO port rather than the job's output stream. For each bitmap it opens its
 * own port, checks printer status, sends commands built for the detected model, checks status
 * again and releases the port. The constructor splits the device name into port name and port
 * settings and maps the lowercased model name to a command model. fillOptions chooses paper widths
 * from width markers in the model name. Status problems and port errors leave the job as
 * IOException.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.analytics.AnalyticsLogger;
import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import printer.image.PrinterCommands;
import printer.image.StarPrinterFactory;

import android.content.Context;
import android.graphics.Bitmap;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StarPrinterDriver extends PrinterDriver {

    private final String portName, portSettings;
    private final StarPrinterFactory.PrinterModel model;

    public StarPrinterDriver(DriverHost host, String _deviceName, String _modelName) {
        super(host, _deviceName, _modelName, true, false);

        // The device name must contain "portName:" and later "portSettings:". For "portName:BT:AB
        // portSettings:mini" the port is "BT:AB" and the settings are "mini", because the one
        // separator character before portSettings is dropped. If a marker is missing, the indices
        // go wrong and substring may throw.
        portName = _deviceName.substring(_deviceName.indexOf("portName:") + 9, _deviceName.indexOf("portSettings") - 1);
        portSettings = _deviceName.substring(_deviceName.indexOf("portSettings:") + 13);


        String mn = _modelName.toLowerCase();
        // The branches are tried in order and the first list with a matching substring wins, so an
        // earlier list takes precedence over later ones.
        if (matchesModel(mn, "mC-Print2", "", "", "mC-Print3", "", "mPOP", "", "")) {
            model = StarPrinterFactory.PrinterModel.StarPRNT;
        } else
        if (matchesModel(mn, "", "")) {
            model = StarPrinterFactory.PrinterModel.StarPRNTL;
        } else
        if (matchesModel(mn, "", "", "", "", "", "", "", "", "", "", "")) {
            model = StarPrinterFactory.PrinterModel.StarLine;
        } else
        if (matchesModel(mn, "", "", "")) {
            model = StarPrinterFactory.PrinterModel.StarGraphic;
        } else
        if (matchesModel(mn, "", "", "", "", "")) {
            model = StarPrinterFactory.PrinterModel.StarDotImpact;
        } else
        if (matchesModel(mn, "", "", "", "", "", "")) {
            // For this group the connection settings decide, matching case-sensitively: "Portable"
            // gives StarPRNT, "mini" gives EscPosMobile, and anything else gives None.
            if (portSettings.contains("Portable")) {
                model = StarPrinterFactory.PrinterModel.StarPRNT;
            } else
            if (portSettings.contains("mini")) {
                model = StarPrinterFactory.PrinterModel.EscPosMobile;
            } else {
                model = StarPrinterFactory.PrinterModel.None;
            }
        } else
        if (matchesModel(mn, "")) {
            model = StarPrinterFactory.PrinterModel.StarPRNT;
        } else
        if (matchesModel(mn, "")) {
            model = StarPrinterFactory.PrinterModel.EscPos;
        } else {
            model = StarPrinterFactory.PrinterModel.None;
        }
    }

    /**
     * Only the first problem found is reported, checked in the order cover, paper, offline.
     */
    private void checkStatus(StarPrinterStatus status) throws StarIOPortException {
        if (status.coverOpen) {
            throw new StarIOPortException("Printer cover is open");
        }
        if (status.receiptPaperEmpty) {
            throw new StarIOPortException("Receipt paper is empty");
        }
        if (status.offline) {
            throw new StarIOPortException("Printer is offline");
        }
    }

    /**
     * Only the options are lowercased, so the caller must pass an already lowercased name, as the
     * constructor does.
     */
    private boolean matchesModel(String modelName, String... options) {
        for (var option: options) {
            if (modelName.contains(option.toLowerCase())) return true;
        }

        return false;
    }


    @SneakyThrows
    private void sendBitmap(Context context, int index, Bitmap bitmap) {

        StarIOPort port = null;

        try {
            // A new connection with a 30000 ms timeout is opened for every bitmap, so a page with
            // several bitmaps opens and releases the port once per bitmap.
            port = StarIOPort.getPort(
                    portName,
                    portSettings,
                    30000,
                    context
            );

            try {
                // Pauses 100 ms before the first status read; if the pause is interrupted, the
                // interrupt is swallowed and printing continues.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {}

            // Status is checked before any command is sent, so an open cover, empty paper or
            // offline state fails the bitmap before anything prints.
            checkStatus(port.beginCheckedBlock());

            var emitter = StarPrinterFactory.create(model);
            emitter.begin();

            emitter.appendBitmap(bitmap, false);
            // A full cut with feed is appended after every bitmap, so each bitmap is cut off
            // separately.
            emitter.appendCut(PrinterCommands.CutType.FullCutWithFeed);
            emitter.end();

            byte[] commands = emitter.getBytes();

            port.writePort(commands, 0, commands.length);
            // The end-block timeout is set before endCheckedBlock, so that call runs with 30000
            // ms.
            port.setEndCheckedBlockTimeoutMillis(30000);

            checkStatus(port.endCheckedBlock());

        } catch (StarIOPortException e) {
            // Port errors, including the status messages from checkStatus, are rethrown as
            // IOException; @SneakyThrows lets it leave this method without being declared.
            throw new IOException(e);
        }
        finally {
            if (port != null) {
                try {
                    // Release failures are only recorded, so they never replace an exception
                    // already leaving the try block.
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    AnalyticsLogger.recordException(e);
                }
            }
        }
    }

    private void printBitmaps(Context context, int index, boolean duplex, BitmapSource page) {
        page.provide(((index1, bitmap) -> sendBitmap(context, index1, bitmap)));
    }
    private void printStream(Context context, InputStream input, OutputStream output, PageRunner runner) {
        runner.run((index, duplex, page) -> printBitmaps(context, index, duplex, page));
    }

    @Override
    protected void fillOptions(Context context,  CapabilitiesSink result) {
        // The width checks are independent: a name with several markers adds several lists, and a
        // name with none adds only the resolution.
        if (modelName.contains(".width:58")) {
            result.add(new MediaCapabilities("",
                    new MediaCapabilities.PaperSize("", 136, 204, 0, 0, 0, 0),
                    new MediaCapabilities.PaperSize("", 136, 360, 0, 0, 0, 10 * 2),
                    new MediaCapabilities.PaperSize("", 136, 504, 0, 0, 0, 14 * 2),
                    new MediaCapabilities.PaperSize("", 136, 648, 0, 0, 0, 18 * 2),
                    new MediaCapabilities.PaperSize("", 136, 792, 0, 0, 0, 22 * 2),
                    new MediaCapabilities.PaperSize("", 136, 1584, 0, 0, 0, 44 * 2),
                    new MediaCapabilities.PaperSize("custom_roll_2in", 136, -1, 0, 0, 0, 44 * 2)
            ));
        }
        if (modelName.contains(".width:80")) {
            result.add(new MediaCapabilities("",
                    new MediaCapabilities.PaperSize("", 204, 204, 0, 0, 0, 0),
                    new MediaCapabilities.PaperSize("", 204, 360, 0, 0, 0, 10 * 2),
                    new MediaCapabilities.PaperSize("", 204, 504, 0, 0, 0, 14 * 2),
                    new MediaCapabilities.PaperSize("", 204, 648, 0, 0, 0, 18 * 2),
                    new MediaCapabilities.PaperSize("", 204, 792, 0, 0, 0, 22 * 2),
                    new MediaCapabilities.PaperSize("custom_roll_3in", 204, -1, 0, 0, 0, 22 * 2)
            ));
        }
        if (modelName.contains(".width:112")) {
            result.add(new MediaCapabilities("",
                    new MediaCapabilities.PaperSize("", 295, 432, 0, 0, 0, 0),
                    new MediaCapabilities.PaperSize("", 295, 648, 0, 0, 0, 0),
                    new MediaCapabilities.PaperSize("", 295, 864, 0, 0, 0, 0),
                    new MediaCapabilities.PaperSize("custom_roll_4in", 295, -1, 0, 0, 0, 0)
            ));
        }
        // The same single 203 dpi resolution is offered for every width.
        result.add(new ResolutionOption("normal",
                new ResolutionOption.Resolution("normal", 203, 203)
        ));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest request, JobSink result) {
        // The job ignores both streams and prints through the port for each page the runner
        // supplies.
        result.accept(null, (input, output, runner) -> printStream(context, input, output, runner));
    }
}
