/*
 * Provides the parser factory and child-lookup helpers shared by the listen loop and
 * resolveDevice, along with the result types and discover. discover binds a multicast socket on
 * port 3702 and runs the listen loop on the IO dispatcher. It waits for the given job or the
 * timeout, then stops the loop by cancelling it and closing the socket. Finally it publishes
 * everything collected, with null for endpoints that were never resolved.
 */
package quamerio

import java.io.StringReader
import java.net.InetAddress
import java.net.MulticastSocket
import java.util.Collections
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.w3c.dom.Node
import org.xml.sax.InputSource
import app.print.WsdPrinter.PortInfo

/**
 * Hands out a new parser on each access, so the listen loop and the resolve coroutines never share
 * parser state.
 */
object WsdXmlUtil {
    internal val documentBuilder: DocumentBuilder get() = DocumentBuilderFactory.newInstance().apply {
        isValidating = false
    }.newDocumentBuilder().apply {
        // Received documents must never make the parser load external entities
        setEntityResolver { _, _ -> InputSource(StringReader("")) }
    }

    class DeviceIdentity(
        val name: String,
        val serial: String,
    )

    class DiscoveredPrinter(
        val token: DeviceIdentity,
        val hosts: Set<InetAddress>,
        val wprtCommunicateInfo: PortInfo,
        val model: String
    )

    // Matches the node name without its namespace prefix
    internal fun Node.findChild(localName: String): Node? {
        /**
         * Returns the first match only, or null when nothing matches, including for nodes with no
         * children.
         */
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            // The factory is not namespace-aware, so nodeName keeps the prefix: soap:Envelope
            // compares as Envelope, and a name with no colon is compared whole.
            if (node.nodeName.substringAfter(":") == localName) {
                return node
            }
        }
        return null
    }

    /**
     * Visits every child, including whitespace text and comments, so each callback must tolerate
     * non-element nodes.
     */
    internal fun Node.forEachChild(callback: (Node) -> Unit) {
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            callback(node)
        }
    }

    suspend fun discover(
        timeout: Long,
        job: CompletableJob,
        callback: (List<DiscoveredPrinter?>?, Throwable?) -> Unit
    ) {
        val scope = CoroutineScope(coroutineContext)
        // publishCollectedDevice locks these maps while copying, and insertion order fixes the
        // order of the reported list.
        val hosts = Collections.synchronizedMap(LinkedHashMap<String, MutableSet<InetAddress>>())
        val printers = Collections.synchronizedMap(LinkedHashMap<String, DiscoveredPrinter?>())
        val port = 3702
        withContext(Dispatchers.IO) {
            val socket = MulticastSocket(port)
            // Resolve coroutines are launched as children of this job, so cancelling it cancels
            // them too.
            val listenJob = launch {
                processProbeListenLoop(socket, callback, hosts, printers, scope)
            }
            // Listen until the given job completes or the timeout passes
            try {
                // The timeout returns null instead of throwing. With a timeout of 5000 and a job
                // that never completes, listening stops after 5 seconds.
                withTimeoutOrNull(timeout) {
                    launch { job.join() }.join()
                }
            } finally {
                // Cancel alone would leave receive blocked; closing the socket makes it throw and
                // lets the loop see it was cancelled.
                listenJob.cancel()
                socket.close()
            }
            // Also waits for resolve coroutines still running, so the final publish below sees
            // their results.
            listenJob.join()
            scope.launch { publishCollectedDevice(printers, callback) }
        }
    }
}
