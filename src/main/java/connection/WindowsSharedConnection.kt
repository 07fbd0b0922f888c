/*
 * Connecting blocks the calling thread while probeSmbShare reaches the share with the host, the
 * share name and the credentials provider. The handler writes the job to the output stream it is
 * given, with no input stream.
 */
package connection

import app.printer.discovery.PrinterDiscovery
import app.printer.discovery.probeSmbShare
import kotlinx.coroutines.runBlocking

/** A printer shared by a Windows host: the job is written to the share over SMB. */
class WindowsSharedConnection(
    @JvmField val printer: PrinterDiscovery.SharedPrinter,
    private val credentials: PrinterDiscovery.CredentialsProvider,
) : Connection("smb://" + printer.host + "/" + printer.name + "/", "SMB") {
    override fun connect(handler: StreamHandler) = runBlocking {
        probeSmbShare(printer.host, printer.name, credentials) { output -> handler.handle(output, null) }
    }
}
