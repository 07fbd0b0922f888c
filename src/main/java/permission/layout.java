/*
 * Groups four named public static int values that callers read by name without creating an
 * instance.
 */
package permission;

public abstract class layout {
    public static int permission_fragment = 2131493012;
    public static int permission_printing = 2131493013;
    public static int permission_request_dialog_fragment = 2131493014;
    public static int permission_request_dialog_fragment_v2 = 2131493015;
}
