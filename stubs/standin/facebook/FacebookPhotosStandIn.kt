// Stand-in for the Facebook photo CDN (the "source" URLs the Graph API gives for a photo's
// images; an outside service) on loopback: it serves the files under [root] at [url]/<path>.
// The Graph API itself is reached by the Facebook SDK over HTTPS to graph.<domain> only, so the
// picker's listing is not served here.
package standin.facebook

import java.io.File
import standin.cloud.CloudStandIn

class FacebookPhotosStandIn(root: File) : CloudStandIn(root) {
    init {
        server.createContext("/") { exchange ->
            val file = fileOf(exchange.requestURI.path.removePrefix("/"))?.takeIf { it.isFile }
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            respond(exchange, if (file == null) 404 else 200, file?.readBytes() ?: ByteArray(0))
        }
        start()
    }
}
