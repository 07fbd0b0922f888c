// Common part of the outside services' stand-ins on loopback: OAuthStandIn is an HTTP server with an
// OAuth token endpoint that exchanges the one authorization code it hands out (and refresh tokens)
// for bearer tokens (also the Gmail stand-in's base); CloudStandIn adds, for the cloud storage
// stand-ins (Dropbox, Google Drive, Box, OneDrive, Facebook Graph), the files of a folder the run
// fills, named by their path relative to that folder.
package standin.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

abstract class OAuthStandIn : Closeable {
    protected val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var issued = 0

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The one authorization code the token endpoint exchanges for tokens. */
    val authorizationCode = "code-${System.nanoTime()}"

    @Volatile var accessToken: String? = null
        private set
    @Volatile var refreshToken: String? = null
        private set

    /** Issues a new token pair, as a completed sign-in would. */
    fun signIn(): Pair<String, String> {
        issued++
        accessToken = "access-$issued"
        refreshToken = "refresh-$issued"
        return Pair(accessToken!!, refreshToken!!)
    }

    /** Makes the current access token invalid, as its expiry does. */
    fun expireAccessToken() {
        accessToken = "access-expired-${++issued}"
    }

    protected fun start() = server.start()

    /** The OAuth token endpoint: a form with grant_type authorization_code or refresh_token. */
    protected fun token(exchange: HttpExchange) {
        val form = params(exchange.requestBody.readBytes().decodeToString())
        // Every failing request gets invalid_grant, an unsupported grant_type too, where OAuth
        // answers unsupported_grant_type for that.
        when {
            // The one code works on every exchange and no client id, secret or redirect URI is
            // checked, where OAuth codes are single-use and bound to their client.
            form["grant_type"] == "authorization_code" && form["code"] == authorizationCode -> {
                val (access, refresh) = signIn()
                // expires_in is only reported: the token stays valid until expireAccessToken or
                // the next sign-in, and the answer lacks the token_type OAuth requires.
                respond(exchange, 200, JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600))
            }
            form["grant_type"] == "refresh_token" && refreshToken != null && form["refresh_token"] == refreshToken -> {
                // Refresh tokens rotate, as Box's and Microsoft's do.
                val (access, refresh) = signIn()
                respond(exchange, 200, JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600))
            }
            else -> respond(exchange, 400, JSONObject().put("error", "invalid_grant"))
        }
    }

    /** True when the request carries the current bearer token (header or access_token query); else answers 401. */
    protected fun authorized(exchange: HttpExchange): Boolean {
        val token = accessToken
        val given = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: params(exchange.requestURI.rawQuery ?: "")["access_token"]
        if (token != null && given == token) return true
        respond(exchange, 401, JSONObject().put("error", "unauthorized"))
        return false
    }

    protected fun params(query: String): Map<String, String> = query.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    protected fun respond(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = when (body) {
            null -> null
            is ByteArray -> body
            else -> body.toString().toByteArray()
        }
        if (body != null && body !is ByteArray) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    override fun close() = server.stop(0)
}

abstract class CloudStandIn(val root: File) : OAuthStandIn() {
    fun idOf(file: File): String = file.relativeTo(root).invariantSeparatorsPath

    /** The file or folder with the given id ("" is the root), or null. */
    fun fileOf(id: String): File? = File(root, id).takeIf { it.exists() && it.canonicalPath.startsWith(root.canonicalPath) }

    /** Files and folders below [root] whose name contains [query], ignoring case. */
    fun search(query: String): List<File> =
        root.walkTopDown().filter { it != root && it.name.contains(query, ignoreCase = true) }.sortedBy { it.path }.toList()
}
