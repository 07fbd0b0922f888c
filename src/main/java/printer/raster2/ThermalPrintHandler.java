/*
 * Declares a thermal label printer's media and resolution options and turns rendered page bitmaps
 * into its raster byte stream. fillOptions offers label sizes, limited to 2-inch stock for models
 * named with _2inch, plus one 203 dpi resolution. buildJob captures the selected paper and
 * resolution and sends an init command once. For each page, it cuts every provided bitmap into
 * 128-line bands and dithers them to 1 bit with error diffusion. It writes each band as a raster
 * command and feeds paper after the page.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ThermalPrintHandler extends PrinterDriver {

    public ThermalPrintHandler(DriverHost host, String model, String name) {
        super(host, model, name, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // buildJob reads the last PaperSize argument as bytes per raster row, so 48, 72 and 104
        // allow 384, 576 and 832 dots per row.
        List<PaperSize> papers = new ArrayList<>();
        papers.add(new PaperSize("2x2in", 164, 164, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("2x3in", 164, 232, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("2x4in", 164, 300, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("2x5in", 164, 368, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("2x7in", 164, 504, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("2x9in", 164, 640, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("2x22in", 164, 1524, 14, 14, 14, 14, 48));
        papers.add(new PaperSize("custom_roll_2in", 164, -1, 14, 14, 14, 14, 48));
        // Models whose name contains _2inch get only the eight 2-inch entries; all others get 27,
        // including the 3- and 4-inch widths.
        if (!modelName.contains("_2inch")) {
            papers.add(new PaperSize("3x2in", 226, 164, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x3in", 226, 232, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x4in", 226, 300, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x5in", 226, 368, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x6in", 226, 436, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x7in", 226, 504, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x9in", 226, 640, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x10in", 226, 708, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x11in", 226, 776, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("3x12in", 226, 844, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("custom_roll_3in", 226, -1, 14, 14, 14, 14, 72));
            papers.add(new PaperSize("4x2in", 312, 164, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("4x3in", 312, 232, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("4x4in", 312, 300, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("4x6in", 312, 436, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("4x8in", 312, 572, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("4x9in", 312, 640, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("4x12in", 312, 844, 14, 14, 14, 14, 104));
            papers.add(new PaperSize("custom_roll_4in", 312, -1, 14, 14, 14, 14, 104));
        }
        sink.add(new MediaCapabilities("2x2in", papers.toArray(new PaperSize[0])));
        // The only resolution; buildJob uses its dpi to convert paper points to pixels.
        sink.add(new ResolutionOption(
            "normal", 
            new ResolutionOption.Resolution[]{new ResolutionOption.Resolution("normal", 203, 203)}
        ));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback cb, PrintRequest info, JobSink factory) {
        MediaCapabilities mediaCaps = info.settings.get(MediaCapabilities.class);
        ResolutionOption resOpt = info.settings.get(ResolutionOption.class);
        factory.accept(
            null, 
            (input, output, pages) -> {
                try {
                    // Calculate printable area
                    PaperSize paper = mediaCaps.selected;
                    // Paper width minus both margins, in pixels; this sizes the pixel buffer, so a
                    // bitmap wider than this indexes past the buffer's end.
                    int printableHeight = UnitConverter.pointsToPixels((paper.width - paper.marginRight), resOpt.selected.horizontalDpi)
                                        - UnitConverter.pointsToPixels(paper.marginLeft, resOpt.selected.horizontalDpi);
                    // Pixels beyond widthBytes*8 in a row are never printed.
                    int widthBytes = (Integer) paper.extra;

                    // Band pixels plus one extra row holding the diffused error
                    int[] pixels = new int[printableHeight * 129];

                    // Initialize printer
                    output.write(new byte[]{0x1B, 0x40});
                    output.flush();

                    pages.run(
                        (pageNum, isLast, page) -> {
                            try {
                                // Process each band (128 lines)
                                page.provide((index, bitmap) -> {
                                    try {
                                        int width = bitmap.getWidth();
                                        int height = bitmap.getHeight();
                                        int y = 0;
                                        do {
                                            // Full bands are 128 lines and the last takes the
                                            // rest, e.g. height 300 gives 128, 128 and 44; being a
                                            // do-while, a zero-height bitmap still emits one
                                            // header with zero rows.
                                            int linesToProcess = (y + 128 > height) ? (height - y) : 128;
                                            // Fills only the band rows; the error row at width*128
                                            // is left intact, so diffused error carries over into
                                            // the next band, bitmap and page.
                                            bitmap.getPixels(pixels, 0, width, 0, y, width, linesToProcess);

                                            // Dithering and bit packing
                                            int[] error = new int[3];
                                            byte[] bits = new byte[linesToProcess * widthBytes];
                                            int offset = 0;
                                            int rowOffset = width * 128;
                                            for (int line = 0; line < linesToProcess; line++) {
                                                // These index the error row at columns xx-1, xx and
                                                // xx+1; the guards below skip the neighbours that
                                                // fall outside the row at either edge.
                                                int prevPixel = rowOffset - 1;
                                                int nextPixel = rowOffset + 1;
                                                int topPixel = rowOffset;
                                                int xx = 0;
                                                // With widthBytes 48, columns from 384 on are
                                                // skipped.
                                                while ((xx < width) && (xx < widthBytes * 8)) {
                                                    // Luminance weighted 114/587/299 for blue, green and
                                                    // red, scaled by 1000, so it runs 0 to 255000 with
                                                    // 128000 as mid-grey.
                                                    int pixel = (pixels[offset + xx] & 0xFF) * 114
                                                            + ((pixels[offset + xx] >> 8) & 0xFF) * 587
                                                            + ((pixels[offset + xx] >> 16) & 0xFF) * 299;
                                                    // Error-row slots before xx already hold this line's
                                                    // errors, and slots from xx on still hold the
                                                    // previous line's. The weights are 7 for left on
                                                    // this line, 5 for above, 3 for above right and 1
                                                    // for above left, saved in error[0]. Their sum over
                                                    // 16 is Floyd–Steinberg error pulled into this
                                                    // pixel.
                                                    int errorSum = error[0] + 5 * pixels[topPixel];
                                                    if (xx + 1 < width) errorSum += 3 * pixels[nextPixel];
                                                    if (xx - 1 >= 0) errorSum += 7 * pixels[prevPixel];
                                                    int newPixel = pixel + errorSum / 16;
                                                    if (newPixel < 0) newPixel = 0;
                                                    if (newPixel > 255000) newPixel = 255000;
                                                    // Black keeps its whole value as error; white leaves
                                                    // value minus 255000. E.g. 100000 prints black and
                                                    // passes 7*100000/16 = 43750 to the next pixel.
                                                    if (newPixel < 128000) {
                                                        // Most significant bit first: xx 10 sets byte 1 with
                                                        // mask 0x20.
                                                        bits[line * widthBytes + xx / 8] |= (128 >> (xx % 8));
                                                        pixels[offset + xx] = 0xFF000000;
                                                    } else {
                                                        newPixel -= 255000;
                                                        pixels[offset + xx] = 0xFFFFFFFF;
                                                    }
                                                    // Saves the previous line's error here before it is
                                                    // replaced, for the next column's above-left term.
                                                    error[0] = pixels[topPixel];
                                                    pixels[topPixel] = newPixel;
                                                    prevPixel++;
                                                    topPixel++;
                                                    nextPixel++;
                                                    xx++;
                                                }
                                                offset += width;
                                            }

                                            // Write raster data
                                            output.write(new byte[]{
                                                0x1D, 0x76, 0x30, 0x00,
                                                (byte)widthBytes, 0x00,             
                                                (byte)linesToProcess, 0x00       
                                            });
                                            // The header gives widthBytes and the line count each
                                            // as a low byte with a zero high byte, which fits
                                            // because widthBytes is at most 104 and a band is at
                                            // most 128 lines.
                                            output.write(bits, 0, bits.length);
                                            y += linesToProcess;
                                        } while (y < height);
                                    } catch (Throwable thrown) {
                                        throw sneakyThrow(thrown);
                                    }
                                });

                                // Feed paper at the end of the page
                                output.write(new byte[]{0x1B, 0x4A, 0x18});
                                output.write(0x0A); // Line feed
                                output.write(0x0A); // Line feed
                                output.write(0x0A); // Line feed
                                output.flush();
                            } catch (Throwable thrown) {
                                throw sneakyThrow(thrown);
                            }
                        }
                    );
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }
        );
    }

    // Rethrows checked exceptions from callbacks that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original exception propagates unchanged; the
        // RuntimeException return type is never produced and only lets callers write throw.
        throw (T) thrown;
    }
}
