/*
 * Collects a network printer's host, name, protocol, port and queue, and returns it as a
 * PrinterInfo2 to whoever launched the activity through CreatorContract. The six protocol buttons
 * work as a single-choice group: each select helper checks its own button, unchecks the rest and
 * fills in default port and queue values. Text watchers and updateSubmitEnabled keep the Add
 * button enabled only while the form is complete. submitForm builds the PrinterInfo2 and hands it
 * to PrinterViewModel, which may run a Star probe on the IO dispatcher and then posts the record.
 * The activity observes that LiveData, puts the record into the result extras and finishes, while
 * the state LiveData switches between the progress view and the form.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import printer.net.LprDiscovery
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import app.printer.PrinterDiscovery
import printing.ipp.PrinterProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.lpd.LpdClient
import printer.discovery.PrinterDiscovery.PrinterInfo2
import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.layout as LayoutIds
import socket.SocketExchange
import app.print.WsdPrinter.PortInfo

class NetworkPrinterCreatorActivity : BaseActivity() {
    /**
     * renderState maps LOADING to the progress view and FORM to the input form.
     */
    enum class UiState { LOADING, FORM }

    /**
     * Because it is obtained through ViewModelProvider, this instance outlives configuration
     * changes, so a submission in flight keeps running while the activity is recreated.
     */
    class PrinterViewModel(app: Application) : AndroidViewModel(app) {
        /**
         * Starts as FORM, so the first observation shows the form rather than the spinner.
         */
        private val stateLiveData      = MutableLiveData(UiState.FORM)
        private val resultLiveData     = MutableLiveData<PrinterInfo2?>()
        /**
         * Exposed as MutableLiveData because handlePrinterResult writes null back into result
         * after it consumes a record.
         */
        val state:  MutableLiveData<UiState>  get() = stateLiveData
        val result: MutableLiveData<PrinterInfo2?> get() = resultLiveData

        /**
         * Switches to LOADING on the calling main thread before launching, then mutates
         * printerInfo in place and publishes it. The coroutine runs on viewModelScope, so it is
         * cancelled if the ViewModel is cleared.
         */
        fun submit(printerInfo: PrinterInfo2) {
            stateLiveData.value = UiState.LOADING
            viewModelScope.launch {
                // The optional STAR probe
                if (PrinterDiscovery.isStarPrinter(printerInfo.name, printerInfo.model)) {
                    // The network lookup runs on the IO dispatcher so the main thread is not
                    // blocked. A null return skips the let block and leaves printerInfo unchanged.
                    withContext(Dispatchers.IO) {
                        PrinterDiscovery.findTcpPrinter(
                            getApplication<Application>(), printerInfo.communicateAddress)
                    }
                        ?.let {
                            // Prefixes the model with the probed model name and copies the probe's
                            // address and portName into the firmware and driver version fields.
                            printerInfo.model           = "StarMicronics ${it.modelName}"
                            printerInfo.firmwareVersion = it.address
                            printerInfo.driverVersion   = it.portName
                        }
                }
                // Only deliver the result if still loading
                if (stateLiveData.value == UiState.LOADING) {
                    // Result is set before state returns to FORM. setValue dispatches
                    // synchronously to active observers, so handlePrinterResult can finish the
                    // activity before the form becomes visible again.
                    resultLiveData.value = printerInfo
                    stateLiveData.value  = UiState.FORM
                }
            }
        }
    }

    // Custom contract so parent can launch us and get a PrinterInfo back
    class CreatorContract : ActivityResultContract<Void?, PrinterInfo2?>() {
        /**
         * The input is unused, so callers launch with null and the intent carries no extras.
         */
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, NetworkPrinterCreatorActivity::class.java)

        /**
         * resultCode is ignored. A cancelled activity returns no intent, which yields null, while
         * any intent with extras is decoded by NetworkPrinterPickerActivity.fromExtras.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo2? =
            intent?.extras?.let { NetworkPrinterPickerActivity.fromExtras(it) }
    }

    // ---------- Views ---------------------------------------------------
    private val progressView by lazy { findViewById<View>(IdRes.progress) }
    /**
     * Every view below is looked up on first access, so none may be touched before setContentView
     * runs in onCreate.
     */
    private val formView     by lazy { findViewById<ViewGroup>(IdRes.form) }
    private val hostLayout   by lazy { findViewById<TextInputLayout>(IdRes.address_wrap) }
    private val nameLayout   by lazy { findViewById<TextInputLayout>(IdRes.name_wrap) }
    private val rawButton    by lazy { findViewById<MaterialButton>(IdRes.pm_raw) }
    private val lprButton    by lazy { findViewById<MaterialButton>(IdRes.pm_lpr) }
    private val ippButton    by lazy { findViewById<MaterialButton>(IdRes.pm_ipp) }
    private val canonButton  by lazy { findViewById<MaterialButton>(IdRes.pm_canon) }
    private val webServiceButton   by lazy { findViewById<MaterialButton>(IdRes.pm_ws) }
    private val starButton    by lazy { findViewById<MaterialButton>(IdRes.pm_star) }
    private val portLayout      by lazy { findViewById<TextInputLayout>(IdRes.port_wrap) }
    private val queueLayout     by lazy { findViewById<TextInputLayout>(IdRes.queue_wrap) }
    private val addButton       by lazy { findViewById<Button>(IdRes.add_button) }
    /**
     * Scoped to this activity, so it is shared with any recreated instance of it.
     */
    private val viewModel       by lazy { ViewModelProvider(this)[PrinterViewModel::class.java] }

    // ---------- Helpers -------------------------------------------------
    private fun View.isLayoutRtl() = layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * Raw socket preset with port 9100. The queue is cleared and disabled because this protocol
     * takes only a port. Setting the text fires the port TextWatcher, which also refreshes that
     * field's error marker.
     */
    private fun selectRawPort(b: MaterialButton, @Suppress("unused") v: View) {
        b.isChecked = true
        lprButton.isChecked   = false
        ippButton.isChecked   = false
        canonButton.isChecked = false
        webServiceButton.isChecked  = false
        starButton.isChecked  = false
        portLayout.isEnabled  = true
        queueLayout.isEnabled = false
        portLayout.editText?.setText("9100")
        queueLayout.editText?.setText("")
        updateSubmitEnabled()
    }

    /**
     * LPR preset with port 515 and queue "lp". Both fields stay editable.
     */
    private fun selectLpr(b: MaterialButton,   @Suppress("unused") v: View) {
        rawButton.isChecked   = false
        b.isChecked           = true
        ippButton.isChecked   = false
        canonButton.isChecked = false
        webServiceButton.isChecked  = false
        starButton.isChecked  = false
        portLayout.isEnabled  = true
        queueLayout.isEnabled = true
        portLayout.editText?.setText("515")
        queueLayout.editText?.setText("lp")
        updateSubmitEnabled()
    }

    /**
     * IPP preset with port 631 and queue "ipp".
     */
    private fun selectIpp(b: MaterialButton,   @Suppress("unused") v: View) {
        rawButton.isChecked   = false
        lprButton.isChecked   = false
        b.isChecked           = true
        canonButton.isChecked = false
        webServiceButton.isChecked  = false
        starButton.isChecked  = false
        portLayout.isEnabled  = true
        queueLayout.isEnabled = true
        portLayout.editText?.setText("631")
        queueLayout.editText?.setText("ipp")
        updateSubmitEnabled()
    }

    /**
     * Canon preset with port 8611 and no queue.
     */
    private fun selectCanon(b: MaterialButton,   @Suppress("unused") v: View) {
        rawButton.isChecked   = false
        lprButton.isChecked   = false
        ippButton.isChecked   = false
        b.isChecked           = true
        webServiceButton.isChecked  = false
        starButton.isChecked  = false
        portLayout.isEnabled  = true
        queueLayout.isEnabled = false
        portLayout.editText?.setText("8611")
        queueLayout.editText?.setText("")
        updateSubmitEnabled()
    }

    /**
     * Web-service preset with port 80 and queue "PrinterService".
     */
    private fun selectWebService(b: MaterialButton,   @Suppress("unused") v: View) {
        rawButton.isChecked   = false
        lprButton.isChecked   = false
        ippButton.isChecked   = false
        canonButton.isChecked = false
        b.isChecked           = true
        starButton.isChecked  = false
        portLayout.isEnabled  = true
        queueLayout.isEnabled = true
        portLayout.editText?.setText("80")
        queueLayout.editText?.setText("PrinterService")
        updateSubmitEnabled()
    }

    /**
     * Star needs neither port nor queue. Both fields are cleared and disabled, and
     * updateSubmitEnabled accepts Star without a port.
     */
    private fun selectStar(b: MaterialButton,   @Suppress("unused") v: View) {
        rawButton.isChecked   = false
        lprButton.isChecked   = false
        ippButton.isChecked   = false
        canonButton.isChecked = false
        webServiceButton.isChecked  = false
        b.isChecked           = true
        portLayout.isEnabled  = false
        queueLayout.isEnabled   = false
        portLayout.editText?.setText("")
        queueLayout.editText?.setText("")
        updateSubmitEnabled()
    }

    /**
     * The host is taken verbatim, while name, port and queue lose all whitespace. Port "9 100"
     * becomes 9100, and non-numeric text such as "abc" becomes 0. The queue is then stripped of
     * leading and trailing slashes, so "/ipp/print/" becomes "ipp/print".
     */
    private fun submitForm(@Suppress("unused") v: View) {
        val communicateAddress = hostLayout.editText?.text?.toString().orEmpty()
        val name = Regex("\\s+").replace(
            nameLayout.editText?.text?.toString().orEmpty(), "")
        val port = Regex("\\s+").replace(
            portLayout.editText?.text?.toString().orEmpty(), "").toIntOrNull()?:0
        val queueText = Regex("\\s+").replace(
            queueLayout.editText?.text?.toString().orEmpty(), "")
        val queue = queueText.trim('/')
        // Only the target object for the checked protocol is built, and the other protocol slots
        // are null. The host fills two slots, and the model is "StarMicronics" only for Star,
        // which is what isStarPrinter sees in the ViewModel.
        viewModel.submit(PrinterInfo2(null, null, null, null, null, communicateAddress,
            if (lprButton.isChecked) LpdClient.LpdTarget(port, queue) else null,
            if (rawButton.isChecked) SocketExchange.CommunicateInfo(port) else null,
            if (ippButton.isChecked) PrinterProtocol.ProtocolFeatures(port, queue) else null,
            if (canonButton.isChecked) LprDiscovery.LprInfo(port) else null,
            if (webServiceButton.isChecked) PortInfo(port, queue) else null,
            null, name, communicateAddress,
            if (starButton.isChecked) "StarMicronics" else "",
            null, null, null, null))
    }

    /**
     * GONE rather than INVISIBLE, so the hidden view takes no layout space.
     */
    private fun renderState(state: UiState) {
        val loadingVisible = state == UiState.LOADING
        progressView.visibility = if (loadingVisible) View.VISIBLE else View.GONE
        formView    .visibility = if (loadingVisible) View.GONE    else View.VISIBLE
    }

    /**
     * Null means no result yet or already consumed, and it is ignored. The value is reset after
     * finish() so a re-observation does not deliver the same printer twice; that reset re-enters
     * this method with null, which does nothing.
     */
    private fun handlePrinterResult(printer: PrinterInfo2?) {
        if (printer != null) {
            setResult(RESULT_OK, Intent().putExtras(NetworkPrinterPickerActivity.toExtras(printer)))
            finish()
            viewModel.result.value = null
        }
    }

    /**
     * Host and name must be non-empty, and then either a port-based protocol with a non-empty port
     * or Star must be checked. For example, with IPP checked and the port erased, Add is disabled;
     * switching to Star re-enables it with an empty port.
     */
    private fun updateSubmitEnabled() {
        addButton.isEnabled =
            !hostLayout.editText?.text.isNullOrEmpty() &&
                    !nameLayout.editText?.text.isNullOrEmpty() &&
                    ( ( (rawButton.isChecked ||
                         lprButton .isChecked ||
                         ippButton.isChecked ||
                         canonButton.isChecked ||
                         webServiceButton.isChecked
                       ) && !portLayout.editText?.text.isNullOrEmpty() ) ||
                      starButton.isChecked
                    )
    }

    // ---------- Lifecycle -----------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede any access to the lazy views, which would otherwise find nothing.
        setContentView(LayoutIds.activity_network_printer_creator)
        setToolbar(findViewById<Toolbar>(IdRes.toolbar))

        // Insets
        BaseActivity.applyAppBarInsets(findViewById<View>(IdRes.app_bar))
        // Only the form gets content insets; the progress view is not passed here.
        BaseActivity.applyContentInsets(formView)

        // Required fields show an error marker while empty
        hostLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A single space puts the layout into its error state without a visible message,
                // and an empty string clears it.
                hostLayout.error = if (s.isNullOrEmpty()) " " else ""
                updateSubmitEnabled()
            }
        })
        // The watcher fires only on changes, so the initial marker is set once here.
        hostLayout.error = if (hostLayout.editText?.text.isNullOrEmpty()) " " else ""

        nameLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                nameLayout.error = if (s.isNullOrEmpty()) " " else ""
                updateSubmitEnabled()
            }
        })
        nameLayout.error = if (nameLayout.editText?.text.isNullOrEmpty()) " " else ""

        // Square off the corners each protocol button shares with its neighbours
        rawButton.shapeAppearanceModel
            .toBuilder()
            .setBottomLeftCornerSize(0f)
            .setBottomRightCornerSize(0f)
            .apply {
                // Bottom corners and the inner top corner are squared, leaving only the top-left
                // corner rounded in LTR and the top-right in RTL.
                if (rawButton.isLayoutRtl())
                    setTopLeftCornerSize(0f)
                else
                    setTopRightCornerSize(0f)
            }
            .build()
            .also { rawButton.shapeAppearanceModel = it }

        // LPR and IPP have every corner squared.
        lprButton.shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes(0f)
            .build()
            .also { lprButton.shapeAppearanceModel = it }

        ippButton.shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes(0f)
            .build()
            .also { ippButton.shapeAppearanceModel = it }

        canonButton.shapeAppearanceModel
            .toBuilder()
            .setBottomLeftCornerSize(0f)
            .setBottomRightCornerSize(0f)
            .apply {
                // Mirror of the raw button: only the top-right corner stays rounded in LTR, and
                // the top-left in RTL.
                if (canonButton.isLayoutRtl())
                    setTopRightCornerSize(0f)
                else
                    setTopLeftCornerSize(0f)
            }
            .build()
            .also { canonButton.shapeAppearanceModel = it }

        webServiceButton.shapeAppearanceModel
            .toBuilder()
            .setTopLeftCornerSize(0f)
            .setTopRightCornerSize(0f)
            .apply {
                // Only the bottom-left corner stays rounded in LTR, and the bottom-right in RTL.
                if (webServiceButton.isLayoutRtl())
                    setBottomLeftCornerSize(0f)
                else
                    setBottomRightCornerSize(0f)
            }
            .build()
            .also { webServiceButton.shapeAppearanceModel = it }

        starButton.shapeAppearanceModel
            .toBuilder()
            .setTopLeftCornerSize(0f)
            .setTopRightCornerSize(0f)
            .apply {
                // Only the bottom-right corner stays rounded in LTR, and the bottom-left in RTL.
                if (starButton.isLayoutRtl())
                    setBottomRightCornerSize(0f)
                else
                    setBottomLeftCornerSize(0f)
            }
            .build()
            .also { starButton.shapeAppearanceModel = it }


        // Each listener passes its own button, which the matching select helper checks while
        // unchecking the other five.
        rawButton .setOnClickListener { v -> selectRawPort(rawButton, v)   }
        lprButton .setOnClickListener { v -> selectLpr(lprButton, v)   }
        ippButton.setOnClickListener { v -> selectIpp(ippButton, v) }
        canonButton.setOnClickListener { v -> selectCanon(canonButton, v) }
        webServiceButton .setOnClickListener { v -> selectWebService(webServiceButton, v) }
        starButton.setOnClickListener { v -> selectStar(starButton, v) }

        portLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                portLayout.error = if (s.isNullOrEmpty()) " " else ""
                updateSubmitEnabled()
            }
        })
        // As for host and name, this seeds the marker once because the watcher reacts only to
        // later edits.
        portLayout.error = if (portLayout.editText?.text.isNullOrEmpty()) " " else ""

        // Mirrors the enabled state the select helpers would set. If no button is checked yet,
        // port and queue both start disabled until a protocol is chosen.
        portLayout.isEnabled =
            rawButton.isChecked || lprButton.isChecked || ippButton.isChecked || canonButton.isChecked || webServiceButton.isChecked
        queueLayout.isEnabled =
            lprButton.isChecked || ippButton.isChecked || webServiceButton.isChecked

        addButton.setOnClickListener { v -> submitForm(v) }
        // Computes the initial enabled state, since no watcher has fired yet.
        updateSubmitEnabled()

        // ---------- Observe ViewModel ---------------------------------
        viewModel.state .observe(this) { renderState(it) }
        // Bound to the activity lifecycle. The initial null result is a no-op, and a result posted
        // while the activity is stopped is delivered once it is active again.
        viewModel.result.observe(this) { result -> handlePrinterResult(result)   }
    }

}
