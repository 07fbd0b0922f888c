/*
 * Lets the user pick a Bluetooth printer and returns it to the caller as Intent extras. The
 * activity checks runtime permissions on each resume, then asks the nested view model to scan. The
 * view model publishes a load state, the printer list and the chosen printer through three
 * LiveData values; the activity observes them to switch panes, fill the grid adapter and finish.
 * Tapping a row makes the view model refine the printer's model through TSC and Star lookups on
 * the IO dispatcher before it posts the selection. Callers launch the picker with
 * PrinterResultContract, which reads back the keys that printerToBundle writes.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import app.analytics.AnalyticsLogger
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bluetooth.PrinterConnector
import bluetooth.PrinterConnector.PortSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.printer.PrinterDiscovery
import app.printer.TscModelDetector

class BluetoothPrinterPickerActivity : BaseActivity() {
    /**
     * Runs discovery and selection in viewModelScope, so unfinished work is cancelled when the
     * view model is cleared, and ViewModelProvider hands the same instance to a recreated
     * activity.
     */
    class PrinterPickerViewModel(app: Application) : AndroidViewModel(app) {
        /**
         * Each value selects the panes in updateViewsForState: LOADING shows the list with the
         * linear bar, and RESULTING hides every pane except the circular progress view.
         */
        enum class LoadState {
            NO_PERMISSIONS, LOADING, FAILED, EMPTY, LIST, RESULTING
        }

        // Whether a permission rationale could be shown when the permissions were last requested
        var permissionsGranted = false

        /**
         * Starts at LIST, so a fresh view model shows the list pane until onResume sets
         * NO_PERMISSIONS or a load changes the state.
         */
        val stateLiveData = MutableLiveData(LoadState.LIST)
        /**
         * Null means the last scan threw, and it is also the initial value; an empty list means
         * nothing was found yet. onResume starts a load only while this is null.
         */
        val printersLiveData = MutableLiveData<List<PortSettings>?>()
        /**
         * Non-null only between a finished selection and the activity's reset in
         * finishWithPrinter.
         */
        val selectedPrinterLiveData = MutableLiveData<PortSettings?>(null)

        /**
         * printerInfo is the adapter's own element, so the model and Star fields written below are
         * also seen through the adapter list and the cache, which hold the same objects.
         */
        fun selectPrinter(printerInfo: PortSettings) {
            // RESULTING marks a selection in flight; if the state changes meanwhile, for example
            // to NO_PERMISSIONS in onResume, the check at the end drops the result.
            stateLiveData.value = LoadState.RESULTING
            val application = getApplication<Application>()
            viewModelScope.launch {
                // The TSC query runs first and overwrites the model, so the Star check below sees
                // the refined model.
                if (TscModelDetector.isSppAddress(printerInfo.name)) {
                    // The lookup runs on the IO dispatcher, and the assignment happens after the
                    // coroutine resumes on viewModelScope's main dispatcher.
                    printerInfo.model = withContext(Dispatchers.IO) {
                        TscModelDetector.queryTscModel(application, printerInfo.address)
                    }
                }
                if (PrinterDiscovery.isStarPrinter(printerInfo.name, printerInfo.model)) {
                    val star = withContext(Dispatchers.IO) {
                        PrinterDiscovery.findBluetoothPrinter(application, printerInfo.address)
                    }
                    // When no Star printer matches the address, the model and Star fields keep
                    // their previous values.
                    if (star != null) {
                        // For example, a modelName of "TSP100" yields the model "StarMicronics
                        // TSP100".
                        printerInfo.model = "StarMicronics " + star.modelName
                        printerInfo.starPortName = star.address
                        printerInfo.starPortSettings = star.portName
                    }
                }
                // Publishes only while still RESULTING, then returns to LIST so the list pane
                // comes back if the activity does not finish.
                if (stateLiveData.value === LoadState.RESULTING) {
                    selectedPrinterLiveData.value = printerInfo
                    stateLiveData.value = LoadState.LIST
                }
            }
        }

        fun loadPrinters() {
            // Clears the list and the shared cache before scanning. Because lastLoadTime stays 0
            // unless a list arrives, loadPrintersIfStale rescans after a failed or silent scan.
            printersLiveData.value = emptyList()
            cachedPrinters = emptyList()
            lastLoadTime = 0
            // LOADING gates both applyLoadedPrinters and the final state choice below.
            stateLiveData.value = LoadState.LOADING
            viewModelScope.launch {
                try {
                    val application = getApplication<Application>()
                    // The scan timeout comes from the app's stored preferences. If the cast to App
                    // fails, the exception falls into the catch below like any scan failure.
                    val timeoutMs = (getApplication<Application>() as App)
                        .printService.preferences.bluetoothTimeout
                    // Each list the callback delivers goes to applyLoadedPrinters. The code after
                    // the try treats the scan as finished once findPrinters returns.
                    PrinterConnector.findPrinters(application, timeoutMs) { printers: List<PortSettings> ->
                        applyLoadedPrinters(printers)
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    // Null tells the state choice below and onResume's reload check that the scan
                    // failed.
                    printersLiveData.value = null
                }
                // Skipped if the state moved away from LOADING during the scan. Otherwise, for
                // example, two found printers give LIST, none gives EMPTY, and a thrown exception
                // gives FAILED.
                if (stateLiveData.value === LoadState.LOADING) {
                    val printers = printersLiveData.value
                    stateLiveData.value = when {
                        printers == null -> LoadState.FAILED
                        printers.isEmpty() -> LoadState.EMPTY
                        else -> LoadState.LIST
                    }
                }
            }
        }

        private fun applyLoadedPrinters(printers: List<PortSettings>) {
            // A list that arrives after the state has left LOADING replaces neither the shown list
            // nor the cache, and it does not refresh the timestamp.
            if (stateLiveData.value === LoadState.LOADING) {
                // setValue throws when called off the main thread, so this relies on the callback
                // arriving on it.
                printersLiveData.setValue(printers)
                cachedPrinters = printers
                lastLoadTime = System.currentTimeMillis()
            }
        }

        fun loadPrintersIfStale() {
            val now = System.currentTimeMillis()
            // With lastLoadTime 0 the difference exceeds the TTL and a scan starts. For example, a
            // cache written 5 minutes ago (300000 ms) is under 600000 ms and is reused, while one
            // 11 minutes old is rescanned.
            if (now - lastLoadTime < CACHE_EXPIRATION_MS) {
                // Cache is still valid
                printersLiveData.setValue(cachedPrinters)
                // A reused empty list shows the EMPTY pane rather than LIST.
                stateLiveData.value =
                    if (cachedPrinters.isNotEmpty()) LoadState.LIST else LoadState.EMPTY
            } else {
                // Cache is invalid
                loadPrinters()
            }
        }

        companion object {
            // 10 minutes cache TTL
            private const val CACHE_EXPIRATION_MS: Long = 10 * 60 * 1000

            // Cache fields (not observed by the UI)
            private var cachedPrinters: List<PortSettings> = emptyList()
            /**
             * Companion fields belong to the class, so they outlive each view model and activity
             * and let a newly opened picker reuse the last scan.
             */
            private var lastLoadTime: Long = 0
        }
    }

    /**
     * The same permission set is used by the resume check, the request and the result handler.
     */
    private val requiredPermissions = PrinterConnector.requiredPermissions()

    /**
     * Registered during construction, because the result API requires registration before the
     * activity is started.
     */
    private val permissionLauncher = registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        handlePermissionResult(permissions)
    }

    /**
     * These lazy lookups are valid only after setContentView in onCreate has run.
     */
    private val progressView: View by lazy { findViewById(R.id.progress_bar) }
    private val linearProgressView: View by lazy { findViewById(R.id.linear_progress_bar) }
    private val permissionsView: ViewGroup by lazy { findViewById(R.id.permissions_pane) }
    private val errorView: ViewGroup by lazy { findViewById(R.id.error_pane) }
    private val emptyView: ViewGroup by lazy { findViewById(R.id.empty_pane) }
    private val refreshAndListView: SwipeRefreshLayout by lazy { findViewById(R.id.refresh_and_list) }
    private val printerAdapter = PrinterAdapter()

    private val viewModel: PrinterPickerViewModel by lazy {
        ViewModelProvider(this).get(PrinterPickerViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_printer_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)

        BaseActivity.applyAppBarInsets(findViewById(R.id.main_content))
        BaseActivity.applyContentInsets(permissionsView)
        // Chooses the explanation text for Android 12 and above or for older releases, matching
        // their different Bluetooth permission models.
        permissionsView.findViewById<TextView>(R.id.no_permissions)
            .setText(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.string.error_no_bt_permission_12
            else R.string.error_no_bt_permission_10)
        permissionsView.findViewById<View>(R.id.permission_grant_button)
            .setOnClickListener { v: View -> requestPermissions(v) }

        BaseActivity.applyContentInsets(errorView)
        errorView.findViewById<View>(R.id.retry_button)
            .setOnClickListener { v: View -> onErrorRetryClick(v) }

        BaseActivity.applyContentInsets(emptyView)
        emptyView.findViewById<View>(R.id.scan_more_button)
            .setOnClickListener { v: View -> onEmptyRetryClick(v) }

        refreshAndListView.setOnRefreshListener {
            onRefresh(refreshAndListView)
        }

        val printerView = refreshAndListView.findViewById<RecyclerView>(R.id.printer_list)
        BaseActivity.applyContentInsets(printerView)
        printerView.layoutManager =
            GridLayoutManager(this, printerView.resources.getInteger(R.integer.grid_columns))
        printerView.adapter = printerAdapter

        // Observers are bound to this activity's lifecycle, so they receive updates only while it
        // is started and are removed on destroy.
        viewModel.stateLiveData.observe(this) { state: PrinterPickerViewModel.LoadState ->
            updateViewsForState(
                state
            )
        }
        viewModel.printersLiveData.observe(this) { this.applyPrinterList(it) }
        viewModel.selectedPrinterLiveData.observe(this) { this.finishWithPrinter(it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the settings screen that
        // handlePermissionResult opens. Any missing permission shows the permissions pane and
        // skips loading.
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.stateLiveData.value = PrinterPickerViewModel.LoadState.NO_PERMISSIONS
                return
            }
        }
        // Loads only while no list exists and no scan is running. A failed scan leaves null, so
        // resuming retries it, but an empty result does not trigger a reload.
        if (viewModel.stateLiveData.value !== PrinterPickerViewModel.LoadState.LOADING && viewModel.printersLiveData.value == null) {
            viewModel.loadPrintersIfStale()
        }
    }

    private fun requestPermissions(view: View) {
        var shouldShowRationale = false
        for (permission in requiredPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                shouldShowRationale = true
                break
            }
        }
        // If no rationale could be shown before the request and none can be shown after a denial,
        // handlePermissionResult opens the app's settings screen instead.
        viewModel.permissionsGranted = shouldShowRationale
        permissionLauncher.launch(requiredPermissions)
    }

    private fun onErrorRetryClick(v: View) {
        viewModel.loadPrinters()
    }

    private fun onEmptyRetryClick(v: View) {
        viewModel.loadPrinters()
    }

    private fun onRefresh(view: SwipeRefreshLayout) {
        // Stops the swipe spinner immediately, because the linear bar shows scan progress. A pull
        // during a running scan starts nothing.
        view.isRefreshing = false
        if (viewModel.stateLiveData.value !== PrinterPickerViewModel.LoadState.LOADING) {
            viewModel.loadPrinters()
        }
    }

    private fun updateViewsForState(state: PrinterPickerViewModel.LoadState) {
        progressView.setVisibility(
            if ((state === PrinterPickerViewModel.LoadState.RESULTING)) View.VISIBLE else View.GONE
        )
        linearProgressView.setVisibility(
            if ((state != PrinterPickerViewModel.LoadState.LOADING)) View.GONE else View.VISIBLE
        )
        permissionsView.setVisibility(
            if ((state == PrinterPickerViewModel.LoadState.NO_PERMISSIONS)) View.VISIBLE else View.GONE
        )
        errorView.setVisibility(
            if ((state == PrinterPickerViewModel.LoadState.FAILED)) View.VISIBLE else View.GONE
        )
        emptyView.setVisibility(
            if ((state == PrinterPickerViewModel.LoadState.EMPTY)) View.VISIBLE else View.GONE
        )
        refreshAndListView.setVisibility(
            if (state == PrinterPickerViewModel.LoadState.LIST || state == PrinterPickerViewModel.LoadState.LOADING) View.VISIBLE else View.GONE
        )
    }

    private fun applyPrinterList(printers: List<PortSettings>?) {
        // The list is rebuilt in full from the LiveData, and null, from a failed scan, leaves the
        // grid empty.
        printerAdapter.items.clear()
        if (printers != null) {
            printerAdapter.items.addAll(printers)
        }
        printerAdapter.notifyDataSetChanged()
    }

    private fun finishWithPrinter(printer: PortSettings?) {
        if (printer != null) {
            // The keys written here must match those read in PrinterResultContract.parseResult.
            setResult(RESULT_OK, Intent().putExtras(printerToBundle(printer)))
            finish()
            // Resetting to null after finishing means an observer that attaches later sees no
            // pending selection.
            viewModel.selectedPrinterLiveData.setValue(null)
        }
    }

    private fun handlePermissionResult(permissions: Map<String, Boolean>) {
        // An empty map counts as all granted, because all returns true when there are no elements.
        val allGranted = permissions.values.all { it }
        // LIST does not start a scan; the following onResume finds printersLiveData null and
        // loads.
        viewModel.stateLiveData.value =
            if (allGranted) PrinterPickerViewModel.LoadState.LIST
            else PrinterPickerViewModel.LoadState.NO_PERMISSIONS
        // Reached after a denial when no rationale was showable before the request. If one is
        // showable now, the method returns and the user stays on the permissions pane.
        if (!allGranted && !viewModel.permissionsGranted) {
            for (permission in requiredPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    return
                }
            }
            // Go to the settings
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)
            )
            startActivity(intent)
        }
    }

    /**
     * Takes no input and yields the chosen printer, or null when the picker returns no data.
     */
    class PrinterResultContract : ActivityResultContract<Void?, PortSettings?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, BluetoothPrinterPickerActivity::class.java)
        }

        /**
         * Name, address and model default to empty strings when missing, while both Star values
         * stay null. An activity closed without setResult returns no Intent, which gives null
         * here.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PortSettings? {
            if (intent == null) return null
            val extras = intent.getExtras()
            if (extras == null) return null
            val name = extras.getString("name", "")
            val address = extras.getString("address", "")
            val model = extras.getString("model", "")
            val starName = extras.getString("star_port_name")
            val starSettings = extras.getString("star_port_settings")
            return PortSettings(name, address, model, starName, starSettings)
        }
    }

    private inner class PrinterAdapter : RecyclerView.Adapter<PrinterViewHolder>() {
        /**
         * Holds the same PortSettings objects as the LiveData list, so changes made during
         * selection also show in these items.
         */
        val items: MutableList<PortSettings> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            return PrinterViewHolder(parent)
        }

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            val printer = items[position]
            // Safe calls cover a row layout that lacks either label.
            holder.nameView?.setText(printer.name)
            holder.addressView?.setText(printer.address)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class PrinterViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_bluetooth_printer, parent, false)
        ) {
        val nameView: TextView?
        val addressView: TextView?


        init {
            nameView = itemView.findViewById<TextView?>(R.id.name_label)
            addressView = itemView.findViewById<TextView?>(R.id.address_label)
            // adapterPosition is read at click time, so the tap maps to the row's current index in
            // items.
            itemView.setOnClickListener { v: View ->
                this.onItemClick(this@BluetoothPrinterPickerActivity, adapterPosition, v)
            }
        }

        private fun onItemClick(activity: BluetoothPrinterPickerActivity, position: Int, view: View?) {
            viewModel.selectPrinter(printerAdapter.items[position])
        }
    }

    companion object {
        /**
         * Null Star fields are stored as null values, which parseResult reads back as null.
         */
        private fun printerToBundle(printer: PortSettings): Bundle {
            val bundle = Bundle()
            bundle.putString("name", printer.name)
            bundle.putString("address", printer.address)
            bundle.putString("model", printer.model)
            bundle.putString("star_port_name", printer.starPortName)
            bundle.putString("star_port_settings", printer.starPortSettings)
            return bundle
        }
    }
}
