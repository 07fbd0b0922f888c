/*
 * Drives a native raster print filter for one printer model. fillOptions reads the model's option
 * tables from a bundled asset and adds paper, duplex, tray, resolution and color choices to the
 * sink. buildJob defers writeRasterPages until the job sink runs it with the job's streams and a
 * page runner. writeRasterPages starts the model's native library as a DrvProcess, passes the
 * selected options as one string and a PPD path in the environment, and streams a file header, a
 * header per page and each page's bitmap stripes into the process input, while the process output
 * goes to the job's output. The driver name taken from the model string names the asset, the
 * library and the PPD directory, and failures while streaming close the process input and release
 * the process before the error propagates.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.ColorModeList;
import options.DuplexAttributes;
import options.DuplexCapabilities;
import options.InputTrayCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;

import app.analytics.AnalyticsLogger;
import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import com.torrofen.drv.DrvProcess;
import com.torrofen.drv.DrvRuntime;
import com.torrofen.printservice.cups.RasterFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Expects modelName in the form "driverName|...|printerIndex": the text before the first '|' names
 * the driver and the number after the last '|' picks the model's line in the driver's data asset.
 */
public class RasterPrinterDriver extends PrinterDriver {
    /**
     * Shared by the library path, the PPD directory and the asset name, so all three use the same
     * prefix; for "drv_foo|7" it is "drv_foo".
     */
    private final String driverName;

    public RasterPrinterDriver(DriverHost connection, String modelName, String PNPString) {
        super(connection,
                modelName,
                PNPString,
                true,
                true);

        // indexOf gives -1 when there is no '|', and substring(0, -1) throws, so the model string
        // needs at least one separator.
        this.driverName = modelName.substring(0, modelName.indexOf("|"));
    }

    private void writeRasterPages(final MediaCapabilities mediaCapabilities,
            final ResolutionOption resolutionCapabilities, final PrintRequest p,
            final File filesDir, final DuplexCapabilities duplexCapabilities,
            final InputTrayCapabilities inputTrayCapabilities, final ColorModeList colorModes,
            final DuplexAttributes duplexAttributes, final File externalFilesDir, final File cacheDirExt,
            final ErrorCallback errorCallback,
            final InputStream in, final OutputStream out, final PageRunner pageRunner) throws IOException {
        // Fixed at 1, so the multiplications by orientation below leave the page size unchanged
        // and writePageStripe receives 1.
        final int orientation = 1;
        // The value is the printable width in pixels: the right margin coordinate minus the left
        // margin, each converted at the horizontal dpi. It is passed as the width of every page header.
        final int margin_left = UnitConverter.pointsToPixels(mediaCapabilities.selected.width - mediaCapabilities.selected.marginRight, resolutionCapabilities.selected.horizontalDpi) -
                UnitConverter.pointsToPixels(mediaCapabilities.selected.marginLeft, resolutionCapabilities.selected.horizontalDpi);
        // The page height is built the same way at the vertical dpi, from p.pageHeight less the
        // bottom margin, minus the top margin.
        final int margin_top = UnitConverter.pointsToPixels(p.pageHeight - mediaCapabilities.selected.marginBottom, resolutionCapabilities.selected.verticalDpi) -
                UnitConverter.pointsToPixels(mediaCapabilities.selected.marginTop, resolutionCapabilities.selected.verticalDpi);

        // For driver "drv_foo" this resolves to filesDir/drv_foo/libfoo.so; String.replace swaps
        // every "drv_" in the name, not only a leading one.
        File executableFile = new File(filesDir, driverName + File.separator + driverName.replace("drv_", "lib") + ".so");
        // Space separated list of the selected option commands
        String paperName = " " + mediaCapabilities.selected.extra;
        paperName += " " + resolutionCapabilities.selected.extra;
        // Each remaining group is appended only when it is present in the settings; the leading
        // space added per entry is removed by trim, so with only two values "a" and "b" the result
        // is "a b".
        if (duplexCapabilities != null) {
            paperName += " " + duplexCapabilities.selected.value;
        }
        if (inputTrayCapabilities != null) {
            paperName += " " + inputTrayCapabilities.selected.value;
        }
        if (colorModes != null) {
            paperName += " " + colorModes.selected.value;
        }
        if (duplexAttributes != null) {
            paperName += " " + duplexAttributes.selected.value;
        }
        paperName = paperName.trim();

        // Expects driverData to hold a String file name relative to the driver's ppd directory;
        // any other type makes this cast throw.
        String PPDPath = (String) p.settings.driverData;
        File data = new File(externalFilesDir, driverName + File.separator + "ppd" + File.separator + PPDPath);

        DrvProcess process;
        try {
            // The argument vector carries the library path, fixed job fields and the option string
            // last; the environment supplies a temp directory in the external cache and the PPD
            // path.
            process = DrvRuntime.exec(
                    new String[] {executableFile.getAbsolutePath(), "1", "android", "document", "1", paperName},
                    new String[] {"ANDROID_ROOT=/system", "ANDROID_DATA=/data", "TMPDIR=" + cacheDirExt.getAbsolutePath(), "PPD="+data.getAbsolutePath()});
        }catch(UnsatisfiedLinkError e){
            // A library that cannot be linked is reported to the error callback with the
            // connection's source id, then rethrown as IOException so callers see a single failure
            // type.
            errorCallback.onError(connection.sourceId, e);
            throw new IOException(e);
        }

        process.redirectOutput(out, false, p.mirror);
        final OutputStream process_in = process.getInput();

        // Writing the file header here, before pageRunner starts, places it ahead of every page
        // header in the stream.
        final RasterFile rasterFile = new RasterFile(data, paperName);
        try {
            rasterFile.writeFileHeader(process_in);
        } catch (Exception e) {
            // The driver's own error, when set, is used alone as the message; otherwise the
            // process log becomes the message and the write exception the cause, and abandon
            // closes the pipe and releases the process first.
            if (process.getError() != null) {
                throw abandon(process, process_in, new IOException(process.getError()));
            } else {
                throw abandon(process, process_in, new IOException(process.getLog(), e));
            }
        }

        final DrvProcess fprocess = process;
        // Called by pageRunner for each page: it writes the page header with the printable width
        // and height computed above, then asks for the page's stripes. Errors here are not
        // abandoned directly; they leave pageRunner.run and are abandoned in its catch.
        PageSource source = (page, ind, stripes) -> {
            try {
                rasterFile.writePageHeader(process_in, margin_left * orientation, margin_top * orientation);
            } catch (Exception e) {
                if (fprocess.getError() != null) {
                    throw new IOException(fprocess.getError());
                } else {
                    throw new IOException(fprocess.getLog(), e);
                }
            }

            // Each stripe bitmap is copied into an int array of width times height pixels with
            // stride equal to the width, then written at its yOffset; a 2480x64 stripe fills
            // 158720 ints.
            stripes.provide((yOffset, bitmap) -> {
                final int[] stripePixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(stripePixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                try {
                    rasterFile.writePageStripe(process_in, stripePixels, yOffset, bitmap.getHeight(), orientation);
                } catch (Exception e) {
                    // Same error choice as for the headers: the process error if one is set,
                    // otherwise the log with the write exception as cause.
                    if (fprocess.getError() != null) {
                        throw new IOException(fprocess.getError());
                    } else {
                        throw new IOException(fprocess.getLog(), e);
                    }
                }
            });
        };

        // Catches Throwable so that runtime errors from rendering also close the pipe and release
        // the process before being rethrown unchanged.
        try {
            pageRunner.run(source);
        } catch (Throwable e) {
            abandon(process, process_in, e);
            throw e;
        }

        // Closing the input marks end of data so the driver can finish its output before waitFor.
        process_in.close();

        process.waitFor();
        // An error the driver reports after it exits fails the job once the process is released.
        if (process.getError() != null) {
            throw abandon(process, process_in, new IOException(process.getError()));
        }
        // The success path releases here; the failure paths above release through abandon instead.
        process.release();
    }

    /**
     * Cleans up a failed job and returns the given failure with its own type, so callers can write
     * throw abandon(...) and keep the exception type. A failed close is ignored so it cannot
     * replace the original failure, and release still runs after it.
     */
    private <T extends Throwable> T abandon(DrvProcess process, OutputStream processIn, T failure) throws IOException {
        try {
            processIn.close();
        } catch (IOException ignored) {
        }
        process.release();
        return failure;
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // The number after the last '|' in modelName is the 1-based line of this model in the
        // asset.
        int printerIndex = Integer.parseInt(modelName.substring(modelName.lastIndexOf("|") + 1));
        try {
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(context.getAssets().open(driverName + ".dat")), 8192);

            String line = null;
            // getLineNumber counts lines already read, so the loop leaves line holding line
            // printerIndex; for 3 it reads three lines and keeps the third. With 0 nothing is read
            // and line stays null, so the split below throws into the catch.
            while (reader.getLineNumber() != printerIndex) {
                line = reader.readLine();
            }

            // The -1 limit keeps trailing empty fields, so parts[8] exists even when blank; a
            // blank field gives driverData "" rather than ".gz".
            String[] parts = line.split("\\|", -1);
            sink.driverData = parts[8] + (parts[8].length() > 0 ? ".gz" : "");
            
            // Skip the rest of the model list up to the empty line
            while (line.length() > 0) {
                line = reader.readLine();
            }

            // Keyword k prefixes the options of the k-th section as "keyword=name"; names[0] goes
            // with paper sizes and names[5] with duplex options.
            String[] names = reader.readLine().split("\\|");

            // This line is read and discarded; the first section starts on the line after it.
            line = reader.readLine();
            Vector<String> paperSizes = new Vector<String>();
            // Each section runs to the next empty line; reaching end of file ends it too and
            // leaves the later sections empty.
            while(((line = reader.readLine()) != null) && (line.length() > 0)) {
                paperSizes.add(line);
            }
            
            Vector<String> duplex = new Vector<String>();
            while(((line = reader.readLine()) != null) && (line.length() > 0)) {
                duplex.add(line);
            }

            Vector<String> inputSlots = new Vector<String>();
            while(((line = reader.readLine()) != null) && (line.length() > 0)) {
                inputSlots.add(line);
            }

            Vector<String> resolutions = new Vector<String>();
            while(((line = reader.readLine()) != null) && (line.length() > 0)) {
                resolutions.add(line);
            }

            Vector<String> ColorModes = new Vector<String>();
            while(((line = reader.readLine()) != null) && (line.length() > 0)) {
                ColorModes.add(line);
            }

            Vector<String> DuplexOptions = new Vector<String>();
            while(((line = reader.readLine()) != null) && (line.length() > 0)) {
                DuplexOptions.add(line);
            }

            reader.close();

            // Each field is "ranges;defaultIndex", ranges being a comma separated list of "n" or "from-to"
            int firstIndex = parts[1].indexOf(";");
            if (firstIndex != -1) {
                ArrayList<Object> paperSizeList = new ArrayList<Object>();
                int defaultPS = Integer.parseInt(parts[1].substring(firstIndex + 1));
                // An empty range part selects nothing and so adds no paper capability; a single
                // number n is read as the range n-n.
                String[] ranges = (parts[1].substring(0, firstIndex).length() == 0 ?
                        new String[]{} :
                            parts[1].substring(0, firstIndex).split(","));
                String defaultPSName = "";
                int counter = 0;
                for (String range : ranges) {
                    int index = range.indexOf("-");
                    int rangeStart = Integer.parseInt(index < 0 ? range : range.substring(0, index));
                    int rangeEnd = Integer.parseInt(index < 0 ? range : range.substring(index+1));
                    for (int i = rangeStart; i <= rangeEnd; i++) {
                        // Paper lines hold name, display name, "width height" and "left bottom
                        // right top". The right and top values are subtracted from width and
                        // height below, so they are positions of the printable area's far edges,
                        // while left and bottom are already distances.
                        String[] paperSize = paperSizes.get(i).split("\\|");
                        String[] paperSizes2 = paperSize[2].split(" ");
                        float width = Float.parseFloat(paperSizes2[0]);
                        float height = Float.parseFloat(paperSizes2[1]);
                        String[] margins = paperSize[3].split(" ");
                        float left = Float.parseFloat(margins[0]);
                        float bottom = Float.parseFloat(margins[1]);
                        float right = Float.parseFloat(margins[2]);
                        float top = Float.parseFloat(margins[3]);
                        // For a 612x792 sheet with "18 36 594 756" this passes 18, 36, 18 and 36
                        // after rounding, and the extra string is names[0] joined to the entry
                        // name by "=".
                        paperSizeList.add(new MediaCapabilities.PaperSize(paperSize[0], paperSize[1], Math.round(width), Math.round(height), Math.round(left), Math.round(height - top), Math.round(width - right), Math.round(bottom), names[0] + "=" + paperSize[0]));

                        // An entry named a4 in any case becomes the default whenever it is
                        // present, even after the indexed default was picked, because this
                        // assignment is unconditional.
                        if (paperSize[0].equalsIgnoreCase("a4")) {
                            defaultPSName = paperSize[0];
                        }
                        // defaultPS counts positions among the selected entries, not indices into
                        // paperSizes: for "2-4;1" entries 2, 3 and 4 are added and entry 3 is the
                        // default. It applies only while no a4 has been seen, and counter advances
                        // on every entry.
                        if ((defaultPS == counter++) && (defaultPSName.isEmpty())) {
                            defaultPSName = paperSize[0];
                        }
                    }
                }
                // No capability is added when the ranges select nothing, so an empty list never
                // reaches the sink.
                if (!paperSizeList.isEmpty()) {
                    sink.add(new MediaCapabilities(
                            defaultPSName,
                            (paperSizeList.toArray(new MediaCapabilities.PaperSize[0]))));
                }
            }

            // The duplex, input slot, resolution, color and duplex option fields use the same
            // "ranges;default" scheme as paper sizes, without the a4 rule, and take each entry's
            // first two fields as its name and display name.
            firstIndex = parts[2].indexOf(";");
            ArrayList<Object> duplexList = new ArrayList<Object>();
            String defaultDuplex = "";
            if (firstIndex != -1) {
                int defaultPS = Integer.parseInt(parts[2].substring(firstIndex + 1));
                String[] ranges = (parts[2].substring(0, firstIndex).length() == 0 ?
                        new String[]{} :
                            parts[2].substring(0, firstIndex).split(","));
                int counter = 0;
                for (String range : ranges) {
                    int index = range.indexOf("-");
                    int rangeStart = Integer.parseInt(index < 0 ? range : range.substring(0, index));
                    int rangeEnd = Integer.parseInt(index < 0 ? range : range.substring(index+1));
                    for (int i = rangeStart; i <= rangeEnd; i++) {
                        String[] paperSize = duplex.get(i).split("\\|");
                        duplexList.add(new DuplexAttributes.Duplex(paperSize[0], paperSize[1], names[1] + "=" + paperSize[0]));
                        // When defaultPS is beyond the number of selected entries, no entry
                        // matches and the default stays an empty string.
                        if (defaultPS == counter++) {
                            defaultDuplex = paperSize[0];
                        }
                    }
                }
            }
            // A field without ';' leaves the list empty, so the model offers no choice for that
            // option.
            if (!duplexList.isEmpty()) {
                sink.add(new DuplexAttributes(
                        defaultDuplex,
                        (duplexList.toArray(new DuplexAttributes.Duplex[0]))));
            }

            firstIndex = parts[3].indexOf(";");
            ArrayList<Object> inputSlotsList = new ArrayList<Object>();
            String defaultInputSlot = "";
            if (firstIndex != -1) {
                int defaultPS = Integer.parseInt(parts[3].substring(firstIndex + 1));
                String[] ranges = (parts[3].substring(0, firstIndex).length() == 0 ?
                        new String[]{} :
                            parts[3].substring(0, firstIndex).split(","));
                int counter = 0;
                for (String range : ranges) {
                    int index = range.indexOf("-");
                    int rangeStart = Integer.parseInt(index < 0 ? range : range.substring(0, index));
                    int rangeEnd = Integer.parseInt(index < 0 ? range : range.substring(index+1));
                    for (int i = rangeStart; i <= rangeEnd; i++) {
                        String[] paperSize = inputSlots.get(i).split("\\|");
                        inputSlotsList.add(new InputTrayCapabilities.InputTrayOption(paperSize[0], paperSize[1], names[2] + "=" + paperSize[0]));
                        if (defaultPS == counter++) {
                            defaultInputSlot = paperSize[0];
                        }
                    }
                }
            }
            if (!inputSlotsList.isEmpty()) {
                sink.add(new InputTrayCapabilities(
                        defaultInputSlot,
                        (inputSlotsList.toArray(new InputTrayCapabilities.InputTrayOption[0]))));
            }

            firstIndex = parts[4].indexOf(";");
            ArrayList<Object> resolutionList = new ArrayList<Object>();
            String defaultResolutionSlot = "";
            if (firstIndex != -1) {
                int defaultPS = Integer.parseInt(parts[4].substring(firstIndex + 1));
                String[] ranges = (parts[4].substring(0, firstIndex).length() == 0 ?
                        new String[]{} :
                            parts[4].substring(0, firstIndex).split(","));
                int counter = 0;
                for (String range : ranges) {
                    int index = range.indexOf("-");
                    int rangeStart = Integer.parseInt(index < 0 ? range : range.substring(0, index));
                    int rangeEnd = Integer.parseInt(index < 0 ? range : range.substring(index+1));
                    for (int i = rangeStart; i <= rangeEnd; i++) {
                        String[] paperSize = resolutions.get(i).split("\\|");
                        // An empty resolution field counts as 300x300.
                        if (paperSize[2].length() == 0) {
                            paperSize[2] = "300x300";
                        }
                        String[] xyParts = paperSize[2].split("x");
                        int w = Integer.parseInt(xyParts[0]);
                        // Width takes the first part and height the last, so a single value such
                        // as "600" gives 600 for both axes.
                        int h = Integer.parseInt(xyParts[xyParts.length - 1]);
                        resolutionList.add(new ResolutionOption.Resolution(paperSize[0], paperSize[1], w, h, names[3] + "=" + paperSize[0]));
                        if (defaultPS == counter++) {
                            defaultResolutionSlot = paperSize[0];
                        }
                    }
                }
            }
            if (!resolutionList.isEmpty()) {
                sink.add(new ResolutionOption(
                        defaultResolutionSlot,
                        (resolutionList.toArray(new ResolutionOption.Resolution[0]))));
            }

            firstIndex = parts[5].indexOf(";");
            ArrayList<Object> colorModeList = new ArrayList<Object>();
            String defaultColorModeSlot = "";
            if (firstIndex != -1) {
                int defaultPS = Integer.parseInt(parts[5].substring(firstIndex + 1));
                String[] ranges = (parts[5].substring(0, firstIndex).length() == 0 ?
                        new String[]{} :
                            parts[5].substring(0, firstIndex).split(","));
                int counter = 0;
                for (String range : ranges) {
                    int index = range.indexOf("-");
                    int rangeStart = Integer.parseInt(index < 0 ? range : range.substring(0, index));
                    int rangeEnd = Integer.parseInt(index < 0 ? range : range.substring(index+1));
                    for (int i = rangeStart; i <= rangeEnd; i++) {
                        String[] paperSize = ColorModes.get(i).split("\\|");
                        colorModeList.add(new ColorModeList.ColorMode(paperSize[0], paperSize[1], names[4] + "=" + paperSize[0]));
                        if (defaultPS == counter++) {
                            defaultColorModeSlot = paperSize[0];
                        }
                    }
                }
            }
            if (!colorModeList.isEmpty()) {
                sink.add(new ColorModeList(
                        defaultColorModeSlot,
                        (colorModeList.toArray(new ColorModeList.ColorMode[0]))));
            }

            firstIndex = parts[6].indexOf(";");
            ArrayList<Object> duplexOptionList = new ArrayList<Object>();
            String defaultDuplnexOption = "";
            if (firstIndex != -1) {
                int defaultPS = Integer.parseInt(parts[6].substring(firstIndex + 1));
                String[] ranges = (parts[6].substring(0, firstIndex).length() == 0 ?
                        new String[]{} :
                            parts[6].substring(0, firstIndex).split(","));
                int counter = 0;
                for (String range : ranges) {
                    int index = range.indexOf("-");
                    int rangeStart = Integer.parseInt(index < 0 ? range : range.substring(0, index));
                    int rangeEnd = Integer.parseInt(index < 0 ? range : range.substring(index+1));
                    for (int i = rangeStart; i <= rangeEnd; i++) {
                        String[] paperSize = DuplexOptions.get(i).split("\\|");
                        // The rotated flag is set only when a third field exists and equals
                        // "Rotated"; a missing third field leaves it false.
                        duplexOptionList.add(new DuplexCapabilities.DuplexOption(paperSize[0], paperSize[1], paperSize.length > 2 && "Rotated".equals(paperSize[2]), names[5] + "=" + paperSize[0]));
                        if (defaultPS == counter++) {
                            defaultDuplnexOption = paperSize[0];
                        }
                    }
                }
            }
            if (!duplexOptionList.isEmpty()) {
                sink.add(new DuplexCapabilities(
                        defaultDuplnexOption,
                        (duplexOptionList.toArray(new DuplexCapabilities.DuplexOption[0]))));
            }
        } catch (Exception e) {
            // Parsing stops at the first error; capabilities already added stay in the sink, and
            // the error is recorded rather than rethrown.
            AnalyticsLogger.recordException(e);
        }
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest p, JobSink sink) {
        final File cacheDirExt = context.getExternalCacheDir();
        final File filesDir = context.getFilesDir();
        final File externalFilesDir = context.getExternalFilesDir(null);
        final MediaCapabilities mediaCapabilities = p.settings.get(MediaCapabilities.class);
        final ResolutionOption resolutionCapabilities = p.settings.get(ResolutionOption.class);
        final DuplexCapabilities duplexCapabilities = p.settings.get(DuplexCapabilities.class);
        final InputTrayCapabilities inputTrayCapabilities = p.settings.get(InputTrayCapabilities.class);
        final ColorModeList colorModes = p.settings.get(ColorModeList.class);
        final DuplexAttributes duplexAttributes = p.settings.get(DuplexAttributes.class);

        sink.accept(null, (in, out, pageRunner) -> writeRasterPages(mediaCapabilities, resolutionCapabilities, p, filesDir, duplexCapabilities, inputTrayCapabilities, colorModes, duplexAttributes, externalFilesDir, cacheDirExt, errorCallback, in, out, pageRunner));
    }
}
