/*
 * Declares an empty abstract class that cannot be instantiated directly.
 */
package app.resources2;

public abstract class UnusedMarkerJ {
}
