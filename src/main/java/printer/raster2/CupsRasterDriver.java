/*
 * Turns rendered page bitmaps into a compressed one-bit raster stream for a printer, and
 * advertises the two paper sizes and the single resolution it supports. runPrintJob turns the
 * selected paper and resolution into pixel sizes and builds an 8x8 dither threshold table. When
 * request.rotate is set, it also runs a request/reply exchange over the returned input stream. It
 * then drives writeJobPreamble once per page, which writes header blocks and passes every bitmap
 * to writeRasterBand. writeRasterBand dithers, packs, masks and writes the bitmap in bands of up
 * to 128 rows. The two flags set in the constructor, plus per-job buffers passed down the call
 * chain, are the only state these methods share.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.cups.RasterFile;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Printer driver whose offered options and byte layout depend on two flags derived from the driver
 * id when it is constructed.
 */
public class CupsRasterDriver extends PrinterDriver {

    /**
     * Chooses 72-byte page headers and a 128-byte job block instead of 44 and 112 bytes. It also
     * adds one more exchange in the rotate handshake and, unless highResolution is set, lowers the
     * vertical resolution to 400.
     */
    private final boolean legacyFormat;
    /**
     * True when the driver id contains "res6"; it is read only in fillOptions, where it keeps the
     * vertical resolution at 600.
     */
    private final boolean highResolution;

    public CupsRasterDriver(DriverHost host, String driverId, String modelId) {
        super(host, driverId, modelId, true, true);
        legacyFormat = driverId.endsWith("");
        highResolution = driverId.contains("res6");
    }

    @Override
    protected void fillOptions(Context app, CapabilitiesSink sink) {
        // Each entry gives a name, width and height in points, four margin values in points, and
        // RasterParams carrying colorMode and bytesPerLine. With bytesPerLine 592 at most 4736
        // pixels per row are encoded; with 608, at most 4864.
        MediaCapabilities.PaperSize[] sizes = new MediaCapabilities.PaperSize[]{
            new MediaCapabilities.PaperSize(
                "",
                595, 842,
                13, 14, 13, 14,
                new RasterParams(9, 592)),
            new MediaCapabilities.PaperSize(
                "letter",
                612, 792,
                14, 14, 14, 14,
                new RasterParams(1, 608))
        };
        // Registers the two sizes above as one media option; runPrintJob later casts its selected
        // value back to PaperSize and reads extra as RasterParams.
        sink.add(new MediaCapabilities("", sizes));

        int resX = 600;
        // Worked cases: legacyFormat true and highResolution false gives 600x400; any other
        // combination gives 600x600.
        int resY = (legacyFormat && !highResolution) ? 400 : 600;
        ResolutionOption.Resolution[] res = new ResolutionOption.Resolution[]{
            new ResolutionOption.Resolution("normal", resX, resY)
        };
        sink.add(new ResolutionOption("normal", res));
    }

    @Override
    protected void buildJob(Context app, ErrorCallback callback, PrintRequest request, JobSink sink) {
        // Options are looked up by class in the request settings; these casts assume fillOptions
        // registered both kinds.
        MediaCapabilities media = (MediaCapabilities) request.settings.get(MediaCapabilities.class);
        ResolutionOption resolution = (ResolutionOption) request.settings.get(ResolutionOption.class);

        // Nothing is encoded here; the lambda captures the chosen options and runs once the sink
        // supplies the printer input, output and page runner.
        sink.accept(null, (input, output, pages) -> runPrintJob(request, media, resolution, input, output, pages));
    }

    private void runPrintJob(PrintRequest request,
             MediaCapabilities media,
             ResolutionOption resolution,
             InputStream rotatedInputStream,
             OutputStream stream,
             PageRunner pageRunner) {
        try {
            // Only created in rotate mode; otherwise it stays null, and every later read of it
            // sits behind a request.rotate check.
            DataInputStream rotatedInput = request.rotate ? new DataInputStream(rotatedInputStream) : null;
            MediaCapabilities.PaperSize paper = (MediaCapabilities.PaperSize) media.selected;
            ResolutionOption.Resolution dpi = (ResolutionOption.Resolution) resolution.selected;
            // Page size and margins become pixels per axis with that axis's dpi, so a 600x400
            // setting scales width and height differently.
            int pageWidth = UnitConverter.pointsToPixels(paper.width, dpi.horizontalDpi);
            int pageHeight = UnitConverter.pointsToPixels(paper.height, dpi.verticalDpi);
            int xOffset = UnitConverter.pointsToPixels(paper.marginLeft, dpi.horizontalDpi);
            int yOffset = UnitConverter.pointsToPixels(paper.marginTop, dpi.verticalDpi);
            // Printable width is the right edge (width minus right margin) in pixels minus the
            // left offset. Each edge is converted on its own, so rounding applies per edge rather
            // than to the difference.
            int width = UnitConverter.pointsToPixels(paper.width - paper.marginRight, dpi.horizontalDpi) - xOffset;
            int height = UnitConverter.pointsToPixels(paper.height - paper.marginBottom, dpi.verticalDpi) - yOffset;
            // Holds ARGB pixels for up to 132 rows of the printable width; writeRasterBand fetches
            // at most 128 rows per band into it.
            int[] cluster = new int[width * 132];
            // One band's encoded bits; the same array is reused for every band and page, and
            // writeRasterBand zeroes it before each band.
            byte[] buf_band = new byte[131072];
            RasterParams rasterParams = (RasterParams) paper.extra;
            // 8x8 dither thresholds built from the 4x4 cluster template
            int[][] thresholds = new int[8][8];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // The top-left quadrant maps template entry t to level 2t+1, and threshold =
                    // 254000 - level*255000/65 using integer division. For t = 0: 255000/65 =
                    // 3923, so the threshold is 250077, and only pixels darker than that turn on
                    // this cell.
                    thresholds[i][j] = 254000 - ((RasterFile.cluster_template_4x[i][j] * 2 + 1) * 255000) / 65;
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // The bottom-right quadrant uses the same template entries at level 2t+2, one
                    // step above the matching top-left cell, so the two quadrants fill in
                    // alternately.
                    thresholds[i + 4][j + 4] = 254000 - ((RasterFile.cluster_template_4x[i][j] * 2 + 2) * 255000) / 65;
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // The two off-diagonal quadrants read the template transposed and reversed, at
                    // [3-j][3-i], and invert it as 15 - t before offsetting by 33 (bottom-left) or
                    // 34 (top-right). This places their levels after those of the diagonal
                    // quadrants.
                    thresholds[i + 4][j] = 254000 - (((15 - RasterFile.cluster_template_4x[3 - j][3 - i]) * 2 + 33) * 255000) / 65;
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    thresholds[i][j + 4] = 254000 - (((15 - RasterFile.cluster_template_4x[3 - j][3 - i]) * 2 + 34) * 255000) / 65;
                }
            }
            byte[] buf;
            if (request.rotate) {
                // Every reply starts with a six-byte header whose bytes 2 and 3 hold the total
                // reply length, low byte first, header included. For example, bytes 0x20, 0x00
                // mean 32 bytes, so 26 more are read and discarded to keep the stream aligned to
                // the next reply.
                byte[] buffer = new byte[6];
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                // This reply body is kept rather than discarded, because its first two bytes are
                // copied into the block built below.
                byte[] media_name = new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6];
                rotatedInput.readFully(media_name);
                // Legacy mode performs one additional write/read exchange at this point, with its
                // reply discarded.
                if (legacyFormat) {
                    stream.write(new byte[]{});
                    stream.flush();
                    rotatedInput.readFully(buffer);
                    rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                }
                // bytes 22 and 23 echo the first two bytes of the previous reply
                buf = new byte[]{-95, -31, 76, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, media_name[0], media_name[1],
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // The block is sent and kept in buf, because after all pages it is sent again with
                // byte 20 changed.
                stream.write(buf);
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                // Polls up to five times, one second apart, until the low four bits of reply
                // header byte 4 are zero. After the fifth try it moves on without failing, and an
                // interrupt only shortens one wait.
                for (int n = 0; n < 5; n++) {
                    stream.write(new byte[]{});
                    stream.flush();
                    rotatedInput.readFully(buffer);
                    rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                    if ((buffer[4] & 15) == 0) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // Four more exchanges follow; each reply is read in full and discarded so the next
                // read starts at a header.
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                stream.write(new byte[]{});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
            } else {
                // Without rotate there is no handshake block; buf is not touched again in this
                // mode.
                buf = new byte[0];
                stream.write(new byte[]{});
            }

            // Called once per page. By position, the printable height arrives in
            // writeJobPreamble's width parameter, and the page pixel width and height arrive in
            // xDpi and yDpi. The dither period is fixed at 8 to match the 8x8 table.
            pageRunner.run((page, reversed, rendererListener) ->
                writeJobPreamble(request, stream, rasterParams, xOffset, yOffset, height, pageWidth, pageHeight, media, buf_band, cluster, thresholds, 8, rotatedInput, page, reversed, rendererListener));

            if (request.rotate) {
                byte[] buffer = new byte[6];
                // The block sent before the pages goes out again with byte 20 set to 6 instead of
                // 1. Bytes 22 and 23 still hold the values copied from the earlier reply.
                buf[20] = 6;
                stream.write(buf);
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
                // The closing six-byte message echoes the same two bytes taken from the earlier
                // reply.
                stream.write(new byte[]{-87, -32, 6, 0, buf[22], buf[23]});
                stream.flush();
                rotatedInput.readFully(buffer);
                rotatedInput.readFully(new byte[((buffer[2] & 255) + ((buffer[3] & 255) << 8)) - 6]);
            } else {
                stream.write(new byte[]{});
            }
        } catch (Throwable th) {
            // Any failure is rethrown unchecked, including the EOFException that readFully throws
            // when the input ends before a full reply arrives.
            throw rethrow(th);
        }
    }

    /**
     * Writes the header blocks for one page, encodes every bitmap the source provides, and in
     * rotate mode then waits until the printer's replies report the following page number.
     */
    private void writeJobPreamble(PrintRequest request,
                                OutputStream stream,
                                RasterParams params,
                                int xOffset,
                                int yOffset,
                                int width,
                                int xDpi,
                                int yDpi,
                                MediaCapabilities media,
                                byte[] buf_band,
                                int[] cluster,
                                int[][] thresholds,
                                int clusterSize,
                                DataInputStream rotatedInput,
                                int page,
                                boolean reversed,
                                BitmapSource bitmapSource) {
        try {
            if (request.rotate) {
                // The prefix states the header length plus 24 in a single byte: 72+24 = 96 in
                // legacy mode, otherwise 44+24 = 68.
                int size = (legacyFormat ? 72 : 44) + 24;
                stream.write(new byte[]{-87, -48, (byte) size, 0});
                int size_page = legacyFormat ? 72 : 44;
                byte[] buffer = new byte[size_page];
                buffer[0] = -96;
                buffer[1] = -48;
                buffer[2] = (byte) size_page;
                buffer[3] = 0;
                buffer[6] = -68;
                buffer[7] = 9;
                buffer[8] = (byte) (params.colorMode == 1 ? 13 : 2);
                buffer[16] = 1;
                buffer[17] = -127;
                buffer[18] = 4;
                buffer[20] = 1;
                buffer[21] = 1;
                buffer[22] = 2;
                // Each 16-bit field is stored low byte first. For example, an xOffset of 300 gives
                // byte 26 = 44 and byte 27 = 1.
                buffer[26] = (byte) (xOffset & 255);
                buffer[27] = (byte) ((xOffset >> 8) & 255);
                buffer[28] = (byte) (yOffset & 255);
                buffer[29] = (byte) ((yOffset >> 8) & 255);
                // bytesPerLine 592 gives bytes 80 and 2, since 2*256 + 80 = 592.
                buffer[30] = (byte) (params.bytesPerLine & 255);
                buffer[31] = (byte) ((params.bytesPerLine >> 8) & 255);
                // The value stored here is the printable height passed in by runPrintJob. Bytes 34
                // to 37 then carry the page width and height in pixels, which arrive through the
                // xDpi and yDpi parameters.
                buffer[32] = (byte) (width & 255);
                buffer[33] = (byte) ((width >> 8) & 255);
                buffer[34] = (byte) (xDpi & 255);
                buffer[35] = (byte) ((xDpi >> 8) & 255);
                buffer[36] = (byte) (yDpi & 255);
                buffer[37] = (byte) ((yDpi >> 8) & 255);
                buffer[40] = 1;
                stream.write(buffer);
                stream.write(new byte[]{});
                stream.write(new byte[]{});
                stream.write(new byte[]{});
                stream.flush();
            } else {
                // The block length is written into its own byte 2 (128 or 112), and colorMode is
                // written into byte 4.
                byte[] pk_job = new byte[legacyFormat ? 128 : 112];
                pk_job[0] = 2;
                pk_job[2] = (byte) pk_job.length;
                pk_job[4] = (byte) params.colorMode;
                // The selected paper name is copied as UTF-16LE, two bytes per character, into
                // offsets 8 to 71, and anything past 64 bytes is cut off. "letter" takes 12 bytes,
                // and the rest of the field stays zero.
                byte[] media_name2 = ((MediaCapabilities.PaperSize) media.selected).name.getBytes("UTF-16LE");
                for (int i = 0; i < media_name2.length && i < 64; i++) {
                    pk_job[i + 8] = media_name2[i];
                }
                pk_job[76] = 7;
                pk_job[84] = 1;
                pk_job[88] = 1;
                pk_job[92] = 1;
                pk_job[100] = -7;
                pk_job[101] = 8;
                stream.write(pk_job);
                int size_page2 = legacyFormat ? 72 : 44;
                // Same field layout as the rotate-mode header, except that byte 40 is left at
                // zero.
                byte[] page_header = new byte[size_page2];
                page_header[0] = -96;
                page_header[1] = -48;
                page_header[2] = (byte) size_page2;
                page_header[6] = -68;
                page_header[7] = 9;
                page_header[8] = (byte) (params.colorMode == 1 ? 13 : 2);
                page_header[16] = 1;
                page_header[17] = -127;
                page_header[18] = 4;
                page_header[20] = 1;
                page_header[21] = 1;
                page_header[22] = 2;
                page_header[26] = (byte) (xOffset & 255);
                page_header[27] = (byte) ((xOffset >> 8) & 255);
                page_header[28] = (byte) (yOffset & 255);
                page_header[29] = (byte) ((yOffset >> 8) & 255);
                page_header[30] = (byte) (params.bytesPerLine & 255);
                page_header[31] = (byte) ((params.bytesPerLine >> 8) & 255);
                page_header[32] = (byte) (width & 255);
                page_header[33] = (byte) ((width >> 8) & 255);
                page_header[34] = (byte) (xDpi & 255);
                page_header[35] = (byte) ((xDpi >> 8) & 255);
                page_header[36] = (byte) (yDpi & 255);
                page_header[37] = (byte) ((yDpi >> 8) & 255);
                stream.write(page_header);
                stream.write(new byte[0]);
                stream.write(new byte[0]);
            }
            // Every bitmap provided for this page is encoded and written in bands. The page number
            // passed to the callback becomes writeRasterBand's page argument, which shifts the
            // dither row.
            bitmapSource.provide((pageNum, bitmap) ->
                    writeRasterBand(buf_band, params, cluster, thresholds, clusterSize, request, stream, pageNum, bitmap));

            if (request.rotate) {
                byte[] buffer2 = new byte[6];
                stream.write(new byte[]{});
                stream.flush();
                stream.write(new byte[]{});
                stream.flush();
                // poll until the printer reports the next page number
                for (int n2 = 0; n2 < 15; n2++) {
                    stream.write(new byte[]{});
                    stream.flush();
                    rotatedInput.readFully(buffer2);
                    byte[] notif = new byte[((buffer2[2] & 255) + ((buffer2[3] & 255) << 8)) - 6];
                    rotatedInput.readFully(notif);
                    // Bytes 12 and 13 of the reply body, read low byte first, are compared with
                    // page+1. After 15 tries, one second apart, the loop ends without error.
                    if ((notif[12] & 255) + ((notif[13] & 255) << 8) == page + 1) {
                        break;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
                // Sends page+1 as two bytes, low byte first; for page 0 that is 1, 0.
                stream.write(new byte[]{-89, -32, 6, 0, (byte) ((page + 1) & 255), (byte) (((page + 1) >> 8) & 255)});
                stream.flush();
                rotatedInput.readFully(buffer2);
                byte[] plex = new byte[((buffer2[2] & 255) + ((buffer2[3] & 255) << 8)) - 6];
                rotatedInput.readFully(plex);
                // The second wait needs both the low four bits of reply header byte 4 to be zero
                // and bytes 14 and 15 of the body to equal page+1. After 15 tries it returns
                // anyway.
                for (int n3 = 0; n3 < 15; n3++) {
                    stream.write(new byte[]{});
                    stream.flush();
                    rotatedInput.readFully(buffer2);
                    byte[] notif = new byte[((buffer2[2] & 255) + ((buffer2[3] & 255) << 8)) - 6];
                    rotatedInput.readFully(notif);
                    if ((buffer2[4] & 15) == 0 && (notif[14] & 255) + ((notif[15] & 255) << 8) == page + 1) {
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
                // Rotate mode ends the page here, so the writes below run only for the one-way
                // stream.
                return;
            }
            if (legacyFormat) {
                stream.write(new byte[]{});
            } else {
                stream.write(new byte[]{});
            }
            stream.write(new byte[]{});
            stream.write(new byte[]{});
            if (legacyFormat) {
                stream.write(new byte[]{});
            } else {
                stream.write(new byte[]{});
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Per-paper raster settings. colorMode feeds the job block and selects the value written at
     * header byte 8. bytesPerLine sizes the row buffers, caps pixels per row at eight per byte and
     * fills header bytes 30 and 31.
     */
    private static class RasterParams {
        final int colorMode;
        final int bytesPerLine;

        private RasterParams(int colorMode, int bytesPerLine) {
            this.colorMode = colorMode;
            this.bytesPerLine = bytesPerLine;
        }
    }

    /**
     * Dithers one bitmap to one bit per pixel and codes each row against the previous row and its
     * own earlier bytes, using copy runs or literals. It emits the bits MSB first, then pads,
     * masks and writes each band of up to 128 rows.
     */
    private void writeRasterBand(
        byte[] buf,
        RasterParams params,
        int[] cluster,
        int[][] thresholds,
        int clusterSize,
        PrintRequest request,
        OutputStream stream,
        int page,
        Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int offset = 0;
            // Bands cover the bitmap from the top, up to 128 rows each; a height of 300 gives
            // bands of 128, 128 and 44 rows. With a height of 0 the loop still emits one band
            // holding only the end code, because the test comes after the body.
            do {
                // Every code below only ORs one bits into buf, so it has to start all zero for the
                // zero bits to be correct.
                Arrays.fill(buf, (byte) 0);
                // most recently used literal bytes
                byte[] ref_line = new byte[16];
                // line0 is the previous line, line1 the current one, line2 stays blank
                byte[] line0 = new byte[params.bytesPerLine];
                byte[] line1 = new byte[params.bytesPerLine];
                byte[] line2 = new byte[params.bytesPerLine];
                // The last band takes only the rows that remain.
                int h = (offset + 128 > height) ? height - offset : 128;
                // Band rows are stored with a stride of the bitmap width, so row y of the band
                // starts at y*width, which row_start tracks.
                bitmap.getPixels(cluster, 0, width, 0, offset, width, h);
                // ndx and bit_mask mark the next output bit. Together with the literal list and
                // the two code toggles, they are reset for every band, so no coding state carries
                // from one band to the next.
                int ndx = 0;
                int row_start = 0;
                int ref_count = 0;
                int encode_h = 0;
                int encode_v = 0;
                int bit_mask = 128;
                for (int y3 = 0; y3 < h; y3++) {
                    // The current row becomes the previous one, and line1 is cleared by copying
                    // line2, which is never written. Bytes covered only by white pixels therefore
                    // stay zero.
                    System.arraycopy(line1, 0, line0, 0, params.bytesPerLine);
                    System.arraycopy(line2, 0, line1, 0, params.bytesPerLine);
                    // Dither row = (page + offset + y3) mod 8. For page 1, offset 128 and y3 3
                    // that is 132 mod 8 = 4, so each page shifts the pattern by one row.
                    int[] line3 = thresholds[(page + offset + y3) % clusterSize];
                    int bit_mask2 = 128;
                    int b2 = 0;
                    int byte_counter = 0;
                    boolean preset = false;
                    int x3 = 0;
                    // Pixels beyond bytesPerLine*8 are dropped even if the bitmap is wider.
                    while (x3 < width && x3 < params.bytesPerLine * 8) {
                        int col = cluster[row_start + x3];
                        // -1 is opaque white in Android's packed ARGB. At the first white pixel of
                        // a run, the partly filled byte is stored and the pixel loop stops packing
                        // bits until a non-white pixel appears.
                        if (col == -1) {
                            if (!preset) {
                                line1[byte_counter] = (byte) b2;
                                byte_counter++;
                                preset = true;
                            }
                        } else {
                            // After a white run, the bit position and byte index are recomputed
                            // from x3, and the partly built byte is reloaded. For x3 = 13 that
                            // gives byte 1 and mask 128>>5 = 4.
                            if (preset) {
                                preset = false;
                                bit_mask2 = 128 >> (x3 % 8);
                                byte_counter = x3 / 8;
                                b2 = line1[byte_counter];
                            }
                            // Opaque black always sets its bit, with no threshold test.
                            if (col == -16777216) {
                                b2 |= bit_mask2;
                            } else {
                                // The luma weights add up to 1000, so bright ranges from 0 to
                                // 255000. Mid grey 128,128,128 gives 128000, and its darkness of
                                // 127000 sets the bit only where the cell threshold is below that.
                                // Alpha is ignored.
                                int bright = (299 * ((col >> 16) & 255)) + (((col >> 8) & 255) * 587) + ((col & 255) * 114);
                                if (255000 - bright > line3[x3 % clusterSize]) {
                                    b2 |= bit_mask2;
                                }
                            }
                            bit_mask2 >>= 1;
                            // Once eight bits are filled, the byte is stored and packing moves to
                            // the next byte.
                            if (bit_mask2 == 0) {
                                line1[byte_counter] = (byte) b2;
                                byte_counter++;
                                bit_mask2 = 128;
                                b2 = 0;
                            }
                        }
                        x3++;
                    }
                    // For each byte position x, four candidate runs are measured, and the byte is
                    // then coded either as a copy run or as a literal.
                    int x = 0;
                    while (x < params.bytesPerLine) {
                        int runlength_h = 0;
                        int block_h = 0;
                        int runlength_up = 0;
                        // Only rows after the first have a previous row. runlength_up counts bytes
                        // from x that equal the previous row at the same column. block_h counts
                        // bytes that equal the previous row one column to the right.
                        if (y3 > 0) {
                            int pos = 0;
                            int x4 = x;
                            while (true) {
                                runlength_up = pos;
                                if (x4 >= params.bytesPerLine || line1[x4] != line0[x4]) {
                                    break;
                                }
                                pos = runlength_up + 1;
                                x4++;
                            }
                            int pos2 = 0;
                            x3 = x;
                            while (true) {
                                block_h = pos2;
                                if (x3 + 1 >= params.bytesPerLine || line1[x3] != line0[x3 + 1]) {
                                    break;
                                }
                                pos2 = block_h + 1;
                                x3++;
                            }
                        }
                        int x5 = x;
                        // runlength_h counts bytes from x that equal the byte just before them,
                        // meaning a repeat of the left neighbour.
                        if (x5 > 0) {
                            int pos3 = 0;
                            int x6 = x;
                            while (true) {
                                runlength_h = pos3;
                                if (x6 >= params.bytesPerLine || line1[x6] != line1[x6 - 1]) {
                                    break;
                                }
                                pos3 = runlength_h + 1;
                                x6++;
                            }
                        }
                        int x7 = x;
                        int runlength_left = 0;
                        // runlength_left counts bytes from x that equal the byte two positions
                        // before them.
                        if (x7 > 1) {
                            int pos4 = 0;
                            int x8 = x;
                            while (true) {
                                runlength_left = pos4;
                                if (x8 >= params.bytesPerLine || line1[x8] != line1[x8 - 2]) {
                                    break;
                                }
                                pos4 = runlength_left + 1;
                                x8++;
                            }
                        }
                        // A run has to exceed one byte to be used; otherwise the byte is coded as
                        // a literal.
                        if (block_h <= 1 && runlength_up <= 1 && runlength_h <= 1 && runlength_left <= 1) {
                            // literal byte: either an index into ref_line or the raw value
                            int r = 0;
                            // The byte is looked up in the most-recently-used list; r equals
                            // ref_count when it is not found.
                            while (r < ref_count && ref_line[r] != line1[x]) {
                                r++;
                            }
                            // A byte found in the list costs six bits: 1, 0, then 15-r in four
                            // bits, MSB first. For r = 2 that is 13 = 1101, so the code is 101101.
                            if (r != ref_count) {
                                int code = 8;
                                int i = 0;
                                int ndx2 = ndx;
                                while (i < 6) {
                                    if (i == 0) {
                                        buf[ndx2] = (byte) (buf[ndx2] | bit_mask);
                                        int bit_mask3 = bit_mask >> 1;
                                        bit_mask = bit_mask3;
                                        if (bit_mask3 == 0) {
                                            bit_mask = 128;
                                            ndx2++;
                                        }
                                    } else {
                                        if (i > 1) {
                                            if (((15 - r) & code) != 0) {
                                                buf[ndx2] = (byte) (buf[ndx2] | bit_mask);
                                            }
                                            code >>= 1;
                                            int bit_mask4 = bit_mask >> 1;
                                            bit_mask = bit_mask4;
                                            if (bit_mask4 == 0) {
                                                bit_mask = 128;
                                                ndx2++;
                                            }
                                        } else {
                                            int bit_mask5 = bit_mask >> 1;
                                            bit_mask = bit_mask5;
                                            if (bit_mask5 == 0) {
                                                bit_mask = 128;
                                                ndx2++;
                                            }
                                        }
                                    }
                                    i++;
                                }
                                ndx = ndx2;
                                if (r >= 0) {
                                    System.arraycopy(ref_line, 0, ref_line, 1, r);
                                }
                            } else {
                                // A new non-zero byte is coded as 1101 followed by its eight bits,
                                // MSB first. For example, 0xA5 becomes 1101 10100101.
                                if (line1[x] != 0) {
                                    for (int i2 = 0; i2 < 4; i2++) {
                                        if (i2 != 2) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        int bit_mask6 = bit_mask >> 1;
                                        bit_mask = bit_mask6;
                                        if (bit_mask6 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                    }
                                    int bit_mask7 = 128;
                                    for (int i3 = 0; i3 < 8; i3++) {
                                        if ((line1[x] & bit_mask7) != 0) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        bit_mask7 >>= 1;
                                        int bit_mask8 = bit_mask >> 1;
                                        bit_mask = bit_mask8;
                                        if (bit_mask8 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                    }
                                } else {
                                    // A new zero byte gets its own eight-bit code, 11111101,
                                    // instead of prefix plus value.
                                    for (int i4 = 0; i4 < 8; i4++) {
                                        if (i4 != 6) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        int bit_mask9 = bit_mask >> 1;
                                        bit_mask = bit_mask9;
                                        if (bit_mask9 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                    }
                                }
                                // The list grows to 16 entries; once full, the shift pushes the
                                // oldest entry off the end.
                                if (ref_count < 16) {
                                    ref_count++;
                                }
                                if (ref_count - 1 >= 0) {
                                    System.arraycopy(ref_line, 0, ref_line, 1, ref_count - 1);
                                }
                            }
                            // In both literal cases the byte ends up at the front of the list.
                            ref_line[0] = line1[x];
                            x5 = x + 1;
                        } else {
                            // copy run: pick the longest of the four candidates
                            int n;
                            // The longest run wins. Ties prefer the row above, then the shifted
                            // row above, then the left neighbour, then the byte two back.
                            if (runlength_up >= block_h && runlength_up >= runlength_h && runlength_up >= runlength_left) {
                                block_h = runlength_up;
                                // encode_h swaps the codes for the two row-above kinds. At first,
                                // the plain row-above copy gets the one-bit code and the shifted
                                // copy gets the four-bit code. Each use of the four-bit code
                                // toggles the flag, so the one-bit code then means the other kind.
                                n = encode_h != 0 ? 2 : 0;
                            } else if (block_h >= runlength_up && block_h >= runlength_h && block_h >= runlength_left) {
                                n = encode_h != 0 ? 0 : 2;
                            } else if (runlength_h >= runlength_up && runlength_h >= block_h && runlength_h >= runlength_left) {
                                block_h = runlength_h;
                                // encode_v swaps the four-bit and six-bit codes between the
                                // left-neighbour and two-back kinds in the same way.
                                n = encode_v != 0 ? 5 : 3;
                            } else {
                                block_h = runlength_left;
                                n = encode_v != 0 ? 3 : 5;
                            }
                            // x advances by the full run length before any long-run split below.
                            x5 = x + block_h;
                            // Runs over 127 start with 11111100, then the number of whole 128-byte
                            // blocks, after which the remainder is coded like an ordinary run.
                            if (block_h > 127) {
                                int dzeros = block_h / 128;
                                int rc = block_h % 128;
                                for (int i5 = 0; i5 < 8; i5++) {
                                    if (i5 < 6) {
                                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    }
                                    int bit_mask10 = bit_mask >> 1;
                                    bit_mask = bit_mask10;
                                    if (bit_mask10 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                                int nbits = 0;
                                // nbits is the smallest value for which dzeros is at most
                                // 2^(nbits+2)-1. It is sent as nbits one bits and then a zero.
                                while (dzeros > (1 << (nbits + 2)) - 1) {
                                    nbits++;
                                }
                                for (int i6 = 0; i6 <= nbits; i6++) {
                                    if (i6 != nbits) {
                                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    }
                                    int bit_mask11 = bit_mask >> 1;
                                    bit_mask = bit_mask11;
                                    if (bit_mask11 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                                int l = (1 << (nbits + 2)) - 1;
                                // The counts 1 to 3 use nbits 0 and are then coded as 1 -> "0", 2
                                // -> "11", 3 -> "10".
                                if (dzeros < 4) {
                                    int i7 = 0;
                                    while (i7 < (dzeros == 1 ? 1 : 2)) {
                                        if (i7 == 0 && dzeros != 1 || i7 == 1 && dzeros == 2) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        int bit_mask12 = bit_mask >> 1;
                                        bit_mask = bit_mask12;
                                        if (bit_mask12 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                        i7++;
                                    }
                                } else {
                                    // Larger counts send l - dzeros in nbits+1 bits. For dzeros =
                                    // 5: nbits is 1 (prefix "10"), l is 7, and 7-5 = 2 is sent as
                                    // "10".
                                    int dh = l - dzeros;
                                    int n2 = 1 << nbits;
                                    for (int i8 = 0; i8 <= nbits; i8++) {
                                        if ((dh & n2) != 0) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        n2 >>= 1;
                                        int bit_mask13 = bit_mask >> 1;
                                        bit_mask = bit_mask13;
                                        if (bit_mask13 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                    }
                                }
                                block_h = rc;
                            }
                            // Kind codes: 0 is a single zero bit, 2 is 1100 and toggles encode_h,
                            // 3 is 1110, and 5 is 111110 and toggles encode_v.
                            if (n == 0) {
                                int bit_mask14 = bit_mask >> 1;
                                bit_mask = bit_mask14;
                                if (bit_mask14 == 0) {
                                    bit_mask = 128;
                                    ndx++;
                                }
                            } else if (n == 2) {
                                encode_h ^= 1;
                                for (int i9 = 0; i9 < 4; i9++) {
                                    if (i9 < 2) {
                                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    }
                                    int bit_mask15 = bit_mask >> 1;
                                    bit_mask = bit_mask15;
                                    if (bit_mask15 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                            } else if (n == 3) {
                                for (int i10 = 0; i10 < 4; i10++) {
                                    if (i10 < 3) {
                                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    }
                                    int bit_mask16 = bit_mask >> 1;
                                    bit_mask = bit_mask16;
                                    if (bit_mask16 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                            } else {
                                encode_v ^= 1;
                                for (int i11 = 0; i11 < 6; i11++) {
                                    if (i11 < 5) {
                                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    }
                                    int bit_mask17 = bit_mask >> 1;
                                    bit_mask = bit_mask17;
                                    if (bit_mask17 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                            }
                            // The length uses the same scheme as the block count. For a run of 3
                            // above, with encode_h still 0, the output is "0" for the kind, "0"
                            // for the prefix and "10" for the length. A length of 5 gives prefix
                            // "10" and value "10".
                            if (block_h != 0) {
                                int nbits2 = 0;
                                while (block_h > (1 << (nbits2 + 2)) - 1) {
                                    nbits2++;
                                }
                                for (int i12 = 0; i12 <= nbits2; i12++) {
                                    if (i12 != nbits2) {
                                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    }
                                    int bit_mask18 = bit_mask >> 1;
                                    bit_mask = bit_mask18;
                                    if (bit_mask18 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                                int m = (1 << (nbits2 + 2)) - 1;
                                if (block_h < 4) {
                                    int i13 = 0;
                                    while (i13 < (block_h == 1 ? 1 : 2)) {
                                        if (i13 == 0 && block_h != 1 || i13 == 1 && block_h == 2) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        int bit_mask19 = bit_mask >> 1;
                                        bit_mask = bit_mask19;
                                        if (bit_mask19 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                        i13++;
                                    }
                                } else {
                                    int dh2 = m - block_h;
                                    int n3 = 1 << nbits2;
                                    for (int i14 = 0; i14 <= nbits2; i14++) {
                                        if ((dh2 & n3) != 0) {
                                            buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                        }
                                        n3 >>= 1;
                                        int bit_mask20 = bit_mask >> 1;
                                        bit_mask = bit_mask20;
                                        if (bit_mask20 == 0) {
                                            bit_mask = 128;
                                            ndx++;
                                        }
                                    }
                                }
                            } else {
                                // A zero remainder, left after an exact multiple of 128, is sent
                                // as six one bits.
                                for (int i15 = 0; i15 < 6; i15++) {
                                    buf[ndx] = (byte) (buf[ndx] | bit_mask);
                                    int bit_mask21 = bit_mask >> 1;
                                    bit_mask = bit_mask21;
                                    if (bit_mask21 == 0) {
                                        bit_mask = 128;
                                        ndx++;
                                    }
                                }
                            }
                        }
                        // Continues after the coded run or literal; the literal branch set x5 to
                        // x+1.
                        x = x5;
                    }
                    // Moves to the next band row in cluster, which uses the bitmap width as its
                    // stride.
                    row_start += width;
                }
                // Each band ends with the ten-bit code 1111111000.
                for (int i16 = 0; i16 < 10; i16++) {
                    if (i16 < 7) {
                        buf[ndx] = (byte) (buf[ndx] | bit_mask);
                    }
                    int bit_mask22 = bit_mask >> 1;
                    bit_mask = bit_mask22;
                    if (bit_mask22 == 0) {
                        bit_mask = 128;
                        ndx++;
                    }
                }
                // pad with one bits to a 4-byte boundary
                while (true) {
                    // If the bits already end on a 4-byte boundary, nothing is added. With ndx 10
                    // and bit_mask 128, bytes 10 and 11 fill with ones and ndx becomes 12.
                    if (ndx % 4 == 0 && bit_mask == 128) {
                        break;
                    }
                    buf[ndx] = (byte) (buf[ndx] | bit_mask);
                    int bit_mask23 = bit_mask >> 1;
                    bit_mask = bit_mask23;
                    if (bit_mask23 == 0) {
                        bit_mask = 128;
                        ndx++;
                    }
                }
                // Each output byte is XORed with 67 after all bits are set; the zeroed bytes past
                // ndx are left as they are.
                for (int i17 = 0; i17 < ndx; i17++) {
                    buf[i17] = (byte) (buf[i17] ^ 67);
                }
                if (request.rotate) {
                    int band_size = ndx + 4;
                    stream.write(new byte[]{});
                    // Only the first ndx bytes of the shared buffer belong to this band.
                    stream.write(buf, 0, ndx);
                    stream.flush();
                } else {
                    if (legacyFormat) {
                        int band_size = ndx + 8;
                        stream.write(new byte[]{});
                    } else {
                        int band_size = ndx + 8;
                        stream.write(new byte[]{});
                    }
                    stream.write(buf, 0, ndx);
                }
                // The next band starts h rows further down.
                offset += h;
            } while (offset < height);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is to an erased type variable, so there is no runtime check and the original
        // throwable escapes unchanged. Callers write throw rethrow(th) so the compiler sees that
        // the path ends, since this method never returns normally.
        throw (T) thrown;
    }
}
