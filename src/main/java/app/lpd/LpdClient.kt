package app.lpd

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object LpdClient {
    class LpdTarget(val port: Int, val path: String)

    interface ContentWriter {
        fun writeTo(out: OutputStream)
    }

    /**
     * Send data to an LPR printer using LPD protocol (RFC 1179).
     */
    @JvmStatic
    fun send(address: String, communicateInfo: LpdTarget, socketTimeout: Int, communication: ContentWriter) = runBlocking {
        // Blocks the calling thread until the whole job has been sent and answered.
        transfer(address, communicateInfo, socketTimeout) { out -> communication.writeTo(out) }
    }

    suspend fun transfer(remoteAddress: String, target: LpdTarget, socketTimeout: Int, writer: suspend (OutputStream) -> Unit) = withContext(Dispatchers.IO) {
        // The socket is closed on every path, including when a step throws.
        Socket().use { sock ->
            sock.soTimeout = socketTimeout
            // The same timeout bounds both the connect and every later read.
            sock.connect(InetSocketAddress(remoteAddress, target.port), socketTimeout)

            val out: OutputStream = sock.getOutputStream()
            val inp: java.io.InputStream = sock.getInputStream()

            // Step 1: Send "receive a printer job" (0x02)
            out.write(0x02) // LPR_JOB_CMD
            out.write(target.path.toByteArray())
            out.write(0x0A) // newline
            out.flush()
            var ack = inp.read()
            // Every command must be answered with a zero byte; any other value, or -1 at end of
            // stream, aborts the job.
            if (ack != 0) {
                throw IOException("Error: LPD error $ack")
            }

            // Step 2: Create control file
            val hostname = "ANDROID"
            val owner = "ANDROID"
            val controlFile = "H$hostname\nP$owner\nJFROM$hostname\nldfA001$hostname\nUdfA001$hostname\nNFROM$hostname\n"

            // Step 2a: Send "receive control file" command (0x02)
            out.write(0x02) // LPR_JOB_CMD
            val cfName = "cfA001$hostname"
            // The announced size is the character count of the control file, which excludes the
            // terminating zero byte.
            val controlFileCmd = "${controlFile.length} $cfName\n"
            out.write(controlFileCmd.toByteArray())
            out.flush()
            ack = inp.read()
            if (ack != 0) {
                throw IOException("Error: LPD error $ack")
            }

            // Step 2b: Send control file data
            out.write(controlFile.toByteArray())
            // A single zero byte ends the control file transfer, and the printer must acknowledge
            // it before the data file command is sent.
            out.write(0) // null terminator
            out.flush()
            ack = inp.read()
            if (ack != 0) {
                throw IOException("Error: LPD error $ack")
            }

            // Step 3: Send "receive data file" command (0x03)
            out.write(0x03) // LPR_RECEIVE_CMD
            val dfName = "dfA001$hostname"
            // The data file size is declared as Int.MAX_VALUE, so the content can be streamed
            // without knowing its length first; the end of the data is signalled by closing the
            // output side instead.
            val dataFileCmd = "2147483647 $dfName\n"
            out.write(dataFileCmd.toByteArray())
            out.flush()
            ack = inp.read()
            if (ack != 0) {
                throw IOException("Error: LPD error $ack")
            }

            // Step 4: Stream data file
            val bufferedOut = java.io.BufferedOutputStream(out)
            writer(bufferedOut)
            bufferedOut.flush()
            // Half-closing the socket marks the end of the data file while the input side stays
            // open to read the printer's reply.
            sock.shutdownOutput()

            // Step 5: Wait for acknowledgment (with timeout) - may be empty or error message
            val buffer = ByteArray(4096)
            val allData = StringBuilder()
            try {
                // Reads until the printer closes the connection; a read timeout also ends the
                // loop.
                var len = sock.getInputStream().read(buffer)
                while (len >= 0) {
                    allData.append(String(buffer, 0, len))
                    len = sock.getInputStream().read(buffer)
                }
            } catch (e: SocketTimeoutException) {
                // Timeout is acceptable; whatever was received so far is checked below
            }
            
            val result = allData.toString()
            // An empty reply, such as a close with no bytes, counts as success.
            if (result.isNotEmpty()) {
                // Check if response contains "0002, OK" (some printers send this as ACK)
                if (result.toByteArray()[0].toInt() == 0 || result.contains("0002, OK") || result.contains("crc_check_code")) {
                    // Treat as success - starts with 0, contains "0002, OK" or "crc_check_code"
                } else {
                    // A single character is reported as a numeric result code, anything else as text
                    if (result.length == 1) {
                        // For example, a single 0x01 byte is reported as "Result code 1".
                        throw IOException("Error: Result code ${result.toByteArray()[0].toInt()}")
                    } else {
                        throw IOException("Error: $result")
                    }
                }
            }
        }
    }
}
