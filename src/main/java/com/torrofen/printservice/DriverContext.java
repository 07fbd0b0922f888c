/*
 * Reports the paper size, printable area and resolutions of the current printer context, so pages
 * can be rendered to fit it.
 */
package com.torrofen.printservice;

import android.graphics.Rect;

/** Page geometry of the current printer context: sizes in points (1/72 inch), resolutions in dpi. */
public interface DriverContext {

	Rect getPrintableArea();

	int getPaperWidth();

	int getPaperHeight();

	int getHorizontalResolution();

	int getVerticalResolution();
}
