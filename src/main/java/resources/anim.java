/*
 * Groups four named public static int values; the abstract class has no methods or instance state.
 */
package resources;

public abstract class anim {
    public static int native_transparency_bg = 2130771997;
    public static int native_transparency_end = 2130771998;
    public static int native_transparency_middle = 2130771999;
    public static int native_transparency_start = 2130772000;
}
