/*
 * Offers label sizes, each paired with text for a size and gap command and a byte width per row,
 * plus one 203 dpi resolution. For every page buildJob writes a text header, then error-diffuses
 * the rendered bitmap into inverted one-bit rows sent directly after a bitmap command, and
 * finishes with a print command. The selected size's spec object supplies both the header strings
 * and the row length. A single int buffer, created once per job, holds a band of up to 128 rows
 * plus an error row carried between rows, bands and pages.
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

public class TsplLabelPrinter extends PrinterDriver {

    /**
     * size and gap are spliced verbatim into the SIZE and GAP lines; widthBytes is the length of
     * every bitmap row, so 48 bytes carries up to 384 dots.
     */
    private static class TsplLabelSpec {
        final String size;
        final String gap;
        final int widthBytes;

        private TsplLabelSpec(final String size, final String gap, final int widthBytes) {
            this.size = size;
            this.gap = gap;
            this.widthBytes = widthBytes;
        }
    }

    public TsplLabelPrinter(final DriverHost host, final String printerProfileName, final String displayName) {
        super(host, printerProfileName, displayName, true, true);
    }

    @Override
    protected void fillOptions(final Context context, final CapabilitiesSink sourceSettings) {
        final List<MediaCapabilities.PaperSize> sizes = new ArrayList<>();
        // Inch sizes give plain numbers such as "2,3", while the metric sizes further down spell
        // units out, such as "40 mm, 30 mm".
        sizes.add(new MediaCapabilities.PaperSize("2x2in", 144, 144, 6, 12, 6, 12, new TsplLabelSpec("2,2", "0,0", 48)));
        sizes.add(new MediaCapabilities.PaperSize("2x3in", 144, 216, 6, 12, 6, 12, new TsplLabelSpec("2,3", "0,0", 48)));
        sizes.add(new MediaCapabilities.PaperSize("3x4in", 216, 288, 6, 12, 6, 12, new TsplLabelSpec("3,4", "0,0", 74)));
        sizes.add(new MediaCapabilities.PaperSize("3x12in", 216, 864, 6, 12, 6, 12, new TsplLabelSpec("3,12", "0,0", 74)));

        // Display names containing this model string, in any letter case, get no 4-inch sizes.
        if (!displayName.toLowerCase().contains("alpha-3r")) {
            sizes.add(new MediaCapabilities.PaperSize("4x6in", 288, 432, 6, 12, 6, 12, new TsplLabelSpec("4,6", "0,0", 99)));
            sizes.add(new MediaCapabilities.PaperSize("4x8in", 288, 576, 6, 12, 6, 12, new TsplLabelSpec("4,8", "0,0", 99)));
            sizes.add(new MediaCapabilities.PaperSize("4x12in", 288, 864, 6, 12, 6, 12, new TsplLabelSpec("4,12", "0,0", 99)));
        }

        sizes.add(new MediaCapabilities.PaperSize("75x120mm", 216, 340, 6, 12, 6, 12, new TsplLabelSpec("3,4.73", "0,0", 74)));
        sizes.add(new MediaCapabilities.PaperSize("58x40mm", 164, 114, 6, 12, 6, 12, new TsplLabelSpec("2.28,1.58", "0,0", 54)));
        sizes.add(new MediaCapabilities.PaperSize("43x25mm", 122, 72, 6, 12, 6, 12, new TsplLabelSpec("1.7,1", "0,0", 40)));
        // The only size with a non-zero gap string.
        sizes.add(new MediaCapabilities.PaperSize("75x25mm", 216, 72, 6, 12, 6, 12, new TsplLabelSpec("3,1", "0.12,0", 74)));
        sizes.add(new MediaCapabilities.PaperSize("40x30mm", 113, 85, 0, 0, 0, 0, new TsplLabelSpec("40 mm, 30 mm", "0,0", 40)));
        sizes.add(new MediaCapabilities.PaperSize("105x148mm", 298, 420, 0, 0, 0, 0, new TsplLabelSpec("105 mm, 148 mm", "0,0", 105)));
        sizes.add(new MediaCapabilities.PaperSize("30x20mm", 85, 57, 0, 0, 0, 0, new TsplLabelSpec("30 mm, 20 mm", "0,0", 30)));
        sizes.add(new MediaCapabilities.PaperSize("58x30mm", 164, 85, 0, 0, 0, 0, new TsplLabelSpec("58 mm, 30 mm", "0,0", 58)));
        sizes.add(new MediaCapabilities.PaperSize("58x60mm", 164, 170, 0, 0, 0, 0, new TsplLabelSpec("58 mm, 60 mm", "0,0", 58)));
        sizes.add(new MediaCapabilities.PaperSize("100x72mm", 283, 204, 0, 0, 0, 0, new TsplLabelSpec("100 mm, 72 mm", "0,0", 100)));
        sizes.add(new MediaCapabilities.PaperSize("50x100mm", 144, 288, 0, 0, 0, 0, new TsplLabelSpec("50 mm, 100 mm", "0,0", 50)));
        sizes.add(new MediaCapabilities.PaperSize("32x65mm", 92, 187, 0, 0, 0, 0, new TsplLabelSpec("32 mm, 65 mm", "0,0", 32)));
        sizes.add(new MediaCapabilities.PaperSize("80x50mm", 228, 144, 0, 0, 0, 0, new TsplLabelSpec("80 mm, 50 mm", "0,0", 80)));

        // 3x4in is the default and is present whether or not the 4-inch sizes were added.
        sourceSettings.add(new MediaCapabilities("3x4in", sizes.toArray(new MediaCapabilities.PaperSize[0])));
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

            // Pixel width between the left and right margins; it only sizes the buffer, so a page
            // bitmap wider than this would overrun the error row at imageWidth*128.
            final int printableHeight = UnitConverter.pointsToPixels(media.selected.width - media.selected.marginRight, resolution.selected.horizontalDpi)
                    - UnitConverter.pointsToPixels(media.selected.marginLeft, resolution.selected.horizontalDpi);
            final int bufferedLines = 128;
            // One band of rows plus an extra row that carries the diffused error
            final int[] bitmapBlock = new int[printableHeight * (bufferedLines + 1)];

            // Pixel height of the request's page minus top and bottom margins at the vertical dpi;
            // it becomes the row count in the bitmap header and is computed apart from the rows
            // actually emitted.
            final int spacedWidth = UnitConverter.pointsToPixels(printRequest.pageHeight - media.selected.marginBottom, resolution.selected.verticalDpi)
                    - UnitConverter.pointsToPixels(media.selected.marginTop, resolution.selected.verticalDpi);
            // Row length in bytes; an extra that is not a TsplLabelSpec fails this cast.
            final int realOffsetBytes = ((TsplLabelSpec) media.selected.extra).widthBytes;

            job.run((pages, in2, pageData) -> {
                // Every page restates size and gap and sends CLS before its bitmap.
                out.write(("SIZE " + ((TsplLabelSpec) media.selected.extra).size + "\r\n").getBytes());
                out.write(("GAP " + ((TsplLabelSpec) media.selected.extra).gap + "\r\n").getBytes());
                out.write("CLS\r\n".getBytes());
                // The header ends in a comma with no line break, so the raw row bytes written in
                // the callback follow it directly; its fields are origin 0,0, bytes per row, row
                // count and a trailing 0.
                out.write(("BITMAP 0,0," + realOffsetBytes + "," + spacedWidth + ",0,").getBytes());

                pageData.provide((pass, pageBitmap) -> {
                    final int imageWidth = pageBitmap.getWidth();
                    final int imageHeight = pageBitmap.getHeight();

                    for (int y = 0; y < imageHeight; ) {
                        // Each band is 128 rows except the last, so a 500-row page reads as 128,
                        // 128, 128 and 116.
                        final int th = y + bufferedLines > imageHeight ? imageHeight - y : bufferedLines;

                        // Only the first th*imageWidth entries are refilled, leaving the error row
                        // after them intact for the next band.
                        pageBitmap.getPixels(bitmapBlock, 0, imageWidth, 0, y, imageWidth, th);

                        final int[] pix = new int[3];
                        // Index of the error row, which holds one diffused error per column of the
                        // previous row.
                        int sx = imageWidth * bufferedLines;
                        int srcOffset = 0;
                        for (int i = 0; i < th; i++, srcOffset += imageWidth) {
                            int sxs = sx - 1;
                            int sxa = sx + 1;
                            byte[] dst = new byte[realOffsetBytes];

                            // Stops at the narrower of the image and the row's bit capacity;
                            // unused bits stay 0 until inverted.
                            for (int x = 0, di = sx; x < imageWidth && x < realOffsetBytes * 8; ++x, ++di, ++sxs, ++sxa) {
                                final int p = bitmapBlock[srcOffset + x];

                                // Error diffusion: luminance (scaled by 1000) plus weighted error of neighbours
                                int val = pix[0] + bitmapBlock[di] * 5;
                                // Red, green and blue weigh 299, 587 and 114, spanning 0 for black
                                // to 255000 for white.
                                final int luminance = (p & 0xff) * 114
                                    + ((p >> 8) & 0xff) * 587
                                    + ((p >> 16) & 0xff) * 299;

                                // The row above weighs 1 from pix[0] at x-1, 5 at di and 3 at
                                // di+1, while di-1 already holds this row's left error and weighs
                                // 7; edge columns drop the missing term.
                                if (x + 1 < imageWidth) val += bitmapBlock[sxa] * 3;
                                if (x - 1 >= 0) val += bitmapBlock[sxs] * 7;

                                // Example: a white pixel with no incoming error yields 255000, not
                                // below 128000, so no bit is set and its error is 0.
                                val = luminance + val / 16;

                                if (val < 0) val = 0;
                                if (val > 0xff * 1000) val = 0xff * 1000;

                                // Darker than the midpoint sets the bit and keeps val as positive
                                // error; otherwise subtracting 255000 leaves zero or negative
                                // error.
                                if (val < 128 * 1000) {
                                    // Bits fill most significant first: x=9 sets 0x40 in dst[1].
                                    dst[x / 8] |= (byte) (0x80 >> (x % 8));
                                } else {
                                    val -= 0xff * 1000;
                                }

                                // Saves the above-row error at x for the next column's weight-1
                                // term before this row's error replaces it.
                                pix[0] = bitmapBlock[di];
                                bitmapBlock[di] = val;
                            }

                            // Inverts each byte, so dark dots are sent as 0 bits and light ones as
                            // 1, and padding bytes past the image become 0xFF. A row whose first 8
                            // dots are dark starts with 0x00.
                            for (int x = 0; x < realOffsetBytes; x++) {
                                dst[x] ^= 0xff;
                            }

                            // Rows are written back to back with no prefix byte.
                            out.write(dst);
                        }
                        y += th;
                    }
                });

                // A line break ends the binary bitmap data before the print command.
                out.write("\r\n".getBytes());
                // Prints the page with arguments 1,1; the flush below pushes it out before the
                // next page's header.
                out.write("PRINT 1,1\r\n".getBytes());

                out.flush();
            });
        });
    }
}
