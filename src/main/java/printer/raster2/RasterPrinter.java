/*
 * Turns page bitmaps into a one-bit raster byte stream for a printer and declares the paper sizes
 * and resolutions the driver offers. buildJob registers a callback; when the job runs, control
 * goes through sendJob and writePage to writeRaster once for each bitmap a page supplies.
 * writeRaster thresholds the pixels with letterbox and packs eight pixels per byte. For each row
 * with ink it emits a column offset, a line-feed count and the trimmed row bytes, all gathered
 * into one array and written in a single call. Stream exceptions pass upward unchecked through
 * rethrow.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class RasterPrinter extends PrinterDriver {
    public RasterPrinter(DriverHost host, String dev, String name) {
        super(host, dev, name, true, true);
    }

    // Converts the bitmap to a 1-bit matrix (1 = dark pixel), padded to a multiple of 8 columns
    private int[][] letterbox(Bitmap image, int cropping, int imageParts) {
        int height = image.getHeight();
        int width = image.getWidth();
        // Columns are cropping times imageParts, so the caller's 8 and ceil(width/8) round the
        // width up to a multiple of 8; the extra columns stay 0, which is white. For example,
        // width 100 gives 13 parts and 104 columns.
        int[][] ormaterad = new int[height][cropping * imageParts];

        // y walks the columns and x the rows, so getPixel(y, x) reads column y of row x and stores
        // it at [x][y].
        for(int y = 0; y < width; ++y) {
            for(int x = 0; x < height; ++x) {
                int pixel = image.getPixel(y, x);
                // Luminance weights of 30/59/11 percent, with +50 to round. Gray 0x808080 gives
                // 128 and prints dark, while 0x828282 gives 130 and stays white.
                int avg = (30 * ((16711680 & pixel) >> 16) + 59 * ((65280 & pixel) >> 8) + 11 * (pixel & 255) + 50) / 100;
                ormaterad[x][y] = avg <= 129 ? 1 : 0;
            }
        }

        return ormaterad;
    }

    private void writeRaster(OutputStream ranges, int pageNr, Bitmap image) {
        int[][] cdata = this.letterbox(image, 8, (image.getWidth() + 7) / 8);
        List<byte[]> idxc = new ArrayList();
        byte[] blanks = new byte[]{};
        idxc.add(blanks);
        idxc.add(blanks);
        // outL counts the command and row bytes that will be added; it starts at 5 so that it
        // matches the data array size computed below.
        int outL = 5;
        byte[][] bmpPixels = new byte[cdata.length][(image.getWidth() + 7) / 8];
        // Number of lines to feed before the next printed row. It starts at 1 for the first row
        // and grows by one for each blank row skipped.
        int LFramesInSkip = 1;

        for (int rowPos = 0; rowPos < bmpPixels.length; ) {
            // Starts at the row length, meaning no ink; after the loop it holds the index of the
            // first non-zero byte.
            int nextRow = bmpPixels[rowPos].length;
            for (int pos = 0; pos < bmpPixels[rowPos].length; ++pos) {
                bmpPixels[rowPos][pos] = (byte) ((cdata[rowPos][pos * 8] << 7) | (cdata[rowPos][pos * 8 + 1] << 6) |
                        (cdata[rowPos][pos * 8 + 2] << 5) | (cdata[rowPos][pos * 8 + 3] << 4) |
                        (cdata[rowPos][pos * 8 + 4] << 3) | (cdata[rowPos][pos * 8 + 5] << 2) |
                        (cdata[rowPos][pos * 8 + 6] << 1) | (cdata[rowPos][pos * 8 + 7]));
                if (bmpPixels[rowPos][pos] != 0) {
                    nextRow = Math.min(pos, nextRow);
                }
            }
            // A blank row emits nothing; it only lengthens the next feed.
            if (nextRow == bmpPixels[rowPos].length) {
                ++LFramesInSkip;
                rowPos++;
            } else {
                // The byte at nextRow is non-zero, so trimRow returns a non-null array starting
                // there.
                byte[] subArrayStripped = trimRow(bmpPixels[rowPos], nextRow);
                byte[] positionCommandBytes = new byte[]{
                        0x1B, 0x24, (byte) nextRow,
                };
                idxc.add(positionCommandBytes);
                // A feed count is one byte, so a longer skip goes out in feeds of 255 lines first
                for (; LFramesInSkip > 255; LFramesInSkip -= 255) {
                    idxc.add(new byte[]{0x15, (byte) 255});
                    outL += 2;
                }
                byte[] header = new byte[]{
                        0x15, (byte) LFramesInSkip, 0x16, (byte) subArrayStripped.length
                };

                // After a printed row, the next header feeds only the blank rows in between, so
                // consecutive inked rows feed 0.
                LFramesInSkip = 0;
                idxc.add(header);
                outL += 7 + subArrayStripped.length;
                idxc.add(subArrayStripped);
                rowPos++;
            }
        }

        idxc.add(blanks);

        try {
            // The array is zero-filled and the blank entries add no bytes, so the last eight bytes
            // beyond the commands stay zero.
            byte[] data = new byte[outL + 3];
            int dOff = 0;

            for (byte[] integers : idxc) {
                for (byte integer : integers) {
                    data[dOff] = integer;
                    dOff++;
                }
            }
            ranges.write(data);
        } catch (Throwable caught) {
            throw rethrow(caught);
        }
    }

    private void writePage(OutputStream out, int pageNr, boolean last, PrinterDriver.BitmapSource bitmaps) {
        try {
            bitmaps.provide((i, bmap) -> {
                this.writeRaster(out, i, bmap);
            });
            out.write(new byte[]{});
            // Flushes once per page, after every bitmap of that page has been written.
            out.flush();
        } catch (Throwable caught) {
            throw rethrow(caught);
        }
    }

    private void sendJob(InputStream in, OutputStream out, PrinterDriver.PageRunner fillPages) {
        // Each page the runner produces is written to the same output stream.
        fillPages.run((i, last, bitmaps) -> {
            this.writePage(out, i, last, bitmaps);
        });
    }

    // Returns the bytes from trim up to the last non-zero byte, or null if there is none
    private byte[] trimRow(byte[] source, int trim) {
        int end = 0;
        byte[] out = null;
        int i = 0;

        int c;
        int max
            = source.length;
        // Scans backward from the end for the last non-zero byte at or after trim; c is 0, so
        // copying fills out from index 0. For example, [0,5,0,7,0,0] with trim 1 stops at max 4
        // and yields [5,0,7].
        do {
            c = i;
            if (max - 1 < trim) break;
            if (source[max - 1] != 0) {
                out = new byte[max - 1 + 1 - trim];
                break;
            }
            --max;
        } while(true);

        if (out != null) {
            for(end = trim; end < max - 1 + 1; ++c) {
                out[c] = source[end];
                ++end;
            }
        }
        return out;
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink options) {
        if (displayName.contains("")) {
            MediaCapabilities.PaperSize[] paperSizes = new MediaCapabilities.PaperSize[]{
                    new MediaCapabilities.PaperSize("", 164, 216, 14, 0, 14, 0),
                    new MediaCapabilities.PaperSize("custom_roll_2in", 164, -1, 14, 0, 14, 0)
            };
            options.add(new MediaCapabilities("", paperSizes));
            // This branch differs from the next one only in its 127 resolution instead of 203.
            ResolutionOption.Resolution[] resolutions = new ResolutionOption.Resolution[]{
                    new ResolutionOption.Resolution("normal", 127, 127)
            };
            options.add(new ResolutionOption("normal", resolutions));
        } else if (displayName.contains("")) {
            MediaCapabilities.PaperSize[] paperSizes = new MediaCapabilities.PaperSize[]{
                    new MediaCapabilities.PaperSize("", 164, 216, 14, 0, 14, 0),
                    new MediaCapabilities.PaperSize("custom_roll_2in", 164, -1, 14, 0, 14, 0)
            };
            options.add(new MediaCapabilities("", paperSizes));
            ResolutionOption.Resolution[] resolutions = new ResolutionOption.Resolution[]{
                    new ResolutionOption.Resolution("normal", 203, 203)
            };
            options.add(new ResolutionOption("normal", resolutions));
        } else {
            // The fallback adds two 216-wide entries next to the 164-wide ones.
            MediaCapabilities.PaperSize[] paperSizes = new MediaCapabilities.PaperSize[]{
                    new MediaCapabilities.PaperSize("", 164, 216, 14, 0, 14, 0),
                    new MediaCapabilities.PaperSize("custom_roll_2in", 164, -1, 14, 0, 14, 0),
                    new MediaCapabilities.PaperSize("", 216, 432, 14, 0, 14, 0),
                    new MediaCapabilities.PaperSize("custom_roll_3in", 216, -1, 14, 0, 14, 0)
            };
            options.add(new MediaCapabilities("", paperSizes));
            ResolutionOption.Resolution[] resolutions = new ResolutionOption.Resolution[]{
                    new ResolutionOption.Resolution("normal", 203, 203)
            };
            options.add(new ResolutionOption("normal", resolutions));
        }
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorcallb, PrinterDriver.PrintRequest req, PrinterDriver.JobSink jobs) {
        // Ignores the request and the error callback; the data is produced only when the sink runs
        // this callback with its streams.
        jobs.accept(null, (in, out, fillPages) -> {
            this.sendJob(in, out, fillPages);
        });
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, the cast is not checked, and the original throwable is thrown
        // unchanged. The RuntimeException return type lets callers write throw rethrow(...), so
        // the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
