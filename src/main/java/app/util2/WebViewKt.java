/*
 * Turns on whole-document drawing for all WebViews, reporting any exception the platform call
 * throws instead of letting it propagate.
 */
package app.util2;

import android.webkit.WebView;

import app.analytics.AnalyticsLogger;

public abstract class WebViewKt {
    public static final void enableSlowDraw() {
        try {
            WebView.enableSlowWholeDocumentDraw();
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
    }
}
