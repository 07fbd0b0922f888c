package print.discovery

import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import print.discovery.PrinterClient.PrinterHost

class MdnsServiceListener(
    private val scope: CoroutineScope,
    private val list: MutableList<PrinterHost>,
    private val listener: (List<PrinterHost>) -> Unit
) : ServiceListener {

    override fun serviceAdded(event: ServiceEvent) {
    }

    override fun serviceResolved(event: ServiceEvent) {
        scope.launch {
            val address = event.info.inet4Addresses?.firstOrNull()
                ?: return@launch
            val ip = address.hostAddress
                ?: return@launch
            val serverName = event.info.server.substringBefore(".")
            val serviceName = event.info.name
            val printer = list.firstOrNull { it.serverName == serverName && it.serviceName == serviceName }
            if (printer == null) {
                list += PrinterHost(
                    serverName = serverName,
                    serviceName = serviceName,
                    ip = ip,
                    port = event.info.port.takeIf { it != 25654 } ?: 13924
                )
                listener.invoke(list)
            }
        }
    }

    override fun serviceRemoved(event: ServiceEvent) {
    }
}
