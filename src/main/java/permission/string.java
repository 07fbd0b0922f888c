/*
 * Groups seven named public static int values in an abstract holder class; each field is read
 * directly by name, and the class has no methods or instance state.
 */
package permission;

public abstract class string {
    public static int abc_capital_off = 2131820835;
    public static int abc_capital_on = 2131820837;
    public static int abc_search_hint = 2131820838;
    public static int abc_toolbar_collapse_description = 2131820841;
    public static int search_menu_title = 2131820854;
    public static int status_bar_notification_info_overflow = 2131820855;
    public static int zxing_app_name = 2131820856;
}
