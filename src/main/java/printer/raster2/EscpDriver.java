/*
 * Offers fixed roll paper sizes and one 203 dpi resolution chosen from the model name, and prints
 * each page as 8-dot-high monochrome bit-image bands. The job sets zero line spacing, sends one
 * band per eight pixel rows ending in a line feed, and restores the default line spacing after the
 * page.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EscpDriver extends PrinterDriver {

    public EscpDriver(DriverHost host, String manufacturer, String modelName) {
        super(host, manufacturer, modelName, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink opt) {
        List<MediaCapabilities.PaperSize> paperSizes = new ArrayList<>();
        // Models containing '-III' or '-3' get only the 3in sizes, other models containing '-II'
        // get only the 2in sizes, and all remaining models get both. The default is 3x3in for the
        // first group and 2x5in otherwise, and 2x5in is in the list in both of the other cases.
        boolean is10cm = modelName.contains("-III") || modelName.contains("-3");
        if (!is10cm) {
            paperSizes.add(new MediaCapabilities.PaperSize("2x3in", 164, 230, 14, 0, 14, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("2x5in", 164, 360, 14, 0, 14, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("2x7in", 164, 504, 14, 0, 14, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("2x9in", 164, 648, 14, 0, 14, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("2x11in", 164, 792, 14, 0, 14, 0));
            // The custom roll entries pass a height of -1 instead of a fixed length.
            paperSizes.add(new MediaCapabilities.PaperSize("custom_roll_2in", 164, -1, 14, 0, 14, 0));
        }
        if (is10cm || !modelName.contains("-II")) {
            paperSizes.add(new MediaCapabilities.PaperSize("3x3in", 224, 230, 12, 0, 12, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("3x5in", 224, 360, 12, 0, 12, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("3x7in", 224, 504, 12, 0, 12, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("3x9in", 224, 648, 12, 0, 12, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("3x11in", 224, 792, 12, 0, 12, 0));
            paperSizes.add(new MediaCapabilities.PaperSize("custom_roll_3in", 224, -1, 12, 0, 12, 0));
        }
        opt.add(new MediaCapabilities(is10cm ? "3x3in" : "2x5in", paperSizes.toArray(new MediaCapabilities.PaperSize[0])));
        ResolutionOption.Resolution[] resolutions = new ResolutionOption.Resolution[]{
                new ResolutionOption.Resolution("normal", 203, 203)
        };
        opt.add(new ResolutionOption("normal", resolutions));
    }

    @Override
    protected void buildJob(final Context context,
                            final ErrorCallback callback,
                            final PrintRequest printRequest,
                            JobSink jobSink) {

        jobSink.accept(null, (input, output, runner) -> {
            runner.run((copies, collate, pageSink) -> {
                try {
                    // ESC 3 0 sets the line spacing to zero before the page's bands.
                    output.write(new byte[]{0x1b, 0x33, 0});
                    pageSink.provide((pageIndex, bitmap) -> {
                        try {
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            // Sends the page as 8-dot-high bit image bands.
                            for (int y = 0; y < h; y += 8) {
                                // The last band may have fewer than 8 rows, and its missing lower
                                // bits stay zero.
                                int lineHeight = (y + 8 > h) ? h - y : 8;
                                // Each band is 5 header bytes, one byte per column and a trailing
                                // line feed. ESC * 1 selects an 8-dot bit image, and the width
                                // follows low byte first, so 420 columns gives 164 and 1.
                                byte[] data = new byte[6 + w];
                                for (int i = 0; i < data.length; i++) {
                                    data[i] = 0;
                                }
                                data[0] = 0x1b;
                                data[1] = '*';
                                data[2] = 1;
                                data[3] = (byte) (w % 256);
                                data[4] = (byte) (w / 256);
                                int pos = 5;
                                for (int x = 0; x < w; x++) {
                                    int offset = 0;
                                    for (int i = y; i < y + lineHeight; i++) {
                                        int pixel = bitmap.getPixel(x, i);
                                        // offset counts from 1, so the band's top row sets bit 7
                                        // and its eighth row sets bit 0.
                                        offset++;
                                        int r = pixel & 0xFF;
                                        int g = (pixel & 0xFF00) >> 8;
                                        int b = (pixel & 0xFF0000) >> 16;
                                        // The pixel's low, middle and high bytes are weighted 0.3,
                                        // 0.59 and 0.1, and a dot is printed when the sum is below
                                        // 128.
                                        double lum = (0.3 * r) + (0.59 * g) + (0.1 * b);
                                        if (lum < 128) {
                                            data[pos] = (byte) (data[pos] | 1 << (8 - offset));
                                        }
                                    }
                                    pos++;
                                }
                                data[pos] = 10;
                                output.write(data);
                                try {
                                    // A 10 ms pause follows each band. An interruption is ignored
                                    // and printing continues.
                                    Thread.sleep(10);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        } catch (Throwable t) {
                            throw sneakyThrow(t);
                        }
                    });
                    // ESC 2 restores the default line spacing after the page.
                    output.write(27);
                    output.write(50);
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
        });
    }

    // Rethrows checked exceptions from lambdas whose interfaces do not declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast rethrows the throwable unchanged. The return type only allows callers
        // to write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
