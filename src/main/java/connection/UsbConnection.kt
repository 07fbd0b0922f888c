/*
 * Each job opens the printer's USB device, force-claims the interface printerInfo names and wraps
 * its bulk endpoints in streams for the handler. Writes go out in chunks, with the policy's delay
 * after each one. Reads come from the input endpoint when there is one. The interface is released
 * and the device closed once the handler returns or throws, so the streams work only during
 * handle.
 */
package connection

import android.content.Context
import android.hardware.usb.UsbManager
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import repository.PrinterRepository

/** A USB printer, written to through its printer class interface's bulk endpoints. */
open class UsbConnection(
    private val context: Context,
    private val policy: ConnectionPolicy,
    @JvmField val printerInfo: PrinterRepository.PrinterInfo,
) : Connection("usb://" + printerInfo.vendorId + ":" + printerInfo.productId, "USB") {

    /**
     * Only getUsbDelay is read in this class.
     */
    interface ConnectionPolicy {
        fun isWifiEnabled(): Boolean

        /** Milliseconds to wait after each block written, for slow printers. */
        fun getUsbDelay(): Int
    }

    override fun connect(handler: StreamHandler) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = printerInfo.findDevice(context) ?: throw IOException("USB printer not found")
        val connection = manager.openDevice(device) ?: throw IOException("USB printer can't be opened")
        try {
            val usbInterface = device.getInterface(printerInfo.interfaceIndex)
            // A forced claim takes the interface even from a kernel driver that holds it. A
            // refused claim ends the job before any byte is sent.
            if (!connection.claimInterface(usbInterface, true)) throw IOException("USB interface can't be claimed")
            val output = usbInterface.getEndpoint(printerInfo.outputEndpointIndex)
            // A negative index means the printer has no input endpoint, and the handler then gets
            // a null input stream.
            val input = if (printerInfo.inputEndpointIndex >= 0) usbInterface.getEndpoint(printerInfo.inputEndpointIndex) else null
            val delay = policy.getUsbDelay()
            val out = object : OutputStream() {
                // A single byte goes through the chunked write, so writing byte by byte costs one
                // transfer and one delay per byte.
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                override fun write(b: ByteArray, off: Int, len: Int) {
                    var done = 0
                    while (done < len) {
                        // Each transfer carries at most 16384 bytes and has a 30-second timeout.
                        // For example, 40000 bytes go as 16384, 16384 and 7232 when each transfer
                        // takes its whole chunk, with the delay after each.
                        val n = connection.bulkTransfer(output, b, off + done, minOf(len - done, 16384), 30000)
                        if (n < 0) throw IOException("USB write failed")
                        done += n
                        if (delay > 0) Thread.sleep(delay.toLong())
                    }
                }
            }
            val inp = input?.let { endpoint ->
                object : InputStream() {
                    override fun read(): Int {
                        val one = ByteArray(1)
                        // Zero or a negative count from the transfer reads as end of stream. The
                        // mask keeps a byte of 0xFF as 255, so it is not taken for -1.
                        return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xFF
                    }
                    override fun read(b: ByteArray, off: Int, len: Int): Int =
                        connection.bulkTransfer(endpoint, b, off, len, 5000)
                }
            }
            try {
                handle(handler, out, inp)
            } finally {
                // The interface is released before the device is closed in the outer finally, also
                // when the handler throws.
                connection.releaseInterface(usbInterface)
            }
        } finally {
            connection.close()
        }
    }

    /**
     * Subclasses override this to wrap the streams before the handler sees them.
     */
    protected open fun handle(handler: StreamHandler, output: OutputStream, input: InputStream?) {
        handler.handle(output, input)
    }
}
