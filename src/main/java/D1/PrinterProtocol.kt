/*
 * Holds a Bluetooth printer's address, names, port name and settings, model and timeout as one
 * value.
 */
package D1

/** Describes the Bluetooth printer a job goes to. */
object PrinterProtocol {
    class DeviceDescriptor(
        @JvmField val address: String?,
        @JvmField val name: String?,
        @JvmField val portName: String?,
        @JvmField val portSettings: String?,
        @JvmField val model: String?,
        @JvmField val timeout: Int,
    )
}
