package app.render

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import app.printing.ErrorCallback
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import render.DriverType

@RunWith(RobolectricTestRunner::class)
class DriverRegistryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val noErrors = ErrorCallback { _, _ -> }

    private fun config(model: String) = PrintConfig(model, null, null, null, false, false, null, null, null)

    @Test
    fun picksTheDriverForThePrinterModel() {
        val found = DriverRegistry.findDriverHandles(context, null, null, config("Zebra ZQ520"))
        assertEquals("Zebra ZQ520", found[0].first.name)
        assertEquals("internal|||generic_zebra", found[0].first.id)
        assertEquals(DriverType.NORMAL, found[0].second)
        assertEquals(DriverType.GENERIC, found.last().second)
        assertTrue(DriverRegistry.findDriverHandles(context, null, null, config("Acme 1")).isEmpty())
        // a monochrome iR: the 'c' of "canon" does not make it a colour model
        assertEquals("internal|||generic_bjnp_ufrjpeg",
            DriverRegistry.findDriverHandles(context, null, null, config("Canon iR 2520"))[0].first.id)
        // the generic G series inkjet is for G models, not for any Canon name holding a 'g'
        val genericG = "Generic Canon Inject (G series)"
        assertTrue(DriverRegistry.findDriverHandles(context, null, null, config("Canon G4511")).any { it.first.name == genericG })
        assertTrue(DriverRegistry.findDriverHandles(context, null, null, config("Canon imageRUNNER 2520")).none { it.first.name == genericG })
    }

    /** Renders [pages] white pages with a black top half through the driver [id] and returns its bytes. */
    private fun render(id: String, pages: Int): String {
        val source = DriverRegistry.selectDriver(id, "test")!!
        val defaults = (source.loadPages(context) as List<Pair<*, *>>).map { it.second }
        val out = ByteArrayOutputStream()
        source.renderPages(context, noErrors, defaults, 144, pages, 1, false, false, true, null) { _, job ->
            job.process(null, out) { pageProcessor ->
                for (page in 0 until pages) {
                    pageProcessor.process(page, page == pages - 1) { stripes ->
                        val bitmap = Bitmap.createBitmap(812, 406, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        bitmap.setPixels(IntArray(812 * 203) { Color.BLACK }, 0, 812, 0, 0, 812, 203)
                        stripes.accept(0, bitmap)
                    }
                }
            }
        }
        return out.toString("ISO-8859-1")
    }

    @Test
    fun zplDriverWritesOneLabelFormatPerPage() {
        val zpl = render("internal|||generic_zebra_zpl", 2)
        assertTrue(zpl.startsWith("\u0010CT~~CD,~CC^~CT~\r\n"))
        // 812 dots = 102 bytes per row (at most 104), 406 rows
        assertEquals(2, Regex("~DG000\\.GRF,\\d+,104,\r\n").findAll(zpl).count())
        assertEquals(2, Regex("\\^XA\r\n\\^MNW\r\n\\^LL\\d+\r\n\\^PW\\d+\r\n").findAll(zpl).count())
        assertEquals(2, Regex("\\^XG000\\.GRF,1,1\\^FS").findAll(zpl).count())
        assertTrue(zpl.endsWith("^XZ\r\n"))
        // the graphic's byte count covers the rows padded up to the label length (^LL) too
        val labelLength = Regex("\\^LL(\\d+)").find(zpl)!!.groupValues[1].toInt()
        assertEquals(104 * labelLength, Regex("~DG000\\.GRF,(\\d+),").find(zpl)!!.groupValues[1].toInt())
        // the black half of the page is sent as set dots
        assertTrue(zpl.substringAfter("~DG").substringBefore("^XA").contains('F'))
    }
}
