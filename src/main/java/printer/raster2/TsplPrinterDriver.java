/*
 * Drives a label printer with text commands followed by raw bitmap rows. fillOptions offers fixed
 * label sizes at 203 dpi. The job task writes setup lines once, then for each page sends a clear
 * command, a bitmap header with row byte count and height, the page dithered in bands of up to 128
 * rows, and a print command. The dithering matches the ESC driver but emits inverted bits one row
 * at a time.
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

import java.io.InputStream;
import java.util.Arrays;
import java.io.OutputStream;

public class TsplPrinterDriver extends PrinterDriver {

    public TsplPrinterDriver(DriverHost host, String id, String model) {
        super(host, id, model, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink capabilitiesSink) {
        // Label sizes in points with no margins. Every entry uses 102 bytes (816 dots) per row,
        // and a height of -1 marks a roll.
        MediaCapabilities.PaperSize[] mediaSizes = new MediaCapabilities.PaperSize[]{
                new MediaCapabilities.PaperSize("30x20mm", 85, 57, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("40x30mm", 113, 85, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("43x25mm", 122, 71, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("58x30mm", 164, 85, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("58x40mm", 164, 113, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("58x60mm", 164, 170, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("75x120mm", 213, 340, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("100x72mm", 283, 204, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("105x148mm", 298, 420, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("4x6in", 288, 432, 0, 0, 0, 0, 102),
                new MediaCapabilities.PaperSize("custom_roll_4in", 288, -1, 0, 0, 0, 0, 102)
        };
        capabilitiesSink.add(new MediaCapabilities("4x6in", mediaSizes));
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
            // Same layout as the ESC driver: 128 band rows plus one error row after them, kept for
            // the whole job.
            int[] px = new int[width * 129];

            out.write("I8,A\r\n".getBytes());
            // Setup is sent once per job; only the q line varies, carrying the printable width in
            // pixels.
            out.write(("q" + width + "\r\n").getBytes());
            out.write("OD\r\n".getBytes());
            out.write("JF\r\n".getBytes());
            out.write("WN\r\n".getBytes());
            out.write("ZT\r\n".getBytes());
            out.flush();

            pageRunner.run((blackColor, reverse, bitmapSource) -> {
                out.write("N\r\n".getBytes());
                // The header puts the bitmap at 0,0 with the row byte count and pixel height; the
                // raw rows follow directly, with no line break until the closing CR LF.
                out.write(("GW0,0," + widthPoints + "," + height + ",").getBytes());
                bitmapSource.provide((i3, bitmap) -> {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    int y = 0;
                    do {
                        int lines;
                        if (y + 128 > h) {
                            lines = h - y;
                        } else {
                            lines = 128;
                        }
                        bitmap.getPixels(px, 0, w, 0, y, w, lines);
                        // co[0] holds the above-left carry in the diffusion sum, starting at zero
                        // for each band.
                        int [] co = new int[3];

                        // error diffusion; the error row is kept after the 128 pixel rows
                        int offset = w * 128;
                        int oPx = 0;
                        for (int n = 0; n < lines; n++) {
                            int o = oPx;
                            int oe = offset;
                            int ox = offset - 1;
                            int oxx = offset + 1;
                            // One byte is written per row byte count. For example, 102 gives 102
                            // bytes per row. All bits start set, which prints no dot.
                            byte[] ps = new byte[widthPoints];
                            Arrays.fill(ps, (byte) 0xFF);
                            int j = 0;
                            for (int i2 = 0; i2 < w && i2 < widthPoints * 8; i2++) {
                                int t = px[o];
                                // Same luminance scale, 128000 threshold and 7/5/3/1 weights as
                                // the ESC driver, so both place dots alike; only the bit sense
                                // differs.
                                int op = (t & 0xFF) * 114 + ((t >> 8) & 0xFF) * 587 + ((t >> 16) & 0xFF) * 299;
                                int rt = co[0] + px[oe] * 5;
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
                                if (rt < 128000) {
                                    // Eight pixels are packed per output byte, with the first
                                    // pixel highest. A clear bit prints a dot.
                                    ps[i2 / 8] &= ~(1 << (7 - (i2 % 8)));
                                } else {
                                    rt = rt - 255000;
                                }
                                co[0] = px[oe];
                                px[oe] = rt;
                                j++;
                                o++;
                                ox++;
                                oxx++;
                                oe++;
                            }
                            // Each row is written as soon as it is dithered, always widthPoints
                            // bytes even for a narrower bitmap, with the spare bits left as no
                            // dot.
                            out.write(ps);
                            oPx += w;
                        }
                        y += lines;
                    } while (y < h);

                });
                // CR LF closes the bitmap data before P1 prints the page.
                out.write("\r\n".getBytes());
                out.write("P1\r\n".getBytes());
                out.flush();
            });

        });
    }
}
