/*
 * Static helpers for screen measurements. They give the window width in pixels, a two-value usable
 * size for an activity, a dp-to-pixel conversion, and a large-screen test that getUsableSize uses
 * to decide whether to include system decorations.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class DisplayUtils {

	public static int getScreenWidth(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}
	
	/**
	 * Returns {x, y}. For example, in portrait on a large screen with height 1800, real height
	 * 1920 and width 1080, h is 1920, so x = 1080 - 120 = 960 and y = 1080. Off large screens h
	 * equals the height, so x is just the width.
	 */
	public static int[] getUsableSize(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
	    display.getMetrics(displaymetrics);
        int h = displaymetrics.heightPixels;
        // large screens use the real height, including system decorations
        if (isLargeScreen(activity)) {
            display.getRealMetrics(displaymetrics);
            h = displaymetrics.heightPixels;
        }
	    // getRealMetrics overwrote the shared metrics object, so the window metrics are read again
	    // before the orientation comparison.
	    display.getMetrics(displaymetrics);
	    int x, y = 0;
	    if (displaymetrics.heightPixels < displaymetrics.widthPixels) {
	    	x = displaymetrics.heightPixels;
	    	y = h;
	    } else {
	    	x = displaymetrics.widthPixels - (h - displaymetrics.heightPixels);
	    	y = displaymetrics.widthPixels;
	    }
	    return new int[] { x, y };
	}
	
	/** Density-independent pixels to pixels at the display's density. */
	public static int dpToPx(double dp) {
		return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the screen-size bits, and the >= test also counts extra-large
		// screens as large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
