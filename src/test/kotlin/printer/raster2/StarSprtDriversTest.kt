/*
 * Prints a one-line text receipt through the app's search, job and render path, and checks the
 * exact bytes a LoopbackPrinter received. driverFor runs the print service's search for a
 * PrintConfig and picks the first driver whose id starts with the family prefix. print then
 * creates the job, loads the default attributes and renders, waiting on each asynchronous step in
 * turn. Each test parses the single received job by hand, checking the framing of every row or
 * block and the total dot height against the paper length.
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

/** Receipt printers: SPRT through the raw socket, Star Micronics through the StarIO TCP port. */
@RunWith(RobolectricTestRunner::class)
class StarSprtDriversTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * JUnit makes a new test instance for each test, so each test gets its own printer, which
     * close() shuts.
     */
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    /** The registry's driver for the printer [config] describes, from the family [id]. */
    private fun driverFor(config: PrintConfig, id: String): RenderSource {
        var found: List<*>? = null
        app.printService.searchPrinters("", config) { found = it }
        val until = System.currentTimeMillis() + 10000
        // found!! throws if the search has not answered within ten seconds, and first throws if no
        // driver id has the prefix.
        while (found == null && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        return found!!.map { (it as Pair<*, *>).first as RenderSource }.first { it.id.startsWith(id) }
    }

    /** Prints a line of text with [driver] over [protocol] to [uri], as the app does. */
    private fun print(driver: RenderSource, protocol: String, uri: String) {
        val session = app.printService.createJob(6, setOf(uri), "", "", "Receipt")
        // The protocol goes in the job-name slot and the URI in the user-name slot; the
        // starmicronics test passes an empty URI because its port is in the driver id.
        session.setJobName(protocol)
        session.setUserName(uri)
        session.setMakeAndModel(driver.id, driver.name)
        app.printService.dispatchJob(session) { assertTrue(it.succeeded) }
        var defaults: List<*>? = null
        val loaded = CountDownLatch(1)
        // Only the selected value of each option is kept, so the receipt prints with the driver's
        // defaults.
        session.loadAttributesAsync(app) { list -> defaults = (list as List<Pair<*, *>>).map { it.second }; loaded.countDown() }
        loaded.await(10, TimeUnit.SECONDS)
        var result: PrintResult? = null
        val done = CountDownLatch(1)
        session.executeAsync(app, "app", TextSection("receipt", "text"), defaults, 1, false, null,
            PrintSession.createOptionsSnapshot(1, false, 0, false, 0, false, 0)) { page, _, end, _ ->
            if (page == null) { result = end; done.countDown() }
            false
        }
        assertTrue(done.await(60, TimeUnit.SECONDS))
        assertTrue(result!!.message, result!!.succeeded)
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so the text leaves black dots to
     * count.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sprtReceiptReachesTheRawPrinterAsSprtRasterRows() {
        val driver = driverFor(PrintConfig("SPRT T9", null, null, null, false, false, null, null, null), "internal|||sprt")
        assertEquals("SPRT T9", driver.name)
        print(driver, "RAW", "socket://${printer.address}:${printer.rawPort}")

        val job = printer.jobs.single().data
        // every row: 0x16 0x48, 72 bytes (576 dots), 0x15 0x01; the page ends with GS D 0, the job with GS V m
        assertEquals(listOf<Byte>(29, 68, 0, 29, 86, 109), job.takeLast(6))
        // Each row is 2 header bytes, 72 data bytes and 2 end bytes, 76 in all; a job of 76 * r +
        // 6 bytes holds r rows, and any other length fails the next check.
        val rows = (job.size - 6) / 76
        assertEquals(job.size - 6, rows * 76)
        for (r in 0 until rows) {
            assertEquals(listOf<Byte>(0x16, 0x48), job.slice(r * 76 until r * 76 + 2))
            assertEquals(listOf<Byte>(0x15, 0x01), job.slice(r * 76 + 74 until r * 76 + 76))
        }
        // the 3x3 in roll, 216 pt at 203 dpi; the text prints as a few black dots
        assertEquals(216 * 203 / 72, rows)
        val dots = (0 until rows).flatMap { r -> job.slice(r * 76 + 2 until r * 76 + 74) }
        // With 609 rows there are 43848 data bytes: at least one must have a dot set, and more
        // than 39463 must be zero.
        assertTrue(dots.any { it != 0.toByte() } && dots.count { it == 0.toByte() } > dots.size * 9 / 10)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun starReceiptReachesThePrinterThroughTheStarTcpPortAsStarGraphics() {
        val port = "TCP:${printer.address}:${printer.rawPort}"
        val driver = driverFor(PrintConfig("Star Micronics TSP143", null, null, null, false, false, null, port, ""),
            "internal|||starmicronics")
        // The id carries width 80, the port name and empty port settings as dotted fields after
        // the family prefix.
        assertEquals("internal|||starmicronics.width:80.portName:$port.portSettings:", driver.id)
        print(driver, "StarMicronics", "")

        // the port's socket closes at the end of the job, and the printer keeps the job once it reads the end
        val until = System.currentTimeMillis() + 10000
        // The job may land after print returns, so this polls for up to ten seconds, sleeping 50
        // ms between checks.
        while (printer.jobs.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        val job = printer.jobs.single().data
        // Star graphics blocks of up to 8 rows, ESC GS S 1 xL xH yL yH 0 and 72 bytes (576 dots) a row, blank
        // rows as dot feeds ESC I n, then ESC d 2: feed to the cutter and cut
        assertEquals(listOf<Byte>(27, 100, 2), job.takeLast(3))
        var at = 0
        var rows = 0
        var fed = 0
        val dots = ArrayList<Byte>()
        // Walks the job up to its 3-byte ending; each step is either a 3-byte dot feed, whose
        // count adds to fed, or a graphics block.
        while (at < job.size - 3) {
            if (job[at] == 27.toByte() && job[at + 1] == 73.toByte()) {
                // The mask reads the count as unsigned, so a feed byte of 200 counts as 200 rather
                // than -56.
                fed += job[at + 2].toInt() and 0xff
                at += 3
                continue
            }
            assertEquals(listOf<Byte>(27, 29, 83, 1, 72, 0), job.slice(at until at + 6))
            // Height is yL + yH * 256; for example, bytes 8 and 0 give 8 rows.
            val height = (job[at + 6].toInt() and 0xff) + (job[at + 7].toInt() and 0xff) * 256
            assertTrue(height in 1..8)
            assertEquals(0.toByte(), job[at + 8])
            // The block's 72 * height data bytes follow the 0; height 8 takes 576 bytes, and the
            // next element starts 585 bytes on.
            dots.addAll(job.slice(at + 9 until at + 9 + 72 * height))
            rows += height
            at += 9 + 72 * height
        }
        // Parsing must stop exactly at the ending, so stray or truncated bytes fail.
        assertEquals(job.size - 3, at)
        // the 80 mm roll's first length, 204 pt at 203 dpi; the text prints as a few rows of black dots, the
        // rest of the receipt is fed
        assertEquals(204 * 203 / 72, rows + fed)
        assertTrue(dots.any { it != 0.toByte() } && fed > rows)
    }
}
