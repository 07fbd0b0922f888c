/*
 * Sends raw job data through SocketExchange to the host; the handler writes into the socket
 * stream, and the timeout is read at each connect.
 */
package connection

import socket.SocketExchange

/** Raw TCP printing (JetDirect / AppSocket, port 9100 by default). */
class SocketConnection(
    host: String,
    @JvmField val scanInfo: SocketExchange.CommunicateInfo,
    timeoutProvider: Connection.TimeoutProvider,
) : NetworkConnection("RAW", host, timeoutProvider) {
    override fun connect(handler: StreamHandler) {
        SocketExchange.communicate(host, scanInfo, timeoutProvider.getTimeout()) { output ->
            handler.handle(output, null)
        }
    }
}
