package app.resources2;

public abstract class ProductIds {
	
	public static final String[] emptyStringArray = {"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""};
	public static final String nullStringA = null;
	
	public static final int[] emptyIntArray = {};
	
	public static final String[] skuNames = {"sub.premium.month_1", "sub.premium.month_12"};
	
	public static final String nullStringB = null;
	public static final String nullStringC = null;
	public static final String[] nullStringArray = null;
	public static final String nullStringD = null;
	
}
