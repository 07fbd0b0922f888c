package app.printer.discovery

import java.io.OutputStream

/**
 * Hands the print job output stream to the consumer that writes the job data
 */
internal fun OutputStreamWriter2(os: OutputStream, consumer: PrinterDiscovery.StreamConsumer) {
    // The stream is passed through as it is; closing it is left to whoever opened it.
    consumer.accept(os)
}
