/*
 * Shows a settings screen as a stack of fragments in one container, with a category list at the
 * root; tapping a category calls showFragment, which replaces the container and pushes a
 * back-stack entry. The activity reads a boolean flag from its own manifest meta-data and passes
 * it to each fragment it creates as the "is_system_print_service" argument, where it removes rows
 * from the lists. The fragments build their row lists lazily from the App object's capability and
 * preference holders and show them in a RecyclerView on a GridLayoutManager. Tapping a row toggles
 * or edits a preference, or opens a screen, and then rebinds that row with notifyItemChanged. The
 * toolbar title is set by showFragment, reset when the back stack empties, and saved across
 * recreation.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.ui.ActivityPrinter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.hammermill.premium.R.drawable as DrawableRes
import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.integer as IntegerRes
import com.hammermill.premium.R.layout as LayoutIds
import com.hammermill.premium.R.menu as MenuRes
import com.hammermill.premium.R.string as StringRes
import app.assetdownload.LibraryManager
import app.premium.PremiumManager
import app.menu.MenuFragment
import app.printing.PrintPreferences
import app.printing.PrinterManager
import print.session.PrintSession
import app.util2.PrinterLabelsKt
import util.openCustomTab
import java.util.Locale

class SettingsActivity : BaseActivity() {

    /**
     * Read from this activity's own manifest entry, so it is false when the entry has no meta-data
     * bundle or lacks the key. Being lazy, it is evaluated at most once per activity instance, on
     * first use in onCreate or showFragment.
     */
    private val isSystemPrintService by lazy {
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
            ?.getBoolean("com.torrofen.printhand.printservice")
            ?: false
    }

    /**
     * Runs on every back-stack change but only acts at depth 0, where the root categories list is
     * showing. At any deeper level the title stays as showFragment set it.
     */
    private fun updateTitle() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            setTitle(StringRes.settings)
        }
    }

    /**
     * The class form of replace lets the FragmentManager create the fragment and attach the
     * bundle, so the fragment can read the flag through requireArguments. addToBackStack lets Up
     * and Back return to the previous screen. commit is asynchronous, but the title is set at
     * once, so it changes before the new fragment appears.
     */
    fun showFragment(fragmentClass: Class<out Fragment>, titleId: Int) {
        supportFragmentManager
            .beginTransaction()
            .replace(
                IdRes.fragment_container,
                fragmentClass,
                bundleOf("is_system_print_service" to isSystemPrintService)
            )
            .addToBackStack(null)
            .commit()
        setTitle(titleId)
    }

    /**
     * popBackStackImmediate pops synchronously and returns false when the stack is empty. Only in
     * that case does the default Up handling run, so Up from a sub-screen returns to the
     * categories list instead of leaving the activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        return supportFragmentManager.popBackStackImmediate() || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_settings)
        val toolbar: Toolbar = findViewById(IdRes.toolbar)
        setSupportActionBar(toolbar)
        // Registered before the first transaction so that every later push or pop passes through
        // updateTitle.
        supportFragmentManager.addOnBackStackChangedListener { updateTitle() }

        // On a fresh start the root fragment is added without a back-stack entry, so popping can
        // never remove it. After recreation the FragmentManager restores the fragments and the
        // back stack itself, and adding the root again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = CategoriesFragment()
            fragment.arguments = bundleOf("is_system_print_service" to isSystemPrintService)
            supportFragmentManager
                .beginTransaction()
                .replace(IdRes.fragment_container, fragment)
                .commit()
        } else {
            // The title is not restored by the framework here, so it comes back from the value
            // onSaveInstanceState stored under "title".
            title = savedInstanceState.getCharSequence("title")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves whatever title is showing at this depth, so a recreated sub-screen keeps the title
        // showFragment gave it.
        outState.putCharSequence("title", title)
    }

    /**
     * Lists connection timeouts, the default paper, the renderer choice and a page-striping
     * switch, grouped under headers. Each value is read from PrintPreferences or AppPreferences at
     * bind time. Each edit is written back and then rebinds its row.
     */
    class PrintOptionsFragment : Fragment(LayoutIds.fragment_settings_print_options) {
        /**
         * Resolved through the application context on every access, so it works only while the
         * fragment is attached; a null context makes the cast throw.
         */
        private val printerSettings: PrintCapabilities
            get() = (context?.applicationContext as App).printHand

        private val printPreferences: PrintPreferences
            get() = (context?.applicationContext as App).printService.getPreferences()

        private val engineSettings: AppPreferences
            get() = (context?.applicationContext as App).engineSettings

        /**
         * Both creation paths in SettingsActivity supply this argument. requireArguments throws if
         * a fragment of this class is created without arguments.
         */
        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        // A 0 entry stands for a spacer row between groups
        private val printerTypes: List<Int> by lazy {
            // A spacer (0) is added before a group only when an earlier group was added, so the
            // list never begins with a spacer. For example, with Bluetooth printing off, network
            // printing on and no system print service, the list has 8 network rows, one 0, then
            // general, printer_source and force_page_striping: 12 entries. The list is built once,
            // on the adapter's first query, and later capability changes are not picked up.
            mutableListOf<Int>().apply {
                if (printerSettings.isBluetoothPrintingEnabled()) {
                    add(StringRes.bluetooth_printing)
                    if (!isSystemPrintService) {
                        add(StringRes.default_paper)
                    }
                    add(StringRes.wifi_init_timeout)
                    add(StringRes.bluetooth_timeout)
                    add(StringRes.ipp_timeout)
                    add(StringRes.lpd_timeout)
                    add(StringRes.bjnp_connect_timeout)
                    add(StringRes.raw_timeout)
                }
                if (printerSettings.isNetworkPrintingEnabled()) {
                    if (isNotEmpty()) add(0)
                    add(StringRes.network_printing)
                    add(StringRes.bluetooth_init_timeout)
                    add(StringRes.usb_delay)
                    add(StringRes.tpl_timeout)
                    add(StringRes.wprt_timeout)
                    add(StringRes.wifi_direct_timeout)
                    add(StringRes.wifi_timeout)
                    add(StringRes.wifi_direct_init_timeout)
                }
                if (!isSystemPrintService) {
                    if (isNotEmpty()) add(0)
                    add(StringRes.general)
                    add(StringRes.printer_source)
                    add(StringRes.force_page_striping)
                }
            }.toList()
        }

        /**
         * Created with the fragment, but it reads printerTypes only when the RecyclerView asks for
         * counts or bindings, which happens after onViewCreated.
         */
        private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> =
            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount(): Int = printerTypes.size

                // The returned view type is a layout resource id, so onCreateViewHolder and the
                // span lookup can switch on the same values. A 0 spacer entry, or any id not
                // listed, falls through to the spacer layout.
                override fun getItemViewType(position: Int): Int {
                    val type = printerTypes[position]
                    return when (type) {
                        StringRes.force_page_striping -> LayoutIds.item_settings_switch
                        StringRes.default_paper,
                        StringRes.wifi_init_timeout,
                        StringRes.bluetooth_timeout,
                        StringRes.ipp_timeout,
                        StringRes.lpd_timeout,
                        StringRes.bjnp_connect_timeout,
                        StringRes.raw_timeout,
                        StringRes.bluetooth_init_timeout,
                        StringRes.usb_delay,
                        StringRes.tpl_timeout,
                        StringRes.wprt_timeout,
                        StringRes.wifi_direct_timeout,
                        StringRes.wifi_timeout,
                        StringRes.wifi_direct_init_timeout,
                        StringRes.printer_source -> LayoutIds.item_settings_value
                        StringRes.bluetooth_printing,
                        StringRes.network_printing,
                        StringRes.general -> LayoutIds.item_settings_header
                        else -> LayoutIds.item_settings_spacer
                    }
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    return when (viewType) {
                        LayoutIds.item_settings_switch -> SwitchViewHolder(parent)
                        LayoutIds.item_settings_value -> ValueViewHolder(parent)
                        LayoutIds.item_settings_header -> HeaderViewHolder(parent)
                        else -> SpacerViewHolder(parent)
                    }
                }

                // Spacer holders match no branch and need no binding. Headers get only their text;
                // value rows get a title plus the text from getValue.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val type = printerTypes[position]
                    when (holder) {
                        is HeaderViewHolder -> {
                            holder.textView?.text = getString(type)
                        }
                        is ValueViewHolder -> {
                            holder.titleView?.text = getString(type)
                            holder.valueView?.text = getValue(type)
                        }
                        is SwitchViewHolder -> {
                            holder.titleView?.text = getString(type)
                            // Only force_page_striping has a backing preference; any other id
                            // bound as a switch shows unchecked.
                            holder.switchView?.isChecked = when (type) {
                                StringRes.force_page_striping -> printPreferences.isForcePageStriping
                                else -> false
                            }
                        }
                    }
                }
            }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.content_root))

            // The span count comes from an integer resource, so the grid can have more columns in
            // other configurations. Headers and spacers take the full row, and value and switch
            // rows take one column each. With a count of 2, two value rows sit side by side under
            // a full-width header.
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.settings_span_count)).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (adapter.getItemViewType(position)) {
                            LayoutIds.item_settings_header,
                            LayoutIds.item_settings_spacer -> spanCount
                            else -> 1
                        }
                    }
                }
            }

            val recyclerView: RecyclerView = view.findViewById(IdRes.recycler_view)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
        }

        /**
         * Supplies the secondary text of value rows. Timeout and delay values are Ints shown as
         * decimal text, default_paper is stored as a String and shown as is, and printer_source
         * comes from AppPreferences rather than PrintPreferences. Ids with no branch yield an
         * empty string.
         */
        private fun getValue(type: Int): String {
            return when (type) {
                StringRes.default_paper -> printPreferences.defaultPaper
                StringRes.wifi_init_timeout -> printPreferences.wifiInitTimeout.toString()
                StringRes.bluetooth_timeout -> printPreferences.bluetoothTimeout.toString()
                StringRes.ipp_timeout -> printPreferences.ippTimeout.toString()
                StringRes.lpd_timeout -> printPreferences.lpdTimeout.toString()
                StringRes.bjnp_connect_timeout -> printPreferences.bjnpConnectTimeout.toString()
                StringRes.raw_timeout -> printPreferences.rawTimeout.toString()
                StringRes.bluetooth_init_timeout -> printPreferences.bluetoothInitTimeout.toString()
                StringRes.usb_delay -> printPreferences.usbDelay.toString()
                StringRes.tpl_timeout -> printPreferences.tplTimeout.toString()
                StringRes.wprt_timeout -> printPreferences.wprtTimeout.toString()
                StringRes.wifi_direct_timeout -> printPreferences.wifiDirectTimeout.toString()
                StringRes.wifi_timeout -> printPreferences.wifiTimeout.toString()
                StringRes.wifi_direct_init_timeout -> printPreferences.wifiDirectInitTimeout.toString()
                StringRes.printer_source -> engineSettings.getPdfRenderer()
                else -> ""
            }
        }

        private inner class SpacerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_spacer, parent, false)
        )

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_header, parent, false)
        ) {
            val textView: TextView? = itemView.findViewById(IdRes.text)
        }

        private inner class SwitchViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_switch, parent, false)
        ) {
            val titleView: TextView? = itemView.findViewById(IdRes.text)
            val switchView: SwitchCompat? = itemView.findViewById(IdRes.check)

            /**
             * The whole row is clickable, not just the switch. The NO_POSITION check skips clicks
             * that land while the holder is being removed or before layout has placed it.
             */
            init {
                itemView.setOnClickListener {
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    if (printerTypes[bindingAdapterPosition] == StringRes.force_page_striping) {
                        // Flips the stored value instead of reading the switch widget, so the
                        // preference is the only source of truth and the rebind below shows it.
                        printPreferences.isForcePageStriping = !printPreferences.isForcePageStriping
                    }
                    // The "check" payload still goes to the two-argument onBindViewHolder, because
                    // no payload-aware overload is defined. A non-empty payload lets the default
                    // item animator rebind the same holder instead of cross-fading a copy.
                    adapter.notifyItemChanged(bindingAdapterPosition, "check")
                }
            }
        }

        private inner class ValueViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_value, parent, false)
        ) {
            val titleView: TextView? = itemView.findViewById(IdRes.primary_text)
            val valueView: TextView? = itemView.findViewById(IdRes.secondary_text)

            init {
                itemView.setOnClickListener {
                    onValueClick()
                }
            }

            /**
             * Builds a fresh dialog on each click, with the row's title and a Cancel button that
             * just closes it. The when then adds either a numeric field or a single-choice list
             * and shows it. Every id that getItemViewType maps to the value layout has a branch
             * here.
             */
            private fun onValueClick() {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
                val type = printerTypes[bindingAdapterPosition]
                val builder = MaterialAlertDialogBuilder(context!!)
                    .setTitle(getString(type))
                    .setNegativeButton(StringRes.cancel, null)
                when (type) {
                    // In each number branch the first Int is shown as the field hint, the second
                    // prefills the field, and the lambda writes the accepted value back to the
                    // same preference.
                    StringRes.wifi_init_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.wifiInitTimeout) { printPreferences.wifiInitTimeout = it }
                    StringRes.bluetooth_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.bluetoothTimeout) { printPreferences.bluetoothTimeout = it }
                    StringRes.ipp_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.ippTimeout) { printPreferences.ippTimeout = it }
                    StringRes.lpd_timeout ->
                        showNumberDialog(builder, 5000, printPreferences.lpdTimeout) { printPreferences.lpdTimeout = it }
                    StringRes.bjnp_connect_timeout ->
                        showNumberDialog(builder, 10000, printPreferences.bjnpConnectTimeout) { printPreferences.bjnpConnectTimeout = it }
                    StringRes.raw_timeout ->
                        showNumberDialog(builder, 10000, printPreferences.rawTimeout) { printPreferences.rawTimeout = it }
                    StringRes.bluetooth_init_timeout ->
                        showNumberDialog(builder, 180000, printPreferences.bluetoothInitTimeout) { printPreferences.bluetoothInitTimeout = it }
                    StringRes.usb_delay ->
                        showNumberDialog(builder, 5000, printPreferences.usbDelay) { printPreferences.usbDelay = it }
                    StringRes.tpl_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.tplTimeout) { printPreferences.tplTimeout = it }
                    StringRes.wprt_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.wprtTimeout) { printPreferences.wprtTimeout = it }
                    StringRes.wifi_direct_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.wifiDirectTimeout) { printPreferences.wifiDirectTimeout = it }
                    StringRes.wifi_timeout ->
                        showNumberDialog(builder, 15000, printPreferences.wifiTimeout) { printPreferences.wifiTimeout = it }
                    StringRes.wifi_direct_init_timeout ->
                        showNumberDialog(builder, 0, printPreferences.wifiDirectInitTimeout) { printPreferences.wifiDirectInitTimeout = it }
                    // Choices come from PrintPreferences.PAPER_SIZES; the stored String is matched
                    // against them to preselect one.
                    StringRes.default_paper ->
                        showChoiceDialog(
                            builder,
                            PrintPreferences.PAPER_SIZES,
                            printPreferences.defaultPaper
                        ) { printPreferences.defaultPaper = it }
                    // Renderer names come from AppPreferences.getRendererNames(), and the choice
                    // is stored with setPdfRenderer, which getValue reads back for the row's text.
                    StringRes.printer_source ->
                        showChoiceDialog(
                            builder,
                            AppPreferences.getRendererNames(),
                            engineSettings.getPdfRenderer()
                        ) { engineSettings.setPdfRenderer(it) }
                }
            }

            /**
             * Inflates the dialog layout without a parent, since the dialog builder provides the
             * container.
             */
            private fun showNumberDialog(
                builder: MaterialAlertDialogBuilder,
                defaultValue: Int,
                currentValue: Int,
                onValue: (Int) -> Unit,
            ) {
                val dialogView = layoutInflater.inflate(LayoutIds.dialog_settings_number, null, false)
                val editText = dialogView.findViewById<EditText>(IdRes.edit_text)
                // TYPE_CLASS_NUMBER limits the keyboard to digits, so negative values cannot be
                // typed.
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.hint = defaultValue.toString()
                editText.setText(currentValue.toString())
                // Puts the cursor after the prefilled value so typing appends instead of inserting
                // at the start.
                editText.setSelection(editText.text.length)
                // toIntOrNull returns null for an empty field or a number past Int range, such as
                // 9999999999, and then the preference is left unchanged. The row is rebound either
                // way, so it always shows the stored value.
                builder.setView(dialogView).setPositiveButton(StringRes.ok) { _, _ ->
                    editText.text.toString().toIntOrNull()?.let { onValue(it) }
                    adapter.notifyItemChanged(bindingAdapterPosition)
                }
                val dialog = builder.create()
                // Bring up the keyboard as soon as the dialog is visible
                dialog.setOnShowListener {
                    // The window exists once the dialog has been created. Showing the IME through
                    // the controller tied to editText gives that field the keyboard.
                    WindowInsetsControllerCompat(dialog.window!!, editText).show(WindowInsetsCompat.Type.ime())
                }
                dialog.show()
            }

            private fun showChoiceDialog(
                builder: MaterialAlertDialogBuilder,
                values: Array<String>,
                currentValue: String,
                onValue: (String) -> Unit,
            ) {
                // indexOf returns -1 when the stored value is not among the choices, and -1 means
                // no item is preselected. A tap stores the choice, closes the dialog and rebinds
                // the row, so no OK button is needed.
                builder.setSingleChoiceItems(values, values.indexOf(currentValue)) { dialog, which ->
                    onValue(values[which])
                    dialog.dismiss()
                    adapter.notifyItemChanged(bindingAdapterPosition)
                }.show()
            }
        }
    }

    /**
     * Shows on/off switches backed by AppPreferences. Each tap flips the stored value and rebinds
     * the row from it.
     */
    class FeatureSwitchesFragment : Fragment(LayoutIds.fragment_settings_switches) {
        private val printerSettings: PrintCapabilities
            get() = (context?.applicationContext as App).printHand

        private val engineSettings: AppPreferences
            get() = (context?.applicationContext as App).engineSettings

        /**
         * The first two switches are always present. The third appears only when both advanced
         * settings and sharing are allowed, so the list has two or three rows.
         */
        private val itemIds: List<Int> by lazy {
            mutableListOf<Int>().apply {
                add(StringRes.primary_option)
                add(StringRes.secondary_option)
                if (printerSettings.isAdvancedSettingsAllowed() && printerSettings.isShareAllowed()) {
                    add(StringRes.share_option)
                }
            }.toList()
        }

        private val adapter: RecyclerView.Adapter<SwitchViewHolder> =
            object : RecyclerView.Adapter<SwitchViewHolder>() {
                override fun getItemCount(): Int = itemIds.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchViewHolder {
                    return SwitchViewHolder(parent)
                }

                override fun onBindViewHolder(holder: SwitchViewHolder, position: Int) {
                    val id = itemIds[position]
                    holder.textView?.text = getString(id)
                    // Any id without a branch throws, so a new entry in itemIds needs a branch
                    // here and one in the click handler below.
                    holder.switchView?.isChecked = engineSettings.let { settings ->
                        when (id) {
                            StringRes.primary_option -> settings.isPrintResultShown()
                            StringRes.secondary_option -> settings.isKeepScreenOn()
                            StringRes.share_option -> settings.isEnableWifiWithEthernetShown()
                            else -> throw RuntimeException()
                        }
                    }
                }
            }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.content_root))

            // No span lookup is set, so each switch row takes one column.
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.settings_span_count))
            val recyclerView: RecyclerView = view.findViewById(IdRes.recycler_view)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
        }

        private inner class SwitchViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_switch, parent, false)
        ) {
            val textView: TextView? = itemView.findViewById(IdRes.text)
            val switchView: SwitchCompat? = itemView.findViewById(IdRes.check)

            init {
                itemView.setOnClickListener {
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Any id without a branch changes nothing, but the row is still rebound below.
                    when (itemIds[bindingAdapterPosition]) {
                        StringRes.primary_option ->
                            engineSettings.setPrintResultShown(!engineSettings.isPrintResultShown())
                        StringRes.secondary_option ->
                            engineSettings.setKeepScreenOn(!engineSettings.isKeepScreenOn())
                        StringRes.share_option ->
                            engineSettings.setEnableWifiWithEthernetShown(!engineSettings.isEnableWifiWithEthernetShown())
                    }
                    adapter.notifyItemChanged(bindingAdapterPosition, "check")
                }
            }
        }
    }

    /**
     * Lists downloadable libraries and drivers with their install state, and lets the user
     * download or delete each one. Rows are rebound when libraryManager reports a change through
     * the listener registered in onViewCreated.
     */
    class LibrariesFragment : Fragment(LayoutIds.fragment_settings_libraries) {
        private val libraryManager: LibraryManager
            get() = (context?.applicationContext as App).fileManager

        private val printerSettings: PrintCapabilities
            get() = (context?.applicationContext as App).printHand

        private val isSystemService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        /**
         * The first three libraries are hidden for the system print service. The four driver
         * packages appear when any one of five capabilities is on, and the scanning library needs
         * both a non-system service and scanning enabled. Each LibraryItem works out its size text
         * as it is built here, so sizes are read once.
         */
        private val libraries: List<LibraryItem> by lazy {
            mutableListOf<LibraryItem>().apply {
                if (!isSystemService) {
                    add(LibraryItem(getString(StringRes.k2render_library), "lib_k2render"))
                }
                if (!isSystemService) {
                    add(LibraryItem(getString(StringRes.extra_fonts_library), "lib_extra_fonts"))
                }
                if (!isSystemService) {
                    add(LibraryItem(getString(StringRes.pdf_library), "lib_modpdfium"))
                }
                if (printerSettings.isUsbPrintingEnabled() ||
                    printerSettings.isWindowsSharedEnabled() ||
                    printerSettings.isEnabledOnAllDevices() ||
                    printerSettings.isWifiDirectPrintingEnabled() ||
                    printerSettings.isSupportedByDefault()
                ) {
                    add(LibraryItem("ESCPR", "drv_escpr"))
                    add(LibraryItem("Gutenprint", "drv_gutenprint"))
                    add(LibraryItem("HPLIP", "drv_hplip"))
                    add(LibraryItem("Splix", "drv_splix"))
                }
                if (!isSystemService && printerSettings.isScanEnabled()) {
                    add(LibraryItem(getString(StringRes.sane_library), "lib_sane"))
                }
            }
        }

        private val adapter: RecyclerView.Adapter<LibraryViewHolder> =
            object : RecyclerView.Adapter<LibraryViewHolder>() {
                override fun getItemCount(): Int {
                    return libraries.size
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryViewHolder {
                    return LibraryViewHolder(parent)
                }

                // Status text is chosen in priority order: installed when up to date, then
                // download progress while getStatus is 0 or more, then loaded, and otherwise the
                // size. For example, a library that is not up to date, not loaded and has status
                // 42 shows the progress string with 42, a visible but disabled download button and
                // no delete button.
                override fun onBindViewHolder(holder: LibraryViewHolder, position: Int) {
                    val library = libraries[position]
                    holder.titleView?.text = library.title
                    holder.statusView?.text = when {
                        libraryManager.isUpToDate(library.libId) -> getString(StringRes.installed)
                        libraryManager.getStatus(library.libId) >= 0 -> getString(
                            StringRes.downloading_progress,
                            libraryManager.getStatus(library.libId)
                        )
                        libraryManager.isLoaded(library.libId) -> getString(StringRes.loaded)
                        else -> library.sizeText
                    }
                    // Download is hidden once the library is up to date or loaded, and disabled
                    // while a download is in progress (status 0 or more), so a second download
                    // cannot start.
                    holder.downloadView?.visibility =
                        if (libraryManager.isUpToDate(library.libId) || libraryManager.isLoaded(library.libId)) View.GONE else View.VISIBLE
                    holder.downloadView?.isEnabled =
                        libraryManager.getStatus(library.libId) < 0
                    // Delete is shown only for up-to-date libraries and is disabled while the
                    // library is loaded.
                    holder.deleteView?.visibility =
                        if (libraryManager.isUpToDate(library.libId)) View.VISIBLE else View.GONE
                    holder.deleteView?.isEnabled =
                        libraryManager.isUpToDate(library.libId) && !libraryManager.isLoaded(library.libId)
                    // The snackbar appears each time a failed library's row is bound, for as long
                    // as hasFailed stays true; clearFailed in onViewCreated resets that state.
                    if (libraryManager.hasFailed(library.libId)) {
                        activity?.findViewById<View>(android.R.id.content)?.let { view ->
                            Snackbar.make(view, StringRes.download_failed, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        /**
         * Kept in a field so that the same function reference is passed to addListener and
         * removeListener.
         */
        private val libraryInstalledListener: (String) -> Unit = { libId ->
            updateStatus(libId)
        }

        /**
         * Maps the library id to its row position and rebinds that row with a "status" payload,
         * which still runs the full onBindViewHolder.
         */
        private fun updateStatus(libId: String) {
            libraries.indexOfFirst { it.libId == libId }
                .let { adapter.notifyItemChanged(it, "status") }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.content_root))

            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.settings_span_count))
            val recyclerView: RecyclerView = view.findViewById(IdRes.recycler_view)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            // Paired with removal in onDestroyView, so libraryManager calls back only while this
            // view exists.
            libraryManager.addListener(libraryInstalledListener)

            // Earlier failures are cleared only on a fresh start, so a recreated screen still
            // shows failures that happened before.
            if (savedInstanceState == null) {
                libraryManager.clearFailed()
            }
        }

        override fun onDestroyView() {
            libraryManager.removeListener(libraryInstalledListener)
            super.onDestroyView()
        }

        /**
         * Inner class because it reads libraryManager and string resources from the fragment, so
         * it must be built while the fragment is attached.
         */
        private inner class LibraryItem(val title: String, val libId: String) {
            val sizeText: String

            init {
                var sizeStrId = StringRes.size_kb
                // The getVersion value is divided by 1024 and shown in KB, and divided again for
                // MB once the result passes 1024. For example, 3145728 gives 3072.0, then 3.00 MB;
                // 1048576 gives exactly 1024.0, which is not above 1024, so it shows 1024.00 KB.
                var sizeValue = libraryManager.getVersion(libId).toDouble() / 1024
                if (sizeValue > 1024) {
                    sizeStrId = StringRes.size_mb
                    sizeValue /= 1024
                }
                // Locale.US fixes the decimal separator as a point with two decimal places,
                // whatever the device locale.
                sizeText = getString(sizeStrId, String.format(Locale.US, "%.2f", sizeValue))
            }
        }

        private inner class LibraryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_library, parent, false)
        ) {
            val titleView: TextView? = itemView.findViewById(IdRes.title)
            val statusView: TextView? = itemView.findViewById(IdRes.text)
            val downloadView: ImageView? = itemView.findViewById(IdRes.download)
            val deleteView: ImageView? = itemView.findViewById(IdRes.delete)

            /**
             * Download starts straight away. Delete asks for confirmation first and resolves the
             * position only when OK is pressed, so the id comes from the row's position at that
             * moment.
             */
            init {
                downloadView?.setOnClickListener {
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    libraryManager.load(libraries[bindingAdapterPosition].libId)
                }
                deleteView?.setOnClickListener {
                    MaterialAlertDialogBuilder(context!!)
                        .setTitle(StringRes.confirm_delete)
                        .setMessage(getString(StringRes.delete_library_message))
                        .setPositiveButton(StringRes.ok) { _, _ ->
                            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setPositiveButton
                            libraryManager.uninstall(libraries[bindingAdapterPosition].libId)
                        }
                        .setNegativeButton(StringRes.cancel, null)
                        .show()
                }
            }
        }
    }

    /**
     * Root screen of the activity. Each row opens a settings screen through
     * SettingsActivity.showFragment, which passes the flag on to the fragment it creates.
     */
    class CategoriesFragment : Fragment(LayoutIds.fragment_settings_categories) {
        private val printerSettings: PrintCapabilities
            get() = (context?.applicationContext as App).printHand

        private val isSystemService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        /**
         * Print options and info are always added, so the list is never empty. For example, under
         * the system print service with files enabled it holds libraries, print options and info,
         * in that order.
         */
        private val categories: List<CategoryItem> by lazy {
            mutableListOf<CategoryItem>().apply {
                if (!isSystemService) {
                    add(CategoryItem(StringRes.printers, DrawableRes.ic_settings_printers, PrintersFragment::class.java))
                }
                if (!isSystemService && printerSettings.isVisibleInMenu()) {
                    add(CategoryItem(StringRes.menu_settings, DrawableRes.ic_settings_menu, MenuFragment::class.java))
                }
                if (printerSettings.isFilesEnabled()) {
                    add(CategoryItem(StringRes.libraries, DrawableRes.ic_settings_libraries, LibrariesFragment::class.java))
                }
                if (!isSystemService && printerSettings.isDriveEnabled()) {
                    add(CategoryItem(StringRes.features, DrawableRes.ic_settings_switches, FeatureSwitchesFragment::class.java))
                }
                add(CategoryItem(StringRes.print_options, DrawableRes.ic_settings_print_options, PrintOptionsFragment::class.java))
                add(CategoryItem(StringRes.info, DrawableRes.ic_settings_about, MainSettingsFragment::class.java))
            }
        }

        private val adapter: RecyclerView.Adapter<CategoryViewHolder> =
            object : RecyclerView.Adapter<CategoryViewHolder>() {
                override fun getItemCount(): Int {
                    return categories.size
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
                    return CategoryViewHolder(parent)
                }

                // Loading through AppCompatResources also handles vector drawables on older
                // platform versions.
                override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
                    val category = categories[position]
                    holder.titleView?.setText(category.titleRes)
                    holder.iconView?.setImageDrawable(
                        AppCompatResources.getDrawable(context!!, category.iconRes)
                    )
                }
            }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.content_root))

            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.settings_span_count))
            val recyclerView: RecyclerView = view.findViewById(IdRes.recycler_view)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
        }

        private inner class CategoryItem(
            val titleRes: Int,
            val iconRes: Int,
            val fragmentClass: Class<out Fragment>,
        )

        private inner class CategoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_category, parent, false)
        ) {
            val titleView: TextView? = itemView.findViewById(IdRes.title)
            val iconView: ImageView? = itemView.findViewById(IdRes.icon)

            init {
                itemView.setOnClickListener {
                    // The cast relies on this fragment being hosted only by SettingsActivity; any
                    // other host makes it throw.
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val category = categories[bindingAdapterPosition]
                    (activity as SettingsActivity).showFragment(category.fragmentClass, category.titleRes)
                }
            }
        }
    }

    /**
     * Lists the saved printers and lets the user open, remove or set the default printer, or add a
     * new one. refreshPrinters copies the current list from printerManager into the adapter and
     * switches between the list and an empty view.
     */
    class PrintersFragment : Fragment(LayoutIds.fragment_settings_printers) {
        private val printerManager: PrinterManager
            get() = (context?.applicationContext as App).printService

        /**
         * Held as nullable fields so that refreshPrinters, also called from dialog callbacks and
         * onResume, can use safe calls on them.
         */
        private var recyclerView: RecyclerView? = null
        private var emptyView: ViewGroup? = null

        private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {
            // The adapter keeps its own copy of the sessions. Because the adapter property is
            // private, its inferred anonymous type is kept, which makes updatePrinters callable
            // from the fragment.
            private val printers = mutableListOf<PrintSession>()

            override fun getItemCount(): Int {
                return printers.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
                return PrinterViewHolder(parent)
            }

            override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
                // The session is stored on the holder so that its click handlers act on the
                // printer this row is showing.
                holder.printer = printers[position]
                holder.nameView?.text = holder.printer?.let { PrinterLabelsKt.getPrinterName(it, holder.itemView.context) }.orEmpty()
                holder.detailView?.text = holder.printer?.let { PrinterLabelsKt.getPrinterLocation(it, holder.itemView.context) }.orEmpty()
                holder.iconView?.setImageDrawable(holder.printer?.let { PrinterLabelsKt.getPrinterIcon(it, holder.itemView.context) })
                // The check icon appears only on the row whose session equals the one
                // getDefaultPrinter returns.
                holder.statusView?.visibility =
                    if (holder.printer == printerManager.getDefaultPrinter()) View.VISIBLE else View.GONE
            }

            // Replaces the whole list and rebinds everything, so moving the default mark or
            // removing a row refreshes every visible row.
            fun updatePrinters(list: List<PrintSession>) {
                printers.clear()
                printers += list
                notifyDataSetChanged()
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Passing this fragment and RESUMED means the add-printer item is in the toolbar only
            // while this screen is resumed, and the provider is dropped when the fragment is
            // destroyed.
            activity?.addMenuProvider(object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(MenuRes.settings_printers, menu)
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == IdRes.menu_add_printer) {
                        openAddPrinter()
                        return true
                    }
                    return false
                }
            }, this, Lifecycle.State.RESUMED)
        }

        override fun onResume() {
            super.onResume()
            // Picks up printers added in the add-printer screen once the user comes back.
            refreshPrinters()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.content_root))

            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.settings_span_count))
            recyclerView = view.findViewById(IdRes.recycler_view)
            recyclerView?.let { BaseActivity.applyContentInsets(it) }
            recyclerView?.layoutManager = layoutManager
            recyclerView?.adapter = adapter

            emptyView = view.findViewById(IdRes.empty_view)
            emptyView?.let { BaseActivity.applyContentInsets(it) }
            emptyView?.findViewById<Button>(IdRes.empty_view_button)?.setOnClickListener {
                openAddPrinter()
            }

            // Sets the list or empty-view visibility as soon as the views exist, before the first
            // onResume.
            refreshPrinters()
        }

        private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_settings_printer, parent, false)
        ) {
            var printer: PrintSession? = null

            val nameView: TextView? = itemView.findViewById(IdRes.title)
            val detailView: TextView? = itemView.findViewById(IdRes.details)
            val iconView: ImageView? = itemView.findViewById(IdRes.printer_icon)
            val statusView: ImageView? = itemView.findViewById(IdRes.check)

            /**
             * printer is a mutable property, so it cannot be smart-cast after the null check; the
             * !! re-asserts it.
             */
            init {
                itemView.setOnClickListener {
                    if (printer != null) {
                        PrinterActivity.start(context!!, printer!!)
                    }
                }
                itemView.findViewById<ImageView>(IdRes.remove).setOnClickListener {
                    if (printer != null) {
                        MaterialAlertDialogBuilder(context!!)
                            .setTitle(StringRes.confirm_delete)
                            .setMessage(StringRes.delete_printer_message)
                            .setPositiveButton(StringRes.ok) { _, _ ->
                                printerManager.removeSession(printer)
                                refreshPrinters()
                            }
                            .setNegativeButton(StringRes.cancel, null)
                            .show()
                    }
                }
                itemView.findViewById<ImageView>(IdRes.icon).setOnClickListener {
                    if (printer != null) {
                        // Refreshing afterwards moves the check icon to the newly chosen default
                        // printer.
                        printerManager.setDefaultPrinter(printer)
                        refreshPrinters()
                    }
                }
            }
        }

        private fun openAddPrinter() {
            ActivityPrinter.start(requireActivity())
        }

        /**
         * Only PrintSession entries from printerManager.printers are kept. Exactly one of the
         * empty view and the list ends up visible.
         */
        private fun refreshPrinters() {
            adapter.updatePrinters(printerManager.printers.filterIsInstance<PrintSession>())
            emptyView?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            recyclerView?.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Shows app information and links as a list of ListItem rows, with null entries drawn as
     * dividers. Each row's optional action runs on tap. The premium row's subtitle is refreshed
     * from licenseManager while the screen is resumed.
     */
    class MainSettingsFragment : Fragment(LayoutIds.fragment_settings_main) {
        /**
         * Updates the single premiumItem in place and rebinds only its row. The first call builds
         * items through the lazy property if that has not happened yet.
         */
        private val premiumListener: (Boolean) -> Unit = {
            premiumItem.secondaryText = getString(if (it) StringRes.premium_active else StringRes.premium_inactive)
            adapter.notifyItemChanged(items.indexOf(premiumItem))
        }

        private val printerSettings: PrintCapabilities
            get() = (context?.applicationContext as App).printHand

        private val licenseManager: PremiumManager
            get() = (context?.applicationContext as App).renderSession

        /**
         * A single lazy instance, so the indexOf in premiumListener finds it by identity; ListItem
         * does not override equals.
         */
        private val premiumItem: ListItem by lazy {
            ListItem(getString(StringRes.premium)) {
                openPurchase()
            }
        }

        // A null entry stands for a divider row
        private fun buildItems(): List<ListItem?> {
            // Every item that has a subtitle shows it under its title. The version row has an
            // empty action, and the edition row has none, so tapping either does nothing. For
            // example, with Wi-Fi disabled and printing allowed the list is edition, version,
            // premium, license id, divider, drivers, about: 7 rows.
            return mutableListOf<ListItem?>().apply {
                add(
                    ListItem(
                        getString(StringRes.edition),
                        "hammerprintFreemiumGoogleRetail"
                    )
                )
                add(
                    ListItem(getString(StringRes.version), "14.9.1") {
                    }
                )
                add(premiumItem)
                add(
                    ListItem(
                        getString(StringRes.license_id),
                        licenseManager.getLicenseId()
                    ) {
                        copyLicenseId()
                    }
                )
                if (printerSettings.isWifiEnabled()) {
                    add(
                        ListItem(
                            getString(StringRes.release_notes),
                            getString(StringRes.release_notes_url)
                        ) {
                            openReleaseNotes()
                        }
                    )
                }
                // A null here becomes a full-width divider row, through both getItemViewType and
                // the span lookup.
                add(null)
                add(
                    ListItem(getString(StringRes.drivers)) {
                        openDrivers()
                    }
                )
                if (printerSettings.isPrintAllowed()) {
                    add(
                        ListItem(getString(StringRes.about)) {
                            showAboutDialog()
                        }
                    )
                }
                if (printerSettings.isWifiEnabled()) {
                    add(null)
                    add(
                        ListItem(getString(StringRes.privacy_policy)) {
                            openPrivacyPolicy()
                        }
                    )
                    add(
                        ListItem(getString(StringRes.website)) {
                            openWebsite()
                        }
                    )
                    if (printerSettings.isWebEnabled()) {
                        add(
                            ListItem(getString(StringRes.more_info)) {
                                openMoreInfo()
                            }
                        )
                    }
                }
            }
        }

        /**
         * Built on first access, which needs an attached fragment because buildItems reads strings
         * and licenseManager.
         */
        private val items: List<ListItem?> by lazy {
            buildItems()
        }

        private val adapter: RecyclerView.Adapter<ItemViewHolder> =
            object : RecyclerView.Adapter<ItemViewHolder>() {
                override fun getItemCount(): Int {
                    return items.size
                }

                // The layout id doubles as the view type, so ItemViewHolder can inflate whichever
                // layout it is given.
                override fun getItemViewType(position: Int): Int {
                    return if (items[position] != null) LayoutIds.item_settings_main else LayoutIds.item_settings_divider
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
                    return ItemViewHolder(parent, viewType)
                }

                // Divider rows have a null item, so both texts become empty; on layouts that lack
                // these views the nullable holders are null and the safe calls skip them.
                override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                    val item = items[position]
                    holder.titleView?.text = item?.primaryText.orEmpty()
                    holder.subtitleView?.text = item?.secondaryText.orEmpty()
                    // The premium row starts with an empty subtitle, so it stays hidden until
                    // premiumListener first sets it.
                    holder.subtitleView?.visibility =
                        if (item?.secondaryText.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.content_root))

            // Regular items take one column and dividers take the whole row, as in the print
            // options grid.
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.settings_span_count)).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (items[position] != null) 1 else spanCount
                    }
                }
            }

            val recyclerView: RecyclerView = view.findViewById(IdRes.recycler_view)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
        }

        override fun onResume() {
            super.onResume()
            // Applies the current premium state straight away and then registers for changes, so
            // the row is current even if no callback ever arrives.
            premiumListener(licenseManager.isPremium())
            licenseManager.addListener(premiumListener)
        }

        override fun onPause() {
            super.onPause()
            // Unregistered in onPause, matching onResume, so no updates arrive while the screen is
            // not in front.
            licenseManager.removeListener(premiumListener)
        }

        /**
         * Like the other link openers, this does nothing when the fragment has no activity, and
         * otherwise passes the URL string resource to openCustomTab.
         */
        private fun openWebsite() {
            activity?.let {
                openCustomTab(it, Uri.parse(getString(StringRes.website_url)))
            }
        }

        private fun openMoreInfo() {
            activity?.let {
                openCustomTab(it, Uri.parse(getString(StringRes.more_info_url)))
            }
        }

        private fun openPrivacyPolicy() {
            activity?.let {
                openCustomTab(it, Uri.parse(getString(StringRes.privacy_policy_url)))
            }
        }

        private fun openReleaseNotes() {
            activity?.let {
                openCustomTab(it, Uri.parse(getString(StringRes.release_notes_url)))
            }
        }

        /**
         * Writes to the clipboard only when isCopyIdAllowed is true, using the license id label
         * and the id from licenseManager. getSystemService may return null, in which case the
         * write is skipped.
         */
        private fun copyLicenseId() {
            if (printerSettings.isCopyIdAllowed()) {
                context?.let { ctx ->
                    ContextCompat.getSystemService(ctx, ClipboardManager::class.java)?.setPrimaryClip(
                        ClipData.newPlainText(
                            getString(StringRes.license_id),
                            licenseManager.getLicenseId()
                        )
                    )
                }
            }
            Toast.makeText(
                context?.applicationContext,
                getString(StringRes.copied_to_clipboard),
                Toast.LENGTH_SHORT
            ).show()
        }

        private fun openDrivers() {
            DriversActivity.start(requireContext())
        }

        private fun showAboutDialog() {
            activity?.let {
                BaseActivity.showAbout(it)
            }
        }

        private fun openPurchase() {
            // The "settings" argument goes to PurchaseActivity.startFrom together with the
            // activity.
            PurchaseActivity.startFrom(requireActivity(), "settings")
        }

        /**
         * secondaryText is mutable so the premium row can be updated in place; its empty default
         * hides the subtitle. A null action leaves the row inert when tapped.
         */
        private inner class ListItem(
            val primaryText: String,
            var secondaryText: String = "",
            val action: (() -> Unit)? = null,
        )

        /**
         * The layout is the view type from getItemViewType, so one holder class covers both
         * regular items and dividers.
         */
        private inner class ItemViewHolder(parent: ViewGroup, layout: Int) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(layout, parent, false)
        ) {
            val titleView: TextView? = itemView.findViewById(IdRes.primary_text)
            val subtitleView: TextView? = itemView.findViewById(IdRes.secondary_text)

            init {
                itemView.setOnClickListener {
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Divider positions hold null, so the safe call does nothing for them.
                    items[bindingAdapterPosition]?.action?.invoke()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity, SettingsActivity::class.java)
            )
        }
    }
}
