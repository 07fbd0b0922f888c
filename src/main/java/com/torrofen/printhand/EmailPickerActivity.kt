/*
 * Lets the user reach a mail account over IMAP or POP3, browse its folders, search messages, and
 * hand back either one downloaded attachment or a JSON export of chosen messages to whatever
 * started the screen. The activity only renders: every view update comes from observing LiveData
 * in EmailPickerViewModel, and every user action is passed on to a ViewModel method. Mail work
 * runs in IO coroutines that take a shared mutex, connect the store, do their job, post results
 * back on the main thread, then close the store and release the mutex. Folder navigation keeps a
 * stack of earlier folders plus their scroll states, and a search is treated as a pseudo-folder
 * whose path carries the query. SelectEmailContract launches the screen and reads a URI and MIME
 * type from the result intent.
 */
package com.torrofen.printhand

import app.net.withHostSettings
import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.Patterns
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.Folder
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.Message
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import app.conversations.MessageList as EmailDocument
import jakarta.mail.FetchProfile
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.URLName
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.internet.MimeUtility
import jakarta.mail.search.BodyTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.RecipientStringTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm
import org.eclipse.angus.mail.imap.IMAPStore
import org.eclipse.angus.mail.pop3.POP3Store
import java.io.File
import java.io.FileOutputStream
import java.util.Properties
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.analytics.AnalyticsLogger
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import jakarta.mail.Address as MailAddress
import jakarta.mail.Folder as MailFolder
import jakarta.mail.Message as MailMessage

/**
 * Hosts stages driven by ScreenState: email entry, server settings entry, a progress view for
 * either check, and the folder and message grid; updateViewVisibility shows only the views of the
 * current stage.
 */
class EmailPickerActivity : BaseActivity() {

    // Consumes the click so that it does not reach the views underneath.
    private fun ignoreSecondaryClick(view: View?) {
    }

    // Consumes the click so that it does not reach the views underneath.
    private fun ignoreClick(view: View?) {
    }

    /**
     * Obtained from the activity's ViewModelProvider, so the same instance survives recreation and
     * keeps the store, folder stack, caches and search flag across a rotation.
     */
    internal val viewModel by lazy { ViewModelProvider(this)[EmailPickerViewModel::class.java] }

    /**
     * Kept so that an ERROR fetch state shows at most one indefinite snackbar, and so any later
     * state can dismiss it.
     */
    private var snackbar: Snackbar? = null

    /**
     * Progress view shown while the email address or the typed server settings are being checked.
     */
    private val progressView by lazy { findViewById<View>(R.id.progress) }

    /**
     * Email entry field; both its end icon and the keyboard's done action lead to
     * onEmailEditorAction.
     */
    private val emailInputView by lazy { findViewById<TextInputLayout>(R.id.email) }

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, which is why
     * onClearConfirmed reaches it through ?.
     */
    private var searchMenuItem: MenuItem? = null

    /**
     * Holds the protocol toggle, both server forms and the error panel; shown only in
     * CONNECTIVITY_INPUT.
     */
    private val connectivityInputView by lazy { findViewById<ViewGroup>(R.id.connectivity) }

    /**
     * Which button is checked decides which of the IMAP and POP3 forms is visible, both at start
     * and on every change.
     */
    private val protocolToggle by lazy { findViewById<MaterialButtonToggleGroup>(R.id.protocol) }
    private val imapConnectivityInputView by lazy { findViewById<View>(R.id.imap_connectivity) }
    private val imapUsernameLayout by lazy { findViewById<TextInputLayout>(R.id.imap_username) }
    private val imapPasswordLayout by lazy { findViewById<TextInputLayout>(R.id.imap_password) }
    private val imapHostLayout by lazy { findViewById<TextInputLayout>(R.id.imap_host) }
    private val imapPortLayout by lazy { findViewById<TextInputLayout>(R.id.imap_port) }
    private val imapSecurityToggle by lazy { findViewById<MaterialButtonToggleGroup>(R.id.imap_security) }
    /**
     * Clicking it reads the four IMAP fields and the security toggle into settings for
     * checkConnectivity.
     */
    internal val imapSubmitButton by lazy { findViewById<View>(R.id.imap_submit) }
    private val pop3ConnectivityInputView by lazy { findViewById<View>(R.id.pop3_connectivity) }
    private val pop3UsernameLayout by lazy { findViewById<TextInputLayout>(R.id.pop3_username) }
    private val pop3PasswordLayout by lazy { findViewById<TextInputLayout>(R.id.pop3_password) }
    private val pop3HostLayout by lazy { findViewById<TextInputLayout>(R.id.pop3_host) }
    private val pop3PortLayout by lazy { findViewById<TextInputLayout>(R.id.pop3_port) }
    private val pop3SecurityToggle by lazy { findViewById<MaterialButtonToggleGroup>(R.id.pop3_security) }
    /**
     * Clicking it reads the four POP3 fields and the security toggle into settings for
     * checkConnectivity.
     */
    internal val pop3SubmitButton by lazy { findViewById<View>(R.id.pop3_submit) }
    /**
     * Error panel: made visible with the message by showConnectivityError and hidden again when
     * stored settings are applied to the forms.
     */
    private val errorConnectivityInputView by lazy { findViewById<View>(R.id.error) }
    private val errorText by lazy { findViewById<TextView>(R.id.error_text) }

    /**
     * Wraps the list; visible only in CONTENT and enabled by updateTitle only while some folder is
     * open.
     */
    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) }
    /**
     * Adapter's own copy of the ViewModel items, refilled by updateListItems: a null entry is the
     * parent-folder row, and the rest are Folder or Message objects. The adapter, span lookup,
     * click handlers and action mode all index into this list, never into the LiveData.
     */
    internal val listItems = mutableListOf<Any?>()
    internal val listView by lazy { findViewById<RecyclerView>(R.id.list) }

    /**
     * Thin progress bar shown while a folder listing or search is loading.
     */
    private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear) }
    /**
     * First access also gives the overlay a click listener that swallows taps, so while an
     * attachment download or export runs the list beneath cannot be used.
     */
    private val progressFullSizeView by lazy {
        findViewById<View>(R.id.progress_full_size_overlay).setOnClickListener { ignoreSecondaryClick(it) }
        findViewById<View>(R.id.progress_full_size)
    }

    /**
     * Overlay shown while the search field has focus; its listener swallows taps meant for the
     * list.
     */
    private val contentLocker by lazy {
        findViewById<View>(R.id.content_locker).apply { setOnClickListener { ignoreClick(it) } }
    }

    /**
     * Created lazily; its first use in onCreate comes after the list adapter is assigned, since
     * the builder takes the list view.
     */
    internal val selectionTracker by lazy { createSelectionTracker() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_picker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        BaseActivity.applyAppBarInsets(findViewById(R.id.container))

        emailInputView.run {
            // The end icon sends IME_ACTION_DONE to the edit text, so a tap and the keyboard
            // action take the same path through onEmailEditorAction.
            setEndIconOnClickListener { triggerEditorAction(this, it) }
            editText?.setOnEditorActionListener { v, actionId, event ->
                onEmailEditorAction(v, actionId, event)
            }
        }
        BaseActivity.applyContentInsets(connectivityInputView)
        protocolToggle.addOnButtonCheckedListener { group, checkedId, isChecked ->
            onProtocolToggled(group, checkedId, isChecked)
        }
        // Initial visibility comes from the currently checked button, because the toggle listener
        // above only reports later changes.
        imapConnectivityInputView.visibility =
            if (protocolToggle.checkedButtonId == R.id.protocol_imap) View.VISIBLE else View.GONE
        // Each IMAP field gets a watcher built from that field, the activity and the whole array
        // of four fields.
        arrayOf(imapUsernameLayout, imapPasswordLayout, imapHostLayout, imapPortLayout).apply {
            forEach {
                it.editText?.addTextChangedListener(RequiredFieldWatcher(it, this@EmailPickerActivity, this))
            }
        }
        imapSubmitButton.setOnClickListener { submitImapSettings(it) }
        pop3ConnectivityInputView.visibility =
            if (protocolToggle.checkedButtonId == R.id.protocol_pop3) View.VISIBLE else View.GONE
        // The POP3 fields get the same wiring with their own watcher class.
        arrayOf(pop3UsernameLayout, pop3PasswordLayout, pop3HostLayout, pop3PortLayout).apply {
            forEach {
                it.editText?.addTextChangedListener(
                    SecondaryRequiredFieldWatcher(
                        it,
                        this@EmailPickerActivity,
                        this
                    )
                )
            }
        }
        pop3SubmitButton.setOnClickListener { submitPop3Settings(it) }
        refreshView.setOnRefreshListener { onRefreshRequested(refreshView, this) }
        listView.run {
            BaseActivity.applyContentInsets(this)
            // Column count comes from a resource, so it can differ by screen configuration.
            val columns = resources.getInteger(R.integer.email_grid_columns)
            val gridLayoutManager = GridLayoutManager(this@EmailPickerActivity, columns)
            // The parent-folder row, a null item, spans the full width while folders and messages
            // take one cell each; with three columns a null entry takes all three spans.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    if (listItems[position] == null) {
                        return gridLayoutManager.spanCount
                    }
                    return 1
                }
            }
            layoutManager = gridLayoutManager
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                // View type codes from getItemViewType: anything that is neither Folder nor
                // Message, in practice the null parent row, gets mTypeNone.
                val mTypeNone = 1
                val mTypeFolder = 2
                val mTypeMessage = 3

                // Tints for attachment chips, one per kind of file recognised in onBindViewHolder;
                // colorGray marks files of no recognised kind.
                val colorPink = ColorStateList.valueOf(Color.MAGENTA)
                val colorCyan = ColorStateList.valueOf(Color.CYAN)
                val colorPurple = ColorStateList.valueOf(0xff7f00ff.toInt())
                val colorRed = ColorStateList.valueOf(Color.RED)
                val colorBlue = ColorStateList.valueOf(Color.BLUE)
                val colorGreen = ColorStateList.valueOf(Color.GREEN)
                val colorOrange = ColorStateList.valueOf(0xffff7f00.toInt())
                val colorGray = ColorStateList.valueOf(0x99000000.toInt())

                override fun getItemViewType(position: Int): Int {
                    val item = listItems[position]
                    if (item is Folder) return mTypeFolder
                    if (item is Message) return mTypeMessage
                    return mTypeNone
                }

                override fun getItemCount(): Int {
                    return listItems.size
                }

                // Prefers the personal name and falls back to the address when the name is blank,
                // so a name of only whitespace shows the address.
                fun displayName(h: EmailPickerViewModel.Address): String {
                    val name = h.name
                    return if (name.isBlank()) h.email else name
                }

                // Binds folders and messages; the parent row has nothing to bind because its
                // holder only sets a click handler.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    if (holder is FolderViewHolder) {
                        val folder = listItems[position] as? Folder
                        if (folder != null) {
                            holder.textView().text = formatFolderTitle(folder)
                        }
                    }
                    if (holder is MessageViewHolder) {
                        val message = listItems[position] as? Message
                        if (message != null) {
                            holder.run {
                                // Selection is read on every bind, so a redraw after a selection
                                // change refreshes both indicators.
                                val isSelected = selectionTracker.isSelected(message.key)
                                checkBox().visibility = if (isSelected) View.VISIBLE else View.GONE
                                checkedView().visibility = if (isSelected) View.VISIBLE else View.GONE
                                // Flags 0 gives the default DateUtils format; a message without a
                                // sent date carries 0 from toMessage and so shows the epoch.
                                dateView().text =
                                    DateUtils.formatDateTime(this@EmailPickerActivity, message.date, 0)
                                // Several senders or recipients are joined with commas, each shown
                                // through displayName.
                                fromView().text =
                                    message.from.joinToString(",") { displayName(it) }
                                toView().text =
                                    message.to.joinToString(",") { displayName(it) }
                                subjectView().text = message.subject
                                // Holders are recycled, so chips added for an earlier message are
                                // removed from both the Flow and its parent before new ones go in;
                                // without this, chips would pile up across binds.
                                flow().referencedIds.forEach { id ->
                                    val view = itemView.findViewById<View>(id)
                                    if (view != null) {
                                        flow().removeView(view)
                                        group()?.removeView(view)
                                    }
                                }
                                // One chip per attachment gathered by collectAttachment, inflated
                                // against the attachment group but not attached yet.
                                message.attachments.forEach { attachment ->
                                    val chip = layoutInflater
                                        .inflate(R.layout.view_attachment, group(), false) as Chip
                                    // Both -2 values are WRAP_CONTENT; constrainedWidth keeps a
                                    // long title inside the constraints the Flow sets.
                                    chip.layoutParams =
                                        ConstraintLayout.LayoutParams(-2, -2).apply {
                                            constrainedWidth = true
                                        }
                                    // Flow tracks its members by view id, so each new chip gets a
                                    // freshly generated id.
                                    chip.id = View.generateViewId()
                                    chip.text = attachment.title
                                    // The checks run in order and the first match picks the icon
                                    // and tint; a MIME type no check accepts gets the generic
                                    // document icon in gray.
                                    val pair = when {
                                        PrintCapabilities.isImageMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_image, colorPink
                                        )

                                        PrintCapabilities.isPlainTextMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_text, colorCyan
                                        )

                                        PrintCapabilities.isHtmlMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_html, colorPurple
                                        )

                                        PrintCapabilities.isPdfMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_pdf, colorRed
                                        )

                                        PrintCapabilities.isWordMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_word, colorBlue
                                        )

                                        PrintCapabilities.isExcelMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_excel, colorGreen
                                        )

                                        PrintCapabilities.isPowerPointMime(attachment.mimeType) -> Pair(
                                            R.drawable.ic_chip_powerpoint, colorOrange
                                        )

                                        else -> Pair(R.drawable.ic_chip_document, colorGray)
                                    }
                                    chip.setChipIconResource(pair.first)
                                    chip.chipIconTint = pair.second
                                    // Only chips of a recognised kind get a click listener;
                                    // tapping one starts the download of that attachment, while
                                    // generic documents stay inert.
                                    if (pair.first != R.drawable.ic_chip_document) {
                                        chip.setOnClickListener {
                                            viewModel.downloadAttachment(message, attachment)
                                        }
                                    }
                                    // The chip joins the ConstraintLayout that holds the Flow
                                    // before the Flow references it, since a Flow arranges views
                                    // of its own parent.
                                    group()?.addView(chip)
                                    flow().addView(chip)
                                }
                            }
                        }
                    }
                }

                // Any type other than folder or message falls to the parent-folder holder.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    return if (viewType == mTypeFolder) FolderViewHolder(parent) else if (viewType == mTypeMessage) MessageViewHolder(parent) else ParentFolderViewHolder(parent)
                }

                // Holder for a subfolder row; tapping it opens that folder below the current one.
                inner class FolderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_folder, parent, false)) {
                    private val text = itemView.findViewById<TextView>(R.id.text)

                    fun textView(): TextView {
                        return text
                    }

                    init {
                        itemView.setOnClickListener {
                            // Clicks that arrive while the item has no adapter position, such as
                            // during a layout change, are ignored before listItems is indexed.
                            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                            val folder = listItems[bindingAdapterPosition] as? Folder
                            if (folder != null) {
                                // openSubFolder pushes the current folder and its scroll state
                                // first, so back returns here.
                                viewModel.openSubFolder(folder, listView)
                            }
                        }
                    }
                }

                // Holder for a message card: text views, two selection indicators, and a Flow that
                // lays out attachment chips.
                inner class MessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_message, parent, false)) {
                    private val dateTextView =
                        itemView.findViewById<TextView>(R.id.date)

                    private val fromTextView =
                        itemView.findViewById<TextView>(R.id.from)

                    private val toTextView =
                        itemView.findViewById<TextView>(R.id.to)

                    private val subjectTextView =
                        itemView.findViewById<TextView>(R.id.subject)

                    private val selectedIndicator = itemView.findViewById<View>(R.id.select_checkbox)

                    private val checkedIndicator = itemView.findViewById<View>(R.id.checked)

                    private val attachmentFlow =
                        itemView.findViewById<Flow>(R.id.attachment)

                    /**
                     * The chips are added to the Flow's parent; this is null if that parent is not
                     * a ViewGroup, and then chips are only handed to the Flow.
                     */
                    private val attachmentGroup = attachmentFlow.parent as? ViewGroup


                    fun checkBox(): View {
                        return selectedIndicator
                    }

                    fun checkedView(): View {
                        return checkedIndicator
                    }

                    fun dateView(): TextView {
                        return dateTextView
                    }

                    fun fromView(): TextView {
                        return fromTextView
                    }

                    fun subjectView(): TextView {
                        return subjectTextView
                    }

                    fun toView(): TextView {
                        return toTextView
                    }

                    fun group(): ViewGroup? {
                        return attachmentGroup
                    }

                    fun flow(): Flow {
                        return attachmentFlow
                    }

                    init {
                        // Tapping the card exports just this message; the outcome comes back
                        // through fetchState.
                        itemView.setOnClickListener {
                            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                            val message = listItems[bindingAdapterPosition] as? Message
                            if (message != null) {
                                viewModel.exportMessages(listOf(message))
                            }
                        }
                        // The select control adds this message's key to the tracker, which is how
                        // selection mode starts.
                        itemView.findViewById<View>(R.id.select).setOnClickListener {
                            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                            val message = listItems[bindingAdapterPosition] as? Message
                            if (message != null) {
                                selectionTracker.select(message.key)
                            }
                        }
                    }
                }

                // Holder for the null entry; tapping it goes up one folder through navigateBack.
                inner class ParentFolderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_parent_folder, parent, false)) {
                    init {
                        itemView.setOnClickListener { viewModel.navigateBack(listView) }
                    }
                }
            }
        }
        // From here on the controller is told of every selection change.
        selectionTracker.addObserver(ActionModeController(this))
        // Back first walks the ViewModel's own history; only when navigateBack reports nothing to
        // undo does the activity fall back to the default action.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack(listView)) performDefaultBack(this)
            }
        })
        // After recreation a search left active in the surviving ViewModel is ended, returning to
        // the folder it was opened from.
        if (savedInstanceState != null) {
            viewModel.clearSearch(listView)
        }
        // LiveData gives each new observer the current value, so a recreated activity redraws the
        // existing state at once; settingsState and errorMessage are set back to null by their
        // handlers so they act only once.
        viewModel.screenState.observe(this) { updateViewVisibility(it) }
        viewModel.settingsState.observe(this) { applyConnectivitySettings(it) }
        viewModel.errorMessage.observe(this) { showConnectivityError(it) }
        viewModel.currentFolderState.observe(this) { updateTitle(it) }
        viewModel.items.observe(this) { updateListItems(it) }
        viewModel.loadingState.observe(this) { updateProgressLinear(it) }
        viewModel.fetchState.observe(this) { onFetchStateChanged(it) }
    }

    /**
     * Only the exact path INBOX is replaced by the localized inbox label; other folders, and a
     * search pseudo-folder whose name is empty, return the name as it is.
     */
    private fun formatFolderTitle(folder: Folder): String {
        return if (folder.path == "INBOX") getString(R.string.settings_printer_email_folder_inbox) else folder.name
    }

    private fun triggerEditorAction(textInputLayout: TextInputLayout, view: View) {
        textInputLayout.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * Starts login only for the done action with text matching the platform email pattern,
     * returning false so the event is not consumed; any other action or malformed text returns
     * true, consuming it without effect.
     */
    private fun onEmailEditorAction(
        textView: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        val email = textView.text.toString()
        if (actionId == EditorInfo.IME_ACTION_DONE && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            viewModel.loginWithEmail(email)
            return false
        }
        return true
    }

    /**
     * Hides the keyboard from the window only when the input method is active; with no input
     * method service there is nothing to do.
     */
    private fun hideSoftKeyboard() {
        val r = ContextCompat.getSystemService(
            this,
            InputMethodManager::class.java
        ) ?: return
        if (r.isActive) {
            r.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
    }

    /**
     * The toggle reports both the button that became unchecked and the one that became checked, so
     * each form simply follows its own button's state.
     */
    private fun onProtocolToggled(
        toggle: MaterialButtonToggleGroup,
        checkedId: Int,
        isChecked: Boolean
    ) {
        if (checkedId == R.id.protocol_imap) {
            imapConnectivityInputView.visibility =
                if (isChecked) View.VISIBLE else View.GONE
        } else if (checkedId == R.id.protocol_pop3) {
            pop3ConnectivityInputView.visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
    }

    /**
     * Hides the keyboard, then sends the IMAP form to checkConnectivity; the text is passed as
     * typed, with no trimming or number check here.
     */
    private fun submitImapSettings(v: View) {
        hideSoftKeyboard()
        viewModel.checkConnectivity(
            EmailPickerViewModel.ConnectivitySettings(
                EmailPickerViewModel.Protocol.IMAP,
                imapUsernameLayout.editText?.text.toString(),
                imapPasswordLayout.editText?.text.toString(),
                imapHostLayout.editText?.text.toString(),
                imapPortLayout.editText?.text.toString(),
                when (imapSecurityToggle.checkedButtonId) {
                    // No checked button, or any other id, maps to UNSECURED through the else
                    // branch.
                    R.id.imap_security_ssl -> EmailPickerViewModel.SecurityMode.SSL
                    R.id.imap_security_starttls -> EmailPickerViewModel.SecurityMode.STARTTLS
                    else -> EmailPickerViewModel.SecurityMode.UNSECURED
                }
            )
        )
    }

    /**
     * Same as the IMAP submit, with the POP3 fields and toggle.
     */
    private fun submitPop3Settings(v: View) {
        hideSoftKeyboard()
        viewModel.checkConnectivity(
            EmailPickerViewModel.ConnectivitySettings(
                EmailPickerViewModel.Protocol.POP3,
                pop3UsernameLayout.editText?.text.toString(),
                pop3PasswordLayout.editText?.text.toString(),
                pop3HostLayout.editText?.text.toString(),
                pop3PortLayout.editText?.text.toString(),
                when (pop3SecurityToggle.checkedButtonId) {
                    R.id.pop3_security_ssl -> EmailPickerViewModel.SecurityMode.SSL
                    R.id.pop3_security_starttls -> EmailPickerViewModel.SecurityMode.STARTTLS
                    else -> EmailPickerViewModel.SecurityMode.UNSECURED
                }
            )
        )
    }

    /**
     * The swipe spinner is stopped at once and the thin progress bar takes over; a reload starts
     * only when no load is running and a folder is open, and loadFolder drops that folder's cache
     * first.
     */
    private fun onRefreshRequested(layout: SwipeRefreshLayout, activity: EmailPickerActivity?) {
        layout.isRefreshing = false
        if (viewModel.loadingState.value == EmailPickerViewModel.LoadingState.IDLE) {
            viewModel.currentFolderState.value?.let { viewModel.loadFolder(it) }
        }
    }

    /**
     * Each stage's views show only for their own ScreenState; the progress view covers both
     * processing states.
     */
    private fun updateViewVisibility(state: EmailPickerViewModel.ScreenState) {
        progressView.visibility =
            if (state == EmailPickerViewModel.ScreenState.EMAIL_PROCESSING || state == EmailPickerViewModel.ScreenState.CONNECTIVITY_PROCESSING) View.VISIBLE else {
                View.GONE
            }
        emailInputView.visibility =
            if (state == EmailPickerViewModel.ScreenState.EMAIL_INPUT) View.VISIBLE else View.GONE
        connectivityInputView.visibility =
            if (state == EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT) View.VISIBLE else {
                View.GONE
            }
        refreshView.visibility =
            if (state == EmailPickerViewModel.ScreenState.CONTENT) View.VISIBLE else View.GONE
    }

    /**
     * Fills both forms from a SettingsPair; null, including the null this method writes back, does
     * nothing.
     */
    private fun applyConnectivitySettings(c: EmailPickerViewModel.SettingsPair?) {
        if (c != null) {
            // IMAP is chosen when it has a host or POP3 has none: an empty IMAP host with a POP3
            // host picks POP3, and two empty hosts pick IMAP.
            protocolToggle.check(
                if (c.imap.host.length > 0 || c.pop3.host.isEmpty()) {
                    R.id.protocol_imap
                } else {
                    R.id.protocol_pop3
                }
            )
            imapUsernameLayout.editText?.setText(c.imap.username)
            // Password fields are always cleared and never prefilled.
            imapPasswordLayout.editText?.setText(null)
            imapHostLayout.editText?.setText(c.imap.host)
            imapPortLayout.editText?.setText(c.imap.port)
            imapSecurityToggle.check(
                when (c.imap.security) {
                    EmailPickerViewModel.SecurityMode.UNSECURED -> R.id.imap_security_unsecured
                    EmailPickerViewModel.SecurityMode.STARTTLS -> R.id.imap_security_starttls
                    EmailPickerViewModel.SecurityMode.SSL -> R.id.imap_security_ssl
                }
            )
            pop3UsernameLayout.editText?.setText(c.pop3.username)
            pop3PasswordLayout.editText?.setText(null)
            pop3HostLayout.editText?.setText(c.pop3.host)
            pop3PortLayout.editText?.setText(c.pop3.port)
            pop3SecurityToggle.check(
                when (c.pop3.security) {
                    EmailPickerViewModel.SecurityMode.UNSECURED -> R.id.pop3_security_unsecured
                    EmailPickerViewModel.SecurityMode.STARTTLS -> R.id.pop3_security_starttls
                    EmailPickerViewModel.SecurityMode.SSL -> R.id.pop3_security_ssl
                }
            )
            // Any old error is hidden, and the value is reset to null so the same settings are not
            // applied again when an observer registers anew.
            errorConnectivityInputView.visibility = View.GONE
            viewModel.settingsState.value = null
        }
    }

    /**
     * Every menu item is visible only while the content stage is showing.
     */
    private fun updateMenuVisibility(menu: Menu, state: EmailPickerViewModel.ScreenState) {
        for (i in 0..<menu.size()) {
            menu.getItem(i).setVisible(state == EmailPickerViewModel.ScreenState.CONTENT)
        }
    }

    /**
     * Collapses the search field and resets the ViewModel, which forgets the stored server
     * settings, folder history and caches and returns to email entry.
     */
    private fun onClearConfirmed(di: DialogInterface?, i: Int) {
        searchMenuItem?.collapseActionView()
        viewModel.reset()
    }

    /**
     * Shows a non-null message in the error panel, then sets it back to null so it is shown once
     * and not again after recreation.
     */
    private fun showConnectivityError(message: String?) {
        if (message != null) {
            errorConnectivityInputView.visibility = View.VISIBLE
            errorText.text = message
            viewModel.errorMessage.value = null
        }
    }

    /**
     * An unset folder, or one whose title is empty such as a search pseudo-folder, takes the
     * fallback title.
     */
    private fun updateTitle(folder: Folder?) {
        setTitle(if (folder != null) formatFolderTitle(folder).ifEmpty { getString(R.string.initials_initial) } else getString(R.string.initials_initial))
        // Pull-to-refresh needs a folder to reload.
        refreshView.isEnabled = folder != null
    }

    /**
     * Copies the new list and redraws everything; the list is replaced as a whole, never patched.
     */
    private fun updateListItems(list: List<Any?>?) {
        listItems.clear()
        listItems.addAll(list!!)
        listView.adapter?.notifyDataSetChanged()
    }

    private fun updateProgressLinear(state: EmailPickerViewModel.LoadingState) {
        progressLinearView.visibility =
            if (state == EmailPickerViewModel.LoadingState.PROCESSING) View.VISIBLE else {
                View.GONE
            }
    }

    /**
     * The full-screen overlay follows PROCESSING; ERROR opens one retry snackbar, any other state
     * dismisses it, and DONE with a pending result returns that intent to the caller and closes
     * the screen.
     */
    private fun onFetchStateChanged(state: EmailPickerViewModel.FetchState) {
        progressFullSizeView.visibility =
            if (state == EmailPickerViewModel.FetchState.PROCESSING) View.VISIBLE else {
                View.GONE
            }
        // The snackbar == null check keeps repeated ERROR values from stacking snackbars.
        if (state == EmailPickerViewModel.FetchState.ERROR && snackbar == null) {
            snackbar =
                Snackbar.make(
                    progressFullSizeView,
                    R.string.email_picker_fetch_error,
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.action_retry) { retryFetch(this, it) }
                    .apply { show() }
        }
        if (state != EmailPickerViewModel.FetchState.ERROR) {
            snackbar?.run { dismiss() }
            snackbar = null
        }
        // DONE without a pending result leaves the screen open.
        if (state == EmailPickerViewModel.FetchState.DONE && viewModel.pendingResult != null) {
            setResult(RESULT_OK, viewModel.pendingResult)
            finish()
        }
    }

    /**
     * Moving back to IDLE hides the overlay and, through onFetchStateChanged, dismisses the
     * snackbar; the failed request itself is not sent again here.
     */
    private fun retryFetch(activity: EmailPickerActivity, view: View) {
        viewModel.fetchState.value = EmailPickerViewModel.FetchState.IDLE
    }

    /**
     * Sets up search in the toolbar and ties menu visibility to the screen stage.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.email_picker, menu)
        val item = menu.findItem(R.id.action_search)
        item?.run {
            this@EmailPickerActivity.searchMenuItem = this
            val searchView = this.actionView as SearchView
            // Cleared by the search listeners to skip restoring the query on the next focus change.
            val restoreQuery = Ref.BooleanRef()
            restoreQuery.element = true
            // Refinement lets a suggestion be copied into the field for editing.
            searchView.isQueryRefinementEnabled = true
            val r = ContextCompat.getSystemService(
                this@EmailPickerActivity,
                SearchManager::class.java
            )
            // The searchable configuration for this activity comes from SearchManager; without the
            // service, null is passed.
            searchView.setSearchableInfo(r?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(SuggestionClickListener(searchView, restoreQuery))
            searchView.setOnQueryTextListener(SearchQueryListener(restoreQuery, searchView))
            searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
                onSearchFocusChanged(
                    this@EmailPickerActivity, restoreQuery, this, searchView, view,
                    hasFocus
                )
            }
            // Collapsing the search field ends the search and returns to the folder it started
            // from.
            setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.clearSearch(listView)
                    return true
                }
            })
        }
        // Registered each time the menu is created, so the new menu follows the stage.
        viewModel.screenState.observe(this) { updateMenuVisibility(menu, it) }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs on every focus change of the search field.
     */
    private fun onSearchFocusChanged(
        activity: EmailPickerActivity,
        restoreQuery: Ref.BooleanRef,
        item: MenuItem,
        view: SearchView,
        view2: View?,
        hasFocus: Boolean
    ) {
        // While the field has focus the locker covers the list.
        contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
        // Unless a listener cleared the flag, the field is brought back in line with the
        // ViewModel: no active query collapses it, an active query is put back without submitting.
        if (restoreQuery.element) {
            val query = viewModel.searchQuery
            if (query == null) {
                item.collapseActionView()
            } else {
                view.setQuery(query, false)
            }
        }
        // The flag is re-armed so the next focus change restores again.
        restoreQuery.element = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A submitted search arrives as ACTION_SEARCH; a missing query becomes an empty string, is
        // recorded for suggestions and starts a search.
        if (intent?.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            EmailSearchSuggestionsProvider.recordQuery(application, query)
            viewModel.startSearch(query, listView)
        }
    }

    /**
     * The clear item asks for confirmation first; OK runs onClearConfirmed, Cancel does nothing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clear_search) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder(this@EmailPickerActivity)
                .setTitle(R.string.title_dialog_clear_search)
                .setMessage(getString(R.string.support_clear_search_history))
                .setPositiveButton(R.string.action_ok) { di, i -> onClearConfirmed(di, i) }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The tracker restores and saves its selected keys in the same bundle as the activity state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        selectionTracker.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Keys are the String Message.key values held in string storage, and any item may be selected.
     */
    private fun createSelectionTracker(): SelectionTracker<String> {
        return SelectionTracker.Builder(
            "email_selection",
            listView,
            KeyIndexer(this),
            MessageDetailsLookup(this),
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything())
            .build()
    }

    /**
     * Content provider for recent search suggestions, keyed by an authority read from a string
     * resource.
     */
    class EmailSearchSuggestionsProvider : BaseSuggestionsProvider() {
        companion object {
            /**
             * A null context yields an empty authority.
             */
            fun authority(context: Context?): String {
                return context?.getString(R.string.support_authority_email_search_suggestions) ?: ""
            }

            fun recordQuery(context: Context, query: String) {
                BaseSuggestionsProvider.saveQuery(context, authority(context), query)
            }
        }

        /**
         * Sets up suggestions under the same authority that recordQuery writes to.
         */
        override fun onCreate(): Boolean {
            setupSuggestions(authority(context))
            return super.onCreate()
        }
    }

    /**
     * Starts this activity with no input and turns the returned intent into a Result.
     */
    class SelectEmailContract : ActivityResultContract<Void?, SelectEmailContract.Result?>() {
        companion object {}

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, EmailPickerActivity::class.java)
        }

        /**
         * The result code is not checked: any intent with both data and a type becomes a Result,
         * while a missing intent, data or type gives null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Result? {
            return intent?.run {
                val uri = data ?: return null
                val mimeType = type ?: return null
                Result(uri, mimeType)
            }
        }

        data class Result(
            val uri: Uri,
            val mimeType: String
        )
    }

    /**
     * Holds all mail state and logic. UI state lives in LiveData set on the main thread, mail
     * access runs in viewModelScope on Dispatchers.IO, and results come back through
     * withContext(Dispatchers.Main).
     */
    class EmailPickerViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * While true, the current Folder is a search pseudo-folder whose path is the query;
         * itemsFor skips the cache and withRootItem adds no parent row.
         */
        internal var searching = false
        /**
         * Id of the newest folder load; openFolder and reset clear it, and the error path in
         * loadFolder acts only while its own id still matches.
         */
        internal var currentFetchId: String? = null
        /**
         * Intent for the caller; onFetchStateChanged finishes with it once fetchState reaches
         * DONE.
         */
        var pendingResult: Intent? = null
        internal val client: OkHttpClient = OkHttpClient.Builder().withHostSettings(app).build()
        /**
         * Prefetches headers and content structure for a whole message array in one fetch call,
         * which toMessage then reads.
         */
        private val fetchProfile = FetchProfile().apply {
            add(FetchProfile.Item.ENVELOPE)
            add(FetchProfile.Item.CONTENT_INFO)
        }
        /**
         * Declared before mailStore and folderStack because property initialisers run top to
         * bottom and both of those read preferences.
         */
        private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        /**
         * Built from saved settings but left unconnected; each operation connects and closes it.
         * Null when no complete settings are saved.
         */
        internal var mailStore: Store? = loadConnectivitySettings()?.let { createMailStoreFor(it) }
        /**
         * Folders to return to, newest last; a null entry stands for no folder being open. Starts
         * from the stack saved in preferences.
         */
        internal val folderStack = ArrayDeque<Folder?>(loadFolderStack())
        /**
         * Saved list view state per folder, keyed by Folder instance; Folder does not override
         * equals, so a lookup hits only with the stored instance, which is the one navigateBack
         * pops.
         */
        private val scrollStates =
            mutableMapOf<Folder?, SparseArray<Parcelable>>()
        /**
         * Listing results per folder path, used by itemsFor outside searches; loadFolder removes
         * an entry before refetching it.
         */
        internal val folderMessageCache = mutableMapOf<String, List<Any?>>()
        /**
         * Taken by all four operations that touch a store around connect and close, so two
         * coroutines do not work on a store at once.
         */
        private val storeMutex = Mutex()
        /**
         * Starts at CONTENT when saved settings produced a store, otherwise at email entry.
         */
        val screenState: MutableLiveData<ScreenState> =
            MutableLiveData(if (mailStore != null) ScreenState.CONTENT else ScreenState.EMAIL_INPUT)

        /**
         * One-shot values, like errorMessage below: the activity applies or shows them and then
         * sets them back to null.
         */
        val settingsState = MutableLiveData<SettingsPair?>(null)

        val errorMessage = MutableLiveData<String?>(null)

        /**
         * Restored from preferences; null when nothing or unparseable JSON is saved.
         */
        val currentFolderState = MutableLiveData<Folder?>(loadCurrentFolder())
        val loadingState = MutableLiveData(LoadingState.IDLE)
        val items = MutableLiveData<List<Any?>>(emptyList())
        val fetchState: MutableLiveData<FetchState> = MutableLiveData(FetchState.IDLE)
        /**
         * Query of the active search, put back into the search field when it regains focus; null
         * outside a search.
         */
        var searchQuery: String? = null
            private set

        /**
         * Runs after all initialisers above, so an account that opens in CONTENT starts loading
         * its saved folder right away.
         */
        init {
            if (screenState.value == ScreenState.CONTENT) {
                items.value = itemsFor(currentFolderState.value)
            }
        }

        /**
         * Null gives an empty list. Outside a search a cached listing is shown at once with its
         * parent row; otherwise a load starts and only the parent row is returned until results
         * arrive.
         */
        private fun itemsFor(folder: Folder?): List<Any?> {
            if (folder == null) {
                return emptyList()
            }
            val cached = folderMessageCache[folder.path]
            if (cached != null && !searching) {
                return withRootItem(cached)
            }
            loadFolder(folder)
            return withRootItem()
        }

        /**
         * Returns null if any of the six keys is missing, so a partly saved account counts as
         * none. Type and security are stored as enum names and read back with valueOf.
         */
        private fun loadConnectivitySettings(): ConnectivitySettings? {
            val typeString = prefs.getString("email_type", null) ?: return null
            val type = Protocol.valueOf(typeString)
            val username = prefs.getString("email_username", null) ?: return null
            val password = prefs.getString("email_password", null) ?: return null
            val host = prefs.getString("email_host", null) ?: return null
            val port = prefs.getString("email_port", null) ?: return null
            val securityString = prefs.getString("email_security", null) ?: return null
            val security = SecurityMode.valueOf(securityString)
            return ConnectivitySettings(type, username, password, host, port, security)
        }

        /**
         * Reads the folder as JSON; parse failures are reported to analytics and treated as no
         * folder.
         */
        private fun loadCurrentFolder(): Folder? {
            return try {
                val currentFolderString = prefs.getString("email_folder", null) ?: return null
                folderFromJson(JSONObject(currentFolderString))
            } catch (ex: Exception) {
                AnalyticsLogger.recordException(ex)
                null
            }
        }

        /**
         * A missing key gives an empty stack; any parse failure is reported and also gives an
         * empty stack.
         */
        private fun loadFolderStack(): List<Folder?> {
            return try {
                val stack = mutableListOf<Folder?>()
                val stackString = prefs.getString("email_stack", null)
                if (stackString != null) {
                    val stackArray = JSONArray(stackString)
                    for (i in 0..<stackArray.length()) {
                        val obj = stackArray.optJSONObject(i)
                        // JSON null entries, written by saveFolderStack for null folders, come
                        // back as null.
                        stack.add(obj?.let { folderFromJson(it) })
                    }
                }
                stack
            } catch (ex: Exception) {
                AnalyticsLogger.recordException(ex)
                emptyList()
            }
        }

        /**
         * Maps settings to a JavaMail store: scheme from the protocol, at most one TLS property
         * from the security mode, and credentials in the URL. The store is returned unconnected.
         */
        private fun createMailStoreFor(settings: ConnectivitySettings): Store {
            val protocolScheme = when (settings.type) {
                Protocol.IMAP -> "imap"
                Protocol.POP3 -> "pop3"
            }
            val props = Properties()
            when (settings.security) {
                // For IMAP with SSL this sets mail.imap.ssl.enable; for POP3 with STARTTLS it sets
                // mail.pop3.starttls.required, which makes the connection fail if the server
                // cannot switch to TLS.
                SecurityMode.SSL -> props.setProperty("mail.$protocolScheme.ssl.enable", "true")
                SecurityMode.STARTTLS -> props.setProperty(
                    "mail.$protocolScheme.starttls.required", "true"
                )

                SecurityMode.UNSECURED -> {}
            }
            // A new session is made for every store, carrying only these properties.
            val session = Session.getInstance(props)
            // A port that is not a number becomes -1, which JavaMail takes as no port given, so
            // the protocol default is used.
            val storeUrl = URLName(
                protocolScheme, settings.host, settings.port.toIntOrNull() ?: -1,
                null, settings.username, settings.password
            )
            return when (settings.type) {
                Protocol.IMAP -> IMAPStore(session, storeUrl)
                Protocol.POP3 -> POP3Store(session, storeUrl)
            }
        }

        // Outside of a search, every folder but the root starts with a null entry that stands for the parent folder.
        internal fun withRootItem(list: List<Any?> = emptyList()): List<Any?> {
            // Example: in INBOX a cached [a, b] becomes [null, a, b]; at the root, whose path is
            // empty, or during a search it stays [a, b].
            val prefix: List<Any?> = if (!searching && currentFolderState.value?.path != "") {
                listOf(null)
            } else {
                emptyList()
            }
            return prefix + list
        }

        /**
         * Clearing the fetch id makes a load still running for the old folder drop its results;
         * the folder is set before itemsFor because withRootItem reads it.
         */
        internal fun openFolder(folder: Folder?) {
            currentFetchId = null
            loadingState.value = LoadingState.IDLE
            currentFolderState.value = folder
            items.value = itemsFor(folder)
        }

        /**
         * Passing null writes null for every key, which SharedPreferences treats as removal, so
         * loadConnectivitySettings then returns null.
         */
        internal fun saveConnectivitySettings(b: ConnectivitySettings?) {
            prefs.edit().putString("email_type", b?.type?.name)
                .putString("email_username", b?.username)
                .putString("email_password", b?.password)
                .putString("email_host", b?.host).putString("email_port", b?.port)
                .putString("email_security", b?.security?.name)
                .apply()
        }

        /**
         * Null removes the saved folder.
         */
        internal fun saveCurrentFolder(f: Folder?) {
            prefs.edit().putString("email_folder", f?.let { folderToJson(it).toString() })
                .apply()
        }

        /**
         * Stores the stack as a JSON array, writing JSONObject.NULL for null folders so positions
         * are kept.
         */
        internal fun saveFolderStack(list: List<Folder?>) {
            val listString = JSONArray()
            list.forEach {
                listString.put(it?.let { folder -> folderToJson(folder) } ?: JSONObject.NULL)
            }
            prefs.edit().putString("email_stack", listString.toString())
                .apply()
        }

        /**
         * Missing keys read as empty strings.
         */
        private fun folderFromJson(obj: JSONObject): Folder {
            return Folder(obj.optString("path"), obj.optString("name"))
        }

        private fun folderToJson(f: Folder): JSONObject {
            val obj = JSONObject()
            obj.put("path", f.path)
            obj.put("name", f.name)
            return obj
        }

        /**
         * Visits the part itself first, then recurses into every body part of a multipart, depth
         * first in document order.
         */
        private fun walkMessageParts(part: Part, visitor: (Part) -> Unit) {
            visitor(part)
            if (part.isMimeType("multipart/*")) {
                // The multipart is parsed from the part's data source on each visit.
                val multipart = MimeMultipart(part.dataHandler.dataSource)
                for (i in 0..<multipart.count) {
                    walkMessageParts(multipart.getBodyPart(i), visitor)
                }
            }
        }

        /**
         * Uses the charset parameter of the content type, mapped to a Java charset name; a missing
         * parameter or any failure, such as an unknown charset, gives UTF-8.
         */
        private fun partCharset(part: Part): java.nio.charset.Charset {
            return try {
                val name = jakarta.mail.internet.ContentType(part.contentType).getParameter("charset")
                if (name != null) java.nio.charset.Charset.forName(MimeUtility.javaCharset(name)) else Charsets.UTF_8
            } catch (ex: Exception) {
                Charsets.UTF_8
            }
        }

        /**
         * Subfolders are searched before the folder's own messages, and matches are appended in
         * that order. Each folder is opened read-only and closed without expunging.
         */
        private fun searchFolder(folder: MailFolder, term: OrTerm, messages: MutableList<Message>) {
            if ((folder.type and MailFolder.HOLDS_FOLDERS) != 0) {
                for (subFolder in folder.list()) {
                    searchFolder(subFolder, term, messages)
                }
            }
            if ((folder.type and MailFolder.HOLDS_MESSAGES) != 0) {
                folder.open(MailFolder.READ_ONLY)
                // Matched messages are prefetched in one call before toMessage reads them.
                val found = folder.search(term).also { folder.fetch(it, fetchProfile) }
                for (mailMessage in found) {
                    messages.add(toMessage(mailMessage))
                }
                folder.close(false)
            }
        }

        /**
         * The full name becomes the path that getFolder later takes; the short name is for
         * display.
         */
        private fun toFolder(folder: MailFolder): Folder {
            return Folder(folder.fullName, folder.name)
        }

        /**
         * Builds the list entry: attachments from all parts, missing From or To as empty lists, a
         * missing sent date as 0. uid takes the message number, which getMessage later looks up.
         */
        private fun toMessage(mailMessage: MailMessage): Message {
            val attachments = ArrayList<Attachment>()
            walkMessageParts(mailMessage) { collectAttachment(attachments, it) }
            val from = mailMessage.from?.map { toAddress(it) } ?: emptyList()
            val to = mailMessage.getRecipients(MailMessage.RecipientType.TO)?.map { toAddress(it) } ?: emptyList()
            return Message(
                mailMessage.messageNumber,
                mailMessage.folder.fullName,
                mailMessage.sentDate?.time ?: 0L,
                from,
                to,
                mailMessage.subject,
                attachments
            )
        }

        /**
         * A part counts as an attachment only if it has a non-empty file name, inline images
         * included.
         */
        private fun collectAttachment(attachments: MutableList<Attachment>, part: Part) {
            val fileName: CharSequence? = part.fileName
            if (!fileName.isNullOrEmpty()) {
                // Encoded-word file names are decoded to readable text, which becomes the chip
                // title.
                val title = MimeUtility.decodeText(part.fileName)
                // A generic octet-stream type is replaced by a guess from the extension, so
                // report.pdf passes pdf to the lookup and a name without a dot passes an empty
                // extension; any other type keeps only the text before ';', so application/pdf;
                // name=x gives application/pdf.
                val mimeType = if (part.contentType.startsWith("application/octet-stream")) {
                    PrintCapabilities.mimeHelper.getMimeTypeForExtension(title.substringAfterLast(".", ""))
                } else {
                    part.contentType.substringBefore(';')
                }
                attachments.add(Attachment(mimeType, title))
            }
        }

        /**
         * Internet addresses keep address and personal name, with nulls as empty strings; any
         * other kind becomes its string form with no name.
         */
        private fun toAddress(address: MailAddress): Address {
            if (address is InternetAddress) {
                return Address(address.address ?: "", address.personal ?: "")
            }
            return Address(address.toString(), "")
        }

        /**
         * Same mapping, into the address type of the export document.
         */
        private fun toDocumentAddress(address: MailAddress): EmailDocument.EmailAddress {
            if (address is InternetAddress) {
                return EmailDocument.EmailAddress(address.address ?: "", address.personal ?: "")
            }
            return EmailDocument.EmailAddress(address.toString(), "")
        }

        /**
         * Reloads one folder or runs the active search. It drops the cache entry, shows just the
         * parent row, tags the request with a new random id and marks loading before moving to IO.
         */
        fun loadFolder(folder: Folder) {
            folderMessageCache.remove(folder.path)
            items.value = withRootItem(emptyList())
            val fetchId = UUID.randomUUID().toString()
            currentFetchId = fetchId
            loadingState.value = LoadingState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                val folders = ArrayList<Folder>()
                val messages = ArrayList<Message>()
                try {
                    // Close and unlock come after the try and catch, so they run whether the
                    // listing succeeded or not.
                    storeMutex.lock()
                    mailStore?.connect()
                    if (searching) {
                        // In a search the pseudo-folder's path is the query, matched against
                        // sender, To, Cc, Bcc, subject or body in every top-level folder and its
                        // subfolders.
                        val term = folder.path
                        val searchTerm = OrTerm(
                            arrayOf<SearchTerm>(
                                FromStringTerm(term),
                                RecipientStringTerm(MailMessage.RecipientType.TO, term),
                                RecipientStringTerm(MailMessage.RecipientType.CC, term),
                                RecipientStringTerm(MailMessage.RecipientType.BCC, term),
                                SubjectTerm(term),
                                BodyTerm(term)
                            )
                        )
                        mailStore?.defaultFolder?.list()?.forEach { searchFolder(it, searchTerm, messages) }
                    } else if (folder.path == "") {
                        // The root, with an empty path, lists only top-level folders and no
                        // messages.
                        mailStore?.defaultFolder?.list()?.forEach { folders.add(toFolder(it)) }
                    } else {
                        // Any other folder lists its subfolders first and then, if it holds
                        // messages, all of them, prefetched in one call.
                        mailStore?.getFolder(folder.path)?.let { mailFolder ->
                            if ((mailFolder.type and MailFolder.HOLDS_FOLDERS) != 0) {
                                for (subFolder in mailFolder.list()) {
                                    folders.add(toFolder(subFolder))
                                }
                            }
                            if ((mailFolder.type and MailFolder.HOLDS_MESSAGES) != 0) {
                                mailFolder.open(MailFolder.READ_ONLY)
                                val found = mailFolder.messages.also { mailFolder.fetch(it, fetchProfile) }
                                for (mailMessage in found) {
                                    messages.add(toMessage(mailMessage))
                                }
                                mailFolder.close(false)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                    // A failed listing shows the error and is not merged, so no empty folder is cached.
                    withContext(Dispatchers.Main) {
                        if (currentFetchId == fetchId) {
                            currentFetchId = null
                            loadingState.value = LoadingState.IDLE
                            errorStateCoroutine(this@EmailPickerViewModel)
                        }
                    }
                }
                // Results of an outdated request are dropped.
                withContext(Dispatchers.Main) { mergeFoldersCoroutine(this@EmailPickerViewModel, fetchId, folders, messages, folder) }
                // After reset mailStore is null; then nothing is listed and nothing is closed.
                mailStore?.close()
                storeMutex.unlock()
            }
        }

        /**
         * Saves one attachment to the cache directory and reports its URI; fetchState PROCESSING
         * shows the blocking overlay until a result or error arrives.
         */
        fun downloadAttachment(message: Message, attachment: Attachment) {
            fetchState.value = FetchState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    storeMutex.lock()
                    mailStore?.connect()
                    var attachmentUri: Uri? = null
                    mailStore?.getFolder(message.folderPath)?.let { mailFolder ->
                        mailFolder.open(MailFolder.READ_ONLY)
                        // uid holds the message number from toMessage, which is what getMessage
                        // takes.
                        val mailMessage: MailMessage? = mailFolder.getMessage(message.uid)
                        if (mailMessage != null) {
                            walkMessageParts(mailMessage) { part ->
                                val fileName: CharSequence? = part.fileName
                                // Parts are matched by decoded file name against the chip title;
                                // if several match, each overwrites the same file and the last one
                                // wins.
                                if (!fileName.isNullOrEmpty() && MimeUtility.decodeText(part.fileName) == attachment.title) {
                                    val file = cacheFileFor(attachment.title)
                                    FileOutputStream(file).use { part.inputStream.copyTo(it) }
                                    attachmentUri = Uri.fromFile(file)
                                }
                            }
                        }
                        mailFolder.close(false)
                    }
                    // No matching part becomes an exception and is handled like any other failure.
                    val uri = attachmentUri ?: throw Exception("Failed find attachment in message")
                    withContext(Dispatchers.Main) { returnAttachmentCoroutine(this@EmailPickerViewModel, uri, attachment) }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                    withContext(Dispatchers.Main) { returnErrorCoroutine(this@EmailPickerViewModel) }
                }
                mailStore?.close()
                storeMutex.unlock()
            }
        }

        /**
         * Resolves the attachment file inside the external cache directory and throws for any name
         * whose canonical path lands outside it, such as a title of ../x.pdf; the caller then
         * reports an error.
         */
        private fun cacheFileFor(name: String): File {
            val dir = app.externalCacheDir
            val file = File(dir, name)
            val basePath = (dir ?: File("")).canonicalPath
            // The separator is appended so a sibling directory whose name merely starts with the
            // cache path does not pass.
            if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                throw Exception("Attachment path outside of cache directory")
            }
            return file
        }

        /**
         * Exports the given messages to one JSON document: bodies, Cc and Bcc are reread from the
         * server, while dates, senders, To, subject and attachment titles come from the listing
         * objects.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun exportMessages(messages: List<Message>) {
            fetchState.value = FetchState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    storeMutex.lock()
                    mailStore?.connect()
                    // The file name carries the current time in milliseconds to tell exports
                    // apart.
                    val uri = Uri.fromFile(
                        File(app.externalCacheDir, "email_" + System.currentTimeMillis() + ".json")
                    )
                    val documentMessages = buildList {
                        for (message in messages) {
                            // A folder the store does not return skips that message.
                            val mailFolder = mailStore?.getFolder(message.folderPath) ?: continue
                            mailFolder.open(MailFolder.READ_ONLY)
                            val mailMessage: MailMessage? = mailFolder.getMessage(message.uid)
                            if (mailMessage != null) {
                                var html = ""
                                var text = ""
                                // Named parts with a content id, kept in order and keyed by the id
                                // without angle brackets, so <logo> becomes logo.
                                val inlineParts = LinkedHashMap<String, Part>()
                                walkMessageParts(mailMessage) { part ->
                                    val fileName: CharSequence? = part.fileName
                                    if (!fileName.isNullOrEmpty()) {
                                        (part as? jakarta.mail.internet.MimePart)?.contentID?.let {
                                            inlineParts[it.trim('<', '>')] = part
                                        }
                                    } else if (part.isMimeType("text/html") && html.isEmpty()) {
                                        // Only the first text/html and the first text/plain part
                                        // without a file name are read, each with its own charset.
                                        html = part.inputStream.reader(partCharset(part)).readText()
                                    } else if (part.isMimeType("text/plain") && text.isEmpty()) {
                                        text = part.inputStream.reader(partCharset(part)).readText()
                                    }
                                }
                                // HTML keeps only the body element, turned into a div so it can be
                                // nested: <html><head>..</head><body class=a>Hi</body></html>
                                // gives <div class=a>Hi</div>. Without a <body tag the HTML is
                                // used whole.
                                var body = if (!html.isBlank()) {
                                    html.replaceBefore("<body", "").replaceAfter("</body>", "")
                                        .replace("<body", "<div").replace("body>", "div>")
                                } else {
                                    // Plain text has each CRLF or LF turned into a line break tag,
                                    // so a\r\nb gives a<br />b.
                                    Regex("(\r\n|\n)").replace(text, "<br />")
                                }
                                // Inline parts referenced by content id are embedded as data URIs.
                                for ((key, part) in inlineParts) {
                                    // Each cid reference used in the body, such as cid:logo, is
                                    // replaced everywhere by a data URI built from the part's type
                                    // and its base64 bytes.
                                    val cid = "cid:$key"
                                    if (body.contains(cid)) {
                                        val mimeType = part.contentType.substringBefore(';')
                                        body = body.replace(
                                            cid,
                                            "data:" + mimeType + ";base64," + Base64.encode(part.inputStream.readBytes())
                                        )
                                    }
                                }
                                val from = buildList {
                                    for (address in message.from) {
                                        add(EmailDocument.EmailAddress(address.email, address.name))
                                    }
                                }
                                val to = buildList {
                                    for (address in message.to) {
                                        add(EmailDocument.EmailAddress(address.email, address.name))
                                    }
                                }
                                // Cc and Bcc are not kept in the listing, so they are read from
                                // the server copy.
                                val cc = mailMessage.getRecipients(MailMessage.RecipientType.CC)
                                    ?.map { toDocumentAddress(it) } ?: emptyList()
                                val bcc = mailMessage.getRecipients(MailMessage.RecipientType.BCC)
                                    ?.map { toDocumentAddress(it) } ?: emptyList()
                                val attachmentTitles = buildList {
                                    for (attachment in message.attachments) {
                                        add(attachment.title)
                                    }
                                }
                                add(
                                    EmailDocument.Message(
                                        message.date, from, to, cc, bcc, message.subject, body,
                                        attachmentTitles
                                    )
                                )
                            }
                            mailFolder.close(false)
                        }
                    }
                    // Writes the document to the cache file, then reports its URI on the main
                    // thread.
                    EmailDocument.Companion.save(EmailDocument(documentMessages), uri)
                    withContext(Dispatchers.Main) { returnMessagesCoroutine(this@EmailPickerViewModel, uri) }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                    withContext(Dispatchers.Main) { errorStateCoroutine(this@EmailPickerViewModel) }
                }
                mailStore?.close()
                storeMutex.unlock()
            }
        }

        /**
         * Tests typed settings with a new store rather than mailStore, showing the processing
         * stage meanwhile. Success hands the settings and the connected store on; any Throwable,
         * errors included, goes to the error handler.
         */
        fun checkConnectivity(connectivitySettings: ConnectivitySettings) {
            screenState.value = ScreenState.CONNECTIVITY_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                val store = createMailStoreFor(connectivitySettings)
                try {
                    storeMutex.lock()
                    store.connect()
                    withContext(Dispatchers.Main) { connectivityDoneCoroutine(this@EmailPickerViewModel, connectivitySettings, store) }
                } catch (ex: Throwable) {
                    AnalyticsLogger.recordException(ex)
                    withContext(Dispatchers.Main) { connectivityErrorCoroutine(this@EmailPickerViewModel, ex) }
                }
                // The test store is closed and the lock released on both paths.
                store.close()
                storeMutex.unlock()
            }
        }

        /**
         * Shows the processing stage and runs the email lookup on IO.
         */
        fun loginWithEmail(email: String) {
            screenState.value = ScreenState.EMAIL_PROCESSING
            viewModelScope.launch(Dispatchers.IO) { autoConfigCoroutine(this@EmailPickerViewModel, email) }
        }

        /**
         * Returns true when it handled back: EMAIL_PROCESSING and CONNECTIVITY_INPUT step back to
         * email entry, CONNECTIVITY_PROCESSING to CONNECTIVITY_INPUT, and CONTENT pops one folder;
         * any other stage returns false.
         */
        fun navigateBack(listView: RecyclerView): Boolean {
            return when (screenState.value) {
                ScreenState.EMAIL_PROCESSING, ScreenState.CONNECTIVITY_INPUT -> {
                    screenState.value = ScreenState.EMAIL_INPUT
                    true
                }

                ScreenState.CONNECTIVITY_PROCESSING -> {
                    screenState.value = ScreenState.CONNECTIVITY_INPUT
                    true
                }

                ScreenState.CONTENT -> {
                    // Any fetch state but IDLE, or an empty stack, leaves back to the activity;
                    // otherwise with a stack [root, INBOX] while in Sent, INBOX opens and [root]
                    // remains.
                    if (fetchState.value == FetchState.IDLE && !folderStack.isEmpty()) {
                        openFolder(folderStack.removeLast())
                        // The popped folder is now current, so its saved view state, if any, is
                        // removed and applied to the list.
                        scrollStates.remove(currentFolderState.value)?.let {
                            listView.restoreHierarchyState(it)
                        }
                        true
                    } else {
                        false
                    }
                }

                else -> false
            }
        }

        /**
         * Only acts during a search: the flag is cleared before navigateBack so the folder it
         * reopens uses the cache and gets its parent row again.
         */
        fun clearSearch(listView: RecyclerView) {
            if (searching) {
                searching = false
                searchQuery = null
                navigateBack(listView)
            }
        }

        /**
         * Pushes the current folder and a snapshot of the list's view state under it, then opens
         * the new folder.
         */
        fun openSubFolder(folder: Folder, listView: RecyclerView) {
            folderStack.addLast(currentFolderState.value)
            scrollStates[currentFolderState.value] =
                SparseArray<Parcelable>().also { listView.saveHierarchyState(it) }
            openFolder(folder)
        }

        /**
         * The search flag and query are set first so openFolder skips the cache and loadFolder
         * searches; the pseudo-folder has the query as path and an empty name.
         */
        fun startSearch(query: String, listView: RecyclerView) {
            searching = true
            searchQuery = query
            openSubFolder(Folder(query, ""), listView)
        }

        /**
         * Forgets the account: removes saved settings, folder and stack, clears memory state,
         * drops interest in any running load by clearing its id, and returns to email entry.
         */
        fun reset() {
            saveConnectivitySettings(null)
            mailStore = null
            folderStack.clear()
            scrollStates.clear()
            saveFolderStack(emptyList())
            currentFolderState.value = null
            saveCurrentFolder(null)
            items.value = emptyList()
            currentFetchId = null
            loadingState.value = LoadingState.IDLE
            folderMessageCache.clear()
            screenState.value = ScreenState.EMAIL_INPUT
        }


        /**
         * Path is the store's full name, empty for the root and INBOX for the inbox; a search
         * pseudo-folder holds the query here.
         */
        class Folder(val path: String, val name: String)

        /**
         * The MIME type decides the chip kind; the title is the decoded file name, used again to
         * find the part.
         */
        class Attachment(val mimeType: String, val title: String)

        /**
         * List entry for one message; uid is its message number within folderPath.
         */
        class Message(
            val uid: Int, val folderPath: String, val date: Long,
            val from: List<Address>,
            val to: List<Address>, val subject: String,
            val attachments: List<Attachment>
        ) {
            /**
             * Selection key that stays distinct across folders, such as INBOX|42, which search
             * results from several folders need.
             */
            val key: String = "$folderPath|$uid"
        }


        /**
         * Address with its personal name, the name empty when absent.
         */
        class Address(val email: String, val name: String)

        /**
         * Transport security chosen in the forms and mapped to store properties by
         * createMailStoreFor.
         */
        enum class SecurityMode(val code: Int) {
            UNSECURED(1),
            STARTTLS(2),
            SSL(3)
        }


        enum class Protocol {
            IMAP,
            POP3,
        }

        /**
         * Values as typed; the port stays a string until createMailStoreFor parses it.
         */
        class ConnectivitySettings(
            val type: Protocol, val username: String,
            val password: String = "", val host: String = "",
            val port: String = "", val security: SecurityMode = SecurityMode.UNSECURED
        )

        /**
         * One settings object per protocol, so both forms can be filled at once.
         */
        class SettingsPair(val imap: ConnectivitySettings, val pop3: ConnectivitySettings)

        /**
         * PROCESSING while a folder load runs; onRefreshRequested reloads only when IDLE.
         */
        enum class LoadingState {
            IDLE, PROCESSING
        }


        /**
         * Stages of the screen; each one shows a single group of views.
         */
        enum class ScreenState {
            EMAIL_INPUT,
            EMAIL_PROCESSING,
            CONNECTIVITY_INPUT,
            CONNECTIVITY_PROCESSING,
            CONTENT,
        }

        /**
         * State of attachment downloads and exports; only IDLE lets navigateBack pop folders.
         */
        enum class FetchState {
            IDLE,
            PROCESSING,
            DONE,
            ERROR,
        }
    }

    /**
     * Action mode callback for message selection, reaching the tracker, list items and view model
     * through the activity.
     */
    class ActionModeCallback(
        private val activity: EmailPickerActivity,
        private val controller: ActionModeController
    ) : ActionMode.Callback {

        /**
         * Returns true so the mode starts; its menu is added in onPrepareActionMode.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        /**
         * Closing the bar by any path clears the whole selection, keeping the tracker and the action
         * mode in step.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            activity.selectionTracker.clearSelection()
            // Dropping the reference lets the controller start a new mode on the next selection
            // instead of retitling a dead one.
            controller.setActionMode(null)
        }

        /**
         * Every item, known or not, is reported as handled.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
            when (item.itemId) {
                R.id.export_selected -> true.also {
                    // Only Message entries whose key is selected are exported; other entry types in
                    // items are skipped.
                    activity.viewModel.exportMessages(
                        activity.listItems.filterIsInstance<EmailPickerActivity.EmailPickerViewModel.Message>()
                            .filter { activity.selectionTracker.isSelected(it.key) }
                    )
                    // Finishing clears the selection through onDestroyActionMode once the export has
                    // been requested.
                    mode.finish()
                }
                // Selects the keys of all messages now in the list; the bar stays open.
                R.id.select_all -> true.also {
                    activity.selectionTracker.setItemsSelected(
                        activity.listItems
                            .filterIsInstance<EmailPickerActivity.EmailPickerViewModel.Message>()
                            .map { it.key },
                        true
                    )
                }
                else -> true
            }

        /**
         * Returning true tells the mode that its menu was updated.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The menu is inflated here rather than in onCreateActionMode, so only export stays on the
            // bar and the rest go to overflow.
            mode.menuInflater?.inflate(R.menu.email_selection, menu)
            (0 until menu.size()).forEach { index ->
                menu.getItem(index).setShowAsAction(
                    if (menu.getItem(index).itemId == R.id.export_selected)
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    else
                        MenuItem.SHOW_AS_ACTION_NEVER
                )
            }
            return true
        }
    }
}
