// Stand-in for the Gmail REST API (gmail.googleapis.com/gmail/v1, an outside service) and Google's
// OAuth token endpoint (oauth2.googleapis.com/token), on loopback. It serves the mailbox it is
// given: labels, threads and messages (paged, filtered by label, searched), attachments, and it
// answers 401 to any request without the access token it last issued. Point the app at it with the
// cloud settings "host:gmail.googleapis.com" and "host:oauth2.googleapis.com" set to [url].
package standin.gmail

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import standin.cloud.OAuthStandIn

class GmailApiStandIn(
    /** Label id to name, in the order the API lists them. */
    private val labels: Map<String, String>,
    /** The messages, oldest first; messages with the same [Mail.threadId] form a thread. */
    private val mails: List<Mail>,
) : OAuthStandIn() {
    class Attachment(val name: String, val mimeType: String, val contentId: String, val data: ByteArray)

    class Mail(
        val threadId: String,
        val labelIds: List<String>,
        val date: Long,
        val from: String,
        val to: String,
        val subject: String,
        val html: String,
        val attachments: List<Attachment> = emptyList(),
    )

    init {
        server.createContext("/token") { exchange -> token(exchange) }
        server.createContext("/gmail/v1/users/me/") { exchange -> api(exchange) }
        start()
    }

    private fun api(exchange: HttpExchange) {
        if (!authorized(exchange)) return
        val path = exchange.requestURI.path.removePrefix("/gmail/v1/users/me/").split("/")
        val query = params(exchange.requestURI.rawQuery ?: "")
        val found = when {
            path == listOf("labels") -> JSONObject().put("labels", JSONArray().also { array ->
                labels.forEach { (id, name) -> array.put(JSONObject().put("id", id).put("name", name)) }
            })
            path == listOf("threads") -> {
                val label = query["labelIds"]
                // Only the last labelIds value counts and threads carry just their id, where Gmail
                // applies every given label and adds snippet and historyId.
                val threadIds = mails.indices.reversed().filter { label == null || label in mails[it].labelIds }
                    .map { mails[it].threadId }.distinct()
                page(query, threadIds, "threads")
            }
            path.size == 2 && path[0] == "threads" -> mails.indices.filter { mails[it].threadId == path[1] }
                .takeIf { it.isNotEmpty() }
                ?.let { JSONObject().put("messages", JSONArray(it.map { index -> message(index) })) }
            path == listOf("messages") -> {
                val q = query["q"] ?: ""
                // q is matched as plain text against subject, sender and HTML, not parsed as Gmail
                // search syntax such as from: or label:, and maxResults has no 500 cap.
                val ids = mails.indices.reversed().filter {
                    listOf(mails[it].subject, mails[it].from, mails[it].html).any { text -> text.contains(q, ignoreCase = true) }
                }.map { "m$it" }
                page(query, ids, "messages")
            }
            path.size == 2 && path[0] == "messages" -> indexOf(path[1])?.let { message(it) }
            path.size == 4 && path[0] == "messages" && path[2] == "attachments" -> indexOf(path[1])?.let { index ->
                mails[index].attachments.indices.firstOrNull { "a$index-$it" == path[3] }?.let {
                    val data = mails[index].attachments[it].data
                    JSONObject().put("size", data.size).put("data", Base64.getUrlEncoder().encodeToString(data))
                }
            }
            else -> null
        }
        // The 404 body is a bare string, where Google answers an error object with code, message
        // and status.
        if (found == null) respond(exchange, 404, JSONObject().put("error", "not found"))
        else respond(exchange, 200, found)
    }

    private fun indexOf(messageId: String) =
        messageId.removePrefix("m").toIntOrNull()?.takeIf { messageId.startsWith("m") && it in mails.indices }

    /** One page of ids: the page token is the offset, maxResults (default 100) the page size. */
    private fun page(query: Map<String, String>, ids: List<String>, key: String): JSONObject {
        val offset = query["pageToken"]?.toIntOrNull() ?: 0
        val size = query["maxResults"]?.toIntOrNull() ?: 100
        val json = JSONObject()
        val page = ids.drop(offset).take(size)
        if (page.isNotEmpty()) json.put(key, JSONArray(page.map { JSONObject().put("id", it) }))
        if (offset + size < ids.size) json.put("nextPageToken", (offset + size).toString())
        return json
    }

    /** A message in the API's "full" format: an HTML part, then one part per attachment. */
    private fun message(index: Int): JSONObject {
        val mail = mails[index]
        fun header(name: String, value: String) = JSONObject().put("name", name).put("value", value)
        // The HTML part's size counts characters, where Gmail gives the body size in bytes; they
        // differ for non-ASCII text.
        val parts = JSONArray().put(JSONObject()
            .put("mimeType", "text/html").put("filename", "").put("headers", JSONArray())
            .put("body", JSONObject().put("size", mail.html.length)
                .put("data", Base64.getUrlEncoder().encodeToString(mail.html.toByteArray()))))
        mail.attachments.forEachIndexed { i, attachment ->
            parts.put(JSONObject()
                .put("mimeType", attachment.mimeType).put("filename", attachment.name)
                .put("headers", JSONArray().put(header("Content-ID", "<${attachment.contentId}>")))
                .put("body", JSONObject().put("attachmentId", "a$index-$i").put("size", attachment.data.size)))
        }
        return JSONObject()
            .put("id", "m$index")
            .put("threadId", mail.threadId)
            .put("labelIds", JSONArray(mail.labelIds))
            .put("snippet", mail.html.replace(Regex("<[^>]*>"), "").take(100))
            .put("internalDate", mail.date.toString())
            .put("payload", JSONObject()
                .put("mimeType", "multipart/mixed")
                .put("headers", JSONArray().put(header("From", mail.from)).put(header("To", mail.to))
                    .put(header("Subject", mail.subject)))
                .put("parts", parts))
    }
}
