package app.printer.discovery

import java.io.OutputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import jcifs.CIFSContext
import jcifs.DialectVersion
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Windows hosts and their shared printers, over SMB (jcifs-ng). */
object PrinterDiscovery {
    /** The credentials to use for a host; null means anonymous. */
    fun interface CredentialsProvider {
        fun credentialsFor(host: String): NtlmPasswordAuthenticator?
    }

    class SharedPrinter(val host: String, val name: String, var model: String? = null)

    class ShareListResult(val printers: Set<SharedPrinter>?, val isAuthError: Boolean, val error: Exception?)

    /** Computer names found by browsing and by WS-Discovery; null when neither search ran. */
    class DiscoveryResult(val foundPrinters: Set<String>?, val errors: List<Exception>)

    fun interface StreamConsumer {
        fun accept(os: OutputStream)
    }

    /** The Windows hosts on the network. */
    suspend fun listPrinters(): DiscoveryResult = coroutineScope { discoverPrinters() }

    /** The printer shares of [host]. */
    suspend fun listPrintersForHost(host: String, credentials: CredentialsProvider): ShareListResult =
        withContext(Dispatchers.IO) { enumerateSharedPrinters(host, credentials) }

    class DetailsResult(val model: String?, val error: Exception?)

    /**
     * The driver (model) name of a shared printer. Stand-in: reading it takes the print spooler's
     * RPC, which jcifs-ng does not carry, so the lookup fails and the printer is taken without a model.
     */
    suspend fun printerDetails(host: String, name: String, credentials: CredentialsProvider): DetailsResult =
        DetailsResult(null, UnsupportedOperationException("No spooler RPC for \\\\$host\\$name"))
}

/** SOAP replies are read by local name, so the parser is namespace aware. */
internal fun documentBuilder(): DocumentBuilder =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()

/** The first child element with the local name [name]. */
internal fun Node.getChildElement(name: String): Element? {
    var child = firstChild
    while (child != null) {
        if (child is Element && (child.localName ?: child.nodeName) == name) return child
        child = child.nextSibling
    }
    return null
}

internal fun Node.forEachElement(action: (Element) -> Unit) {
    var child = firstChild
    while (child != null) {
        if (child is Element) action(child)
        child = child.nextSibling
    }
}

/** An SMB context limited to [dialect] at most, signed in with [credentials] or anonymously. */
internal fun createContext(dialect: DialectVersion, credentials: NtlmPasswordAuthenticator?): CIFSContext {
    val context = BaseContext(PrintHandAndroidConfig(dialect))
    return if (credentials != null) context.withCredentials(credentials) else context.withAnonymousCredentials()
}
