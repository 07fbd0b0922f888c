/*
 * Replaces the socket that TplConnection opens with a TLS socket layered over it.
 */
package connection

import android.content.Context
import app.net.TlsSocketFactory
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import printer.discovery2.PrinterScanner

/** A TPL printer whose record asks for TLS: the same stream, wrapped in TLS 1.2/1.3. */
class SecureNetworkConnection(
    host: String,
    protocolInfo: PrinterScanner.CommunicateInfo,
    timeoutProvider: Connection.TimeoutProvider,
    context: Context,
) : TplConnection(host, protocolInfo, timeoutProvider, context) {
    override fun openSocket(timeout: Int): Socket {
        val factory = TlsSocketFactory(SSLSocketFactory.getDefault() as SSLSocketFactory)
        // With autoClose set to true, closing the TLS socket also closes the plain one, and the
        // eager handshake makes TLS failures surface when the socket opens, not at the first
        // write.
        return (factory.createSocket(super.openSocket(timeout), host, protocolInfo.port, true) as SSLSocket)
            .apply { startHandshake() }
    }
}
