/*
 * Checks the two server-backed drivers end to end against local servers: a desktop share listed
 * through PrinterClient, and a business server listed with a token through PrinterService. print()
 * feeds a driver the same fixed input every time, two pages of one 160x220 JPEG stripe in two
 * copies, through the driver registry's render path. assertTwoCopiesOfTwoPages then reads back
 * what the server recorded. Every server a test starts is added to servers, so close() shuts it
 * after the test.
 */
package printer.raster2

import android.graphics.Bitmap
import app.drivers.DriverHost
import app.render.DriverRegistry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import print.discovery.PrinterClient
import printapi.PrinterService
import standin.printer.BusinessPrintServer
import standin.printer.DesktopPrintServer
import standin.printer.ServerJob
import standin.printer.SharedPrinter

@RunWith(RobolectricTestRunner::class)
class ServerDriversTest {
    private val context = RuntimeEnvironment.getApplication()
    private val printer = SharedPrinter("7", "Office laser", color = true, duplex = false, stripes = true)
    private val servers = ArrayList<AutoCloseable>()

    private val appInfo = object : PrinterService.ClientAppInfo {
        override val appName = "test"
        override val version = "1"
        override val country = "US"
        override val deviceId = "device"
        override val locale = "en"
        override val isPremium = false
    }

    @After
    fun close() = servers.forEach { it.close() }

    /**
     * A fresh bitmap is blank; jpegSize, its JPEG length at quality 95, is the length the page
     * checks expect the stripe in each body to take up.
     */
    private val stripe = Bitmap.createBitmap(160, 220, Bitmap.Config.ARGB_8888)
    private val jpegSize = ByteArrayOutputStream().also { stripe.compress(Bitmap.CompressFormat.JPEG, 95, it) }.size()

    /** Prints two pages of one stripe each, two copies, as PrintSession drives the driver the picker set up. */
    private fun print(host: DriverHost) {
        val source = DriverRegistry.wrapDriverPack(host).createDriverGroup("", "")
        // The second element of each loaded pair is that option's default, and the defaults are
        // passed on unchanged.
        val defaults = (source.loadPages(context) as List<Pair<*, *>>).map { it.second }
        source.renderPages(context, { _, _ -> }, defaults, 842, 2, 2, true, false, false, null) { _, job ->
            job.process(null, OutputStream.nullOutputStream()) { pages ->
                for (page in 0 until 2) {
                    // Each page gets stripe 0; the flag is true only on page 1, the last.
                    pages.process(page, page == 1) { stripes -> stripes.accept(0, stripe) }
                }
            }
        }
    }

    /** Each page went up as "n/2": one JPEG stripe, then the stripe's size and the stripe count (little-endian). */
    private fun assertTwoCopiesOfTwoPages(job: ServerJob) {
        assertEquals("2", job.fields["copies"])
        assertEquals(listOf("1/2", "2/2"), job.pages.map { it.first })
        for ((_, body) in job.pages) {
            // For a J-byte stripe the body is J + 8 bytes long, and its last 8 bytes read as the
            // ints J and 1.
            val trailer = java.nio.ByteBuffer.wrap(body, body.size - 8, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            assertEquals(jpegSize + 8, body.size)
            assertEquals(jpegSize, trailer.int)
            assertEquals(1, trailer.int)
        }
    }

    @Test
    fun desktopClientPrinterGetsTheJobAndItsPages() {
        val server = DesktopPrintServer(listOf(printer)).also { servers.add(it) }
        val shared = PrinterClient.listPrintersBlocking(PrinterClient.PrinterHost("office-pc", "office-pc", "127.0.0.1", server.port))
        print(PrintHandClientDriver.FakeDriverFactory(shared.single()))
        assertTwoCopiesOfTwoPages(server.jobs.single())
    }

    @Test
    fun businessPrinterGetsTheJobItsPagesAndThePageCount() {
        val server = BusinessPrintServer(listOf(printer), "token-1").also { servers.add(it) }
        // The list taken from jobs is the printer list; the token matches the one the server was
        // built with.
        val printers = PrinterService.fetchPrintersBlocking(appInfo, server.url, "token-1").jobs!!
        print(BusinessPrinterDriver.BusinessDriverFactory(appInfo, printers.single()))
        assertTwoCopiesOfTwoPages(server.jobs.single())
        assertEquals(2, server.jobs.single().finishedPages)
    }

    @Test(expected = IOException::class)
    fun businessJobFailsWhenTheServerRefusesTheConnection() {
        val server = BusinessPrintServer(listOf(printer), "token-1").also { servers.add(it) }
        val printers = PrinterService.fetchPrintersBlocking(appInfo, server.url, "token-1").jobs!!
        // With the server closed before printing, the test passes only if print throws
        // IOException.
        server.close()
        print(BusinessPrinterDriver.BusinessDriverFactory(appInfo, printers.single()))
    }
}
