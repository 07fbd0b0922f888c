/*
 * Renders PDF pages through the Modpdfium native bindings for PrintDocument's render callbacks.
 * render opens the document with the library directory and an optional password and turns the
 * native result into an error code. It passes that code, a page count and a per-page function to
 * renderPages, with autoSize always false. Each page is opened, sized at 72 dpi, drawn into
 * caller-chosen bitmap regions and then closed. The document itself is closed after renderPages
 * finishes, and only if it opened.
 */
package pdfrender

import android.graphics.Bitmap
import app.analytics.AnalyticsLogger
import com.torrofen.rendering.modpdfium.Modpdfium
import java.io.File
import java.io.IOException
import print.layout.PrintDocument

class ModpdfiumPdfLoader(
    private val libDir: File,
    private val unsatisfiedLinkErrorHandler: (throwable: UnsatisfiedLinkError) -> Unit
) : PrintDocument.RenderDelegate {
    private var ready = false

    override suspend fun render(
        file: File,
        password: String?,
        renderPages: suspend (
            error: Int,
            count: Int,
            autoSize: Boolean,
            renderPage: suspend (
                index: Int,
                size: suspend (w: Int, h: Int, render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit) -> Unit
            ) -> Unit
        ) -> Unit
    ) {
        // Zero means the document opened; any other native result, such as -1, is passed through
        // unchanged as the error. An I/O failure is logged, while a missing native library goes to
        // unsatisfiedLinkErrorHandler; both give -2.
        val error = try {
            val result = com.torrofen.rendering.modpdfium.Modpdfium.openDocument(libDir, file, password)
            when (result) {
                0L -> 0
                -1L -> -1
                else -> result.toInt()
            }
        } catch (e: IOException) {
            AnalyticsLogger.recordException(e)
            -2
        } catch (e: UnsatisfiedLinkError) {
            unsatisfiedLinkErrorHandler(e)
            -2
        }

        // The page count is asked for only after a successful open; otherwise renderPages sees 0
        // pages.
        val count = if (error == 0) {
            com.torrofen.rendering.modpdfium.Modpdfium.getPageCount()
        } else {
            0
        }
        // When the open failed, this function does nothing and never calls size.
        var capturedLambda: suspend (
            index: Int,
            size: suspend (w: Int, h: Int, render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit) -> Unit
        ) -> Unit = { index: Int, size: suspend (
            w: Int,
            h: Int,
            render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit
        ) -> Unit ->
            if (error == 0) {
                // The page is opened before it is measured and drawn, and it is closed only after
                // size returns. Every render callback the caller makes therefore has to happen
                // inside size.
                com.torrofen.rendering.modpdfium.Modpdfium.openPage(index)
                // Page size is taken at 72 dpi
                size(
                    com.torrofen.rendering.modpdfium.Modpdfium.getPageWidth(index, 72),
                    com.torrofen.rendering.modpdfium.Modpdfium.getPageHeight(index, 72)
                ) { bitmap, x, y, w, h ->
                    Modpdfium.renderPage(index, bitmap, x, y, w, h)
                }
                com.torrofen.rendering.modpdfium.Modpdfium.closePage(index)
            }
        }
        try {
            renderPages(error, count, false, capturedLambda)
        } finally {
            if (error == 0) {
                try {
                    // The document is closed only if it opened, once renderPages has returned or
                    // failed; a close failure is recorded but not thrown.
                    com.torrofen.rendering.modpdfium.Modpdfium.close()
                } catch (e: IOException) {
                    AnalyticsLogger.recordException(e)
                }
            }
        }
    }

    override fun supportsAutoSize(): Boolean = ready
}
