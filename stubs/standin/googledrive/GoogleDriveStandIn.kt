// Stand-in for the Google Drive API v3 (www.googleapis.com/drive/v3/files: listing by the query
// forms "'<id>' in parents", "sharedWithMe" and "name contains '<text>'", and alt=media download)
// and Google's OAuth token endpoint (oauth2.googleapis.com/token), outside services, on loopback,
// serving the files under [root] ("root" is its id). Point the app at it with the cloud settings
// "host:www.googleapis.com" and "host:oauth2.googleapis.com" set to [url].
package standin.googledrive

import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import standin.cloud.CloudStandIn

class GoogleDriveStandIn(root: File) : CloudStandIn(root) {
    init {
        server.createContext("/token") { token(it) }
        server.createContext("/drive/v3/files") { exchange ->
            if (!authorized(exchange)) return@createContext
            val id = exchange.requestURI.path.removePrefix("/drive/v3/files").removePrefix("/")
            val q = params(exchange.requestURI.rawQuery ?: "")["q"] ?: ""
            // Any request naming an id gets the file's bytes in this stub, with or without
            // alt=media, unlike Drive, which answers with the file's metadata JSON when alt=media
            // is absent.
            if (id.isNotEmpty()) {
                val file = fileOf(id)?.takeIf { it.isFile }
                if (file == null) respond(exchange, 404, JSONObject().put("error", "notFound"))
                else {
                    exchange.responseHeaders.add("Content-Type", mimeTypeOf(file))
                    respond(exchange, 200, file.readBytes())
                }
                return@createContext
            }
            val parent = Regex("'([^']*)' in parents").find(q)?.groupValues?.get(1)
            val text = Regex("name contains '((?:[^'\\\\]|\\\\.)*)'").find(q)?.groupValues?.get(1)?.replace(Regex("\\\\(.)"), "$1")
            val found = when {
                parent != null -> fileOf(if (parent == "root") "" else parent)?.listFiles()?.sorted() ?: emptyList()
                text != null -> search(text).filter { it.isFile }
                else -> emptyList() // sharedWithMe: nothing is shared here
            }
            // All matches come in one answer with no nextPageToken, unlike Drive, which pages its
            // results.
            respond(exchange, 200, JSONObject().put("files", JSONArray(found.map {
                JSONObject().put("id", idOf(it)).put("name", it.name).put("mimeType", mimeTypeOf(it))
                    .put("modifiedTime", dateFormat.format(Date(it.lastModified())))
            })))
        }
        start()
    }

    private fun mimeTypeOf(file: File) = if (file.isDirectory) "application/vnd.google-apps.folder"
        else URLConnection.getFileNameMap().getContentTypeFor(file.name) ?: "application/octet-stream"

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
