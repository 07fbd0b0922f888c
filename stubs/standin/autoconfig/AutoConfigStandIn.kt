// Stand-in for the Thunderbird autoconfig service (autoconfig.thunderbird.net/v1.1/<domain>, an
// outside service), on loopback. It answers the clientConfig XML for the domains it is given,
// 404 for others. Point the app at it with the cloud setting "host:autoconfig.thunderbird.net" = [url].
package standin.autoconfig

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class AutoConfigStandIn(private val domains: Map<String, List<Server>>) : Closeable {
    /** An incomingServer entry: [type] "imap" or "pop3", [socketType] "SSL", "STARTTLS" or "plain". */
    class Server(val type: String, val hostname: String, val port: Int, val socketType: String, val username: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1.1/") { exchange ->
            val servers = domains[exchange.requestURI.path.removePrefix("/v1.1/")]
            // Every answer has one fixed provider id and name and incoming servers alone, unlike
            // Thunderbird's configs, which name their provider and also list outgoingServer
            // entries.
            val body = servers?.joinToString("", "<?xml version=\"1.0\"?><clientConfig version=\"1.1\"><emailProvider id=\"x\"><displayName>Mail</displayName>", "</emailProvider></clientConfig>") {
                "<incomingServer type=\"${it.type}\"><hostname>${it.hostname}</hostname><port>${it.port}</port>" +
                    "<socketType>${it.socketType}</socketType><username>${it.username}</username><authentication>password-cleartext</authentication></incomingServer>"
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
