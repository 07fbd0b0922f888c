/*
 * A view that paints a preview bitmap over a white background, or paints transparent when no
 * bitmap is set.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageSurfaceView extends View {
	/**
	 * Neither setPreviewBitmap nor clearPreview invalidates the view, so a change shows only on
	 * its next draw.
	 */
	private Bitmap previewBitmap;

	public PageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearPreview(){
		previewBitmap = null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (previewBitmap != null){
			canvas.drawColor(Color.WHITE);
			Bitmap bitmap = previewBitmap;
			// The bitmap is drawn offset by the view's own position in its parent, so it lines up
			// as if it covered the parent. For example, a view at left 40 draws the bitmap's
			// column 40 at its own x 0.
			float left = - getLeft();
			float top = - getTop();
			// A null Paint draws the bitmap with default settings.
			Paint paint = null;
			canvas.drawBitmap(bitmap, left, top,  paint);
		} else {
			canvas.drawColor(Color.TRANSPARENT);
		}
	}

	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
	}
}
