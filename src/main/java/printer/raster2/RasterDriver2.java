/*
 * Prints pages as fixed-width raster rows. The job built by buildJob turns every row of each
 * bitmap into a 72-byte dot line with framing bytes before and after it. It closes each page with
 * a three-byte sequence and ends the whole job with another. fillOptions offers one of two
 * paper-width families depending on the display name, plus a single 203 dpi resolution. Checked
 * exceptions inside the nested lambdas are rethrown with Lombok.sneakyThrow, so IO failures pass
 * out of the callbacks unchanged.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;

import lombok.Lombok;

/**
 * Sends each page as rows of 1-bit raster data.
 */
public class RasterDriver2 extends PrinterDriver {

    public RasterDriver2(DriverHost host, String _deviceName, String _modelName) {
        super(host, _deviceName, _modelName, true, true);
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink result) {
        // When the display name matches, the 226-wide list is offered, otherwise the 162-wide
        // list; within each list only the length changes.
        if (displayName.toLowerCase().contains("".toLowerCase()) || displayName.toLowerCase().contains("".toLowerCase())) {
            result.add(new MediaCapabilities("",
                    new MediaCapabilities.PaperSize("", 226, 216, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 226, 360, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 226, 504, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 226, 648, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 226, 792, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 226, -1, 11, 0, 11, 0)
            ));
        }
        else {
            result.add(new MediaCapabilities("",
                    new MediaCapabilities.PaperSize("", 162, 230, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 162, 360, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 162, 504, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 162, 648, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 162, 792, 11, 0, 11, 0),
                    new MediaCapabilities.PaperSize("", 162, -1, 11, 0, 11, 0)
            ));
        }

        // A single 203 by 203 resolution, so the user has no choice to make.
        result.add(new ResolutionOption("", new ResolutionOption.Resolution("", 203, 203)));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest params, JobSink result) {
        result.accept(null, (input, output, runner) -> {
            try {
                runner.run((pageNumber, duplex, page) -> {
                    try {
                        output.write(new byte[] {});
                        output.write(new byte[] {});
                        output.write(new byte[] {});
                        output.write(new byte[] {});
                        output.write(new byte[] {});
                        output.write(new byte[] {});

                        page.provide((index, bitmap) -> {
                            try {
                                int xy[] = new int[] {0,0};
                                int w = bitmap.getWidth();
                                int h = bitmap.getHeight();
                                for (xy[1] = 0; xy[1] < h; xy[1]++) {
                                    // A row holds 72 bytes, or 576 dots, so the bitmap must be no
                                    // wider than 576 pixels; every row sends all 72 bytes whatever
                                    // the width.
                                    byte[] data = new byte[72];
                                    for (var i = 0; i < data.length; ++i) data[i] = 0;

                                    // Each row is framed by 0x16 0x48 before the data and 0x15
                                    // 0x01 after it.
                                    output.write(0x16);
                                    output.write(0x48);
                                    int i = 0, bit = 0;
                                    for (xy[0] = 0; xy[0] < w; xy[0]++) {
                                        int rgb = bitmap.getPixel(xy[0], xy[1]);
                                        // The low byte gets weight 0.3, the middle byte 0.59 and
                                        // bits 16-23 0.1; white 0xFFFFFF gives 252 and prints
                                        // nothing, black gives 0 and prints.
                                        int r = rgb & 0xff;
                                        int g = (rgb & 0xff00) >> 8;
                                        int b = (rgb & 0xff0000) >> 16;
                                        int grey = (int) (0.3 * r  + 0.59 * g + 0.1 * b);


                                        // bit runs from 1 to 8 and wraps to 1 while advancing i,
                                        // so pixel x lands in byte x/8 under mask 0x80 >> (x%8);
                                        // for example x=10 sets 0x20 in data[1].
                                        bit++; if (bit > 8) {
                                            i++; bit = 1;
                                        }

                                        // A dot prints where the weighted grey is below 128.
                                        if (grey < 128) {
                                            data[i] |= 1 << (8 - bit);
                                        }
                                    }
                                    output.write(data);

                                    output.write(0x15);
                                    output.write(0x1);
                                }
                            } catch (Throwable e) {
                                throw Lombok.sneakyThrow(e);
                            }
                        });
                        // Closes the page after all of its bitmaps have been sent.
                        output.write((byte) 29);
                        output.write((byte) 68);
                        output.write((byte) 0);
                    } catch (Throwable e) {
                        throw Lombok.sneakyThrow(e);
                    }
                });

                // Sent once, after the runner has finished every page.
                output.write(29);
                output.write(86);
                output.write(109);
            } catch (Throwable e) {
                throw Lombok.sneakyThrow(e);
            }
        });

    }
}
