/*
 * Runs the Premium purchase screen, which has one panel per purchase state and a PurchaseViewModel
 * that decides which panel is shown. onCreate wires each panel's buttons to view-model calls
 * (reload plans, buy, restore, activate a code, recheck licenses) and then observes three LiveData
 * streams: applyState toggles panel visibility, applyVariants fills the freemium and premium plan
 * lists, and applyMessage fills the message text. The initial state calls startPurchase, which
 * passes the source extra and any license code shared through an ACTION_SEND intent to the view
 * model. The lists freemiumVariants, premiumVariants and selectedVariants are shared by the tab
 * listener, the plan adapter and PlanViewHolder clicks. BenefitsDialog is a bottom sheet that
 * lists supported printing platforms with numbered footnotes.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import app.premium.BillingVariant
import util.openCustomTab

class PurchaseActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun startFrom(activity: Activity, source: String) {
            activity.startActivity(
                Intent(
                    activity, PurchaseActivity::class.java
                ).putExtra("source", source)
            )
        }
        @JvmStatic
        fun startWithLicense(activity: Activity, code: String) {
            activity.startActivity(
                Intent(
                    activity, PurchaseActivity::class.java
                ).setAction(
                    Intent.ACTION_SEND
                ).setType("text/license").putExtra(
                    Intent.EXTRA_TEXT, code
                )
            )
        }
    }

    /**
     * Returns EXTRA_TEXT only when both the action and the MIME type match exactly; any other
     * launch, including one made through startFrom, yields null.
     */
    private fun readSharedText(): String? {
        return if (intent?.action == Intent.ACTION_SEND &&
            intent?.type == "text/license"
        ) {
            intent?.getStringExtra(
                Intent.EXTRA_TEXT
            )
        } else null
    }
    /**
     * Read once per activity instance; a non-null value makes back skip the state-based steps and
     * is forwarded to the view model by startPurchase.
     */
    private val sharedText: String? by lazy { readSharedText() }
    /**
     * True only when the launching intent carries the boolean extra "return" set to true;
     * applyState then finishes the activity with a result on success or on a failed activation.
     */
    private val returnMode by lazy { intent?.getBooleanExtra("return", false) == true }
    private val source by lazy { intent.getStringExtra("source") ?: "external" }
    /**
     * Each lookup runs on first access, so none of these may be read before setContentView in
     * onCreate; every panel here has its visibility set by applyState.
     */
    private val progressView by lazy { findViewById<View>(R.id.progress_view) }
    private val successfulView by lazy { findViewById<ViewGroup>(R.id.successfull_view) }
    private val codeInputLayout by lazy { findViewById<TextInputLayout>(R.id.code_input_layout) }
    private val restoreErrorView by lazy { findViewById<ViewGroup>(R.id.restore_error_view) }
    private val activateErrorView by lazy { findViewById<ViewGroup>(R.id.active_error_view) }
    private val messageView by lazy { findViewById<TextView>(R.id.message) }
    private val billingErrorView by lazy { findViewById<ViewGroup>(R.id.billing_error_view) }
    private val extAppErrorView by lazy { findViewById<ViewGroup>(R.id.ext_app_error_view) }
    private val embeddedCodeErrorView by lazy { findViewById<ViewGroup>(R.id.embedded_code_error_view) }
    private val customErrorView by lazy { findViewById<ViewGroup>(R.id.custom_error_view) }
    private val inAppView by lazy { findViewById<ViewGroup>(R.id.in_app_view) }
    /**
     * Looked up inside inAppView rather than the whole layout, so these ids only need to resolve
     * within that panel.
     */
    private val inAppErrorView by lazy { inAppView.findViewById<View>(R.id.error) }
    private val inAppTabsView by lazy { inAppView.findViewById<TabLayout>(R.id.tabs) }
    private val inAppTabsBottomStrokeView by lazy { inAppView.findViewById<View>(R.id.tabs_bottom_stroke) }
    private val inAppPurchaseVariantsView by lazy { inAppView.findViewById<RecyclerView>(R.id.purchase_variants) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        val appBarLayout = findViewById<View>(R.id.app_bar_layout)
        BaseActivity.applyAppBarInsets(appBarLayout)
        // Inside this apply, findViewById resolves against inAppView, while getString and
        // supportFragmentManager come from the activity.
        inAppView.apply {
            BaseActivity.applyContentInsets(this)
            findViewById<TextView>(R.id.details).setOnClickListener {
                BenefitsDialog().show(supportFragmentManager, "benefits")
            }
            // Retry asks the view model to reload plans; the result comes back through
            // variantsLiveData to applyVariants.
            findViewById<View>(R.id.retry).setOnClickListener {
                viewModel.loadVariants(this@PurchaseActivity, source)
            }

            inAppTabsView.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Reselection goes to onTabSelected so that when applyVariants reselects the tab
                // that is already current after a reload, the refreshed list is still copied into
                // selectedVariants.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    this.onTabSelected(tab)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                // Copies the chosen tab's list into selectedVariants: position 0 gives freemium
                // plans, 1 gives premium plans, and a null tab or any other position leaves the
                // list empty; the whole adapter is then redrawn.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    selectedVariants.clear()
                    selectedVariants.addAll(
                        when (tab?.position) {
                            0 -> freemiumVariants
                            1 -> premiumVariants
                            else -> null
                        }.orEmpty()
                    )
                    inAppPurchaseVariantsView.adapter?.notifyDataSetChanged()
                }
            })

            inAppPurchaseVariantsView.apply {
                layoutManager = LinearLayoutManager(this@PurchaseActivity)
                // Reads selectedVariants directly, so the shown plans change only through the tab
                // listener, which calls notifyDataSetChanged after each copy.
                adapter = object : RecyclerView.Adapter<PlanViewHolder>() {
                    override fun getItemCount(): Int {
                        return selectedVariants.size
                    }

                    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
                        val variant = selectedVariants[position]

                        // The title depends on the plan type: "monthly" and "annual" get
                        // subscription labels, and every other type, including "onetime", gets the
                        // lifetime label; the description only separates "onetime" from all other
                        // types.
                        holder.titleView?.text = when (variant.type) {
                            "monthly" -> getString(R.string.monthly_subscription)
                            "annual" -> getString(R.string.annual_subscription)
                            else -> getString(R.string.multi_platform_premium_mode_lifetime)
                        }
                        holder.descriptionView?.text =
                            if (variant.type == "onetime") getString(R.string.freemium_mode_support_count_s_feature)
                            else getString(R.string.freemium_mode_support_count_s_feature2)
                        holder.priceView?.text = variant.price
                    }

                    // The holder receives the activity so that its click handler can reach
                    // viewModel, source and selectedVariants.
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
                        return PlanViewHolder(
                            this@PurchaseActivity, parent
                        )
                    }
                }

            }

            findViewById<View>(R.id.restore).setOnClickListener {
                viewModel.restorePurchases()
            }

            // Code entry is opened by writing the state directly, which makes applyState show
            // codeInputLayout and hide this panel.
            findViewById<View>(R.id.code).setOnClickListener {
                viewModel.stateLiveData.value = PurchaseState.activate_code
            }

            // The help links below are shown only when printHand.isOptionOff() is true; the
            // support link also needs isOptionOff2().
            val app = application as App
            val printHand = app.printHand

            findViewById<View>(R.id.links_title)?.apply {
                visibility = if (printHand.isOptionOff()) View.VISIBLE else View.GONE
            }

            findViewById<View>(R.id.freemium_mode_support_count_s_feature_link)?.apply {
                setOnClickListener {
                    // getString resolves on the activity here because a View has no such method;
                    // the resource text is parsed as a Uri and opened in a custom tab.
                    val url = getString(R.string.freemium_mode_support_count_s_feature_link)
                    run { openCustomTab(this@PurchaseActivity, Uri.parse(url)) }
                }
                visibility = if (printHand.isOptionOff()) View.VISIBLE else View.GONE
            }

            findViewById<View>(R.id.premium_mode_supported_platforms_link)?.apply {
                setOnClickListener {
                    val url = getString(R.string.premium_mode_supported_platforms_link)
                    run { openCustomTab(this@PurchaseActivity, Uri.parse(url)) }
                }
                visibility = if (printHand.isOptionOff()) View.VISIBLE else View.GONE
            }

            findViewById<View>(R.id.purchase_not_working_support_link)?.apply {
                setOnClickListener {
                    val url = getString(R.string.purchase_not_working_support_link)
                    run { openCustomTab(this@PurchaseActivity, Uri.parse(url)) }
                }
                visibility = if (printHand.isOptionOff() && printHand.isOptionOff2()) View.VISIBLE else View.GONE
            }
        }
        successfulView.apply {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(R.id.successful_details).setOnClickListener {
                BenefitsDialog().show(supportFragmentManager, "benefits")
            }
        }
        codeInputLayout.apply {
            // The end icon fires the Done editor action, so both ways of submitting go through the
            // listener below.
            setEndIconOnClickListener {
                editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            // The second lambda parameter is the editor action id; only Done submits, and blank
            // text is ignored. Returning false leaves the event unconsumed, so the default
            // handling of the action still runs.
            editText?.setOnEditorActionListener { v, keyCode, _ ->
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    v.text.toString().takeIf {
                        it.isNotBlank()
                    }?.let(viewModel::activateCode)
                }
                false
            }
        }
        restoreErrorView.apply {
            BaseActivity.applyContentInsets(this)
            // Cancelling a failed restore moves to code entry, not back to the plan list.
            findViewById<View>(R.id.cancel).setOnClickListener {
                viewModel.stateLiveData.value = PurchaseState.activate_code
            }
            findViewById<View>(R.id.support).setOnClickListener {
                // Each support button passes a fixed text that names the flow that failed.
                BaseActivity.contactSupport(this@PurchaseActivity, "Failed to restore Premium Mode by app store")
            }
        }
        activateErrorView.apply {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(R.id.activate_error_support).setOnClickListener {
                BaseActivity.contactSupport(this@PurchaseActivity, "Failed to restore Premium Mode by activation code")
            }
        }
        billingErrorView.apply {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(R.id.billing_error_support).setOnClickListener {
                BaseActivity.contactSupport(this@PurchaseActivity, "Failed to purchase/subscribe to Premium Mode")
            }
        }
        extAppErrorView.apply {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(R.id.ext_app_error_retry).setOnClickListener {
                // Each retry reruns only the license check that failed; the resulting state
                // arrives through stateLiveData.
                viewModel.checkPremiumLicense()
            }
        }
        embeddedCodeErrorView.apply {
            BaseActivity.applyContentInsets(this)
            findViewById<View>(R.id.embedded_code_error_retry).setOnClickListener {
                viewModel.checkEmbeddedLicense()
            }
        }

        customErrorView.apply {
            BaseActivity.applyContentInsets(this)
        }
        // The callback is created enabled and is never disabled, so it handles every back press
        // and hands the cases it does not map to performDefaultBack.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Without a shared license code, back steps out of purchase and code states first
                if (sharedText == null) {
                    // Example: from failure_activate back returns to activate_code, a second back
                    // goes to success_freemium (the plan list), and a third back falls through to
                    // performDefaultBack.
                    when (viewModel.stateLiveData.value) {
                        PurchaseState.buying, PurchaseState.failure_buy, PurchaseState.restoring,
                        PurchaseState.failure_restore, PurchaseState.activate_code ->
                            viewModel.stateLiveData.value = PurchaseState.success_freemium
                        PurchaseState.activating, PurchaseState.failure_activate ->
                            viewModel.stateLiveData.value = PurchaseState.activate_code
                        else -> performDefaultBack(this)
                    }
                } else {
                    // With a shared license code the purchase and code-entry states are not
                    // stepped through, and back goes straight to the default handling.
                    performDefaultBack(this)
                }
            }
        })
        // Observers are registered last, after every listener above is set, so the values
        // delivered once the activity starts find fully wired views.
        viewModel.stateLiveData.observe(this, ::applyState)
        viewModel.variantsLiveData.observe(this, ::applyVariants)
        viewModel.messageLiveData.observe(this, ::applyMessage)
    }

    private fun applyState(state: Int?) {
        // Each panel is tied to one state, so at most one panel is visible; progressView instead
        // shows for any state in PurchaseViewModel.progressStates, and a state that matches no
        // panel hides them all.
        progressView.visibility = if (state in PurchaseViewModel.progressStates) View.VISIBLE else View.GONE
        inAppView.visibility = if (state == PurchaseState.success_freemium) View.VISIBLE else View.GONE
        restoreErrorView.visibility = if (state == PurchaseState.failure_restore) View.VISIBLE else View.GONE
        codeInputLayout.visibility = if (state == PurchaseState.activate_code) View.VISIBLE else View.GONE
        activateErrorView.visibility = if (state == PurchaseState.failure_activate) View.VISIBLE else View.GONE
        billingErrorView.visibility = if (state == PurchaseState.failure_buy) View.VISIBLE else View.GONE
        extAppErrorView.visibility = if (state == PurchaseState.failure_check_app_store) View.VISIBLE else View.GONE
        embeddedCodeErrorView.visibility = if (state == PurchaseState.failure_check_embedded_code) View.VISIBLE else View.GONE
        customErrorView.visibility = if (state == PurchaseState.failure_custom) View.VISIBLE else View.GONE
        successfulView.visibility = if (state == PurchaseState.success) View.VISIBLE else View.GONE
        when (state) {
            PurchaseState.failure_activate -> {
                // In returnMode a failed activation and a success each set a fixed result code and
                // close the screen, so the caller gets the outcome instead of the error or success
                // panel.
                if (returnMode) {
                    setResult(2989)
                    finish()
                }
            }

            PurchaseState.success -> if (returnMode) {
                setResult(2766)
                finish()
            }

            // Runs on every delivery of the initial state, including a re-delivery to a new
            // observer, and each time calls startPurchase again.
            PurchaseState.initial -> startPurchase()
        }
    }

    /**
     * first holds freemium plans and second premium plans. When both are empty the error view
     * shows and the list is hidden; tabs and their stroke show only when both are non-empty, so
     * with a single kind of plan the list shows without tabs.
     */
    private fun applyVariants(variants: Pair<List<BillingVariant>, List<BillingVariant>>) {
        inAppErrorView.visibility =
            if (variants.first.isEmpty() && variants.second.isEmpty()) View.VISIBLE else View.GONE
        inAppTabsView.visibility =
            if (variants.first.isNotEmpty() && variants.second.isNotEmpty()) View.VISIBLE else View.GONE
        inAppTabsBottomStrokeView.visibility =
            if (variants.first.isNotEmpty() && variants.second.isNotEmpty()) View.VISIBLE else View.GONE
        inAppPurchaseVariantsView.visibility =
            if (variants.first.isEmpty() && variants.second.isEmpty()) View.GONE else View.VISIBLE
        // Both backing lists are replaced before a tab is chosen, because selecting a tab copies
        // from them.
        freemiumVariants.apply {
            clear()
            addAll(variants.first)
        }
        premiumVariants.apply {
            clear()
            addAll(variants.second)
        }
        inAppTabsView.apply {
            // Any freemium plan selects tab 0; only premium plans select tab 1; both empty passes
            // getTabAt(-1), which is null. Example: 0 freemium and 2 premium plans select tab 1,
            // and the listener copies those 2 into selectedVariants.
            selectTab(
                getTabAt(
                    when {
                        freemiumVariants.isEmpty() -> if (premiumVariants.isEmpty()) -1 else 1
                        else -> 0
                    }
                )
            )
        }
    }

    private fun applyMessage(message: String?) {
        // A null or empty message falls back to R.string.temprorary_unavailable.
        messageView.text = message?.takeIf { it.isNotEmpty() } ?: getString(R.string.temprorary_unavailable)
    }

    private fun startPurchase() {
        // sharedText is null unless the activity was opened with a matching shared license code.
        viewModel.startPurchase(this, source, sharedText)
    }

    /**
     * A bottom sheet with a two-column grid: each platform row spans both columns and is followed
     * by two one-column cells, either dividers or note markers, and the footnote texts are listed
     * at the end.
     */
    class BenefitsDialog :
        BottomSheetDialogFragment(R.layout.fragment_benefits) {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<Toolbar>(R.id.tool_bar).let {
                it.setNavigationOnClickListener { dismiss() }
            }
            val recyclerView = view.findViewById<RecyclerView>(R.id.list)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager =
                GridLayoutManager(requireContext(), 2).apply {
                    spanSizeLookup = VariantSpanSizeLookup(recyclerView)
                }
            recyclerView.adapter = object : RecyclerView.Adapter<ItemHolder>() {
                // Built once in init from the printHand flags, so it reflects their values at the
                // time the dialog view is created.
                private val rows: List<Item>

                init {
                    val items = mutableListOf<Item>()
                    val printHand = (requireContext().applicationContext as App).printHand
                    val usbPrinters = getString(R.string.usb_printers)
                    val wifiPrinters = getString(R.string.wifi_printing)
                    val premiumPrinters = getString(R.string.s_premium_printers)
                    // mutableSetOf keeps insertion order, so a text's position in this set gives
                    // its footnote number.
                    val scannedMap = mutableSetOf<String>()
                    // Registers a footnote text and returns its 1-based number
                    fun note(kind: String): Int {
                        // Adding a text that is already present changes nothing, so repeated texts
                        // share one number: if USB is enabled, usbPrinters gets 1 and every later
                        // call with it returns 1, then wifiPrinters gets the next free number.
                        scannedMap.add(kind)
                        return scannedMap.indexOf(kind) + 1
                    }
                    // A platform with two divider cells carries no footnote.
                    if (printHand.isPrintToFileEnabled()) {
                        items.apply {
                            add(Item(R.layout.list_item_platform, getString(R.string.print_to_file), null))
                            add(Item(R.layout.list_item_platform_divider))
                            add(Item(R.layout.list_item_platform_divider))
                        }
                    }

                    if (printHand.isUsbPrintingEnabled()) {
                        items.apply {
                            add(Item(R.layout.list_item_platform, getString(R.string.usb_printing), null))
                            add(Item(R.layout.list_item_platform_divider))
                            add(
                                Item(
                                    R.layout.list_item_platform_note, null, note(usbPrinters)
                                )
                            )
                        }
                    }
                    if (printHand.isBluetoothPrintingEnabled()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform, getString(R.string.bluetooth_printing), null
                                )
                            )
                            add(Item(R.layout.list_item_platform_divider))
                            add(
                                Item(
                                    R.layout.list_item_platform_note, null, note(usbPrinters)
                                )
                            )
                        }
                    }
                    if (printHand.isNetworkPrintingEnabled()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform, getString(R.string.network_printing), null
                                )
                            )
                            add(Item(R.layout.list_item_platform_divider))
                            add(
                                Item(
                                    R.layout.list_item_platform_note, null, note(usbPrinters)
                                )
                            )
                        }
                    }
                    if (printHand.isJ0Disabled()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform, getString(R.string.j0_printing), null
                                )
                            )
                            add(Item(R.layout.list_item_platform_divider))
                            add(Item(R.layout.list_item_platform_divider))
                        }
                    }
                    if (printHand.isWindowsSharedEnabled()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform,
                                    getString(R.string.windows_shared_printers),
                                    null
                                )
                            )
                            add(Item(R.layout.list_item_platform_divider))
                            add(
                                Item(
                                    R.layout.list_item_platform_note, null, note(usbPrinters)
                                )
                            )
                        }
                    }
                    if (printHand.isWifiDirectPrintingEnabled()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform,
                                    getString(R.string.wifi_direct_printing),
                                    null
                                )
                            )
                            add(Item(R.layout.list_item_platform_divider))
                            add(
                                Item(
                                    R.layout.list_item_platform_note, null, note(usbPrinters)
                                )
                            )
                        }
                    }
                    // This entry uses two inverse-layout note cells with the same number instead
                    // of a divider and a note.
                    if (printHand.isRemotePrintingUnavailable()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform,
                                    getString(R.string.remote_printing_for_j_series_printers),
                                    null
                                )
                            )
                            add(
                                Item(
                                    R.layout.list_item_platform_note_inverse,
                                    null,
                                    note(wifiPrinters)
                                )
                            )
                            add(
                                Item(
                                    R.layout.list_item_platform_note_inverse,
                                    null,
                                    note(wifiPrinters)
                                )
                            )
                        }
                    }
                    if (printHand.isScanUnavailable()) {
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform,
                                    getString(R.string.j_series_scan),
                                    null
                                )
                            )
                            add(Item(R.layout.list_item_platform_divider))
                            add(
                                Item(
                                    R.layout.list_item_platform_note, null, note(premiumPrinters)
                                )
                            )
                        }
                    }
                    // The notes header is added only when at least one platform registered a
                    // footnote.
                    if (scannedMap.isNotEmpty()) {
                        items.apply {
                            add(Item(R.layout.list_item_platform_notes))
                        }
                    }
                    // Each footnote row keeps the text as its title and its number as
                    // footnoteIndex, so it shows the same marker as the note cells that point to
                    // it.
                    scannedMap.forEachIndexed { index, note ->
                        items.apply {
                            add(
                                Item(
                                    R.layout.list_item_platform_footnote, note, index + 1
                                )
                            )
                        }
                    }
                    rows = items
                }

                override fun onCreateViewHolder(
                    parent: ViewGroup, viewType: Int
                ): ItemHolder {
                    // The view type is the layout resource id returned by getItemViewType, so the
                    // holder inflates it directly.
                    return ItemHolder(
                        parent, viewType
                    )
                }

                override fun getItemCount(): Int {
                    return rows.size
                }

                override fun getItemViewType(position: Int): Int {
                    return rows[position].layout
                }

                override fun onBindViewHolder(
                    holder: ItemHolder, position: Int
                ) {
                    val item = rows[position]
                    // platformView gets the title, or the marker when there is no title; noteView
                    // gets the marker and footnoteView the title; views the inflated layout lacks
                    // are null and are skipped.
                    holder.platformView?.text = item.title ?: item.footnote ?: ""
                    holder.noteView?.text = item.footnote ?: ""
                    holder.footnoteView?.text = item.title ?: ""
                }
            }
            (dialog as BottomSheetDialog).apply {
                behavior.apply {
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                    isFitToContents = false
                }

                findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)?.apply {
                    // Lazy, so the margins are read on the first inset pass before the listener
                    // overwrites them; later passes add insets to these first values instead of
                    // adding on top of earlier results.
                    val marginLeft by lazy { (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0 }
                    val marginRight by lazy { (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0 }
                    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                        val insetsSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        val insetsDisplayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                        // Example: a left system bar inset of 0, a left cutout inset of 80 and a
                        // first left margin of 16 give a leftMargin of 96.
                        val insetLeft = maxOf(insetsSystemBars.left, insetsDisplayCutout.left) + marginLeft
                        val insetBottom = maxOf(insetsSystemBars.bottom, insetsDisplayCutout.bottom)
                        val insetRight =
                            insetsSystemBars.right.coerceAtLeast(insetsDisplayCutout.right) + marginRight
                        layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                            leftMargin = insetLeft
                            rightMargin = insetRight
                        }

                        behavior.apply {
                            // The bottom inset both offsets the expanded sheet and pads its
                            // bottom, so the last rows stay above the system bars.
                            expandedOffset = insetBottom
                        }
                        setPadding(paddingLeft, paddingTop, paddingRight, insetBottom)
                        // Returned unconsumed so child views can still apply the same insets.
                        insets
                    }
                }
            }
        }

        /**
         * footnoteIndex is not stored; only 1 to 3 map to a marker character, and any other number
         * or null gives a null footnote, so a fourth distinct note text would show no marker.
         */
        class Item(
            val layout: Int, val title: String? = null, footnoteIndex: Int? = null
        ) {
            val footnote: String? = when (footnoteIndex) {
                1 -> "\u00B9"
                2 -> "\u00b2"
                3 -> "\u00b3"
                else -> null
            }
        }

        class ItemHolder(
            parent: ViewGroup, itemLayout: Int
        ) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        ) {
            /**
             * Lookups are nullable because one holder class serves every row layout, and each
             * layout contains only some of these ids.
             */
            val platformView: TextView? = itemView.findViewById(R.id.platform)
            val noteView: TextView? = itemView.findViewById(R.id.note)
            val footnoteView: TextView? = itemView.findViewById(R.id.footnote)
        }

        class VariantSpanSizeLookup(private val view: RecyclerView) : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter's view type, which is the layout id; the adapter must be set
                // before the grid asks for span sizes, as the !! requires.
                return when (view.adapter!!.getItemViewType(position)) {
                    R.layout.list_item_platform, R.layout.list_item_platform_footnote -> 2
                    else -> 1
                }
            }
        }
    }

    class PlanViewHolder(
        activity: PurchaseActivity, parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(activity).inflate(R.layout.list_item_subscription, parent, false)
    ) {
        /**
         * Nullable because the lookups are not checked; onBindViewHolder skips any view the plan
         * layout lacks.
         */
        val titleView: TextView? = itemView.findViewById(R.id.plan)
        val descriptionView: TextView? = itemView.findViewById(R.id.description)
        val priceView: TextView? = itemView.findViewById(R.id.price)

        init {
            // A click buys the plan at the holder's current adapter position in selectedVariants,
            // passing the activity and its source tag to the view model.
            itemView.setOnClickListener {
                activity.viewModel.purchaseVariant(activity, activity.source, activity.selectedVariants[bindingAdapterPosition])
            }
        }
    }

    /**
     * Created on first access through a factory that supplies the application and its
     * renderSession; ViewModelProvider returns the same instance for this activity across
     * configuration changes, so the state survives recreation. It is public so PlanViewHolder can
     * reach it.
     */
    val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory {
            initializer { PurchaseViewModel(application, (application as App).renderSession) }
        })[PurchaseViewModel::class.java]
    }
    /**
     * Filled only by applyVariants; the tab listener copies one of these two lists into
     * selectedVariants, which the plan adapter and the click handler then read.
     */
    private val freemiumVariants = mutableListOf<BillingVariant>()
    private val premiumVariants = mutableListOf<BillingVariant>()
    private val selectedVariants = mutableListOf<BillingVariant>()
}
