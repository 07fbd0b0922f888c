// Stand-ins for the two print servers the app hands rendered pages to over HTTP (outside services):
// the desktop client that shares a computer's printers (GET /printers, POST /newjob, POST /post) and
// the business cloud print server (SOAP Login, PrePostJob2, UpdateJob, Logoff, and the page upload).
// Both listen on loopback, list the printers a run gives them, and keep every job and page they receive.
package standin.printer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** A printer the server shares; sizes and trays are left to the driver's own lists. */
class SharedPrinter(val id: String, val title: String, val color: Boolean, val duplex: Boolean, val stripes: Boolean)

/** A job as created: [fields] are the job element's children (copies, color, paper-format, ...). */
class ServerJob(val id: String, val fields: Map<String, String>) {
    /** Uploaded pages in order: the PA-Page header ("1/2") and the body. */
    val pages: MutableList<Pair<String, ByteArray>> = CopyOnWriteArrayList()
    /** The page count the client reported when it finished the job (business server only). */
    var finishedPages: Int? = null
}

abstract class PrintServer(private val printers: List<SharedPrinter>) : AutoCloseable {
    val jobs: MutableList<ServerJob> = CopyOnWriteArrayList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    protected abstract fun handle(exchange: HttpExchange)

    protected fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    protected fun parse(exchange: HttpExchange): Element =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.requestBody).documentElement

    protected fun Element.child(name: String): Element? {
        for (i in 0 until childNodes.length) {
            val node = childNodes.item(i)
            if (node is Element && node.nodeName == name) return node
        }
        return null
    }

    protected fun Element.fields(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (i in 0 until childNodes.length) (childNodes.item(i) as? Element)?.let { map[it.nodeName] = it.textContent }
        return map
    }

    protected fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    protected fun printerList(): String = printers.joinToString("") {
        "<printer><title>${escape(it.title)}</title><public-id>${escape(it.id)}</public-id><details>" +
            "<capabilities stripes=\"${it.stripes}\" color=\"${if (it.color) 1 else 0}\" duplex=\"${if (it.duplex) 1 else 0}\"/>" +
            "</details></printer>"
    }

    /** Creates a job for a shared printer, or null when the job names no printer this server shares. */
    protected fun createJob(fields: Map<String, String>): ServerJob? {
        if (printers.none { it.id == fields["printer"] }) return null
        return ServerJob((jobs.size + 1).toString(), fields).also { jobs.add(it) }
    }

    protected fun receivePage(exchange: HttpExchange): Boolean {
        val job = jobs.firstOrNull { it.id == exchange.requestHeaders.getFirst("PA-Job") } ?: return false
        job.pages.add(exchange.requestHeaders.getFirst("PA-Page").orEmpty() to exchange.requestBody.readBytes())
        return true
    }

    override fun close() = server.stop(0)
}

/** The desktop client: lists its printers, creates jobs and takes their pages. */
class DesktopPrintServer(printers: List<SharedPrinter>) : PrintServer(printers) {
    override fun handle(exchange: HttpExchange) {
        when (exchange.requestMethod + " " + exchange.requestURI.path) {
            "GET /printers" -> reply(exchange, 200, "<data><printers>${printerList()}</printers></data>")
            "POST /newjob" -> {
                val job = parse(exchange).child("job")?.fields()?.let { createJob(it) }
                if (job == null) reply(exchange, 400, "") else reply(exchange, 200, "<data><job id=\"${job.id}\"/></data>")
            }
            "POST /post" -> reply(exchange, if (receivePage(exchange)) 200 else 404, "")
            else -> reply(exchange, 404, "")
        }
    }
}

/** The business cloud server for one signed-in account: only requests that carry its [token] are served. */
class BusinessPrintServer(printers: List<SharedPrinter>, private val token: String) : PrintServer(printers) {
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path == "/upload") {
            val ok = exchange.requestHeaders.getFirst("PA-Token") == token && receivePage(exchange)
            reply(exchange, if (ok) 200 else 403, "")
            return
        }
        // The default DocumentBuilderFactory is not namespace-aware, so the body is found only by
        // the literal name soap:Body; a SOAP server matches by namespace, so an envelope using
        // another prefix is not understood by this stub.
        val operation = parse(exchange).child("soap:Body")!!.childNodes.item(0) as Element
        val data = operation.child("Param")!!.child("data")!!
        val result = when {
            data.child("token")?.textContent != token -> null to "Not signed in"
            operation.nodeName == "Login" ->
                (if (data.getAttribute("echo") == "favorites") "<favorites>${printerList()}</favorites>" else "") to null
            operation.nodeName == "PrePostJob2" -> createJob(data.child("job")!!.fields())
                ?.let { "<job id=\"${it.id}\"/><post-address>$url/upload</post-address>" to null } ?: (null to "No such printer")
            operation.nodeName == "UpdateJob" -> {
                val update = data.child("job")!!
                jobs.firstOrNull { it.id == update.getAttribute("id") }
                    ?.let { it.finishedPages = update.getAttribute("pages").toInt(); "" to null } ?: (null to "No such job")
            }
            operation.nodeName == "Logoff" || operation.nodeName == "Logout" -> "" to null
            else -> null to "Unknown operation"
        }
        val name = operation.nodeName
        val body = if (result.second == null) "<result success=\"true\">${result.first}</result>"
            else "<result success=\"false\"><error>${escape(result.second!!)}</error></result>"
        reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
            "<${name}Response xmlns=\"http://www.printeranywhere.com/\"><${name}Result>$body</${name}Result></${name}Response>" +
            "</soap:Body></soap:Envelope>")
    }
}
