package app.render

import android.hardware.usb.UsbDevice
import printing.ipp.PrinterProtocol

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

/** The job goes to an IPP printer with this job description (document format image/urf). */
class IppData(@JvmField val descriptor: PrinterProtocol.DeviceDescriptor) : ConnectionData()
