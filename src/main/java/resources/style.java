/*
 * Groups thirty-three named public static int values in an abstract holder with no methods or
 * instance state. Names use underscores to form families that share a prefix, such as the
 * Preference, TowerEditText and Widget groups. Within each family the values rise in declaration
 * order, but the numbering has gaps. Each field must therefore be read by its exact name, not
 * computed from a related entry. Because the fields are not final, reads go through the class at
 * run time rather than being folded in as constants.
 */
package resources;

public abstract class style {
    public static int TemplateView = 2131886402;
    public static int AlphanumericText = 2131886416;
    public static int ContextMenus = 2131886477;
    public static int DartboardView = 2131886525;
    public static int DialogPreference = 2131886579;
    public static int DialogPreferenceL = 2131886589;
    public static int DialogWindow = 2131886626;
    public static int DisplayBar = 2131886672;
    public static int Preference = 2131886882;
    public static int Preference_EmailCipher = 2131886947;
    public static int Preference_EmailCipher_MyStyle = 2131886949;
    public static int Preference_EmailCipher_WindowTitle = 2131886950;
    public static int Preference_EmailCipher_WindowTitle_Category = 2131886951;
    public static int Preference_MyStyle = 2131886955;
    public static int Preference_MyStyle_Summary = 2131886956;
    public static int Preference_MyStyle_Title = 2131886957;
    public static int SplashTheme = 2131886974;
    public static int Theme = 2131887099;
    public static int Theme_MyStyle_Pager = 2131887141;
    public static int Theme_MyStyle_Pager_Dialog = 2131887142;
    public static int Theme_MyStyle_Pager_NoActionBar = 2131887150;
    public static int Toolbar = 2131887162;
    public static int TowerEditText = 2131887164;
    public static int TowerEditText_Alphanumeric = 2131887169;
    public static int TowerEditText_Alphanumeric_Small = 2131887174;
    public static int WindowTabStyle = 2131887175;
    public static int WindowTabStyle_text = 2131887178;
    public static int Widget_MyStyle_TabWidget = 2131887181;
    public static int Widget_MyStyle_TabWidget_Dialog = 2131887182;
    public static int Widget_MyStyle_TabWidget_Main = 2131887183;
    public static int abc_Base_ThemeOverlay_AppCompat_Dialog = 2131887218;
    public static int backupRestore = 2131887242;
    public static int popupMenu = 2131887250;
}
