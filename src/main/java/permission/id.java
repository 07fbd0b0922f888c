/*
 * Groups six named public static int values in an abstract holder that has no methods or instance
 * state.
 */
package permission;

public abstract class id {
    public static int blurView = 2131296405;
    public static int iconImageView = 2131296447;
    public static int labelNegativeButton = 2131296448;
    public static int labelPositiveButton = 2131296449;
    public static int messageTextView = 2131296464;
    public static int titleTextView = 2131296999;
}
