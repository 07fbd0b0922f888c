/*
 * Groups twenty-six named public static int values in an abstract holder that has no methods or
 * instance state. The values increase in declaration order and mostly run in consecutive steps,
 * but there are gaps. Code therefore has to read each field by its own name rather than derive one
 * value from another. The fields are plain static ints, not final, so they are read at run time
 * rather than inlined as compile-time constants.
 */
package resources;

public abstract class layout {
    public static int abc_action_bar_title_item = 2131493021;
    public static int abc_action_bar_up_container = 2131493022;
    public static int abc_action_menu_item_layout = 2131493023;
    public static int abc_screen_simple_overlay_action_mode = 2131493024;
    public static int abc_textview_search_dropdown = 2131493025;
    public static int dialog_controller = 2131493032;
    public static int dialog_password = 2131493033;
    public static int dialog_password_title = 2131493034;
    public static int import_fragment_saved = 2131493057;
    public static int notification_template_custom_big = 2131493058;
    public static int notification_template_icon_group = 2131493059;
    public static int notification_template_part_time = 2131493061;
    public static int print_content_area_layout_view_v2 = 2131493062;
    public static int print_final_dialog = 2131493063;
    public static int recipient_fragment_saved = 2131493072;
    public static int select_dialog_item_material = 2131493073;
    public static int select_dialog_multichoice_material = 2131493074;
    public static int selection_fragment_saved = 2131493076;
    public static int settings_ad_view = 2131493078;
    public static int settings_fragment_about = 2131493081;
    public static int settings_fragment_messaging = 2131493082;
    public static int settings_responding = 2131493083;
    public static int settings_senders = 2131493084;
    public static int support_simple_spinner_dropdown_item = 2131493087;
    public static int tab_icon_phoenix = 2131493088;
    public static int textview_preference = 2131493095;
}
