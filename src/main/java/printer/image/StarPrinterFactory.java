/*
 * Maps an emulation to one of the three PrinterCommands command sets. Each call returns a new
 * builder, so two prints never share a buffer.
 */
package printer.image;

/**
 * Gives the command builder of a Star Micronics printer's emulation.
 */
public final class StarPrinterFactory {

    public enum PrinterModel {
        StarPRNT, StarPRNTL, StarLine, StarGraphic, StarDotImpact, EscPosMobile, EscPos, None
    }

    private StarPrinterFactory() {
    }

    /**
     * Star Graphic printers take Star raster mode, the ESC/POS emulations ESC/POS raster images,
     * and every other emulation Star graphics blocks, which the older driver sends to any Star port
     * not set up for ESC/POS.
     */
    public static PrinterCommands create(PrinterModel model) {
        switch (model) {
            case StarGraphic:
                return new PrinterCommands(PrinterCommands.CommandSet.StarRaster);
            case EscPos:
            case EscPosMobile:
                return new PrinterCommands(PrinterCommands.CommandSet.EscPos);
            // Every remaining emulation, None included, gets graphics blocks, so an unknown model
            // still gets a builder rather than an error.
            default:
                return new PrinterCommands(PrinterCommands.CommandSet.StarGraphics);
        }
    }
}
