/*
 * Sends a job to an LPD queue through LpdClient; the handler writes the job data into the stream
 * LpdClient gives, and the timeout is read at each connect.
 */
package connection

import app.lpd.LpdClient
import java.io.OutputStream

/** Printing to an LPD queue (RFC 1179, port 515 by default). */
class LpdConnection(
    host: String,
    @JvmField val vendorInfo: LpdClient.LpdTarget,
    timeoutProvider: Connection.TimeoutProvider,
) : NetworkConnection("LPD", host, timeoutProvider) {
    override fun connect(handler: StreamHandler) {
        LpdClient.send(host, vendorInfo, timeoutProvider.getTimeout(), object : LpdClient.ContentWriter {
            override fun writeTo(out: OutputStream) = handler.handle(out, null)
        })
    }
}
