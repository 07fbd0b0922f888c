/*
 * Fills a printer's paper, tray, resolution, color and duplex options from a per-driver table in
 * the app assets, then prints by running a native raster library as a process and streaming pages
 * into it. fillOptions finds the model's line in the table, whose pipe-separated fields pick
 * entries from the lists below it by index and name a default for each. buildJob sizes the
 * printable area from the chosen paper margins and dpi, starts the library with the chosen
 * settings as arguments, and writes a page-count byte, then for each page an index byte followed
 * by packed pixel rows. Closing the process input ends the job, after which a driver error fails
 * it. driverName, cut from the manufacturer string, names both the asset table and the library
 * folder.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.ColorModeList;
import options.DuplexCapabilities;
import options.InputTrayCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.analytics.AnalyticsLogger;
import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.drv.DrvProcess;
import com.torrofen.drv.DrvRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DrvRuntimeDriver extends PrinterDriver {

    /**
     * Manufacturer text before its first '|'. It names the asset table driverName.dat and the
     * folder that holds the native library.
     */
    private final String driverName;

    public DrvRuntimeDriver(DriverHost host, String manufacturer, String modelName) {
        super(host, manufacturer, modelName, true, true);
        // The manufacturer string must contain '|'. Otherwise indexOf returns -1 and substring
        // throws.
        driverName = manufacturer.substring(0, manufacturer.indexOf("|"));
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink opt) {
        // The number after the last '|' in the model name picks which line of the table's first
        // block describes this model.
        int manySides = Integer.parseInt(modelName.substring(modelName.lastIndexOf("|") + 1));
        try {
            AssetManager assetManager = context.getAssets();
            // Sections of the table are separated by blank lines, and the reads below depend on
            // this exact order of lines.
            BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open(driverName + ".dat")), 8192);
            String defaults = in.readLine();
            in.readLine();
            int i = manySides - 2;
            while (i > 0) {
                defaults = in.readLine();
                if (defaults != null && defaults.length() > 0) {
                    i--;
                } else {
                    break;
                }
            }
            // The line is split on '|' with limit -1 so empty trailing fields stay, keeping
            // indexes 0 to 6 in place. Field 0 is the driver data, field 1 the paper selection,
            // and fields 3 to 6 select trays, resolutions, color modes and duplex modes.
            String[] data = defaults.split("\\|", -1);
            opt.driverData = data[0];
            String line;
            // Skips the rest of the model block up to its blank line. The two lines after that are
            // passed over before the paper list.
            while (defaults.length() > 0) {
                defaults = in.readLine();
            }
            in.readLine();
            in.readLine();
            // Each list holds the raw lines of one section in file order. Their positions are the
            // indexes that the selection fields refer to.
            Vector<String> paperList = new Vector<>();
            Vector<String> trayList = new Vector<>();
            Vector<String> resList = new Vector<>();
            Vector<String> colorList = new Vector<>();
            Vector<String> duplexList = new Vector<>();
            while (true) {
                line = in.readLine();
                if (line == null || line.length() <= 0) {
                    break;
                } else {
                    paperList.add(line);
                }
            }
            // One line between the paper and tray lists is skipped. The tray, resolution, color
            // and duplex lists follow each other, separated only by blank lines.
            in.readLine();

            while (true) {
                line = in.readLine();
                if (line == null || line.length() <= 0) {
                    break;
                } else {
                    trayList.add(line);
                }
            }
            while (true) {
                line = in.readLine();
                if (line == null || line.length() <= 0) {
                    break;
                } else {
                    resList.add(line);
                }
            }
            while (true) {
                line = in.readLine();
                if (line == null || line.length() <= 0) {
                    break;
                } else {
                    colorList.add(line);
                }
            }
            while (true) {
                line = in.readLine();
                if (line == null || line.length() <= 0) {
                    break;
                } else {
                    duplexList.add(line);
                }
            }
            in.close();
            // Each selection field reads 'indexes;default'. Indexes are comma-separated single
            // numbers or inclusive 'from-to' ranges into the section list, and default counts
            // selected entries, not list positions. For '3-4,7;2' the entries at positions 3, 4
            // and 7 are offered, and the third of them, position 7, is the default. Without ';'
            // the section adds nothing.
            int cutter = data[1].indexOf(";");
            if (cutter != -1) {
                List<MediaCapabilities.PaperSize> paperSizes = new ArrayList<>();
                int defaultTray = Integer.parseInt(data[1].substring(cutter + 1));
                String indexs = data[1].substring(0, cutter);
                // An empty index part gives no entries, rather than one empty string that parseInt
                // would reject.
                String[] parts = indexs.length() == 0 ? new String[0] : indexs.split(",");
                int r = 0;
                String defaultMediaType = "";
                for (int s = 0; s < parts.length; s++) {
                    int index = parts[s].indexOf("-");
                    int from = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(0, index));
                    int to = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(index + 1));
                    for (int i1 = from; i1 <= to; i1++) {
                        // Paper lines read 'name|label|width height|left top right bottom', with
                        // the four margins separated by spaces.
                        String[] pd = paperList.get(i1).split("\\|");
                        String[] ph = pd[2].split(" ");
                        float ppw = Float.parseFloat(ph[0]);
                        float pph = Float.parseFloat(ph[1]);
                        String[] ma = pd[3].split(" ");
                        float mal = Float.parseFloat(ma[0]);
                        float mat = Float.parseFloat(ma[1]);
                        float mar = Float.parseFloat(ma[2]);
                        float mab = Float.parseFloat(ma[3]);
                        // The right and bottom values are stored as coordinates of the printable
                        // area but passed as distances from the edges. For example, width 612 with
                        // right edge 603.6 gives a right margin of 8.4.
                        paperSizes.add(new MediaCapabilities.PaperSize(pd[0], pd[1], Math.round(ppw), Math.round(pph), Math.round(mal), Math.round(pph - mab), Math.round(ppw - mar), Math.round(mat), null));
                        // Because && binds tighter than ||, a size named A4 (any case) always
                        // becomes the default. Otherwise the entry at selected position
                        // defaultTray is used, and only while no default has been set yet.
                        if (pd[0].equalsIgnoreCase("a4") || defaultTray == r && defaultMediaType.isEmpty()) {
                            defaultMediaType = pd[0];
                        }
                        r++;
                    }
                }
                // The media option is added only when at least one size was selected, so the sink
                // may lack it.
                if (!paperSizes.isEmpty()) {
                    opt.add(new MediaCapabilities(defaultMediaType, paperSizes.toArray(new MediaCapabilities.PaperSize[0])));
                }
            }
            // Tray lines read 'name|label'. traySel picks the default by selected position, and if
            // no position matches, the default stays empty.
            List<InputTrayCapabilities.InputTrayOption> trays = new ArrayList<>();
            int trayCut = data[3].indexOf(";");
            String defroll = "";
            if (trayCut != -1) {
                int traySel = Integer.parseInt(data[3].substring(trayCut + 1));
                String indexs = data[3].substring(0, trayCut);
                String[] parts = indexs.length() == 0 ? new String[0] : indexs.split(",");
                int r = 0;
                for (int s = 0; s < parts.length; s++) {
                    int index = parts[s].indexOf("-");
                    int from = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(0, index));
                    int to = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(index + 1));
                    for (int i1 = from; i1 <= to; i1++) {
                        String[] ra = trayList.get(i1).split("\\|");
                        trays.add(new InputTrayCapabilities.InputTrayOption(ra[0], ra[1]));
                        if (traySel == r) {
                            defroll = ra[0];
                        }
                        r++;
                    }
                }
            }
            if (!trays.isEmpty()) {
                opt.add(new InputTrayCapabilities(defroll, trays.toArray(new InputTrayCapabilities.InputTrayOption[0])));
            }
            List<ResolutionOption.Resolution> resolutions = new ArrayList<>();
            int resCut = data[4].indexOf(";");
            String defres = "";
            if (resCut != -1) {
                int resSel = Integer.parseInt(data[4].substring(resCut + 1));
                String indexs = data[4].substring(0, resCut);
                String[] parts = indexs.length() == 0 ? new String[0] : indexs.split(",");
                int r = 0;
                for (int s = 0; s < parts.length; s++) {
                    int index = parts[s].indexOf("-");
                    int from = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(0, index));
                    int to = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(index + 1));
                    for (int i1 = from; i1 <= to; i1++) {
                        // Resolution lines read 'name|label|dpi'. An empty dpi means 300x300,
                        // '300x600' gives 300 horizontal and 600 vertical, and a single '600'
                        // gives 600 for both because its first and last parts are the same.
                        String[] rs = resList.get(i1).split("\\|");
                        if (rs[2].length() == 0) {
                            rs[2] = "300x300";
                        }
                        String[] dpirs = rs[2].split("x");
                        int dpi1 = Integer.parseInt(dpirs[0]);
                        int dpi2 = Integer.parseInt(dpirs[dpirs.length - 1]);
                        resolutions.add(new ResolutionOption.Resolution(rs[0], rs[1], dpi1, dpi2));
                        if (resSel == r) {
                            defres = rs[0];
                        }
                        r++;
                    }
                }
            }
            if (!resolutions.isEmpty()) {
                opt.add(new ResolutionOption(defres, resolutions.toArray(new ResolutionOption.Resolution[0])));
            }
            List<ColorModeList.ColorMode> colors = new ArrayList<>();
            int colCut = data[5].indexOf(";");
            String defcol = "";
            if (colCut != -1) {
                int resSel = Integer.parseInt(data[5].substring(colCut + 1));
                String indexs = data[5].substring(0, colCut);
                String[] parts = indexs.length() == 0 ? new String[0] : indexs.split(",");
                int r = 0;
                for (int s = 0; s < parts.length; s++) {
                    int index = parts[s].indexOf("-");
                    int from = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(0, index));
                    int to = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(index + 1));
                    for (int i1 = from; i1 <= to; i1++) {
                        String[] rs = colorList.get(i1).split("\\|");
                        // Color lines read 'name|label', and the default is chosen by selected
                        // position as for trays.
                        colors.add(new ColorModeList.ColorMode(rs[0], rs[1], null));
                        if (resSel == r) {
                            defcol = rs[0];
                        }
                        r++;
                    }
                }
            }
            if (!colors.isEmpty()) {
                opt.add(new ColorModeList(defcol, colors.toArray(new ColorModeList.ColorMode[0])));
            }
            List<DuplexCapabilities.DuplexOption> duplexOptions = new ArrayList<>();
            int dupCut = data[6].indexOf(";");
            String dupDefault = "";
            if (dupCut != -1) {
                int dupSel = Integer.parseInt(data[6].substring(dupCut + 1));
                String indexs = data[6].substring(0, dupCut);
                String[] parts = indexs.length() == 0 ? new String[0] : indexs.split(",");
                int r = 0;
                for (int s = 0; s < parts.length; s++) {
                    int index = parts[s].indexOf("-");
                    int from = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(0, index));
                    int to = Integer.parseInt(index < 0 ? parts[s] : parts[s].substring(index + 1));
                    for (int i1 = from; i1 <= to; i1++) {
                        String[] rs = duplexList.get(i1).split("\\|");
                        // A third field equal to 'Rotated' marks the duplex mode as rotated. A
                        // missing third field means not rotated.
                        duplexOptions.add(new DuplexCapabilities.DuplexOption(rs[0], rs[1], rs.length > 2 && "Rotated".equals(rs[2]), null));
                        if (dupSel == r) {
                            dupDefault = rs[0];
                        }
                        r++;
                    }
                }
            }
            if (!duplexOptions.isEmpty()) {
                opt.add(new DuplexCapabilities(dupDefault, duplexOptions.toArray(new DuplexCapabilities.DuplexOption[0])));
            }
        } catch (Exception e) {
            // Any read or parse failure is recorded and stops filling. Options already added to
            // the sink remain, so a bad tray field still leaves the paper sizes in place.
            AnalyticsLogger.recordException(e);
        }
    }

    @Override
    protected void buildJob(final Context context,
            final ErrorCallback callback,
            final PrintRequest printRequest,
            JobSink jobSink) {

        // Settings are read once here. Media size and resolution are dereferenced inside the job
        // without null checks, while color, duplex and tray fall back to defaults when absent.
        File filesDir = context.getFilesDir();
        MediaCapabilities mediaSize = printRequest.settings.get(MediaCapabilities.class);
        ResolutionOption resolution = printRequest.settings.get(ResolutionOption.class);
        ColorModeList colorMode = printRequest.settings.get(ColorModeList.class);
        DuplexCapabilities duplexMode = printRequest.settings.get(DuplexCapabilities.class);
        InputTrayCapabilities paperSource = printRequest.settings.get(InputTrayCapabilities.class);
        jobSink.accept(null, (input, output, runner) -> {
            try {
                // The printable width in device pixels is the right-margin coordinate minus the
                // left margin, both converted at the horizontal dpi.
                int printerWidthPx = UnitConverter.pointsToPixels(mediaSize.selected.width - mediaSize.selected.marginRight, resolution.selected.horizontalDpi)
                        - UnitConverter.pointsToPixels(mediaSize.selected.marginLeft, resolution.selected.horizontalDpi);
                // The height uses printRequest.pageHeight, the paper height, converted at the
                // vertical dpi.
                int printerHeightPx = UnitConverter.pointsToPixels(printRequest.pageHeight - mediaSize.selected.marginBottom, resolution.selected.verticalDpi)
                        - UnitConverter.pointsToPixels(mediaSize.selected.marginTop, resolution.selected.verticalDpi);

                DrvProcess p = null;
                // The library lives at filesDir/driverName/ under driverName with 'drv_' replaced
                // by 'lib' plus '.so'. For driverName 'drv_x' that is drv_x/libx.so.
                File drv = new File(filesDir, driverName + File.separator + (driverName.replace("drv_", "lib") + ".so"));
                String name = (String) printRequest.settings.driverData;
                try {
                    // Arguments are positional: library path, driver data, printable width and
                    // height in pixels, horizontal dpi, then the color, paper, resolution, duplex
                    // and tray names, then three zeros. Absent options pass '', 'None' and 'Auto'.
                    p = DrvRuntime.start(new String[]{
                        drv.getAbsolutePath(),
                        name,
                        String.valueOf(printerWidthPx),
                        String.valueOf(printerHeightPx),
                        String.valueOf(resolution.selected.horizontalDpi),
                        colorMode != null ? colorMode.selected.name : "",
                        mediaSize.selected.name,
                        resolution.selected.name,
                        duplexMode != null ? duplexMode.selected.name : "None",
                        paperSource != null ? paperSource.selected.name : "Auto",
                        "0",
                        "0",
                        "0"
                    }, null);
                } catch (UnsatisfiedLinkError e) {
                    // A library that fails to load is reported to the callback and rethrown as an
                    // IOException, so the job fails.
                    callback.onError(connection.sourceId, e);
                    throw new IOException(e);
                }

                p.setOutput(output, false, printRequest.mirror);
                // Bytes written to the process input form the raster stream. The driver's output
                // goes to the job output set just above.
                OutputStream o = p.getInput();

                try {
                    // This is the first byte of the stream: the job's page count (printRequest.offset,
                    // pages times copies), of which only the low 8 bits are sent. A write failure is
                    // reported as the driver's error text if it has one, otherwise as its log.
                    o.write(new byte[]{(byte) (printRequest.offset & 0xFF)});
                } catch (Exception e) {
                    if (p.getError() != null)
                        throw new IOException(p.getError());
                    throw new IOException(p.getLog(), e);
                }

                // Only a color mode named exactly MONO sends one gray byte per pixel. Any other
                // mode, or none, sends three bytes.
                boolean bw = colorMode != null && colorMode.selected.name.equals("MONO");
                // A final copy of p so that the page lambdas can capture it.
                final DrvProcess drvProcess = p;
                try {
                runner.run((page, lastPage, pageSink) -> {
                    try {
                        try {
                            // The page's index is sent as one byte before its rows, so indexes
                            // above 255 wrap.
                            o.write(new byte[]{(byte) (page & 0xFF)});
                        } catch (Exception e) {
                            if (drvProcess.getError() != null)
                                throw new IOException(drvProcess.getError());
                            throw new IOException(drvProcess.getLog(), e);
                        }
                        pageSink.provide((pageIndex, bitmap) -> {
                            try {
                                int w = bitmap.getWidth();
                                int h1 = bitmap.getHeight();
                                // The whole bitmap is copied into ba, then each row is packed into
                                // the start of that same array. This works because the write index
                                // pi grows by 1 or 3 per pixel while the read index li grows by 4,
                                // so no unread byte is overwritten.
                                byte[] ba = new byte[bitmap.getByteCount()];
                                ByteBuffer bb = ByteBuffer.wrap(ba);
                                bitmap.copyPixelsToBuffer(bb);
                                int li = 0;
                                int st = bw ? 1 : 3;
                                // Rows may carry padding beyond four bytes per pixel, and
                                // line_align skips it after each row.
                                int line_align = (bitmap.getRowBytes() - w * 4);
                                // Packs each 4-byte pixel row in place into gray or RGB bytes before streaming it.
                                for (int y = 0; y < h1; y++) {
                                    int pi = 0;
                                    do {
                                        if (bw) {
                                            // The weights 306, 601 and 117 sum to 1024, so the
                                            // shift by 10 divides by that sum, and full white
                                            // 255,255,255 stays 255.
                                            int gray = ((ba[li] & 0x000000FF) * 306 + (ba[li + 1] & 0x000000FF) * 601 + (ba[li + 2] & 0x000000FF) * 117 >> 10);
                                            ba[pi] = (byte) (gray & 0xFF);
                                            pi++;
                                        } else {
                                            // The fourth byte of each pixel is dropped.
                                            ba[pi] = ba[li];
                                            ba[pi + 1] = ba[li + 1];
                                            ba[pi + 2] = ba[li + 2];
                                            pi += 3;
                                        }
                                        li += 4;
                                    } while (pi < st * w);
                                    try {
                                        // Each row is written and flushed as soon as it is packed,
                                        // pi bytes long: w bytes for mono, 3w otherwise.
                                        o.write(ba, 0, pi);
                                        o.flush();
                                    } catch (Exception e) {
                                        if (drvProcess.getError() != null)
                                            throw new IOException(drvProcess.getError());
                                        throw new IOException(drvProcess.getLog(), e);
                                    }
                                    li += line_align;
                                }
                            } catch (Throwable t) {
                                throw sneakyThrow(t);
                            }
                        });
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                });
                } catch (Throwable t) {
                    // If page rendering fails, the input is closed with close errors ignored, and
                    // the process is destroyed before the original failure is rethrown.
                    try {
                        o.close();
                    } catch (IOException ignored) {
                    }
                    p.destroy();
                    throw t;
                }

                // Closing the input signals end of data to the driver. The process is waited on
                // before its error is checked, and destroyed before that error fails the job.
                o.close();
                p.waitFor();
                if (p.getError() != null) {
                    String error = p.getError();
                    p.destroy();
                    throw new IOException(error);
                }
                p.destroy();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    // Rethrows checked exceptions from lambdas whose interfaces do not declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked under type erasure, so the throwable is rethrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
