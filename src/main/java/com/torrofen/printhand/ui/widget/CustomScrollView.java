/*
 * Lets this ScrollView take touch events from its children only when its gesture detector reports
 * a mostly vertical scroll; other gestures stay with the children.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.analytics.AnalyticsLogger;

public class CustomScrollView extends ScrollView {

	private GestureDetector gestureDetector;
	
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				try {
					// Moving 10 px vertically and 4 px sideways returns true, while equal
					// distances return false.
					return (Math.abs(distanceY) > Math.abs(distanceX));
				} catch (Exception e) {
					AnalyticsLogger.recordException(e);
					return false;
				}
			}
		});
		setFadingEdgeLength(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		// The detector passes on the listener's result, so ScrollView's own intercept decision
		// counts only for vertical scrolls.
		if (gestureDetector.onTouchEvent(ev)) {
			return result;
		} else {
			return false;
		}
	}

}
