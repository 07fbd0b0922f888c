/*
 * Lets the user pick a USB printer from a grid and hands its details back to the caller as Intent
 * extras. The nested view model starts discovery when it is created, and again on retry or swipe.
 * It publishes a state value, the printer list and a one-shot selected printer through LiveData.
 * The activity observes all three and switches between its progress, error, empty and list views.
 * A tapped row is resolved by the view model, and Star printers first get extra port details off
 * the main thread. PrinterPickerContract builds the launch intent and rebuilds a PrinterInfo from
 * the same extra keys the activity writes.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.AnalyticsLogger
import app.printer.PrinterDiscovery
import kotlin.jvm.internal.FunctionAdapter
import androidx.activity.result.contract.ActivityResultContract
import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.integer as IntegerRes
import com.hammermill.premium.R.layout as LayoutIds
import repository.PrinterRepository
import repository.PrinterRepository.PrinterInfo
import com.torrofen.printhand.UsbPrinterPickerActivity.PrinterPickerViewModel.PrinterPickerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbPrinterPickerActivity : BaseActivity() {

    /**
     * Row holder. It is inner so that a tap can reach the activity's adapter list and view model
     * directly.
     */
    private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutIds.item_usb_printer, parent, false)
    ) {
        val modelView = itemView.findViewById<TextView>(IdRes.model)
        val serialView = itemView.findViewById<TextView>(IdRes.serial_number)

        init {
            itemView.setOnClickListener(::onItemClick)
        }

        private fun onItemClick(view: View) {
            // A holder can still be clicked after its item was removed or while layout is
            // changing, when its position is NO_POSITION; indexing items with that would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            viewModel.selectPrinter(adapter.items[adapterPosition])
        }
    }

    /**
     * These views are looked up lazily, so they must not be touched before setContentView in
     * onCreate has run.
     */
    private val progressView by lazy { findViewById<View>(IdRes.progress) }
    private val linearProgressView by lazy { findViewById<View>(IdRes.linear_progress) }
    private val errorView by lazy { findViewById<ViewGroup>(IdRes.error) }
    private val emptyView by lazy { findViewById<ViewGroup>(IdRes.empty) }
    private val refreshAndListView by lazy { findViewById<SwipeRefreshLayout>(IdRes.refresh_and_list) }

    /**
     * Keeps its own copy of the printer list, which updateListItems replaces wholesale.
     * onBindViewHolder indexes it by position, so each change must be followed by a notify call.
     */
    private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {

        val items = mutableListOf<PrinterInfo>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            return PrinterViewHolder(parent)
        }

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            items[position].let {
                // findViewById returns null when the row layout lacks the id; the safe call then
                // just skips that text.
                holder.modelView?.text = it.model
                holder.serialView?.text = it.serialNumber
            }
        }
    }

    /**
     * ViewModelProvider returns the same instance across configuration changes, so the discovery
     * started in the view model's init runs once rather than on every rotation.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(PrinterPickerViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_usb_printer_picker)

        setSupportActionBar(findViewById<Toolbar>(IdRes.toolbar))

        BaseActivity.applyAppBarInsets(findViewById(IdRes.top_view))

        with(errorView) {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(IdRes.error_retry).setOnClickListener(this@UsbPrinterPickerActivity::onErrorRetryClick)
        }

        with (emptyView) {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(IdRes.empty_retry).setOnClickListener(this@UsbPrinterPickerActivity::onEmptyRetryClick)
        }

        with(refreshAndListView) {
            setOnRefreshListener { onSwipeRefresh(refreshAndListView) }
        }

        with(findViewById<RecyclerView>(IdRes.list)) {
            BaseActivity.applyContentInsets(this)
            setLayoutManager(GridLayoutManager(this@UsbPrinterPickerActivity, resources.getInteger(IntegerRes.grid_columns)))
            setAdapter(adapter)
        }

        // LiveData hands its current value to each observer once the activity starts, so state and
        // list show at once, for example LOADING from the view model's init.
        with(viewModel) {
            state.observe(this@UsbPrinterPickerActivity, PrinterFunctionObserver(::updateStateViews))
            printers.observe(this@UsbPrinterPickerActivity, PrinterFunctionObserver(::updateListItems))
            selectedPrinter.observe(this@UsbPrinterPickerActivity, PrinterFunctionObserver(::onPrinterSelected))
        }
    }

    private fun onEmptyRetryClick(v: View) {
        viewModel.loadPrinters()
    }

    private fun onErrorRetryClick(v: View) {
        viewModel.loadPrinters()
    }

    /**
     * The swipe spinner is stopped at once because loading progress is shown by the linear
     * progress view. A swipe during LOADING does nothing, so a second search is not started on top
     * of the first.
     */
    private fun onSwipeRefresh(v: SwipeRefreshLayout) {
        v.isRefreshing = false
        if (viewModel.state.value != PrinterPickerState.LOADING) viewModel.loadPrinters()
    }

    /**
     * RESULTING shows only the full-screen progress view. LOADING shows the linear bar together
     * with the list, which loadPrinters has emptied. FAILED, EMPTY and LIST each show their own
     * view.
     */
    private fun updateStateViews(state: PrinterPickerState) {
        progressView.visibility = if (state == PrinterPickerState.RESULTING) View.VISIBLE else View.GONE
        linearProgressView.visibility = if (state == PrinterPickerState.LOADING) View.VISIBLE else View.GONE
        errorView.visibility = if (state == PrinterPickerState.FAILED) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == PrinterPickerState.EMPTY) View.VISIBLE else View.GONE
        refreshAndListView.visibility =
            if (state == PrinterPickerState.LIST || state == PrinterPickerState.LOADING) View.VISIBLE else View.GONE
    }

    /**
     * A null list just clears the grid. notifyDataSetChanged rebinds every row because no diffing
     * is done.
     */
    private fun updateListItems(items: List<PrinterInfo>?) {
        adapter.items.clear()
        if (items != null) {
            adapter.items.addAll(items)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The selection is reset to null afterwards, because LiveData would otherwise replay the same
     * printer to a newly attached observer and set the result and finish again.
     */
    private fun onPrinterSelected(printer: PrinterInfo?) {
        if (printer != null) {
            setResult(Activity.RESULT_OK, Intent().putExtras(printerInfoToBundle(printer)))
            finish()
            viewModel.selectedPrinter.value = null
        }
    }

    /**
     * These keys must match the ones read in PrinterPickerContract.parseResult; a key that differs
     * there falls back to its default value.
     */
    private fun printerInfoToBundle(printer: PrinterInfo): Bundle {
        return Bundle().apply {
            putString("name", printer.name)
            putInt("product_id", printer.productId)
            putInt("vendor_id", printer.vendorId)
            putString("serial_number", printer.serialNumber)
            putInt("interface_index", printer.interfaceIndex)
            putInt("output_endpoint_index", printer.outputEndpointIndex)
            putInt("input_endpoint_index", printer.inputEndpointIndex)
            putInt("interface_protocol", printer.interfaceProtocol)
            putString("model", printer.model)
            putString("cmd", printer.cmd)
            putString("urf", printer.urf)
            putString("star_port_name", printer.starPortName)
            putString("star_port_settings", printer.starPortSettings)
        }
    }

    /**
     * Launch contract that takes no input and yields the picked PrinterInfo, or null.
     */
    class PrinterPickerContract : ActivityResultContract<Void?, PrinterInfo?>() {

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, UsbPrinterPickerActivity::class.java)
        }

        /**
         * Yields null only when there is no intent or it carries no extras. Keys that are missing
         * become empty strings for name, serial number and model, and -1 for the int fields. The
         * cmd, urf and Star port fields stay null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo? {
            return intent?.extras?.let {
                PrinterInfo(
                    name = it.getString("name", ""),
                    productId = it.getInt("product_id", -1),
                    vendorId = it.getInt("vendor_id", -1),
                    serialNumber = it.getString("serial_number", ""),
                    interfaceIndex = it.getInt("interface_index", -1),
                    outputEndpointIndex = it.getInt("output_endpoint_index", -1),
                    inputEndpointIndex = it.getInt("input_endpoint_index", -1),
                    interfaceProtocol = it.getInt("interface_protocol", -1),
                    model = it.getString("model", ""),
                    cmd = it.getString("cmd"),
                    urf = it.getString("urf"),
                    starPortName = it.getString("star_port_name"),
                    starPortSettings = it.getString("star_port_settings")
                )
            }
        }
    }

    /**
     * Generic form of the same wrapper, so each observed LiveData keeps its element type.
     */
    internal class PrinterFunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

        override fun getFunctionDelegate(): Function<*> = function

        override fun onChanged(value: T) = function(value)

        /**
         * Two wrappers are equal when their functions are equal, so an observer can be found again
         * through a fresh wrapper of the same function reference.
         */
        override fun equals(other: Any?): Boolean {
            if ((other !is Observer<*>) || (other !is FunctionAdapter)) return false
            return getFunctionDelegate() == other.getFunctionDelegate()
        }

        override fun hashCode(): Int {
            return getFunctionDelegate().hashCode()
        }


    }

    class PrinterPickerViewModel(
        application: Application
    ) : AndroidViewModel (application) {

        /**
         * LOADING means discovery is in progress, and RESULTING means a tapped printer is being
         * resolved. The background results of loadPrinters and selectPrinter are applied only
         * while the state is still the one each call set.
         */
        enum class PrinterPickerState {
            LOADING,
            FAILED,
            EMPTY,
            LIST,
            RESULTING
        }

        /**
         * Starts as LIST, but init calls loadPrinters at once, so the first value observers
         * receive is LOADING.
         */
        private val stateLiveData = MutableLiveData(PrinterPickerState.LIST)
        val state: MutableLiveData<PrinterPickerState> = stateLiveData

        private val printersLiveData = MutableLiveData(emptyList<PrinterInfo>())
        val printers: MutableLiveData<List<PrinterInfo>> = printersLiveData

        /**
         * One-shot event: it is set when a printer has been resolved, and the activity resets it
         * to null after returning the result.
         */
        private val selectedPrinterLiveData = MutableLiveData<PrinterInfo?>(null)
        val selectedPrinter: MutableLiveData<PrinterInfo?> = selectedPrinterLiveData

        init {
            loadPrinters()
        }

        /**
         * RESULTING is set before the lookup starts, which hides the grid behind the progress view
         * so no other row can be tapped meanwhile.
         */
        fun selectPrinter(printerInfo: PrinterInfo) {
            stateLiveData.value = PrinterPickerState.RESULTING
            viewModelScope.launch {
                // Star printers get their model and port details filled in before being returned
                if (PrinterDiscovery.isStarPrinter(printerInfo.name, printerInfo.model)) {
                    // Discovery runs on the IO dispatcher, and the coroutine then resumes on
                    // viewModelScope's main dispatcher, so the LiveData values below are set
                    // directly.
                    val starPrinterInfo = withContext (Dispatchers.IO) {
                        PrinterDiscovery.findUsbPrinter(
                            getApplication()
                        )
                    }
                    // If no Star device is found, the printer is returned unchanged. If one is
                    // found, the passed object is changed in place, and that object is the same
                    // entry the adapter list holds.
                    starPrinterInfo?.let {
                        // For example, a modelName of "TSP100" gives the model "StarMicronics
                        // TSP100".
                        printerInfo.model = "StarMicronics " + it.modelName
                        printerInfo.starPortName = it.address
                        printerInfo.starPortSettings = it.portName
                    }
                }
                // If another call has changed the state in the meantime, for example loadPrinters
                // setting LOADING, the selection is dropped.
                if (stateLiveData.value == PrinterPickerState.RESULTING) {
                    selectedPrinterLiveData.value = printerInfo
                    // The state goes back to LIST so that the grid reappears if the activity is
                    // still showing.
                    stateLiveData.value = PrinterPickerState.LIST
                }
            }
        }

        /**
         * The list is cleared and LOADING is set before the search starts, so the UI shows only
         * the linear bar over an empty grid until the results arrive.
         */
        fun loadPrinters() {
            printersLiveData.value = emptyList()
            stateLiveData.value = PrinterPickerState.LOADING
            viewModelScope.launch {
                // Any exception is logged and turned into null, which becomes FAILED below; an
                // empty result becomes EMPTY instead.
                val printers = try {
                    PrinterRepository.findPrinters(getApplication(), getApplication<App>().printHand.isWifiEnabled())
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    null
                }
                // Only apply the result while still in the loading state
                if (stateLiveData.value == PrinterPickerState.LOADING) {
                    if (printers != null) {
                        printersLiveData.value = printers
                        // For example, finding no printers gives EMPTY with its retry view, while
                        // finding two gives LIST with two rows in the grid.
                        stateLiveData.value = if (printers.isEmpty()) {
                            PrinterPickerState.EMPTY
                        } else {
                            PrinterPickerState.LIST
                        }
                    } else {
                        stateLiveData.value = PrinterPickerState.FAILED
                    }
                }
            }
        }
    }
}
