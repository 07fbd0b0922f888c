/*
 * Keeps one replaceable device descriptor for subclasses to read. setDescriptor overwrites it
 * without checks, so the last value set before a job wins.
 */
package connection

import D1.PrinterProtocol

/** A connection to a device that the session may name per job through a descriptor. */
abstract class StreamingConnection protected constructor(name: String, protocol: String) : Connection(name, protocol) {
    @JvmField
    protected var descriptor: PrinterProtocol.DeviceDescriptor? = null

    /** The device of the next job; null returns to the connection's own device. */
    fun setDescriptor(descriptor: PrinterProtocol.DeviceDescriptor?) {
        this.descriptor = descriptor
    }
}
