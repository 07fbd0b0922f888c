/*
 * Sends one request over a new TCP socket and reads the whole reply, throwing IOException when the
 * reply looks like an error. The blocking communicate wraps the suspending exchangeOnIo, which
 * moves the work onto the IO dispatcher. The caller's writer fills a buffered stream, then the
 * output side is shut down so the peer sees the end of the request before the reply is read.
 */
package socket

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object SocketExchange {
    @JvmStatic
    fun communicate(
        address: String,
        communicateInfo: CommunicateInfo,
        timeout: Int,
        communication: StreamWriter
    ) {
        runBlocking {
            exchangeOnIo(address, communicateInfo, timeout) { output ->
                communication.write(output)
            }
        }
    }

    suspend fun exchangeOnIo(
        address: String,
        communicateInfo: CommunicateInfo,
        timeout: Int,
        writer: suspend (OutputStream) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val socket = Socket()
            socket.use {
                // The same timeout in milliseconds bounds the connect and each read, and zero
                // means no limit for both.
                socket.soTimeout = timeout
                socket.connect(InetSocketAddress(address, communicateInfo.port), timeout)

                val os = socket.getOutputStream()
                val bos = BufferedOutputStream(os)

                writer.invoke(bos)
                bos.flush()
                // This half-close signals end of request while leaving the input side open for the
                // reply.
                socket.shutdownOutput()

                val buffer = ByteArray(1024 * 4)
                val strBuilder = StringBuilder()

                try {
                    var read = socket.getInputStream().read(buffer)
                    while (read >= 0) {
                        strBuilder.append(String(buffer, 0, read, Charsets.UTF_8))
                        read = socket.getInputStream().read(buffer)
                    }
                } catch (_: SocketTimeoutException) {
                    // A read timeout ends the response.
                }

                // A non-empty response that is not an acknowledgement counts as an error.
                var responseStr = strBuilder.toString()
                // The reply passes if it is empty, if its first byte is zero, or if it contains
                // either acknowledgement marker. For example, a single byte 5 becomes "Error:
                // Result code 5".
                if (responseStr.isNotEmpty() &&
                    responseStr.toByteArray(charset("UTF-8"))[0] != 0.toByte() &&
                    !responseStr.contains("0002, OK") &&
                    !responseStr.contains("crc_check_code")
                ) {
                    if (responseStr.length == 1) {
                        responseStr =
                            "Result code " + responseStr.toByteArray(charset("UTF-8"))[0]
                    }
                    val msg = "Error: $responseStr"
                    throw IOException(msg)
                }
            }
        }
    }

    class CommunicateInfo(val port: Int)

    fun interface StreamWriter {
        fun write(output: OutputStream)
    }
}
