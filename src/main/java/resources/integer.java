/*
 * Groups three named public static int values, read by name without an instance.
 */
package resources;

public abstract class integer {
    public static int abc_action_bar_up_container = 2131361794;
    public static int view_tree_lifecycle_owner = 2131361833;
    public static int view_tree_view_model_store_owner = 2131361846;
}
