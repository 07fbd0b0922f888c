/*
 * Wraps one page of a job behind two abstract drawing calls that a subclass supplies: bitmap bands
 * in printer pixels and a whole-page picture in points. Every band-named method and getPicture
 * only forward to those two, and getPageSize records the full picture just to read its bounds.
 */
package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.Size;

/**
 * One page of a print job, drawn on demand at the printer's resolution. The caller that starts
 * the job gives the two ways of drawing it; drivers ask for bands under several names.
 */
public abstract class PageRenderer {

	/** Draws the part {@code clip} of the page, in printer pixels, into a bitmap of the clip's size. */
	public abstract Bitmap renderFragment(Rect clip);

	/** Records the whole page, in points, as a picture. */
	public abstract Picture renderPicture();

	/**
	 * Each alias forwards unchanged, so a subclass overrides only renderFragment to serve every
	 * driver's naming.
	 */
	public Bitmap render(Rect clip) { return renderFragment(clip); }
	public Bitmap renderArea(Rect clip) { return renderFragment(clip); }
	public Bitmap renderBand(Rect clip) { return renderFragment(clip); }
	public Bitmap renderStripe(Rect clip) { return renderFragment(clip); }
	public Bitmap renderBitmap(Rect clip) { return renderFragment(clip); }
	public Bitmap getBitmapFragment(Rect clip) { return renderFragment(clip); }

	public Picture getPicture() { return renderPicture(); }

	/**
	 * A driver calls this once the page has been sent. A renderer that keeps resources for its
	 * page (a cached bitmap, an open document page) frees them here; this one keeps none.
	 */
	public void release() {
	}

	/** The page size in points, from its recorded picture. */
	public Size getPageSize() {
		// The whole page is recorded again on every call, so a caller that needs the size often
		// should keep the result.
		Picture picture = renderPicture();
		return new Size(picture.getWidth(), picture.getHeight());
	}
}
