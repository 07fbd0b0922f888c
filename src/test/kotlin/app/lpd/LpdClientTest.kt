/*
 * Checks LpdClient.send against a one-connection LPD server on a loopback port. The server records
 * every byte the client sends and answers each step with a chosen acknowledgement byte. The first
 * test accepts all four steps and inspects the recorded stream. The second refuses a step, then
 * sends a failing result code, and checks the IOException messages.
 */
package app.lpd

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LpdClientTest {
    /** A one-job LPD server on loopback: acknowledges each step with [acks], records what it got. */
    private fun serve(acks: List<Int>, reply: ByteArray, received: ByteArrayOutputStream): ServerSocket {
        // Port 0 takes any free port, and a backlog of one is enough for the single connection.
        // Tests read the chosen port back from localPort.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { s ->
                val inp = s.getInputStream()
                val out = s.getOutputStream()
                for (ack in acks) {
                    // Each command ends with a newline, the control file with a zero byte.
                    var b = inp.read()
                    while (b != 0x0A && b != 0 && b >= 0) { received.write(b); b = inp.read() }
                    received.write(b)
                    out.write(ack); out.flush()
                    // A refusal ends the session at that step, so the client must fail there.
                    if (ack != 0) return@thread
                }
                // readBytes waits for end of stream, so the client must end its output after the
                // data file before this reply is sent.
                received.write(inp.readBytes())
                out.write(reply); out.flush()
            }
        }
        return server
    }

    private val content = object : LpdClient.ContentWriter {
        override fun writeTo(out: OutputStream) = out.write("PAGE-DATA".toByteArray())
    }

    @Test
    fun sendsQueueControlFileAndDataToThePrinter() {
        val received = ByteArrayOutputStream()
        serve(listOf(0, 0, 0, 0), ByteArray(0), received).use { server ->
            LpdClient.send("127.0.0.1", LpdClient.LpdTarget(server.localPort, "lp"), 5000, content)
        }
        val text = received.toString("ISO-8859-1")
        assertTrue(text.startsWith("\u0002lp\n\u0002"))
        assertTrue(text.contains("cfA001ANDROID\nHANDROID\n"))
        // The data file is announced with a length of Int.MAX_VALUE, 2147483647, not its nine
        // bytes, and its bytes follow.
        assertTrue(text.contains("\u00032147483647 dfA001ANDROID\nPAGE-DATA"))
    }

    @Test
    fun refusedStepOrErrorReplyFailsTheJob() {
        serve(listOf(0, 1), ByteArray(0), ByteArrayOutputStream()).use { server ->
            try {
                LpdClient.send("127.0.0.1", LpdClient.LpdTarget(server.localPort, "lp"), 5000, content)
                fail("a refused control file must fail")
            } catch (e: IOException) {
                assertEquals("Error: LPD error 1", e.message)
            }
        }
        serve(listOf(0, 0, 0, 0), byteArrayOf(1), ByteArrayOutputStream()).use { server ->
            try {
                LpdClient.send("127.0.0.1", LpdClient.LpdTarget(server.localPort, "lp"), 5000, content)
                fail("a non-zero result code must fail")
            } catch (e: IOException) {
                assertEquals("Error: Result code 1", e.message)
            }
        }
    }
}
