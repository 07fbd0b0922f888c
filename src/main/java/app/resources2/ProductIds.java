package app.resources2;

public abstract class ProductIds {
	
	// Library packs read by app.assetdownload.LibraryManager: "<libId>_<version>_<abi>" and the size
	// of each pack zip in bytes, at the same index. The published catalogue is not in the source;
	// these entries follow the format LibraryManager reads, one per pack and ABI.
	public static final String[] names = {
			"lib_k2render_1_arm", "lib_k2render_1_arm_64", "lib_k2render_1_x86", "lib_k2render_1_x86_64",
			"lib_modpdfium_1_arm", "lib_modpdfium_1_arm_64", "lib_modpdfium_1_x86", "lib_modpdfium_1_x86_64",
			"drv_escpr_1_arm", "drv_escpr_1_arm_64", "drv_escpr_1_x86", "drv_escpr_1_x86_64",
			"drv_gutenprint_1_arm", "drv_gutenprint_1_arm_64", "drv_gutenprint_1_x86", "drv_gutenprint_1_x86_64",
			"drv_hplip_1_arm", "drv_hplip_1_arm_64", "drv_hplip_1_x86", "drv_hplip_1_x86_64",
			"drv_splix_1_arm", "drv_splix_1_arm_64", "drv_splix_1_x86", "drv_splix_1_x86_64",
			"lib_sane_1_arm", "lib_sane_1_arm_64", "lib_sane_1_x86", "lib_sane_1_x86_64",
			"lib_extra_fonts_1_any"};
	public static final String SEARCH_NAME = null;
	
	public static final int[] versions = {
			1048576, 1048576, 1048576, 1048576,
			1048576, 1048576, 1048576, 1048576,
			1048576, 1048576, 1048576, 1048576,
			1048576, 1048576, 1048576, 1048576,
			1048576, 1048576, 1048576, 1048576,
			1048576, 1048576, 1048576, 1048576,
			1048576, 1048576, 1048576, 1048576,
			1048576};
	
	public static final String[] SUBSCRIPTION_PRODUCTS = {"sub.premium.month_1", "sub.premium.month_12"};
	
	public static final String REMOTE_USERNAME = null;
	public static final String REMOTE_PASSWORD = null;
	public static final String[] SEARCH_ADDRESSES = null;
	public static final String nullStringD = null;

	
}
