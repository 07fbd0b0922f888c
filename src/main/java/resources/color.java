/*
 * Groups ten named public static int values in an abstract holder with no methods. The values rise
 * with declaration order but are not contiguous, so no field's value can be derived from its
 * neighbour's; each one must be read by name.
 */
package resources;

public abstract class color {
    public static int abc_color_highlight_material = 2131099762;
    public static int abc_primary_text_material_light = 2131099766;
    public static int abc_search_url_text = 2131099767;
    public static int abc_search_url_text_normal = 2131099768;
    public static int abc_search_url_text_pressed = 2131099769;
    public static int notification_action_color_filter = 2131100381;
    public static int notification_icon_bg_color = 2131100406;
    public static int ripple_material_light = 2131100433;
    public static int secondary_text_default_material_light = 2131100434;
    public static int tooltip_background_dark = 2131100437;
}
