/*
 * Lists attached USB printers, one entry per device, and reads each one's device id for its model
 * and command set. Serials and device ids are read only where the user already granted permission.
 * PrinterInfo keeps vendor, product and serial so findDevice can find the device again, and the
 * interface and endpoint indices for opening it.
 */
package repository

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The USB printers attached to the device (USB printer class interfaces). */
object PrinterRepository {
    /** USB printer class protocol of IPP over USB (IPP-USB). */
    private const val PROTOCOL_IPP_USB = 4

    /**
     * urf and the two port fields are always null as loadPrinters builds an entry; model and the
     * port fields are var, so they can be set after the scan.
     */
    class PrinterInfo(
        val name: String,
        val productId: Int,
        val vendorId: Int,
        val serialNumber: String,
        val interfaceIndex: Int,
        val outputEndpointIndex: Int,
        val inputEndpointIndex: Int,
        val interfaceProtocol: Int,
        var model: String,
        val cmd: String?,
        val urf: String?,
        var starPortName: String?,
        var starPortSettings: String?,
    ) {
        fun getCommandSet(): String? = cmd
        fun isIpp(): Boolean = interfaceProtocol == PROTOCOL_IPP_USB
        fun getPortName(): String? = starPortName
        fun getPortSettings(): String? = starPortSettings

        /** The attached device this printer is on, or null once it is gone. */
        fun findDevice(context: Context): UsbDevice? =
            (context.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values.firstOrNull {
                // Without permission the serial reads empty on both sides, so such an entry
                // matches any device with the same ids whose serial also reads empty.
                it.vendorId == vendorId && it.productId == productId && serialOf(context, it) == serialNumber
            }
    }

    private fun serialOf(context: Context, device: UsbDevice): String {
        // A throwing serialNumber, a null serial and a missing permission all give an empty
        // string.
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // The serial number needs the user's permission for the device.
        return if (manager.hasPermission(device)) runCatching { device.serialNumber }.getOrNull() ?: "" else ""
    }

    /**
     * One entry per printer: its printer class interface with a bulk OUT endpoint. With IPP
     * (network printing) allowed, an IPP-USB interface is preferred when the printer has one.
     */
    @JvmStatic
    fun loadPrinters(context: Context, ippAllowed: Boolean): List<PrinterInfo> {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val printers = ArrayList<PrinterInfo>()
        for (device in manager.deviceList.values) {
            // The first usable printer-class interface is kept unless a later IPP-USB one replaces
            // it.
            var chosen: PrinterInfo? = null
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
                if (usbInterface.interfaceProtocol == PROTOCOL_IPP_USB && !ippAllowed) continue
                var output = -1
                var input = -1
                for (e in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(e)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    // Every bulk endpoint that is not OUT counts as input; with several, the last
                    // index of each direction wins, and input stays -1 when there is none.
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) output = e else input = e
                }
                if (output < 0) continue
                val deviceId = readDeviceId(manager, device, i)
                val name = device.productName ?: ""
                // model falls back to the product name, then to an empty string, when the device
                // id is unreadable or has no MDL or MODEL field.
                val info = PrinterInfo(
                    name, device.productId, device.vendorId, serialOf(context, device), i, output, input,
                    usbInterface.interfaceProtocol, deviceIdField(deviceId, "MDL", "MODEL") ?: name,
                    deviceIdField(deviceId, "CMD", "COMMAND SET"), null, null, null
                )
                if (chosen == null || info.isIpp()) chosen = info
            }
            chosen?.let { printers.add(it) }
        }
        return printers
    }

    /**
     * Each device-id read may block for up to 5000 ms, hence the IO dispatcher.
     */
    suspend fun findPrinters(context: Context, ippAllowed: Boolean): List<PrinterInfo> =
        withContext(Dispatchers.IO) { loadPrinters(context, ippAllowed) }

    /** The IEEE 1284 device id (class request GET_DEVICE_ID), when the device may be opened. */
    private fun readDeviceId(manager: UsbManager, device: UsbDevice, interfaceIndex: Int): String? {
        if (!manager.hasPermission(device)) return null
        val connection = manager.openDevice(device) ?: return null
        try {
            val buffer = ByteArray(1024)
            val usbInterface = device.getInterface(interfaceIndex)
            // The index holds the interface number in its high byte and the alternate setting in
            // its low byte; a failed transfer returns a negative length, caught by the check
            // below.
            val length = connection.controlTransfer(0xA1, 0, 0, (usbInterface.id shl 8) or usbInterface.alternateSetting,
                buffer, buffer.size, 5000)
            if (length < 2) return null
            // The first two bytes hold the big-endian length, which includes themselves.
            val size = minOf(length, ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF))
            // Worked: header bytes 0x00 0x1A with 40 bytes read give size 26 and a 24-character
            // string; a header larger than the read is cut to the bytes read, and one below 2
            // gives an empty string.
            return String(buffer, 2, maxOf(0, size - 2), Charsets.US_ASCII)
        } finally {
            connection.close()
        }
    }

    private fun deviceIdField(deviceId: String?, vararg keys: String): String? =
        deviceId?.split(';')?.firstNotNullOfOrNull { field ->
            val colon = field.indexOf(':')
            // Worked: "MFG:A;MDL:B 10;" with keys MDL and MODEL gives "B 10"; a field with nothing
            // before its colon is skipped, and the first match wins.
            if (colon > 0 && keys.any { it.equals(field.substring(0, colon).trim(), ignoreCase = true) })
                field.substring(colon + 1).trim() else null
        }
}
