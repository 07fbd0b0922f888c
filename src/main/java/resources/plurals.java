/*
 * Holds one named public static int value, readable by name.
 */
package resources;

public abstract class plurals {
    public static int default_web_client_id = 2131689472;
}
