/*
 * Static entry points that run RasterEncoder's three encoders on a Bitmap2 and flatten the list of
 * command arrays each encoder produces into one byte array. Every image starts at offset 0, the
 * left edge, and the flag passed to the two GS encoders is always false here.
 */
package printer.image;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The image commands of the receipt printers' command sets for callers outside this package, each
 * image made by {@link RasterEncoder} at the left edge and returned as one array.
 */
public final class RasterCommands {

    private RasterCommands() {
    }

    /** Star raster mode lines; blank rows go as vertical moves. Trimming ends a row at its last black byte. */
    public static byte[] starRaster(Bitmap2 map, boolean trim) {
        // The encoder appends its commands to buff in order, and join keeps that order.
        List<byte[]> buff = new ArrayList<>();
        RasterEncoder.encodeStarRaster(buff, map, 0, trim);
        return join(buff);
    }

    /** Star graphics blocks (ESC GS S 1); blank rows go as dot feeds. Trimming narrows a block to its widest row. */
    public static byte[] starGraphics(Bitmap2 map, boolean trim) {
        List<byte[]> buff = new ArrayList<>();
        RasterEncoder.encodeGsRasterRle(buff, map, 0, false, trim);
        return join(buff);
    }

    /** ESC/POS raster images (GS v 0); blank rows go as dot feeds. Trimming narrows an image to its widest row. */
    public static byte[] escPosRaster(Bitmap2 map, boolean trim) {
        List<byte[]> buff = new ArrayList<>();
        RasterEncoder.encodeGsRasterImage(buff, map, 0, false, trim);
        return join(buff);
    }

    /**
     * Concatenates the arrays in list order, so an empty list yields an empty array.
     */
    private static byte[] join(List<byte[]> buff) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] command : buff) {
            out.write(command, 0, command.length);
        }
        return out.toByteArray();
    }
}
