/*
 * Groups eight named public static int values in an abstract holder. The values rise with
 * declaration order, so each field must be read by its own name rather than by offset from a
 * neighbour.
 */
package resources;

public abstract class animator {
    public static int abc_ic_ab_back_material = 2130837529;
    public static int abc_ic_go_search_api_material = 2130837530;
    public static int abc_ic_star_black_48dp = 2130837531;
    public static int abc_ic_star_half_black_48dp = 2130837532;
    public static int avd_hide_password = 2130837534;
    public static int avd_hide_password_1 = 2130837535;
    public static int avd_hide_password_2 = 2130837536;
    public static int avd_hide_password_3 = 2130837537;
}
