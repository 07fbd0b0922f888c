/*
 * Groups eleven named public static int values in an abstract holder with no methods or instances.
 * The values increase with declaration order but leave gaps, so callers must read each field by
 * name rather than compute it from another.
 */
package resources;

public abstract class drawable {
    public static int Theme_AppCompat = 2131230912;
    public static int abc_ic_ab_back_material = 2131231076;
    public static int abc_ic_star_black_36dp = 2131231092;
    public static int abc_ic_star_black_48dp = 2131231094;
    public static int abc_ic_star_half_black_16dp = 2131231102;
    public static int abc_ic_star_half_black_36dp = 2131231103;
    public static int abc_ic_star_half_black_48dp = 2131231104;
    public static int abc_text_cursor_material = 2131231113;
    public static int abc_text_select_handle_middle_mtrl_light = 2131231114;
    public static int avd_hide_password = 2131231116;
    public static int notification_tile_bg = 2131231138;
}
