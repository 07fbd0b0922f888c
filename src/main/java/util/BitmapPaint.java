/*
 * A Paint preset whose flags are set once in the constructor; callers can still change them
 * afterwards through Paint's setters.
 */
package util;

import android.graphics.Paint;

/** The paint the older screens draw page bitmaps with: anti-aliased, filtered and dithered, so scaled pages stay smooth. */
public class BitmapPaint extends Paint {

	public BitmapPaint() {
		super(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		setDither(true);
	}
}
