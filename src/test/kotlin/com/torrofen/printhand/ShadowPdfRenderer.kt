/*
 * The renderer shadow parses the page sizes once, when it is constructed, and keeps them in sizes.
 * openPage calls PdfRenderer.Page's real constructor, which Robolectric routes to the Page shadow;
 * that shadow looks up the renderer's shadow and copies the size of its own page.
 */
package com.torrofen.printhand

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Robolectric has no PdfRenderer (pdfium is native): pages are counted and sized from the file's MediaBoxes, drawn white.
 *  Use both: `@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.Page::class])`. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    var sizes = emptyList<List<Int>>()
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Reads the whole file as text; every "/MediaBox [0 0 w h]" with whole-number sizes counts
        // as one page, in file order, so "/MediaBox [0 0 612 792]" gives [612, 792]. A box with a
        // non-zero origin or decimal sizes is not counted.
        sizes = Regex("/MediaBox \\[0 0 (\\d+) (\\d+)]").findAll(FileInputStream(input.fileDescriptor).readBytes().decodeToString())
            .map { listOf(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }.toList()
    }
    /**
     * The page count is the number of boxes that matched, so a file with none reports zero pages.
     */
    @Implementation fun getPageCount() = sizes.size
    @Implementation fun shouldScaleForPrinting() = false
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    @Implementation fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        var size = listOf(0, 0)
        /**
         * An index beyond the parsed sizes throws IndexOutOfBoundsException here, when the page is
         * opened.
         */
        @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) { size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index] }
        @Implementation fun getWidth() = size[0]
        @Implementation fun getHeight() = size[1]
        /**
         * eraseColor(-1) fills the bitmap with opaque white, 0xFFFFFFFF; clip, matrix and mode are
         * ignored.
         */
        @Implementation fun render(bitmap: Bitmap, clip: android.graphics.Rect?, matrix: android.graphics.Matrix?, mode: Int) = bitmap.eraseColor(-1)
        @Implementation fun close() {}
    }
}
