/*
 * Holds one shared instance with the page-image sizes in pixels that the preview screens set and
 * read, plus the display density, which is read once when the class loads.
 */
package com.torrofen.printhand;

import android.content.res.Resources;

/**
 * Screen figures the older preview screens share: the size in pixels of the page image they draw
 * and the display's scale of density-independent units.
 */
public class PrintHandConfig {

	/** Pixels per density-independent pixel of the display. */
	public static float density = Resources.getSystem().getDisplayMetrics().density;

	/** The scale the older screens size their margins with: pixels per dp, as {@link #density}. */
	public static float unitScale = density;

	/**
	 * Created eagerly when the class loads; the size fields stay 0 until a screen sets them.
	 */
	private static final PrintHandConfig instance = new PrintHandConfig();

	/** Size in pixels of the content (the page) the preview draws. */
	public int contentWidth;
	public int contentHeight;

	/** Size in pixels of a page image in the page list. */
	public int pageWidth;
	public int pageHeight;

	public static PrintHandConfig getInstance() {
		return instance;
	}

	/** Frees what memory can be freed before a large bitmap is tried again. */
	public static void reclaimMemory() {
		// System.gc only asks the runtime to collect, so nothing here is guaranteed to be freed.
		System.gc();
		System.runFinalization();
	}
}
