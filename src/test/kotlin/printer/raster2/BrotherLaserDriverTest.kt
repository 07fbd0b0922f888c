/*
 * Selects the driver DriverRegistry ranks first for a laser model name and checks its output for
 * one tiny page. The test renders a 16 x 3 bitmap whose first row has a white right half while
 * everything else is black. It then looks in the PJL/PCL stream for the row-difference coding of
 * those rows and for the PJL wrapper.
 */
package printer.raster2

import android.graphics.Bitmap
import android.graphics.Color
import app.printing.ErrorCallback
import app.render.DriverRegistry
import app.render.PrintConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class BrotherLaserDriverTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun brotherLaserPageIsSentAsLinesCodedAgainstTheLineAbove() {
        val found = DriverRegistry.findDriverHandles(context, null, null,
            PrintConfig("Brother HL-L2340D Series", null, null, null, false, false, null, null, null))
        assertEquals("internal|||generic_brlaser", found[0].first.id)
        val source = DriverRegistry.selectDriver(found[0].first.id, found[0].first.name)!!
        // The driver's default choices, taken from the second element of each pair.
        val defaults = (source.loadPages(context) as List<Pair<*, *>>).map { it.second }
        val out = ByteArrayOutputStream()
        // Paper height 144 with a single page.
        source.renderPages(context, ErrorCallback { _, _ -> }, defaults, 144, 1, 1, false, false, true, null) { _, job ->
            job.process(null, out) { pages ->
                pages.process(0, true) { stripes ->
                    // 16 dots wide: the left half black, then two all-black lines
                    val bitmap = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.BLACK)
                    // Eight white pixels written at x 8 of row 0 with a stride of 8 whiten the
                    // right half of the first row only.
                    bitmap.setPixels(IntArray(8) { Color.WHITE }, 0, 8, 8, 0, 8, 1)
                    stripes.accept(0, bitmap)
                }
            }
        }
        val data = out.toString("ISO-8859-1")
        // Resolution 600 and paper A4 come from the driver's defaults.
        assertTrue(data.startsWith("\u001b%-12345X@PJL\n@PJL SET RESOLUTION = 600\n"))
        assertTrue(data.contains("@PJL SET PAPER = A4\n"))
        // one edit (at 0, 1 byte FF), one edit (1 byte further on, FF), then a repeat of the line above
        assertTrue(data.contains("\u001b*b1030m\u001b*b7w\u0001\u0000\u00ff\u0001\u0008\u00ff\u00ff\u000c"))
        // The job closes with the PJL end-of-job command followed by a final universal exit.
        assertTrue(data.endsWith("@PJL EOJ\n\u001b%-12345X"))
    }
}
