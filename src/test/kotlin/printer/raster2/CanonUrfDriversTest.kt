/*
 * Resolves a driver for a model through the app's print service, prints one text page through a
 * print session to the loopback printer, then parses the bytes it received. driverFor turns a
 * printer config into a RenderSource by polling the main looper until the search callback fires.
 * print creates and dispatches a session, loads its default attributes, and runs the job with
 * "content_area" set to the paper's content area. The end of the job is seen as a null page in the
 * callback. Each test then walks the job's stream, checking its headers, run-length coded lines
 * and trailer, and counting ink.
 */
package printer.raster2

import android.os.Looper
import app.printing.PrintResult
import app.render.PrintConfig
import app.render.RenderSource
import com.torrofen.printhand.App
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Canon BJ raster and CAPT jobs over a raw socket, and a URF job over IPP, picked by the printer's model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanonUrfDriversTest {
    /**
     * The print service on this application object both searches drivers and runs jobs, so every
     * helper goes through it.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * JUnit builds a new instance for each test, so each test gets its own loopback printer; its
     * jobs list holds what the printer received, and close releases it after the test.
     */
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    /**
     * searchPrinters reports through a callback that Robolectric's paused main looper runs only
     * when idled. The loop therefore idles until the callback sets found or 10 s pass. If nothing
     * arrives, found!! throws. The first pair of the result list holds the chosen RenderSource.
     */
    private fun driverFor(config: PrintConfig): RenderSource {
        var found: List<*>? = null
        app.printService.searchPrinters("", config) { found = it }
        val until = System.currentTimeMillis() + 10000
        while (found == null && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        return (found!!.first() as Pair<*, *>).first as RenderSource
    }

    /**
     * Only the model name is set; every other PrintConfig field is null or false, so the name
     * alone selects the driver.
     */
    private fun model(name: String) = PrintConfig(name, null, null, null, false, false, null, null, null)

    /** Prints a text page with the driver's default settings to the printer at [uri] over [protocol]. */
    private fun print(driver: RenderSource, protocol: String, uri: String): PrintResult {
        // The URI set names the printer the job goes to.
        val session = app.printService.createJob(6, setOf(uri), "", "", "Text")
        // The protocol label ("RAW" or "IPP") and the target URI are carried in the session's
        // job-name and user-name fields.
        session.setJobName(protocol)
        session.setUserName(uri)
        session.setMakeAndModel(driver.id, driver.name)
        app.printService.dispatchJob(session) { assertTrue(it.succeeded) }
        var defaults: List<*>? = null
        val loaded = CountDownLatch(1)
        // The callback can come from another thread, so a latch holds the test until the
        // attributes arrive. Only the second element of each attribute pair is kept, and the kept
        // list is passed to executeAsync as the job's defaults.
        session.loadAttributesAsync(app) { list -> defaults = (list as List<Pair<*, *>>).map { it.second }; loaded.countDown() }
        assertTrue(loaded.await(10, TimeUnit.SECONDS))
        // "Printable area" lays the text below the paper's margins, which the session crops
        val text = TextSection("page", "Printed text")
        text.options.first { it.key == "content_area" }.select("content_area_paper_content_area")
        var result: PrintResult? = null
        val done = CountDownLatch(1)
        // The callback runs once per page; a null page marks the end, and its third argument then
        // carries the job's result.
        session.executeAsync(app, "app", text, defaults, 1, false, null,
            PrintSession.createOptionsSnapshot(1, false, 0, false, 0, false, 0)) { page, _, end, _ ->
            if (page == null) { result = end; done.countDown() }
            false
        }
        // The 120 s bound covers rendering and sending; if the bound is exceeded, result stays
        // null and result!! would throw.
        assertTrue(done.await(120, TimeUnit.SECONDS))
        return result!!
    }

    /**
     * The raw socket URI is built from the loopback printer's address and raw port.
     */
    private fun raw() = "socket://${printer.address}:${printer.rawPort}"

    @Test
    fun canonInkjetReachesTheRawPrinterInBjRaster() {
        val driver = driverFor(model("Canon MG2500 series"))
        assertEquals("internal|||generic_bjnp_raster", driver.id)
        val result = print(driver, "RAW", raw())
        assertTrue(result.message, result.succeeded)

        // single() also asserts that exactly one job reached the printer.
        val data = printer.jobs.single().data
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets and indexOf
        // results can index data directly.
        val job = String(data, Charsets.ISO_8859_1)
        assertTrue(job.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\"><ivec:contents><ivec:operation>StartJob</ivec:operation>"))
        assertTrue(job.contains("<vcn:ijoperation>ModeShift</vcn:ijoperation>") && job.contains("BJLSTART\nControlMode=Common\n\nBJLEND\n"))
        // ESC ( d: 600 x 600 dpi (the default "normal" mode), then the print mode and the letter page commands
        val resolution = job.indexOf("\u001b(d\u0004\u0000\u0002\u0058\u0002\u0058")
        assertTrue(resolution > 0)
        // The last XML block is the job trailer; the page data must end exactly one byte before
        // it.
        val endJob = job.lastIndexOf("<?xml")
        assertTrue(job.substring(endJob).contains("<ivec:operation>EndJob</ivec:operation>"))
        // The page: groups of 8 raster lines in 4 planes (cyan and magenta 2 bits a dot, yellow and
        // black 1 bit), each line run-length coded up to its 0x80 end, 600 bytes a line on letter
        var at = resolution + 9 + 24 + 46
        // This is the per-plane ceiling for a decoded line: 2-bit planes get twice the bytes of
        // 1-bit planes.
        val lineBytes = intArrayOf(1200, 1200, 600, 600)
        var blackDots = 0
        // (792 - 30) pt at 600 dpi: 6350 lines, 793 full groups
        repeat(793) {
            for (plane in 0 until 4) repeat(8) {
                var length = 0
                while (true) {
                    // Code 0x80 ends the line. Codes above 0x80 repeat one following byte 257 -
                    // code times, and that byte must be 0 (for example, 0xFE gives 3 blank bytes).
                    // Codes below 0x80 give code + 1 literal bytes (for example, 0x02 gives 3).
                    // Set bits in black literals are counted as dots.
                    val code = data[at++].toInt() and 0xFF
                    if (code == 0x80) break
                    if (code > 0x80) { assertEquals(0, data[at++].toInt()); length += 257 - code }
                    else { if (plane == 3) blackDots += (0..code).sumOf { Integer.bitCount(data[at + it].toInt() and 0xFF) }; at += code + 1; length += code + 1 }
                }
                // A line can end early at 0x80, so only an upper bound on its length is checked.
                assertTrue(length <= lineBytes[plane])
            }
        }
        // More than 100 black dots shows that the text actually reached the black plane.
        assertTrue(blackDots > 100)
        // the form feed ends the page
        assertEquals(0x0C, data[at].toInt())
        // The form feed must sit immediately before the trailer, with nothing in between.
        assertEquals(endJob, at + 1)
    }

    @Test
    fun canonLaserReachesTheRawPrinterInCapt() {
        val driver = driverFor(model("Canon LBP6030"))
        assertEquals("internal|||generic_bjnp_ufrdpi400_nonduplex_capt", driver.id)
        val result = print(driver, "RAW", raw())
        assertTrue(result.message, result.succeeded)

        // Little-endian order makes getShort and getInt read the header fields as the job stores
        // them.
        val data = ByteBuffer.wrap(printer.jobs.single().data).order(ByteOrder.LITTLE_ENDIAN)
        // the job header (128 bytes) with the letter paper code and id
        assertEquals(2, data.get(0).toInt())
        assertEquals(128, data.get(2).toInt() and 0xFF)
        assertEquals(1, data.get(4).toInt())
        // Bytes 8 to 19 hold six UTF-16LE chars.
        assertEquals("letter", String(data.array(), 8, 12, Charsets.UTF_16LE))
        // the page header: margins (14 pt at 600 x 400 dpi), 608 bytes a line, the printable
        // lines and the paper in dots
        assertEquals(0xD0A0, data.getShort(128).toInt() and 0xFFFF)
        assertEquals(72, data.get(130).toInt())
        // 14 pt at 600 dpi is 14 * 600 / 72 = 116 dots; at 400 dpi it is 77 lines.
        assertEquals(116, data.getShort(128 + 26).toInt())
        assertEquals(77, data.getShort(128 + 28).toInt())
        assertEquals(608, data.getShort(128 + 30).toInt())
        // Letter height at 400 dpi is 792 * 400 / 72 = 4400 lines; taking 77 lines for each margin
        // leaves 4246.
        val lines = 792 * 400 / 72 - 77 - 14 * 400 / 72
        assertEquals(lines, data.getShort(128 + 32).toInt())
        // 612 pt * 600 / 72 = 5100 dots across; 792 * 400 / 72 = 4400 lines down.
        assertEquals(5100, data.getShort(128 + 34).toInt())
        assertEquals(4400, data.getShort(128 + 36).toInt())
        // the bands of up to 128 compressed lines, to the end of the job
        var at = 200
        var rows = 0
        val sizes = ArrayList<Int>()
        while (at < data.limit()) {
            // Each band starts with a marker, then its row count, then its total size as an int at
            // +4, and that size moves at to the next band.
            assertEquals(0x8200, data.getShort(at).toInt() and 0xFFFF)
            val bandRows = data.getShort(at + 2).toInt()
            assertTrue(bandRows in 1..128)
            rows += bandRows
            // Only full 128-row bands are collected, so the size comparison below sets like
            // against like.
            if (bandRows == 128) sizes.add(data.getInt(at + 4))
            at += data.getInt(at + 4)
        }
        // The band sizes must add up to exactly the end of the buffer.
        assertEquals(data.limit(), at)
        assertEquals(lines, rows)
        // the text makes some full bands larger than the blank ones
        assertTrue(sizes.max() > sizes.min())

        // the UFR II keys have no encoder: the job ends before anything is sent
        val ufr = driverFor(model("Canon MF4400"))
        assertEquals("internal|||generic_bjnp_ufr", ufr.id)
        val failed = print(ufr, "RAW", raw())
        assertFalse(failed.succeeded)
        assertTrue(failed.message, failed.message.contains("UFR II"))
        assertEquals(1, printer.jobs.size)
    }

    @Test
    fun airPrintPrinterReachesTheIppPrinterInUrf() {
        // The sixth argument is true and a keyword string is given; the resulting driver id
        // carries that string after its last "|||", and its name is the model.
        val driver = driverFor(PrintConfig("Xerox Phaser 3020", null, null, null, false, true, "W8,SRGB24,RS300", null, null))
        assertEquals("internal|||generic_urf|||W8,SRGB24,RS300" to "Xerox Phaser 3020", driver.id to driver.name)
        // The IPP target uses the loopback printer's IPP port and path.
        val result = print(driver, "IPP", "ipp://${printer.address}:${printer.ippPort}/ipp/printer")
        assertTrue(result.message, result.succeeded)

        val job = printer.jobs.single()
        assertEquals("IPP", job.protocol)
        // The control text holds the job's attributes one per line, and it is passed as the
        // assertion message so a failure shows it.
        assertTrue(job.control, job.control.contains("document-format=image/urf\n"))
        assertFalse(job.control.contains("print-color-mode"))
        // the default page (595 x 842 pt, no margins) at 300 dpi in colour: lines of 3-byte pixels,
        // each a repeat count, then runs (0-127: one pixel n+1 times, 129-255: 257-n pixels, 128:
        // white to the end of the line)
        val data = job.data
        var at = 0
        var lines = 0
        var dark = 0
        // The page is 842 * 300 / 72 = 3508 lines. Each group starts with a byte n that stands for
        // n + 1 identical lines, so lines advances by n + 1.
        while (lines < 842 * 300 / 72) {
            lines += (data[at++].toInt() and 0xFF) + 1
            var x = 0
            // A line is 595 * 300 / 72 = 2479 pixels wide.
            while (x < 595 * 300 / 72) {
                val code = data[at++].toInt() and 0xFF
                when {
                    // 0x80 fills the rest of the line with white, so x jumps straight to the
                    // width.
                    code == 0x80 -> x = 595 * 300 / 72
                    // One 3-byte pixel repeats code + 1 times (code 4 gives 5 pixels from 3
                    // bytes). A pixel whose first byte is below 0x80 counts as dark. The else
                    // branch reads 257 - code literal pixels, so 0xFD gives 4 pixels from 12
                    // bytes.
                    code < 0x80 -> { if ((data[at].toInt() and 0xFF) < 0x80) dark += code + 1; at += 3; x += code + 1 }
                    else -> { for (p in 0 until 257 - code) if ((data[at + 3 * p].toInt() and 0xFF) < 0x80) dark++; at += 3 * (257 - code); x += 257 - code }
                }
            }
            // Runs must land exactly on the line width; a run that overshoots the width fails
            // here.
            assertEquals(595 * 300 / 72, x)
        }
        // The repeat counts must add up exactly to the page height.
        assertEquals(842 * 300 / 72, lines)
        assertTrue(dark > 20)
        // a direct connection gets the closing escape
        assertEquals(listOf<Byte>(0x1B), data.drop(at))
    }
}
