/*
 * Shows the Wi-Fi Direct peers found by a timed search and returns the one the user taps to the
 * caller. The activity first gets the helper's required permission, then has the view model run
 * the search in its coroutine scope. The view model publishes the growing peer list and a loading
 * flag as LiveData, and the activity observes them to fill the adapter and to show or hide the
 * empty text and the progress bar. A tapped peer ends the activity with its name, address and
 * label as extras, which PrinterPickerContract turns back into a PeerInfo for the caller.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsLogger
import app.wifi.direct.WifiDirectHelper
import app.wifi.direct.WifiDirectHelper.PeerInfo
import com.hammermill.premium.R
import kotlinx.coroutines.launch

/**
 * Lists the Wi-Fi Direct printers (group owners of the printer category) seen by a peer search.
 */
class WiFiDirectPrinterPickerActivity : BaseActivity() {

    /**
     * Held by ViewModelProvider, so it outlives a rotation, and a search already running keeps
     * feeding the same LiveData.
     */
    class PeerPickerViewModel(app: Application) : AndroidViewModel(app) {
        val peers = MutableLiveData<List<PeerInfo>>(emptyList())
        val loading = MutableLiveData(false)

        fun loadPeers() {
            // Cleared first, so a new search starts from an empty list instead of showing the last
            // search's peers.
            peers.value = emptyList()
            loading.value = true
            viewModelScope.launch {
                try {
                    // The timeout is read from the print service's preferences again for each
                    // search.
                    val timeout = getApplication<App>().printService.preferences.wifiDirectTimeout.toLong()
                    // postValue hands each update to the main thread, whichever thread the
                    // callback runs on. Each list is copied into a new ArrayList, so observers
                    // never hold the list the helper keeps changing.
                    WifiDirectHelper.discoverAndCollectPeers(getApplication(), timeout) { list ->
                        peers.postValue(ArrayList(list))
                    }
                } catch (e: Exception) {
                    // A failed search is only recorded, and the step below still runs, so the
                    // progress bar is hidden after a failure too.
                    AnalyticsLogger.recordException(e)
                }
                loading.value = false
            }
        }
    }

    /**
     * Created on first use, in onCreate, rather than when the activity object is built.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(PeerPickerViewModel::class.java) }
    /**
     * Each peer is shown as the pair of its name and address, and a tap finishes the activity with
     * that peer.
     */
    private val adapter = PickerPrinterAdapter<PeerInfo>({ it.name to it.address }) { finishWithPeer(it) }

    /**
     * If the user refuses the permission, no search runs and the list stays as it was.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) viewModel.loadPeers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_printer_picker)
        setToolbar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.a_printer_wifi_direct)
        adapter.attachTo(findViewById(R.id.printer_list))
        findViewById<TextView>(R.id.empty_text).setText(R.string.picker_no_wifi_direct_printers)
        findViewById<View>(R.id.add_button).visibility = View.GONE
        findViewById<View>(R.id.retry_button).setOnClickListener { startSearch() }
        viewModel.peers.observe(this) {
            adapter.submit(it)
            findViewById<View>(R.id.empty_text).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.loading.observe(this) {
            findViewById<View>(R.id.linear_progress_bar).visibility = if (it) View.VISIBLE else View.GONE
        }
        // Runs only on a fresh start: after a configuration change the kept view model still holds
        // the peers, and the observers above show them again.
        if (savedInstanceState == null) startSearch()
    }

    private fun startSearch() {
        val permission = WifiDirectHelper.getRequiredPermission()
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            viewModel.loadPeers()
        } else {
            permissionLauncher.launch(permission)
        }
    }

    private fun finishWithPeer(peer: PeerInfo) {
        // These extra keys must match the ones parseResult reads.
        setResult(RESULT_OK, Intent()
            .putExtra("name", peer.name)
            .putExtra("address", peer.address)
            .putExtra("label", peer.label))
        finish()
    }

    class PrinterPickerContract : ActivityResultContract<Void?, PeerInfo?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, WiFiDirectPrinterPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PeerInfo? {
            // With no intent or no extras, as when the user backs out, the result is null. A
            // missing name or address becomes an empty string, while the label may stay null.
            val extras = intent?.extras ?: return null
            return PeerInfo(extras.getString("name", ""), extras.getString("address", ""), extras.getString("label"))
        }
    }
}
