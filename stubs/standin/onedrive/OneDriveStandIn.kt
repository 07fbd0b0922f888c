// Stand-in for the OneDrive API (api.onedrive.com/v1.0/drive: root|items/<id>/children,
// root/oneDrive.search(q='...'), items/<id> with its download URL) and the Microsoft account token
// endpoint (login.live.com/oauth20_token.srf), outside services, on loopback, serving the files
// under [root] (ids are paths with "!" for "/"). Point the app at it with the cloud settings
// "host:api.onedrive.com" and "host:login.live.com" set to [url].
package standin.onedrive

import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import standin.cloud.CloudStandIn

class OneDriveStandIn(root: File) : CloudStandIn(root) {
    init {
        server.createContext("/oauth20_token.srf") { token(it) }
        server.createContext("/v1.0/drive/") { exchange ->
            if (!authorized(exchange)) return@createContext
            val path = exchange.requestURI.path.removePrefix("/v1.0/drive/")
            val search = Regex("root/oneDrive\\.search\\(q='(.*)'\\)").matchEntire(path)?.groupValues?.get(1)?.replace("''", "'")
            val file = fileOf(path.removeSuffix("/children").let { if (it == "root") "" else it.removePrefix("items/").replace('!', '/') })
            when {
                // Search answers here hold files only, while OneDrive's search also returns
                // matching folders.
                search != null -> respond(exchange, 200, JSONObject().put("value", JSONArray(search(search).filter { it.isFile }.map(::item))))
                file == null -> respond(exchange, 404, JSONObject().put("error", JSONObject().put("code", "itemNotFound")))
                // All children come in one answer with no @odata.nextLink in this stub, unlike
                // OneDrive, which pages large folders.
                path.endsWith("/children") -> respond(exchange, 200, JSONObject().put("value", JSONArray(file.listFiles()!!.sorted().map(::item))))
                else -> respond(exchange, 200, item(file).put("@microsoft.graph.downloadUrl", "$url/content/" + idOf(file)))
            }
        }
        // The pre-authenticated download URL handed out with an item.
        server.createContext("/content/") { exchange ->
            val file = fileOf(exchange.requestURI.path.removePrefix("/content/"))
            respond(exchange, if (file?.isFile == true) 200 else 404, file?.takeIf { it.isFile }?.readBytes() ?: ByteArray(0))
        }
        start()
    }

    /**
     * Items here carry no size, parentReference or eTag, which OneDrive items have.
     */
    private fun item(file: File) = JSONObject().put("id", idOf(file).replace('/', '!')).put("name", file.name)
        .put("lastModifiedDateTime", dateFormat.format(Date(file.lastModified())))
        .put(if (file.isDirectory) "folder" else "file", if (file.isDirectory) JSONObject().put("childCount", file.list()!!.size)
            else JSONObject().put("mimeType", URLConnection.getFileNameMap().getContentTypeFor(file.name) ?: "application/octet-stream"))

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
