/*
 * Maps a fixed set of four string keys to new option instances, each built with the given context.
 * Every call makes a fresh instance, so the caller owns it.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;

/**
 * Makes a rendering option from its key (Option.getKey()).
 */
public class OptionFactory {

	private OptionFactory() {
	}

	/**
	 * @throws IllegalArgumentException for a key no option class has
	 */
	public static Option createOption(String key, Context context) {
		if ("orientation".equals(key)) {
			return new Orientation(context);
		} else if ("printableArea".equals(key)) {
			return new Scale(context);
		} else if ("scaleType".equals(key)) {
			return new ScaleType(context);
		} else if ("show_pr_area_margins".equals(key)) {
			return new ShowPrintableAreaMargins(context);
		}
		// Unmatched keys, null included, end here.
		throw new IllegalArgumentException("Unknown rendering option: " + key);
	}
}
