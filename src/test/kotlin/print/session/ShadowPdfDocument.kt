/*
 * A Robolectric shadow for PdfDocument, activated through @Config in the file-printing test. Page
 * sizes are recorded per native handle in a shared map. nativeCreateDocument opens an entry and
 * nativeStartPage adds sizes to it. nativeWriteTo emits a minimal PDF with a catalog, a page tree
 * and one empty page object per recorded size, and nativeClose drops the entry.
 */
package print.session

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Stands in for the native Skia PDF back-end of PdfDocument, which Robolectric does not carry: keeps
 * each page's size and writes a PDF of that many blank pages (what is drawn is not kept).
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    companion object {
        /**
         * The map lives in the companion because nativeStartPage is static and receives only the
         * document handle; it is keyed by the handles nativeCreateDocument hands out.
         */
        private val pages = HashMap<Long, MutableList<Pair<Int, Int>>>()
        /**
         * Handles count up from 1 and are not reused within a run.
         */
        private var next = 1L

        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            // getValue throws if the handle was never created or has already been closed.
            pages.getValue(doc).add(width to height)
            // the page canvas takes over the handle of a plain canvas
            return ReflectionHelpers.callInstanceMethod<Long>(android.graphics.Canvas(), "getNativeCanvasWrapper")
        }
    }

    @Implementation
    protected fun nativeCreateDocument(): Long = next++.also { pages[it] = ArrayList() }

    @Implementation
    protected fun nativeFinishPage(doc: Long) {}

    @Implementation
    protected fun nativeClose(doc: Long) { pages.remove(doc) }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val sizes = pages.getValue(doc)
        val objects = ArrayList<String>()
        objects.add("<< /Type /Catalog /Pages 2 0 R >>")
        // Page objects are numbered from 3, after the catalog (1) and the page tree (2), so two
        // pages give Kids [3 0 R 4 0 R].
        objects.add("<< /Type /Pages /Count ${sizes.size} /Kids [${sizes.indices.joinToString(" ") { "${it + 3} 0 R" }}] >>")
        sizes.forEach { (w, h) -> objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] >>") }
        val pdf = StringBuilder("%PDF-1.4\n")
        // Records each object's offset before appending it; the text is single-byte ISO-8859-1, so
        // the character length equals the byte offset.
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        // Entry 0 is the head of the free list, so the table holds one more entry than there are
        // objects.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a ten-digit offset, a space, generation 00000, a space,
        // n, a space and a newline.
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        // startxref points back at the table offset taken before the table was written.
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }
}
