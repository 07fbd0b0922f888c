package printer.raster2

import com.torrofen.printhand.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.printer.LoopbackPrinter

/** The OKI 9-pin and Rego receipt families: a text page each, as the loopback printer receives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OkiRegoDriversTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    @Test
    fun okiPageArrivesAsNinePinLines() {
        // A4 with a top margin wider than the left one
        val job = printTextPage(app, printer, "OKI ML 320", "internal|||generic_oki9pin")
        // lines of dots (ESC density, length, dots, CR), each followed by a feed (ESC J n); the page ends in a form feed
        assertTrue(job.toList().windowed(2).any { it == listOf<Byte>(0x1b, 0x4a) })
        assertEquals(0x0c.toByte(), job.last())
    }

    @Test
    fun regoSkipOfMoreThan255BlankRowsIsFedIn255LineSteps() {
        val job = printTextPage(app, printer, "RG-MLP80A", "internal|||rego", "custom_roll_2in", "top" + "\n".repeat(30) + "end")
        // each inked row: ESC $ n (offset), then feeds of 255 lines while the skip is longer, then 0x15 skip 0x16 length and its bytes
        var at = 0
        var rows = 0
        var longFeeds = 0
        while (job[at] == 0x1b.toByte()) {
            assertEquals(0x24.toByte(), job[at + 1])
            at += 3
            while (job[at] == 0x15.toByte() && job[at + 2] == 0x15.toByte()) {
                assertEquals(0xff.toByte(), job[at + 1])
                longFeeds++
                at += 2
            }
            assertEquals(0x15.toByte(), job[at])
            assertEquals(0x16.toByte(), job[at + 2])
            at += 4 + (job[at + 3].toInt() and 0xff)
            rows++
        }
        assertTrue(job.copyOfRange(at, job.size).all { it == 0.toByte() })
        assertTrue(rows > 0)
        assertTrue(longFeeds > 0)
    }
}
