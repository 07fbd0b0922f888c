/*
 * Declares an empty abstract base type with no members.
 */
package printer.raster2;

public abstract class PrinterProfile {}
