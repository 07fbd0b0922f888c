package app.printing;

import options.MediaCapabilities;
import options.ResolutionOption;

import android.graphics.Bitmap;

import app.analytics.AnalyticsLogger;

/**
 * Supplies document pages for preview through a chain of nested callbacks.
 */
public interface PreviewSource {

    interface BitmapSource {

        /**
         * Renders one page to a bitmap of the requested size.
         */
        Bitmap createBitmap(int pageIndex, int width, int height, int blocks);

    }

    interface ResultListener {

        void onResult(boolean success, BitmapSource source);

    }

    interface PageListener {

        /**
         * Delivers the page count; the listener later hands over the bitmap source or reports
         * failure.
         */
        void onPage(int pageCount, ResultListener resultListener);

    }

    interface RenderCallback {

        /**
         * First step of the preview chain, giving page and content sizes before the page count is
         * known.
         */
        void onRender(int pageWidth, int pageHeight, int contentWidth, PageListener pageListener);

    }

    /**
     * Get object describing the document source.
     * @return Document source instance.
     */
    AnalyticsLogger.PrintJob2.ContentInfo getContentInfo();

    /**
     * Load document for preview.
     * @param preferredPaper Paper size.
     * @param preferredResolution Resolution.
     * @param callback Preview data callback.
     */
    void loadPreview(MediaCapabilities.PaperSize preferredPaper,
            ResolutionOption.Resolution preferredResolution, RenderCallback callback);


}
