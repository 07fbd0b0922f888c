/*
 * Holds two named public static int values, readable directly by name.
 */
package permission;

public abstract class drawable {
    public static int ic_logo_print_dark_background = 2131230869;
    public static int ic_logo_print_light_background = 2131230872;
}
