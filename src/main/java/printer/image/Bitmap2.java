/*
 * Wraps packed one-bit rows without copying them, so later changes to the arrays show through. The
 * width is kept separately because the last byte of a row may hold padding bits.
 */
package printer.image;

/**
 * A one-bit image as the row encoders of {@link RasterEncoder} read it: rows of packed dots, the
 * leftmost dot of each byte in its high bit, a set bit printing black.
 */
public class Bitmap2 {

    private final int width;
    private final byte[][] rows;

    /**
     * @param width dots per row
     * @param rows the rows from the top, each at least (width + 7) / 8 bytes
     */
    public Bitmap2(int width, byte[][] rows) {
        this.width = width;
        this.rows = rows;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return rows.length;
    }

    /**
     * Whether the dot prints black. Dots outside the image are blank: the encoders read whole
     * bytes, past the right edge of a width that is not a multiple of 8.
     */
    public boolean isPixelSet(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= rows.length) {
            return false;
        }
        // x >> 3 picks the byte and 0x80 >> (x & 7) picks the bit from the high end, so x = 10
        // reads bit 0x20 of byte 1.
        return (rows[y][x >> 3] & (0x80 >> (x & 7))) != 0;
    }
}
