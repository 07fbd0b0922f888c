/*
 * Checks that TplConnection sends a job's bytes to the port held in a
 * PrinterScanner.CommunicateInfo record. A one-shot loopback server has a reader thread that
 * collects everything sent until the connection closes.
 */
package connection

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import printer.discovery2.PrinterScanner

@RunWith(RobolectricTestRunner::class)
class TplConnectionTest {
    @Test
    fun jobReachesThePortOfTheRecord() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var received = ""
            // readBytes returns only at end of stream, so received is set once the connection
            // closes its socket.
            val reader = thread { server.accept().use { received = it.getInputStream().readBytes().decodeToString() } }
            val info = PrinterScanner.CommunicateInfo(false, server.localPort)
            TplConnection("127.0.0.1", info, { 2000 }, RuntimeEnvironment.getApplication())
                .connect { output, _ -> output.write("job".toByteArray()) }
            // The join waits up to 2000 ms; if it times out, received stays empty and the
            // assertion fails.
            reader.join(2000)
            assertEquals("job", received)
        }
    }
}
