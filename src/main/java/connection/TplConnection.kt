/*
 * Each job opens a new TCP socket to the host on the port from protocolInfo. The handler gets the
 * socket's output and input streams, and the socket is closed when the handler returns or throws.
 */
package connection

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import printer.discovery2.PrinterScanner

/** A TPL printer: the job is written to a TCP stream on the port its TPL record gives. */
open class TplConnection(
    host: String,
    @JvmField val protocolInfo: PrinterScanner.CommunicateInfo,
    timeoutProvider: Connection.TimeoutProvider,
    @Suppress("unused") private val context: Context,
) : NetworkConnection("TPL", host, timeoutProvider) {
    /** Opens the stream to the printer within [timeout] milliseconds. */
    protected open fun openSocket(timeout: Int): Socket = Socket().apply {
        connect(InetSocketAddress(host, protocolInfo.port), timeout)
        // The same timeout bounds each read on the input stream, so a reply slower than that
        // throws SocketTimeoutException.
        soTimeout = timeout
    }

    override fun connect(handler: StreamHandler) {
        openSocket(timeoutProvider.getTimeout()).use { socket ->
            handler.handle(socket.getOutputStream(), socket.getInputStream())
        }
    }
}
