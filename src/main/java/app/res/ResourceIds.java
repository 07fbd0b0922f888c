/*
 * Holds two public, mutable static integer resource ids named for small and large dimens.
 */
package app.res;

public abstract class ResourceIds {
    public static int dimenSmall = 2131165268;
    public static int dimenLarge = 2131165269;
}
