package app.discovery

import printer.util.AddressMerger
import app.lpd.LpdClient
import printer.net.LprDiscovery
import printing.ipp.PrinterProtocol
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import socket.SocketExchange
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.LinkedHashSet
import kotlin.coroutines.coroutineContext

/**
 * Discovery runs one mDNS instance per local address. Every instance feeds one shared listener
 * state, and printers are reported through a callback that may fire many times while the search is
 * running.
 */
object PrinterDiscovery {
    /**
     * This is a plain class without value equality, so two keys with equal fields are not equal.
     * The lookup in serviceResolved therefore compares the fields one by one.
     */
    class ServiceKey(
        val serverName: String,
        val serviceName: String
    )

    /**
     * There is one entry per mDNS instance name. Each protocol field is null when no record of
     * that type has been resolved. hosts is the same mutable set held in addressesByServer, so it
     * can gain addresses after the entry is built.
     */
    class DiscoveredPrinter(
        val key: ServiceKey,
        val hosts: Set<InetAddress>,
        val lprInfo: LpdClient.LpdTarget?,
        val jetDirectInfo: SocketExchange.CommunicateInfo?,
        val ippInfo: PrinterProtocol.ProtocolFeatures?,
        val bjnpInfo: LprDiscovery.LprInfo?,
        val model: String,
        val commands: String?,
        val urf: String?,
        val pdl: String?,
        val color: String?
    )

    /**
     * One listener is created per local address, but all listeners share the same maps and result
     * list. Every change to that shared state happens in a coroutine launched on scope.
     */
    private class ServiceListener(
        private val scope: CoroutineScope,
        private val servicesByServer: MutableMap<
            String,
            MutableMap<String, ServiceInfo>
        >,
        private val addressesByServer: MutableMap<
            String,
            MutableSet<InetAddress>
        >,
        private val list: MutableList<DiscoveredPrinter>,
        private val callback: (
            List<DiscoveredPrinter>?,
            Exception?
        ) -> Unit
    ) : javax.jmdns.ServiceListener {
        /**
         * Each resolve stores its record, merges its addresses, then rebuilds an entry for every
         * known server. The callback fires once per rebuilt server that has at least one protocol.
         */
        override fun serviceResolved(event: ServiceEvent) {
            scope.launch {
                // Records are keyed by instance name and then by service type. A later resolve of
                // the same type for the same name replaces the earlier record.
                val serverServices = servicesByServer.getOrPut(event.name) { mutableMapOf() }
                serverServices[event.type] = event.info

                val serverMap = addressesByServer.getOrPut(event.name) { LinkedHashSet() }
                // The LinkedHashSet keeps addresses in first-seen order and drops an address
                // reported by more than one interface.
                serverMap.addAll(event.info.inetAddresses)

                // Rebuild every server that has known addresses from all of its service records.
                for ((server, services) in servicesByServer) {
                    val allAddressesPerServer = addressesByServer[server] ?: continue
                    if (allAddressesPerServer.isEmpty()) continue
                    // serverName is the host part before the first dot of the first record's
                    // server field. For example, "printer-1.local." becomes "printer-1". If that
                    // field is null, the instance name is used instead.
                    val info = services.values.firstOrNull()
                    val serverName = info?.server?.substringBefore(".") ?: server

                    var model: String? = null
                    var manufacturer: String? = null
                    var rawModel: String? = null
                    var commands: String? = null
                    var urf: String? = null
                    var pdl: String? = null
                    var color: String? = null

                    var jetDirectInfo: SocketExchange.CommunicateInfo? = null
                    var bjnpInfo: LprDiscovery.LprInfo? = null
                    var lprInfo: LpdClient.LpdTarget? = null
                    var ipp: PrinterProtocol.ProtocolFeatures? = null

                    // Each text-record field takes the first non-null value across the records.
                    // Records are visited in the order their service types were first stored for
                    // this server.
                    for ((service, record) in services) {
                        if (model == null) {
                            model = record.getPropertyString("ty")
                        }

                        if (manufacturer == null) {
                            manufacturer = record.getPropertyString("usb_MFG") ?: record.getPropertyString("MFG")
                        }

                        if (rawModel == null) {
                            rawModel = record.getPropertyString("usb_MDL") ?: record.getPropertyString("MDL")
                        }

                        if (commands == null) {
                            val usbCmd = record.getPropertyString("usb_CMD")
                            // The value is cut after "CMD:" and before the first ";". For example,
                            // "CMD:PCL,PS;X" gives "PCL,PS". A value without "CMD:" is kept whole
                            // up to its first ";".
                            commands = usbCmd?.substringAfter("CMD:")?.substringBefore(";")
                        }

                        if (urf == null) {
                            urf = record.getPropertyString("URF")
                        }

                        if (pdl == null) {
                            pdl = record.getPropertyString("pdl")
                        }

                        if (color == null) {
                            color = record.getPropertyString("Color")
                        }

                        // rp is read again for every record, so each protocol gets the queue name
                        // from its own record and not from another service.
                        var dss = record.getPropertyString("rp")

                        // Only the first record of each protocol is used. A port of 0 falls back
                        // to that protocol's default: 9100, 8611, 515 or 631. _ipps and _ipp fill
                        // the same slot, so whichever is visited first wins.
                        when (service) {
                            "_pdl-datastream._tcp.local." -> {
                                if (jetDirectInfo == null) {
                                    val port = record.port
                                        .takeIf { it != 0 } ?: 9100
                                    jetDirectInfo = SocketExchange.CommunicateInfo(port)
                                }
                            }

                            "_canon-bjnp1._tcp.local." -> {
                                if (bjnpInfo == null) {
                                    val port = record.port
                                        .takeIf { it != 0 } ?: 8611
                                    bjnpInfo = LprDiscovery.LprInfo(port)
                                }
                            }

                            "_printer._tcp.local." -> {
                                if (lprInfo == null) {
                                    val port = record.port
                                        .takeIf { it != 0 } ?: 515
                                    // The LPR queue defaults to "lp" when the record has no rp
                                    // value.
                                    dss = dss ?: "lp"
                                    lprInfo = LpdClient.LpdTarget(port, dss)
                                }
                            }

                            "_ipps._tcp.local.",
                            "_ipp._tcp.local." -> {
                                if (ipp == null) {
                                    val port = record.port
                                        .takeIf { it != 0 } ?: 631
                                    dss = dss ?: ""
                                    ipp = PrinterProtocol.ProtocolFeatures(port, dss)
                                }
                            }
                        }
                    }

                    // The name shown is picked from usb_MDL or MDL first, then ty, then the
                    // instance name.
                    val displayModel = rawModel ?: model ?: server
                    val computedModel = AddressMerger.merge(manufacturer, displayModel)

                    if (lprInfo != null || jetDirectInfo != null || ipp != null || bjnpInfo != null) {
                        val discoveredPrinter = DiscoveredPrinter(
                            key = ServiceKey(serverName, server),
                            hosts = allAddressesPerServer,
                            lprInfo = lprInfo,
                            jetDirectInfo = jetDirectInfo,
                            ippInfo = ipp,
                            bjnpInfo = bjnpInfo,
                            model = computedModel,
                            commands = commands,
                            urf = urf,
                            pdl = pdl,
                            color = color
                        )

                        // The existing entry is replaced in place, so each printer keeps its
                        // position in the list across updates.
                        val existingIndex = list.indexOfFirst {
                            it.key.serviceName == server &&
                                    it.key.serverName == serverName
                        }
                        if (existingIndex >= 0) {
                            list[existingIndex] = discoveredPrinter
                        } else {
                            list.add(discoveredPrinter)
                        }

                        // The same mutable list object is passed on every call, so a receiver sees
                        // later changes unless it copies the list.
                        callback(list, null)
                    }
                }
            }
        }

        override fun serviceAdded(event: ServiceEvent) { }

        override fun serviceRemoved(event: ServiceEvent) { }
    }

    /**
     * Listening ends when flow completes or timeoutMs runs out, whichever comes first. The
     * function returns null only when the network interfaces cannot be listed; otherwise it
     * returns Unit once every per-address job has finished.
     */
    suspend fun discover(
        timeoutMs: Long,
        flow: CompletableDeferred<*>,
        callback: (List<DiscoveredPrinter>?, Exception?) -> Unit
    ): Unit? {
        // This scope uses the caller's context, so the listener work and the callbacks run there
        // rather than on Dispatchers.IO. Those coroutines are not among the jobs awaited by
        // joinAll.
        val outerScope = CoroutineScope(coroutineContext)
        val serviceTypes = listOf(
            "_pdl-datastream._tcp.local.",
            "_canon-bjnp1._tcp.local.",
            "_printer._tcp.local.",
            "_ipp._tcp.local.",
            "_ipps._tcp.local."
        )

        // These three collections are the state shared by all listeners. They are created fresh on
        // each call, so separate discoveries never mix their results.
        val discovered = mutableMapOf<String, MutableMap<String, ServiceInfo>>()
        val allAddressesPerServer = mutableMapOf<String, MutableSet<InetAddress>>()
        val list = mutableListOf<DiscoveredPrinter>()

        return withContext(Dispatchers.IO) {
            // Only interfaces that are up and support multicast are searched. If listing them
            // throws, the error goes to the callback and discovery stops with null.
            val nicsWithIps = try {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { nic -> nic.isUp && nic.supportsMulticast() }
            } catch (caught: Exception) {
                callback(null, caught)
                return@withContext null
            }

            // One job is launched for every address of every chosen interface, covering IPv4 and
            // IPv6 alike. Each job owns its own JmDNS instance.
            val deferredResults = nicsWithIps.map { nic ->
                Collections.list(nic.inetAddresses).map { addr ->
                    launch {
                        try {
                            // use closes the JmDNS instance after the wait ends, whether it ended
                            // by timeout, by flow completing, or by an exception.
                            JmDNS.create(addr).use { jmDNS ->
                                val listener = ServiceListener(
                                    scope = outerScope,
                                    servicesByServer = discovered,
                                    addressesByServer = allAddressesPerServer,
                                    list = list,
                                    callback = callback
                                )
                                for (service in serviceTypes) {
                                    jmDNS.addServiceListener(service, listener)
                                }

                                // Each instance triggers an early callback with the current list,
                                // which may still be empty.
                                outerScope.launch {
                                    callback(list, null)
                                }

                                // Listen until the signal completes, bounded by timeoutMs.
                                withTimeoutOrNull(timeoutMs) { flow.await() }

                                // Listeners are removed before the instance is closed.
                                for (service in serviceTypes) {
                                    jmDNS.removeServiceListener(service, listener)
                                }
                            }
                        } catch (caught: Exception) {
                            // A failure on one address is reported to the callback while the other
                            // addresses keep listening.
                            callback(null, caught)
                        }
                    }
                }
            }

            // This waits for every per-address job to finish, so discover returns only after all
            // JmDNS instances are closed.
            deferredResults.flatten().joinAll()
        }
    }
}
