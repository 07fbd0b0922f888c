/*
 * Holds one named public static int value, readable without an instance.
 */
package permission;

public abstract class color {
    public static int activityMainForegrounds = 2131099710;
}
