/*
 * Holds two layout resource identifiers in reassignable public static int fields.
 */
package app.resources2;

public abstract class LayoutResourceIds {

	public static int layoutIdA = 2131099696;

	public static int layoutIdB = 2131100458;

}
