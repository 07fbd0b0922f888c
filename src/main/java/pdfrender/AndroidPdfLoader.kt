/*
 * Renders PDF pages with the platform PdfRenderer for PrintDocument's render callbacks. render
 * opens the file read-only and passes renderPages an error code, the page count, the document's
 * print-scaling preference and a renderPage function. That function draws one page into bitmap
 * regions that the caller chooses. All page work is serialized on one Mutex, and the renderer
 * stays open only while renderPages runs.
 */
package pdfrender

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import app.analytics.AnalyticsLogger
import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import print.layout.PrintDocument

class AndroidPdfLoader : PrintDocument.RenderDelegate {
    private val mutex = Mutex()
    private val available = true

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
        // An I/O or permission failure is logged and leaves renderer null, which becomes error -2
        // and a count of 0 below.
        val renderer = try {
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        } catch (e: IOException) {
            AnalyticsLogger.recordException(e)
            null
        } catch (e: SecurityException) {
            AnalyticsLogger.recordException(e)
            null
        }
        val error = if (renderer != null) 0 else -2
        val count = renderer?.pageCount ?: 0
        val autoSize = renderer?.shouldScaleForPrinting() ?: false
        // With a null renderer this function returns without calling size, so the caller gets no
        // drawing.
        val renderPage: suspend (
            index: Int,
            size: suspend (w: Int, h: Int, render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit) -> Unit
        ) -> Unit = { index: Int, size: suspend (w: Int, h: Int, render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit) -> Unit ->
            if (renderer != null) {
                // PdfRenderer allows only one open page at a time, so the lock stops concurrent
                // renderPage calls from opening pages in parallel.
                mutex.withLock {
                    renderer.openPage(index).run {
                        try {
                        // size gets the page size in points and calls back with a target bitmap
                        // and region; the page is closed in finally even if size throws.
                        size(width, height) { bitmap, x, y, w, h ->
                            val m = Matrix().apply {
                                // Scaling fits the whole page to a w by h area, then translating
                                // moves point (x, y) of that area to the bitmap origin. For
                                // example, a 612x792 page with w=1224 and h=1584 scales by 2, so
                                // x=0 and y=792 draw its lower half.
                                postScale(w / width.toFloat(), h / height.toFloat())
                                postTranslate(-x.toFloat(), -y.toFloat())
                            }
                            render(bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        }
                        } finally {
                            close()
                        }
                    }
                }
            }
        }
        try {
            renderPages.invoke(error, count, autoSize, renderPage)
        } finally {
            // The renderer closes only after renderPages returns or fails, so renderPage must not
            // be called after that.
            renderer?.close()
        }
    }

    override fun supportsAutoSize(): Boolean = available
}
