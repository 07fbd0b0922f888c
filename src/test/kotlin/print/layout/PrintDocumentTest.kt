/*
 * Renders a two-page black document through a label driver from DriverRegistry and checks the TSPL
 * command stream it writes. The RenderDelegate reports two pages of 144 x 216 points and paints
 * each page bitmap black. The test chains the calls a print session makes: loadPreview gives the
 * page count and height, renderPages sets up the job, and job.process opens the output. Each page
 * is then cropped to its printable area and handed to the stripe consumer.
 */
package print.layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.printing.ErrorCallback
import app.printing.UnitConverter
import app.render.DriverRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrintDocumentTest {
    /** A two-page document of 144 x 216 points whose pages are black. */
    private val twoPages = object : PrintDocument.RenderDelegate {
        override suspend fun render(
            inputFile: File, outputFileName: String?,
            collector: suspend (Int, Int, Boolean, suspend (Int, suspend (Int, Int, suspend (Bitmap, Int, Int, Int, Int) -> Unit) -> Unit) -> Unit) -> Unit
        ) = collector(0, 2, false) { _, onPage -> onPage(144, 216) { bitmap, _, _, _, _ -> Canvas(bitmap).drawColor(Color.BLACK) } }

        override fun supportsAutoSize() = false
    }

    @Test
    fun tsplDriverPrintsEachPageOfTheDocument() {
        val context = RuntimeEnvironment.getApplication()
        val source = DriverRegistry.selectDriver("internal|||tsc_alpha", "Generic TSC")!!
        // loadPages yields pairs whose second element is the default choice; the single() calls
        // below require exactly one default paper size and one default resolution.
        val defaults = (source.loadPages(context) as List<Pair<*, *>>).map { it.second }
        val paper = defaults.filterIsInstance<PaperSize>().single()
        val resolution = defaults.filterIsInstance<Resolution>().single()
        val out = ByteArrayOutputStream()
        val document = PrintDocument(twoPages, File("two.pdf"), "pdf", "test")
        document.loadPreview(paper, resolution) { pageCount, _, paperHeight, pages ->
            source.renderPages(context, ErrorCallback { _, _ -> }, defaults, paperHeight, pageCount, 1, false, false, true, null) { _, job ->
                job.process(null, out) { pageProcessor ->
                    for (page in 0 until pageCount) pages.onPage(page) { flag, bitmaps ->
                        pageProcessor.process(page, flag) { stripes ->
                            // the printable area, as PrintSession cuts it
                            val dpi = resolution.horizontalDpi
                            // Margins in points are converted to pixels at the horizontal dpi and
                            // used as the left, top, right and bottom bounds; the bottom uses the
                            // paper height the preview reported.
                            stripes.accept(0, bitmaps.createBitmap(UnitConverter.pointsToPixels(paper.marginLeft, dpi),
                                UnitConverter.pointsToPixels(paper.marginTop, dpi),
                                UnitConverter.pointsToPixels(paper.width - paper.marginRight, dpi),
                                UnitConverter.pointsToPixels(paperHeight - paper.marginBottom, dpi)))
                        }
                    }
                }
            }
        }
        val tspl = out.toString("ISO-8859-1")
        // Each page starts with the same size, gap and clear header and a bitmap at the top-left
        // with a width field of 74; only the height is left open.
        assertEquals(2, Regex("SIZE 3,4\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,74,\\d+,0,").findAll(tspl).count())
        assertTrue(tspl.endsWith("\r\nPRINT 1,1\r\n"))
        // One PRINT per page, and the stream ends with the last one.
        assertEquals(2, Regex("PRINT 1,1").findAll(tspl).count())
    }
}
