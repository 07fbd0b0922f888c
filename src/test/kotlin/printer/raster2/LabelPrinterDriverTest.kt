/*
 * Finds the driver for a label printer model, prints a single text label through a print session
 * to the loopback printer's raw port, and returns the job as text. printLabel repeats the
 * search-then-print sequence of the other driver tests: it idles the main looper until the search
 * callback fires, dispatches the session, loads default attributes, selects the paper content area
 * and waits for the end-of-job callback. The tests then find the graphic block commands with a
 * regex and check their positions, row counts and the ink in their rows.
 */
package printer.raster2

import android.os.Looper
import app.printing.PrintResult
import app.render.PrintConfig
import app.render.RenderSource
import com.torrofen.printhand.App
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import print.layout.TextSection
import print.session.PrintSession
import standin.printer.LoopbackPrinter

/**
 * The native graphics mode is set on each test rather than on the class.
 */
@RunWith(RobolectricTestRunner::class)
class LabelPrinterDriverTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    /** Finds the driver for [model] (its id must be [driverId]), prints a text label through it and returns the job. */
    private fun printLabel(model: String, driverId: String): String {
        var found: List<*>? = null
        // Only the model name is set in the config, so the name alone selects the driver.
        app.printService.searchPrinters("", PrintConfig(model, null, null, null, false, false, null, null, null)) { found = it }
        val until = System.currentTimeMillis() + 10000
        // The search callback runs only when Robolectric's main looper is idled, so the loop idles
        // until found is set or 10 s pass.
        while (found == null && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        val driver = (found!!.first() as Pair<*, *>).first as RenderSource
        assertEquals(driverId, driver.id)

        val uri = "socket://${printer.address}:${printer.rawPort}"
        val session = app.printService.createJob(6, setOf(uri), "", "", "Labels")
        session.setJobName("RAW")
        session.setUserName(uri)
        session.setMakeAndModel(driver.id, driver.name)
        app.printService.dispatchJob(session) { assertTrue(it.succeeded) }
        var defaults: List<*>? = null
        val loaded = CountDownLatch(1)
        // Only the second element of each loaded attribute pair is kept, and the list is passed to
        // executeAsync as the job's defaults.
        session.loadAttributesAsync(app) { list -> defaults = (list as List<Pair<*, *>>).map { it.second }; loaded.countDown() }
        loaded.await(10, TimeUnit.SECONDS)
        // "Whole paper" (the default) lays the text from the sheet's top edge, inside the 9 pt margin
        // the session crops; "Printable area" starts it below the margin
        val text = TextSection("label", "text")
        text.options.first { it.key == "content_area" }.select("content_area_paper_content_area")
        var result: PrintResult? = null
        val done = CountDownLatch(1)
        session.executeAsync(app, "app", text, defaults, 1, false, null,
            PrintSession.createOptionsSnapshot(1, false, 0, false, 0, false, 0)) { page, _, end, _ ->
            if (page == null) { result = end; done.countDown() }
            false
        }
        assertTrue(done.await(60, TimeUnit.SECONDS))
        // The result's message is the assertion message, so a failed job shows its reason.
        assertTrue(result!!.message, result!!.succeeded)
        // ISO-8859-1 keeps one char per byte, so the regex and substring offsets match the raw
        // job.
        return String(printer.jobs.single().data, Charsets.ISO_8859_1)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun toshibaLabelReachesTheRawPrinterInTpcl() {
        // 4x6 in label (288 x 432 pt, margins 5/9/5/9) at 203 dpi, direct thermal, 2 in/sec
        val job = printLabel("TOSHIBA B-EP4D", "internal|||generic_toshiba_tpcl4inch_only203")
        assertTrue(job.startsWith("{D0392,0278,0414|}\n{C|}\n"))
        // Group 1 is a block's position and group 2 its row count. The row counts must add up to
        // 423 * 203 / 72 - 9 * 203 / 72 = 1192 - 25 = 1167.
        val blocks = Regex("\\{SG;0000,(\\d{4}),0808,(\\d{4}),1,").findAll(job).toList()
        // the first block starts at the 25-dot top margin (in the 254/203 scale), 101 bytes a row
        assertEquals("0031", blocks[0].groupValues[1])
        // Takes the first block's 128 rows of 101 bytes. Some of its first 32 rows must hold ink,
        // and more than nine tenths of its bytes must be zero.
        val rows = job.substring(blocks[0].range.last + 1, blocks[0].range.last + 1 + 101 * 128)
        // the line prints as a few dots on white in the block's top rows
        assertTrue(rows.take(101 * 32).any { it != '\u0000' } && rows.count { it == '\u0000' } > rows.length * 9 / 10)
        // the rows of the blocks add up to the printable length: (423 - 9) pt at 203 dpi
        assertEquals(423 * 203 / 72 - 9 * 203 / 72, blocks.sumOf { it.groupValues[2].toInt() })
        assertTrue(job.endsWith("|}\n{XS;I,0001,0000C2010|}"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun toshiba305DpiLabelPlacesItsBlocksInTenthsOfAMillimetre() {
        val job = printLabel("TOSHIBA B-EXT4T1-TS", "internal|||generic_toshiba_tpcl4inch_transfer_sp6_hs_only305")
        // 128 rows at 305 dpi are 128 * 254 / 305, about 106.6 tenths of a millimetre, so the
        // second block sits 107 after the first, at 0138.
        val blocks = Regex("\\{SG;0000,(\\d{4}),").findAll(job).map { it.groupValues[1] }.toList()
        // the same 9 pt top margin as at 203 dpi (38 dots at 305 dpi), then 128 rows further on
        assertEquals(listOf("0031", "0138"), blocks.take(2))
    }
}
