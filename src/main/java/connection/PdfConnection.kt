/*
 * Hands the handler an output stream that drops every byte, and a null input, so writes have no
 * effect.
 */
package connection

import java.io.OutputStream

/** No stream to the printer: the print-to-file driver writes the document to the file the user chose itself. */
class PdfConnection : Connection("file", "file") {
    override fun connect(handler: StreamHandler) {
        handler.handle(OutputStream.nullOutputStream(), null)
    }
}
