package com.torrofen.printhand.purchasing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the purchase API server (an outside service), on loopback. GET /pricing answers the
 * price list it is given, as the server's JSON array of {sku, price}; POST /activate refuses every
 * request, whatever code or token it carries: it issues no licence. Point the app at it with the
 * "web_api_url" app preference set to [url].
 */
class PurchaseApiStandIn(private val prices: Map<String, String>) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/pricing") { exchange ->
            val list = JSONArray()
            prices.forEach { (sku, price) -> list.put(JSONObject().put("sku", sku).put("price", price)) }
            respond(exchange, list.toString())
        }
        server.createContext("/activate") { exchange ->
            val code = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("license_code")
            val message = if (code.isEmpty()) "No licence is held for this device" else "The code $code is not valid"
            respond(exchange, JSONObject().put("status", "error").put("message", message).toString())
        }
        server.start()
    }

    private fun respond(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
