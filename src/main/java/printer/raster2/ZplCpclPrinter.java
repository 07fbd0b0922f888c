/*
 * Rasterizes pages into monochrome graphics for label printers, in ZPL when the model name
 * contains "zpl" and in CPCL otherwise. fillOptions offers paper sizes limited by the head width
 * named in the model, along with resolutions, and for ZPL also speed and darkness. buildJob reads
 * the chosen media and resolution and hands the host a writer. generateJob sends the ZPL setup,
 * then writePrintJob frames each page, and writeBitmapRows dithers each bitmap with
 * Floyd–Steinberg error diffusion into 1-bit rows. One pixel buffer is created per job and shared
 * by every page and chunk; its last row carries the dithering error between them.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.DarknessOption;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption;
import options.ResolutionOption.Resolution;
import options.SpeedCapabilities;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZplCpclPrinter extends PrinterDriver {
    /**
     * Digits indexed by nibble value 0 to 15, used for the ZPL hex graphic data.
     */
    private static final byte[] hexDigits = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * ZPL repeat counts 1 to 20, indexed by count minus one. Lookups reach at most 19 ('Y')
     * because a full 20 goes to the tens table.
     */
    private static final byte[] repeatOnesTable = new byte[]{'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * ZPL repeat counts in steps of 20, from 20 to 400, indexed by count / 20 minus one.
     */
    private static final byte[] repeatTensTable = new byte[]{'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    /**
     * Set once from the model name, and it selects the command language in every method below.
     */
    private final boolean isZpl;

    public ZplCpclPrinter(DriverHost host, String modelName, String displayName) {
        super(host, modelName, displayName, true, true);
        this.isZpl = modelName.contains("zpl");
    }

    /**
     * Model names containing "_2inch" get only the 48-byte sizes. "_3inch" adds the 72-byte sizes,
     * and any other model also gets the 104-byte sizes. CPCL uses fixed margins of 12 at top and
     * bottom and 6 at left and right, in the paper size's units; ZPL uses none.
     */
    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        boolean is2Inch = this.modelName.contains("_2inch");
        boolean is3Inch = this.modelName.contains("_3inch");
        int marginTb = this.isZpl ? 0 : 12;
        int marginLr = this.isZpl ? 0 : 6;

        ArrayList<PaperSize> paperList = new ArrayList<>();
        // The extra pair holds bytes per row and label length in dots. For example, 48 bytes
        // gives 384 dots across.
        paperList.add(new PaperSize("2x3in", 144, 216, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 640)));
        paperList.add(new PaperSize("30x20mm", 85, 57, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 150)));
        paperList.add(new PaperSize("32x65mm", 92, 187, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 486)));
        paperList.add(new PaperSize("40x30mm", 113, 85, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 225)));
        paperList.add(new PaperSize("43x25mm", 122, 71, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 188)));
        paperList.add(new PaperSize("50x100mm", 144, 288, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 750)));
        paperList.add(new PaperSize("58x30mm", 144, 85, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 225)));
        paperList.add(new PaperSize("58x40mm", 144, 113, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 300)));
        paperList.add(new PaperSize("58x60mm", 144, 150, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 440)));
        paperList.add(new PaperSize("58x43mm", 144, 107, marginLr, marginTb, marginLr, marginTb, new Pair<>(48, 314)));
        if (!is2Inch) {
            paperList.add(new PaperSize("3x2in", 216, 144, marginLr, marginTb, marginLr, marginTb, new Pair<>(72, 424)));
            paperList.add(new PaperSize("3x4in", 216, 288, marginLr, marginTb, marginLr, marginTb, new Pair<>(72, 832)));
            paperList.add(new PaperSize("3x10in", 216, 720, marginLr, marginTb, marginLr, marginTb, new Pair<>(72, 2080)));
            paperList.add(new PaperSize("3x11in", 216, 792, marginLr, marginTb, marginLr, marginTb, new Pair<>(72, 2288)));
            paperList.add(new PaperSize("3x1in", 216, 72, marginLr, marginTb, marginLr, marginTb, new Pair<>(72, 212)));
            paperList.add(new PaperSize("75x120mm", 213, 340, marginLr, marginTb, marginLr, marginTb, new Pair<>(72, 1001)));
        }
        if (!is2Inch && !is3Inch) {
            paperList.add(new PaperSize("4x2in", 288, 144, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 424)));
            paperList.add(new PaperSize("4x3in", 288, 216, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 640)));
            paperList.add(new PaperSize("4x4in", 288, 288, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 832)));
            paperList.add(new PaperSize("4x6in", 288, 432, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 1248)));
            paperList.add(new PaperSize("4x8in", 288, 576, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 1664)));
            paperList.add(new PaperSize("4x9in", 288, 648, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 1872)));
            paperList.add(new PaperSize("4x12in", 288, 864, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 2496)));
            paperList.add(new PaperSize("100x72mm", 283, 204, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 604)));
            paperList.add(new PaperSize("105x148mm", 297, 420, marginLr, marginTb, marginLr, marginTb, new Pair<>(104, 1245)));
        }
        // The default is the first entry of the widest group offered, so it is always in the list
        // for each model kind.
        String defaultMedia = "4x2in";
        if (is2Inch) {
            defaultMedia = "2x3in";
        } else if (is3Inch) {
            defaultMedia = "3x2in";
        }
        sink.add(new MediaCapabilities(defaultMedia, paperList.toArray(new PaperSize[0])));
        ArrayList<Resolution> dpiOptions = new ArrayList<>();
        // "normal" always exists and is the default. CPCL reports 203 by 200 dpi, and the 200 200
        // in its page header matches that.
        dpiOptions.add(new Resolution("normal", 203, this.isZpl ? 203 : 200));
        if (this.isZpl) {
            dpiOptions.add(new Resolution("normal_300", "Normal 300dpi", 300, 300));
        }
        sink.add(new ResolutionOption("normal", dpiOptions.toArray(new Resolution[0])));
        // Speed and darkness exist only for ZPL, and generateJob reads them only for ZPL. The
        // darkness level "Latest" has a null value, so no ~SD command is sent for it.
        if (this.isZpl) {
            SpeedCapabilities.SpeedOption[] speedOptions = new SpeedCapabilities.SpeedOption[]{
                    new SpeedCapabilities.SpeedOption("2 in/sec", "2,2,2"),
                    new SpeedCapabilities.SpeedOption("3 in/sec", "3,3,3"),
                    new SpeedCapabilities.SpeedOption("4 in/sec", "4,4,4"),
                    new SpeedCapabilities.SpeedOption("5 in/sec", "5,5,5"),
                    new SpeedCapabilities.SpeedOption("6 in/sec", "6,6,6"),
                    new SpeedCapabilities.SpeedOption("7 in/sec", "7,7,7"),
                    new SpeedCapabilities.SpeedOption("8 in/sec", "8,8,8"),
                    new SpeedCapabilities.SpeedOption("9 in/sec", "9,9,9"),
                    new SpeedCapabilities.SpeedOption("10 in/sec", "10,10,10"),
                    new SpeedCapabilities.SpeedOption("11 in/sec", "11,11,11"),
                    new SpeedCapabilities.SpeedOption("12 in/sec", "12,12,12")
            };
            sink.add(new SpeedCapabilities("2 in/sec", speedOptions));
            DarknessOption.DarknessLevel[] darknessOptions = new DarknessOption.DarknessLevel[]{
                    new DarknessOption.DarknessLevel("Latest", null),
                    new DarknessOption.DarknessLevel("0", "00"),
                    new DarknessOption.DarknessLevel("5", "05"),
                    new DarknessOption.DarknessLevel("10", "10"),
                    new DarknessOption.DarknessLevel("15", "15"),
                    new DarknessOption.DarknessLevel("20", "20"),
                    new DarknessOption.DarknessLevel("25", "25"),
                    new DarknessOption.DarknessLevel("30", "30")
            };
            sink.add(new DarknessOption("Latest", darknessOptions));
        }
    }

    /**
     * Reads the chosen media and resolution now, before deferring. The writer runs later, when the
     * host supplies the streams. The size information passed to the sink is null.
     */
    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        MediaCapabilities mediaOpt = (MediaCapabilities) request.settings.get(MediaCapabilities.class);
        ResolutionOption resOpt = (ResolutionOption) request.settings.get(ResolutionOption.class);

        sink.accept(null, (input, output, runner) -> generateJob(mediaOpt, resOpt, request, input, output, runner));
    }

    /**
     * Dot sizes come from converting the far edge and the near margin separately and subtracting.
     * The height uses request.pageHeight, not the selected paper's height, while the width uses
     * the paper.
     */
    private void generateJob(MediaCapabilities mediaOpt, ResolutionOption resOpt, PrintRequest request, InputStream input, OutputStream output, PageRunner runner) {
        try {
            int drawableWidth = UnitConverter.pointsToPixels(((PaperSize) mediaOpt.selected).width - ((PaperSize) mediaOpt.selected).marginRight, ((Resolution) resOpt.selected).horizontalDpi)
                    - UnitConverter.pointsToPixels(((PaperSize) mediaOpt.selected).marginLeft, ((Resolution) resOpt.selected).horizontalDpi);
            int drawableHeight = UnitConverter.pointsToPixels(request.pageHeight - ((PaperSize) mediaOpt.selected).marginBottom, ((Resolution) resOpt.selected).verticalDpi)
                    - UnitConverter.pointsToPixels(((PaperSize) mediaOpt.selected).marginTop, ((Resolution) resOpt.selected).verticalDpi);
            // These casts require the selected paper's extra to be a Pair of Integers, as every
            // entry in fillOptions provides.
            int bytesPerRow = (Integer) ((Pair) ((PaperSize) mediaOpt.selected).extra).first;
            int labelLength = (Integer) ((Pair) ((PaperSize) mediaOpt.selected).extra).second;
            // 128 rows of pixels plus one extra row that carries the dithering error
            int[] imagePixels = new int[drawableWidth * 129];
            // The ZPL setup is a control byte and a setup line, then ^PR with the chosen speed
            // value such as "2,2,2". After that comes ~SD with two digits, but only when a
            // darkness level other than Latest is chosen. This branch needs SpeedCapabilities and
            // DarknessOption in the settings, which fillOptions adds only for ZPL.
            if (this.isZpl) {
                output.write(16);
                output.write("CT~~CD,~CC^~CT~\r\n".getBytes());
                output.write(("^PR" + ((SpeedCapabilities.SpeedOption) ((SpeedCapabilities) request.settings.get(SpeedCapabilities.class)).selected).value + "\r\n").getBytes());
                String darknessValue = (String) ((DarknessOption.DarknessLevel) ((DarknessOption) request.settings.get(DarknessOption.class)).selected).value;
                if (darknessValue != null) {
                    output.write(("~SD" + darknessValue + "\r\n").getBytes());
                }
                output.flush();
            }
            // Each page gets 60 feed lines, which only the CPCL branch uses, and every page reuses
            // the same pixel buffer.
            runner.run((pageIdx, isLast, source) -> writePrintJob(output, bytesPerRow, drawableHeight, 60, imagePixels, labelLength, drawableWidth, pageIdx, isLast, source));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Frames one page around the bitmap rows. ZPL downloads the rows as a stored graphic, prints
     * it with a label format and then deletes it. CPCL writes a page header with a CG command
     * whose raw rows follow directly, then blank feed rows and PRINT.
     */
    private void writePrintJob(OutputStream output, int bytesPerRow, int drawableHeight, int feedLines, int[] imagePixels, int labelLength, int drawableWidth, int pageIdx, boolean isLast, BitmapSource source) {
        try {
            // Example: 104 bytes per row, a drawable height of 1200 and a label length of 1248
            // declare 104 × 1248 = 129792 bytes.
            if (this.isZpl) {
                // The total byte count covers the image rows and any padding up to the label
                // length. Rows are sent as hex, which is two characters per byte.
                output.write(("~DG000.GRF," + (bytesPerRow * Math.max(drawableHeight, labelLength)) + "," + bytesPerRow + ",\r\n").getBytes());
                output.flush();
            } else {
                // The CG height includes the feed lines. With a drawable height of 400 the header
                // reads "! 0 200 200 460 1", and 60 blank rows follow the image.
                int totalLines = drawableHeight + feedLines;
                output.write(("! 0 200 200 " + totalLines + " 1\r\n").getBytes());
                output.write("NO-PACE\r\n".getBytes());
                output.write(("CG " + bytesPerRow + " " + totalLines + " 0 0 ").getBytes());
            }
            // A one-element array lets the bitmap callback update the last ZPL line sent. It
            // starts as null for each page, so a page's first line is never sent as a repeat.
            byte[][] lastLinePattern = {null};
            source.provide((y, bmp) -> writeBitmapRows(imagePixels, bytesPerRow, lastLinePattern, output, y, bmp));
            if (this.isZpl) {
                // Pad the graphic up to the label length: ',' is an empty line, ':' repeats it
                int lineskip = labelLength - drawableHeight;
                // Example: a label length of 424 and a drawable height of 400 give 24 padding
                // lines, sent as one ',' and then 23 ':'. Nothing is added when the image is at
                // least as long as the label.
                if (lineskip > 0) {
                    output.write(44);
                    for (int i = 0; i < lineskip - 1; i++) {
                        output.write(58);
                    }
                }
                output.flush();
                // ^LL and ^PW set the label length and print width in dots, and ^POI inverts the
                // print. ^FT places the graphic at y equal to the label length before ^XG recalls
                // it at scale 1. The second format removes the stored graphic with ^ID.
                output.write("^XA\r\n".getBytes());
                output.write("^MNW\r\n".getBytes());
                output.write(("^LL" + labelLength + "\r\n").getBytes());
                output.write(("^PW" + drawableWidth + "\r\n").getBytes());
                output.write("^POI\r\n".getBytes());
                output.write(("^FT0," + labelLength + "\r\n").getBytes());
                output.write("^XG000.GRF,1,1^FS\r\n".getBytes());
                output.write("^PQ1,0,1,Y\r\n".getBytes());
                output.write("^XZ\r\n".getBytes());
                output.write("^XA\r\n".getBytes());
                output.write("^ID000.GRF\r\n".getBytes());
                output.write("^FS\r\n".getBytes());
                output.write("^XZ\r\n".getBytes());
            } else {
                // Feed rows are all zero bits, so they print nothing and only advance the media.
                byte[] blankRow = new byte[bytesPerRow];
                for (int i2 = 0; i2 < feedLines; i2++) {
                    output.write(blankRow);
                }
                output.write("\r\n".getBytes());
                output.write("PRINT\r\n".getBytes());
            }
            output.flush();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Converts one bitmap into printer rows in chunks of at most 128 rows, so the 129-row buffer
     * fits: a height of 300 is read as 128, 128 and 44. The bitmap must be no wider than the
     * drawableWidth the buffer was sized for. Dots beyond bytesPerRow × 8 are dropped, and unused
     * dots on the right stay blank. A zero-height bitmap reads zero rows once and writes nothing.
     */
    private void writeBitmapRows(int[] tmpBuf, int bytesPerRow, byte[][] lastLinePattern, OutputStream output, int y, Bitmap bmp) {
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int top = 0;
            do {
                int rows;
                if (top + 128 > height) {
                    rows = height - top;
                } else {
                    rows = 128;
                }
                bmp.getPixels(tmpBuf, 0, width, 0, top, width, rows);
                // Holds the previous row's error at x − 1, saved before that slot is overwritten.
                // It is not cleared between rows, so at x = 0 it still holds the value saved at
                // the end of the row before.
                int[] ditheringError = new int[3];
                // The error row is kept right after the 128 pixel rows
                int errorRowBase = width * 128;
                if (this.isZpl) {
                    int yi = 0;
                    int offset = 0;
                    while (yi < rows) {
                        int leftOffset = errorRowBase - 1;
                        int rightOffset = errorRowBase + 1;
                        // Example: 48 bytes per row give 96 hex characters and at most 384 dots.
                        int lineLength = bytesPerRow * 2;
                        // One nibble per entry, written out as a hex digit
                        byte[] hexLine = new byte[lineLength];
                        int errorOffset = errorRowBase;
                        int nextX;
                        // Stops at the bitmap width or the row's dot count, whichever comes first.
                        for (int xi = 0; xi < width && xi < bytesPerRow * 8; xi = nextX) {
                            int pixel = tmpBuf[offset + xi];
                            // Luma with weights 299, 587 and 114 for red, green and blue, so gray
                            // runs from 0 for black to 255000 for white. Alpha is not read.
                            int gray = (pixel & 0xff) * 114 + (pixel >> 8 & 0xff) * 587 + (pixel >> 16 & 0xff) * 299;
                            int carried = ditheringError[0];
                            int above = tmpBuf[errorOffset];
                            // Error is pulled in with Floyd–Steinberg weights over 16: 5 from
                            // above, 3 from above-right, 7 from the left neighbor already done in
                            // this row, and 1 from above-left through carried. Left of x, the
                            // error row holds this row's values; from x on, it holds the previous
                            // row's.
                            int error = carried + above * 5;
                            nextX = xi + 1;
                            if (nextX < width) {
                                error += tmpBuf[rightOffset] * 3;
                            }
                            if (xi - 1 >= 0) {
                                error += tmpBuf[leftOffset] * 7;
                            }
                            int value = gray + error / 16;
                            if (value < 0) {
                                value = 0;
                            }
                            // Clamping limits the error stored for any dot to one full gray step
                            // in either direction.
                            if (value > 255000) {
                                value = 255000;
                            }
                            // Below the midpoint the dot prints and its whole value becomes its
                            // error; otherwise the error is value − 255000. Example: gray 100000
                            // prints with error 100000, while gray 200000 stays blank with error
                            // −55000, which darkens its neighbors.
                            if (value < 128000) {
                                // Dots pack most significant bit first within each nibble, so x =
                                // 5 sets bit 2 of entry 1.
                                hexLine[xi / 4] |= 1 << 3 - xi % 4;
                            } else {
                                value -= 255000;
                            }
                            ditheringError[0] = above;
                            tmpBuf[errorOffset] = value;
                            leftOffset++;
                            errorOffset++;
                            rightOffset++;
                        }
                        boolean repeatsPrevious = false;
                        // A line counts as a repeat only when every nibble matches the previous
                        // line sent on this page.
                        if (lastLinePattern[0] != null) {
                            repeatsPrevious = true;
                            for (int k = 0; k < lineLength; k++) {
                                if (hexLine[k] != lastLinePattern[0][k]) {
                                    repeatsPrevious = false;
                                    break;
                                }
                            }
                        }
                        if (repeatsPrevious) {
                            // ':' repeats the previous line
                            output.write(58);
                        } else {
                            // Run-length encode the line with ZPL repeat characters
                            int end = 1;
                            int start = 0;
                            while (true) {
                                // Extends the run while entries match its first entry. Example: 45
                                // entries of F become "hKF", with h for 40 and K for 5; a run of
                                // one is sent as its digit alone.
                                if (end < lineLength && hexLine[end] == hexLine[start]) {
                                    end++;
                                    continue;
                                }
                                // A zero run that reaches the end of the line is sent as ',', so
                                // an all-blank line costs one character.
                                if (end == lineLength && hexLine[start] == 0) {
                                    // ',' fills the rest of the line with zeros
                                    output.write(44);
                                } else {
                                    int repeats = end - start;
                                    if (repeats > 1) {
                                        int twenties = repeats / 20;
                                        int rest = repeats % 20;
                                        if (twenties > 0) {
                                            output.write(repeatTensTable[twenties - 1]);
                                        }
                                        if (rest > 0) {
                                            output.write(repeatOnesTable[rest - 1]);
                                        }
                                    }
                                    output.write(hexDigits[hexLine[start]]);
                                }
                                // The loop ends right after it sends the run that reaches the end
                                // of the line.
                                int next = end + 1;
                                if (end >= lineLength) {
                                    break;
                                }
                                start = end;
                                end = next;
                            }
                        }
                        // Stored whether or not it was sent as ':'. The reference carries across
                        // chunks and bitmaps of the same page.
                        lastLinePattern[0] = hexLine;
                        yi++;
                        offset += width;
                    }
                } else {
                    // CPCL uses the same dithering but packs 8 dots per byte, most significant bit
                    // first, and writes the raw bytes with no compression or repeat lines.
                    int yi2 = 0;
                    int offset2 = 0;
                    while (yi2 < rows) {
                        int leftOffset2 = errorRowBase - 1;
                        int rightOffset2 = errorRowBase + 1;
                        byte[] byteRow = new byte[bytesPerRow];
                        int errorOffset2 = errorRowBase;
                        int nextX2;
                        for (int xi2 = 0; xi2 < width && xi2 < bytesPerRow * 8; xi2 = nextX2) {
                            int pixel2 = tmpBuf[offset2 + xi2];
                            int gray2 = (pixel2 & 0xff) * 114 + (pixel2 >> 8 & 0xff) * 587 + (pixel2 >> 16 & 0xff) * 299;
                            int carried2 = ditheringError[0];
                            int above2 = tmpBuf[errorOffset2];
                            int error2 = carried2 + above2 * 5;
                            nextX2 = xi2 + 1;
                            if (nextX2 < width) {
                                error2 += tmpBuf[rightOffset2] * 3;
                            }
                            if (xi2 - 1 >= 0) {
                                error2 += tmpBuf[leftOffset2] * 7;
                            }
                            int value2 = gray2 + error2 / 16;
                            if (value2 < 0) {
                                value2 = 0;
                            }
                            if (value2 > 255000) {
                                value2 = 255000;
                            }
                            if (value2 < 128000) {
                                byteRow[xi2 / 8] |= 1 << 7 - xi2 % 8;
                            } else {
                                value2 -= 255000;
                            }
                            ditheringError[0] = above2;
                            tmpBuf[errorOffset2] = value2;
                            leftOffset2++;
                            errorOffset2++;
                            rightOffset2++;
                        }
                        output.write(byteRow);
                        yi2++;
                        offset2 += width;
                    }
                }
                // The next chunk starts below this one. The error row keeps the last row's error,
                // so diffusion continues across the chunk boundary.
                top += rows;
            } while (top < height);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from callbacks that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write throw rethrow(...), which ends the
        // branch for the compiler.
        throw (T) thrown;
    }
}
