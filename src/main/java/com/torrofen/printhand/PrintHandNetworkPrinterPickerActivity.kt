/*
 * Lets the user pick a network printer and hands the chosen printer back to the calling screen as
 * a Bundle of extras. A view model first runs discovery, whose results can mix hosts and printers
 * in one list. Tapping a host loads that host's printers, and they are shown behind a null "back"
 * entry. Tapping a printer finishes the activity with a result that `PickerResultContract` turns
 * back into a `PrinterInfo2`. Discovery results, per-host lists and the selected host live in a
 * companion object, so they outlast the activity and view model for ten minutes after the last
 * completed discovery. A random request id makes sure that only the newest load can change the
 * screen.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import app.analytics.AnalyticsLogger
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.core.os.BundleCompat
import print.discovery.PrinterClient
import print.discovery.PrinterClient.PrinterHost
import print.discovery.PrinterClient.PrinterInfo2
import kotlinx.coroutines.launch
import util.openCustomTab
import java.util.UUID

class PrintHandNetworkPrinterPickerActivity : BaseActivity() {
    // --- Intent Result Contract ---
    class PickerResultContract : ActivityResultContract<Void?, PrinterInfo2?>() {
        /**
         * The input is ignored, so the picker always starts with no extras and no preselected
         * host.
         */
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, PrintHandNetworkPrinterPickerActivity::class.java)

        /**
         * The result code is not checked; only the extras decide the outcome. A back press
         * finishes without `setResult`, so the intent is null and the result is null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo2? {
            val extras = intent?.extras ?: return null
            val hostBundle = extras.getBundle("host")
            // If the host bundle is missing, an empty host with port 0 is returned rather than
            // null.
            val host = if (hostBundle != null)
                PrinterHost(
                    hostBundle.getString("host_server_name", ""),
                    hostBundle.getString("host_service_name", ""),
                    hostBundle.getString("host_ip", ""),
                    hostBundle.getInt("host_port", 0)
                )
            else
                PrinterHost("", "", "", 0)

            // The keys read here must match those written in `createResultExtras`. Any missing key
            // falls back to an empty string, false, 0 or an empty list.
            return PrinterInfo2(
                host = host,
                id = extras.getString("id", ""),
                title = extras.getString("title", ""),
                stripes = extras.getBoolean("stripes", false),
                color = extras.getBoolean("color", false),
                duplex = extras.getBoolean("duplex", false),
                bins = BundleCompat.getParcelableArrayList(extras, "bins", Bundle::class.java)
                    ?.map {
                        PrinterInfo2.PrinterBin(
                            id = it.getString("id", ""),
                            name = it.getString("name", ""),
                        )
                    } ?: emptyList(),
                defaultBin = extras.getString("default_bin", ""),
                paperFormats = BundleCompat.getParcelableArrayList(extras, "paper_formats", Bundle::class.java)
                    ?.map {
                        PrinterInfo2.PaperFormat(
                            id = it.getString("id", ""),
                            name = it.getString("name", ""),
                            width = it.getInt("width", 0),
                            height = it.getInt("height", 0),
                            marginLeft = it.getInt("margin_left", 0),
                            marginTop = it.getInt("margin_top", 0),
                            marginRight = it.getInt("margin_right", 0),
                            marginBottom = it.getInt("margin_bottom", 0),
                            custom = it.getBoolean("is_custom", false),
                        )
                    } ?: emptyList(),
                defaultPaperFormat = extras.getString("default_paper_format", "")
            )
        }
    }

    // --- ViewModel ---
    class PickerViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * Token of the most recent load. Each launched load compares it with its own copy, and
         * only a match may publish, so setting it to null drops every load still in flight.
         */
        private var requestId: String? = null

        /**
         * EMPTY and FAILED hide the list and show their own panels. LIST and LOADING keep the list
         * visible.
         */
        enum class LoadState { LOADING, FAILED, EMPTY, LIST }

        /**
         * Holds discovery results as untyped items, or a host's printers with a null back entry in
         * front. The adapter copies it whole on every change.
         */
        val printersLiveData = MutableLiveData<List<Any?>>(emptyList())
        val stateLiveData = MutableLiveData(LoadState.LIST)

        /**
         * List scroll and view state saved on entering a host, restored on leaving it, then
         * dropped.
         */
        private var listViewState: SparseArray<Parcelable>? = null


        var selectedHost: PrinterHost? = null
            private set

        /**
         * Reuses the shared cache only if the last completed discovery ended less than 600000 ms
         * ago. For example, with lastLoadTime set 300000 ms before now, the cache is used; a
         * lastLoadTime of 0 always counts as expired. Loading a host's printers never updates
         * lastLoadTime.
         */
        init {
            if (System.currentTimeMillis() - lastLoadTime < 600000) { // 10 minutes
                selectedHost = cachedHost
                selectedHost?.let { host ->
                    hostCache[host]?.let { list ->
                        printersLiveData.value = if (list.isEmpty()) list else listOf(null) + list
                        stateLiveData.value = if (list.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    }?:run {
                        loadPrintersFor(host)
                    }
                } ?: run {
                    cachedPrinters?.let { list ->
                        printersLiveData.value = list
                        stateLiveData.value = if (list.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    } ?: run {
                        loadPrinters()
                    }
                }
            } else {
                // Once the window has passed, every shared cache is dropped before a fresh
                // discovery, so no stale host or list survives.
                lastLoadTime = 0
                cachedPrinters = null
                hostCache.clear()
                cachedHost = null
                loadPrinters()
            }
        }

        /**
         * Clears the cached discovery and its time before starting. A discovery that fails or is
         * replaced then leaves nothing behind for the next view model to reuse.
         */
        private fun loadPrinters() {
            val finalRequestId = UUID.randomUUID().toString()
            requestId = finalRequestId
            lastLoadTime = 0L
            cachedPrinters = null
            printersLiveData.value = emptyList()
            stateLiveData.value = LoadState.LOADING
            viewModelScope.launch {
                var success = false
                try {
                    val application = getApplication<Application>()
                    val timeout = (getApplication<App>()).printService.preferences.wifiTimeout.toLong()
                    // Results arrive through the listener, not a return value. Only a listener
                    // call made while this request is still current counts as success and
                    // refreshes the cache and the list.
                    PrinterClient.discoverPrinters(
                        application,
                        timeout,
                        listener = { list ->
                            if (requestId == finalRequestId) {
                                success = true
                                lastLoadTime = System.currentTimeMillis()
                                cachedPrinters = list
                                printersLiveData.value = list
                            }
                        }
                    )
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                }
                if (requestId == finalRequestId) {
                    // The final state is set only after the call returns. If the listener never
                    // ran, it is FAILED even without an exception; otherwise EMPTY or LIST depends
                    // on the last published list.
                    stateLiveData.value = if (success) (if (printersLiveData.value.isNullOrEmpty()) LoadState.EMPTY else LoadState.LIST) else LoadState.FAILED
                    requestId = null
                }
            }
        }

        /**
         * The list on screen is not cleared here, so the previous items stay visible under the
         * LOADING progress until this request finishes.
         */
        private fun loadPrintersFor(host: PrinterHost) {
            val finalRequestId = UUID.randomUUID().toString()
            requestId = finalRequestId
            stateLiveData.value = LoadState.LOADING
            viewModelScope.launch {
                var printers: List<PrinterInfo2>? = null
                try {
                    printers = PrinterClient.listPrinters(host)
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                }
                if (requestId == finalRequestId) {
                    if (printers != null) {
                        // The host's list is cached and published as returned, with no back entry
                        // prepended.
                        hostCache[host] = printers
                        printersLiveData.value = printers
                        stateLiveData.value =
                            if (printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    } else {
                        stateLiveData.value = LoadState.FAILED
                    }
                    requestId = null
                }
            }
        }

        /**
         * Saves the list's view state before the contents are replaced, so leaving the host can
         * bring back the previous scroll position.
         */
        fun selectHost(host: PrinterHost, listView: RecyclerView) {
            listViewState = SparseArray<Parcelable>().also {
                listView.saveHierarchyState(it)
            }
            selectedHost = host
            cachedHost = host
            // Drops any discovery still running so it cannot overwrite the host's list.
            requestId = null
            hostCache[host]?.let { list ->
                printersLiveData.value = if (list.isEmpty()) list else listOf(null) + list
                stateLiveData.value = if (list.isEmpty()) LoadState.EMPTY else LoadState.LIST
            }?:run {
                loadPrintersFor(host)
            }
        }

        /**
         * Returns true when a host was open and has been left. False tells the caller to fall
         * through to the default back behaviour.
         */
        fun deselectHost(listView: RecyclerView): Boolean {
            if (selectedHost != null) {
                selectedHost = null
                cachedHost = null
                requestId = null
                cachedPrinters?.let { list ->
                    printersLiveData.value = list
                    stateLiveData.value = if (list.isEmpty()) LoadState.EMPTY else LoadState.LIST
                } ?: run {
                    loadPrinters()
                }
                // LiveData set on the main thread notifies active observers at once, so the
                // adapter already holds the cached discovery list when the saved state is applied.
                listViewState?.let {
                    listView.restoreHierarchyState(it)
                }
                listViewState = null
                return true
            }
            return false
        }

        /**
         * Repeats the load for whatever is shown: the selected host's printers, or discovery when
         * no host is open.
         */
        fun reload() {
            selectedHost?.let {
                loadPrintersFor(it)
            } ?:run {
                loadPrinters()
            }
        }

        /**
         * Process-wide state shared by every instance of this view model, kept across activity and
         * view model recreation. It is touched only from the main thread, because `viewModelScope`
         * runs on the main dispatcher.
         */
        companion object {
            private var lastLoadTime = 0L
            private var cachedPrinters: List<Any?>? = null
            private val hostCache = mutableMapOf<PrinterHost, List<PrinterInfo2>>()
            private var cachedHost: PrinterHost? = null
        }
    }

    // View properties
    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh) }
    private val itemsView by lazy { findViewById<RecyclerView>(R.id.items) }
    private val printerAdapter = PrinterListAdapter()

    private val linearProgressView by lazy { findViewById<View>(R.id.linear_progress) }
    private val failedView by lazy { findViewById<ViewGroup>(R.id.failed) }
    private val emptyView by lazy { findViewById<ViewGroup>(R.id.empty) }

    private val titleView by lazy { findViewById<TextView>(R.id.state_title) }
    private val iconView by lazy { findViewById<ImageView>(R.id.state_icon) }
    private val subtitleView by lazy { findViewById<TextView>(R.id.state_subtitle) }
    private val messageView by lazy { findViewById<TextView>(R.id.state_message) }


    /**
     * `ViewModelProvider` gives back the same instance after a configuration change, so loads in
     * progress and the saved list state carry over.
     */
    private val viewModel: PickerViewModel by lazy { ViewModelProvider(this).get(PickerViewModel::class.java) }
   
    // --- RecyclerView Adapter ---
    inner class PrinterListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Mirrors `printersLiveData`. A null entry is the back item, and the span lookup reads
         * this list during layout.
         */
        val items = mutableListOf<Any?>()

        override fun getItemCount(): Int = items.size

        /**
         * Every holder comes from `onCreateViewHolder`, so the cast always succeeds.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as PrinterViewHolder
            when (val item = items[position]) {
                is PrinterHost -> {
                    holder.icon.setImageResource(R.drawable.ic_host)
                    holder.stripeView.visibility = View.VISIBLE
                    holder.primaryText.text = item.serverName
                    holder.secondaryText.visibility = View.GONE
                    // Hidden text is still reset, so a recycled view never keeps a printer's host
                    // name.
                    holder.secondaryText.setText(R.string.secondary_placeholder)
                }

                is PrinterInfo2 -> {
                    holder.icon.setImageResource(R.drawable.ic_printer)
                    holder.stripeView.visibility = View.VISIBLE
                    holder.primaryText.text = item.title
                    holder.secondaryText.visibility = View.VISIBLE
                    holder.secondaryText.text = item.host.serverName
                }

                // The back item has no stripe and spans the full row in the grid.
                null -> {
                    holder.icon.setImageResource(R.drawable.ic_back)
                    holder.stripeView.visibility = View.GONE
                    holder.primaryText.setText(R.string.back)
                    holder.secondaryText.visibility = View.GONE
                    holder.secondaryText.setText(R.string.secondary_placeholder)
                }
            }
        }

        /**
         * The listener is set once per holder and finds the item at click time, so recycling does
         * not leave a stale item behind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            PrinterViewHolder(parent).also { holder ->
                holder.itemView.setOnClickListener {
                    onItemClick(holder, this@PrintHandNetworkPrinterPickerActivity, it)
                }
            }

        /**
         * A printer ends the picker with a result, a host opens its printers, and the null back
         * item returns to the discovery list.
         */
        private fun onItemClick(holder: PrinterViewHolder, activity: PrintHandNetworkPrinterPickerActivity, view: View) {
            // adapterPosition can be NO_POSITION (-1) during a pending layout change, and
            // such a tap is ignored.
            val item = items.getOrElse(holder.adapterPosition) { return }
            when (item) {
                is PrinterInfo2 -> {
                    activity.setResult(
                        Activity.RESULT_OK,
                        Intent().apply {
                            // The extras are built by `createResultExtras` and read back by
                            // `PickerResultContract.parseResult`.
                            putExtras(activity.createResultExtras(item))
                        }
                    )
                    activity.finish()
                }

                is PrinterHost -> {
                    activity.viewModel.selectHost(item, activity.itemsView)
                }

                null -> {
                    activity.viewModel.deselectHost(activity.itemsView)
                }
            }
        }
    }

    /**
     * Inflates one row layout for all three item kinds; `onBindViewHolder` decides what is shown.
     */
    private class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_network_printer, parent, false)
    ) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val stripeView: View = itemView.findViewById(R.id.stripe)
        val primaryText: TextView = itemView.findViewById(R.id.primary_text)
        val secondaryText: TextView = itemView.findViewById(R.id.secondary_text)
    }


    /**
     * Views are looked up lazily, so they are usable only after `setContentView` has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_printer_picker)
        setSupportActionBar(findViewById(R.id.toolbar))

        val activity = this // For closures

        // Root view setup
        BaseActivity.applyAppBarInsets(findViewById<View>(R.id.root))
        // --- Pull to refresh ---
        refreshView.let { view ->
            view.setOnRefreshListener {
                // The swipe spinner is hidden at once; the linear progress bar shows loading
                // instead.
                view.isRefreshing = false
                // A new load would replace the request id and abandon the current one, so pulling
                // during LOADING does nothing.
                if (viewModel.stateLiveData.value != PickerViewModel.LoadState.LOADING) {
                    viewModel.reload()
                }
            }
        }
        // --- RecyclerView ---
        itemsView.let { recyclerView ->
            BaseActivity.applyContentInsets(recyclerView)

            val gridLayoutManager = GridLayoutManager(this@PrintHandNetworkPrinterPickerActivity, recyclerView.resources.getInteger(R.integer.span_count))
            // The back item spans the whole row
            gridLayoutManager.spanSizeLookup = object :  GridLayoutManager.SpanSizeLookup() {
                // Uses the span count from resources so that the back item fills a whole row at
                // any width.
                override fun getSpanSize(position: Int): Int  =
                    if (printerAdapter.items[position] == null) gridLayoutManager.spanCount else 1
            }
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = printerAdapter
        }
        // --- Error view inset ---
        failedView.let {
            BaseActivity.applyContentInsets(it)
            it.findViewById<View>(R.id.retry).setOnClickListener {  retryLoading(activity, it) }
        }
        // --- Empty view inset and actions ---
        emptyView.let {
            BaseActivity.applyContentInsets(it)
            it.findViewById<View>(R.id.open_shared_printers).setOnClickListener { openSharedPrinters(activity, it) }
            it.findViewById<View>(R.id.reload).setOnClickListener { reloadPrinters(activity, it) }
        }
        // --- Back navigation ---
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The first back press leaves an open host. Only when none is open does the
                // default back run and close the picker.
                if (!viewModel.deselectHost(itemsView)) {
                    performDefaultBack(this)
                }
            }
        })
        // --- Observe ViewModel ---
        viewModel.printersLiveData.observe(this) { items ->
            applyPrinterList(activity, items)
        }
        // The panels and the title are redrawn on every state change, including the one delivered
        // when observing starts.
        viewModel.stateLiveData.observe(this) { state ->
            applyLoadState(activity, state)
        }
    }

    /**
     * Flattens the printer into plain bundle values under keys that `parseResult` reads back. A
     * key changed here must be changed there too.
     */
    private fun createResultExtras(printer: PrinterInfo2): Bundle =
        Bundle().apply {
            putBundle(
                "host",
                Bundle().apply {
                    putString("host_server_name", printer.host.serverName)
                    putString("host_service_name", printer.host.serviceName)
                    putString("host_ip", printer.host.ip)
                    putInt("host_port", printer.host.port)
                }
            )

            putString("id", printer.id)
            putString("title", printer.title)
            putBoolean("stripes", printer.stripes)
            putBoolean("color", printer.color)
            putBoolean("duplex", printer.duplex)

            // Each bin becomes its own Bundle inside a parcelable list. An empty bin list is still
            // written as an empty list.
            putParcelableArrayList(
                "bins",
                ArrayList(
                    printer.bins.map { bin ->
                        Bundle().apply {
                            putString("id", bin.id)
                            putString("name", bin.name)
                        }
                    }
                )
            )
            putString("default_bin", printer.defaultBin)

            // Paper formats are written the same way, with every dimension and margin kept as an
            // int.
            putParcelableArrayList(
                "paper_formats",
                ArrayList(
                    printer.paperFormats.map { format ->
                        Bundle().apply {
                            putString("id", format.id)
                            putString("name", format.name)
                            putInt("width", format.width)
                            putInt("height", format.height)
                            putInt("margin_left", format.marginLeft)
                            putInt("margin_top", format.marginTop)
                            putInt("margin_right", format.marginRight)
                            putInt("margin_bottom", format.marginBottom)
                            putBoolean("is_custom", format.custom)
                        }
                    }
                )
            )
            putString("default_paper_format", printer.defaultPaperFormat)
        }

    /**
     * Shows the list container for LIST and LOADING, and exactly one panel for each other state.
     */
    private fun applyLoadState(activity: PrintHandNetworkPrinterPickerActivity, state: PickerViewModel.LoadState) {
        activity.refreshView.visibility = when(state) {
            PickerViewModel.LoadState.LIST,
            PickerViewModel.LoadState.LOADING -> View.VISIBLE
            else -> View.GONE
        }
        activity.linearProgressView.visibility = if (state == PickerViewModel.LoadState.LOADING) View.VISIBLE else View.GONE
        activity.failedView.visibility = if (state == PickerViewModel.LoadState.FAILED) View.VISIBLE else View.GONE
        activity.emptyView.visibility = if (state == PickerViewModel.LoadState.EMPTY) View.VISIBLE else View.GONE

        // The state texts depend on whether a host is open, not on the state, so EMPTY and FAILED
        // share wording about printers or about hosts.
        if (activity.viewModel.selectedHost != null) {
            activity.titleView.setText(getString(R.string.no_printers_title))
            activity.iconView.setImageResource(R.drawable.ic_no_printers)
            activity.subtitleView.setText(getString(R.string.no_printers_subtitle))
            activity.messageView.setText(getString(R.string.no_printers_message))
        } else {
            activity.titleView.setText(getString(R.string.no_hosts_title))
            activity.iconView.setImageResource(R.drawable.ic_no_hosts)
            activity.subtitleView.setText(getString(R.string.no_hosts_subtitle))
            activity.messageView.setText(getString(R.string.no_hosts_message))
        }
        // The toolbar shows the open host's server name, or the generic title when no host is
        // selected.
        activity.title = activity.viewModel.selectedHost?.serverName?:getString(R.string.network_printers)
    }

    /**
     * A null list empties the adapter. Notifying the whole data set keeps the span lookup and the
     * rows in step with `items`.
     */
    private fun applyPrinterList(activity: PrintHandNetworkPrinterPickerActivity, items: List<Any?>?) {
        activity.printerAdapter.items.clear()
        items?.let {
            activity.printerAdapter.items.addAll(it)
        }
        activity.printerAdapter.notifyDataSetChanged()
    }

    /**
     * The retry button on the failed panel repeats the load for the current view.
     */
    private fun retryLoading(activity: PrintHandNetworkPrinterPickerActivity, view: View) {
        activity.viewModel.reload()
    }
    /**
     * The reload button on the empty panel does the same as retry.
     */
    private fun reloadPrinters(activity: PrintHandNetworkPrinterPickerActivity, view: View) {
        activity.viewModel.reload()
    }
    /**
     * Opens a fixed shared-printers web page in a custom tab; the picker stays open.
     */
    private fun openSharedPrinters(activity: PrintHandNetworkPrinterPickerActivity, view: View) {
        openCustomTab(activity, Uri.parse("https://vendor.example/shared_printers.php"))
    }

}
