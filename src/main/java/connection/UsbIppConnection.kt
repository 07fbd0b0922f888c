/*
 * Routes the USB streams through PrinterProtocol.sendStreamBlock, which hands back the stream the
 * job handler writes to. The handler gets no input stream.
 */
package connection

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import printing.ipp.PrinterProtocol
import repository.PrinterRepository

/** IPP over USB: the job goes as an IPP Print-Job over the printer's IPP-USB interface. */
class UsbIppConnection(context: Context, policy: ConnectionPolicy, printerInfo: PrinterRepository.PrinterInfo) :
    UsbConnection(context, policy, printerInfo) {
    override fun handle(handler: StreamHandler, output: OutputStream, input: InputStream?) {
        // Without an input endpoint, the job fails with IOException before anything is sent.
        PrinterProtocol.sendStreamBlock(output, input ?: throw IOException("IPP-USB needs an input endpoint"), null) { o ->
            handler.handle(o, null)
        }
    }
}
