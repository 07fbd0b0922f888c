/*
 * Asks one device for its metadata with a SOAP transfer Get posted over HTTP and reads names,
 * model and the hosted print service address from the reply. When the sender addresses are known
 * and the address parses, it stores a DiscoveredPrinter under the endpoint in output and launches
 * a publish on context. Every failure goes to the callback with a null list, and the endpoint's
 * placeholder stays null.
 */
package quamerio

import app.net.getIpv6Address
import app.net.withScopedAddress
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Node
import quamerio.WsdXmlUtil.DeviceIdentity
import quamerio.WsdXmlUtil.DiscoveredPrinter
import quamerio.WsdXmlUtil.findChild
import quamerio.WsdXmlUtil.forEachChild
import printer.util.AddressMerger
import app.print.WsdPrinter.PortInfo

internal fun CoroutineScope.resolveDevice(
    xAddr: String,
    endpoint: String,
    callback: (List<DiscoveredPrinter?>?, Throwable?) -> Unit,
    hosts: Map<String, MutableSet<InetAddress>>,
    output: MutableMap<String, DiscoveredPrinter?>,
    context: CoroutineScope
) {
    try {
        // The request is addressed to the endpoint from the probe match, and each call gets a
        // fresh random MessageID.
        val and = "<wsa:To>$endpoint</wsa:To>"
        val and2 = "<wsa:MessageID>urn:uuid:${UUID.randomUUID()}</wsa:MessageID>"
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"><soap:Header>$and<wsa:Action>http://schemas.xmlsoap.org/ws/2004/09/transfer/Get</wsa:Action>$and2<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address></wsa:ReplyTo></soap:Header><soap:Body></soap:Body></soap:Envelope>"
        val client = OkHttpClient.Builder().withScopedAddress(xAddr).build()
        client.newCall(
            Request.Builder()
                .url(getIpv6Address(client))
                .post(xml.toRequestBody("application/soap+xml; charset=utf-8".toMediaType()))
                .build()
        ).execute().use { response ->
            if (response.isSuccessful) {
                // A missing body throws here, and the catch at the end reports it.
                response.body?.byteStream()?.let { input ->
                    val document = WsdXmlUtil.documentBuilder.parse(input)
                    val envelope = document?.findChild("Envelope")
                    val body = envelope?.findChild("Body")
                    val metadata = body?.findChild("Metadata")
                    // Without Metadata nothing is stored or published, and the endpoint stays null
                    // in output.
                    if (metadata != null) {
                        var friendlyName: String? = null
                        var serial: String? = null
                        var manufacturer: String? = null
                        var model: String? = null
                        var address: String? = null

                        fun Node.parseHosted() {
                            // Prefixes are stripped before comparing. Only a Hosted entry whose
                            // Types mention PrinterServiceType sets address, and a later such
                            // entry overwrites an earlier one.
                            if (nodeName.substringAfter(":") == "Hosted") {
                                val types = findChild("Types")?.takeIf { printerType ->
                                    printerType.textContent?.contains("PrinterServiceType") == true
                                }
                                if (types != null) {
                                    address =
                                        findChild("EndpointReference")?.findChild("Address")?.textContent
                                }
                            }
                        }

                        fun Node.parseRelationship() {
                            forEachChild { node ->
                                node.parseHosted()
                            }
                        }

                        fun Node.parseThisModel() {
                            manufacturer = findChild("Manufacturer")?.textContent
                            model = findChild("ModelName")?.textContent
                        }

                        fun Node.parseThisDevice() {
                            friendlyName = findChild("FriendlyName")?.textContent
                            serial = findChild("SerialNumber")?.textContent
                        }

                        // Each metadata section may hold any of these parts
                        fun Node.parseTopLevel() {
                            // Later metadata sections overwrite earlier values. A ThisDevice
                            // without FriendlyName resets friendlyName to null.
                            findChild("ThisDevice")?.parseThisDevice()
                            findChild("ThisModel")?.parseThisModel()
                            findChild("Relationship")?.parseRelationship()
                        }

                        // Text children are harmless because findChild on them finds nothing.
                        metadata.forEachChild { node -> node.parseTopLevel() }
                        val tokenModel = AddressMerger.merge(manufacturer,
                            model ?: friendlyName ?: serial ?: endpoint
                        )
                        // This is the live set the listen loop keeps adding to, and the stored
                        // printer holds that same set.
                        val inetAddresses = hosts[endpoint]
                        val portInfo = address?.let { address ->
                            try {
                                val data = URI.create(address)
                                val port = data.port.takeUnless { it == -1 } ?: 80
                                val path = data.path.trimStart('/')
                                PortInfo(port, path)
                            } catch (e: Exception) {
                                // A malformed address is reported, but processing continues with
                                // null, so nothing is stored.
                                callback(null, e)
                                null
                            }
                        }
                        if (!inetAddresses.isNullOrEmpty() && portInfo != null) {
                            // Name and serial fall back to the endpoint, so a device that reports
                            // neither still gets an identity.
                            output[endpoint] = DiscoveredPrinter(DeviceIdentity(friendlyName ?: endpoint, serial ?: endpoint), inetAddresses, portInfo, tokenModel)
                            // Each resolved printer triggers a report of the full list, including
                            // placeholders not yet resolved.
                            context.launch {
                                publishCollectedDevice(output, callback)
                            }
                        }
                    }
                } ?: throw Exception("Response body is null")
            } else {
                // Any non-2xx status is turned into an exception so the catch below reports it.
                throw Exception("Response http ${response.code} :: ${response.message}")
            }
        }
    } catch (e: Exception) {
        // The entry is not removed, so this endpoint is not retried during the same discovery.
        callback(null, e)
    }
}
