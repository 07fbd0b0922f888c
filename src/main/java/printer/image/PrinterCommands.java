/*
 * Builds the byte stream of one print for a receipt printer in a fixed order: begin, then bitmaps
 * and cuts, then end, after which getBytes returns everything written. The command set, chosen by
 * StarPrinterFactory, decides which converter output each bitmap becomes and whether begin, end
 * and appendCut write anything. Only raster mode writes a page start and end, and only graphics
 * mode writes a cut. Commands collect in memory, so one instance serves one print.
 */
package printer.image;

import android.graphics.Bitmap;

import com.torrofen.printservice.util.RasterConverter;
import com.torrofen.printservice.util.RasterDocumentStarMicronics;

import java.io.ByteArrayOutputStream;

/**
 * Collects the commands of one print for a Star Micronics printer, in the command set its
 * emulation takes (see {@link StarPrinterFactory}). The images are converted by the older Star
 * driver's converter and raster document (DriverStarmicronics.printRaster sends the same three
 * forms), uncompressed as that driver sends them.
 */
public class PrinterCommands {

    public enum CutType {
        /** Feed the paper to the cutter and cut it through. */
        FullCutWithFeed
    }

    /** The image commands: Star raster mode lines, Star graphics blocks or ESC/POS raster images. */
    enum CommandSet {
        StarRaster, StarGraphics, EscPos
    }

    private final CommandSet commandSet;
    /**
     * This buffer grows for the whole print and nothing clears it.
     */
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

    /** A Star raster document that feeds and cuts the paper through when it ends. */
    private final RasterDocumentStarMicronics rasterDocument = new RasterDocumentStarMicronics(
            RasterDocumentStarMicronics.RasSpeed.Medium,
            RasterDocumentStarMicronics.RasPageEndMode.FeedAndFullCut,
            RasterDocumentStarMicronics.RasPageEndMode.FeedAndFullCut,
            RasterDocumentStarMicronics.RasTopMargin.Standard, 0, 0, 0);

    /**
     * The constructor is package-private, so callers outside the package get instances through
     * StarPrinterFactory.
     */
    PrinterCommands(CommandSet commandSet) {
        this.commandSet = commandSet;
    }

    private void add(byte[] command) {
        commands.write(command, 0, command.length);
    }

    /**
     * begin must come before the first bitmap so that the raster page start precedes the image
     * data.
     */
    public void begin() {
        if (commandSet == CommandSet.StarRaster) {
            add(rasterDocument.getPageStart());
        }
    }

    /** The bitmap at its own width, each dot black when darker than half; diffusion dithers it. */
    public void appendBitmap(Bitmap bitmap, boolean diffusion) {
        RasterConverter converter = new RasterConverter(bitmap, diffusion, bitmap.getWidth());
        // Any command set other than the two raster and graphics ones takes the EscPos conversion.
        switch (commandSet) {
            case StarRaster:
                add(converter.convertStandard(false));
                break;
            case StarGraphics:
                add(converter.convertGraphics(false));
                break;
            default:
                add(converter.convertEscPos(false, true));
                break;
        }
    }

    /**
     * In Star raster mode the cut is the document's end action, carried out at {@link #end}. The
     * older driver sends no cut with ESC/POS images, and nothing in the tree gives one, so none is
     * sent there.
     */
    public void appendCut(CutType type) {
        if (commandSet == CommandSet.StarGraphics) {
            // ESC d 2: feed to the cutting position and cut through, as the older driver ends its
            // graphics
            add(new byte[] {27, 100, 2});
        }
    }

    public void end() {
        // The page end must be the last command so that the raster document's feed and cut follow
        // every image.
        if (commandSet == CommandSet.StarRaster) {
            add(rasterDocument.getPageEnd());
        }
    }

    /**
     * toByteArray returns a copy and does not reset the buffer, so a later call also includes the
     * earlier commands.
     */
    public byte[] getBytes() {
        return commands.toByteArray();
    }
}
