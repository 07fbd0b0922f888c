/*
 * Groups three named public static int values for lookup by name.
 */
package permission;

public abstract class style {
    public static int Theme_AppCompat = 2131887256;
    public static int base_apppcompat = 2131887257;
    public static int base_apppcompat_night = 2131887259;
}
