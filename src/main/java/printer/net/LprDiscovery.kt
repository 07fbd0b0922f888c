/*
 * Finds printers on the local network and prints to them over a binary protocol whose packets
 * start with a 16-byte header beginning with the ASCII characters B, J, N, P. Discovery broadcasts
 * a probe over UDP to port 8611 and groups the answers by a 6-byte device key. It asks each new
 * device for a semicolon-separated property string and reports the growing list of LprRecord
 * values through a callback. Printing first gets a job id over UDP, then streams data over TCP in
 * acknowledged chunks, then sends an end-of-job packet. Every request takes its id from the one
 * shared sequence counter.
 */
package printer.net

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import printer.util.AddressMerger

object LprDiscovery {
    /**
     * Last request id handed out; shared by discovery, job setup and data transfer.
     */
    private var sequence = 0;

    /**
     * Wraps from 0xFFFF back to 1, so ids stay within 1..65535 and fit the 16-bit requestId header
     * field; 0 is never produced.
     */
    private fun nextSequence(): Int {
        sequence = (sequence + 1).takeIf { it <= 0xFFFF } ?: 1;
        return sequence;
    }

    /**
     * Repeats a code 0x10 job request until the device grants a job, and returns the granted id
     * taken from the reply's option field. A null reply (no answer within 1 s, or a mismatched
     * packet) just retries at once. A 0x8502 reply bumps copies, stores the reported length and
     * waits 1 s before asking again. Any other reply throws, including command 0 with option 0.
     */
    private suspend fun queryWithTimeout(
        hostname: String,
        communicateInfo: LprInfo,
        timeout: Int,
    ): Int {
        // Despite the name, this holds the start time; the loop throws once the elapsed
        // milliseconds reach timeout.
        val timeLimit = System.currentTimeMillis();
        var copies = 0;
        var length = 0;

        while (true) {
            // This check runs only between attempts, so one exchange of up to 1000 ms can push the
            // total past timeout.
            if (System.currentTimeMillis() - timeLimit >= timeout) {
                throw IOException("Protocol error timeout");
            }

            val userId = nextSequence();

            // The 0x188-byte payload holds copies in bytes 0..3 and length in 4..7, both
            // big-endian. Byte 8 stays zero, and three text fields start at 0x09, 0x49 and 0x89.
            val data = ByteArray(0x188);
            data[0] = (copies shr 24 and 0xFF).toByte();
            data[1] = (copies shr 16 and 0xFF).toByte();
            data[2] = (copies shr 8 and 0xFF).toByte();
            data[3] = (copies shr 0 and 0xFF).toByte();
            data[4] = (length shr 24 and 0xFF).toByte();
            data[5] = (length shr 16 and 0xFF).toByte();
            data[6] = (length shr 8 and 0xFF).toByte();
            data[7] = (length shr 0 and 0xFF).toByte();

            // Each text is cut to fit its slot, so a longer string is silently truncated rather
            // than overflowing into the next field.
            val bytesUserName = "android ".toByteArray();
            bytesUserName.copyInto(data, 9, 0, bytesUserName.size.coerceAtMost(63 /* 0x9 - 0x48 */));

            val bytesUserMail = "android_user".toByteArray();
            bytesUserMail.copyInto(
                data,
                0x49,
                0,
                bytesUserMail.size.coerceAtMost(63 /* 0x49 - 0x88 */)
            );

            val bytesDocName = "android_document".toByteArray();
            bytesDocName.copyInto(
                data,
                0x89,
                0,
                bytesDocName.size.coerceAtMost(255 /* 0x89 - 0x188 */)
            );


            // Each attempt gets a fresh request id, and exchangePacket accepts only a reply that
            // echoes it.
            val packet = PrinterPacket(code = 0x10, requestId = userId, payload = data);
            val response = withContext(Dispatchers.IO) {
                exchangePacket(
                    packet,
                    InetAddress.getByName(hostname),
                    communicateInfo.port,
                    1000
                )
            };

            // A null response means timeout or a non-matching reply; the loop simply tries again.
            if (response != null) {
                if (response.command == 0 && response.option != 0) return response.option;

                // The loop carries these values into the next request. For example, a first 0x8502
                // reply with payload 00 00 01 00 makes the next request send copies=1 and
                // length=256.
                if (response.command == 0x8502) {
                    copies++;
                    length = 0;
                    length += response.payload[0].toInt() and 0xFF shl 24;
                    length += response.payload[1].toInt() and 0xFF shl 16;
                    length += response.payload[2].toInt() and 0xFF shl 8;
                    length += response.payload[3].toInt() and 0xFF shl 0;
                    delay(1000);
                } else {
                    throw IOException("Protocol error ${response.command}");
                }
            }
        }
    }

    /**
     * Holds the discovery key: 12 lowercase hex characters taken from bytes 6..11 of the discovery
     * reply payload.
     */
    class LprFeatures(val mac: String)

    class LprInfo(
        val port: Int,
    )

    /**
     * The model field holds what AddressMerger.merge returned for manufacturer and model. hosts is
     * the live address set from discovery, so it can keep growing after the record is delivered.
     */
    class LprRecord(
        val token: LprFeatures,
        val hosts: Set<InetAddress>,
        val communicateInfo: LprInfo,
        val model: String,
        val commandSet: String?,
        val urf: String?,
    );

    /**
     * Requires the UDP job request to succeed before any TCP connection is made. If
     * queryWithTimeout throws, no socket is opened. timeout is used both as the UDP deadline and
     * as the TCP connect timeout.
     */
    suspend fun printToAddress(
        address: String,
        communicateInfo: LprInfo,
        timeout: Int,
        block: suspend OutputStream.() -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val id = queryWithTimeout(
                address,
                communicateInfo,
                timeout
            );

            // use closes the socket even when block or flush throws; in that case the end-of-job
            // packet is not sent.
            Socket().use {
                it.connect(InetSocketAddress(address, communicateInfo.port), timeout);

                val outputStream = it.getOutputStream();
                val printStream = PrintDataStream(
                    outputStream, id,
                    inputStream = it.getInputStream()
                );
                block(printStream);

                // Pushes out whatever block left in the buffer; data below a full buffer would
                // otherwise never be sent.
                printStream.flush();

                // The end-of-job packet (code 0x11, option = job id) goes to the raw socket
                // stream, and no reply is read for it.
                val packet = PrinterPacket(code = 0x11, requestId = nextSequence(), option = id);
                outputStream.write(serializePacket(packet));
                outputStream.flush();
            }
        }
    }

    @Suppress("unused")
    fun interface PrintContent {
        fun writeTo(output: OutputStream);
    }

    /**
     * Blocking entry point for non-coroutine callers: runBlocking holds the calling thread until
     * the whole print job finishes or fails.
     */
    @JvmStatic
    fun sendWithWriter(
        address: String,
        communicateInfo: LprInfo,
        timeout: Int,
        communication: PrintContent
    ) {
        // WARNING: Dangerous is ahead!
        runBlocking {
            printToAddress(address, communicateInfo, timeout) {
                communication.writeTo(this);
            };
        }
    }

    suspend fun discoverPrinters(
        timeout: Long,
        stopSignal: CompletableDeferred<*>,
        callback: (result: List<LprRecord?>?, exception: Exception?) -> Unit
    ) {
        // Reuses the caller's coroutine context so callbacks launched through scope run on the
        // caller's dispatcher, not on the IO threads.
        val scope = CoroutineScope(coroutineContext);

        // Both maps are keyed by the hex device key and written from several coroutines, hence the
        // synchronized wrappers. A null value in attachedInfo means the device answered but its
        // record is not ready yet.
        val addressMap = Collections.synchronizedMap(mutableMapOf<String, MutableSet<InetAddress>>())
        val attachedInfo = Collections.synchronizedMap(mutableMapOf<String, LprRecord?>());
        // One request id serves the whole session; the listener drops replies that carry any other
        // id.
        val requestId = nextSequence();
        withContext(Dispatchers.IO) {
            val socket = DatagramSocket();
            socket.broadcast = true;
            val listenJob = launch {
                listenForResponses(
                    socket,
                    requestId,
                    addressMap,
                    attachedInfo,
                    callback,
                    scope
                )
            };
            val sendJob = launch {
                sendDiscoveryProbes(
                    requestId,
                    callback,
                    socket,
                    attachedInfo,
                    scope
                )
            };

            // Discovery lasts until stopSignal completes or timeout ms pass. On expiry withTimeout
            // throws TimeoutCancellationException: the finally block still runs, but joinAll is
            // reached only when stopSignal completed first.
            try {
                withTimeout(timeout) {
                    stopSignal.await();
                };
            } finally {
                // Closing the socket is what ends the listener, because a blocking receive does
                // not react to coroutine cancellation. The closed-socket SocketException wakes it,
                // and isActive is then false.
                listenJob.cancel();
                sendJob.cancel();
                socket.close();
            }
            joinAll(listenJob, sendJob);
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun CoroutineScope.listenForResponses(
        socket: DatagramSocket,
        requestId: Int,
        address: MutableMap<String, MutableSet<InetAddress>>,
        attachedInfo: MutableMap<String, LprRecord?>,
        callback: (result: List<LprRecord?>?, exception: Exception?) -> Unit,
        scope: CoroutineScope
    ) {
        val buffer = ByteArray(0x1000);

        // The 4096-byte buffer is reused for every datagram, and parsePacket reads it directly.
        while (isActive) {
            try {
                val packet = DatagramPacket(buffer, buffer.size);
                socket.receive(packet);

                val response = parsePacket(buffer);

                // Only discovery replies (type 0x81, code 0x01) are used; other datagrams are
                // ignored without a callback.
                if (response != null && response.type == 0x81.toByte() && response.code == 0x01.toByte()) {
                    if (response.requestId != requestId) continue;

                    // Bytes 6..11 of the payload become 12 hex characters, e.g. 00 1a 2b 3c 4d 5e
                    // gives "001a2b3c4d5e". Replies from one device on several addresses share
                    // this key.
                    val key = response.payload.copyOfRange(0x06, 0x0C).toHexString(HexFormat.Default);

                    val remoteAddress = packet.address;
                    // The set is created and stored on first sight of a key. The same device seen
                    // on another address later only adds to it.
                    val existingAddresses = address[key] ?: CopyOnWriteArraySet<InetAddress>().apply {
                        address[key] = this;
                    }
                    existingAddresses.add(remoteAddress)

                    // Storing null before launching marks the key as queried, so each device gets
                    // at most one property request per session, even if that request fails.
                    if (!attachedInfo.containsKey(key)) {
                        attachedInfo[key] = null;
                        launch {
                            parseDeviceResponse(
                                remoteAddress,
                                8611, key, address, attachedInfo, callback, scope
                            );
                        };
                    }
                }
            } catch (e: Exception) {
                // A SocketException whose message contains "close" comes from shutting down the
                // socket and is not reported. Every other error goes to callback and listening
                // continues.
                if (e is SocketException) {
                    if (e.message?.contains("close") == true) continue;
                }
                callback(null, e);
            }
        }
    }

    /**
     * Blocking query for one device's properties. It sends code 0x30 to the address that answered
     * discovery and waits up to 2000 ms. If there is no reply, the entry stays null and is not
     * retried. Exceptions, including a payload too short to read, go to callback as an error.
     */
    private fun parseDeviceResponse(
        remoteAddress: InetAddress,
        port: Int,
        key: String,
        address: Map<String, Set<InetAddress>>,
        attachedInfo: MutableMap<String, LprRecord?>,
        callback: (result: List<LprRecord?>?, exception: Exception?) -> Unit,
        scope: CoroutineScope
    ) {
        try {
            val response = exchangePacket(
                PrinterPacket(code = 0x30, requestId = nextSequence()),
                remoteAddress,
                port,
                2000
            );

            if (response != null) {
                var commandSet: String? = null;
                var model: String? = null;
                var description: String? = null;
                var manufacturer: String? = null;
                var urf: String? = null;
                var length = 0;
                // The first two payload bytes give the text length, big-endian. For example, 00 0A
                // followed by 12 bytes decodes only the first 10 text bytes.
                length += response.payload[0].toInt() and 0xFF shl 8;
                length += response.payload[1].toInt() and 0xFF shl 0;
                // minOf keeps decoding within the payload when the stated length is larger than
                // what arrived.
                val contents = response.payload.decodeToString(2, minOf(2 + length, response.payload.size));
                val propPairs = contents.split(";");

                for (pair in propPairs) {
                    // A pair without ":" yields the whole pair as both name and value, so it
                    // matches a case only if it is itself a key name. Later duplicates overwrite
                    // earlier ones. The empty piece after a trailing ";" matches nothing.
                    val name = pair.substringBefore(":");
                    val value = pair.substringAfter(":");

                    when (name) {
                        "MFG", "MFR", "MANUFACTURER" -> {
                            manufacturer = value;
                        }

                        "CMD", "COMMAND SET" -> {
                            commandSet = value;
                        }

                        "DES", "DESCRIPTION" -> {
                            description = value;
                        }

                        "MDL", "MODEL" -> {
                            model = value;
                        }

                        "URF" -> {
                            urf = value;
                        }
                    }
                }

                // Falls back to the description, then to the hex key, so a model value is always
                // present.
                val actualModel = model ?: description ?: key;
                val mergedAddress = AddressMerger.merge(manufacturer, actualModel);

                val addresses = address[key];
                // No record is published if no address is stored for the key.
                if (addresses?.isNotEmpty() == true) {
                    val value =
                        LprRecord(
                            LprFeatures(key),
                            addresses,
                            LprInfo(port),
                            mergedAddress,
                            commandSet = commandSet,
                            urf = urf
                        );
                    attachedInfo[key] = value;
                    // The snapshot is taken while holding the map's own lock, which a
                    // synchronizedMap requires for iterating its values. Null entries for devices
                    // still being queried appear in the list.
                    scope.launch {
                        callback(synchronized(attachedInfo) { attachedInfo.values.toList() }, null);
                    };
                }
            }
        } catch (e: Exception) {
            callback(null, e);
        }
    }

    private suspend fun CoroutineScope.sendDiscoveryProbes(
        requestId: Int,
        callback: (result: List<LprRecord?>?, exception: Exception?) -> Unit,
        socket: DatagramSocket,
        attachedInfo: MutableMap<String, LprRecord?>,
        scope: CoroutineScope
    ) {
        // The probe is a bare 16-byte header (code 0x01, no payload) carrying the session request
        // id.
        val probePacket = serializePacket(PrinterPacket(code = 0x1, requestId = requestId));
        val broadcastAddresses = mutableSetOf<InetAddress>();

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces();
            val broadcastInterfaces = interfaces.toList().filter { networkInterface ->
                networkInterface.isUp && networkInterface.supportsMulticast() &&
                        networkInterface.inetAddresses.toList().isNotEmpty()
            };

            // Each qualifying interface adds the IPv4 limited broadcast address, which the set
            // keeps only once. It also adds the IPv6 all-nodes link-local multicast address scoped
            // to that interface by name. If enumeration fails, the error goes to callback and the
            // set may stay empty, leaving the loop to only wait.
            for (interface0 in broadcastInterfaces) {
                broadcastAddresses.add(InetAddress.getByName("255.255.255.255"));
                val address = "FF02::1%" + interface0.name;
                broadcastAddresses.add(InetAddress.getByName(address));
            }
        } catch (e: Exception) {
            callback(null, e);
        }

        val addressesToProbe = broadcastAddresses.toSet();

        // Probes go out again every second until cancellation, so devices that missed an earlier
        // probe can still answer.
        while (isActive) {
            for (addressToProbe in addressesToProbe) {
                try {
                    val outgoing = DatagramPacket(
                        probePacket,
                        probePacket.size,
                        addressToProbe,
                        8611
                    );
                    socket.send(outgoing);

                    // This fires after every successful send, so callback gets a full snapshot
                    // once per address each round, even when nothing changed.
                    scope.launch {
                        callback(synchronized(attachedInfo) { attachedInfo.values.toList() }, null);
                    };
                } catch (e: Exception) {
                    if (e is SocketException) {
                        if (e.message?.contains("close") == true) continue;
                    }
                    callback(null, e);
                }
            }

            delay(1000L);
        }
    }

    /**
     * In-memory form of one packet. Requests default to type 0x01, while accepted replies carry
     * 0x81. command, requestId and option are written as 16 bits each.
     */
    private class PrinterPacket(
        val type: Byte = 0x01,
        val code: Byte,
        val command: Int = 0,
        val requestId: Int,
        val option: Int = 0,
        val payload: ByteArray = ByteArray(0)
    )

    /**
     * One send and at most one receive on a fresh ephemeral socket, so the reply must come back to
     * that socket's port. Returns null on timeout or when the reply's type, code or requestId does
     * not match. Other I/O errors propagate.
     */
    private fun exchangePacket(
        packet: PrinterPacket,
        remoteAddress: InetAddress,
        port: Int,
        timeout: Int
    ): PrinterPacket? {
        DatagramSocket().use {
            it.soTimeout = timeout;

            try {
                val data = serializePacket(packet);
                val outgoing = DatagramPacket(data, data.size, remoteAddress, port);
                it.send(outgoing);

                val buffer = ByteArray(0x1000);
                val incoming = DatagramPacket(buffer, buffer.size);
                it.receive(incoming);

                // Checking code and requestId against the request rejects stray or late replies
                // meant for other exchanges.
                return parsePacket(buffer)
                    ?.takeIf { response -> response.type == 0x81.toByte() }
                    ?.takeIf { response -> response.code == packet.code }
                    ?.takeIf { response -> response.requestId == packet.requestId };
            } catch (_: SocketTimeoutException) {
                return null;
            }
        }
    }

    /**
     * Buffers print data in 4096-byte chunks and sends each chunk as code 0x21 packets tagged with
     * the job id in option. Each packet must be acknowledged over the same TCP connection.
     */
    class PrintDataStream(
        private val output: OutputStream,
        private val requestId: Int,
        private val inputStream: InputStream,
    ) : OutputStream() {
        private val buffer = ByteArray(0x1000);
        private var position = 0;

        /**
         * Keeps sending the unacknowledged tail of the buffer until the device reports that every
         * buffered byte arrived. It gives up after 180 s or on any protocol error.
         */
        override fun flush() {
            if (position == 0) return;

            // Start time of this flush; the 180 s limit covers all resends of the current buffer.
            val timeLimit = System.currentTimeMillis();
            var progress = 0;
            while (true) {
                if (System.currentTimeMillis() - timeLimit >= 1000 * 180) {
                    throw IOException("Network or printer error");
                }

                // Sends buffer[progress, position). After a partial acknowledgement only the rest
                // is resent, e.g. position 4096 with 1000 acknowledged resends 3096 bytes starting
                // at 1000.
                output.write(
                    serializePacket(
                        PrinterPacket(
                            code = 0x21,
                            requestId = nextSequence(),
                            option = requestId,
                            payload = buffer.copyOfRange(progress, position),
                        )
                    )
                );
                output.flush();

                val bytes = ByteArray(0x10);
                // A single read must return the full count; a shorter read is treated as end of
                // stream.
                if (inputStream.read(bytes) != 0x10) throw Exception("Unexpected end of stream");
                var length = 0;
                length += bytes[0xc].toInt() and 0xFF shl 24;
                length += bytes[0xd].toInt() and 0xFF shl 16;
                length += bytes[0xe].toInt() and 0xFF shl 8;
                length += bytes[0xf].toInt() and 0xFF shl 0;
                // Bytes 12..15 of the reply header give its payload length, which must fit in
                // 0..4096 before it is allocated and read.
                if (length < 0 || length > buffer.size) {
                    throw IOException("Protocol error invalid length $length");
                }
                val remainBytes = ByteArray(length);
                if (inputStream.read(remainBytes) != length) {
                    throw Exception("Unexpected end of stream");
                }

                val incoming = bytes + remainBytes;

                // An unparseable reply leaves the loop and ends in the IOException below.
                val packet = parsePacket(incoming) ?: break;

                // Each reply's first four payload bytes are added to progress, so acknowledgements
                // accumulate across resends.
                if (packet.command == 0) {
                    progress += packet.payload[0].toInt() and 0xFF shl 24;
                    progress += packet.payload[1].toInt() and 0xFF shl 16;
                    progress += packet.payload[2].toInt() and 0xFF shl 8;
                    progress += packet.payload[3].toInt() and 0xFF shl 0;

                    // Emptying the buffer only after a full acknowledgement means later writes
                    // start at offset 0 again.
                    if (progress == position) {
                        position = 0;
                        return;
                    }
                } else {
                    throw IOException("Protocol error ${packet.command}");
                }
            }
            // Reached only when a reply fails to parse.
            throw IOException("Network or printer error");
        }

        override fun write(b: Int) {
            // Flushes as soon as the buffer is full, so position never points past the end on the
            // next write.
            buffer[position++] = b.toByte();

            if (position >= buffer.size) {
                flush();
            }
        }

        override fun write(dat: ByteArray) {
            this.write(dat, 0, dat.size);
        }

        /**
         * Copies in pieces no larger than the free space. For example, with position 4000 and len
         * 200, 96 bytes fill the buffer and trigger a flush, and the remaining 104 start the next
         * chunk.
         */
        override fun write(dat: ByteArray, off: Int, len: Int) {
            var sourceOffset = off;
            var sourceLength = len;

            while (sourceLength > 0) {
                var writtenLength = buffer.size - position;
                if (writtenLength > sourceLength) writtenLength = sourceLength;

                dat.copyInto(buffer, position, sourceOffset, sourceOffset + writtenLength);

                sourceLength -= writtenLength;
                sourceOffset += writtenLength;
                position += writtenLength;

                if (position >= buffer.size) {
                    flush();
                }
            }
        }
    }


    /**
     * Rejects data under 16 bytes or without the four-character signature. Bytes after the stated
     * payload are ignored, which allows parsing a whole reused receive buffer.
     */
    private fun parsePacket(data: ByteArray): PrinterPacket? {
        if (data.size < 0x10) return null;
        if (data[0] != 'B'.code.toByte()) return null;
        if (data[1] != 'J'.code.toByte()) return null;
        if (data[2] != 'N'.code.toByte()) return null;
        if (data[3] != 'P'.code.toByte()) return null;

        val type = data[0x04];
        val code = data[0x05];
        var command = 0;
        command += data[0x06].toInt() and 0xFF shl 8;
        command += data[0x07].toInt() and 0xFF shl 0;
        var requestId = 0;
        requestId += data[0x08].toInt() and 0xFF shl 8;
        requestId += data[0x09].toInt() and 0xFF shl 0;
        var option = 0;
        option += data[0x0a].toInt() and 0xFF shl 8;
        option += data[0x0b].toInt() and 0xFF shl 0;

        var payloadLength = 0;
        payloadLength += data[0x0c].toInt() and 0xFF shl 24;
        payloadLength += data[0x0d].toInt() and 0xFF shl 16;
        payloadLength += data[0x0e].toInt() and 0xFF shl 8;
        payloadLength += data[0x0f].toInt() and 0xFF shl 0;
        // A length with the top bit set reads as negative; such a length, or one larger than the
        // bytes after the header, returns null instead of throwing.
        if (payloadLength < 0 || payloadLength > data.size - 0x10) return null;
        payloadLength += 0x10;

        val payloadData = data.copyOfRange(0x10, payloadLength);

        return PrinterPacket(
            type,
            code,
            command,
            requestId,
            option,
            payloadData
        );
    }

    /**
     * Exact inverse of parsePacket's layout. command, requestId and option keep only their low 16
     * bits, e.g. requestId 0x1234 becomes bytes 12 34.
     */
    private fun serializePacket(input: PrinterPacket): ByteArray {
        val length = input.payload.size;

        val data = byteArrayOf(
            'B'.code.toByte(),
            'J'.code.toByte(),
            'N'.code.toByte(),
            'P'.code.toByte(),
            input.type,
            input.code,
            (input.command shr 8 and 0xff).toByte(),
            (input.command shr 0 and 0xff).toByte(),
            (input.requestId shr 8 and 0xff).toByte(),
            (input.requestId shr 0 and 0xff).toByte(),
            (input.option shr 8 and 0xff).toByte(),
            (input.option shr 0 and 0xff).toByte(),
            (length shr 24 and 0xff).toByte(),
            (length shr 16 and 0xff).toByte(),
            (length shr 8 and 0xff).toByte(),
            (length shr 0 and 0xff).toByte(),
        );

        // The result is always 16 header bytes plus the payload, whose size is stored big-endian
        // in bytes 12..15.
        return data + input.payload;
    }
}
