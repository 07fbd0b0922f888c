/*
 * Image view for one preview page that takes an image only for the page number it was last given,
 * so images that arrive late for a reused view are dropped; checking the view dims the image and
 * frames it in blue.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * One page of the V2 preview's page list: the page's image on white, marked while the page is
 * checked for printing. recycle() lets go of the image when the list drops the view.
 */
public class PageView extends ImageView implements Checkable {

	private boolean checked;
	/**
	 * -1 matches no page, so no image is shown until setPageNum is called.
	 */
	private int pageNum = -1;

	public PageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		setBackgroundColor(Color.WHITE);
	}

	/** The page this view shows now; an image that arrives for another page is not shown. */
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPage(int pageNum, Bitmap bitmap) {
		// Images finish drawing after the view may have been reused, so one drawn for another page
		// is ignored.
		if (pageNum == this.pageNum) {
			setImageBitmap(bitmap);
		}
	}

	/** Drops the page's image; the view shows nothing until it gets a page again. */
	public void recycle() {
		pageNum = -1;
		setImageDrawable(null);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setAlpha(checked ? 0.6F : 1F);
		// The padding is in pixels; it lets the blue background show as a frame around the image.
		setPadding(checked ? 6 : 0, checked ? 6 : 0, checked ? 6 : 0, checked ? 6 : 0);
		setBackgroundColor(checked ? 0xFF1E88E5 : Color.WHITE);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
