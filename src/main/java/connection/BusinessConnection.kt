/*
 * Gives the handler a stream that discards all bytes and no input, since this transport sends
 * nothing itself.
 */
package connection

import java.io.OutputStream

/** No stream to the printer: the business driver uploads the pages to the print service itself. */
class BusinessConnection : Connection("business", "business") {
    override fun connect(handler: StreamHandler) {
        handler.handle(OutputStream.nullOutputStream(), null)
    }
}
