/*
 * Lets the user browse Windows shared printers in two levels and search them by name, then returns
 * the chosen printer to the caller as an activity result. The top level lists host names from
 * network discovery. Choosing a host lists the printers that host shares, and a search scans the
 * printers of every host. The activity only renders and forwards input. PrinterListViewModel holds
 * the navigation state (current host, active query), runs discovery in coroutines, and publishes
 * printers, screen state, credential prompts and the final selection through four LiveData that
 * onCreate observes. Successful listings go into companion-level caches shared by every view model
 * instance. A per-request random token lets only the newest request publish. PrinterPickerContract
 * launches the screen and rebuilds the printer from the extras that printerToBundle writes.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import androidx.core.view.MenuCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsLogger
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.printer.discovery.PrinterDiscovery
import app.net.TlsSocketFactory
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hammermill.premium.R.drawable as DrawableRes
import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.integer as IntegerRes
import com.hammermill.premium.R.layout as LayoutIds
import com.hammermill.premium.R.menu as MenuRes
import com.hammermill.premium.R.string as StringRes
import kotlinx.coroutines.launch
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

class WindowsSharedPrinterPickerActivity : BaseActivity() {

    /**
     * These views are resolved lazily on first access, so nothing may touch them before
     * setContentView runs in onCreate.
     */
    private val refreshView: SwipeRefreshLayout by lazy { findViewById(IdRes.refresh) }
    private val itemsView: RecyclerView by lazy { findViewById(IdRes.items) }
    private val progressView: View by lazy { findViewById(IdRes.progress) }
    private val linearProgressView: View by lazy { findViewById(IdRes.linearProgress) }
    private val failedView: ViewGroup by lazy { findViewById(IdRes.failed) }
    private val messageTitle: TextView by lazy { findViewById(IdRes.messageTitle) }
    private val emptyView: ViewGroup by lazy { findViewById(IdRes.empty) }
    private val messageIcon: ImageView by lazy { findViewById(IdRes.messageIcon) }
    private val messageSummary: TextView by lazy { findViewById(IdRes.messageSummary) }
    private val messageAction: TextView by lazy { findViewById(IdRes.messageAction) }
    private val deniedView: ViewGroup by lazy { findViewById(IdRes.denied) }

    /**
     * The first access both finds the overlay and installs the click-swallowing listener. That
     * happens from the search focus listener.
     */
    private val contentLocker: View by lazy { findContentLocker(this) }
    /**
     * Stays null until onCreateOptionsMenu finds the search item. The enter-host dialog collapses
     * it only when it is set.
     */
    private var searchMenuItem: MenuItem? = null

    /**
     * Items mix three kinds: null (back row), String (host name) and SharedPrinter. An item of any
     * other type binds nothing and its clicks do nothing.
     */
    private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {
        // A null item is the entry that leads back to the host list.
        val items = mutableListOf<Any?>()
        override fun getItemCount(): Int {
            return items.size
        }
        // For host and back rows the hidden subtitle text is still reset, so a recycled holder
        // does not keep the host of a printer it showed before.
        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            val item = items[position]
            when {
                item == null -> {
                    holder.icon.setImageResource(DrawableRes.backIcon)
                    holder.badge.visibility = View.GONE
                    holder.title.setText(StringRes.back)
                    holder.subtitle.visibility = View.GONE
                    holder.subtitle.setText(StringRes.noSubtitle)
                }
                item is String -> {
                    holder.icon.setImageResource(DrawableRes.hostIcon)
                    holder.badge.visibility = View.VISIBLE
                    holder.title.text = item
                    holder.subtitle.visibility = View.GONE
                    holder.subtitle.setText(StringRes.noSubtitle)
                }
                item is PrinterDiscovery.SharedPrinter -> {
                    holder.icon.setImageResource(DrawableRes.printerIcon)
                    holder.badge.visibility = View.VISIBLE
                    holder.title.text = item.name
                    holder.subtitle.visibility = View.VISIBLE
                    holder.subtitle.text = item.host
                }
            }
        }
        // The position is read at click time rather than captured at creation, because the holder
        // is rebound to other items. NO_POSITION, for example during a pending data change, is
        // ignored. The back row navigates up one level like the system back button. Host rows
        // drill in, and printer rows start the selection.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            val holder = PrinterViewHolder(parent)
            holder.itemView.setOnClickListener {
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[position] ?: run {
                    viewModel.restoreOrLoad(itemsView)
                    return@setOnClickListener
                }
                when (item) {
                    is String -> viewModel.selectHost(item, itemsView)
                    is PrinterDiscovery.SharedPrinter -> viewModel.selectPrinter(item)
                }
            }
            return holder
        }
    }

    /**
     * Obtained through ViewModelProvider, so the same instance, with its state and running
     * coroutines, survives activity recreation.
     */
    private val viewModel: PrinterListViewModel by lazy {
        ViewModelProvider(this).get(PrinterListViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_windows_shared_printer_picker)
        // Replaces the process-wide default HTTPS socket factory with a TlsSocketFactory wrapping
        // the current one. The type check stops each onCreate from wrapping an already wrapped
        // factory again.
        if (HttpsURLConnection.getDefaultSSLSocketFactory() !is TlsSocketFactory) {
            HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()))
        }
        val toolbar = findViewById<Toolbar>(IdRes.toolbar)
        setToolbar(toolbar)
        BaseActivity.applyAppBarInsets(findViewById<View>(IdRes.appBar))
        refreshView.setOnRefreshListener { refreshAndReload(refreshView, this) }
        BaseActivity.applyContentInsets(itemsView)
        // The column count comes from resources, so it can differ by screen configuration.
        val columns = itemsView.getResources().getInteger(IntegerRes.gridColumns)
        val layoutManager = GridLayoutManager(this, columns)
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The null back entry spans layoutManager.spanCount columns. Every other item takes one
                // column.
                return if (adapter.items[position] == null) layoutManager.spanCount else 1
            }
        })
        itemsView.setLayoutManager(layoutManager)
        itemsView.setAdapter(adapter)
        BaseActivity.applyContentInsets(failedView)
        failedView.findViewById<View>(IdRes.failedRetry).setOnClickListener { onFailedRetry(this, it) }
        BaseActivity.applyContentInsets(emptyView)
        emptyView.findViewById<View>(IdRes.emptyRetry).setOnClickListener { onEmptyRetry(this, it) }
        BaseActivity.applyContentInsets(deniedView)
        deniedView.findViewById<View>(IdRes.deniedRetry).setOnClickListener { onDeniedRetry(this, it) }
        // Back first leaves a search or a host view. Only when restoreOrLoad reports nothing to
        // unwind does the default back behaviour run and close the screen.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.restoreOrLoad(itemsView)) {
                    performDefaultBack(this)
                }
            }
        })
        // After recreation, any active search is dropped and the list returns to the host or
        // top-level view, because restoreListState clears the query.
        if (savedInstanceState != null) {
            viewModel.restoreListState(itemsView)
        }
        // LiveData hands each observer its current value once the activity starts, so whatever
        // init published (cached list or LOADING) is shown without another request.
        viewModel.printersLiveData.observe(this) { applyPrinters(this, it) }
        viewModel.stateLiveData.observe(this) { applyState(this, it) }
        viewModel.promptLiveData.observe(this) { showPrompt(this, it) }
        viewModel.selectionLiveData.observe(this) { handlePrinterSelected(this, it) }
    }

    /**
     * Inflates one row layout for every item kind. Binding decides icon, badge and subtitle per
     * kind.
     */
    private class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(
            LayoutIds.list_item_shared_printer,
            parent,
            false
        )
    ) {
        val icon: ImageView = itemView.findViewById(IdRes.itemIcon)
        val badge: View = itemView.findViewById(IdRes.itemBadge)
        val title: TextView = itemView.findViewById(IdRes.itemTitle)
        val subtitle: TextView = itemView.findViewById(IdRes.itemSubtitle)
    }

    /**
     * Owns navigation and loading. currentHost null means the top-level host list, and a non-null
     * searchQuery means search results are shown on top of either level. Every load first stores a
     * fresh token in requestToken, so starting any request makes earlier ones stale.
     */
    class PrinterListViewModel(
        private val application: Application
    ) : AndroidViewModel(application) {

        /**
         * Static state that outlives view model instances and activities for the whole process.
         * init reuses it only within ten minutes of lastLoadTime.
         */
        companion object ViewModelCompanion {
            /**
             * Timestamp in milliseconds of the last successful top-level listing. 0 means none.
             * Only loadPrinters sets it, so a host list cached by a search does not refresh it.
             */
            private var lastLoadTime = 0L
            /**
             * Host names from the last successful top-level listing, or null when none is held.
             */
            private var cachedPrinters: Set<String>? = null
            /**
             * Maps a host name to its printers from its last successful listing. An empty set is
             * cached too and shown as EMPTY.
             */
            private val hostCache = mutableMapOf<String, Set<PrinterDiscovery.SharedPrinter>>()
            /**
             * The host being viewed, so a new instance inside the reuse window reopens that host
             * instead of the top level.
             */
            private var lastHost: String? = null
        }

        /**
         * Credential store from App, passed to each per-host and details discovery call.
         */
        private val repository = (getApplication<Application>() as App).windowsAuth
        var currentHost: String? = null
            private set
        var searchQuery: String? = null
            private set
        // Results of a request are applied only while its token is still the current one.
        private var requestToken: String? = null
        /**
         * Hierarchy (scroll) state of the list saved before leaving a view. browseListState is
         * taken when entering a host, or when searching from the top level. searchListState is
         * taken when searching from inside a host.
         */
        private var browseListState: SparseArray<Parcelable>? = null
        private var searchListState: SparseArray<Parcelable>? = null
        /**
         * The back entry is placed first through setOf(null) + printers. Kotlin sets keep
         * insertion order, so {a, b} becomes [null, a, b] in the adapter. An empty result gets no
         * back row.
         */
        val printersLiveData = MutableLiveData<Set<Any?>>(setOf())
        val stateLiveData = MutableLiveData(ListState.LIST)
        /**
         * Any non-null value asks the activity to show the credentials dialog. The activity resets
         * it to null after showing, so a re-observe after recreation does not show it again.
         */
        val promptLiveData = MutableLiveData<Any?>(null)
        /**
         * A non-null printer is the result to return. The activity clears it after finishing.
         */
        val selectionLiveData = MutableLiveData<PrinterDiscovery.SharedPrinter?>(null)

        /**
         * Example: lastLoadTime is 5 minutes old, lastHost is "srv" and hostCache["srv"] holds 2
         * printers. The host list opens as 3 rows, back first, with no network call. At 10 minutes
         * (600000 ms) or older, every cache is dropped and the top level loads again.
         */
        init {
            if (System.currentTimeMillis() - lastLoadTime < 10 * 60 * 1000) {
                currentHost = lastHost
                val host = currentHost
                if (host != null) {
                    val cached = hostCache[host]
                    if (cached != null) {
                        printersLiveData.setValue(if (cached.isEmpty()) cached else setOf(null) + cached)
                        stateLiveData.setValue(if (cached.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        loadPrintersForHost(host)
                    }
                } else {
                    val cached = cachedPrinters
                    if (cached != null) {
                        printersLiveData.setValue(cached)
                        stateLiveData.setValue(if (cached.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        loadPrinters()
                    }
                }
            } else {
                lastLoadTime = 0
                cachedPrinters = null
                hostCache.clear()
                lastHost = null
                loadPrinters()
            }
        }

        /**
         * Refreshes whatever is on screen. An active query wins over the current host, and the top
         * level is the fallback.
         */
        fun reload() {
            val query = searchQuery
            if (query != null) {
                searchPrinters(query)
            } else {
                val host = currentHost
                if (host != null) {
                    loadPrintersForHost(host)
                } else {
                    loadPrinters()
                }
            }
        }

        /**
         * The cache and timestamp are cleared before the request, so a failed load leaves nothing
         * for init to reuse. Errors are always logged, even when a newer request has superseded
         * this one.
         */
        private fun loadPrinters() {
            val token = UUID.randomUUID().toString()
            requestToken = token
            lastLoadTime = 0
            cachedPrinters = null
            printersLiveData.setValue(setOf())
            stateLiveData.setValue(ListState.LOADING)
            viewModelScope.launch {
                val result = PrinterDiscovery.listPrinters()
                for (exception in result.errors) {
                    AnalyticsLogger.recordException(exception)
                }
                // A null set means discovery failed and shows FAILED. An empty set means it
                // succeeded with no hosts and shows EMPTY.
                if (requestToken == token) {
                    val printers = result.foundPrinters
                    if (printers != null) {
                        lastLoadTime = System.currentTimeMillis()
                        cachedPrinters = printers
                        printersLiveData.setValue(printers)
                        stateLiveData.setValue(if (printers.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        stateLiveData.setValue(ListState.FAILED)
                    }
                    // Clearing the token marks the model idle. A stale coroutine cannot match
                    // later, because each request compares against its own UUID.
                    requestToken = null
                }
            }
        }

        /**
         * The host's cache entry is dropped first, so a failed reload does not leave an old list
         * to be reused by selectHost or a search.
         */
        private fun loadPrintersForHost(host: String) {
            val token = UUID.randomUUID().toString()
            requestToken = token
            hostCache.remove(host)
            printersLiveData.setValue(setOf())
            stateLiveData.setValue(ListState.LOADING)
            viewModelScope.launch {
                val result = PrinterDiscovery.listPrintersForHost(host, repository)
                val exception = result.error
                if (exception != null) {
                    AnalyticsLogger.recordException(exception)
                }
                if (requestToken == token) {
                    val printers = result.printers
                    if (printers != null) {
                        hostCache[host] = printers
                        printersLiveData.setValue(if (printers.isEmpty()) printers else setOf(null) + printers)
                        stateLiveData.setValue(if (printers.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        // A credentials failure both raises the prompt and shows DENIED. Any other
                        // failure shows FAILED.
                        if (result.isAuthError) {
                            promptLiveData.setValue(Any())
                            stateLiveData.setValue(ListState.DENIED)
                        } else {
                            stateLiveData.setValue(ListState.FAILED)
                        }
                    }
                    requestToken = null
                }
            }
        }

        /**
         * The query is split on single spaces, and a printer matches only when its name contains
         * every part, ignoring case. Example: "hp 4th" matches "HP LaserJet 4th Floor" but not "HP
         * LaserJet 3rd Floor". Two spaces in a row yield an empty part, which every name contains.
         */
        private fun searchPrinters(query: String) {
            val parts = query.split(" ")
            val token = UUID.randomUUID().toString()
            requestToken = token
            printersLiveData.setValue(setOf())
            stateLiveData.setValue(ListState.LOADING)
            viewModelScope.launch {
                // The cached host list is reused when present. Otherwise hosts are discovered
                // here, and the result is cached only if this search is still current.
                var hosts = cachedPrinters
                if (hosts == null) {
                    val result = PrinterDiscovery.listPrinters()
                    for (exception in result.errors) {
                        AnalyticsLogger.recordException(exception)
                    }
                    hosts = result.foundPrinters
                    if (hosts != null && requestToken == token) {
                        cachedPrinters = hosts
                    }
                }
                var printers: Set<PrinterDiscovery.SharedPrinter>? = null
                if (hosts != null) {
                    val results = mutableSetOf<PrinterDiscovery.SharedPrinter>()
                    // Hosts are queried one after another. The token is checked before and after
                    // each host's fetch, so a superseded search stops after at most one more
                    // network call. A host whose listing fails is skipped, so only a failed host
                    // discovery makes the whole search FAILED.
                    for (host in hosts) {
                        if (requestToken != token) break
                        var cached = hostCache[host]
                        if (cached == null) {
                            val result = PrinterDiscovery.listPrintersForHost(host, repository)
                            val exception = result.error
                            if (exception != null) {
                                AnalyticsLogger.recordException(exception)
                            }
                            cached = result.printers
                            if (cached != null && requestToken == token) {
                                hostCache[host] = cached
                            }
                        }
                        if (requestToken != token) break
                        if (cached != null) {
                            for (printer in cached) {
                                if (parts.all { printer.name.contains(it, ignoreCase = true) }) {
                                    results.add(printer)
                                }
                            }
                        }
                    }
                    // Search results never contain the back entry. Leaving a search goes through
                    // back or collapsing the search view.
                    printers = results.toSet()
                }
                if (requestToken == token) {
                    if (printers != null) {
                        printersLiveData.setValue(printers)
                        stateLiveData.setValue(if (printers.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        stateLiveData.setValue(ListState.FAILED)
                    }
                    requestToken = null
                }
            }
        }

        /**
         * Shows RESULTING while the printer's details are fetched. On success the model is written
         * into the same SharedPrinter object. On failure the printer is still returned with
         * whatever model it already had. The selection is published only if no newer request
         * started meanwhile.
         */
        fun selectPrinter(printerInfo: PrinterDiscovery.SharedPrinter) {
            val token = UUID.randomUUID().toString()
            requestToken = token
            stateLiveData.setValue(ListState.RESULTING)
            viewModelScope.launch {
                val detailsResult = PrinterDiscovery.printerDetails(
                    printerInfo.host,
                    printerInfo.name,
                    repository
                )
                val exception = detailsResult.error
                if (exception != null) {
                    AnalyticsLogger.recordException(exception)
                }
                val details = detailsResult.model
                if (details != null) {
                    printerInfo.model = details
                }
                if (requestToken == token) {
                    selectionLiveData.setValue(printerInfo)
                    stateLiveData.setValue(ListState.LIST)
                    requestToken = null
                }
            }
        }

        /**
         * Acts only while a search is active. It clears the query, shows the view the search
         * started from (cached, or loaded again), and restores the scroll state that search()
         * saved for that level.
         */
        fun restoreListState(listView: RecyclerView) {
            if (searchQuery != null) {
                searchQuery = null
                val host = currentHost
                if (host != null) {
                    val cached = hostCache[host]
                    if (cached != null) {
                        printersLiveData.setValue(if (cached.isEmpty()) cached else setOf(null) + cached)
                        stateLiveData.setValue(if (cached.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        loadPrintersForHost(host)
                    }
                    val state = searchListState
                    if (state != null) {
                        listView.restoreHierarchyState(state)
                    }
                    searchListState = null
                } else {
                    val cached = cachedPrinters
                    if (cached != null) {
                        printersLiveData.setValue(cached)
                        stateLiveData.setValue(if (cached.isEmpty()) ListState.EMPTY else ListState.LIST)
                    } else {
                        loadPrinters()
                    }
                    val state = browseListState
                    if (state != null) {
                        listView.restoreHierarchyState(state)
                    }
                    browseListState = null
                }
            }
        }

        /**
         * Saves the top-level scroll state for the way back, and records the host both on the
         * instance and in the companion so a later instance reopens it. Host rows and the
         * enter-host dialog both call this.
         */
        fun selectHost(host: String, listView: RecyclerView) {
            val state = SparseArray<Parcelable>()
            listView.saveHierarchyState(state)
            browseListState = state
            currentHost = host
            lastHost = host
            val cached = hostCache[host]
            if (cached != null) {
                printersLiveData.setValue(if (cached.isEmpty()) cached else setOf(null) + cached)
                stateLiveData.setValue(if (cached.isEmpty()) ListState.EMPTY else ListState.LIST)
            } else {
                loadPrintersForHost(host)
            }
        }

        /**
         * The saved state goes to the slot that restoreListState reads for the same level:
         * searchListState inside a host, browseListState at the top.
         */
        fun search(query: String, listView: RecyclerView) {
            searchQuery = query
            val state = SparseArray<Parcelable>()
            listView.saveHierarchyState(state)
            if (currentHost != null) {
                searchListState = state
            } else {
                browseListState = state
            }
            searchPrinters(query)
        }

        /**
         * Back navigation by one level: a search returns to its starting view, and a host returns
         * to the cached or reloaded top level with its scroll restored. It returns false only at
         * the top level with no search, and the caller then performs default back.
         */
        fun restoreOrLoad(listView: RecyclerView): Boolean {
            if (searchQuery != null) {
                restoreListState(listView)
                return true
            }
            val host = currentHost
            if (host != null) {
                currentHost = null
                lastHost = null
                val cached = cachedPrinters
                if (cached != null) {
                    printersLiveData.setValue(cached)
                    stateLiveData.setValue(if (cached.isEmpty()) ListState.EMPTY else ListState.LIST)
                } else {
                    loadPrinters()
                }
                val state = browseListState
                if (state != null) {
                    listView.restoreHierarchyState(state)
                }
                browseListState = null
                return true
            }
            return false
        }

        /**
         * applyState maps these to views. LIST and LOADING keep the list visible, and LOADING adds
         * the thin progress bar. RESULTING hides the list behind the progress indicator. FAILED,
         * EMPTY and DENIED each show their own panel.
         */
        enum class ListState {
            LOADING,
            FAILED,
            DENIED,
            EMPTY,
            LIST,
            RESULTING
        }
    }

    /**
     * Takes no input. parseResult ignores the result code and returns null only when the intent
     * has no extras. A missing host or name becomes an empty string, and model may be null. The
     * keys match printerToBundle.
     */
    class PrinterPickerContract : ActivityResultContract<Void?, PrinterDiscovery.SharedPrinter?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, WindowsSharedPrinterPickerActivity::class.java)
        }
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterDiscovery.SharedPrinter? {
            val extras = intent?.extras ?: return null
            return PrinterDiscovery.SharedPrinter(
                extras.getString("host", ""),
                extras.getString("name", ""),
                extras.getString("model")
            )
        }
    }

    /**
     * Recent-query provider for the search view. The suggestions authority string from resources
     * keys both setup and saving.
     */
    class WindowsSharedPrinterSearchSuggestionsProvider : BaseSuggestionsProvider() {
        override fun onCreate(): Boolean {
            setupSuggestions(ProviderCompanion.getDefaultQuery(getContext()))
            return super.onCreate()
        }
        companion object ProviderCompanion {
            fun getDefaultQuery(context: Context?): String {
                return context?.getString(StringRes.suggestionsAuthority) ?: ""
            }
            fun saveRecentQuery(context: Context, query: String) {
                val defaultQuery = getDefaultQuery(context)
                BaseSuggestionsProvider.saveQuery(context, defaultQuery, query)
            }
        }
    }

    private fun onContentLockerClick(view: View) {
        // Consumes clicks so they don't reach the content below.
    }

    /**
     * Also installs the listener that consumes clicks, so showing the overlay blocks taps on the
     * list while the search field has focus.
     */
    private fun findContentLocker(activity: WindowsSharedPrinterPickerActivity): View {
        val view = activity.findViewById<View>(IdRes.contentLocker)
        view.setOnClickListener(::onContentLockerClick)
        return view
    }
    /**
     * The swipe spinner is stopped at once, because loading is shown by the linear bar instead.
     * While a request is LOADING, a pull does nothing rather than restarting it.
     */
    private fun refreshAndReload(layout: SwipeRefreshLayout, activity: WindowsSharedPrinterPickerActivity) {
        layout.setRefreshing(false)
        if (activity.viewModel.stateLiveData.value != PrinterListViewModel.ListState.LOADING) {
            activity.viewModel.reload()
        }
    }
    /**
     * The failed, empty and denied panels each retry by reloading whatever view is current.
     */
    private fun onFailedRetry(activity: WindowsSharedPrinterPickerActivity?, view: View?) {
        activity?.viewModel?.reload()
    }
    private fun onEmptyRetry(activity: WindowsSharedPrinterPickerActivity?, view: View?) {
        activity?.viewModel?.reload()
    }
    private fun onDeniedRetry(activity: WindowsSharedPrinterPickerActivity?, view: View?) {
        activity?.viewModel?.reload()
    }
    /**
     * Replaces the whole list and redraws every row, since no diff is computed.
     */
    private fun applyPrinters(
        activity: WindowsSharedPrinterPickerActivity,
        printers: Set<Any?>
    ) {
        activity.adapter.items.clear()
        activity.adapter.items.addAll(printers)
        activity.adapter.notifyDataSetChanged()
    }

    /**
     * Only one panel is visible per state. The shared message texts are chosen by context, with
     * search ahead of host ahead of the top level. The title shows the current host, or the
     * generic title at the top level and for a search started there.
     */
    private fun applyState(activity: WindowsSharedPrinterPickerActivity, state: WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState) {
        activity.refreshView.setVisibility(if ((state != WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.LIST && state != WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.LOADING)) View.GONE else View.VISIBLE)
        activity.linearProgressView.setVisibility(if (state == WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.LOADING) View.VISIBLE else View.GONE)
        activity.progressView.setVisibility(if (state == WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.RESULTING) View.VISIBLE else View.GONE)
        activity.failedView.setVisibility(if (state == WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.FAILED) View.VISIBLE else View.GONE)
        activity.emptyView.setVisibility(if (state == WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.EMPTY) View.VISIBLE else View.GONE)
        activity.deniedView.setVisibility(if (state == WindowsSharedPrinterPickerActivity.PrinterListViewModel.ListState.DENIED) View.VISIBLE else View.GONE)
        if (activity.viewModel.searchQuery != null) {
            activity.messageTitle.setText(activity.getString(StringRes.searchFailed))
            activity.messageIcon.setImageResource(DrawableRes.printerMessageIcon)
            activity.messageAction.setText(activity.getString(StringRes.noPrinters))
            activity.messageSummary.setText(activity.getString(StringRes.searchEmptySummary))
        } else {
            val host = activity.viewModel.currentHost
            if (host != null) {
                activity.messageTitle.setText(activity.getString(StringRes.hostFailed))
                activity.messageIcon.setImageResource(DrawableRes.printerMessageIcon)
                activity.messageAction.setText(activity.getString(StringRes.noPrinters))
                activity.messageSummary.setText(activity.getString(StringRes.hostEmptySummary))
            } else {
                activity.messageTitle.setText(activity.getString(StringRes.networkFailed))
                activity.messageIcon.setImageResource(DrawableRes.hostMessageIcon)
                activity.messageAction.setText(activity.getString(StringRes.noHosts))
                activity.messageSummary.setText(activity.getString(StringRes.networkEmptySummary))
            }
        }
        activity.setTitle(
            activity.viewModel.currentHost ?: activity.getString(StringRes.windowsSharedPrinters)
        )
    }
    /**
     * A non-null prompt opens the credentials dialog. OK stores domain, user name and password for
     * the current host, then reloads. Cancel only closes it. The prompt is cleared right after
     * showing so a re-observe does not open a second dialog.
     */
    private fun showPrompt(activity: WindowsSharedPrinterPickerActivity, prompt: Any?) {
        if (prompt != null) {
            val dialog = MaterialAlertDialogBuilder(activity).create()
            dialog.setTitle(StringRes.authenticationTitle)
            val view = View.inflate(dialog.getContext(), LayoutIds.dialog_windows_auth, null)
            dialog.setView(view)
            dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(StringRes.cancel)
            ) { _: DialogInterface, _: Int -> }
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(StringRes.ok)
            ) { _: DialogInterface, _: Int ->
                (activity.getApplication() as App).windowsAuth.save(
                    activity.viewModel.currentHost!!,
                    dialog.findViewById<EditText>(IdRes.authDomain)!!.getText().toString(),
                    dialog.findViewById<EditText>(IdRes.authUserName)!!.getText().toString(),
                    dialog.findViewById<EditText>(IdRes.authPassword)!!.getText().toString()
                )
                activity.viewModel.reload()
            }
            // The keyboard is requested once the dialog window exists, anchored to the user name
            // field.
            dialog.setOnShowListener { _ ->
                val window = dialog.getWindow()
                val anchor = dialog.findViewById<View>(IdRes.authUserName)!!
                WindowInsetsControllerCompat(window!!, anchor).show(WindowInsetsCompat.Type.ime())
            }
            dialog.show()
            activity.viewModel.promptLiveData.setValue(null)
        }
    }
    /**
     * Sets RESULT_OK with the printer extras and finishes. It then clears the selection so the
     * retained view model does not deliver it again.
     */
    private fun handlePrinterSelected(
        activity: WindowsSharedPrinterPickerActivity,
        printerInfo: PrinterDiscovery.SharedPrinter?
    ) {
        if (printerInfo != null) {
            activity.setResult(
                RESULT_OK,
                Intent().putExtras(activity.printerToBundle(printerInfo))
            )
            activity.finish()
            activity.viewModel.selectionLiveData.setValue(null)
        }
    }

    /**
     * These keys must stay in step with PrinterPickerContract.parseResult.
     */
    private fun printerToBundle(printerInfo: PrinterDiscovery.SharedPrinter): Bundle {
        val extras = Bundle()
        extras.putString("host", printerInfo.host)
        extras.putString("name", printerInfo.name)
        extras.putString("model", printerInfo.model)
        return extras
    }

    /**
     * The local restoreQueryOnFocus flag is shared by the suggestion, text and focus listeners. It
     * is true by default, and a listener clears it when the field is about to lose focus on
     * purpose, so the focus handler then keeps the new text instead of reverting it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        val inflater = menuInflater
        inflater.inflate(MenuRes.windows_shared_printer_picker, menu)
        val searchItem = menu.findItem(IdRes.search)
        if (searchItem != null) {
            searchMenuItem = searchItem
            val searchView = searchItem.getActionView() as SearchView
            searchView.setFocusable(false)
            searchView.setFocusableInTouchMode(false)
            var restoreQueryOnFocus = true
            searchView.setQueryRefinementEnabled(true)
            val searchManager = ContextCompat.getSystemService(this, SearchManager::class.java)
            searchView.setSearchableInfo(searchManager?.getSearchableInfo(getComponentName()))
            // A suggestion click fills the field without submitting and drops focus. Returning
            // false lets the SearchView's default suggestion handling run as well.
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
                }
                override fun onSuggestionClick(position: Int): Boolean {
                    val cursor = searchView.getSuggestionsAdapter().getCursor()
                    if ((cursor != null) && cursor.moveToPosition(position)) {
                        val query: CharSequence? = searchView.getSuggestionsAdapter().convertToString(cursor)
                        if (query != null) {
                            searchView.setQuery(query, false)
                            restoreQueryOnFocus = false
                            searchView.clearFocus()
                        }
                    }
                    return false
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
                // Below 3 characters it returns true, which tells SearchView the change is handled
                // and suppresses its default suggestion action. For example "hp" returns true,
                // while "hp4" drops focus and returns false.
                override fun onQueryTextChange(newText: String?): Boolean {
                    val tooShort = newText == null || newText.length < 3
                    if (!tooShort) {
                        restoreQueryOnFocus = false
                        searchView.clearFocus()
                    }
                    return tooShort
                }
            })
            // The overlay is shown while the field has focus. When focus changes and no listener
            // has cleared the flag, the field reverts to the active query, or the view collapses
            // when no search is active.
            searchView.setOnQueryTextFocusChangeListener { _: View?, hasFocus: Boolean ->
                contentLocker.setVisibility(if (hasFocus) View.VISIBLE else View.GONE)
                if (restoreQueryOnFocus) {
                    val query: String? = viewModel.searchQuery
                    if (query == null) {
                        searchItem.collapseActionView()
                    } else {
                        searchView.setQuery(query, false)
                    }
                }
                restoreQueryOnFocus = true
            }
            // Collapsing the search view leaves the search the same way back does.
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.restoreListState(itemsView)
                    return true
                }
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Search submissions arrive here as ACTION_SEARCH under the standard "query" extra. Any
     * previous search is left first, so the state that search() saves belongs to the underlying
     * list rather than to old results.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent?.action) {
            val query = intent?.getStringExtra("query") ?: ""
            WindowsSharedPrinterSearchSuggestionsProvider.ProviderCompanion.saveRecentQuery(
                getApplication(),
                query
            )
            viewModel.restoreListState(itemsView)
            viewModel.search(query, itemsView)
        }
    }

    /**
     * Opens a dialog to type a host name directly. OK is disabled when the dialog is shown and
     * enabled only while the field has text, because getButton returns the button only once the
     * dialog is showing. On OK any search view is collapsed, which leaves the search, and then the
     * host opens as if it had been tapped.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == IdRes.enterHost) {
            val dialog = MaterialAlertDialogBuilder(this).create()
            dialog.setTitle(StringRes.enterHostTitle)
            val view = View.inflate(dialog.getContext(), LayoutIds.dialog_windows_host, null)
            val text = view.findViewById<EditText>(IdRes.hostName)
            text.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    (dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setEnabled((text.getText().length > 0))
                }
            })
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringRes.ok)) { _: DialogInterface, _: Int ->
                searchMenuItem?.collapseActionView()
                viewModel.selectHost(text.getText().toString(), itemsView)
            }
            dialog.setOnShowListener { _ ->
                val window = dialog.getWindow()
                val anchor = text
                WindowInsetsControllerCompat(window!!, anchor).show(WindowInsetsCompat.Type.ime())
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button.setEnabled(false)
            }
            dialog.setView(view)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringRes.cancel)) { _: DialogInterface, _: Int -> }
            dialog.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
