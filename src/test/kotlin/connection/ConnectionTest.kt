/*
 * Checks the connection classes end to end against a LoopbackPrinter that records each job's
 * protocol and bytes. Socket, IPP and LPD connections each write the same small page through one
 * StreamHandler. In the refused-port cases the ConnectException is expected to reach the caller.
 * Every test shares one printer, which is closed after each test.
 */
package connection

import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import printing.ipp.PrinterProtocol
import socket.SocketExchange
import standin.printer.LoopbackPrinter

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val printer = LoopbackPrinter()
    /**
     * The provider returns 5000 whenever a connection asks for a timeout, so a stalled exchange
     * ends instead of hanging the test.
     */
    private val timeout = Connection.TimeoutProvider { 5000 }
    private val page = "%PDF-page".toByteArray()
    /**
     * The handler ignores its second argument and writes only the page bytes, which the tests
     * compare with what the printer received.
     */
    private val job = Connection.StreamHandler { out, _ -> out.write(page) }

    @After
    fun close() = printer.close()

    @Test
    fun rawJobReachesThePrinter() {
        SocketConnection(printer.address, SocketExchange.CommunicateInfo(printer.rawPort), timeout).connect(job)
        assertEquals("RAW", printer.jobs.single().protocol)
        assertArrayEquals(page, printer.jobs.single().data)
    }

    @Test
    fun ippJobGoesToTheEndpointTheProbeFound() {
        val app = RuntimeEnvironment.getApplication()
        // The printer answers on ipp/printer only; the connection is given another path.
        val connection = IppConnection(printer.address, null, PrinterProtocol.ProtocolFeatures(printer.ippPort, "ipp"),
            timeout, app.cacheDir, app)
        connection.connect(job)
        // The last IPP operation the printer saw must be 0x0002, the IPP Print-Job operation code.
        assertEquals(0x0002, printer.ippOperations.last())
        assertArrayEquals(page, printer.jobs.single().data)
    }

    @Test
    fun ippUsbJobIsReceivedAndAnswered() {
        // IPP-USB posts to /ipp/print with a chunked body over the interface's two streams
        LoopbackPrinter("ipp/print").use { usb ->
            Socket(usb.address, usb.ippPort).use { s ->
                s.soTimeout = 5000
                // The lambda supplies the document body, and the socket's two streams take the
                // place of the interface's streams.
                PrinterProtocol.sendStreamBlock(s.getOutputStream(), s.getInputStream(), null) { it.write(page) }
            }
            assertArrayEquals(page, usb.jobs.single().data)
        }
    }

    /**
     * Binds an ephemeral loopback port and closes it at once, so the returned port has no listener
     * and connecting to it is refused.
     */
    private fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Test(expected = ConnectException::class)
    fun refusedConnectionFailsTheJob() {
        LpdConnection(printer.address, app.lpd.LpdClient.LpdTarget(closedPort(), "lp"), timeout).connect(job)
    }

    @Test(expected = ConnectException::class)
    fun ippPrinterThatRefusesEveryProbeFailsTheJob() {
        val app = RuntimeEnvironment.getApplication()
        // The probe port is closed, so every endpoint attempt is refused and the exception leaves
        // connect.
        IppConnection(printer.address, null, PrinterProtocol.ProtocolFeatures(closedPort(), "ipp/print"), timeout,
            app.cacheDir, app).connect(job)
    }
}
