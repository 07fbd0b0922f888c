/*
 * Turns each page's bitmaps into a banded 1-bit dot stream. printPage sizes one pixel buffer from
 * the printable width and reuses it for every band of every page. writePage walks the page's
 * bitmaps. writeBitmapBand packs each group of 16 pixel rows into two byte lines, and writeLine
 * frames each line with a header and a feed command. The resolution named "high" changes how rows
 * map to the two lines.
 */
package printer.raster2;

import options.MediaCapabilities;
import options.ResolutionOption;
import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.graphics.Bitmap;

import lombok.SneakyThrows;

import java.io.InputStream;
import java.io.OutputStream;

public class PageDriver extends PrinterDriver {

    public PageDriver(DriverHost host,  String _deviceName, String _modelName) {
        super(host, _deviceName, _modelName, true, true);
    }

    /**
     * Each output byte holds 8 stacked dots of one column, with the top dot in the high bit; at
     * normal density rows 0-7 of a group fill data and rows 8-15 fill data2, so row 9 sets 0x40 in
     * data2.
     */
    private void writeBitmapBand(int emitHeight, int[] bandBuffer, boolean high_density, OutputStream output, byte density, int index, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        for (int b = 0; b < h; b += emitHeight) {
            int L = Math.min(emitHeight, h - b);
            // Pixels are read using the bitmap width as row stride, so the bitmap must be no wider
            // than the width printPage sized the buffer for.
            bitmap.getPixels(bandBuffer, 0, w, 0, b, w, L);

            for (int i = 0; i < L; i += 16) {
                int M = Math.min(16, L - i);

                byte[] data = new byte[w];
                byte[] data2 = new byte[w];

                // Each group of up to 16 rows is split over two byte lines.
                for (int xy[] = new int[]{0, 0}; xy[1] < M; ++xy[1]) {
                    // High density interleaves instead: even rows go to data and odd rows to data2
                    // with bit 7 - row/2, so rows 0 and 1 both set 0x80 and rows 14 and 15 both
                    // set 0x01.
                    byte[] tdata = high_density ? ((xy[1] & 1) == 1 ? data2 : data) : ((xy[1] & 0xf) > 7 ? data2 : data);
                    int bit = 1 << (high_density ? (7 - (xy[1] & 0x0f) / 2) : (xy[1] & 7 ^ 7));

                    for (xy[0] = 0; xy[0] < w; ++xy[0]) {
                        int qq = bandBuffer[(i + xy[1]) * w + xy[0]];
                        int r = (qq >> 16) & 0xFF;
                        int g = (qq >> 8) & 0xFF;
                        int b2 = qq & 0xFF;
                        // The weights sum to 1000, so 153000 means a 0-255 luminance below 153
                        // prints a dot: pure red gives 76245 and prints, a grey of 160 gives
                        // 160000 and does not. Alpha is ignored.
                        int grey = 299 * r + 587 * g + 114 * b2;
                        if (grey < 153000) {
                            tdata[xy[0]] |= bit;
                        }
                    }
                }

                int LW = w;
                while (LW > 0 && data[LW - 1] == 0) LW--;
                int LW2 = w;
                while (LW2 > 0 && data2[LW2 - 1] == 0) LW2--;

                // Feed amounts are 2 then 22 at high density and 24 then 24 otherwise; a short
                // last group still sends both lines.
                writeLine(output, density, data, LW, high_density ? (byte)2 : (byte)24);
                writeLine(output, density, data2, LW2, high_density ? (byte)22 : (byte)24);
            }
        }
    }


    @SneakyThrows
    private void writePage(OutputStream output, boolean high_density, int emitHeight, int[] bandBuffer, byte density, int index, boolean duplex, BitmapSource page) {
        output.write(new byte[] {});

        output.write(new byte[] {});
        output.flush();

        page.provide(((index1, bitmap) -> writeBitmapBand(emitHeight, bandBuffer, high_density, output, density, index1, bitmap)));
        // 0x0C is the ASCII form feed that closes the page.
        output.write(0xC);
        output.flush();

    }


    private void printPage(MediaCapabilities pageSize, ResolutionOption resolution, InputStream input, OutputStream output, PageRunner runner) {

        int emitHeight = 128;

        // The printable width in pixels is the right edge (width minus right margin) minus the
        // left margin, both converted at the horizontal dpi; the buffer holds 128 such rows.
        var nb = new int[emitHeight * (UnitConverter.pointsToPixels(pageSize.selected.width - pageSize.selected.marginRight, resolution.selected.horizontalDpi) - UnitConverter.pointsToPixels(pageSize.selected.marginLeft, resolution.selected.horizontalDpi))];
        var density = (byte) (int) resolution.selected.extra;
        // Only the resolution named "high" selects the interleaved mapping; the density byte is
        // the selected resolution's extra value narrowed to a byte.
        var high_density = resolution.selected.name.equals("high");

        runner.run((index, duplex, page) -> writePage(output, high_density, emitHeight, nb, density, index, duplex, page));

    }

    @SneakyThrows
    private void writeLine(OutputStream output, byte density, byte[] data_2, int len, byte emit_lines) {
        if (len > 0) {
            // The header carries the density and the data length as a little-endian 16-bit count,
            // so len must stay below 65536; the data is followed by carriage return 0x0D.
            output.write(new byte[]{0x1b, density, (byte) (len % 256), (byte) (len / 256)});
            output.write(data_2, 0, len);

            output.write(0xD);
        }
        output.write(new byte[] {0x1B,0x4A, emit_lines});
    }

    @Override
    protected void fillOptions(Context context, CapabilitiesSink result) {
        result.add(new MediaCapabilities("",
                new MediaCapabilities.PaperSize("", 595, 842, 18, 36, 18, 18),
                new MediaCapabilities.PaperSize("letter", 612, 792, 18, 36, 18, 18),
                new MediaCapabilities.PaperSize("", 288, 432, 18, 36, 18, 18),
                new MediaCapabilities.PaperSize("custom_roll_4in", 288, -1, 18, 36, 18, 18)
        ));

        result.add(new ResolutionOption("normal",
                new ResolutionOption.Resolution("draft", 60, 72, 0x4B),
                new ResolutionOption.Resolution("normal", 120, 72, 0x4C),
                new ResolutionOption.Resolution("high", 240, 144, 0x5A)
        ));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest request, JobSink result) {
        MediaCapabilities pageSize = request.settings.get(MediaCapabilities.class);
        ResolutionOption resolution = request.settings.get(ResolutionOption.class);

        // Settings are read once here; the job then ignores its input stream and writes only to
        // output.
        result.accept(null, (input, output, runner) -> {
            printPage(pageSize, resolution, input, output, runner);
        });
    }
}
