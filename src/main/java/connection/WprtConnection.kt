/*
 * Each job reads the timeout once and passes it, with the host, the port info and the cache
 * folder, to WsdPrinter.print. The handler writes to the output stream that call gives it, and
 * there is no input stream.
 */
package connection

import app.print.WsdPrinter
import java.io.File

/** Printing through a WSD print service (WS-Print CreatePrintJob + SendDocument). */
class WprtConnection(
    host: String,
    @JvmField val portInfo: WsdPrinter.PortInfo,
    timeoutProvider: Connection.TimeoutProvider,
    private val cacheDir: File,
) : NetworkConnection("WPRT", host, timeoutProvider) {
    override fun connect(handler: StreamHandler) {
        WsdPrinter.print(host, portInfo, timeoutProvider.getTimeout(), cacheDir) { output ->
            handler.handle(output, null)
        }
    }
}
