/*
 * Runs a native raster printer driver as a separate process and talks to it through a
 * length-prefixed binary message protocol. fillOptions reads a model data asset and turns it into
 * media, tray, resolution and duplex capabilities, plus a DriverConfig that is stored as the
 * sink's driverData. buildJob hands printPage to the job sink. printPage starts the native
 * library, performs the handshake and sends key=value parameters built from the selected options
 * and the DriverConfig. It then streams each rendered bitmap as packed RGB rows and closes the
 * page and the job. Most IjsSession calls write one message and read its status reply before
 * returning, so calls must follow one another in strict order on the one session.
 */
package printer.raster2;

import options.CapabilitiesSink;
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

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class IjsPrintDriver extends PrinterDriver {
    /**
     * Built with Locale.US symbols so the formatted paper sizes always use '.' as the decimal
     * separator, whatever the device locale.
     */
    private static final DecimalFormat decimalFormat;

    static {
        decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    }

    public IjsPrintDriver(final DriverHost host, final String modelName, final String resId) {
        super(host, modelName, resId, true, true);
    }

    /**
     * Holds what fillOptions derives from the model data file. printPage reads it back from
     * job.settings.driverData.
     */
    private static class DriverConfig {
        /**
         * Built as the asset's description line, then '|', then the model id with any ';' suffix
         * removed; printPage takes its first '|' field to locate the native library.
         */
        final String driverId;
        /**
         * Comma-separated key=value list that begins with STP_VERSION; printPage splits it on ','
         * and '=' with no handling of empty entries.
         */
        final String settings;
        /**
         * Holds a single "STP_DATA_PATH=<absolute path>" string, passed as the second array to
         * DrvRuntime.start.
         */
        final String dataPath;

        private DriverConfig(final String driverId, final String settings, final String dataPath) {
            this.driverId = driverId;
            this.settings = settings;
            this.dataPath = dataPath;
        }
    }

    // Each message is a command id and its total size, followed by the payload.
    private static class IjsSession {
        /**
         * The started driver process; its stdin and stdout carry the protocol, and its error text
         * supplies the message for newError.
         */
        private final DrvProcess runtime;
        /**
         * DataOutputStream writes every int big-endian, so the peer must read the header fields in
         * that byte order.
         */
        private final DataOutputStream output;
        private final DataInputStream input;

        IjsSession(final DrvProcess runtime) {
            this.runtime = runtime;
            this.output = new DataOutputStream(runtime.getOutputStream());
            this.input = new DataInputStream(runtime.getInputStream());
        }

        /**
         * The value tested is the first int of the reply, the id field, and any non-zero value is
         * treated as a failure.
         */
        private void checkStatus() throws IOException {
            if (this.readStatus() != 0) {
                throw this.newError();
            }
        }

        private IOException newError() {
            return new IOException("IJS Error: " + this.runtime.getErrorText());
        }

        /**
         * Reads an 8-byte header (id and total size) and discards whatever payload the size
         * announces beyond it, so the stream stays aligned for the next reply.
         */
        private int readStatus() throws IOException {
            int command = this.input.readInt();
            int size = this.input.readInt() - 8;
            if (size > 0) {
                byte[] buf = new byte[size];
                this.input.readFully(buf);
            }
            return command;
        }

        /**
         * The reply carries one int after the 8-byte header, hence the subtraction of 12. Any
         * remaining bytes are skipped, and the id and that int are returned as a pair.
         */
        private int[] readResponse() throws IOException {
            int command = this.input.readInt();
            int size = this.input.readInt() - 12;
            int status = this.input.readInt();
            if (size > 0) {
                byte[] buf = new byte[size];
                this.input.readFully(buf);
            }
            return new int[]{command, status};
        }

        /**
         * The size field counts the header itself: two ints, 8 bytes. sendCommandArg and
         * sendCommandArgs add 4 bytes per argument, giving 12 and 16.
         */
        private void sendCommand(final int command) throws IOException {
            this.output.writeInt(command);
            this.output.writeInt(8);
            this.output.flush();
        }

        private void sendCommandArg(final int command, final int arg) throws IOException {
            this.output.writeInt(command);
            this.output.writeInt(12);
            this.output.writeInt(arg);
            this.output.flush();
        }

        private void sendCommandArgs(final int command, final int arg1, final int arg2) throws IOException {
            this.output.writeInt(command);
            this.output.writeInt(16);
            this.output.writeInt(arg1);
            this.output.writeInt(arg2);
            this.output.flush();
        }

        /**
         * Payload is the arg, a byte count, then key, one zero byte and value. The total is 8
         * header bytes plus 8 for those two ints plus the string bytes, e.g. key "Dpi" and value
         * "300x300" give 16 + 3 + 1 + 7 = 27.
         */
        private void sendStringCommand(final int command, final int arg, final String key, final String value) throws IOException {
            this.output.writeInt(command);
            this.output.writeInt(4 * 4 + key.length() + 1 + value.length());
            this.output.writeInt(arg);
            this.output.writeInt(key.length() + 1 + value.length());
            // writeBytes keeps only the low byte of each char, so the char-based lengths above
            // equal the bytes written only for single-byte characters.
            this.output.writeBytes(key);
            this.output.write(0);
            this.output.writeBytes(value);
            this.output.flush();
        }

        void setCopies(final int copies) throws IOException {
            this.sendCommandArg(6, copies);
            this.checkStatus();
        }

        void beginRaster() throws IOException {
            this.sendCommand(14);
            this.checkStatus();
        }

        void endPage() throws IOException {
            this.sendCommand(5);
            this.checkStatus();
        }

        /**
         * Every failed check stops the process before throwing, because no session is handed back
         * to the caller to clean up.
         */
        void handshake() throws IOException {
            // The greeting is raw bytes; the reply must be the line "IJS", one byte equal to 0xab,
            // then the line "v1", read in that order.
            this.output.writeBytes("IJS\n\252v1\n");
            this.output.flush();
            final String header = this.input.readLine();
            if (!"IJS".equals(header)) {
                this.runtime.stop();
                throw this.newError();
            }
            final int endian = this.input.read();
            if (endian != 0xab) {
                this.runtime.stop();
                throw this.newError();
            }
            final String version = this.input.readLine();
            if (!"v1".equals(version)) {
                this.runtime.stop();
                throw this.newError();
            }
            final int STP_CMD_QUERY_SPEED = 2;
            // Sends command 2 with argument 30; the reply must carry id 3 and a value of at least
            // 30, or the session is rejected.
            this.sendCommandArg(STP_CMD_QUERY_SPEED, 30);
            final int STP_RSP_QUERY_SPEED = 3;
            int[] result = this.readResponse();
            if (result[0] != STP_RSP_QUERY_SPEED || result[1] < 30) {
                this.runtime.stop();
                throw this.newError();
            }
        }

        /**
         * No status reply is read here. Success is judged only by the process exit code, and
         * waitFor blocks until the process ends.
         */
        void endJob() throws IOException {
            this.sendCommand(17);
            if (this.runtime.waitFor() != 0) {
                throw this.newError();
            }
        }

        void setMedia(final int index) throws IOException {
            this.sendCommandArg(7, index);
            this.checkStatus();
        }

        void endRaster() throws IOException {
            this.sendCommand(16);
            this.checkStatus();
        }

        void beginJob() throws IOException {
            this.sendCommand(4);
            this.checkStatus();
        }

        /**
         * The header declares count bytes of payload. Those bytes follow the two-argument message
         * directly, and a status reply is read only after the whole row has been flushed.
         */
        void sendRasterData(final int length, final byte[] data, final int offset, final int count) throws IOException {
            this.sendCommandArgs(15, length, count);
            this.output.write(data, offset, count);
            this.output.flush();
            this.checkStatus();
        }

        /**
         * Every call site passes 0 as arg.
         */
        void setParam(final int arg, final String key, final String value) throws IOException {
            this.sendStringCommand(0xc, arg, key, value);
            this.checkStatus();
        }
    }

    /**
     * Runs one print job end to end on the calling thread. Parameters go out before any raster
     * data, each render phase is bracketed by beginRaster and endRaster, and setMedia, endPage and
     * endJob come last. After every step the process's error stream is polled, and any error text
     * aborts the job as an IOException, which is rethrown unchecked.
     */
    private void printPage(
            final MediaCapabilities paperSize,
            final ResolutionOption resolution,
            final PrintRequest job,
            final DuplexCapabilities duplexOptions,
            final InputTrayCapabilities inputTrayOption,
            final File filesDir, final ErrorCallback errorCallback,
            final InputStream input, final OutputStream output,
            final PageRunner renderer
    ) {
        try {
            final MediaCapabilities.PaperSize media = paperSize.selected;
            final ResolutionOption.Resolution dpi = resolution.selected;
            // These fixed keys match the row packing below: 3 channels of 8 bits, i.e. 3 bytes per
            // pixel. Width is the pixel position of the right margin edge minus the pixels of the
            // left margin; Height does the same vertically, using job.pageHeight rather than the
            // media height.
            final String[] profile = {
                    "OutputFD=2",
                    "NumChan=3",
                    "BitsPerSample=8",
                    "ColorSpace=DeviceRGB",
                    "Width=" + (UnitConverter.pointsToPixels(media.width - media.marginRight, dpi.horizontalDpi) - UnitConverter.pointsToPixels(media.marginLeft, dpi.horizontalDpi)),
                    "Height=" + (UnitConverter.pointsToPixels(job.pageHeight - media.marginBottom, dpi.verticalDpi) - UnitConverter.pointsToPixels(media.marginTop, dpi.verticalDpi)),
                    "Dpi=" + dpi.horizontalDpi + "x" + dpi.verticalDpi
            };
            // The cast requires that fillOptions set the sink's driverData for this job's
            // settings; otherwise driverOptions is null or the wrong type.
            final DriverConfig driverOptions = (DriverConfig) job.settings.driverData;
            final String[] driverProfile = driverOptions.settings.split(",");
            // Unlike the other profiles, media.extra has no null fallback, so every selected paper
            // size must carry a String[] profile; fillOptions always gives one.
            final String[] sizeProfile = (String[]) media.extra;
            final String[] resolutionProfile = dpi.extra != null ? (String[]) dpi.extra : new String[]{};
            final String[] duplexProfile = duplexOptions != null ? (String[]) ((DuplexCapabilities.DuplexOption) duplexOptions.selected).value : new String[]{};
            final String[] inputTrayProfile = inputTrayOption != null ? (String[]) ((InputTrayCapabilities.InputTrayOption) inputTrayOption.selected).value : new String[]{};

            // Uses the first '|' field of driverId (the first field of the description line) as a
            // directory, and the text after its first '_' as the library name, e.g. "ab_cd" gives
            // "ab_cd/libcd.so" under filesDir.
            final String fileName = driverOptions.driverId.split("\\|")[0] + File.separator + "lib" + driverOptions.driverId.split("\\|")[0].split("_")[1] + ".so";

            DrvProcess drvProcess;
            try {
                drvProcess = DrvRuntime.start(new String[]{new File(filesDir, fileName).getAbsolutePath()}, new String[]{driverOptions.dataPath});
            } catch (UnsatisfiedLinkError e) {
                errorCallback.onError(this.connection.sourceId, e);
                throw new IOException(e);
            }

            final IjsSession session = new IjsSession(drvProcess);
            session.handshake();
            session.beginJob();
            // Copies are always sent as 0.
            session.setCopies(0);

            // Each entry must be key=value. split("=") keeps only the text between the first and
            // second '=', and an entry with no '=' throws ArrayIndexOutOfBoundsException.
            for (String option : profile) {
                String[] res = option.split("=");
                session.setParam(0, res[0], res[1]);
            }
            // Driver settings entries are not filtered for empty strings, unlike the four optional
            // profiles below.
            for (String option : driverProfile) {
                String[] res = option.split("=");
                session.setParam(0, res[0], res[1]);
            }
            // Parameter order is fixed: base profile, driver settings, resolution, duplex, input
            // tray, then paper size. Empty entries in the last four are skipped.
            for (String option : resolutionProfile) {
                if (!option.equals("")) {
                    String[] res = option.split("=");
                    session.setParam(0, res[0], res[1]);
                }
            }
            for (String option : duplexProfile) {
                if (!option.equals("")) {
                    String[] res = option.split("=");
                    session.setParam(0, res[0], res[1]);
                }
            }
            for (String option : inputTrayProfile) {
                if (!option.equals("")) {
                    String[] res = option.split("=");
                    session.setParam(0, res[0], res[1]);
                }
            }
            for (String option : sizeProfile) {
                if (!option.equals("")) {
                    String[] res = option.split("=");
                    session.setParam(0, res[0], res[1]);
                }
            }
            // Redirection is set up only after all parameters are accepted and before any raster
            // data, so the driver's print output reaches the job's output stream.
            drvProcess.redirectOutput(output, true, job.mirror);

            // Lambdas cannot throw checked exceptions, so failures inside them go through
            // sneakyThrow and leave renderer.run unchanged; the outer catch then rethrows them.
            renderer.run((pages, progress, consumer) -> {
                try {
                    session.beginRaster();
                    drvProcess.readErrors();
                    if (drvProcess.getError() != null) {
                        throw new IOException(drvProcess.getError());
                    }
                    // Runs for each bitmap the consumer supplies, between the one beginRaster and
                    // endRaster of this render pass.
                    consumer.provide((page, bitmap) -> {
                        try {
                            // Packs each 4-byte pixel row into RGB in place and sends it row by row
                            byte[] pixels = new byte[bitmap.getByteCount()];
                            // Assumes 4 bytes per pixel in the copied buffer; the first three
                            // bytes of each pixel are kept and the fourth is dropped.
                            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
                            int rowMax = bitmap.getWidth() * 3;
                            // Padding bytes at the end of each source row; srcOffset skips them so
                            // the next row starts at rowBytes * (i + 1).
                            int lineGap = bitmap.getRowBytes() - bitmap.getWidth() * 4;
                            // srcOffset runs over the whole buffer, while j restarts at 0 for
                            // every row. Packing in place is sound because the read position is
                            // never behind the write position: for a 2-pixel row, bytes 0-2 stay
                            // put and bytes 4-6 move to 3-5.
                            int srcOffset = 0;
                            for (int i = 0; i < bitmap.getHeight(); i++) {
                                int j = 0;
                                // A do-while copies at least one pixel per row, even if the width
                                // were 0.
                                do {
                                    pixels[j] = pixels[srcOffset];
                                    pixels[j + 1] = pixels[srcOffset + 1];
                                    pixels[j + 2] = pixels[srcOffset + 2];
                                    j += 3;
                                    srcOffset += 4;
                                } while (j < rowMax);
                                srcOffset += lineGap;
                                // Sends the first j bytes (width * 3) as one raster message per
                                // row, which overwrites the front of the buffer before the next
                                // row is packed.
                                session.sendRasterData(0, pixels, 0, j);
                                drvProcess.readErrors();
                                if (drvProcess.getError() != null) {
                                    throw new IOException(drvProcess.getError());
                                }
                            }
                        } catch (Throwable e) {
                            throw sneakyThrow(e);
                        }
                    });
                    // The raster phase is closed once all bitmaps are sent, and the error stream
                    // is checked again before returning to the renderer.
                    session.endRaster();
                    drvProcess.readErrors();
                    if (drvProcess.getError() != null) {
                        throw new IOException(drvProcess.getError());
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            });

            // Media index 0 is sent after all raster data, followed by the end of the page.
            session.setMedia(0);
            drvProcess.readErrors();
            if (drvProcess.getError() != null) {
                throw new IOException(drvProcess.getError());
            }
            session.endPage();
            drvProcess.readErrors();
            if (drvProcess.getError() != null) {
                throw new IOException(drvProcess.getError());
            }
            // readAllErrors, unlike readErrors, is used once the job is ended and again after the
            // process is stopped.
            session.endJob();
            drvProcess.readAllErrors();
            if (drvProcess.getError() != null) {
                throw new IOException(drvProcess.getError());
            }

            // Closing the process's input signals end of data before stop is called; any error
            // text reported after that still fails the job.
            drvProcess.getOutputStream().close();
            drvProcess.stop();
            drvProcess.readAllErrors();
            if (drvProcess.getError() != null) {
                throw new IOException(drvProcess.getError());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Derives capabilities from the "<asset>.dat" file named before the first '|' of modelName.
     * The number after the last '|' is the 1-based line of the model entry. The file holds a
     * description line, a skipped line, the model block, then blank-line-separated sections of
     * media, tray, resolution and duplex lines. Any exception is only recorded, so the sink may be
     * left with driverData and some capabilities, or with none.
     */
    @Override
    protected void fillOptions(final Context context, final CapabilitiesSink sink) {
        int userIndex = Integer.parseInt(this.modelName.substring(this.modelName.lastIndexOf("|") + 1));
        try {
            // The asset stream is closed only on the success path below.
            InputStream is = context.getAssets().open(this.modelName.substring(0, this.modelName.indexOf("|")) + ".dat");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr, 8192);
            // Description line: field 0 names a directory under the external files dir, and field
            // 1 holds a version string.
            String descLine = br.readLine();
            br.readLine();
            String modelLine = null;
            for (int i = userIndex - 1; i > 1; i--) {
                modelLine = br.readLine();
                if (modelLine == null || modelLine.length() <= 0) {
                    break;
                }
            }
            // Skips the rest of the model block up to its blank line (or end of file), so the
            // section reads start at the media lines.
            while (true) {
                String line = br.readLine();
                if (line == null || line.length() <= 0) {
                    break;
                }
            }
            // Each section ends at the first empty line or at end of file, and the next section
            // starts right after it. Indices in the model line are positions within these lists,
            // starting at 0.
            Vector<String> mediaLines = new Vector<>();
            while (true) {
                String line2 = br.readLine();
                if (line2 != null && line2.length() > 0) {
                    mediaLines.add(line2);
                } else {
                    Vector<String> trayLines = new Vector<>();
                    while (true) {
                        String line3 = br.readLine();
                        if (line3 != null && line3.length() > 0) {
                            trayLines.add(line3);
                        } else {
                            Vector<String> colorLines = new Vector<>();
                            while (true) {
                                String line4 = br.readLine();
                                if (line4 != null && line4.length() > 0) {
                                    colorLines.add(line4);
                                } else {
                                    Vector<String> duplexLines = new Vector<>();
                                    while (true) {
                                        String line5 = br.readLine();
                                        if (line5 != null && line5.length() > 0) {
                                            duplexLines.add(line5);
                                        } else {
                                            // The -1 limit keeps trailing empty fields, so
                                            // modelLineSplit[5] exists even when the driver
                                            // settings field is empty. Fields 1 to 4 are the
                                            // media, tray, resolution and duplex index lists.
                                            String[] modelLineSplit = modelLine.split("\\|", -1);
                                            int ppIndex = modelLineSplit[0].indexOf(";");
                                            String[] descLineSplit = descLine.split("\\|");
                                            int endIndex = descLineSplit[1].length() - 1;
                                            // Strips trailing characters above '9' (letters and
                                            // the like), e.g. "5.2.14a" becomes "5.2.14".
                                            // Characters such as '.' stop the scan.
                                            while (descLineSplit[1].charAt(endIndex) > '9') {
                                                endIndex--;
                                            }
                                            String driverId = descLine + "|" + (ppIndex < 0 ? modelLineSplit[0] : modelLineSplit[0].substring(0, ppIndex));
                                            String driverSettings = "STP_VERSION=" + descLineSplit[1].substring(0, endIndex + 1) + "," + modelLineSplit[5];
                                            String driverDataPath = "STP_DATA_PATH=" + new File(context.getExternalFilesDir(null), descLineSplit[0]).getAbsolutePath();
                                            // Set before any capability is parsed, so a parse
                                            // failure later still leaves driverData in place.
                                            sink.driverData = new DriverConfig(driverId, driverSettings, driverDataPath);
                                            br.close();
                                            List<MediaCapabilities.PaperSize> mediaOptions = new ArrayList<>();
                                            int mediaDefault;
                                            String mediaDefaultId = "";
                                            int mediaIdx = 0;
                                            // Each index field has the form "list;default". The
                                            // list is comma-separated single indices or inclusive
                                            // ranges, e.g. "0-2,5;1" selects entries 0, 1, 2 and
                                            // 5, and the default is position 1 among them, entry
                                            // 1. A field with no ';' makes substring throw.
                                            int mediaDPIndex = modelLineSplit[1].indexOf(";");
                                            mediaDefault = Integer.parseInt(modelLineSplit[1].substring(mediaDPIndex + 1));
                                            String mediaLine = modelLineSplit[1].substring(0, mediaDPIndex);
                                            String[] mediaLines2 = mediaLine.length() == 0 ? new String[0] : mediaLine.split(",");
                                            for (int i = 0; i < mediaLines2.length; i++) {
                                                int dashIndex = mediaLines2[i].indexOf("-");
                                                int start = Integer.parseInt(dashIndex < 0 ? mediaLines2[i] : mediaLines2[i].substring(0, dashIndex));
                                                // end is assigned only once; the loop ends because
                                                // start is incremented at the bottom of the body.
                                                for (int end = Integer.parseInt(dashIndex < 0 ? mediaLines2[i] : mediaLines2[i].substring(dashIndex + 1)); start <= end; end = end) {
                                                    // Media line: id | name | "width height" | "left top
                                                    // right bottom" | optional profile, all in points.
                                                    // An index past the end of mediaLines throws and
                                                    // ends parsing.
                                                    String[] lineSplit = mediaLines.get(start).split("\\|", -1);
                                                    float width = Float.parseFloat(lineSplit[2].split(" ")[0]);
                                                    float height = Float.parseFloat(lineSplit[2].split(" ")[1]);
                                                    float left = Float.parseFloat(lineSplit[3].split(" ")[0]);
                                                    float top = Float.parseFloat(lineSplit[3].split(" ")[1]);
                                                    float right = Float.parseFloat(lineSplit[3].split(" ")[2]);
                                                    float bottom = Float.parseFloat(lineSplit[3].split(" ")[3]);
                                                    // With no profile field, a PaperSize parameter in
                                                    // inches is made from the points: 612 x 792 gives
                                                    // "PaperSize=8.50x11.00".
                                                    String[] profile = (lineSplit.length <= 4 || lineSplit[4] == null)
                                                            ? new String[] {"PaperSize=" + decimalFormat.format(width / 72.0d)
                                                            + "x" + decimalFormat.format(height / 72.0d)}
                                                            : lineSplit[4].split(",");
                                                    // Right and bottom margins are passed as width -
                                                    // right and height - bottom, e.g. width 612 with
                                                    // right 18 gives 594.
                                                    mediaOptions.add(new MediaCapabilities.PaperSize(
                                                            lineSplit[0],
                                                            lineSplit[1],
                                                            Math.round(width),
                                                            Math.round(height),
                                                            Math.round(left),
                                                            Math.round(height - bottom),
                                                            Math.round(width - right),
                                                            Math.round(top),
                                                            profile
                                                    ));
                                                    // An "a4" entry always becomes the default, even one
                                                    // listed after the default position. The index
                                                    // default is used only while no id has been chosen
                                                    // yet.
                                                    if (lineSplit[0].equalsIgnoreCase("a4") || (mediaDefault == mediaIdx && mediaDefaultId.isEmpty())) {
                                                        mediaDefaultId = lineSplit[0];
                                                    }
                                                    ++mediaIdx;
                                                    ++start;
                                                }
                                            }
                                            // A capability is added only when at least one entry
                                            // was listed; an empty list leaves that option out
                                            // entirely, so printPage sees null for it.
                                            if (!mediaOptions.isEmpty()) {
                                                MediaCapabilities.PaperSize[] options = mediaOptions.toArray(new MediaCapabilities.PaperSize[0]);
                                                sink.add(new MediaCapabilities(mediaDefaultId, options));
                                            }

                                            List<InputTrayCapabilities.InputTrayOption> inputTrayOptions = new ArrayList<>();
                                            int inputTrayDefault;
                                            String inputTrayDefaultId = "";
                                            int inputTrayIdx = 0;
                                            int inputTrayDPIndex = modelLineSplit[2].indexOf(";");
                                            inputTrayDefault = Integer.parseInt(modelLineSplit[2].substring(inputTrayDPIndex + 1));
                                            String inputTrayLine = modelLineSplit[2].substring(0, inputTrayDPIndex);
                                            String[] inputTrayLines2 = inputTrayLine.length() == 0 ? new String[0] : inputTrayLine.split(",");
                                            for (int i = 0; i < inputTrayLines2.length; i++) {
                                                int dashIndex = inputTrayLines2[i].indexOf("-");
                                                int start = Integer.parseInt(dashIndex < 0 ? inputTrayLines2[i] : inputTrayLines2[i].substring(0, dashIndex));
                                                int end = Integer.parseInt(dashIndex < 0 ? inputTrayLines2[i] : inputTrayLines2[i].substring(dashIndex + 1));
                                                while (start <= end) {
                                                    // Tray line: id | name | comma-separated parameter
                                                    // list sent as-is by printPage. Unlike media, the
                                                    // default is taken purely by position.
                                                    String[] lineSplit = trayLines.get(start).split("\\|");
                                                    if (inputTrayDefault == inputTrayIdx) {
                                                        inputTrayDefaultId = lineSplit[0];
                                                    }
                                                    inputTrayOptions.add(new InputTrayCapabilities.InputTrayOption(
                                                            lineSplit[0], lineSplit[1],
                                                            lineSplit[2].split(",")));
                                                    ++inputTrayIdx;
                                                    ++start;
                                                }
                                            }
                                            if (!inputTrayOptions.isEmpty()) {
                                                InputTrayCapabilities.InputTrayOption[] options = inputTrayOptions.toArray(new InputTrayCapabilities.InputTrayOption[0]);
                                                sink.add(new InputTrayCapabilities(inputTrayDefaultId, options));
                                            }

                                            List<ResolutionOption.Resolution> resolutionOptions = new ArrayList<>();
                                            int resolutionDefault;
                                            String resolutionDefaultId = "";
                                            int resolutionIdx = 0;
                                            int resolutionDPIndex = modelLineSplit[3].indexOf(";");
                                            resolutionDefault = Integer.parseInt(modelLineSplit[3].substring(resolutionDPIndex + 1));
                                            String resolutionLine = modelLineSplit[3].substring(0, resolutionDPIndex);
                                            String[] resolutionLines2 = resolutionLine.length() == 0 ? new String[0] : resolutionLine.split(",");
                                            for (int i = 0; i < resolutionLines2.length; i++) {
                                                int dashIndex = resolutionLines2[i].indexOf("-");
                                                int start = Integer.parseInt(dashIndex < 0 ? resolutionLines2[i] : resolutionLines2[i].substring(0, dashIndex));
                                                int end = Integer.parseInt(dashIndex < 0 ? resolutionLines2[i] : resolutionLines2[i].substring(dashIndex + 1));
                                                while (start <= end) {
                                                    String[] lineSplit = colorLines.get(start).split("\\|");

                                                    // An empty dpi field falls back to 300x300. A single
                                                    // value such as "360" becomes 360 by 360, because
                                                    // both the first and the last split element are
                                                    // used.
                                                    if (lineSplit[2].length() == 0) {
                                                        lineSplit[2] = "300x300";
                                                    }
                                                    String[] dpiSplit = lineSplit[2].split("x");
                                                    if (resolutionDefault == resolutionIdx) {
                                                        resolutionDefaultId = lineSplit[0];
                                                    }
                                                    resolutionOptions.add(new ResolutionOption.Resolution(
                                                            lineSplit[0], lineSplit[1],
                                                            Integer.parseInt(dpiSplit[0]),
                                                            Integer.parseInt(dpiSplit[dpiSplit.length - 1]),
                                                            lineSplit[3].split(",")
                                                    ));
                                                    ++resolutionIdx;
                                                    ++start;
                                                }
                                            }
                                            if (!resolutionOptions.isEmpty()) {
                                                ResolutionOption.Resolution[] options = resolutionOptions.toArray(new ResolutionOption.Resolution[0]);
                                                sink.add(new ResolutionOption(resolutionDefaultId, options));
                                            }

                                            List<DuplexCapabilities.DuplexOption> duplexOptions = new ArrayList<>();
                                            int duplexDefault;
                                            String duplexDefaultId = "";
                                            int duplexIdx = 0;
                                            int duplexDPIndex = modelLineSplit[4].indexOf(";");
                                            duplexDefault = Integer.parseInt(modelLineSplit[4].substring(duplexDPIndex + 1));
                                            String duplexLine = modelLineSplit[4].substring(0, duplexDPIndex);
                                            String[] duplexLines2 = duplexLine.length() == 0 ? new String[0] : duplexLine.split(",");
                                            for (int i = 0; i < duplexLines2.length; i++) {
                                                int dashIndex = duplexLines2[i].indexOf("-");
                                                int start = Integer.parseInt(dashIndex < 0 ? duplexLines2[i] : duplexLines2[i].substring(0, dashIndex));
                                                int end = Integer.parseInt(dashIndex < 0 ? duplexLines2[i] : duplexLines2[i].substring(dashIndex + 1));
                                                while (start <= end) {
                                                    String[] lineSplit = duplexLines.get(start).split("\\|");
                                                    if (duplexDefault == duplexIdx) {
                                                        duplexDefaultId = lineSplit[0];
                                                    }
                                                    // The third constructor argument is always false,
                                                    // and field 2 becomes the parameter list printPage
                                                    // sends.
                                                    duplexOptions.add(new DuplexCapabilities.DuplexOption(
                                                            lineSplit[0], lineSplit[1],
                                                            false, lineSplit[2].split(",")
                                                    ));
                                                    ++duplexIdx;
                                                    ++start;
                                                }
                                            }
                                            if (!duplexOptions.isEmpty()) {
                                                DuplexCapabilities.DuplexOption[] options = duplexOptions.toArray(new DuplexCapabilities.DuplexOption[0]);
                                                sink.add(new DuplexCapabilities(duplexDefaultId, options));
                                            }
                                            // Returns from inside the innermost section loop, only
                                            // after the duplex section has ended; this closes all
                                            // the nested loops at once.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are recorded and swallowed, so fillOptions never fails its caller.
            AnalyticsLogger.recordException(e);
        }
    }

    /**
     * Reads the chosen options now and defers all printing to printPage, which runs when the job
     * sink invokes the channel callback with its streams and renderer.
     */
    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest jobInfo, JobSink channelFactory) {
        final File filesDir = context.getFilesDir();

        // Duplex and input tray may be absent, since fillOptions adds them only when listed;
        // printPage accepts null for those two only.
        final MediaCapabilities paperSize = (MediaCapabilities) jobInfo.settings.get(MediaCapabilities.class);
        final ResolutionOption resolution = (ResolutionOption) jobInfo.settings.get(ResolutionOption.class);
        final DuplexCapabilities duplexOptions = (DuplexCapabilities) jobInfo.settings.get(DuplexCapabilities.class);
        final InputTrayCapabilities inputTrayOption = (InputTrayCapabilities) jobInfo.settings.get(InputTrayCapabilities.class);

        channelFactory.accept(null, (input, output, renderer) -> printPage(paperSize, resolution, jobInfo, duplexOptions, inputTrayOption, filesDir, errorCallback, input, output, renderer));
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so the compiler demands no throws
        // clause. The method never returns, and callers write "throw sneakyThrow(e)" only to
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
