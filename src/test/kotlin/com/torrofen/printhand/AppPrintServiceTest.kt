/*
 * Drives AppPrintService through its AIDL binder as the print spooler would, with a dynamic-proxy
 * client that records published printers and job states. Printers are first set up through the
 * app's own print service. Discovery and state tracking then publish them with capabilities, and
 * queued jobs report their states back. The file-printer tests also feed a two-page PDF through
 * the job data pipe and capture the PDF written to a content Uri. Meanwhile the main looper is
 * idled in a loop while the printers' threads work.
 */
package com.torrofen.printhand

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ParceledListSlice
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import app.render.DriverRegistry
import com.hammermill.premium.R
import com.torrofen.printhand.ui.ActivityPrinter
import connection.Connection
import connection.SocketConnection
import java.io.ByteArrayOutputStream
import java.lang.reflect.InaccessibleObjectException
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import print.session.ShadowPdfDocument
import printer.raster2.GenericFilePrinter
import socket.SocketExchange

/**
 * PipeEnd is registered here so that every ParcelFileDescriptor close in these tests goes through
 * it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.Page::class, ShadowPdfDocument::class,
    AppPrintServiceTest.PipeEnd::class])
class AppPrintServiceTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Printers are added here each time the service publishes them, so one printer can appear more
     * than once, first without capabilities.
     */
    private val published = mutableListOf<PrinterInfo>()
    /**
     * Each entry holds the state and the error message the service set for a job, in call order.
     */
    private val jobStates = mutableListOf<Pair<Any?, Any?>>()

    /** Closing a ParcelFileDescriptor ends in Robolectric's FileDescriptor interceptor, which needs java.io opened to it
     *  (JDK 17 does not): the descriptor's file is closed, the rest of the close is skipped. */
    @Implements(ParcelFileDescriptor::class)
    class PipeEnd : ShadowParcelFileDescriptor() {
        @Implementation override fun close() = try { super.close() } catch (_: InaccessibleObjectException) {}
    }

    /** An AIDL interface answered in the test: calls are handed to [call]; boolean calls answer true. */
    private inline fun <reified T> proxy(crossinline call: (String, Array<Any?>) -> Unit): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
            call(m.name, args ?: emptyArray())
            // A primitive boolean return cannot be null, so those methods answer true. A proxied
            // method returning any other primitive type would throw on the null.
            if (m.returnType == java.lang.Boolean.TYPE) true else null
        } as T

    /** A network printer set up in the app with its driver, as the printer screen leaves it. */
    private fun addPrinter(name: String, driverId: String, model: String) {
        val session = app.printService.createJob(0, setOf(name), name, "127.0.0.1", model)
        // The session gets an empty settings map, one socket connection to port 9100 on loopback
        // with a 5000 ms timeout, and the driver chosen by id for this model.
        session.initialize(HashMap<Any, Any>(), listOf(SocketConnection("127.0.0.1",
            SocketExchange.CommunicateInfo(9100), Connection.TimeoutProvider { 5000 })),
            DriverRegistry.selectDriver(driverId, model)!!)
        app.printService.setDefaultPrinter(session)
    }

    /** Binds the service the manifest declares for the print system, as the print spooler does, with a client
     *  that records the job states and the printers published. */
    private fun bind(): IPrintService {
        val intent = Intent(PrintService.SERVICE_INTERFACE).setPackage(app.packageName)
        // single() fails unless exactly one service answers the print-service intent.
        val info = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(AppPrintService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_PRINT_SERVICE, info.permission)
        val service = IPrintService.Stub.asInterface(
            Robolectric.buildService(AppPrintService::class.java, intent).create().get().onBind(intent))
        service.setClient(proxy<IPrintServiceClient> { name, args ->
            if (name == "setPrintJobState") jobStates += args[1] to args[2]
            if (name == "onPrintersAdded") published += (args[0] as ParceledListSlice<PrinterInfo>).list
            // The job data is two PDF pages written into the pipe. Closing the stream closes the
            // write end, so the service can read to the end of the data.
            if (name == "writePrintJobData") ParcelFileDescriptor.AutoCloseOutputStream(args[0] as ParcelFileDescriptor).use { it.write(twoPages()) }
        })
        return service
    }

    /** Runs the main looper until [done], while the printers' own threads work. */
    private fun settle(done: () -> Boolean) {
        // The loop runs at most 250 rounds of 20 ms, about five seconds. Running out returns
        // quietly and leaves the failure to the assertions that follow.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun discoveryPublishesThePrintersSetUpInTheAppWithTheirCapabilities() {
        addPrinter("Office Canon", "internal|||generic_bjnp_jpeg", "Canon PIXMA MG3600")
        addPrinter("Hall Brother", "internal|||generic_brlaser", "Brother HL-L2340D Series")
        val service = bind()
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(ArrayList())
        settle { published.size == 2 }
        assertEquals(setOf("Office Canon", "Hall Brother"), published.map { it.id.localId }.toSet())
        // The loop iterates over a copy because the client keeps appending to published as
        // printers are republished.
        published.toList().forEach { service.startPrinterStateTracking(it.id) }
        // Tracking republishes each printer with capabilities, so two entries with capabilities
        // mean both printers were tracked.
        settle { published.count { it.capabilities != null } == 2 }

        val caps = published.filter { it.capabilities != null }.associate { it.id.localId to it.capabilities!! }
        val canon = caps.getValue("Office Canon")
        // The media, resolution, colour and duplex choices differ with the driver each printer was
        // set up with.
        assertEquals(listOf("photo4x6", "l", "5x7in", "letter", "a4"), canon.mediaSizes.map { it.id })
        assertEquals("a4", canon.defaults.mediaSize.id)
        assertEquals(listOf("normal", "normal.gray", "photo"), canon.resolutions.map { it.id })
        assertEquals(PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME, canon.colorModes)
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE or PrintAttributes.DUPLEX_MODE_LONG_EDGE, canon.duplexModes)
        val brother = caps.getValue("Hall Brother")
        assertEquals(listOf("a4", "letter", "legal", "a5", "b5"), brother.mediaSizes.map { it.id })
        assertEquals(listOf("normal", "draft"), brother.resolutions.map { it.id })
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE, brother.duplexModes)
    }

    @Test
    fun jobToANetworkPrinterIsBlockedWhileUnpaid() {
        addPrinter("Office Canon", "internal|||generic_bjnp_jpeg", "Canon PIXMA MG3600")
        val service = bind()
        service.onPrintJobQueued(PrintJobInfo().apply {
            id = PrintJobId()
            state = PrintJobInfo.STATE_QUEUED
            printerId = PrinterId(ComponentName(app, AppPrintService::class.java), "Office Canon")
        })
        // Two states are expected: the job starts, then blocks with the app's unpaid message.
        settle { jobStates.size == 2 }
        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null,
            PrintJobInfo.STATE_BLOCKED to app.getString(R.string.jobBlocked)), jobStates)
    }

    /**
     * The document has two pages of 612 by 792 points, numbered 0 and 1.
     */
    private fun twoPages() = ByteArrayOutputStream().also { out ->
        PdfDocument().run { repeat(2) { finishPage(startPage(PdfDocument.PageInfo.Builder(612, 792, it).create())) }; writeTo(out); close() }
    }.toByteArray()

    /** Adds the print-to-file printer as the printer screen does; the spooler tracks it and queues a job of [twoPages]
     *  with its default attributes, to the file the user picked in the options screen, and [cancel]s it at once. */
    private fun queueToFile(cancel: Boolean = false): ByteArrayOutputStream {
        app.engineSettings.pdfRenderer = "System" // k2render and pdfium are native libraries the tests lack
        val session = app.printService.createJob(11, setOf("printer_pdf"), "", "", "")
        ActivityPrinter.setupFilePrinter(session, DriverRegistry.wrapDriverPack(GenericFilePrinter.GenericFileService()).createDriverGroup("", ""))
        app.printService.setDefaultPrinter(session)
        val service = bind()
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(ArrayList())
        settle { published.isNotEmpty() }
        // The first entry is the file printer. Tracking it republishes it with capabilities, which
        // then sit on the last entry.
        service.startPrinterStateTracking(published[0].id)
        settle { published.last().capabilities != null }
        val job = PrintJobInfo().apply {
            id = PrintJobId()
            state = PrintJobInfo.STATE_QUEUED
            printerId = published[0].id
            copies = 1
            // These are the defaults the printer published, which the MediaBox check finds to be
            // 4x6in paper.
            attributes = published.last().capabilities!!.defaults
            documentInfo = PrintDocumentInfo.Builder("two.pdf").setPageCount(2).build()
        }
        val file = Uri.parse("content://com.android.externalstorage.documents/document/job.pdf")
        // The output Uri is stored under the job id before the job is queued, so it is in place
        // when the service looks it up.
        AppPrintService.jobSettings[job.id] = file
        val written = ByteArrayOutputStream()
        // Anything the service writes to that content Uri collects in written.
        shadowOf(app.contentResolver).registerOutputStream(file, written)
        service.onPrintJobQueued(job)
        // The job is cancelled before the main looper is idled again.
        if (cancel) service.requestCancelPrintJob(job)
        // The wait ends only when the file ends with its end-of-file marker, so even a cancelled
        // job must leave a complete PDF.
        settle { written.toString("ISO-8859-1").endsWith("%%EOF\n") }
        check(written.size() > 0) { "no file written" }
        return written
    }

    /**
     * The trailing " /" matches page objects but not the page tree, whose type is /Pages.
     */
    private fun ByteArrayOutputStream.pages() = Regex("/Type /Page /").findAll(toString("ISO-8859-1")).count()

    @Test
    fun pdfJobToTheFilePrinterIsPrintedWhileUnpaidAndCompleted() {
        val written = queueToFile()
        settle { jobStates.size == 2 }
        assertEquals(2, written.pages())
        // Each page has the paper's size in points (the default paper, 4x6in), whatever the resolution it is drawn at.
        assertEquals(List(2) { "0 0 288 432" }, Regex("/MediaBox \\[([^]]*)]").findAll(written.toString("ISO-8859-1")).map { it.groupValues[1] }.toList())
        // The job completes even though no purchase was made, unlike the network printer job
        // above.
        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null, PrintJobInfo.STATE_COMPLETED to null), jobStates)
    }

    @Test
    fun cancelledJobEndsCancelled() {
        val written = queueToFile(cancel = true)
        // The file is complete but holds no pages, and the job is reported cancelled, not
        // completed.
        assertEquals(0, written.pages())
        assertEquals(listOf(PrintJobInfo.STATE_STARTED to null, PrintJobInfo.STATE_CANCELED to null), jobStates)
    }
}
