/*
 * Verifies that ModpdfiumPdfLoader, given a library directory with no pdfium in it, passes the
 * link failure to its error callback. It must also finish each render with an error result, twice
 * in a row, within five seconds in total.
 */
package pdfrender

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// AndroidPdfLoader is not tested: Robolectric has no PdfRenderer (its native pdfium is absent).
@RunWith(RobolectricTestRunner::class)
class ModpdfiumPdfLoaderTest {
    @Test
    fun missingPdfiumReachesErrorCallbackEachTime() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // A bare PDF header and end marker are enough here, since loading the library is what
        // fails.
        val pdf = File(app.cacheDir, "a.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        val linkErrors = mutableListOf<UnsatisfiedLinkError>()
        val loader = ModpdfiumPdfLoader(File(app.filesDir, "lib_modpdfium")) { linkErrors += it }
        val results = mutableListOf<Int>()
        // A second open must not wait for a document the first one never opened.
        withTimeout(5_000) {
            repeat(2) { loader.render(pdf, null) { error, count, _, _ -> results += listOf(error, count) } }
        }
        // Each render adds its error code and page count: -2 with 0 pages, once per call.
        assertEquals(listOf(-2, 0, -2, 0), results)
        // The link-error callback fires once per render, not only on the first attempt.
        assertEquals(2, linkErrors.size)
    }
}
