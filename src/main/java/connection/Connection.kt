/*
 * Defines the common shape of printer transports: each subclass opens its link in connect and
 * passes the streams to a handler the caller supplies, reading its timeout anew each time through
 * TimeoutProvider.
 */
package connection

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * One way of reaching a printer. A session keeps a list of them and prints through the chosen
 * one; [name] identifies it in the stored preferred connection, [protocol] names the transport.
 */
abstract class Connection protected constructor(
    @JvmField val name: String,
    @JvmField val protocol: String,
) {
    /** Reads the current timeout in milliseconds each time a connection opens. */
    fun interface TimeoutProvider {
        /**
         * Because it is asked at each connect, a changed timeout takes effect on the next
         * connection without rebuilding the object.
         */
        fun getTimeout(): Int
    }

    /** Receives the streams of an open connection; the input is null when the transport has none. */
    fun interface StreamHandler {
        @Throws(IOException::class)
        fun handle(outputStream: OutputStream, inputStream: InputStream?)
    }

    /** Opens the connection, hands its streams to [handler] and closes it; failures are thrown. */
    @Throws(IOException::class)
    abstract fun connect(handler: StreamHandler)
}
