/*
 * Reads datagrams from the shared multicast socket until cancelled and turns each ProbeMatches
 * reply into a wsAddresses entry, mapping the endpoint Address to the first XAddrs URL. Only
 * matches whose Types text contains "Computer" are kept. Replies arriving before sendProbes has
 * created the map are dropped. Receive and parse failures go to errors, and the loop continues
 * with the next datagram.
 */
package app.printer.discovery

import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.MulticastSocket
import java.net.SocketException
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref.ObjectRef

fun kotlinx.coroutines.CoroutineScope.receiveProbeMatches(socket: MulticastSocket, errors: MutableList<Exception>, wsAddresses: ObjectRef<MutableMap<String, String>?>) {
    // One buffer is reused for every packet; a datagram longer than 4096 bytes is cut to that
    // size.
    val responseBuffer = ByteArray(4096)
    while (isActive) {
        try {
            val res = DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(res)
            // Only res.length bytes are parsed, so leftovers from a longer earlier packet in the
            // buffer are ignored.
            documentBuilder().parse(
                ByteArrayInputStream(
                    responseBuffer, 0,
                    res.length
                )
            )
                ?.getChildElement("Envelope")
                ?.getChildElement("Body")
                ?.getChildElement("ProbeMatches")
                ?.let { matches ->
                    matches.forEachElement { addr ->
                        addr.getChildElement("Types")?.textContent?.let { types ->
                            if (types.contains("Computer")) {
                                // XAddrs may list several space-separated URLs and only the first
                                // is kept; a later match with the same Address overwrites the
                                // earlier value.
                                addr.getChildElement("EndpointReference")
                                    ?.getChildElement("Address")?.textContent?.let { wsAddr ->
                                        addr.getChildElement("XAddrs")?.textContent?.let { xaddrs ->
                                            wsAddresses.element?.put(
                                                wsAddr,
                                                xaddrs.substringBefore(" ")
                                            )
                                        }
                                    }
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            //errors from a closed socket are not reported
            if (!(e is SocketException && (e.message?.contains("close") == true))) {
                errors.add(e)
            }
        }
    }
}
