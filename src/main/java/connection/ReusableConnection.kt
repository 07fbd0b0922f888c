/*
 * Sends a job through LprDiscovery to the given host; the handler writes into its stream, and the
 * timeout is read at each connect.
 */
package connection

import printer.net.LprDiscovery

/** Printing to a Canon printer over BJNP (port 8611 by default). */
class ReusableConnection(
    host: String,
    @JvmField val altAddress: LprDiscovery.LprInfo,
    timeoutProvider: Connection.TimeoutProvider,
) : NetworkConnection("BJNP", host, timeoutProvider) {
    override fun connect(handler: StreamHandler) {
        LprDiscovery.sendWithWriter(host, altAddress, timeoutProvider.getTimeout()) { output ->
            handler.handle(output, null)
        }
    }
}
