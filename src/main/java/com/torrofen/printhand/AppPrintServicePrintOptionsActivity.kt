/*
 * Builds the print-options screen for one print job, read from the intent's print job extra, as a
 * grid of banners, option sections and an optional empty placeholder row. onCreate fills the
 * shared `items` list from the render session's premium state, the driver install state, any
 * stored save target, the printer's capability pairs and the session's network connections; the
 * span lookup, the outer adapter and every holder read that same list by position. A choice picked
 * in a section's nested list is written into the item and into the per-job option list held by
 * AppPrintService, or passed to the print session as its connection. Driver downloads report
 * through a ViewModel LiveData that the activity observes, either to update the driver banner in
 * place or to remove it. Only one section is expanded at a time, tracked by `selectedItem`.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.print.PrintJobInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import options.AttributeSet2.Attribute
import options.ColorModeList
import options.DocumentTypeList
import options.DuplexCapabilities
import options.MediaCapabilities
import options.ResolutionOption
import com.torrofen.printhand.ui.ActivityPreviewTest
import print.session.PrintSession
import connection.Connection
import app.util2.PrinterLabelsKt.getOptionLabel
import app.util2.PrinterLabelsKt.getOptionTitle

class AppPrintServicePrintOptionsActivity : BaseActivity() {

    /**
     * Banner values go into `items` as themselves, and onCreate adds each kind at most once, so
     * `indexOf` in removeOption and in the driver observer finds that one entry.
     */
    private enum class Banner { PREMIUM, DRIVER, FILE }
    /**
     * Paired with a progress Int in the ViewModel. PROCESSING shows progress and disables the
     * primary button. ERROR shows the error text. OK makes the observer drop the DRIVER banner.
     */
    enum class DriverState { IDLE, PROCESSING, OK, ERROR }

    private val recyclerView: RecyclerView by lazy {
        findViewById(R.id.list)
    }

    /**
     * Holds Banner, ValueOption, TransportOption or null for the placeholder row. Any other type
     * makes getSpanSize, getItemViewType and onCreateViewHolder throw IllegalArgumentException.
     */
    private val items = mutableListOf<Any?>()
    /**
     * The section currently expanded, or null when none is. Option classes do not override equals,
     * so a match here means the same instance.
     */
    private var selectedItem: Any? = null

    /**
     * Removes only the first match and reports that single removal, so rows after it move up by
     * one. Nothing happens when the banner is absent, so calling this again for a banner that is
     * already gone changes nothing.
     */
    private fun removeOption(type: Banner) {
        val index = items.indexOf(type)
        if (index >= 0) {
            items.removeAt(index)
            recyclerView.adapter?.notifyItemRemoved(index)
        }
    }

    /**
     * Because it is scoped to this activity through ViewModelProvider, driverState outlives a
     * configuration change while a download keeps posting to it.
     */
    private val viewModel: PrintOptionsViewModel by lazy {
        ViewModelProvider(this)[PrintOptionsViewModel::class.java]
    }

    /**
     * Must be registered while the activity is being constructed, before it starts. A null uri, as
     * on cancel, leaves the FILE banner in place. Otherwise persistable write access is kept and
     * the uri is stored under the job id, which is the check onCreate uses to decide whether to
     * show the FILE banner.
     */
    private val fileLauncher: ActivityResultLauncher<App.CreateDocumentContract.DocumentRequest> =
        registerForActivityResult(App.CreateDocumentContract()) { uri ->
            if (uri != null) {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                AppPrintService.jobSettings[printJobInfo?.id!!] = uri
                removeOption(Banner.FILE)
            }
        }

    /**
     * Each pair is (allowed values, default value) for the job's printer. The list is empty when
     * AppPrintService holds nothing for that printer id.
     */
    private val printerOptions: List<Pair<List<Attribute>, Attribute>>
        by lazy { AppPrintService.printerCapabilities[printJobInfo!!.printerId] ?: emptyList() }

    /**
     * `getOrPut` returns the list instance kept in AppPrintService.jobOptions, creating it empty
     * on first use. Choices added or removed here therefore change the stored list directly, with
     * no separate write-back.
     */
    private val jobOptions: MutableList<Attribute>
        by lazy {
            AppPrintService.jobOptions.getOrPut(printJobInfo!!.id!!) { mutableListOf() }
        }

    /**
     * Matches the session whose serial number equals the printer id's local id. When none matches
     * the value is null, and onCreate then shows no FILE banner and no TransportOption.
     */
    private val printSession: PrintSession? by lazy {
        app.printService.printers.filterIsInstance<PrintSession>().find { it.serialNumber == printJobInfo!!.printerId!!.localId }
    }

    /**
     * `as?` gives null when the extra is missing or of another type. Later `!!` uses then throw.
     */
    private val printJobInfo: PrintJobInfo? by lazy {
        intent.getParcelableExtra<Parcelable>("android.intent.extra.print.PRINT_JOB_INFO") as? PrintJobInfo
    }

    private val app: App by lazy { application as App }

    /**
     * Only a true report acts, removing the premium banner. A false report does nothing.
     */
    private val renderListener: (Boolean) -> Unit = { premium ->
        if (premium) removeOption(Banner.PREMIUM)
    }

    class PrintOptionsViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Starts as IDLE with progress 0. The adapter also uses that pair when the value is null.
         */
        val driverState = MutableLiveData(DriverState.IDLE to 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_print_options)

        setToolbar(findViewById<Toolbar>(R.id.toolbar))

        BaseActivity.applyAppBarInsets(findViewById(R.id.appBarLayout))
        BaseActivity.applyContentInsets(recyclerView)

        // The column count comes from a resource. The span lookup decides how many columns each
        // row entry takes.
        val layoutManager =
            GridLayoutManager(this, recyclerView.resources.getInteger(R.integer.grid_span_count))
                .apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return when (val item = items[position]) {
                                is Banner -> {
                                    // A banner takes one column unless it sits at the start of a
                                    // row and the next item is not a banner, in which case it
                                    // fills the row. Example with 2 columns and items FILE,
                                    // DRIVER, PREMIUM, option: position 0 is followed by a banner,
                                    // so it gets 1. Position 1 is not at a row start, so it gets
                                    // 1. Position 2 is followed by an option, so it gets 2.
                                    if (position % this@apply.spanCount != 0
                                        || items.getOrNull(position + 1) is Banner
                                    ) {
                                        1
                                    } else {
                                        this@apply.spanCount
                                    }
                                }

                                is ValueOption, is TransportOption -> {
                                    1
                                }

                                // The placeholder fills a whole row, so the transport option after
                                // it starts on a fresh row.
                                null -> {
                                    this@apply.spanCount
                                }

                                else -> {
                                    throw IllegalArgumentException()
                                }
                            }
                        }
                    }
                }

        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return items.size
            }

            // The view type is the layout resource id, which onCreateViewHolder maps back to the
            // holder that inflates that layout.
            override fun getItemViewType(position: Int): Int {
                return when (val item = items[position]) {
                    is Banner -> {
                        R.layout.item_print_banner
                    }

                    is ValueOption, is TransportOption -> {
                        R.layout.item_print_section
                    }

                    null -> {
                        R.layout.item_print_placeholder
                    }

                    else -> {
                        throw IllegalArgumentException()
                    }
                }
            }

            // Sections copy their item's current value and allowed values into the holder, then
            // rebind the nested list. They open only when the item is `selectedItem`.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                when (val item = items[position]) {
                    is ValueOption, is TransportOption -> {
                        (holder as? SectionViewHolder)?.run {
                            if (item is ValueOption) {
                                titleView.text = getOptionTitle(item.value, holder.itemView.context)
                                valueView.text = getOptionLabel(item.value, holder.itemView.context)
                                selected = item.value
                                choices.run {
                                    clear()
                                    addAll(item.allowedValues)
                                }
                            } else if (item is TransportOption) {
                                titleView.text = getString(R.string.connection_options)
                                valueView.text = item.value.name
                                selected = item.value
                                choices.run {
                                    clear()
                                    addAll(item.allowedValues)
                                }
                            }
                            choicesView.adapter?.notifyDataSetChanged()
                            // This is reference equality, because the option classes have no
                            // equals.
                            val expanded = item == selectedItem
                            indicatorView.setImageResource(
                                if (expanded) {
                                    R.drawable.ic_expand_less
                                } else {
                                    R.drawable.ic_expand_more
                                }
                            )
                            choicesView.visibility = if (expanded) {
                                View.VISIBLE
                            } else View.GONE
                        }
                    }

                    is Banner -> {
                        (holder as? BannerViewHolder)?.run {
                            when (item) {
                                Banner.PREMIUM -> {
                                    titleView.text = getString(R.string.product_premium)
                                    summaryView.text = getString(R.string.premium_feature)
                                    primaryButton.text = getString(R.string.upgrade_now)
                                    secondaryButton.run {
                                        text = getString(R.string.show_preview)
                                        visibility = View.VISIBLE
                                    }
                                    bindState(DriverState.IDLE, 0)
                                }

                                Banner.DRIVER -> {
                                    titleView.text = getString(R.string.driver_required)
                                    summaryView.text = getString(R.string.driver_download_prompt)
                                    primaryButton.text = getString(R.string.file_download)
                                    secondaryButton.run {
                                        text = null
                                        visibility = View.GONE
                                    }
                                    // The DRIVER banner reads the live state, so a row rebound
                                    // during a download still shows its progress. The other
                                    // banners always bind as IDLE.
                                    val (state, progress) =
                                        viewModel.driverState.value ?: (DriverState.IDLE to 0)
                                    bindState(state, progress)
                                }

                                Banner.FILE -> {
                                    titleView.text = getString(R.string.save_file_required)
                                    summaryView.text = getString(R.string.save_file_prompt)
                                    primaryButton.text = getString(R.string.file_save_as)
                                    secondaryButton.run {
                                        text = null
                                        visibility = View.GONE
                                    }
                                    bindState(DriverState.IDLE, 0)
                                }
                            }
                        }
                    }

                    // The placeholder row has nothing to bind.
                    null -> {}
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    R.layout.item_print_section -> {
                        SectionViewHolder(parent)
                    }

                    R.layout.item_print_banner -> {
                        BannerViewHolder(parent)
                    }

                    R.layout.item_print_placeholder -> {
                        PlaceholderViewHolder(parent)
                    }

                    else -> {
                        throw IllegalArgumentException()
                    }
                }
            }
        }

        // Registered here and removed in onDestroy.
        app.renderSession.addListener(renderListener)

        // These printer types never show the premium banner
        if (!app.renderSession.isPremium()
            && printSession?.connectionType !in arrayOf(11, 5, 8)
        ) {
            // Each banner is inserted at index 0, so when all three apply the final order is FILE,
            // DRIVER, PREMIUM, the reverse of insertion.
            items.add(0, Banner.PREMIUM)
        }

        val driver = app.resolveDriverName(printSession?.printerInfo)
        // The banner appears only when a driver name resolves and that driver is neither up to
        // date nor installed.
        if (driver != null && !app.fileManager.isUpToDate(driver)
            && !app.fileManager.isInstalled(driver)
        ) {
            items.add(0, Banner.DRIVER)
        }

        // Type 11 writes to a file, which needs a target chosen first
        if (printSession?.connectionType == 11
            && AppPrintService.jobSettings[printJobInfo?.id] == null
        ) {
            // A stored uri for this job, set by fileLauncher, means a target has already been
            // chosen.
            items.add(0, Banner.FILE)
        }

        // Paper size, resolution and colour mode are never listed, and duplex is listed only below
        // API 23. Each remaining pair becomes a ValueOption that starts from a stored job option
        // of exactly the same class as the default, or from the default when none is stored.
        items.addAll(printerOptions
            .filter { it.second !is MediaCapabilities.PaperSize
                    && it.second !is ResolutionOption.Resolution
                    && it.second !is ColorModeList.ColorMode
                    && (it.second !is DuplexCapabilities.DuplexOption
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            }
            .map { (allowedValues, defaultValue) ->
                ValueOption(
                    value = jobOptions
                        .find { it.javaClass == defaultValue::class.java }
                            ?: defaultValue,
                    allowedValues
                )
            })

        // The placeholder closes the row after the value options, so a transport option that
        // follows starts a new row.
        if (items.lastOrNull() is ValueOption) {
            items.add(null)
        }

        printSession?.run {
            // Only network sessions with a current connection get a TransportOption. Its choices
            // are the session's connections that are Connection instances.
            if (isNetwork) {
                connection?.run {
                    items.add(TransportOption(this, connections.filterIsInstance<Connection>()))
                }
            }
        }

        // When no transport option followed, the trailing placeholder is removed. The isNotEmpty
        // check matters because lastOrNull is also null on an empty list, where
        // removeAt(lastIndex) would be removeAt(-1) and throw.
        if (items.isNotEmpty() && items.lastOrNull() == null) {
            items.removeAt(items.lastIndex)
        }

        // A single full refresh follows, since the list was built without per-item notifications.
        recyclerView.adapter?.notifyDataSetChanged()

        // On OK the banner is removed, so the lookup below finds nothing. For other states the
        // banner is updated in place, but only if its holder is attached. Holders that are off
        // screen pick up the state in onBindViewHolder.
        viewModel.driverState.observe(this) { (state, progress) ->
            if (state == DriverState.OK) {
                removeOption(Banner.DRIVER)
            }
            val index = items.indexOf(Banner.DRIVER)
            if (index >= 0) {
                (recyclerView.findViewHolderForAdapterPosition(index) as? BannerViewHolder)
                    ?.bindState(state, progress)
            }
        }
    }

    override fun onDestroy() {
        // The listener is removed before super so the render session no longer calls back into
        // this finished activity.
        app.renderSession.removeListener(renderListener)
        super.onDestroy()
    }

    /**
     * `value` changes when the user picks a choice and is what the section shows after its next
     * rebind.
     */
    private class ValueOption(var value: Attribute, val allowedValues: List<Attribute>)

    private class TransportOption(var value: Connection, val allowedValues: List<Connection>)

    /**
     * This holder has no behaviour. It only takes up the full-width row given by the span lookup.
     */
    private class PlaceholderViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_print_placeholder, parent, false)
    )

    /**
     * An inner class, so click handlers can reach `items`, viewModel, app and printSession.
     */
    private inner class BannerViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_print_banner, parent, false)
    ) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val summaryView: TextView = itemView.findViewById(R.id.summary)
        private val progressView: TextView = itemView.findViewById(R.id.progress)
        private val errorView: TextView = itemView.findViewById(R.id.error)
        val primaryButton: Button = itemView.findViewById(R.id.primaryAction)
        val secondaryButton: Button = itemView.findViewById(R.id.secondaryAction)

        init {
            primaryButton.setOnClickListener {
                // A holder that is being removed, or is not yet laid out, reports NO_POSITION.
                // Clicks on it are ignored rather than indexing `items` with -1.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The cast holds because this holder is only created for banner positions.
                when (items[bindingAdapterPosition] as Banner) {
                    Banner.PREMIUM -> {
                        PurchaseActivity.startFrom(this@AppPrintServicePrintOptionsActivity,
                            "print_service")
                    }
                    Banner.DRIVER -> {
                        app.resolveDriverName(printSession?.printerInfo)?.let { driverName ->
                            viewModel.driverState.value = DriverState.PROCESSING to 0
                            // A callback with non-null progress reports PROCESSING with that
                            // progress. A non-null success reports OK or ERROR with progress 0.
                            // When several posts arrive before the main thread runs, LiveData
                            // keeps only the last one.
                            app.fileManager.load(driverName) { progress, success ->
                                if (progress != null) {
                                    viewModel.driverState.postValue(DriverState.PROCESSING to progress)
                                }
                                if (success != null) {
                                    viewModel.driverState.postValue(
                                        (if (success) DriverState.OK else DriverState.ERROR) to 0)
                                }
                            }
                        }
                    }
                    // The document type comes from the job's chosen option, or else from the
                    // printer's default. A name of "pdf" requests a PDF target and "archive" a
                    // ZIP. Any other name, or null (which `let` still receives), launches nothing.
                    Banner.FILE -> {
                        (jobOptions.find { it is DocumentTypeList.DocumentTypeOption }
                            ?: printerOptions.find { it.second is DocumentTypeList.DocumentTypeOption }?.second)
                            ?.name.let { documentType ->
                                when(documentType) {
                                    "pdf" -> {
                                        fileLauncher.launch(
                                            App.CreateDocumentContract.DocumentRequest(printJobInfo!!.label,
                                                App.CreateDocumentContract.DocumentFormat.PDF)
                                        )
                                    }
                                    "archive" -> {
                                        fileLauncher.launch(
                                            App.CreateDocumentContract.DocumentRequest(printJobInfo!!.label,
                                                App.CreateDocumentContract.DocumentFormat.ZIP)
                                        )
                                    }
                                }
                            }
                    }
                }
            }
            // Only PREMIUM has a secondary action, since the other banners hide this button when
            // bound.
            secondaryButton.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                when (items[bindingAdapterPosition] as Banner) {
                    Banner.PREMIUM -> {
                        ActivityPreviewTest.start(
                            this@AppPrintServicePrintOptionsActivity,
                            "print_service",
                            printSession
                        )
                    }
                    else -> {}
                }
            }
        }

        /**
         * The progress text is always filled in but shown only during PROCESSING, and the error
         * only for ERROR. Disabling the primary button while processing stops a second load from
         * starting.
         */
        fun bindState(state: DriverState, progress: Int) {
            progressView.run {
                text = getString(R.string.preview_processing, progress)
                visibility = if (state == DriverState.PROCESSING) {
                    View.VISIBLE
                } else View.GONE
            }
            errorView.run {
                text = getString(R.string.driver_download_error)
                visibility = if (state == DriverState.ERROR) {
                    View.VISIBLE
                } else View.GONE
            }
            primaryButton.run {
                isEnabled = state != DriverState.PROCESSING
            }
        }
    }

    private inner class SectionViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_print_section, parent, false)
    ) {
        private val headerView: View = itemView.findViewById(R.id.header)
        val titleView: TextView = itemView.findViewById(R.id.option_title)
        val valueView: TextView = itemView.findViewById(R.id.value)
        val indicatorView: ImageView = itemView.findViewById(R.id.indicator)
        val choicesView: RecyclerView = itemView.findViewById(R.id.list)
        /**
         * A per-holder copy of the allowed values, refilled on every bind before the nested
         * adapter is refreshed.
         */
        val choices = mutableListOf<Any?>()
        /**
         * The item's current value. Each choice row is checked when it is equal to this.
         */
        var selected: Any? = null
        /**
         * The same list instance as `items`, so removals made by removeOption are visible here.
         */
        val allItems = items
        /**
         * Captured when the holder is built. Holders are created only by the outer adapter, which
         * is set before any of them exist.
         */
        private val parentAdapter = recyclerView.adapter

        init {
            // Tapping the open section just collapses it. Tapping another section collapses the
            // open one first and then selects this one. The order matters because refresh clears
            // `selectedItem`.
            headerView.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if (allItems[bindingAdapterPosition] == selectedItem) {
                    refresh()
                } else {
                    refresh()
                    selectedItem = allItems[bindingAdapterPosition]
                    parentAdapter?.notifyItemChanged(bindingAdapterPosition)
                }
            }
            choicesView.run {
                layoutManager = LinearLayoutManager(itemView.context)
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun getItemCount(): Int {
                        return choices.size
                    }

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        choices[position].let { choice ->
                            (holder as? ChoiceViewHolder)?.run {
                                radioButton.isChecked = choice == selected
                                // Attributes use the shared label lookup and connections their
                                // name. Any other value shows an empty label.
                                labelView.text = when (choice) {
                                    is Attribute -> getOptionLabel(choice, this@SectionViewHolder.itemView.context)
                                    is Connection -> choice.name
                                    else -> ""
                                }
                            }
                        }
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                        return ChoiceViewHolder(parent)
                    }

                    inner class ChoiceViewHolder(parent: ViewGroup)
                        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_print_choice, parent, false))
                    {
                        val radioButton: RadioButton = itemView.findViewById(R.id.radioButton)
                        val labelView: TextView = itemView.findViewById(R.id.label)

                        init {
                            itemView.setOnClickListener {
                                // Both positions are checked because either this row or its
                                // section can be detached while the click is pending.
                                if (bindingAdapterPosition == RecyclerView.NO_POSITION || this@SectionViewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                                choices[bindingAdapterPosition].let { choice ->
                                    if (choice != selected) {
                                        // A new connection is stored on the item and sent to the
                                        // session. A new attribute replaces any stored job option
                                        // of the same class in the shared list. Example: with a
                                        // stored "pdf" document type, picking "archive" removes
                                        // the pdf entry and adds archive, and the FILE banner then
                                        // reads that value.
                                        when (val item = allItems[this@SectionViewHolder.bindingAdapterPosition]) {
                                            is TransportOption -> {
                                                if (choice is Connection) {
                                                    item.value = choice
                                                    printSession?.selectConnection(choice)
                                                }
                                            }
                                            is ValueOption -> {
                                                if (choice is Attribute) {
                                                    item.value = choice
                                                    jobOptions.run {
                                                        removeAll { isSameAttributeType(choice, it) }
                                                        add(choice)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // This runs even when the current choice is tapped again, so any
                                // tap collapses the section and rebinds it with the item's value.
                                refresh()
                            }
                        }

                        private fun isSameAttributeType(choice: Attribute,
                            item: Attribute): Boolean
                        {
                            // The classes must match exactly, so a subclass counts as a different
                            // attribute type.
                            return item.javaClass == choice.javaClass
                        }
                    }
                }
            }
        }

        /**
         * Collapses whichever section is open, from any holder, and rebinds it and its neighbours.
         * When nothing is open, the lookup uses null.
         */
        fun refresh() {
            var index = allItems.indexOf(selectedItem)
            if (index >= 0) {
                selectedItem = null
                parentAdapter?.notifyItemChanged(index)

                // Adjacent items with the same span index are rebound too
                val span = spanIndexOf(index)

                // Example: in a one-column grid every span index is 0, so both neighbours are
                // rebound. In two columns with options side by side, each neighbour sits in the
                // other column, has a different span index and is not rebound.
                if (index - 1 >= 0 && spanIndexOf(index - 1) == span) {
                    parentAdapter?.notifyItemChanged(index - 1)
                }
                if (index + 1 < allItems.size && spanIndexOf(index + 1) == span) {
                    parentAdapter?.notifyItemChanged(index + 1)
                }
            }
        }

        fun spanIndexOf(position: Int): Int {
            (recyclerView.layoutManager as GridLayoutManager).run {
                return spanSizeLookup.getSpanIndex(position, spanCount)
            }
        }
    }
}
