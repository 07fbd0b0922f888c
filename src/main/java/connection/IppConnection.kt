/*
 * Prints over IPP, probing the printer's endpoint on the first connect and reusing a successful
 * probe afterwards; the handler writes the job into the stream that printWithBlock gives it.
 */
package connection

import android.content.Context
import java.io.File
import printing.ipp.PrinterProtocol

/**
 * Printing to an IPP printer. The first job probes which scheme, address and path the printer
 * answers on and keeps it; when no probe answers, the job goes to the given address over http,
 * so the printer's own failure is what the job reports.
 */
class IppConnection(
    host: String,
    @JvmField val hostName: String?,
    @JvmField val printerFeature: PrinterProtocol.ProtocolFeatures,
    timeoutProvider: Connection.TimeoutProvider,
    private val cacheDir: File,
    @Suppress("unused") private val context: Context,
) : NetworkConnection("IPP", host, timeoutProvider) {
    /**
     * Set only by a probe that returned an endpoint; a failed probe leaves it null, so the next
     * connect probes again.
     */
    private var endpoint: PrinterProtocol.PrinterEndpoint? = null

    /** The job description sent with the job (document format image/urf); null sends the data as is. */
    @JvmField
    var deviceDescriptor: PrinterProtocol.DeviceDescriptor? = null

    override fun connect(handler: StreamHandler) {
        val timeout = timeoutProvider.getTimeout()
        val target = endpoint
            ?: PrinterProtocol.connectPrinter(host, hostName, printerFeature, timeout, cacheDir)?.also { endpoint = it }
        // Each part falls back on its own, to the http scheme, the configured host and the given
        // features, and these are used only when no endpoint is known.
        PrinterProtocol.printWithBlock(
            target?.protocol ?: "http", target?.address ?: host, target?.communicateInfo ?: printerFeature,
            timeout, cacheDir, deviceDescriptor
        ) { output -> handler.handle(output, null) }
    }
}
