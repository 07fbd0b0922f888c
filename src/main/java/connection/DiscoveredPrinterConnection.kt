/*
 * Satisfies the connect contract with a discarding output stream and no input, leaving delivery to
 * the driver.
 */
package connection

import java.io.OutputStream

/** No stream to the printer: the desktop-server driver sends the pages to the server itself. */
class DiscoveredPrinterConnection : Connection("remote", "remote") {
    override fun connect(handler: StreamHandler) {
        handler.handle(OutputStream.nullOutputStream(), null)
    }
}
