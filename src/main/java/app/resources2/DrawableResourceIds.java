/*
 * Holds five drawable resource identifiers in reassignable static fields; only the first two are
 * adjacent.
 */
package app.resources2;

public abstract class DrawableResourceIds {

    public static int drawableIdA = 0x7f070051;

    public static int drawableIdB = 0x7f070052;

    public static int drawableIdC = 0x7f0700b1;

    public static int drawableIdD = 0x7f070239;
    
    public static int drawableIdE = 0x7f070340;
	
}
