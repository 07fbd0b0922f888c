/*
 * Drives a thermal printer through an ESC command stream. fillOptions offers fixed label and roll
 * sizes at 203 dpi, each with its row width in bytes. The job task sends an init command, then for
 * each page writes a bit-image header, dithers the page to one bit per dot in bands of up to 128
 * rows, sends each band and ends with a feed. One pixel buffer holds both the band and the
 * diffusion error row for the whole job.
 */
package printer.raster2;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;
import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.InputStream;
import java.io.OutputStream;

public class EscPrinterDriver extends PrinterDriver {

    public EscPrinterDriver(DriverHost host, String id, String model) {
        super(host, id, model, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink capabilitiesSink) {
        // Sizes in points with 6 and 12 point margins, where a width of -1 marks a roll with no
        // fixed length. The last value is the row width in bytes, so 48, 72 and 104 give 384, 576
        // and 832 dots per row.
        MediaCapabilities.PaperSize[] mediaSizes = new MediaCapabilities.PaperSize[]{
                new MediaCapabilities.PaperSize("2x3in", 144, 216, 6, 12, 6, 12, 48),
                new MediaCapabilities.PaperSize("custom_roll_2in", 144, -1, 6, 12, 6, 12, 48),
                new MediaCapabilities.PaperSize("3x4in", 216, 288, 6, 12, 6, 12, 72),
                new MediaCapabilities.PaperSize("custom_roll_3in", 216, -1, 6, 12, 6, 12, 72),
                new MediaCapabilities.PaperSize("4x6in", 288, 432, 6, 12, 6, 12, 104),
                new MediaCapabilities.PaperSize("4x12in", 288, 864, 6, 12, 6, 12, 104),
                new MediaCapabilities.PaperSize("custom_roll_4in", 288, -1, 6, 12, 6, 12, 104)
        };
        capabilitiesSink.add(new MediaCapabilities("3x4in", mediaSizes));
        ResolutionOption.Resolution[] resolutions = {
                new ResolutionOption.Resolution("normal", 203, 203)
        };
        capabilitiesSink.add(new ResolutionOption("normal", resolutions));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest request, JobSink sink) {
        MediaCapabilities mediaCapabilities = request.settings.get(MediaCapabilities.class);
        ResolutionOption resolutionCapabilities = request.settings.get(ResolutionOption.class);
        sink.accept(null, (in, out, pageRunner) -> {
            MediaCapabilities.PaperSize size = mediaCapabilities.selected;
            int width = UnitConverter.pointsToPixels(size.width - size.marginRight, resolutionCapabilities.selected.horizontalDpi) - UnitConverter.pointsToPixels(size.marginLeft, resolutionCapabilities.selected.horizontalDpi);
            int height = UnitConverter.pointsToPixels(request.pageHeight - size.marginTop, resolutionCapabilities.selected.verticalDpi) - UnitConverter.pointsToPixels(size.marginBottom, resolutionCapabilities.selected.verticalDpi);
            int widthPoints = (Integer) size.extra;

            // Rows 0 to 127 hold the current band, and the row after them holds the diffusion
            // error, one value per column. The buffer is allocated once, so that error row carries
            // over between bands and pages.
            int[] px = new int[width * 129];

            // ESC @
            byte[] initialCommand = {0x1B, 0x40};
            out.write(initialCommand);
            out.flush();

            pageRunner.run((blackColor, reverse, bitmapSource) -> {
                // ESC L
                byte[] selectBitImageCommand = {0x1B, 0x4C};
                out.write(selectBitImageCommand);

                // Dot width of the print area. 72 bytes gives 576, sent low byte first as 0x40,
                // 0x02, followed by the pixel height in the same form.
                int N2 = widthPoints * 8;
                // ESC W
                byte[] selectPrintingAreaCommand = {0x1B, 0x57, '\0', '\0', '\0', '\0', (byte) (N2 & 255), (byte) (N2 >> 8), (byte) (height & 0xFF), (byte) (height >> 8), (byte) 24};
                out.write(selectPrintingAreaCommand);
                out.flush();

                bitmapSource.provide((i3, b) -> {
                    int w = b.getWidth();
                    int h = b.getHeight();
                    int y = 0;
                    do {
                        int lines;
                        // Bands are at most 128 rows to fit the buffer; a 300-row page goes out as
                        // 128, 128 and 44 rows.
                        if (y + 128 > h) {
                            lines = h - y;
                        } else {
                            lines = 128;
                        }
                        b.getPixels(px, 0, w, 0, y, w, lines);
                        int carry = 0;
                        byte[] bp = new byte[lines * widthPoints];
                        // error diffusion; the error row is kept after the 128 pixel rows
                        final int offset = w * 128;
                        int oPx = 0, pPx = 0;
                        for (int n = 0; n < lines; n++) {
                            int o = oPx;
                            int oe = offset;
                            int ox = offset - 1;
                            int oxx = offset + 1;
                            int j = 0;
                            for (int i2 = 0; i2 < w && i2 < widthPoints * 8; i2++) {
                                int t = px[o];
                                // Luminance times 1000 from ARGB, with blue in the low byte, so
                                // the range is 0 to 255000 and 128000 is mid-gray.
                                int op = (t & 0xFF) * 114 + ((t >> 8) & 0xFF) * 587 + ((t >> 16) & 0xFF) * 299;
                                // Floyd–Steinberg weights seen from the receiving pixel: 7/16 of
                                // the left neighbour's error (already stored for this row), 5/16
                                // from above, 3/16 from above-right, and 1/16 from above-left
                                // through carry, the slot's old value saved before it is
                                // overwritten.
                                int rt = carry + px[oe] * 5;
                                if (j < w - 1) {
                                    rt += px[oxx] * 3;
                                }
                                if (i2 - 1 >= 0) {
                                    rt += px[ox] * 7;
                                }
                                rt = op + rt / 16;
                                if (rt < 0) {
                                    rt = 0;
                                }
                                if (rt > 255000) {
                                    rt = 255000;
                                }
                                int pi = pPx + i2 / 8;
                                // A dark dot prints and keeps its level as error; a light one
                                // keeps level minus white. For gray 128, the first pixel is
                                // 128000, prints white and leaves -127000; the next gets 128000 -
                                // 55562 = 72438 and prints black.
                                if (rt < 128000) {
                                    // Bits fill from the high end, so dot 0 of a row is 0x80 of
                                    // its first byte.
                                    bp[pi] |= (byte) (128 >> (i2 % 8));
                                    px[o] = Color.BLACK;
                                } else {
                                    rt = rt - 255000;
                                    px[o] = Color.WHITE;
                                }
                                carry = px[oe];
                                px[oe] = rt;
                                j++;
                                o++;
                                ox++;
                                oxx++;
                                oe++;
                            }
                            oPx += w;
                            pPx += widthPoints;
                        }
                        // ESC X 4
                        byte[] selectColorCommand = {0x1B, 0x58, '\064', (byte) widthPoints, (byte) lines};
                        out.write(selectColorCommand);
                        out.write(bp, 0, bp.length);

                        byte[] selectColorCommand2 = {0x1B, 0x58, '\062', (byte) lines};
                        out.write(selectColorCommand2);
                        out.flush();
                        y += lines;
                    } while (y < h);

                });

                // FF
                byte[] printDataAndReturnToStandardModeCommand = {'\f'};
                out.write(printDataAndReturnToStandardModeCommand);

                // ESC J 80
                byte[] printCommand = {0x1B, 0x4A, 'P'};
                out.write(printCommand);
                out.flush();
            });

        });
    }
}
