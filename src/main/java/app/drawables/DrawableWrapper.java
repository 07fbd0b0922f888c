/*
 * Sends drawing, sizing, state, level, visibility and filter calls straight to one wrapped
 * drawable. It also registers itself as that drawable's callback, so invalidation and scheduling
 * requests from the child are raised again as this wrapper's own. onBoundsChange pushes every
 * bounds change to the child, so both keep one rectangle. Tint, hotspot and auto-mirror calls go
 * through DrawableCompatHelper instead of calling the child directly.
 */
package app.drawables;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import compat.DrawableCompatHelper;

/** Drawable that forwards drawing, state and callbacks to a wrapped drawable. */
public abstract class DrawableWrapper extends Drawable implements Drawable.Callback {

    /**
     * Replaced only through setDrawable, which moves the callback registration with it. The
     * forwarding methods call it directly, so a non-null drawable must be set before they run.
     */
    private Drawable drawable;

    public DrawableWrapper(Drawable drawable) {
        setDrawable(drawable);
    }

    public void setDrawable(Drawable drawable) {
        if(this.drawable != null) {
            // Detaching the old child keeps its later invalidations from reaching this wrapper
            // once it has been replaced.
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if(this.drawable != null) {
        	// Registering this wrapper routes the child's invalidate and schedule requests to
        	// invalidateDrawable, scheduleDrawable and unscheduleDrawable below.
        	this.drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return drawable.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return drawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return drawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public int[] getState() {
        // Reports the child's state, because setState below hands the state to the child instead
        // of storing it here.
        return drawable.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return drawable.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // The who argument is ignored. Any child invalidation becomes an invalidation of the
        // wrapper, and the wrapper's own callback then handles it.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return DrawableCompatHelper.isAutoMirrored(drawable);
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        drawable.jumpToCurrentState();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Keeps the child's bounds identical to the wrapper's, so the child draws over the same
        // area the wrapper was given.
        drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returns the child's answer, which tells the framework whether the level change needs a
        // redraw.
        return drawable.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Schedules the child's runnable through this wrapper's own callback, ignoring who.
        // unscheduleDrawable below does the same for removal.
        scheduleSelf(what, when);
    }

	@Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        DrawableCompatHelper.setAutoMirrored(drawable, mirrored);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        drawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither) {
        drawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        drawable.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompatHelper.setHotspot(drawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompatHelper.setHotspotBounds(drawable, left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        // Replaces Drawable.setState entirely, so the child keeps the state and the result tells
        // whether the child changed.
        return drawable.setState(stateSet);
    }

    @Override
    public void setTint(int tint) {
        DrawableCompatHelper.setTint(drawable, tint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        DrawableCompatHelper.setTintList(drawable, tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompatHelper.setTintMode(drawable, tintMode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Uses the non-short-circuit | so both the wrapper and the child are always updated. The
        // result is true if either visibility changed.
        return super.setVisible(visible, restart) | drawable.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

}
