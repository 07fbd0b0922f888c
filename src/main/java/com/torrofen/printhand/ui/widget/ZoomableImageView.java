/*
 * Extends TouchImageView with a setter for recorded pictures and a zoom cap that is applied each
 * time the image matrix is set.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.ortiz.touchview.TouchImageView;

/**
 * The app's zoomable image view (TouchImageView: fits the image, pinch to zoom, drag to pan) for
 * the older screens: it also shows a recorded page picture and caps the zoom at a set factor.
 */
public class ZoomableImageView extends TouchImageView {

	/**
	 * No cap applies until setMaxZoom is called.
	 */
	private float maxZoom = Float.MAX_VALUE;

	public ZoomableImageView(Context context) {
		super(context);
	}

	/** Shows a recorded picture (a page); null clears the view. */
	public void setPicture(Picture picture) {
		setImageDrawable(picture == null ? null : new PictureDrawable(picture));
	}

	/** The largest zoom shown, as a factor of the fitted image. */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageMatrix(Matrix matrix) {
		// Beyond the cap the image is scaled back about the view's centre.
		float zoom = getCurrentZoom();
		if (zoom > maxZoom) {
			// Works on a copy, so the matrix passed in stays unchanged. For example, a cap of 3 at
			// zoom 4.5 gives a factor of 0.667, which scales the image back to 3×.
			Matrix capped = new Matrix(matrix);
			float factor = maxZoom / zoom;
			capped.postScale(factor, factor, getWidth() / 2F, getHeight() / 2F);
			matrix = capped;
		}
		super.setImageMatrix(matrix);
	}
}
