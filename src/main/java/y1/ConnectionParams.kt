/*
 * Target only holds its two nullable fields. The one-argument constructor sets the address alone,
 * and JvmOverloads gives Java callers the defaulted forms.
 */
package y1

import android.hardware.usb.UsbDevice

/** Per-job parameters a session passes to its connection. */
object ConnectionParams {
    /** Where the next job goes: a USB device or an address; empty means the connection's own printer. */
    class Target @JvmOverloads constructor(
        @JvmField val device: UsbDevice? = null,
        @JvmField val address: String? = null,
    ) {
        constructor(address: String?) : this(null, address)
    }
}
