/*
 * Finds computers through WS-Discovery and adds their names to hosts. A receiver and a probe
 * sender share a multicast socket on port 3702 and run on the IO dispatcher; after five seconds
 * both are cancelled and the socket closed. Each endpoint collected meanwhile is then sent a SOAP
 * Transfer Get over HTTP, and the Computer name under Relationship/Host in the reply is trimmed
 * before any slash or backslash. A failure for one endpoint goes to errors without stopping the
 * others.
 */
package app.printer.discovery

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.net.getIpv6Address
import app.net.withScopedAddress
import java.net.MulticastSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref.ObjectRef

suspend fun CoroutineScope.fetchWsDiscoveryMetadata(hosts:ObjectRef<MutableSet<String>?>,errors:MutableList<Exception>) {
    val wsAddresses = ObjectRef<MutableMap<String, String>?>()
    val socket = MulticastSocket(3702)
    val responseJob=launch(Dispatchers.IO) {
        receiveProbeMatches(socket, errors, wsAddresses)
    }
    val queryJob=launch(Dispatchers.IO) {
        sendProbes(socket, 3702, wsAddresses, errors)
    }
    try {
        //collect answers for 5 seconds
        delay(5000)
    } finally {
        // Cancelling does not interrupt a blocked socket.receive; closing the socket does, and the
        // resulting "closed" SocketException is the one both loops leave out of errors.
        responseJob.cancel()
        queryJob.cancel()
        socket.close()
    }
    // hosts stays null when no probe was ever sent successfully, so the collector can tell that
    // case from finding nothing.
    wsAddresses.element?.let { addresses ->
        hosts.element = mutableSetOf()
        val mt = "application/soap+xml; charset=utf-8".toMediaType()
        // addr is the endpoint Address from ProbeMatches and goes into wsa:To; wsAddr is the first
        // XAddrs URL and is where the request is sent.
        addresses.forEach { (addr, wsAddr) ->
            try {
                val header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">" +
                        "<soap:Header>" +
                        "<wsa:To>$addr</wsa:To>" +
                        "<wsa:Action>http://schemas.xmlsoap.org/ws/2004/09/transfer/Get</wsa:Action>" +
                        "<wsa:MessageID>urn:uuid:${UUID.randomUUID()}</wsa:MessageID>" +
                        "<wsa:ReplyTo>" +
                        "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>" +
                        "</wsa:ReplyTo>" +
                        "</soap:Header><soap:Body></soap:Body></soap:Envelope>"
                val scopedClient=OkHttpClient.Builder().withScopedAddress(wsAddr).build()
                val rq = Request.Builder().url(scopedClient.getIpv6Address())
                    .post(header.toRequestBody(mt))
                    .build()
                scopedClient.newCall(rq).execute().use { resp ->
                    if (!resp.isSuccessful)
                        throw Exception("Response http ${resp.code} :: ${resp.message}")
                    val body = resp.body ?: throw Exception("Response body is null")
                    val doc = documentBuilder().parse(body.byteStream())
                    doc?.getChildElement("Envelope")?.getChildElement("Body")
                        ?.getChildElement("Metadata")?.let { node ->
                            node.forEachElement { el ->
                                el.getChildElement("Relationship")?.getChildElement("Host")
                                    ?.getChildElement("Computer")?.textContent?.let { v ->
                                        val computerName = v.substringBefore("/")
                                            .substringBefore("\\")
                                        // A Computer value such as "pc1/Workgroup" is stored as
                                        // "pc1"; duplicates from several endpoints collapse in the
                                        // set.
                                        hosts.element?.add(computerName)
                                    }
                            }
                        }
                }
            } catch (e: Exception) {
                errors.add(e)
            }
        }
    }
}
