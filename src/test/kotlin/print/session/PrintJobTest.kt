/*
 * Runs whole print jobs through App.printService and checks what reaches a LoopbackPrinter or a
 * content URI. A printer is set up with createJob and dispatchJob, using the driver found by
 * searching for a model name. print then loads the session's default attributes, swaps in A5 and
 * draft where they are offered, executes with two collated copies and waits for the final
 * callback. Tests cover RAW, LPD and IPP delivery of the same PCL job, printing to a PDF file
 * through ShadowPdfDocument, and a refused connection.
 */
package print.session

import android.net.Uri
import android.os.Looper
import app.printing.PrintResult
import app.render.PrintConfig
import app.render.RenderSource
import com.torrofen.printhand.App
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import print.layout.TextSection
import standin.printer.LoopbackPrinter

@RunWith(RobolectricTestRunner::class)
class PrintJobTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    /** The driver the registry ranks first for [model], as the printer picker asks App.printService. */
    private fun driverFor(model: String): RenderSource {
        var found: List<*>? = null
        // The loop below idles the main looper until the callback sets found or 10 seconds pass;
        // if nothing arrives, found!! fails.
        app.printService.searchPrinters("", PrintConfig(model, null, null, null, false, false, null, null, null)) { found = it }
        val until = System.currentTimeMillis() + 10000
        while (found == null && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        // Each entry is a pair whose first element is the RenderSource.
        return (found!!.first() as Pair<*, *>).first as RenderSource
    }

    /** Prints [document], two copies collated, with the driver's defaults (A5, draft where offered). */
    private fun print(session: PrintSession, document: TextSection, extra: Any? = null): PrintResult {
        var defaults: List<*>? = null
        val loaded = CountDownLatch(1)
        // Keeps only the selected value from each attribute pair.
        session.loadAttributesAsync(app) { list -> defaults = (list as List<Pair<*, *>>).map { it.second }; loaded.countDown() }
        // A timeout here is not asserted; defaults!! fails below instead.
        loaded.await(10, TimeUnit.SECONDS)
        // Flattens every attribute's list of choices into one list to pick replacements from.
        val choices = (session.getPrinterInfo().loadPages(app) as List<Pair<List<*>, *>>).flatMap { it.first }
        // Each default is replaced by the first matching choice of its own kind, a paper 420 wide
        // or the resolution named draft, and otherwise kept as it is.
        val settings = defaults!!.map { d ->
            choices.firstOrNull { d is PaperSize && it is PaperSize && it.width == 420 }
                ?: choices.firstOrNull { d is Resolution && it is Resolution && it.name == "draft" } ?: d
        }
        var result: PrintResult? = null
        val done = CountDownLatch(1)
        // Two copies, collated; extra is passed through to the session, and the file test uses it
        // for the target URI.
        session.executeAsync(app, "app", document, settings, 2, true, extra,
            PrintSession.createOptionsSnapshot(2, true, 0, false, 0, false, 0)) { page, _, end, _ ->
            if (page == null) { result = end; done.countDown() }
            false
        }
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return result!!
    }

    /** Two pages of text on A5. */
    private fun twoPages() = TextSection(List(70) { "line $it" }.joinToString("\n"), "text")

    /** A printer the user set up by protocol and address (connection type 6), with the driver for its model. */
    private fun manualPrinter(protocol: String, uri: String): PrintSession {
        val driver = driverFor("Brother DCP-7065DN")
        // Connection type 6 with the URI as the address; the protocol is passed through setJobName
        // and the URI through setUserName.
        val session = app.printService.createJob(6, setOf(uri), "", "", "Office")
        session.setJobName(protocol)
        session.setUserName(uri)
        session.setMakeAndModel(driver.id, driver.name)
        // The dispatch callback fails the test if setting up the printer does not succeed.
        app.printService.dispatchJob(session) { assertTrue(it.succeeded) }
        return session
    }

    /** The Brother laser language: PJL into PCL, one form feed per page, four pages (2 pages x 2 copies). */
    private fun assertTwoCopiesOfTwoPagesInPcl(data: ByteArray) {
        val job = String(data, Charsets.ISO_8859_1)
        assertTrue(job.startsWith("\u001b%-12345X@PJL\n"))
        assertTrue(job.contains("@PJL SET PAPER = A5\n@PJL ENTER LANGUAGE = PCL\n"))
        // Form feeds end pages: 2 pages times 2 copies gives 4.
        assertEquals(4, job.count { it == '\u000c' })
        assertTrue(job.endsWith("\u001b%-12345X@PJL EOJ\n\u001b%-12345X"))
    }

    @Test
    fun jobReachesTheNetworkPrinterOverRawLpdAndIpp() {
        for ((protocol, uri) in listOf("RAW" to "socket://${printer.address}:${printer.rawPort}",
                "LPD" to "lpd://${printer.address}:${printer.lpdPort}/lp",
                "IPP" to "ipp://${printer.address}:${printer.ippPort}/${printer.ippPath}")) {
            // Each pass prints the same job, and the result's message is shown if it fails.
            print(manualPrinter(protocol, uri), twoPages()).let { assertTrue(it.message, it.succeeded) }
            val job = printer.jobs.last()
            assertEquals(protocol, job.protocol)
            assertTwoCopiesOfTwoPagesInPcl(job.data)
        }
        // Exactly one job per protocol, none repeated or lost.
        assertEquals(3, printer.jobs.size)
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun printToFileWritesAPdf() {
        // Connection type 11, addressed as the file target.
        val session = app.printService.createJob(11, setOf("file"), "", "", "File")
        app.printService.dispatchJob(session) { assertTrue(it.succeeded) }
        // the document the user picked in the system's file picker
        val file = Uri.parse("content://com.android.externalstorage.documents/document/job.pdf")
        val written = ByteArrayOutputStream()
        // Robolectric's content resolver shadow sends anything written to this URI into the byte
        // stream.
        shadowOf(app.contentResolver).registerOutputStream(file, written)
        // the file printer offers no A5: its default 4x6 in, at draft 150 dpi
        val result = print(session, TextSection("two\n".repeat(50), "text"), file)
        assertTrue(result.message, result.succeeded)
        val pdf = written.toString("ISO-8859-1")
        assertTrue(pdf.startsWith("%PDF"))
        // a file holds the document once, whatever the copies; each page 4x6 in, in points
        assertEquals(2, Regex("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 288 432]").findAll(pdf).count())
    }

    @Test
    fun printerThatRefusesTheConnectionFailsTheJob() {
        // The port is closed as soon as it is found, so connecting to it is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val result = print(manualPrinter("RAW", "socket://${printer.address}:$port"), twoPages())
        // the code sorts errors by message: the JVM's "Connection refused" lacks Android's "failed to connect"
        assertTrue(result.failed)
        // The result carries the exception's text unchanged.
        assertEquals("Connection refused", result.message)
    }
}
