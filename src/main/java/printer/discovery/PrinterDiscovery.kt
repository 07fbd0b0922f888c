/*
 * Finds network printers by running four discovery sources at the same time (IPP, the one imported
 * as MdnsDiscovery, LPR and WSD) while a Wi-Fi multicast lock is held. It then merges their
 * results into one list of PrinterInfo2. Each source's callback saves its newest list in a local
 * variable that all the callbacks share, then calls collectDevices. collectDevices rebuilds the
 * whole merged list from all four saved lists and hands it to the listener. Entries from different
 * sources are merged when they share a model and at least one host address. launchDiscovery wraps
 * the suspend entry point for callers that block and wait.
 */
package printer.discovery

import android.content.Context
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import app.discovery.PrinterDiscovery as IppDiscovery
import app.lpd.LpdClient as LpdProbe
import app.print.WsdPrinter as PortProbe
import print.discovery2.SnmpDiscovery as MdnsDiscovery
import printer.discovery2.PrinterScanner
import printer.net.LprDiscovery
import printing.ipp.PrinterProtocol as ProtocolProbe
import quamerio.WsdXmlUtil
import socket.SocketExchange as ScanProbe

object PrinterDiscovery {
    /**
     * One merged printer record. Each source field holds the token from the matching source entry,
     * or null when that source had no match. model, firmwareVersion and driverVersion are var, so
     * callers can change them after the merge.
     */
    class PrinterInfo2(
        val ippSource: IppDiscovery.ServiceKey?,
        val mdnsSource: MdnsDiscovery.PrinterToken?,
        val lprSource: LprDiscovery.LprFeatures?,
        val wsdSource: WsdXmlUtil.DeviceIdentity?,
        val rawSource: PrinterScanner.DeviceToken?,
        val communicateAddress: String,
        val vendorInfo: LpdProbe.LpdTarget?,
        val scanInfo: ScanProbe.CommunicateInfo?,
        val printerFeature: ProtocolProbe.ProtocolFeatures?,
        val altAddress: LprDiscovery.LprInfo?,
        val portInfo: PortProbe.PortInfo?,
        val protocolInfo: PrinterScanner.CommunicateInfo?,
        val name: String,
        val host: String,
        var model: String,
        val serial: String?,
        val deviceId: String?,
        val friendlyName: String?,
        val instanceName: String?,
        var firmwareVersion: String? = null,
        var driverVersion: String? = null,
    )

    /**
     * Runs the discoveries in parallel in the caller's coroutine context and returns only
     * after every one of them has finished. The listener can be called many times: once with a
     * merged list after each source reports, and with (null, error) for each error.
     */
    suspend fun discoverWithMulticast(context: Context,
                                      timeout: Long,
                                      completer: CompletableDeferred<*> = CompletableDeferred<Unit>(),
                                      listener: (List<PrinterInfo2>?, Exception?) -> Unit)
    {
        /**
         * getSystemService can return null. Then no lock is made, discovery runs without one, and
         * the safe calls turn both acquire and release into no-ops.
         */
        val wifiManager = ContextCompat.getSystemService(context, WifiManager::class.java)
        val multicastLock = wifiManager?.createMulticastLock("SampleApp:multicast")
        multicastLock?.acquire()

        /**
         * The scope is built from the caller's own coroutine context, so the async jobs below are
         * children of the caller's Job. Cancelling the caller cancels them, and a failure in one
         * of them also fails the caller.
         */
        val scope = CoroutineScope(coroutineContext)

        /**
         * These hold the latest result per source and are shared by all the callbacks; each
         * update replaces the whole list, and every merge reads them all. The TPL source
         * (PrinterScanner) has no discovery protocol anywhere in the tree, so it is left out of
         * the merge; its PrinterInfo2 fields stay null here.
         */
        var lastIppDevices: List<IppDiscovery.DiscoveredPrinter>? = null
        var lastMdnsDevices: List<MdnsDiscovery.DiscoveredPrinter>? = null
        var lastLprDevices: List<LprDiscovery.LprRecord>? = null
        var lastWsdDevices: List<WsdXmlUtil.DiscoveredPrinter>? = null

        /**
         * Each async job ends when its source's discover call returns. The callbacks can fire many
         * times before that.
         */
        val jobs = listOf(
            scope.async {
                // A single callback can carry devices, an error, or both. Each is handled on its
                // own, so a partial result is still merged even when an error comes with it.
                IppDiscovery.discover(timeout, completer) { devices, error ->
                    if (devices != null) {
                        lastIppDevices = devices
                        // Every merge gets the current snapshot of all four lists. A source that
                        // has not reported yet passes null and adds nothing.
                        collectDevices(lastIppDevices, lastMdnsDevices, lastLprDevices, lastWsdDevices, listener)
                    }
                    if (error != null) {
                        listener(null, error)
                    }
                }
            },
            scope.async {
                MdnsDiscovery.discoverPrinters(timeout, completer) { devices, error ->
                    if (devices != null) {
                        lastMdnsDevices = devices
                        collectDevices(lastIppDevices, lastMdnsDevices, lastLprDevices, lastWsdDevices, listener)
                    }
                    if (error != null) {
                        listener(null, error)
                    }
                }
            },
            scope.async {
                LprDiscovery.discoverPrinters(timeout, completer) { devices, error ->
                    if (devices != null) {
                        // Null entries are dropped from the LPR and WSD lists only. The IPP and
                        // mDNS lists are stored as they come.
                        lastLprDevices = devices.filterNotNull()
                        collectDevices(lastIppDevices, lastMdnsDevices, lastLprDevices, lastWsdDevices, listener)
                    }
                    if (error != null) {
                        listener(null, error)
                    }
                }
            },
            scope.async {
                // WS-Discovery waits on a Job, which ends when the completer does
                WsdXmlUtil.discover(timeout, Job().also { job -> completer.invokeOnCompletion { job.complete() } }) { devices, error ->
                    if (devices != null) {
                        lastWsdDevices = devices.filterNotNull()
                        collectDevices(lastIppDevices, lastMdnsDevices, lastLprDevices, lastWsdDevices, listener)
                    }
                    if (error != null) {
                        // An error that is not an Exception is wrapped as the cause of a new
                        // Exception, to fit the listener's parameter type.
                        listener(null, error as? Exception ?: Exception(error))
                    }
                }
            }
        )
        /**
         * If any discovery throws, awaitAll throws, and the release below still runs, so the
         * multicast lock is not left held.
         */
        try {
            // awaitAll returns only when all four jobs have finished. It throws as soon as any one
            // of them fails.
            jobs.awaitAll()
        } finally {
            multicastLock?.release()
        }
    }

    private fun collectDevices(
        lastIppDevices: List<IppDiscovery.DiscoveredPrinter>?,
        lastMdnsDevices: List<MdnsDiscovery.DiscoveredPrinter>?,
        lastLprDevices: List<LprDiscovery.LprRecord>?,
        lastWsdDevices: List<WsdXmlUtil.DiscoveredPrinter>?,
        listener: (List<PrinterInfo2>?, Exception?) -> Unit
    ) {
        // The listener is skipped only when no source has reported yet. An empty list from one
        // source still leads to a call with a list, which may be empty.
        if (lastIppDevices == null && lastMdnsDevices == null &&
            lastLprDevices == null && lastWsdDevices == null) return

        // The hosts set grows as entries join a group. A later source can therefore match a group
        // through an address that an earlier source added.
        class DeviceEntry(val model: String, val hosts: kotlin.collections.MutableSet<InetAddress>) {
            var ippDevice: IppDiscovery.DiscoveredPrinter? = null
            var mdnsDevice: MdnsDiscovery.DiscoveredPrinter? = null
            var lprRecord: LprDiscovery.LprRecord? = null
            var wsdDevice: WsdXmlUtil.DiscoveredPrinter? = null
        }

        // The order of the steps below decides which group an entry joins, because find stops at
        // the first match.
        val deviceList = kotlin.collections.mutableListOf<DeviceEntry>()

        // Consolidate from lastIppDevices
        lastIppDevices?.forEach { ippDevice ->
            deviceList.add(DeviceEntry(ippDevice.model, ippDevice.hosts.toMutableSet()).apply {
                this.ippDevice = ippDevice
            })
        }

        // Consolidate from lastMdnsDevices
        lastMdnsDevices?.forEach { mdnsDevice ->
            val existingDevice = deviceList.find { it.model == mdnsDevice.model && mdnsDevice.hosts.any { host -> host in it.hosts } }
            if (existingDevice != null) {
                // If two mDNS entries match the same group, the later one replaces the earlier
                // here. Its hosts are still added to the group.
                existingDevice.mdnsDevice = mdnsDevice
                existingDevice.hosts.addAll(mdnsDevice.hosts)
            } else {
                deviceList.add(DeviceEntry(mdnsDevice.model, mdnsDevice.hosts.toMutableSet()).apply {
                    this.mdnsDevice = mdnsDevice
                })
            }
        }

        // Consolidate from lastLprDevices
        lastLprDevices?.forEach { lprDevice ->
            val existingDevice = deviceList.find { it.model == lprDevice.model && lprDevice.hosts.any { host -> host in it.hosts } }
            if (existingDevice != null) {
                // As with mDNS, a second LPR match on the same group replaces the first record.
                existingDevice.lprRecord = lprDevice
                existingDevice.hosts.addAll(lprDevice.hosts)
            } else {
                deviceList.add(DeviceEntry(lprDevice.model, lprDevice.hosts.toMutableSet()).apply {
                    this.lprRecord = lprDevice
                })
            }
        }

        // Consolidate from lastWsdDevices
        lastWsdDevices?.forEach { wsdDevice ->
            val existingDevice = deviceList.find { it.model == wsdDevice.model && wsdDevice.hosts.any { host -> host in it.hosts } }
            if (existingDevice != null) {
                // Same rule for WSD: the last matching WSD entry wins the slot.
                existingDevice.wsdDevice = wsdDevice
                existingDevice.hosts.addAll(wsdDevice.hosts)
            } else {
                deviceList.add(DeviceEntry(wsdDevice.model, wsdDevice.hosts.toMutableSet()).apply {
                    this.wsdDevice = wsdDevice
                })
            }
        }

        // Each field prefers IPP, then mDNS, then LPR, then WSD, in the
        // order shown per field; a field with no source falls back to null or an empty string.
        val finalPrinters = deviceList.map { printerGroup ->
            val ippDevice = printerGroup.ippDevice
            val mdnsDevice = printerGroup.mdnsDevice
            val lprRecord = printerGroup.lprRecord
            val wsdDevice = printerGroup.wsdDevice

            // Prefer an IPv4 address, otherwise take any known address
            val communicateAddress = printerGroup.hosts.find { it is Inet4Address } ?: printerGroup.hosts.firstOrNull()

            // For a group whose only source is mDNS, name and host both come from
            // token.serviceName. friendlyName and instanceName come only from IPP, and portInfo
            // comes only from WSD. communicateAddress is an empty string when the group has no
            // hosts.
            PrinterInfo2(
                ippSource = ippDevice?.key,
                mdnsSource = mdnsDevice?.token,
                lprSource = lprRecord?.token,
                wsdSource = wsdDevice?.token,
                rawSource = null,
                communicateAddress = communicateAddress?.hostAddress ?: "",
                vendorInfo = ippDevice?.lprInfo ?: mdnsDevice?.lprSpec,
                scanInfo = ippDevice?.jetDirectInfo ?: mdnsDevice?.socketSpec,
                printerFeature = ippDevice?.ippInfo ?: mdnsDevice?.ippSpec,
                altAddress = ippDevice?.bjnpInfo ?: lprRecord?.communicateInfo,
                portInfo = wsdDevice?.wprtCommunicateInfo,
                protocolInfo = null,
                name = ippDevice?.key?.serviceName ?: mdnsDevice?.token?.serviceName ?: lprRecord?.model ?: wsdDevice?.token?.name ?: "",
                host = ippDevice?.key?.serverName ?: mdnsDevice?.token?.serviceName ?: lprRecord?.token?.mac ?: wsdDevice?.token?.serial ?: "",
                model = printerGroup.model,
                serial = ippDevice?.commands ?: mdnsDevice?.commandSet ?: lprRecord?.commandSet,
                deviceId = ippDevice?.urf ?: mdnsDevice?.urf ?: lprRecord?.urf,
                friendlyName = ippDevice?.pdl,
                instanceName = ippDevice?.color
            )
        }
        // Each call hands over the full merged list rebuilt from scratch, not only the changes. It
        // replaces any list sent before.
        listener(finalPrinters, null)
    }

    @JvmStatic
    fun launchDiscovery(context: Context, timeout: Long, completer: CompletableDeferred<*>, listener: (List<PrinterInfo2>?, Exception?) -> Unit) {
        // Blocks the calling thread until discovery has finished
        runBlocking { discoverWithMulticast(context, timeout, completer, listener) }
    }
}
