/*
 * Connects to a Bluetooth printer through PrinterConnector and passes both its output and input
 * streams to the handler.
 */
package connection

import android.content.Context
import bluetooth.PrinterConnector
import y1.ConnectionParams

/** A Bluetooth (SPP) printer; a job's target address or descriptor may redirect it. */
class ProgressReportingConnection(
    private val context: Context,
    @JvmField val portSettings: PrinterConnector.PortSettings,
) : StreamingConnection("bluetooth://" + portSettings.address, "Bluetooth") {
    private var target = ConnectionParams.Target()

    fun setTarget(target: ConnectionParams.Target) {
        this.target = target
    }

    override fun connect(handler: StreamHandler) {
        // The descriptor's address wins, then the target set by setTarget, then the configured
        // address; the target stays in force until it is replaced.
        val address = descriptor?.address ?: target.address ?: portSettings.address
        // A copy with only the address changed, so a redirect never alters portSettings for later
        // connects.
        val settings = PrinterConnector.PortSettings(portSettings.name, address, portSettings.model,
            portSettings.starPortName, portSettings.starPortSettings)
        // A failed connect is thrown by the connector itself.
        PrinterConnector.connect(context, PrinterConnector.ConnectionListener(), settings,
            { output, input -> handler.handle(output, input) }, { })
    }
}
