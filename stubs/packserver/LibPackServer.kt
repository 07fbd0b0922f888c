// Stand-in for the library pack server (downloads.example/android/libpacks), which is outside: serves
// on loopback the pack zips a run puts in its folder, as GET <url>/<pack>.zip, and 404 for any other.
package packserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class LibPackServer(private val packsDir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val pack = File(packsDir, exchange.requestURI.path.substringAfterLast('/'))
                if (exchange.requestMethod == "GET" && pack.isFile && pack.name.endsWith(".zip")) {
                    exchange.sendResponseHeaders(200, pack.length())
                    pack.inputStream().use { input -> input.copyTo(exchange.responseBody) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
