/*
 * A namespace for two plain data holders of the TPL source, one for a device's identity and one
 * for how it takes jobs, with no behaviour of their own.
 */
package printer.discovery2

/**
 * The TPL source's records, as PrinterDiscovery.PrinterInfo2 carries them and ActivityPrinter reads
 * them. Nothing in the tree describes the TPL discovery protocol itself, so there is no scanner here
 * and the merger leaves these fields null.
 */
object PrinterScanner {
    class DeviceToken(val vendor: String, val model: String, val serialNumber: String, val isIpp: Boolean)

    /** How a TPL printer takes jobs: the TCP port, plain or over TLS. */
    class CommunicateInfo(val isSecure: Boolean, val port: Int)
}
