/*
 * Wraps Android Wi-Fi Direct peer discovery and connection in suspend functions, with blocking
 * entry points for Java callers. Each operation runs inside withP2pChannel, which checks the
 * permission and that Wi-Fi P2P is enabled, opens a channel on the main looper and starts
 * discovery. It then runs the caller's block, and afterwards stops discovery and closes the
 * channel. Peer lists arrive through PeersChangedReceiver, which waitForPeersChanged keeps
 * registered only until a deferred completes or a timeout passes. connectToDevice waits for the
 * target address to show up, connects, waits for the group owner's IP, hands it to a callback on
 * the IO dispatcher, then tears the connection down.
 */
package app.wifi.direct

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object WifiDirectHelper {

    /**
     * Chosen once per process from the API level: NEARBY_WIFI_DEVICES on Android 13 and later,
     * fine location before that. withP2pChannel checks it on every call.
     */
    private val requiredPermission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.NEARBY_WIFI_DEVICES
    } else {
        Manifest.permission.ACCESS_FINE_LOCATION
    }

    /**
     * collectNewPeers creates entries with label left null. Since this is not a data class,
     * duplicates are found by comparing name and address, not by equals.
     */
    class PeerInfo(val name: String, val address: String, var label: String? = null)

    fun getRequiredPermission(): String {
        return requiredPermission
    }

    /**
     * Each peers-changed broadcast triggers requestPeers, and action gets the full current device
     * list. Returns once completable completes; if the timeout passes first,
     * TimeoutCancellationException propagates to the caller.
     */
    private suspend fun waitForPeersChanged(
        context: Context,
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        timeout: Long,
        completable: CompletableDeferred<Unit>,
        action: (Collection<WifiP2pDevice>) -> Unit
    ) {
        val peersChangedReceiver = PeersChangedReceiver(manager, channel, action)
        val peersChangedFilter = IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        context.registerReceiver(peersChangedReceiver, peersChangedFilter)
        // The receiver is unregistered whether the wait ends normally or await throws, either a
        // timeout or the deferred failing.
        try {
            withTimeout(timeout) { completable.await() }
        } finally {
            context.unregisterReceiver(peersChangedReceiver)
        }
    }

    private suspend fun withP2pChannel(
        context: Context,
        block: suspend (WifiP2pManager, WifiP2pManager.Channel) -> Unit
    ) {
        // All preconditions fail with IllegalArgumentException before any channel or receiver
        // exists, so nothing needs cleanup on these paths.
        if (ContextCompat.checkSelfPermission(context, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalArgumentException("Not permitted")
        }

        val manager =
            ContextCompat.getSystemService(context, WifiP2pManager::class.java)
                ?: throw IllegalArgumentException("No wifi p2p manager")

        // With a null receiver this only reads the last sticky state intent and registers nothing.
        // A missing intent also fails the check, because null never equals WIFI_P2P_STATE_ENABLED.
        val stateReceiver = context.registerReceiver(null, IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION))
        if (stateReceiver?.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            throw IllegalArgumentException("Wifi p2p disabled")
        }

        // The main looper is where later ActionListener, requestPeers and requestConnectionInfo
        // callbacks run.
        val channel =
            manager.initialize(
                /* srcContext = */ context,
                /* srcLooper = */ Looper.getMainLooper(),
                /* listener = */ null
            )
            ?: throw IllegalArgumentException("No wifi p2p channel")

        try {
            // Suspends until the system accepts or rejects the discovery request; the failure
            // reason code goes into the message.
            suspendCoroutine<Unit> {
                manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                    override fun onFailure(reason: Int) {
                        it.resumeWithException(Exception("Failed start discovery $reason"))
                    }

                    override fun onSuccess() {
                        it.resume(Unit)
                    }
                })
            }

            try {
                block(manager, channel)
            } finally {
                // Runs even when block throws. With no listener passed, its outcome is not
                // observed.
                manager.stopPeerDiscovery(channel, null)
            }
        } finally {
            // Channel.close only exists from API 27, so on older releases the channel is left to
            // the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                channel.close()
            }
        }
    }

    suspend fun connectToDevice(
        context: Context,
        deviceAddress: String,
        communication: suspend (String) -> Unit
    ) = withP2pChannel(context) { manager, channel ->
        var found = false
        // The action completes this as soon as any peer list contains deviceAddress, ending the
        // 10-second wait early.
        val stage = CompletableDeferred<Unit>()
        waitForPeersChanged(
            context = context,
            manager = manager,
            channel = channel,
            timeout = 10000L,
            completable = stage,
            action = { peers ->
                if (peers.any { it.deviceAddress == deviceAddress }) {
                    stage.complete(Unit)
                    found = true
                }
            })
        if (!found) {
            throw IllegalArgumentException("Failed discover device")
        }

        // Only the address is set; every other WifiP2pConfig field keeps its default.
        val config = WifiP2pConfig()
        config.deviceAddress = deviceAddress

        // Resumes when the connect request is accepted, not when the link is up. The link is
        // reported later by the connection-changed broadcast below.
        suspendCoroutine<Unit> {
            manager.connect(channel, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    it.resume(Unit)
                }

                override fun onFailure(reason: Int) {
                    it.resumeWithException(Exception("Failed to connect to device $reason"))
                }
            })
        }

        // Set once the IP wait below starts; the receiver resumes it with the group owner's address
        var ipContinuation: CancellableContinuation<String>? = null
        // On each connection-changed broadcast it asks for connection info and resumes the IP wait
        // with the group owner's host address. It does nothing while the continuation is unset or
        // finished, or when no group owner address is known. The isActive check makes broadcasts
        // after the first resume harmless.
        val connectionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) {
                    manager.requestConnectionInfo(channel) { p2pInfo ->
                        val continuation = ipContinuation
                        if (continuation != null && continuation.isActive && p2pInfo != null) {
                            val hostAddress = p2pInfo.groupOwnerAddress?.hostAddress
                            if (hostAddress != null) {
                                continuation.resume(hostAddress)
                            }
                        }
                    }
                }
            }
        }
        val connectionFilter = IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        context.registerReceiver(connectionReceiver, connectionFilter)
        // Yields null instead of throwing when no address arrives within 10 seconds.
        val address = withTimeoutOrNull(10000L) {
            suspendCancellableCoroutine<String> { ipContinuation = it }
        }

        // Unregistered before communication starts, so later connection broadcasts no longer reach
        // the continuation.
        context.unregisterReceiver(connectionReceiver)

        try {
            address ?: throw IllegalArgumentException("Failed get ip address")

            // communication runs on the IO dispatcher, so it may do blocking socket work.
            withContext(Dispatchers.IO) {
                communication(address)
            }
        } finally {
            // Both teardown calls run after communication ends, or throws, and also when no
            // address was obtained.
            manager.cancelConnect(channel, null)
            manager.removeGroup(channel, null)
        }
    }

    /**
     * Blocks the calling thread for the whole discovery, connection and callback, and rethrows any
     * failure from connectToDevice.
     */
    @JvmStatic
    fun reportPeerAddress(
        context: Context,
        address: String,
        communication: AddressCallback
    ) {
        runBlocking {
            connectToDevice(context, address) { communication.onAddress(it) }
        }
    }


    /**
     * listener receives the accumulated peer list whenever a new qualifying peer appears. The wait
     * ends when stage completes or timeout elapses; the default stage is never completed here, so
     * it ends by timeout.
     */
    suspend fun discoverAndCollectPeers(
        context: Context,
        timeout: Long,
        stage: CompletableDeferred<Unit> = CompletableDeferred(),
        listener: (List<PeerInfo>) -> Unit
    ) {
        withP2pChannel(context) { manager, channel ->
            val peers = mutableListOf<PeerInfo>()
            waitForPeersChanged(
                context = context,
                manager = manager,
                channel = channel,
                timeout = timeout,
                completable = stage,
                action = { list -> collectNewPeers(listener, peers, list) }
            )
        }
    }

    private fun collectNewPeers(
        listener: (List<PeerInfo>) -> Unit,
        peers: MutableList<PeerInfo>,
        list: Collection<WifiP2pDevice>
    ) {
        var newPeer = false
        list.forEach {
            // Keeps only devices whose primaryDeviceType starts with "3-" or "0003" and ends with
            // one of the two listed suffixes. For example, a "3-…-5" type is kept and a "3-…-2"
            // type is dropped.
            val isGroupOwner = when {
                it.primaryDeviceType.startsWith("3-") -> it.primaryDeviceType.endsWith("-1") || it.primaryDeviceType.endsWith("-5")
                it.primaryDeviceType.startsWith("0003") -> it.primaryDeviceType.endsWith("0001") || it.primaryDeviceType.endsWith("0005")
                else -> false
            }

            if (isGroupOwner &&
                peers.none { peer ->
                    peer.name == it.deviceName && peer.address == it.deviceAddress
                }
            ) {
                peers += PeerInfo(it.deviceName, it.deviceAddress)
                newPeer = true
            }
        }
        // The same mutable list instance is passed on every call, so earlier references see later
        // additions.
        if (newPeer) {
            listener(peers)
        }
    }

    /**
     * Despite the name, runBlocking holds the calling thread until discovery finishes.
     */
    @JvmStatic
    fun discoverPeersAsync(
        context: Context,
        timeout: Long,
        completer: CompletableDeferred<Unit> = CompletableDeferred(),
        listener: (List<PeerInfo>) -> Unit
    ) {
        runBlocking {
            discoverAndCollectPeers(context, timeout, completer, listener)
        }
    }

    /**
     * Uses a fresh deferred that no caller can complete, so discovery always runs until timeout.
     */
    @JvmStatic
    fun discoverPeers(context: Context, timeout: Long, listener: (List<PeerInfo>) -> Unit) =
        discoverPeersAsync(context, timeout, listener = listener)

    private class PeersChangedReceiver(
        private val manager: WifiP2pManager,
        private val channel: WifiP2pManager.Channel,
        private val listener: (Collection<WifiP2pDevice>) -> Unit
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION) {
                // requestPeers answers asynchronously on the channel's looper, so listener runs on
                // the main thread.
                manager.requestPeers(channel) { list ->
                    notifyPeers(list)
                }
            }
        }

        private fun notifyPeers(list: WifiP2pDeviceList) {
            listener(list.deviceList)
        }
    }

    /**
     * A fun interface, so Java and Kotlin callers can pass a lambda. connectToDevice always
     * supplies a non-null address.
     */
    fun interface AddressCallback {
        fun onAddress(address: String?)
    }
}
