/*
 * Sends print jobs and probe requests to printers over IPP, encoding each request in the binary
 * IPP format and checking the status in the reply. There are two transports. sendWithBlock and
 * sendStreamBlock write a hand-built HTTP/1.1 POST with a chunked body onto a raw stream pair,
 * then parse the status line and headers themselves. printJob, printWithBlock and resolveEndpoint
 * go through submitFile, which writes the whole request to a temporary file in cacheDir and posts
 * it with OkHttp. In both paths a builder produces an IppRequest, writeIppRequest serializes it
 * and then hands the stream to the caller's writer for document bytes, and readIppResponse skips
 * the reply attributes and throws on an error status; the @JvmStatic entry points wrap the suspend
 * functions in runBlocking.
 */
package printing.ipp

import app.net.getIpv6Address
import app.net.trustAllCertificatesWithDefaults
import app.net.withScopedAddress
import app.net.withTimeouts
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object PrinterProtocol {
    class ProtocolFeatures(val port: Int, val path: String)
    /**
     * A non-null descriptor makes buildJobRequest declare a document format and add the job
     * attributes; width, height and quality are sent as 4-byte integers, and sides is left out
     * when null.
     */
    class DeviceDescriptor(val media: String, val width: Int, val height: Int, val sides: String?, val quality: Int, val monochrome: Boolean)
    fun interface StreamBlock {
        fun write(output: OutputStream)
    }
    /**
     * The request id is taken from the shared counter when the instance is constructed, not when
     * it is written.
     */
    private class IppRequest(
        val operationId: Short,
        val operationAttributes: List<IppAttribute>,
        val jobAttributes: List<IppAttribute>
    ) {
        val ippVersion: Short = 0x0101
        /**
         * Pre-increments the shared counter, so the first request built gets 1 and the next gets
         * 2; the counter is never reset.
         */
        val requestIdValue = ++requestId
    }
    /**
     * Holds the name and value already encoded as bytes, so writeAttributeGroup only has to add
     * the length prefixes. An empty name, as in the member entries of media-col, is written with a
     * zero length.
     */
    private class IppAttribute {
        val tag: Byte
        val nameBytes: ByteArray
        val valueBytes: ByteArray

        constructor(tag: Byte, name: String, value: Int) {
            this.tag = tag
            nameBytes = name.toByteArray(Charsets.UTF_8)
            // Big-endian four bytes: for example, 300 becomes 00 00 01 2C.
            valueBytes = byteArrayOf(
                ((value shr 24) and 0xFF).toByte(),
                ((value shr 16) and 0xFF).toByte(),
                ((value shr 8) and 0xFF).toByte(),
                (value and 0xFF).toByte()
            )
        }

        constructor(tag: Byte, name: String, value: String) {
            this.tag = tag
            nameBytes = name.toByteArray(Charsets.UTF_8)
            valueBytes = value.toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Shared by every IppRequest; because the enclosing object is a singleton, it lives as long as
     * the process.
     */
    private var requestId = 0

    /**
     * Reads one byte at a time so that nothing past the newline is consumed, leaving the stream
     * positioned at the next header or at the body. Each byte maps straight to a char, and a
     * trailing CR is stripped, so "HTTP/1.1 200 OK\r\n" becomes "HTTP/1.1 200 OK".
     */
    private fun readAsciiLine(stream: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = stream.read()
            if (c == -1) {
                // A last line without a newline is still returned; null comes back only when the
                // stream ends before any byte of the line has been read.
                return if (line.isEmpty()) null else line.toString().removeSuffix("\r")
            }
            if (c == '\n'.code) {
                return line.toString().removeSuffix("\r")
            }
            line.append(c.toChar())
        }
    }

    /**
     * Reads and discards the version and request id, keeps the status, then walks the attribute
     * bytes up to the 0x03 terminator. The status is checked only once that terminator is reached,
     * so a reply cut off early fails with DataInputStream's EOFException instead.
     */
    private fun readIppResponse(stream: InputStream) {
        val dataStream = DataInputStream(stream)
        dataStream.readShort()
        val statusCode = dataStream.readShort()
        dataStream.readInt()
        while (true) {
            val tag = dataStream.readByte()
            // Any tag with a nonzero high nibble is treated as an attribute with a length-prefixed
            // name and value; for example, 0x47 and 0xF0 gives 0x40. Other tags apart from 0x03
            // carry no payload and are simply passed over.
            if ((tag.toInt() and 0xF0) != 0) {
                val nameLength = dataStream.readShort()
                // The lengths are signed shorts, so this step consumes only lengths from 1 to
                // 32767.
                if (nameLength > 0) {
                    dataStream.readFully(ByteArray(nameLength.toInt()))
                }
                val valueLength = dataStream.readShort()
                if (valueLength > 0) {
                    dataStream.readFully(ByteArray(valueLength.toInt()))
                }
            } else if (tag.toInt() == 0x03) {
                // Only a status of 0x0400 or above raises an error: 0x0000 returns normally, while
                // 0x0406 throws "IPP error 1030".
                if (statusCode >= 0x0400) {
                    throw IOException("IPP error ${statusCode.toInt()}")
                }
                return
            }
        }
    }

    /**
     * Writes, in this order: the version, the operation, the request id, the operation group under
     * 0x01, the job group under 0x02, the 0x03 terminator, and then the writer's bytes. A group
     * with no attributes is left out entirely, delimiter included.
     */
    private fun writeIppRequest(stream: OutputStream, request: IppRequest, writer: (OutputStream) -> Unit) {
        val dataStream = DataOutputStream(stream)
        dataStream.writeShort(request.ippVersion.toInt())
        dataStream.writeShort(request.operationId.toInt())
        dataStream.writeInt(request.requestIdValue)
        if (request.operationAttributes.isNotEmpty()) {
            writeAttributeGroup(dataStream, request.operationAttributes, 0x01)
        }
        if (request.jobAttributes.isNotEmpty()) {
            writeAttributeGroup(dataStream, request.jobAttributes, 0x02)
        }
        dataStream.writeByte(0x03)
        // The writer gets the underlying stream, not the DataOutputStream. DataOutputStream keeps
        // no buffer of its own, so the header bytes have already gone to the stream before any
        // document data.
        writer(stream)
        stream.flush()
    }

    /**
     * Writes the group delimiter, then each attribute as a tag byte, a 2-byte name length, the
     * name, a 2-byte value length and the value. For example, "job-name" is written with a name
     * length of 8.
     */
    private fun writeAttributeGroup(stream: DataOutputStream, attributes: List<IppAttribute>, tag: Int) {
        stream.writeByte(tag)
        for (attribute in attributes) {
            stream.writeByte(attribute.tag.toInt())
            stream.writeShort(attribute.nameBytes.size)
            if (attribute.nameBytes.isNotEmpty()) {
                stream.write(attribute.nameBytes)
            }
            stream.writeShort(attribute.valueBytes.size)
            if (attribute.valueBytes.isNotEmpty()) {
                stream.write(attribute.valueBytes)
            }
        }
    }

    suspend fun sendWithBlock(output: OutputStream, input: InputStream, device: DeviceDescriptor?, writer: (OutputStream) -> Unit) {
        postIpp(output, input, { printerUri -> buildJobRequest(printerUri, device) }, writer)
    }

    /**
     * The port parameter is passed only to withTimeouts, while communicateInfo.port goes into the
     * URL. The request is written to a file first so that it can be posted as a file body, and the
     * file is deleted in finally whether the post succeeds or fails.
     */
    private suspend fun submitFile(protocol: String, address: String, communicateInfo: ProtocolFeatures, port: Int, cacheDir: File, buildRequest: (String) -> IppRequest, writer: (OutputStream) -> Unit) {
        withContext(Dispatchers.IO) {
            val builder = OkHttpClient.Builder()
                .trustAllCertificatesWithDefaults()
                .withScopedAddress("$protocol://$address:${communicateInfo.port}/${communicateInfo.path}")
                .withTimeouts(port)
            val client: OkHttpClient = builder.build()

            // This URL serves both as the HTTP target and as printer-uri inside the IPP body, so
            // the two always match.
            val resolvedUrl = client.getIpv6Address()
            val tempFile = File(cacheDir, "ipp_printing.tmp")

            try {
                FileOutputStream(tempFile).use { fos ->
                    writeIppRequest(fos, buildRequest(resolvedUrl), writer)
                }
                val request = Request.Builder()
                    .url(resolvedUrl)
                    .header("Host", address)
                    .post(tempFile.asRequestBody("application/ipp".toMediaTypeOrNull()))
                    .build()
                val response = client.newCall(request).execute()
                response.use { responseValue ->
                    if (!responseValue.isSuccessful) {
                        throw IOException("Response http ${responseValue.code} :: ${responseValue.message}")
                    }
                    val responseBody = responseValue.body ?: throw IOException("Response body is null")
                    readIppResponse(responseBody.byteStream())
                }
            } finally {
                tempFile.delete()
            }
        }
    }

    /**
     * Speaks HTTP directly over the given stream pair. The headers are fixed, and the body is
     * chunked because the writer's output length is not known in advance. Only a status line
     * starting with "HTTP/1.1 200" is accepted, and the response headers decide whether the reply
     * body needs chunk decoding.
     */
    private suspend fun postIpp(output: OutputStream, input: InputStream, buildRequest: (String) -> IppRequest, writer: (OutputStream) -> Unit) {
        withContext(Dispatchers.IO) {
            output.write("POST /ipp/print HTTP/1.1\r\n".toByteArray(Charsets.US_ASCII))
            output.write("Host: localhost\r\n".toByteArray(Charsets.US_ASCII))
            output.write("Connection: close\r\n".toByteArray(Charsets.US_ASCII))
            output.write("User-Agent: docuhub-ipp-usb\r\n".toByteArray(Charsets.US_ASCII))
            output.write("Content-Type: application/ipp\r\n".toByteArray(Charsets.US_ASCII))
            output.write("Transfer-Encoding: chunked\r\n".toByteArray(Charsets.US_ASCII))
            output.write("\r\n".toByteArray(Charsets.US_ASCII))
            output.flush()

            // finish must run before the reply is read, because the peer only sees the body as
            // complete once the zero-length last chunk arrives.
            val chunkedOutput = ChunkedOutputStream(output)
            writeIppRequest(chunkedOutput, buildRequest("ipp://localhost/ipp/print"), writer)
            chunkedOutput.finish()
            output.flush()

            val statusLine = readAsciiLine(input)
                ?: throw IOException("Can't connect to printer")

            // For example, "HTTP/1.1 404 Not Found" produces a message ending in "HTTP error 404
            // Not Found"; "HTTP/1.0 200 OK" is rejected too.
            if (!statusLine.startsWith("HTTP/1.1 200")) {
                throw IOException("Can't connect to printer. HTTP error ${statusLine.substringAfter(" ")}")
            }

            var chunked = false
            while (true) {
                // If the stream ends before the blank line, header parsing stops instead of
                // failing, and readIppResponse then fails on the missing body.
                val headerLine = readAsciiLine(input) ?: break
                if (headerLine.isEmpty()) {
                    break
                }
                // The match is loose: any header line containing both words, case-insensitively,
                // in either its name or its value, turns chunk decoding on.
                if (headerLine.contains("transfer-encoding", ignoreCase = true) &&
                    headerLine.contains("chunked", ignoreCase = true)
                ) {
                    chunked = true
                }
            }

            val responseStream = if (!chunked) input else ChunkedInputStream(input)
            readIppResponse(responseStream)
        }
    }

    /**
     * Blocks the calling thread until the job is sent and the reply is parsed; IOExceptions from
     * either step reach the caller.
     */
    @JvmStatic
    fun sendStreamBlock(output: OutputStream, input: InputStream, device: DeviceDescriptor?, block: StreamBlock) {
        runBlocking {
            sendWithBlock(output, input, device) { stream: OutputStream -> block.write(stream) }
        }
    }

    /**
     * Blocking counterpart of printJob for callers that cannot suspend; failures propagate the
     * same way.
     */
    @JvmStatic
    fun printWithBlock(protocol: String, address: String, communicateInfo: ProtocolFeatures, port: Int, cacheDir: File, device: DeviceDescriptor?, communication: StreamBlock) {
        runBlocking {
            printJob(protocol, address, communicateInfo, port, cacheDir, device) { stream: OutputStream ->
                communication.write(stream)
            }
        }
    }

    suspend fun printJob(protocol: String, address: String, communicateInfo: ProtocolFeatures, port: Int, cacheDir: File, device: DeviceDescriptor?, writer: (OutputStream) -> Unit) {
        submitFile(protocol, address, communicateInfo, port, cacheDir, { printerUri -> buildJobRequest(printerUri, device) }, writer)
    }

    /**
     * The operation attributes always carry charset, language, printer-uri and job-name. A device
     * adds the document format and every job attribute; without one, the job group is empty and
     * writeIppRequest leaves it out.
     */
    private fun buildJobRequest(printerUri: String, device: DeviceDescriptor?): IppRequest {
        val baseAttrs = buildList {
            add(IppAttribute(0x47, "attributes-charset", "utf-8"))
            add(IppAttribute(0x48, "attributes-natural-language", "en-us"))
            add(IppAttribute(0x45, "printer-uri", printerUri))
            add(IppAttribute(0x42, "job-name", "Printed from Android Phone"))
            if (device != null) {
                add(IppAttribute(0x49, "document-format", "image/urf"))
            }
        }
        val jobAttrs = buildList {
            if (device != null) {
                add(IppAttribute(0x44, "media", device.media))
                // The next entries encode media-col as a flat sequence: a collection start named
                // media-col, the member name media-size, a nested collection start, then
                // x-dimension and y-dimension names each followed by an unnamed integer, and
                // finally two collection ends that close the inner and then the outer collection.
                // Starts and ends have to stay balanced and in this order.
                add(IppAttribute(0x34, "media-col", ""))
                add(IppAttribute(0x4A, "", "media-size"))
                add(IppAttribute(0x34, "", ""))
                add(IppAttribute(0x4A, "", "x-dimension"))
                add(IppAttribute(0x21, "", device.width))
                add(IppAttribute(0x4A, "", "y-dimension"))
                add(IppAttribute(0x21, "", device.height))
                add(IppAttribute(0x37, "", ""))
                add(IppAttribute(0x37, "", ""))
                if (device.monochrome) {
                    add(IppAttribute(0x44, "print-color-mode", "monochrome"))
                }
                if (device.sides != null) {
                    add(IppAttribute(0x44, "sides", device.sides))
                }
                // Quality goes out as a 4-byte integer through the Int constructor.
                add(IppAttribute(0x23, "print-quality", device.quality))
            }
        }
        return IppRequest(0x0002, baseAttrs, jobAttrs)
    }

    /**
     * Carries only charset, language and printer-uri and no job group; resolveEndpoint sends it
     * with an empty writer, so the body holds nothing past the terminator.
     */
    private fun buildMinimalRequest(printerUri: String): IppRequest {
        val operationAttrs = listOf(
            IppAttribute(0x47, "attributes-charset", "utf-8"),
            IppAttribute(0x48, "attributes-natural-language", "en-us"),
            IppAttribute(0x45, "printer-uri", printerUri)
        )
        return IppRequest(0x000B, operationAttrs, emptyList())
    }

    /**
     * variantKey records the "protocol::address::path" indices of the combination that answered.
     */
    class PrinterEndpoint(val protocol: String, val address: String, val communicateInfo: ProtocolFeatures, val variantKey: String)

    // Probes protocol/address/path combinations with a minimal IPP request and returns the first one that answers.
    suspend fun resolveEndpoint(address: String, host: String?, communicateInfo: ProtocolFeatures, port: Int, cacheDir: File): PrinterEndpoint? {
        val protocols = arrayOf("http", "https")
        /**
         * host may be null; getOrNull then yields null for index 1, and those candidates are
         * skipped.
         */
        val addresses = arrayOf(address, host)
        /**
         * Index 5 nests the configured path under "printers/", and index 4 is the empty path.
         */
        val paths = arrayOf(communicateInfo.path, "ipp/port1", "ipp/printer", "ipp", "", "printers/${communicateInfo.path}")
        val attempts = mutableListOf<String>()
        /**
         * Each triple holds indices into protocols, addresses and paths, tried in this order; for
         * example, (0, 0, 4) means http, the given address and the empty path. The list covers all
         * 24 combinations of 2 × 2 × 6 exactly once.
         */
        val candidates = arrayOf(
            Triple(0, 0, 0), Triple(0, 0, 4), Triple(1, 0, 0), Triple(1, 0, 4),
            Triple(0, 0, 2), Triple(0, 0, 1), Triple(0, 0, 3), Triple(0, 1, 4),
            Triple(1, 0, 3), Triple(1, 0, 1), Triple(0, 0, 5), Triple(1, 0, 5),
            Triple(1, 0, 2), Triple(1, 1, 4), Triple(0, 1, 0), Triple(0, 1, 1),
            Triple(0, 1, 2), Triple(0, 1, 3), Triple(0, 1, 5), Triple(1, 1, 0),
            Triple(1, 1, 1), Triple(1, 1, 2), Triple(1, 1, 3), Triple(1, 1, 5)
        )
        for ((protocolIndex, addressIndex, pathIndex) in candidates) {
            val variantKey = "$protocolIndex::$addressIndex::$pathIndex"
            // Guards against repeated triples; with the current list, no key repeats.
            if (attempts.contains(variantKey)) continue
            attempts.add(variantKey)
            val protocol = protocols.getOrNull(protocolIndex) ?: continue
            val resolvedAddress = addresses.getOrNull(addressIndex) ?: continue
            val resolvedPath = paths.getOrNull(pathIndex) ?: continue
            val candidateInfo = ProtocolFeatures(communicateInfo.port, resolvedPath)
            // Any exception, including an IPP error status from a printer that was reached, moves
            // on to the next candidate; the first call that completes returns.
            try {
                submitFile(protocol, resolvedAddress, candidateInfo, port, cacheDir, { printerUri -> buildMinimalRequest(printerUri) }, { })
                return PrinterEndpoint(protocol, resolvedAddress, candidateInfo, variantKey)
            } catch (_: Exception) {
            }
        }
        /**
         * Reached only when every candidate has failed or been skipped.
         */
        return null
    }

    /**
     * Buffers up to 16384 bytes and emits chunks as a hex size line, the data and a CRLF. A write
     * too large for the remaining space goes out together with the buffered bytes as a single
     * chunk. finish writes the rest plus the last chunk exactly once and leaves the underlying
     * stream open, whereas close also closes it.
     */
    private class ChunkedOutputStream(private val out: OutputStream) : OutputStream() {
        private var finished = false
        private val buffer = ByteArray(16384)
        private var bufferedCount = 0

        fun finish() {
            if (!finished) {
                flushChunk()
                writeLastChunk()
                finished = true
            }
        }

        override fun close() {
            finish()
            out.close()
        }

        @Throws(IOException::class)
        protected fun flushChunk() {
            val bytes = bufferedCount
            if (bytes > 0) {
                // For example, 4096 buffered bytes go out as "1000\r\n", then the data, then
                // "\r\n".
                out.write(java.lang.Integer.toHexString(bytes).toByteArray(Charsets.US_ASCII))
                out.write("\r\n".toByteArray(Charsets.US_ASCII))
                out.write(buffer, 0, bufferedCount)
                out.write("\r\n".toByteArray(Charsets.US_ASCII))
                bufferedCount = 0
            }
        }

        @Throws(IOException::class)
        protected fun writeLargeChunk(bs: ByteArray, off: Int, len: Int) {
            // The size covers both the buffered bytes and the new ones: 100 buffered plus 20000
            // new gives "4e84", which is 20100.
            out.write(java.lang.Integer.toHexString(bufferedCount + len).toByteArray(Charsets.US_ASCII))
            out.write("\r\n".toByteArray(Charsets.US_ASCII))
            out.write(buffer, 0, bufferedCount)
            out.write(bs, off, len)
            out.write("\r\n".toByteArray(Charsets.US_ASCII))
            bufferedCount = 0
        }

        @Throws(IOException::class)
        protected fun writeLastChunk() {
            // "0\r\n\r\n" ends the chunked body without trailers.
            out.write("0".toByteArray(Charsets.US_ASCII))
            out.write("\r\n".toByteArray(Charsets.US_ASCII))
            out.write("\r\n".toByteArray(Charsets.US_ASCII))
        }

        @Throws(IOException::class)
        override fun flush() {
            // Emits any buffered bytes as a chunk first, so that flushing actually pushes the data
            // to the peer.
            flushChunk()
            out.flush()
        }

        @Throws(IOException::class)
        override fun write(b: Int) {
            buffer[bufferedCount++] = b.toByte()
            if (bufferedCount == buffer.size) {
                flushChunk()
            }
        }

        @Throws(IOException::class)
        override fun write(b: ByteArray) {
            write(b, 0, b.size)
        }

        @Throws(IOException::class)
        override fun write(src: ByteArray, off: Int, len: Int) {
            // Because the test is >=, a write that exactly fills the remaining space is sent at
            // once: with 16000 bytes buffered, a 384-byte write goes out as one 16384-byte chunk.
            if (len >= buffer.size - bufferedCount) {
                writeLargeChunk(src, off, len) // large chunk
            } else {
                System.arraycopy(src, off, buffer, bufferedCount, len)
                bufferedCount += len
            }
        }
    }

    /**
     * Decodes a chunked body by tracking the offset within the current chunk and reading the next
     * header once that chunk is used up. expectCrlf starts out true, so the first header is read
     * without expecting a CRLF; every later header first consumes the CRLF after the previous
     * chunk's data. A zero-size chunk marks the end, and trailers after it are not read.
     */
    private class ChunkedInputStream(private val source: InputStream) : InputStream() {
        private var chunkSize = 0
        private var chunkOffset = 0
        private var expectCrlf = true
        private var endOfStream = false

        @Throws(IOException::class)
        private fun readChunkHeader(): Int {
            if (!expectCrlf) {
                if (source.read() != '\r'.code || source.read() != '\n'.code)
                    throw IOException("CRLF expected at end of chunk")
            }
            var line = PrinterProtocol.readAsciiLine(source) ?: throw IOException("Chunked stream ended unexpectedly")
            // Chunk extensions after ';' are dropped, so "1a;name=x" parses as 26.
            val semicolon = line.indexOf(';')
            val semi = if (semicolon < 0) line.length else semicolon
            line = line.substring(0, semi)
            return line.toIntOrNull(16) ?: throw IOException("Bad chunk header")
        }

        @Throws(IOException::class)
        private fun readNextChunk() {
            chunkSize = readChunkHeader()
            if (chunkSize < 0)
                throw IOException("Negative chunk size")
            expectCrlf = false
            chunkOffset = 0
            if (chunkSize == 0)
                endOfStream = true
        }

        @Throws(IOException::class)
        override fun close() {
            source.close()
        }

        @Throws(IOException::class)
        override fun read(): Int {
            if (endOfStream)
                return -1
            if (chunkOffset >= chunkSize) {
                readNextChunk()
                if (endOfStream)
                    return -1
            }
            chunkOffset++
            return source.read()
        }

        @Throws(IOException::class)
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (endOfStream)
                return -1
            if (chunkOffset >= chunkSize) {
                readNextChunk()
                if (endOfStream)
                    return -1
            }
            // Never reads past the end of the current chunk, so a single call can return fewer
            // bytes than len.
            val maybeMoreChunk = Math.min(len, chunkSize - chunkOffset)
            val readed = source.read(b, off, maybeMoreChunk)
            chunkOffset += readed
            return readed
        }

        @Throws(IOException::class)
        override fun read(b: ByteArray): Int {
            return read(b, 0, b.size)
        }
    }

    /**
     * Blocking wrapper for resolveEndpoint; returns null when no candidate answered.
     */
    @JvmStatic
    fun connectPrinter(address: String, host: String?, communicateInfo: ProtocolFeatures, port: Int, cacheDir: File): PrinterEndpoint? {
        return runBlocking { resolveEndpoint(address, host, communicateInfo, port, cacheDir) }
    }
}
