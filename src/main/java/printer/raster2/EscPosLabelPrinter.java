/*
 * Lists fixed label and roll sizes plus one 203 dpi resolution, then turns each rendered page into
 * packed one-bit rows by error-diffusion dithering and streams them out as bytes. fillOptions
 * supplies the choices, and buildJob reads the chosen size and resolution back from the request.
 * The selected size's extra value sets the row length in bytes. A single int buffer, created once
 * per job, holds a band of up to 128 source rows plus an error row that carries over between rows,
 * bands and pages.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EscPosLabelPrinter extends PrinterDriver {

    public EscPosLabelPrinter(final DriverHost host, final String printerProfileName, final String displayName) {
        super(host, printerProfileName, displayName, true, true);
    }

    @Override
    protected void fillOptions(final Context context, final CapabilitiesSink sourceSettings) {
        final List<MediaCapabilities.PaperSize> sizes = new ArrayList<>();

        // The last argument is the byte length of every raster row that buildJob reads back, so a
        // 48-byte size prints at most 384 dots across.
        sizes.add(new MediaCapabilities.PaperSize("30x20mm", 85, 57, 0, 0, 0, 0, 48));
        sizes.add(new MediaCapabilities.PaperSize("40x30mm", 113, 85, 0, 0, 0, 0, 48));
        sizes.add(new MediaCapabilities.PaperSize("43x25mm", 122, 71, 0, 0, 0, 0, 48));
        sizes.add(new MediaCapabilities.PaperSize("58x30mm", 164, 85, 0, 0, 0, 0, 48));
        sizes.add(new MediaCapabilities.PaperSize("58x40mm", 164, 114, 0, 0, 0, 0, 48));
        sizes.add(new MediaCapabilities.PaperSize("58x60mm", 164, 170, 0, 0, 0, 0, 48));
        sizes.add(new MediaCapabilities.PaperSize("75x120mm", 213, 340, 0, 0, 0, 0, 72));
        sizes.add(new MediaCapabilities.PaperSize("100x72mm", 283, 204, 0, 0, 0, 0, 104));
        sizes.add(new MediaCapabilities.PaperSize("105x148mm", 298, 420, 0, 0, 0, 0, 104));
        sizes.add(new MediaCapabilities.PaperSize("2x3in", 162, 216, 10, 9, 10, 8, 48));
        sizes.add(new MediaCapabilities.PaperSize("3x6in", 226, 432, 11, 9, 11, 8, 72));
        sizes.add(new MediaCapabilities.PaperSize("4x6in", 318, 432, 12, 9, 12, 8, 104));
        // Roll entries pass -1 as height where fixed labels give a length.
        sizes.add(new MediaCapabilities.PaperSize("custom_roll_2in", 162, -1, 10, 9, 10, 8, 48));
        sizes.add(new MediaCapabilities.PaperSize("custom_roll_3in", 226, -1, 11, 9, 11, 8, 72));
        sizes.add(new MediaCapabilities.PaperSize("custom_roll_4in", 318, -1, 12, 9, 12, 8, 104));

        // Names 4x6in as the default among the sizes above.
        sourceSettings.add(new MediaCapabilities("4x6in", sizes.toArray(new MediaCapabilities.PaperSize[0])));
        sourceSettings.add(new ResolutionOption("normal", new ResolutionOption.Resolution[]{new ResolutionOption.Resolution("normal", 203, 203)}));
    }

    @Override
    protected void buildJob(
            final Context context,
            final ErrorCallback errorCallback,
            final PrintRequest printRequest,
            final JobSink sink) {
        final MediaCapabilities media = printRequest.settings.get(MediaCapabilities.class);
        final ResolutionOption resolution = printRequest.settings.get(ResolutionOption.class);

        sink.accept(null, (in, out, job) -> {

            // Pixel width of the area between the left and right margins; it only sizes the
            // buffer, so a page bitmap wider than this would overrun the error row at
            // imageWidth*128.
            final int printableHeight = UnitConverter.pointsToPixels(media.selected.width - media.selected.marginRight, resolution.selected.horizontalDpi)
                    - UnitConverter.pointsToPixels(media.selected.marginLeft, resolution.selected.horizontalDpi);
            final int bufferedLines = 128;
            // One band of rows plus an extra row that carries the diffused error
            final int[] bitmapBlock = new int[printableHeight * (bufferedLines + 1)];

            // Row length in bytes, read from the selected size's extra value; an extra that is not
            // an Integer fails this cast.
            final int realOffsetBytes = (Integer) media.selected.extra;

            // Two-byte sequence sent once per job, before any page.
            out.write(new byte[]{(byte) 0x1b, (byte) 0x40});

            job.run((pages, in2, pageData) -> {
                // Two-byte sequence sent at the start of every page.
                out.write(new byte[]{(byte) 0x1b, (byte) 0x42});

                pageData.provide((pass, pageBitmap) -> {
                    final int imageWidth = pageBitmap.getWidth();
                    final int imageHeight = pageBitmap.getHeight();

                    for (int y = 0; y < imageHeight; ) {
                        // Each band is 128 rows except the last, so a 300-row page is read as 128,
                        // 128 and 44 rows.
                        final int th = y + bufferedLines > imageHeight ? imageHeight - y : bufferedLines;

                        // Only the first th*imageWidth entries are refilled, so the error row
                        // stored after them survives into the next band.
                        pageBitmap.getPixels(bitmapBlock, 0, imageWidth, 0, y, imageWidth, th);

                        final int[] pix = new int[3];
                        int srcOffset = 0;
                        for (int i = 0, sx = imageWidth * bufferedLines; i < th; i++, srcOffset += imageWidth) {
                            int sxs = sx - 1;
                            int sxa = sx + 1;
                            byte[] dst = new byte[realOffsetBytes];

                            // Stops at the narrower of the image and the row's bit capacity; dots
                            // past the image width stay 0 in dst.
                            for (int x = 0, di = sx; x < imageWidth && x < realOffsetBytes * 8; ++x, ++di, ++sxs, ++sxa) {
                                final int p = bitmapBlock[srcOffset + x];
                                // Red, green and blue weigh 299, 587 and 114, spanning 0 for black
                                // to 255000 for white.
                                final int luminance = (p & 0xff) * 114
                                        + ((p >> 8) & 0xff) * 587
                                        + ((p >> 16) & 0xff) * 299;

                                // Error diffusion: luminance (scaled by 1000) plus weighted error of neighbours
                                int val = pix[0] + bitmapBlock[di] * 5;
                                // The row above contributes 1 from pix[0] at x-1, 5 at di and 3 at
                                // di+1; di-1 was already rewritten with this row's error, so it
                                // adds 7 for the left pixel.
                                if (x + 1 < imageWidth) val += bitmapBlock[sxa] * 3;
                                if (x - 1 >= 0) val += bitmapBlock[sxs] * 7;
                                val = luminance + val / 16;

                                if (val < 0) val = 0;
                                if (val > 0xff * 1000) val = 0xff * 1000;

                                // Below the midpoint the dot prints and val stays as positive
                                // error; otherwise 255000 is subtracted. Example: grey 0x808080
                                // gives 128000, stays white with error -127000, and a same-grey
                                // right neighbour with no error from above gets 128000 +
                                // 7*-127000/16 = 72438, so it prints.
                                if (val < 128 * 1000) {
                                    // Bits fill most significant first: x=10 sets 0x20 in dst[1].
                                    dst[x / 8] |= (byte) (0x80 >> (x % 8));
                                } else {
                                    val -= 0xff * 1000;
                                }

                                // Saves the above-row error at x for the next column's weight-1
                                // term before this row's error replaces it.
                                pix[0] = bitmapBlock[di];
                                bitmapBlock[di] = val;
                            }

                            // Each row goes out as the byte 0x55 followed by the realOffsetBytes
                            // row bytes.
                            out.write(0x55);
                            out.write(dst);
                        }
                        y += th;
                    }
                });

                // Bytes closing a page, then a flush to push the page out before the next one.
                out.write(0x41);

                out.write(0x28);
                out.write(new byte[]{(byte) 0x1b, (byte) 0x45});

                out.flush();
            });
        });
    }
}
