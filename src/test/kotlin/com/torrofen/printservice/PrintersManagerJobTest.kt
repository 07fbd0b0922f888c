/*
 * Runs a label job through PrintersManager against a loopback printer. selectZebra builds a
 * printer record with one transport, lets the manager pick and install a driver asynchronously,
 * and returns readyPrinter. print then sends one rendered page through that driver. Both steps
 * report through callbacks, so each step waits on a latch before reading the result. Jobs are
 * checked by their raw bytes over RAW and LPD, and a closed loopback checks the error result.
 */
package com.torrofen.printservice

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.Rect
import com.torrofen.intentapi.Result
import com.torrofen.intentapi.ResultType
import com.torrofen.printservice.core.Printer
import com.torrofen.printservice.core.transporttype.TransportType
import com.torrofen.printservice.core.transporttype.TransportTypeLPD
import com.torrofen.printservice.core.transporttype.TransportTypeRAW
import com.torrofen.printservice.util.User
import java.util.Vector
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import logging.ErrorLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.printer.LoopbackPrinter

/** A job through the older engine: PrintersManager picks the driver for the printer's model, the driver sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintersManagerJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val loopback = LoopbackPrinter()
    /**
     * Errors are dropped; the tests judge only the Result.
     */
    private val manager = PrintersManager(context, object : ErrorLogger {
        override fun onError(t: Throwable) {}
        override fun onError(t: Throwable, tag: String) {}
    }, null)

    @After
    fun close() = loopback.close()

    /** A 3x4 in label page (points) with a black bar across its middle. */
    private val page = object : PageRenderer() {
        // The page is offered only as a picture. The fragment path throws, so a driver that asked
        // for fragments would fail the job.
        override fun renderFragment(clip: Rect): Bitmap = throw UnsupportedOperationException()
        // 216 x 288 points is 3 x 4 in at 72 points an inch; the black bar covers y 130 to 160.
        override fun renderPicture(): Picture = Picture().apply {
            beginRecording(216, 288).apply {
                drawColor(Color.WHITE)
                drawRect(20f, 130f, 196f, 160f, Paint().apply { color = Color.BLACK })
            }
            endRecording()
        }
    }

    private fun selectZebra(transport: TransportType): PrinterBase {
        // The transport's id goes into the id list, and the transport is made current by its name.
        val printer = Printer(6).apply {
            title = "Zebra ZP 450"
            model = "Zebra ZP 450"
            owner = User()
            id.add(transport.id)
            addTransportType(transport)
            setCurrentTransportTypeName(transport.name)
        }
        val done = CountDownLatch(1)
        var result: Result? = null
        // onFinish may arrive on another thread, so the latch orders the later read of result.
        manager.selectPrinter(printer, false, object : DriverInstallListener {
            override fun onStart() {}
            override fun onProgress(progress: Int) {}
            override fun onFinish(r: Result) { result = r; done.countDown() }
        })
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertEquals(Result.OK, result)
        // The manager sets readyPrinter once selection succeeds.
        return manager.readyPrinter!!
    }

    private fun print(printer: PrinterBase): Result {
        val done = CountDownLatch(1)
        var result: Result? = null
        // One page and one copy; finish reports the job result.
        printer.print("label", Vector(listOf(page)), 1, object : JobMonitor {
            override fun start() {}
            override fun startPage(page: Int) {}
            override fun setPageProgress(page: Int, progress: Int) {}
            override fun startSending() {}
            override fun finishSending() {}
            override fun finish(r: Result, pages: Int, printed: Int) { result = r; done.countDown() }
            // The job is never cancelled, so it runs to its end.
            override fun isCancelled() = false
        })
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return result!!
    }

    /** The ZPL job: graphic download of 72 bytes a row, dark rows in hex, then the label that recalls it. */
    private fun assertZplLabel(data: ByteArray) {
        // ISO-8859-1 maps each byte to one char, so binary bytes survive as text and lengths
        // match.
        val job = String(data, Charsets.ISO_8859_1)
        assertTrue(job, job.startsWith("\u0010CT~~CD,~CC^~CT~\r\n~DG000.GRF,"))
        // The rows lie between the ",72," row width (72 bytes a row, which is 576 dots) and the
        // first ^XA.
        val rows = job.substringAfter(",72,\r\n").substringBefore("^XA")
        // One dark row in hex is 144 digits, two for each byte of the 72-byte row.
        assertTrue(Regex("[0-9A-F]{144}").containsMatchIn(rows))
        assertTrue(job.contains("^XG000.GRF,1,1^FS") && job.endsWith("^ID000.GRF\r\n^XZ\r\n"))
    }

    @Test
    fun zebraLabelReachesTheRawAndLpdPrinterAsZpl() {
        val raw = selectZebra(TransportTypeRAW("zebra", "socket://${loopback.address}:${loopback.rawPort}"))
        assertEquals(Result.OK, print(raw))
        // last picks the newest RAW job, because both halves of the test share the same loopback.
        assertZplLabel(loopback.jobs.last { it.protocol == "RAW" }.data)

        val lpd = selectZebra(TransportTypeLPD("zebra", "lpd://${loopback.address}:${loopback.lpdPort}/labels"))
        assertEquals(Result.OK, print(lpd))
        // single requires exactly one LPD job. Its queue, labels, comes from the URI path.
        val job = loopback.jobs.single { it.protocol == "LPD" }
        assertEquals("labels", job.queue)
        assertZplLabel(job.data)
    }

    @Test
    fun printerThatRefusesEndsTheJobWithThePrintingError() {
        val printer = selectZebra(TransportTypeRAW("zebra", "socket://${loopback.address}:${loopback.rawPort}"))
        // Closing the loopback before printing makes the connection refused. Selection has already
        // succeeded, so only the send fails.
        loopback.close()
        val result = print(printer)
        assertEquals(Result.PRINTING_ERROR, result)
        assertEquals(ResultType.ERROR_INTERNAL, result.type)
        assertTrue(result.type.message, result.type.message.contains("refused"))
    }
}
