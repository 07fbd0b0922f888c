/*
 * Finds network printers by broadcasting an SNMP GET for a device name every second and, for each
 * new name that answers, querying that peer for device details and printing channels.
 * discoverPrinters owns the session and a polling coroutine. Its response listener records each
 * answering host under its name and starts probePrinter once per name. probePrinter builds
 * DiscoveredPrinter entries from the port and channel tables, or from TCP connects to ports 515,
 * 9100 and 631 when no port count comes back, then stores them and reports. Both maps are shared
 * across threads and guarded by locking on results; errors reach onResult as (null, exception),
 * progress as (list, null).
 */
package print.discovery2

import android.net.Uri
import app.lpd.LpdClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import printer.util.AddressMerger
import org.snmp4j.CommunityTarget
import org.snmp4j.PDU
import org.snmp4j.Snmp
import org.snmp4j.event.ResponseEvent
import org.snmp4j.event.ResponseListener
import org.snmp4j.smi.Address
import org.snmp4j.smi.Null
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.UdpAddress
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping
import printing.ipp.PrinterProtocol
import socket.SocketExchange
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.coroutineContext

object SnmpDiscovery {
    /**
     * Runs until timeoutMs passes or stop completes, whichever comes first, then cancels polling
     * and closes the session. Results come back only through onResult, which is called directly
     * from the listener and the poller as well as through callerScope.
     */
    suspend fun discoverPrinters(
        timeoutMs: Long,
        stop: CompletableDeferred<*>,
        onResult: (List<DiscoveredPrinter>?, Exception?) -> Unit,
    ) {
        // Captures the caller's context before switching to IO, so reports launched here run in
        // the caller's context as children of the caller's Job.
        val callerScope = CoroutineScope(coroutineContext)
        // Printers found per name; null marks a name whose probe is still running
        val results = LinkedHashMap<String, List<DiscoveredPrinter>?>()
        // Every address that answered with a given name. The set handed to DiscoveredPrinter is
        // this same live set, so later answers with that name still show up in it;
        // CopyOnWriteArraySet allows that reading while the listener adds.
        val hostsByName = LinkedHashMap<String, MutableSet<InetAddress>>()
        withContext(Dispatchers.IO) {
            // Library-wide SNMP setting, applied before the session is opened
            org.snmp4j.SNMP4JSettings.setDefaultNonPrintableEscapeCharacter('-')
            // use closes the session when the block exits, including the early return after a
            // failed listen.
            Snmp(DefaultUdpTransportMapping()).use { snmp ->
                try {
                    // Responses to the asynchronous broadcasts arrive only once the transport is
                    // listening, so this must come before any send.
                    snmp.listen()
                } catch (e: Exception) {
                    onResult(null, e)
                    // Leaving the use block skips polling and waiting, so discoverPrinters returns
                    // right after reporting the error.
                    return@use
                }
                // pollScope below captures this coroutine, so every probe is its child, and
                // cancelAndJoin also waits for running probes before the session closes.
                val poller = launch {
                    val nameOid = OID("1.3.6.1.2.1.1.5.0")
                    // -96 is the GET request type
                    val request = PDU(-96, listOf(VariableBinding(nameOid)))
                    // A set, so the IPv4 broadcast address added for each qualifying interface
                    // appears once, while each interface adds its own scoped IPv6 all-nodes
                    // address; with wlan0 and eth0 up, three targets result.
                    val addresses = buildSet<InetAddress> {
                        try {
                            // Only interfaces that are up, support multicast and have an address
                            // qualify; if enumeration throws, the error is reported and addresses
                            // added so far are kept.
                            Collections.list(NetworkInterface.getNetworkInterfaces())
                                .filter { it.isUp && it.supportsMulticast() && Collections.list(it.inetAddresses).isNotEmpty() }
                                .forEach { networkInterface ->
                                    add(InetAddress.getByName("255.255.255.255"))
                                    add(InetAddress.getByName("FF02::1%" + networkInterface.name))
                                }
                        } catch (e: Exception) {
                            onResult(null, e)
                        }
                    }
                    // Each target is the address on SNMP port 161 with community public.
                    val targets = addresses.map { CommunityTarget(UdpAddress(it, 161), OctetString("public")) }
                    val pollScope = this
                    val listener = object : ResponseListener {
                        // Called for each answer, possibly several per broadcast since many hosts
                        // can reply.
                        override fun <A : Address> onResponse(event: ResponseEvent<A>) {
                            // A reported error does not end handling; any response is still
                            // processed.
                            event.error?.let { onResult(null, it) }
                            // Answers without a response, without a non-null name value, or from a
                            // non-UDP peer are dropped.
                            val response = event.response ?: return
                            val name = findValue(response, nameOid) ?: return
                            val peer = event.peerAddress as? UdpAddress ?: return
                            synchronized(results) {
                                hostsByName.getOrPut(name) { CopyOnWriteArraySet() }.add(peer.inetAddress)
                                // The null placeholder claims the name, so a second host or a
                                // repeated answer with that name only adds its address and never
                                // starts another probe; the probe talks to whichever host answered
                                // first.
                                if (!results.containsKey(name)) {
                                    results[name] = null
                                    pollScope.launch {
                                        probePrinter(peer, onResult, name, hostsByName, results, callerScope, snmp)
                                    }
                                }
                            }
                        }
                    }
                    // Re-sends to every target each second until cancelled; delay is where
                    // cancellation takes effect.
                    while (isActive) {
                        for (target in targets) {
                            try {
                                snmp.send(request, target, null, listener)
                                // Reports the finished list after every send, one launch per
                                // target per round, even if nothing changed; names still being
                                // probed are dropped by filterNotNull.
                                callerScope.launch { onResult(synchronized(results) { results.values.filterNotNull().flatten() }, null) }
                            } catch (e: Exception) {
                                onResult(null, e)
                            }
                        }
                        delay(1000L)
                    }
                }
                // A timeout returns null and is handled the same as stop completing.
                withTimeoutOrNull(timeoutMs) {
                    stop.await()
                }
                poller.cancelAndJoin()
            }
        }
    }

    /**
     * Blocks on synchronous SNMP GETs and TCP connects to the answering peer. Each failed query is
     * reported and read as null, so a silent device yields defaults instead of aborting. It always
     * ends by storing its list, possibly empty, which replaces the placeholder.
     */
    private fun probePrinter(
        peer: UdpAddress,
        onResult: (List<DiscoveredPrinter>?, Exception?) -> Unit,
        name: String,
        hostsByName: Map<String, MutableSet<InetAddress>>,
        results: MutableMap<String, List<DiscoveredPrinter>?>,
        callerScope: CoroutineScope,
        snmp: Snmp,
    ) {
        val printers = ArrayList<DiscoveredPrinter>()
        val deviceDescription = query(snmp, onResult, OID("1.3.6.1.2.1.25.3.2.1.3.1"), peer)
        val deviceId = DeviceIdFields()
        deviceId.parse(query(snmp, onResult, OID("1.3.6.1.4.1.11.2.3.9.1.1.7.0"), peer))
        // A missing or non-numeric count becomes 0, which selects the direct port probe below.
        val portCount = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.1.2.0"), peer)?.toIntOrNull() ?: 0
        if (portCount > 0) {
            for (i in 1..portCount) {
                val printerName = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.2.$i"), peer)
                // Each port starts from the device-wide fields, and its own id string overrides
                // only the keys it contains.
                val portDeviceId = DeviceIdFields(deviceId.manufacturer, deviceId.model, deviceId.commandSet, deviceId.urf)
                portDeviceId.parse(query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.$i"), peer))
                // With a count of 0 the channel loop runs no times and the port gets no specs.
                val channelCount = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.4.$i"), peer)?.toIntOrNull() ?: 0
                var lprSpec: LpdClient.LpdTarget? = null
                var socketSpec: SocketExchange.CommunicateInfo? = null
                var ippSpec: PrinterProtocol.ProtocolFeatures? = null
                for (j in 1..channelCount) {
                    // A missing type reads as 0, and such channels are skipped.
                    val channelType = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.3.1.1.2.$i.$j"), peer) ?: "0"
                    if (channelType != "0") {
                        var channelPort: Int? = null
                        var scheme: String? = null
                        var path: String? = null
                        val uriText = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.3.1.1.4.$i.$j"), peer)
                        if (uriText != null) {
                            try {
                                // Uri.port is -1 when the URI has no port, mapped to null so the
                                // fallbacks apply.
                                Uri.parse(uriText)?.let { uri ->
                                    scheme = uri.scheme
                                    channelPort = uri.port.takeIf { it != -1 }
                                    path = uri.path
                                }
                            } catch (e: Exception) {
                                onResult(null, e)
                                // On a parse failure the raw text is kept as the path.
                                path = uriText
                            }
                        }
                        if (channelPort == null) {
                            channelPort = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.3.1.1.6.$i.$j"), peer)?.toIntOrNull()
                        }
                        if (channelPort == null) {
                            // Fall back to the default port of the URI scheme
                            channelPort = when (scheme) {
                                "socket" -> 9100
                                "ipp" -> 631
                                "lpr" -> 515
                                else -> null
                            }
                        }
                        val protocol = query(snmp, onResult, OID("1.3.6.1.4.1.2699.1.2.1.3.1.1.5.$i.$j"), peer)
                        // One channel can fill several specs when its code and port point to
                        // different kinds, and a later channel overwrites an earlier one of the
                        // same kind; LPR defaults the queue to lp when the path is missing or
                        // empty.
                        if (protocol == "8" || channelPort == 515) {
                            lprSpec = LpdClient.LpdTarget(channelPort ?: 515, path?.takeIf { it.isNotEmpty() } ?: "lp")
                        }
                        if (protocol == "11" || channelPort == 9100) {
                            socketSpec = SocketExchange.CommunicateInfo(channelPort ?: 9100)
                        }
                        if (protocol == "44" || channelPort == 631) {
                            ippSpec = PrinterProtocol.ProtocolFeatures(channelPort ?: 631, path ?: "")
                        }
                    }
                }
                // The model falls back from the port's model to its name, the device description,
                // then the answering name.
                val model = AddressMerger.merge(
                    portDeviceId.manufacturer,
                    portDeviceId.model ?: printerName ?: deviceDescription ?: name
                )
                val hosts = synchronized(results) { hostsByName[name] }
                // A port is kept only if the name has hosts and at least one spec.
                if (hosts != null && hosts.isNotEmpty() && (lprSpec != null || socketSpec != null || ippSpec != null)) {
                    printers.add(
                        DiscoveredPrinter(
                            PrinterToken(name, printerName), hosts, lprSpec, socketSpec, ippSpec, model,
                            portDeviceId.commandSet, portDeviceId.urf
                        )
                    )
                }
            }
        } else {
            // No port table: probe the well-known printing ports directly
            val lprSpec = try {
                // Each port gets a one-second connect attempt; a refused or timed-out connect is
                // reported and leaves that spec null.
                Socket().use { it.connect(InetSocketAddress(peer.inetAddress, 515), 1000) }
                LpdClient.LpdTarget(515, "lp")
            } catch (e: Exception) {
                onResult(null, e)
                null
            }
            val socketSpec = try {
                Socket().use { it.connect(InetSocketAddress(peer.inetAddress, 9100), 1000) }
                SocketExchange.CommunicateInfo(9100)
            } catch (e: Exception) {
                onResult(null, e)
                null
            }
            val ippSpec = try {
                Socket().use { it.connect(InetSocketAddress(peer.inetAddress, 631), 1000) }
                PrinterProtocol.ProtocolFeatures(631, "")
            } catch (e: Exception) {
                onResult(null, e)
                null
            }
            val model = AddressMerger.merge(deviceId.manufacturer, deviceId.model ?: deviceDescription ?: name)
            val hosts = synchronized(results) { hostsByName[name] }
            if (hosts != null && hosts.isNotEmpty() && (lprSpec != null || socketSpec != null || ippSpec != null)) {
                printers.add(
                    DiscoveredPrinter(
                        PrinterToken(name, null), hosts, lprSpec, socketSpec, ippSpec, model,
                        deviceId.commandSet, deviceId.urf
                    )
                )
            }
        }
        // Replacing the placeholder makes this list part of every later report.
        synchronized(results) { results[name] = printers }
        // Reports the merged list of all finished names, not just this one.
        callerScope.launch { onResult(synchronized(results) { results.values.filterNotNull().flatten() }, null) }
    }

    // Sends a single GET for the OID and returns its value, or null
    private fun query(
        snmp: Snmp,
        onResult: (List<DiscoveredPrinter>?, Exception?) -> Unit,
        oid: OID,
        target: Address,
    ): String? {
        try {
            // Blocks until a reply or timeout; a null event, a missing response or an absent value
            // all give null.
            val event = snmp.send(PDU(-96, listOf(VariableBinding(oid))), CommunityTarget(target, OctetString("public")))
            if (event != null) {
                event.error?.let { onResult(null, it) }
                val response = event.response
                if (response != null) {
                    return findValue(response, oid)
                }
            }
            return null
        } catch (e: Exception) {
            onResult(null, e)
            return null
        }
    }

    /**
     * Returns the first binding with an exactly matching OID; a Null value counts as absent.
     */
    private fun findValue(pdu: PDU, oid: OID): String? {
        for (binding in pdu.variableBindings) {
            if (binding.oid == oid && binding.variable !is Null) {
                return binding.variable.toString()
            }
        }
        return null
    }

    // Fields read from an IEEE 1284 device id ("KEY:value;KEY:value")
    private class DeviceIdFields(
        var manufacturer: String? = null,
        var model: String? = null,
        var commandSet: String? = null,
        var urf: String? = null,
    ) {
        /**
         * Splits on semicolons and each field at its first colon; later duplicates overwrite
         * earlier ones, keys match case-sensitively, and null input changes nothing.
         */
        fun parse(deviceId: String?) {
            deviceId?.split(";")?.forEach { field ->
                val key = field.substringBefore(":")
                val value = field.substringAfter(":")
                when (key) {
                    "MDL", "MODEL" -> model = value
                    "MFG", "MFR", "MANUFACTURER" -> manufacturer = value
                    "URF" -> urf = value
                    "CMD", "COMMAND SET" -> commandSet = value
                }
            }
        }
    }

    /**
     * The direct-probe path leaves alias null; port-table results carry the port's name.
     */
    class PrinterToken(val serviceName: String, val alias: String?)

    /**
     * probePrinter creates one only when at least one spec is non-null.
     */
    class DiscoveredPrinter(
        val token: PrinterToken,
        val hosts: Set<InetAddress>,
        val lprSpec: LpdClient.LpdTarget?,
        val socketSpec: SocketExchange.CommunicateInfo?,
        val ippSpec: PrinterProtocol.ProtocolFeatures?,
        val model: String,
        val commandSet: String?,
        val urf: String?
    )
}
