/*
 * Registers the paper sizes and resolutions the driver offers, then writes each job to the
 * printer's stream. buildJob reads the chosen media and resolution and hands the sink a writer.
 * writeJob sends the PJL header, then for each page selects mode 1030, passes the page's bitmaps
 * row by row through a new PageEncoder, flushes the last block and ends the page with a form feed.
 * PageEncoder thresholds the pixels into one-bit lines, keeps the previous line as the reference
 * for encodeLine, and writes a block every 64 lines or whenever the line width changes.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Brother monochrome laser printers of the brlaser family (BrotherLaserSource): a PJL job header,
 * then every page as 1-bit raster lines in compression mode 1030, where each line is written as the
 * edits that turn the line above it into it. Lines go out in blocks; each block starts again from
 * a blank line.
 */
public class BrotherLaserDriver extends PrinterDriver {
    /**
     * After every 64 lines the block is written out and the reference is reset to a blank line.
     */
    private static final int LINES_PER_BLOCK = 64;

    public BrotherLaserDriver(DriverHost host, String deviceName, String modelName) {
        super(host, deviceName, modelName, true, true);
    }

    /**
     * Every size has 12-point margins on all four edges.
     */
    @Override
    protected void fillOptions(Context context, CapabilitiesSink sink) {
        // The extra of each size is its PJL paper name.
        sink.add(new MediaCapabilities("a4",
                new MediaCapabilities.PaperSize("a4", 595, 842, 12, 12, 12, 12, "A4"),
                new MediaCapabilities.PaperSize("letter", 612, 792, 12, 12, 12, 12, "LETTER"),
                new MediaCapabilities.PaperSize("legal", 612, 1008, 12, 12, 12, 12, "LEGAL"),
                new MediaCapabilities.PaperSize("a5", 420, 595, 12, 12, 12, 12, "A5"),
                new MediaCapabilities.PaperSize("b5", 516, 729, 12, 12, 12, 12, "B5")));
        // The draft resolution also turns on economy mode in writeJob, which checks for the name
        // draft.
        sink.add(new ResolutionOption("normal",
                new ResolutionOption.Resolution("normal", 600, 600),
                new ResolutionOption.Resolution("draft", 300, 300)));
    }

    @Override
    protected void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        // Both lookups must succeed, because writeJob reads selected from each without a null
        // check.
        MediaCapabilities media = request.settings.get(MediaCapabilities.class);
        ResolutionOption resolution = request.settings.get(ResolutionOption.class);
        sink.accept(null, (input, output, pages) -> writeJob(media, resolution, output, pages));
    }

    private static void writeJob(MediaCapabilities media, ResolutionOption resolution, OutputStream out, PageRunner pages) throws IOException {
        // The job opens with the PJL universal exit. RESOLUTION takes only the horizontal dpi, and
        // PAPER takes the chosen size's extra.
        write(out, "\033%-12345X@PJL\n"
                + "@PJL SET RESOLUTION = " + resolution.selected.horizontalDpi + "\n"
                + "@PJL SET ECONOMODE = " + (resolution.selected.name.equals("draft") ? "ON" : "OFF") + "\n"
                + "@PJL SET SOURCETRAY = AUTO\n"
                + "@PJL SET MEDIATYPE = PLAINPAPER\n"
                + "@PJL SET PAPER = " + media.selected.extra + "\n"
                + "@PJL ENTER LANGUAGE = PCL\n");
        // Each page gets its own mode command and a new PageEncoder, so no reference line carries
        // over from one page to the next.
        pages.run((page, lastPage, source) -> {
            write(out, "\033*b1030m");
            PageEncoder encoder = new PageEncoder(out);
            // Rows go out in the order the source provides its strips, each strip from top to
            // bottom.
            source.provide((offsetY, bitmap) -> encoder.addRows(bitmap));
            // Without this flush the last partial block would be lost before the form feed.
            encoder.flush();
            out.write('\f');
        });
        write(out, "\033%-12345X@PJL EOJ\n\033%-12345X");
        out.flush();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Collects a page's lines into blocks, each written as "ESC *b<bytes>w" and its data. */
    static final class PageEncoder {
        private final OutputStream out;
        /**
         * Holds the encoded lines of the current block until flush knows their byte count for the
         * header.
         */
        private final ByteArrayOutputStream block = new ByteArrayOutputStream();
        /**
         * The previous line as sent, or null before the first line. encodeLine compares against
         * it.
         */
        private byte[] reference;
        private int lines;

        PageEncoder(OutputStream out) {
            this.out = out;
        }

        /** Dark pixels (luminance below half) print; every row of the bitmap is one line. */
        void addRows(Bitmap bitmap) throws IOException {
            int width = bitmap.getWidth();
            int[] pixels = new int[width];
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                // A new zeroed array is made for each row because addLine keeps it as the next
                // reference. Reusing one buffer would change the reference as well.
                byte[] line = new byte[(width + 7) / 8];
                for (int x = 0; x < width; x++) {
                    int p = pixels[x];
                    // The luminance uses the Rec. 601 weights scaled by 1000 and ignores alpha.
                    // White gives 255 and stays blank, while pure red gives 299 * 255 / 1000 = 76
                    // and prints.
                    int grey = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
                    if (grey < 128) {
                        // The packing matches Bitmap2: the leftmost dot goes in the high bit.
                        line[x >> 3] |= (byte) (0x80 >> (x & 7));
                    }
                }
                addLine(line);
            }
        }

        void addLine(byte[] line) throws IOException {
            // The first line, or a change of width, flushes the block and starts from a blank
            // reference of the new width, because encodeLine indexes both arrays up to
            // line.length.
            if (reference == null || reference.length != line.length) {
                flush();
                reference = new byte[line.length];
            }
            // The line is encoded against the old reference and then becomes the reference for the
            // next line.
            encodeLine(line, reference, block);
            reference = line;
            if (++lines == LINES_PER_BLOCK) {
                flush();
            }
        }

        void flush() throws IOException {
            // An empty block writes nothing, so a flush right after a full block adds no empty
            // header.
            if (lines > 0) {
                // The header is ESC *b, the block's byte count in decimal, and w. For example, ESC
                // *b123w is followed by 123 bytes.
                write(out, "\033*b" + block.size() + "w");
                block.writeTo(out);
                block.reset();
                lines = 0;
            }
            if (reference != null) {
                // The reference is blanked but keeps its width, so the next addLine does not flush
                // again.
                reference = new byte[reference.length];
            }
        }
    }

    /**
     * Writes the edits that turn the reference line into this one: a count of edits (0xFF when the
     * line repeats the reference), then each edit as a header byte, with the offset from the end of
     * the previous edit and the length, followed by the new bytes, or by one byte when the run
     * repeats it.
     */
    static void encodeLine(byte[] line, byte[] reference, ByteArrayOutputStream out) {
        // The edits are collected separately so that the count, known only at the end, can be
        // written before them.
        ByteArrayOutputStream edits = new ByteArrayOutputStream();
        int count = 0;
        // position is where the previous edit ended. Offsets are measured from it, starting at 0.
        int position = 0;
        int x = 0;
        while (x < line.length) {
            // Bytes equal to the reference are skipped, and each edit covers one maximal run of
            // differing bytes.
            if (line[x] == reference[x]) {
                x++;
                continue;
            }
            int end = x + 1;
            while (end < line.length && line[end] != reference[end]) {
                end++;
            }
            int offset = x - position;
            int length = end - x;
            // A run of two or more identical bytes is sent as one repeated byte, and a single
            // differing byte is always sent literally.
            boolean repeat = length >= 2;
            for (int i = x + 1; repeat && i < end; i++) {
                repeat = line[i] == line[x];
            }
            if (repeat) {
                // In the repeat header the top bit is set, the offset sits in bits 5 and 6 and the
                // length minus 2 in bits 0 to 4. Offset 5 with length 40 gives 0xFF, then
                // extension bytes 2 and 7, then the repeated byte.
                edits.write(0x80 | Math.min(offset, 3) << 5 | Math.min(length - 2, 31));
                writeExtension(edits, offset, 3);
                writeExtension(edits, length - 2, 31);
                edits.write(line[x]);
            } else {
                // In the literal header the top bit is clear, the offset sits in bits 3 to 6 and
                // the length minus 1 in bits 0 to 2. Offset 2 with length 3 gives 0x12, followed
                // by the 3 bytes.
                edits.write(Math.min(offset, 15) << 3 | Math.min(length - 1, 7));
                writeExtension(edits, offset, 15);
                writeExtension(edits, length - 1, 7);
                edits.write(line, x, length);
            }
            count++;
            position = end;
            x = end;
        }
        if (count == 0) {
            out.write(0xFF);
        } else if (count < 0xFF) {
            // Counts from 1 to 254 fit in the count byte, because 0xFF marks a repeated line.
            out.write(count);
            out.writeBytes(edits.toByteArray());
        } else {
            // Too many edits for the count byte: the whole line as one edit.
            out.write(1);
            // The fallback is one literal edit at offset 0, so its header holds only the length,
            // and the whole line follows.
            out.write(Math.min(line.length - 1, 7));
            writeExtension(out, line.length - 1, 7);
            out.write(line, 0, line.length);
        }
    }

    /** A field value at or above the field's maximum continues in bytes of 255 and a last smaller byte. */
    private static void writeExtension(ByteArrayOutputStream out, int value, int max) {
        // A value below the field maximum fits in the header and needs no extra bytes.
        if (value < max) {
            return;
        }
        // For offset 300 in a field of 15, 300 - 15 = 285 is written as 255 and then 30. A value
        // equal to the maximum still writes a single 0.
        int rest = value - max;
        while (rest >= 255) {
            out.write(255);
            rest -= 255;
        }
        out.write(rest);
    }
}
