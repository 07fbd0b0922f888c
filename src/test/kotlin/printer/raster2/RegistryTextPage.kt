/*
 * Sends one text page through the app's printer search and print session to a loopback printer,
 * and returns the bytes that printer received. The search answers on the main looper, so the
 * helper idles the Robolectric main looper until the answer comes. The attribute load and the
 * print run report through latches instead. The calls go in this order: search, create and
 * dispatch the job, load its attributes, then execute.
 */
package printer.raster2

import android.os.Looper
import app.printing.PrintResult
import app.render.PrintConfig
import app.render.RenderSource
import com.torrofen.printhand.App
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import options.MediaCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import print.layout.TextSection
import print.session.PrintSession
import standin.printer.LoopbackPrinter

/**
 * Prints a text page through the program's own print path (the registry picks the driver for the model, PrintSession
 * renders it) to [printer]'s raw port, on the paper named [paper], else the driver's default; returns the job's bytes.
 */
fun printTextPage(app: App, printer: LoopbackPrinter, model: String, driverId: String, paper: String? = null, content: String = "page"): ByteArray {
    var found: List<*>? = null
    app.printService.searchPrinters("", PrintConfig(model, null, null, null, false, false, null, null, null)) { found = it }
    val until = System.currentTimeMillis() + 10000
    // The search result only arrives while the main looper is idled, so this polls for up to ten
    // seconds; if nothing arrives, found!! below throws.
    while (found == null && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
    val driver = (found!!.first() as Pair<*, *>).first as RenderSource
    assertEquals(driverId, driver.id)

    val uri = "socket://${printer.address}:${printer.rawPort}"
    val session = app.printService.createJob(6, setOf(uri), "", "", "Printer")
    session.setJobName("RAW")
    session.setUserName(uri)
    session.setMakeAndModel(driver.id, driver.name)
    app.printService.dispatchJob(session) { assertTrue(it.succeeded) }
    var options: List<Pair<List<*>, *>>? = null
    val loaded = CountDownLatch(1)
    session.loadAttributesAsync(app) { list -> options = list as List<Pair<List<*>, *>>; loaded.countDown() }
    assertTrue(loaded.await(10, TimeUnit.SECONDS))
    // For each option, the value taken is the paper size whose name equals paper; options with no
    // such value, or a null paper, keep their selected value.
    val chosen = options!!.map { (values, selected) ->
        values.firstOrNull { paper != null && (it as? MediaCapabilities.PaperSize)?.name == paper } ?: selected
    }
    val text = TextSection(content, "text")
    text.options.first { it.key == "content_area" }.select("content_area_paper_content_area")
    var result: PrintResult? = null
    val done = CountDownLatch(1)
    session.executeAsync(app, "app", text, chosen, 1, false, null,
        PrintSession.createOptionsSnapshot(1, false, 0, false, 0, false, 0)) { page, _, end, _ ->
        if (page == null) { result = end; done.countDown() }
        false
    }
    assertTrue(done.await(120, TimeUnit.SECONDS))
    assertTrue(result!!.message, result!!.succeeded)
    // single() throws unless the printer received exactly one job.
    return printer.jobs.single().data
}
