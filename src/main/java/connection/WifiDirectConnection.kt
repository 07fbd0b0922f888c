/*
 * Connecting blocks the calling thread until the printer's Wi-Fi Direct group is joined and the
 * job is written. The callback gets the group owner's address and opens an exchange to it on port
 * 9100 with the provider's timeout. The handler gets only that exchange's output stream.
 */
package connection

import android.content.Context
import app.wifi.direct.WifiDirectHelper
import kotlinx.coroutines.runBlocking
import socket.SocketExchange

/** A Wi-Fi Direct printer: joins its group, then prints raw to the group owner on port 9100. */
class WifiDirectConnection(
    private val context: Context,
    @JvmField val peerInfo: WifiDirectHelper.PeerInfo,
    private val timeoutProvider: Connection.TimeoutProvider,
) : Connection("wifidirect://" + peerInfo.address, "WifiDirect") {
    override fun connect(handler: StreamHandler) = runBlocking {
        WifiDirectHelper.connectToDevice(context, peerInfo.address) { ownerAddress ->
            SocketExchange.exchangeOnIo(ownerAddress, SocketExchange.CommunicateInfo(9100), timeoutProvider.getTimeout()) { out ->
                handler.handle(out, null)
            }
        }
    }
}
