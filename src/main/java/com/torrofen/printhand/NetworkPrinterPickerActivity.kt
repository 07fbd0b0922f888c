/*
 * Scans the local network for printers and lists them; picking one, or adding one by address in
 * NetworkPrinterCreatorActivity, ends the screen with that printer packed into the result extras.
 * The view model owns the scan and publishes the list and a loading flag. The activity observes
 * both to fill PickerPrinterAdapter and to show the empty text and the progress bar. toExtras and
 * fromExtras are the two halves of the result format: NetworkPickerContract reads back what
 * finishWithPrinter wrote, so a key changed in one must change in the other.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsLogger
import app.lpd.LpdClient
import app.print.WsdPrinter
import com.hammermill.premium.R
import kotlinx.coroutines.launch
import printer.discovery.PrinterDiscovery
import printer.discovery.PrinterDiscovery.PrinterInfo2
import printer.net.LprDiscovery
import printing.ipp.PrinterProtocol
import socket.SocketExchange

/**
 * Lists the network printers found on the LAN (mDNS, SNMP, BJNP, WS-Discovery) and offers
 * NetworkPrinterCreatorActivity to add one by its address. The picked printer goes back to
 * ActivityPrinter through NetworkPickerContract.
 */
class NetworkPrinterPickerActivity : BaseActivity() {

    /**
     * ViewModelProvider keeps this across configuration changes, so the scan started in init runs
     * once per screen rather than once per rotation; the retry button calls loadPrinters again.
     */
    class NetworkPickerViewModel(app: Application) : AndroidViewModel(app) {
        val printers = MutableLiveData<List<PrinterInfo2>>(emptyList())
        val loading = MutableLiveData(false)

        init {
            loadPrinters()
        }

        fun loadPrinters() {
            printers.value = emptyList()
            loading.value = true
            viewModelScope.launch {
                try {
                    // The scan timeout is the user's Wi-Fi timeout preference, widened to Long.
                    val timeout = getApplication<App>().printService.preferences.wifiTimeout.toLong()
                    // The callback may report a list and an error together; the error is recorded
                    // and the list is still shown. postValue works from whatever thread the
                    // callback runs on.
                    PrinterDiscovery.discoverWithMulticast(getApplication(), timeout) { list, error ->
                        if (error != null) AnalyticsLogger.recordException(error)
                        if (list != null) printers.postValue(list)
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                }
                // This is also reached after a caught exception, so the progress bar is hidden
                // whether the scan worked or not.
                loading.value = false
            }
        }
    }

    /**
     * Lazy, so the provider is first asked in onCreate, once the activity can own the view model.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(NetworkPickerViewModel::class.java) }
    /**
     * Each row shows the printer name over its communicate address; a tap returns that printer.
     */
    private val adapter = PickerPrinterAdapter<PrinterInfo2>({ it.name to it.communicateAddress }) { finishWithPrinter(it) }

    /**
     * This is registered as a field so that it exists before the activity starts, as the Activity
     * Result API requires. A null result leaves this screen open.
     */
    private val creatorLauncher = registerForActivityResult(NetworkPrinterCreatorActivity.CreatorContract()) {
        if (it != null) finishWithPrinter(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_printer_picker)
        setToolbar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.i_add_wifi)
        adapter.attachTo(findViewById(R.id.printer_list))
        findViewById<TextView>(R.id.empty_text).setText(R.string.picker_no_network_printers)
        findViewById<View>(R.id.add_button).setOnClickListener { creatorLauncher.launch(null) }
        // Each new list replaces all rows. The empty text shows only while the list is empty,
        // including during a rescan after loadPrinters has cleared it.
        viewModel.printers.observe(this) {
            adapter.submit(it)
            findViewById<View>(R.id.empty_text).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.loading.observe(this) {
            findViewById<View>(R.id.linear_progress_bar).visibility = if (it) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.retry_button).setOnClickListener { viewModel.loadPrinters() }
    }

    private fun finishWithPrinter(printer: PrinterInfo2) {
        setResult(RESULT_OK, Intent().putExtras(toExtras(printer)))
        finish()
    }

    class NetworkPickerContract : ActivityResultContract<Void?, PrinterInfo2?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, NetworkPrinterPickerActivity::class.java)

        /**
         * No extras gives null; any extras give a printer, with missing fields filled in as
         * fromExtras does.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo2? =
            intent?.extras?.let { fromExtras(it) }
    }

    companion object {
        /**
         * Carries the address, names and the protocol entries (port and queue) of a printer. A
         * protocol entry is present only for the protocols the printer has. The discovery sources
         * are not carried.
         */
        @JvmStatic
        fun toExtras(printer: PrinterInfo2): Bundle = Bundle().apply {
            putString("communicate_address", printer.communicateAddress)
            putString("name", printer.name)
            putString("host", printer.host)
            putString("model", printer.model)
            putString("serial", printer.serial)
            putString("device_id", printer.deviceId)
            putString("friendly_name", printer.friendlyName)
            putString("instance_name", printer.instanceName)
            putString("firmware_version", printer.firmwareVersion)
            putString("driver_version", printer.driverVersion)
            // Each protocol entry writes its port key only when it is present, and fromExtras
            // tests those port keys with containsKey. A printer with only IPP on port 8000 and
            // path "/p" comes back with an ipp entry (8000, "/p") and with the lpd, raw, bjnp and
            // wprt entries null.
            printer.vendorInfo?.let { putInt("lpd_port", it.port); putString("lpd_queue", it.path) }
            printer.scanInfo?.let { putInt("raw_port", it.port) }
            printer.printerFeature?.let { putInt("ipp_port", it.port); putString("ipp_path", it.path) }
            printer.altAddress?.let { putInt("bjnp_port", it.port) }
            printer.portInfo?.let { putInt("wprt_port", it.port); putString("wprt_path", it.path) }
        }

        /**
         * Bundle.getString with a default also returns the default for a stored null. So a null or
         * missing communicate address, name, host or model comes back as "", while serial, device
         * id and the other names stay null; a missing queue or path becomes "".
         */
        @JvmStatic
        fun fromExtras(extras: Bundle): PrinterInfo2 = PrinterInfo2(null, null, null, null, null,
            extras.getString("communicate_address", ""),
            if (extras.containsKey("lpd_port")) LpdClient.LpdTarget(extras.getInt("lpd_port"), extras.getString("lpd_queue", "")) else null,
            if (extras.containsKey("raw_port")) SocketExchange.CommunicateInfo(extras.getInt("raw_port")) else null,
            if (extras.containsKey("ipp_port")) PrinterProtocol.ProtocolFeatures(extras.getInt("ipp_port"), extras.getString("ipp_path", "")) else null,
            if (extras.containsKey("bjnp_port")) LprDiscovery.LprInfo(extras.getInt("bjnp_port")) else null,
            if (extras.containsKey("wprt_port")) WsdPrinter.PortInfo(extras.getInt("wprt_port"), extras.getString("wprt_path", "")) else null,
            null,
            extras.getString("name", ""),
            extras.getString("host", ""),
            extras.getString("model", ""),
            extras.getString("serial"),
            extras.getString("device_id"),
            extras.getString("friendly_name"),
            extras.getString("instance_name"),
            extras.getString("firmware_version"),
            extras.getString("driver_version"))
    }
}

/** The list of the printer pickers: a name and an address line per item; a click hands the item on. */
internal class PickerPrinterAdapter<T>(
    private val label: (T) -> Pair<String?, String?>,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = mutableListOf<T>()

    /** Shows this adapter's rows in [list], below the system bars. */
    fun attachTo(list: RecyclerView) {
        BaseActivity.applyContentInsets(list)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = this
    }

    fun submit(list: List<T>) {
        // The rows are copied into the adapter's own list, so later changes to the caller's list
        // do not reach the screen until submit is called again; every row is redrawn.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_picker_printer, parent, false)) {}
        // The listener is set once per holder and reads the position at tap time, because a
        // recycled holder shows other items. A tap while the position is NO_POSITION is ignored.
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onClick(items[position])
        }
        return holder
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The label function gives the two lines; a null half leaves that line empty.
        val (name, address) = label(items[position])
        holder.itemView.findViewById<TextView>(R.id.name_label).text = name
        holder.itemView.findViewById<TextView>(R.id.address_label).text = address
    }
}
