/*
 * Lists classic Bluetooth printers and opens serial connections to them. discover first reports
 * paired devices, then adds the ones a discovery broadcast receiver hears, and passes the growing
 * list on for each new address until the timeout or a stop signal. connect opens one RFCOMM socket
 * per call, tells the listener before and after the handler's work, and always closes the socket
 * afterwards.
 */
package bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Finds Bluetooth (classic, SPP) printers and opens RFCOMM connections to them. */
@SuppressLint("MissingPermission")
object PrinterConnector {
    /**
     * The standard Serial Port Profile UUID, which the RFCOMM socket looks up on the printer.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** A Bluetooth printer: its name and MAC address, the model and the Star SDK port when known. */
    class PortSettings(
        var name: String,
        var address: String,
        var model: String?,
        var starPortName: String?,
        var starPortSettings: String?,
    ) {
        fun getDeviceInfo(): String? = model
        fun getPortName(): String? = starPortName
        fun getPortSettings(): String? = starPortSettings
    }

    /** Told when a connection opens and closes. */
    open class ConnectionListener {
        open fun onConnected(settings: PortSettings) {}
        open fun onClosed(settings: PortSettings) {}
    }

    fun interface StreamHandler {
        /**
         * The output stream comes first. The socket is flushed and closed once this returns, and
         * closed if it throws.
         */
        fun handle(outputStream: OutputStream, inputStream: InputStream)
    }

    /** Receives "connected", or the failure's message, for the socket log. */
    fun interface SocketLogger {
        fun log(result: String)
    }

    /**
     * From API 31 on, Bluetooth needs the connect and scan permissions; before that, discovery
     * needs fine location.
     */
    @JvmStatic
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Null when the device has no Bluetooth service or no adapter.
     */
    private fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /** Opens an SPP socket to [settings]'s address, hands its streams to [handler] and closes it. */
    @JvmStatic
    fun connect(context: Context, listener: ConnectionListener, settings: PortSettings, handler: StreamHandler, logger: SocketLogger) {
        val adapter = adapter(context) ?: throw java.io.IOException("Bluetooth is not available")
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid MAC.
        val device = adapter.getRemoteDevice(settings.address)
        // Discovery slows a connection down, so it is stopped first.
        adapter.cancelDiscovery()
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            // On failure, the message is logged (or the exception's class name when it has no
            // message), the socket is closed and the same exception is rethrown, so the listener
            // hears nothing.
            socket.connect()
            logger.log("connected")
        } catch (e: Exception) {
            logger.log(e.message ?: e.javaClass.name)
            socket.close()
            throw e
        }
        try {
            // use closes the socket even when the handler throws, and the flush first pushes out
            // anything the handler left buffered.
            socket.use {
                listener.onConnected(settings)
                handler.handle(it.outputStream, it.inputStream)
                it.outputStream.flush()
            }
        } finally {
            // onClosed follows every successful connect, also when onConnected or the handler
            // throws.
            listener.onClosed(settings)
        }
    }

    /** Paired devices, then the ones discovery finds within [timeoutMs]; each new list is passed to [callback]. */
    suspend fun findPrinters(context: Context, timeoutMs: Int, callback: (List<PortSettings>) -> Unit) {
        // The stop signal made here is never completed, so only the timeout ends this search.
        discover(context, timeoutMs, CompletableDeferred<Unit>(), callback)
    }

    /** Blocking form of [findPrinters] that also ends when [stop] completes. */
    @JvmStatic
    fun discoverPrinters(context: Context, timeoutMs: Int, stop: CompletableDeferred<*>, callback: (List<PortSettings>) -> Unit) {
        runBlocking { discover(context, timeoutMs, stop, callback) }
    }

    private suspend fun discover(context: Context, timeoutMs: Int, stop: CompletableDeferred<*>, callback: (List<PortSettings>) -> Unit) {
        val adapter = adapter(context) ?: throw java.io.IOException("Bluetooth is not available")
        // Keyed by MAC address so each device is reported once; insertion order keeps paired
        // devices first.
        val found = LinkedHashMap<String, PortSettings>()
        fun add(device: BluetoothDevice) {
            if (!found.containsKey(device.address)) {
                found[device.address] = PortSettings(device.name ?: device.address, device.address, null, null, null)
                // The callback gets a copy of the whole list each time, not just the new device.
                callback(found.values.toList())
            }
        }
        // Paired devices are reported on the calling thread before discovery starts.
        adapter.bondedDevices?.forEach { add(it) }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // A receiver registered without a handler runs on the main thread, so found
                // devices reach add there; the lock guards the map against that second thread.
                if (device != null) synchronized(found) { add(device) }
            }
        }
        context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        try {
            adapter.startDiscovery()
            // Waits until stop completes or timeoutMs passes, whichever comes first; a timeout of
            // 0 or less ends at once.
            withTimeoutOrNull(timeoutMs.toLong()) { stop.await() }
        } finally {
            // Discovery is stopped and the receiver is unregistered even when the wait is
            // cancelled.
            adapter.cancelDiscovery()
            context.unregisterReceiver(receiver)
        }
    }
}
