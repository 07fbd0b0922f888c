// Stand-in for a network printer (a device): listens on loopback, on ephemeral ports, for raw
// TCP (AppSocket), LPD (RFC 1179) and IPP over HTTP, and keeps every job it receives.
package standin.printer

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LoopbackPrinter(
    /** The path the IPP service answers on, e.g. "ipp/printer"; other paths get HTTP 404. */
    val ippPath: String = "ipp/printer",
) : Closeable {
    /**
     * One received job: [protocol] RAW, LPD or IPP, [queue] the LPD queue or IPP path, [control] the
     * LPD control file or the IPP request's text attributes ("name=value" lines), [data] the document.
     */
    class Job(val protocol: String, val queue: String, val control: String, val data: ByteArray)

    val jobs: MutableList<Job> = CopyOnWriteArrayList()

    /** IPP operations received, in order (0x0002 Print-Job, 0x000B Get-Printer-Attributes, ...). */
    val ippOperations: MutableList<Int> = CopyOnWriteArrayList()

    val address: String = InetAddress.getLoopbackAddress().hostAddress!!

    private val raw = listen { s -> jobs.add(Job("RAW", "", "", s.getInputStream().readBytes())) }
    private val lpd = listen { s -> receiveLpd(s) }
    private val ipp = listen { s -> answerIpp(s) }

    val rawPort: Int get() = raw.localPort
    val lpdPort: Int get() = lpd.localPort
    val ippPort: Int get() = ipp.localPort

    private fun listen(serve: (Socket) -> Unit): ServerSocket {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
        return server
    }

    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        var b = input.read()
        while (b >= 0 && b != '\n'.code) { line.write(b); b = input.read() }
        return line.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
    }

    private fun receiveLpd(socket: Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        // Only the receive-job command (0x02) is taken; any other LPD command gets a single byte 1
        // and the connection ends, while an RFC 1179 daemon also answers queue-state and
        // remove-jobs commands.
        if (input.read() != 0x02) { out.write(1); return }
        val queue = readLine(input)
        out.write(0)
        var control = ""
        while (true) {
            val command = input.read()
            if (command < 0) break
            val (size, _) = readLine(input).split(' ', limit = 2).let { it[0].toLong() to it.getOrElse(1) { "" } }
            out.write(0)
            when (command) {
                0x02 -> {
                    control = String(readCount(input, size), Charsets.ISO_8859_1)
                    input.read()
                    out.write(0)
                }
                0x03 -> {
                    // A data file of unknown length is announced with a huge size and ends at EOF.
                    jobs.add(Job("LPD", queue, control, readCount(input, size)))
                    out.write(0)
                    // The job is kept at its first data file, so a control file sent after the
                    // data, an order RFC 1179 allows, is never read, and a job sent that way keeps
                    // an empty control.
                    break
                }
                else -> return
            }
        }
    }

    private fun readCount(input: InputStream, size: Long): ByteArray {
        val data = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var left = size
        while (left > 0) {
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (n < 0) break
            data.write(buffer, 0, n)
            left -= n
        }
        return data.toByteArray()
    }

    private fun answerIpp(socket: Socket) {
        val input = java.io.PushbackInputStream(socket.getInputStream())
        // No TLS here: a handshake (record type 0x16) is refused by closing the connection.
        val first = input.read()
        if (first < 0 || first == 0x16) return
        input.unread(first)
        val requestLine = readLine(input).split(' ')
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val body = when {
            headers["transfer-encoding"]?.contains("chunked", true) == true -> readChunked(input)
            headers["content-length"] != null -> readCount(input, headers["content-length"]!!.toLong())
            else -> ByteArray(0)
        }
        val out = socket.getOutputStream()
        val path = requestLine.getOrElse(1) { "" }.trimStart('/')
        if (requestLine[0] != "POST" || path != ippPath.trimStart('/')) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val reply = ippReply(body)
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/ipp\r\nContent-Length: ${reply.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(reply)
        out.flush()
    }

    private fun readChunked(input: InputStream): ByteArray {
        val data = ByteArrayOutputStream()
        while (true) {
            val size = readLine(input).substringBefore(';').trim().toInt(16)
            if (size == 0) { readLine(input); break }
            data.write(readCount(input, size.toLong()))
            readLine(input)
        }
        return data.toByteArray()
    }

    /** Parses an IPP request and answers it; a Print-Job's document is kept as a job. */
    private fun ippReply(body: ByteArray): ByteArray {
        val request = DataInputStream(body.inputStream())
        request.readShort()
        val operation = request.readShort().toInt()
        val requestId = request.readInt()
        ippOperations.add(operation)
        val attributes = StringBuilder()
        while (true) {
            val tag = request.readByte().toInt()
            if (tag == 0x03) break
            if (tag and 0xF0 == 0) continue
            val name = ByteArray(request.readShort().toInt()).also { request.readFully(it) }
            val value = ByteArray(request.readShort().toInt()).also { request.readFully(it) }
            if (tag in 0x40..0x4F) attributes.append(String(name)).append('=').append(String(value)).append('\n')
        }
        val document = request.readBytes()
        val status = when (operation) {
            0x0002 -> { jobs.add(Job("IPP", ippPath, attributes.toString(), document)); 0x0000 }
            0x000B -> 0x0000
            else -> 0x0501
        }
        val reply = ByteArrayOutputStream()
        DataOutputStream(reply).apply {
            writeShort(0x0101); writeShort(status); writeInt(requestId)
            writeByte(0x01)
            attribute(0x47, "attributes-charset", "utf-8".toByteArray())
            attribute(0x48, "attributes-natural-language", "en-us".toByteArray())
            // A Print-Job answer here holds only job-id, with no job-uri or job-state, which RFC
            // 8011 requires; Get-Printer-Attributes gives just printer-name and printer-state,
            // whatever attributes were asked for.
            if (operation == 0x0002) {
                writeByte(0x02)
                attribute(0x21, "job-id", byteArrayOf(0, 0, 0, jobs.size.toByte()))
            } else if (operation == 0x000B) {
                writeByte(0x04)
                attribute(0x42, "printer-name", "Loopback".toByteArray())
                attribute(0x23, "printer-state", byteArrayOf(0, 0, 0, 3))
            }
            writeByte(0x03)
        }
        return reply.toByteArray()
    }

    private fun DataOutputStream.attribute(tag: Int, name: String, value: ByteArray) {
        writeByte(tag); writeShort(name.length); writeBytes(name); writeShort(value.size); write(value)
    }

    override fun close() {
        raw.close(); lpd.close(); ipp.close()
    }
}
