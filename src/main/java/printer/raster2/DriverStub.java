/*
 * Abstract base type with no fields or methods, so it gives subclasses no behaviour.
 */
package printer.raster2;

public abstract class DriverStub {
}
