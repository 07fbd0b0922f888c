// Stand-in for the Dropbox API (api.dropboxapi.com: oauth2/token, 2/files/list_folder,
// 2/files/search_v2; content.dropboxapi.com: 2/files/download; an outside service) on loopback,
// serving the files under [root]. Point the app at it with the cloud settings
// "host:api.dropboxapi.com" and "host:content.dropboxapi.com" set to [url].
package standin.dropbox

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import standin.cloud.CloudStandIn

class DropboxStandIn(root: File) : CloudStandIn(root) {
    init {
        server.createContext("/oauth2/token") { token(it) }
        server.createContext("/2/files/list_folder") { api(it) { body ->
            // A path is "" for the root, "id:<id>" or "/<path>".
            val folder = fileOf(body.getString("path").removePrefix("id:").removePrefix("/"))?.takeIf { it.isDirectory }
            // All entries come in one answer with an empty cursor and recursive is ignored, where
            // Dropbox may page and can list subtrees.
            folder?.let { JSONObject().put("entries", JSONArray(it.listFiles()!!.sorted().map(::entry))).put("cursor", "").put("has_more", false) }
        } }
        server.createContext("/2/files/search_v2") { api(it) { body ->
            JSONObject().put("matches", JSONArray(search(body.getString("query")).map {
                JSONObject().put("metadata", JSONObject().put(".tag", "metadata").put("metadata", entry(it)))
            })).put("has_more", false)
        } }
        server.createContext("/2/files/download") { exchange ->
            if (authorized(exchange)) {
                // The bytes come back without a Dropbox-API-Result header, where Dropbox puts the
                // file's metadata JSON in it.
                val file = fileOf(JSONObject(exchange.requestHeaders.getFirst("Dropbox-API-Arg")).getString("path").removePrefix("id:"))
                if (file == null || !file.isFile) respond(exchange, 409, JSONObject().put("error_summary", "path/not_found/"))
                else respond(exchange, 200, file.readBytes())
            }
        }
        start()
    }

    private fun api(exchange: HttpExchange, answer: (JSONObject) -> JSONObject?) {
        if (!authorized(exchange)) return
        val found = answer(JSONObject(exchange.requestBody.readBytes().decodeToString()))
        respond(exchange, if (found == null) 409 else 200, found ?: JSONObject().put("error_summary", "path/not_found/"))
    }

    private fun entry(file: File) = JSONObject().put(".tag", if (file.isDirectory) "folder" else "file")
        .put("name", file.name).put("id", "id:" + idOf(file)).put("path_display", "/" + idOf(file))
        .apply { if (file.isFile) put("server_modified", dateFormat.format(Date(file.lastModified()))).put("size", file.length()) }

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
