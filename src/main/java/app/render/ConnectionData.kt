package app.render

import android.hardware.usb.UsbDevice

/** What a driver tells the connection about the job before it writes. */
open class ConnectionData

/** The job goes to this network address. */
class NetworkData(@JvmField val address: String) : ConnectionData()

/** The job goes to this USB device. */
class UsbData(@JvmField val device: UsbDevice) : ConnectionData()

/** The job goes to this Bluetooth printer. */
class BluetoothData(
    val address: String?,
    val name: String?,
    val portName: String?,
    val portSettings: String?,
    val model: String?,
    val timeout: Int,
) : ConnectionData()
