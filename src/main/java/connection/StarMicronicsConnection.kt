/*
 * Connecting gives the job handler a stream that discards every byte written and no input stream,
 * so no job data passes through this connection itself.
 */
package connection

import java.io.OutputStream

/**
 * Star printers are driven through the Star SDK port the driver opens itself (portName and
 * portSettings of the session): the connection hands the driver a stream that takes nothing.
 */
class StarMicronicsConnection : Connection("StarMicronics", "StarMicronics") {
    override fun connect(handler: StreamHandler) {
        handler.handle(OutputStream.nullOutputStream(), null)
    }
}
