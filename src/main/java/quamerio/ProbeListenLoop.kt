/*
 * Receives datagram replies on the given multicast socket, parses each one as a SOAP envelope and
 * walks the ProbeMatches inside it. Each match that names a printer endpoint with a usable XAddr
 * adds the sender to hosts. The first match for an endpoint also puts a null placeholder in
 * printers and launches resolveDevice for it. The loop runs until its scope is cancelled, and
 * closing the socket is what unblocks a pending receive so that check can run.
 */
package quamerio

import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.w3c.dom.Node
import quamerio.WsdXmlUtil.DiscoveredPrinter
import quamerio.WsdXmlUtil.findChild
import quamerio.WsdXmlUtil.forEachChild

internal fun CoroutineScope.processProbeListenLoop(
    socket: MulticastSocket,
    callback: (List<DiscoveredPrinter?>?, Throwable?) -> Unit,
    hosts: MutableMap<String, MutableSet<InetAddress>>,
    printers: MutableMap<String, DiscoveredPrinter?>,
    context: CoroutineScope
) {
    val buffer = ByteArray(4096)
    // Checked only between packets, because receive blocks until data arrives or the socket
    // closes.
    while (this@processProbeListenLoop.isActive) {
        try {
            val receivePacket = DatagramPacket(buffer, buffer.size)
            socket.receive(receivePacket)

            // Only this packet's bytes are parsed because the buffer is reused; a datagram longer
            // than 4096 bytes is truncated and then fails to parse.
            val input = ByteArrayInputStream(buffer, 0, receivePacket.length)
            val document = WsdXmlUtil.documentBuilder.parse(input)

            // A missing level yields null and the packet is dropped without a report. Whitespace
            // text children reach handleProbeMatch too, and they are ignored there because they
            // have no Types child.
            val envelope = document?.findChild("Envelope")
            val body = envelope?.findChild("Body")
            val probeMatches = body?.findChild("ProbeMatches")

            probeMatches?.forEachChild { node ->
                handleProbeMatch(receivePacket, hosts, printers, this@processProbeListenLoop, callback, context, node)
            }
        } catch (e: Exception) {
            // discover cancels the loop and then closes the socket, so this error ends the loop
            // quietly. Parse and other I/O errors are reported, and listening goes on.
            if (e is SocketException && e.message?.contains("close") == true) {
                // the socket was closed to stop listening
            } else {
                callback(null, e)
            }
        }
    }
}

private fun handleProbeMatch(
    receivePacket: DatagramPacket,
    hosts: MutableMap<String, MutableSet<InetAddress>>,
    printers: MutableMap<String, DiscoveredPrinter?>,
    listenScope: CoroutineScope,
    callback: (List<DiscoveredPrinter?>?, Throwable?) -> Unit,
    context: CoroutineScope,
    node: Node
) {
    val isPrinter = node.findChild("Types")?.textContent?.contains("PrintDeviceType") ?: false
    val endpoint = node.findChild("EndpointReference")?.findChild("Address")?.textContent
    val hostAddress = receivePacket.address.hostAddress
    // IPv6 addresses may carry a "%scope" suffix
    val host = hostAddress.substringBefore("%")

    val xAddrs = node.findChild("XAddrs")
    // XAddrs is a space-separated list; the entry whose host part starts with the sender's address
    // is kept, with its scope suffix put back.
    val xAddr = xAddrs?.textContent?.split(" ")
        ?.find { xAddr -> xAddr.substringAfter("://").removePrefix("[").startsWith(host, true) }
        ?.replace(host, hostAddress, ignoreCase = true)

    if (isPrinter && endpoint != null && xAddr != null) {
        // Runs for every matching reply, so a printer answering from several addresses collects
        // all of them, and the set drops repeats.
        hosts.getOrPut(endpoint) { CopyOnWriteArraySet() }.add(receivePacket.address)
        // The placeholder marks the endpoint as in progress, so later matches only add addresses
        // and start no second resolve.
        if (endpoint !in printers) {
            printers[endpoint] = null
            listenScope.launch {
                resolveDevice(
                    xAddr = xAddr,
                    endpoint = endpoint,
                    callback = callback,
                    hosts = hosts,
                    output = printers,
                    context = context
                )
            }
        }
    }
}
