package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsLogger
import app.wifi.direct.WifiDirectHelper
import app.wifi.direct.WifiDirectHelper.PeerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches for Wi-Fi Direct printers nearby for the Wi-Fi Direct timeout and lists each one as it
 * is found; tapping one returns it to the add-printer screen.
 */
class WiFiDirectPrinterPickerActivity : BaseActivity() {

    class PrinterPickerContract : ActivityResultContract<Void?, PeerInfo?>() {
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, WiFiDirectPrinterPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PeerInfo? {
            val extras = intent?.extras ?: return null
            val name = extras.getString("name") ?: return null
            return PeerInfo(name, extras.getString("address", ""), extras.getString("label"))
        }
    }

    private val peers = mutableListOf<PeerInfo>()
    private lateinit var adapter: ArrayAdapter<String>

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) search() else showPane(R.id.permissions_pane)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_direct_picker)
        setToolbar(findViewById<Toolbar>(R.id.toolbar))
        BaseActivity.applyAppBarInsets(findViewById(R.id.main_content))

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val listView = findViewById<ListView>(R.id.printer_list)
        BaseActivity.applyContentInsets(listView)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> pick(peers[position]) }

        findViewById<View>(R.id.permission_grant_button).setOnClickListener {
            permissionLauncher.launch(WifiDirectHelper.getRequiredPermission())
        }
        findViewById<View>(R.id.retry_button).setOnClickListener { search() }
        findViewById<View>(R.id.scan_more_button).setOnClickListener { search() }

        if (ContextCompat.checkSelfPermission(this, WifiDirectHelper.getRequiredPermission()) == PackageManager.PERMISSION_GRANTED) {
            search()
        } else {
            permissionLauncher.launch(WifiDirectHelper.getRequiredPermission())
        }
    }

    private fun search() {
        peers.clear()
        adapter.clear()
        showPane(R.id.progress_bar)
        val timeout = (application as App).printService.preferences.wifiDirectTimeout.toLong()
        lifecycleScope.launch {
            // The search ends when its timeout passes; any other failure shows the error pane.
            val failed = try {
                withContext(Dispatchers.IO) {
                    WifiDirectHelper.discoverAndCollectPeers(this@WiFiDirectPrinterPickerActivity, timeout) { list ->
                        runOnUiThread { showPeers(list) }
                    }
                }
                false
            } catch (e: TimeoutCancellationException) {
                false
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                true
            }
            showPane(when {
                failed -> R.id.error_pane
                peers.isEmpty() -> R.id.empty_pane
                else -> R.id.printer_list
            })
        }
    }

    /** The helper hands over the whole list found so far each time a new printer appears. */
    private fun showPeers(list: List<PeerInfo>) {
        peers.clear()
        peers.addAll(list)
        adapter.clear()
        adapter.addAll(list.map { it.name + "\n" + it.address })
        findViewById<View>(R.id.printer_list).visibility = View.VISIBLE
    }

    private fun pick(peer: PeerInfo) {
        setResult(RESULT_OK, Intent()
            .putExtra("name", peer.name)
            .putExtra("address", peer.address)
            .putExtra("label", peer.label))
        finish()
    }

    private fun showPane(id: Int) {
        for (pane in intArrayOf(R.id.printer_list, R.id.progress_bar, R.id.empty_pane, R.id.error_pane, R.id.permissions_pane)) {
            findViewById<View>(pane).visibility = if (pane == id) View.VISIBLE else View.GONE
        }
    }
}
