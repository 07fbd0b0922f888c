/*
 * Collects product constants: a name table, an empty version table, two subscription product
 * identifiers and several string settings declared null, which callers must check before use. The
 * array references are final, but their elements can still be changed.
 */
package app.resources2;

public abstract class ProductIds {
	
	public static final String[] names = {"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""};
	public static final String SEARCH_NAME = null;
	
	public static final int[] versions = {};
	
	public static final String[] SUBSCRIPTION_PRODUCTS = {"sub.premium.month_1", "sub.premium.month_12"};
	
	public static final String REMOTE_USERNAME = null;
	public static final String REMOTE_PASSWORD = null;
	public static final String[] SEARCH_ADDRESSES = null;
	public static final String nullStringD = null;
	
}
