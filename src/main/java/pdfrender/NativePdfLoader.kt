/*
 * Renders PDF pages through the K2Render native bindings for PrintDocument's render callbacks.
 * render first calls PrinterStorage.collectGarbage, then opens the document with the library, font
 * and cache directories, the file and the password. It passes renderPages the resulting error
 * code, the page count and autoSize false. The per-page function reports each page's size and
 * draws into caller-chosen bitmap regions, calling collectGarbage again before every draw. The
 * document is closed after renderPages finishes, but only if it opened.
 */
package pdfrender

import android.graphics.Bitmap
import app.printer.PrinterStorage
import com.torrofen.printhand.util.K2Render
import java.io.File
import print.layout.PrintDocument

class NativePdfLoader(
    private val libDir: File,
    private val libFontsDir: File,
    private val extraFontsDir: File,
    private val cacheDir: File,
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
        PrinterStorage.collectGarbage()
        // A native result of 0 means the document opened, and any other value is kept as the error
        // code. A missing native library is passed to unsatisfiedLinkErrorHandler and reported as
        // -2.
        val error = try {
            K2Render.openDocument(
                    libDir,
                    mutableListOf<File>().apply {
                        // Files from libFontsDir come first, then those in extraFontsDir.
                        // listFiles returns null for a missing or unreadable directory, so such a
                        // directory adds nothing.
                        libFontsDir.listFiles()?.let { addAll(it) }
                        val extraFonts = if (extraFontsDir.exists()) extraFontsDir else null
                        extraFonts?.listFiles()?.let { addAll(it) }
                        // The full DroidSans font is moved to the front of the font list
                        find { it.name.contains("DroidSansFull.ttf") }?.let { f: File ->
                            (remove(f)); (add(0, f))
                        }
                    }.toTypedArray(),
                    cacheDir,
                    file,
                    password
            ).let { result ->
                if (result == -1) -1 else if (result == 0) 0 else result
            }
        } catch (e: UnsatisfiedLinkError) {
            unsatisfiedLinkErrorHandler(e)
            -2
        }
        // size gets K2Render's width and height for page index along with a draw function. When
        // the open failed, size is never called.
        var renderPageBlock: suspend (
            index: Int,
            size: suspend
            (w: Int, h: Int, render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit)
            -> Unit
        ) -> Unit = { index: Int, size: suspend (w: Int, h: Int, render: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit) -> Unit ->
            var renderPage: suspend (bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int) -> Unit = { bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int ->
                PrinterStorage.collectGarbage()
                K2Render.renderPageToBitmap(index, bitmap, x, y, w, h)
            }
            if (error == 0) {
                // collectGarbage runs inside the draw function, so it runs before every region
                // drawn and not once per page. A caller that draws four tiles of one page triggers
                // it four times.
                size(K2Render.getPageWidth(index), K2Render.getPageHeight(index), renderPage)
            }
        }
        try {
            // The page count is fetched only after a successful open; otherwise 0 is passed.
            renderPages.invoke(
                error,
                if (error == 0) K2Render.getPagesCount() else 0,
                false,
                renderPageBlock
            )
        } finally {
            // The document closes only after a successful open, once renderPages has returned or
            // failed, so page callbacks must not outlive this call.
            if (error == 0) K2Render.closeDocument()
        }
    }

    override fun supportsAutoSize(): Boolean = ready
}
