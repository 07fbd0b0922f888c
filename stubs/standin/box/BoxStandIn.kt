// Stand-in for the Box API (www.box.com/api/oauth2/token; api.box.com/2.0: folders/<id>/items,
// search?type=file, files/<id>/content; an outside service) on loopback, serving the files under
// [root] (folder id "0"; other ids are paths with "!" for "/"). Point the app at it with the cloud
// settings "host:www.box.com" and "host:api.box.com" set to [url].
package standin.box

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import standin.cloud.CloudStandIn

class BoxStandIn(root: File) : CloudStandIn(root) {
    init {
        server.createContext("/api/oauth2/token") { token(it) }
        server.createContext("/2.0/folders/") { exchange ->
            if (!authorized(exchange)) return@createContext
            val id = exchange.requestURI.path.removePrefix("/2.0/folders/").removeSuffix("/items")
            val folder = fileOf(if (id == "0") "" else id.replace('!', '/'))?.takeIf { it.isDirectory }
            if (folder == null) respond(exchange, 404, JSONObject().put("code", "not_found"))
            else page(exchange, folder.listFiles()!!.sorted())
        }
        server.createContext("/2.0/search") { exchange ->
            if (authorized(exchange)) page(exchange, search(params(exchange.requestURI.rawQuery)["query"] ?: "").filter { it.isFile })
        }
        server.createContext("/2.0/files/") { exchange ->
            if (!authorized(exchange)) return@createContext
            val file = fileOf(exchange.requestURI.path.removePrefix("/2.0/files/").removeSuffix("/content").replace('!', '/'))?.takeIf { it.isFile }
            if (file == null) respond(exchange, 404, JSONObject().put("code", "not_found"))
            else {
                exchange.responseHeaders.add("Content-Type", URLConnection.getFileNameMap().getContentTypeFor(file.name) ?: "application/octet-stream")
                // The bytes come back with 200, where Box answers 302 with a Location to a
                // download server.
                respond(exchange, 200, file.readBytes())
            }
        }
        start()
    }

    /** Answers the entries from the request's offset, at most its limit of them. */
    private fun page(exchange: HttpExchange, files: List<File>) {
        val query = params(exchange.requestURI.rawQuery ?: "")
        val offset = query["offset"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: 100
        respond(exchange, 200, JSONObject().put("total_count", files.size).put("offset", offset).put("limit", limit)
            .put("entries", JSONArray(files.drop(offset).take(limit).map {
                // The fields query is ignored and each entry has a fixed set, whereas Box returns
                // just the requested fields.
                JSONObject().put("type", if (it.isDirectory) "folder" else "file").put("id", idOf(it).replace('/', '!'))
                    .put("name", it.name).put("modified_at", dateFormat.format(Date(it.lastModified())))
                    .apply { if (it.isFile) put("extension", it.extension) }
            })))
    }

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
