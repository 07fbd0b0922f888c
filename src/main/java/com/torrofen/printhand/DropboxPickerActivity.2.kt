/*
 * Lets the user sign in to Dropbox through an OAuth authorization-code flow, browse and search
 * their files in a grid, and download one file to hand back to the caller as a URI with a MIME
 * type. The activity only renders LiveData from PickerViewModel and sends clicks, menu actions and
 * incoming intents back to it. The view model owns the network calls, the folder navigation stack
 * and the preferences that hold the tokens, current folder, stack and sort order. Each folder load
 * is tagged with a random request id so only the newest response is shown, while a download drives
 * a separate task state that ends in setResult and finish.
 */
package com.torrofen.printhand

import app.net.withHostSettings
import com.torrofen.printhand.ui.BaseActivity
import app.analytics.AnalyticsLogger
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.Base64
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.core.content.edit
import androidx.core.content.getSystemService
import androidx.core.view.MenuCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import com.hammermill.premium.R.drawable as DrawableRes
import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.integer as IntegerRes
import com.hammermill.premium.R.layout as LayoutIds
import com.hammermill.premium.R.menu as MenuRes
import com.hammermill.premium.R.string as StringRes
import com.torrofen.printhand.PrintCapabilities.mimeHelper as FileTypes
import util.cloudPreferences
import util.openCustomTab
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * The views are looked up lazily, so none of these view properties may be read before
 * setContentView runs in onCreate.
 */
@Suppress("SpellCheckingInspection")
class DropboxPickerActivity : BaseActivity() {

    private val refreshView: SwipeRefreshLayout by lazy { findViewById(IdRes.refresh_view) }
    private val listView: RecyclerView by lazy { findViewById(IdRes.list_view) }
    private val loginButtonView: View by lazy { findViewById(IdRes.login_button) }
    private val progressView: View by lazy { findViewById(IdRes.progress) }
    private val progressLinearView: View by lazy { findViewById(IdRes.progress_linear) }
    /**
     * The lazy block first makes the overlay swallow clicks, then returns the separate
     * progress_full_size view, whose visibility onTaskStateChanged toggles.
     */
    private val progressFullSizeView: View by lazy {
        findViewById<View>(IdRes.progress_full_size_overlay).setOnClickListener { onNoOpClick(it) }
        findViewById<View>(IdRes.progress_full_size)
    }
    /**
     * Shown while the search field has focus; its click listener does nothing, so taps on the list
     * behind it are consumed instead of opening items.
     */
    private val contentLocker: View by lazy {
        findViewById<View>(IdRes.content_locker).apply { setOnClickListener { onContentLockerClick(it) } }
    }
    /**
     * Kept so that a confirmed sign-out can collapse an open search.
     */
    private var searchMenuItem: MenuItem? = null
    /**
     * Non-null only while the error snackbar is on screen, so a repeated ERROR value does not
     * stack a second snackbar.
     */
    private var errorSnackbar: Snackbar? = null
    /**
     * Grid adapter over a mixed list: a null entry is the up row, and the other entries are
     * ItemFolder or ItemFile. A holder bound to any other type keeps whatever it showed before.
     */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Filled wholesale by applyItems through getItems; the view model's list is copied in by
        // addAll rather than shared.
        private val items: MutableList<Any?> = mutableListOf()
        // One tint per file type, built once per adapter rather than on every bind.
        private val magentaTint: ColorStateList = ColorStateList.valueOf(Color.MAGENTA)
        private val cyanTint: ColorStateList = ColorStateList.valueOf(Color.CYAN)
        private val violetTint: ColorStateList = ColorStateList.valueOf(0xFF7F00FF.toInt())
        private val redTint: ColorStateList = ColorStateList.valueOf(Color.RED)
        private val blueTint: ColorStateList = ColorStateList.valueOf(Color.BLUE)
        private val greenTint: ColorStateList = ColorStateList.valueOf(Color.GREEN)
        private val orangeTint: ColorStateList = ColorStateList.valueOf(0xFFFF7F00.toInt())

        override fun getItemCount() = items.size

        // The holder's item is set before any view is touched, so the click listener always sees
        // the row's current entry. Each branch resets every view it uses, because holders are
        // recycled between up, folder and file rows.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ItemViewHolder).run {
                val activity = this@DropboxPickerActivity
                item = items[position]
                val item = item
                // Up row: folder-up icon with the layout's own tint, no date and no overflow
                // button.
                if (item == null) {
                    thumbnail.setImageResource(DrawableRes.ic_folder_up)
                    ImageViewCompat.setImageTintList(thumbnail, defaultTint)
                    titleView.setText(StringRes.up)
                    dateView.isGone = true
                    moreButton.isGone = true
                } else if (item is ItemFolder) {
                    thumbnail.setImageResource(DrawableRes.ic_folder)
                    ImageViewCompat.setImageTintList(thumbnail, defaultTint)
                    titleView.text = item.name
                    // A date of zero or less hides the date line; folders built from listing
                    // responses always carry 0.
                    dateView.isGone = item.date <= 0
                    dateView.text = DateUtils.formatDateTime(activity, item.date, 0)
                    moreButton.isGone = true
                } else if (item is ItemFile) {
                    thumbnail.setImageResource(
                        when (item.type) {
                            ItemFile.FileType.IMAGE -> DrawableRes.ic_file_image
                            ItemFile.FileType.TEXT_PLAIN -> DrawableRes.ic_file_text
                            ItemFile.FileType.TEXT_HTML -> DrawableRes.ic_file_html
                            ItemFile.FileType.DOCUMENT_PDF -> DrawableRes.ic_file_pdf
                            ItemFile.FileType.DOCUMENT_TEXT -> DrawableRes.ic_file_document
                            ItemFile.FileType.DOCUMENT_SHEET -> DrawableRes.ic_file_sheet
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> DrawableRes.ic_file_presentation
                            ItemFile.FileType.UNKNOWN -> DrawableRes.ic_file_unknown
                        }
                    )
                    ImageViewCompat.setImageTintList(
                        thumbnail,
                        when (item.type) {
                            ItemFile.FileType.IMAGE -> magentaTint
                            ItemFile.FileType.TEXT_PLAIN -> cyanTint
                            ItemFile.FileType.TEXT_HTML -> violetTint
                            ItemFile.FileType.DOCUMENT_PDF -> redTint
                            ItemFile.FileType.DOCUMENT_TEXT -> blueTint
                            ItemFile.FileType.DOCUMENT_SHEET -> greenTint
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> orangeTint
                            ItemFile.FileType.UNKNOWN -> defaultTint
                        }
                    )
                    titleView.text = item.name
                    dateView.isGone = item.date <= 0
                    dateView.text = DateUtils.formatDateTime(activity, item.date, 0)
                    // The overflow button shows only for files of type UNKNOWN, and its click is
                    // swallowed.
                    moreButton.isGone = item.type != ItemFile.FileType.UNKNOWN
                }
            }
        }

        // One click listener per holder reads holder.item at click time, so a recycled holder acts
        // on its current row: a folder opens, a file starts the download, and the up row pops the
        // navigation stack.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = ItemViewHolder(parent)
            val activity = this@DropboxPickerActivity
            holder.itemView.setOnClickListener {
                holder.item?.also { item ->
                    if (item is ItemFolder) {
                        activity.viewModel.loadFolderInto(item, activity.listView)
                    } else if (item is ItemFile) {
                        activity.viewModel.downloadFile(item)
                    }
                } ?: activity.viewModel.navigateBack(activity.listView)
            }
            holder.moreButton.setOnClickListener { onNoOpClick(it) }
            return holder
        }

        // Exposes the live backing list, which both applyItems and the span lookup read.
        fun getItems() = items

        // defaultTint is read from the freshly inflated icon before any bind changes it, so rows
        // that fall back to it get the layout's original tint and not one left by an earlier file
        // row.
        inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.item_dropbox_picker, parent, false)) {

            var item: Any? = null
            val thumbnail: ImageView = itemView.findViewById(IdRes.icon)
            val titleView: TextView = itemView.findViewById(IdRes.title)
            val dateView: TextView = itemView.findViewById(IdRes.date)
            val moreButton: View = itemView.findViewById(IdRes.more)
            val defaultTint: ColorStateList? = ImageViewCompat.getImageTintList(thumbnail)
        }
    }
    /**
     * Obtained through ViewModelProvider, so the same PickerViewModel, with its stack, tokens and
     * pending requests, outlives activity recreation.
     */
    private val viewModel by lazy { ViewModelProvider(this)[PickerViewModel::class.java] }

    /**
     * Replaces the whole list and rebinds every row, because each emission is a complete listing
     * and not a delta.
     */
    private fun applyItems(items: List<Any?>?) {
        adapter.getItems().run {
            clear()
            addAll(items!!)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The thin progress bar mirrors a pending folder load: loadFolder sets a request id and clears
     * it when that load finishes.
     */
    private fun updateProgressLinear(requestId: String?) {
        progressLinearView.isVisible = requestId != null
    }

    /**
     * PROCESSING shows the full-size progress. ERROR shows one indefinite snackbar whose OK button
     * returns the state to IDLE, and any other state dismisses it. DONE with a prepared result
     * intent returns that intent to the caller and closes the screen.
     */
    private fun onTaskStateChanged(taskState: TaskState) {
        progressFullSizeView.isVisible = taskState == TaskState.PROCESSING
        if (taskState == TaskState.ERROR && errorSnackbar == null) {
            errorSnackbar = Snackbar.make(progressFullSizeView, StringRes.error_message, Snackbar.LENGTH_INDEFINITE).setAction(StringRes.ok) { resetTaskState(it) }
            errorSnackbar?.show()
        }
        if (taskState != TaskState.ERROR) {
            errorSnackbar?.dismiss()
            errorSnackbar = null
        }
        if (taskState == TaskState.DONE && viewModel.resultIntent != null) {
            setResult(RESULT_OK, viewModel.resultIntent)
            finish()
        }
    }

    /**
     * Resetting to IDLE matters beyond the snackbar, because navigateBack refuses to move while
     * the task state is anything else.
     */
    private fun resetTaskState(v: View?) {
        viewModel.taskStateLiveData.value = TaskState.IDLE
    }

    /**
     * Runs on both focus gain and focus loss. When the flag is still true the change came from the
     * user and not from a submit or suggestion click, so an empty search collapses the field and
     * an active search gets its query text back. The flag is then re-armed for the next change.
     */
    private fun onSearchFocusChange(searchFocus: BooleanRef, searchMenuItem: MenuItem, searchView: SearchView, v: View, hasFocus: Boolean) {
        contentLocker.isGone = !hasFocus
        if (searchFocus.value) {
            if (viewModel.searchQuery == null) {
                searchMenuItem.collapseActionView()
            } else {
                searchView.setQuery(viewModel.searchQuery, false)
            }
        }
        searchFocus.value = true
    }

    /**
     * Every menu item, search and sort included, is shown only in the SIGNED_IN state.
     */
    private fun Menu.setMenuVisibleForAuth(authState: AuthState) {
        val authenticated = authState == AuthState.SIGNED_IN
        for (i in 0 until size()) {
            getItem(i).setVisible(authenticated)
        }
    }

    /**
     * If the search field is expanded, collapsing it first runs clearSearch, which resets the
     * searching flag; signOut itself leaves that flag alone.
     */
    private fun onSignOutConfirmed(d: DialogInterface, which: Int) {
        searchMenuItem?.collapseActionView()
        viewModel.signOut()
    }

    private fun onNoOpClick(v: View?) {
        // no op; intercept clicks
    }

    private fun onContentLockerClick(v: View?) {
        // no op; intercept clicks
    }

    /**
     * Opens the browser sign-in; the result comes back later through onNewIntent.
     */
    private fun onLoginClicked(v: View?) {
        viewModel.startAuthorization(this)
    }

    /**
     * The root folder has an empty name, so both it and the no-folder state show the generic
     * title. Pull-to-refresh only works while some folder is current.
     */
    private fun updateTitleForFolder(folder: ItemFolder?) {
        title = if (folder == null || folder.name.isEmpty()) getString(StringRes.dropbox) else folder.name
        refreshView.isEnabled = folder != null
    }

    /**
     * Exactly one of the list, the login button and the spinner is visible for each auth state.
     */
    private fun updateAuthViews(authState: AuthState) {
        refreshView.isVisible = authState == AuthState.SIGNED_IN
        loginButtonView.isVisible = authState == AuthState.NOT_SIGNED_IN
        progressView.isVisible = authState == AuthState.IN_PROCESSING
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(LayoutIds.activity_dropbox_picker)
        setSupportActionBar(findViewById(IdRes.toolbar))
        BaseActivity.applyAppBarInsets(findViewById(IdRes.main_content))
        loginButtonView.setOnClickListener { onLoginClicked(it) }
        // The swipe spinner stops at once because the linear bar shows load progress instead. A
        // refresh is skipped while another load is pending, and loadFolder drops the cached
        // listing, so the folder is fetched again.
        refreshView.setOnRefreshListener {
            refreshView.isRefreshing = false
            if (viewModel.requestIdLiveData.value == null) {
                viewModel.currentFolderLiveData.value?.also { viewModel.loadFolder(it) }
            }
        }
        BaseActivity.applyContentInsets(listView)
        // The column count comes from a resource. The span lookup makes the up row (a null entry)
        // fill a whole row, while folders and files take one cell each.
        val layout = GridLayoutManager(this, listView.resources.getInteger(IntegerRes.grid_columns))
        layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = if (adapter.getItems()[position] == null) layout.spanCount else 1
        }
        listView.layoutManager = layout
        listView.adapter = adapter
        // Back first walks the folder stack. The default back behaviour runs only when the view
        // model cannot move, that is when the stack is empty or the task state is not IDLE.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack(listView)) {
                    performDefaultBack(this)
                }
            }
        })
        // When the activity is recreated with saved state, any active search is dropped and the
        // folder that was open before it returns.
        state?.also { viewModel.clearSearch(listView) }
        // Each observer maps one LiveData to one part of the screen, and after recreation all of
        // them receive the current values again.
        viewModel.authStateLiveData.observe(this) { authState: AuthState -> updateAuthViews(authState) }
        viewModel.currentFolderLiveData.observe(this) { folder -> updateTitleForFolder(folder) }
        viewModel.itemsLiveData.observe(this) { items -> applyItems(items) }
        viewModel.requestIdLiveData.observe(this) { requestId -> updateProgressLinear(requestId) }
        viewModel.taskStateLiveData.observe(this) { taskState: TaskState -> onTaskStateChanged(taskState) }
    }

    /**
     * Wires the search action view and checks the stored sort order each time the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(MenuRes.dropbox_picker, menu)
        val searchMenuItem = menu.findItem(IdRes.search)
        if (searchMenuItem != null) {
            this.searchMenuItem = searchMenuItem
            val searchView = searchMenuItem.actionView as SearchView
            // Shared by the submit, suggestion and focus listeners of this one menu. Submits and
            // suggestion clicks set it false, so the clearFocus they call neither collapses the
            // field nor overwrites its text.
            val searchFocus = BooleanRef(true)
            searchView.isQueryRefinementEnabled = true
            // Searches come back to this activity as ACTION_SEARCH intents handled in onNewIntent;
            // returning false from the submit and suggestion callbacks leaves SearchView to send
            // them.
            searchView.setSearchableInfo(getSystemService<SearchManager>()?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean = false
                override fun onSuggestionClick(position: Int): Boolean {
                    searchFocus.value = false
                    searchView.clearFocus()
                    return false
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    searchFocus.value = false
                    searchView.clearFocus()
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean = false
            })
            searchView.setOnQueryTextFocusChangeListener { v, hasFocus -> onSearchFocusChange(searchFocus, searchMenuItem, searchView, v, hasFocus) }
            // Collapsing the search field ends any running search and returns to the folder below
            // it.
            searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.clearSearch(listView)
                    return true
                }
            })
        }
        // An unknown stored order maps to -1, for which findItem finds nothing, so no entry is
        // checked.
        menu.findItem(
            when (viewModel.sortOrder) {
                "title_asc" -> IdRes.sort_title_asc
                "title_desc" -> IdRes.sort_title_desc
                "modify_newer_first" -> IdRes.sort_modify_newer_first
                "modify_older_first" -> IdRes.sort_modify_older_first
                else -> -1
            }
        )?.setChecked(true)
        // The visibility of the whole menu follows the auth state.
        viewModel.authStateLiveData.observe(this) { authState: AuthState -> menu.setMenuVisibleForAuth(authState) }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Two intents arrive here. One is the sign-in redirect, recognised when its scheme matches the
     * redirect_scheme string; its code parameter is exchanged for tokens. The other is
     * ACTION_SEARCH from the search field.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_VIEW == intent?.action && getString(StringRes.redirect_scheme) == intent.data?.scheme) {
            intent.data?.getQueryParameter("code")?.also { viewModel.exchangeAuthCode(it) }
        }
        if (Intent.ACTION_SEARCH == intent?.action) {
            // A missing query becomes an empty string. The current search is cleared before the
            // new one starts, so successive searches replace each other on the stack instead of
            // piling up.
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            DropboxSearchSuggestionsProvider.saveRecentQuery(application, query)
            viewModel.clearSearch(listView)
            viewModel.search(query, listView)
        }
    }

    /**
     * Sign-out asks for confirmation first. Each of the four sort entries stores its key in the
     * view model, which re-sorts the shown list, and then checks itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            IdRes.sign_out -> {
                return MaterialAlertDialogBuilder(this)
                    .setTitle(StringRes.sign_out)
                    .setMessage(StringRes.sign_out_confirmation)
                    .setPositiveButton(StringRes.yes) { d, which -> onSignOutConfirmed(d, which) }
                    .setNegativeButton(StringRes.cancel, null)
                    .show().let { true }
            }

            IdRes.sort_title_asc -> {
                viewModel.sortOrder = "title_asc"
                item.isChecked = true
                return true
            }

            IdRes.sort_title_desc -> {
                viewModel.sortOrder = "title_desc"
                item.isChecked = true
                return true
            }

            IdRes.sort_modify_newer_first -> {
                viewModel.sortOrder = "modify_newer_first"
                item.isChecked = true
                return true
            }

            IdRes.sort_modify_older_first -> {
                viewModel.sortOrder = "modify_older_first"
                item.isChecked = true
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A boxed flag that the listener objects and the focus handler can all change.
     */
    private class BooleanRef(initialValue: Boolean) {
        var value: Boolean = initialValue
    }

    /**
     * date is in epoch milliseconds (0 when unknown), and id is what the download request sends as
     * its path.
     */
    class ItemFile(val name: String, val date: Long, val type: FileType, val id: String) {
        enum class FileType {
            UNKNOWN,
            IMAGE,
            TEXT_PLAIN,
            TEXT_HTML,
            DOCUMENT_PDF,
            DOCUMENT_TEXT,
            DOCUMENT_SHEET,
            DOCUMENT_PRESENTATION
        }
    }

    /**
     * An empty id is the root folder, and a search is carried as an ItemFolder whose id holds the
     * query text. This is not a data class, so equality is by identity, which the scroll-state map
     * relies on.
     */
    class ItemFolder(val name: String, val date: Long, val id: String)

    /**
     * Launches this activity with no input and returns the file that was picked.
     */
    class PickerContract : ActivityResultContract<Void?, PickerContract.PickResult?>() {

        override fun createIntent(context: Context, input: Void?): Intent = Intent(context, DropboxPickerActivity::class.java)

        /**
         * Yields a result only if the returned intent has both a data URI and a MIME type; a
         * cancelled pick or a missing type gives null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PickResult? = if (intent?.data == null || intent.type == null) null else PickResult(intent.data!!, intent.type!!)

        class PickResult(val uri: Uri, val mimeType: String)
    }

    /**
     * The same hint string is used to set up suggestions and to save queries, so both refer to one
     * suggestion source; without a context the string is empty.
     */
    class DropboxSearchSuggestionsProvider : BaseSuggestionsProvider() {

        override fun onCreate(): Boolean {
            setupSuggestions(getQueryHint(context))
            return super.onCreate()
        }

        companion object {
            fun getQueryHint(context: Context?): String {
                return context?.getString(StringRes.dropbox_search_suggestions) ?: ""
            }

            fun saveRecentQuery(context: Context, query: String) = BaseSuggestionsProvider.saveQuery(context, getQueryHint(context), query)
        }
    }

    /**
     * IN_PROCESSING covers the token exchange after the browser redirect.
     */
    enum class AuthState {
        NOT_SIGNED_IN,
        IN_PROCESSING,
        SIGNED_IN
    }

    /**
     * Tracks downloads; folder loads use the request id instead, except that a failed load also
     * sets ERROR.
     */
    enum class TaskState {
        IDLE,
        PROCESSING,
        DONE,
        ERROR
    }

    /**
     * Keeps the picker's state across activity recreation. The folder stack, current folder,
     * tokens and sort order live in preferences, while scroll states, the code verifier and the
     * searching flag live only in memory.
     */
    class PickerViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * Switches fetchItems between the list and search endpoints, and while true it suppresses
         * the up row and caching.
         */
        private var searching = false
        private val dropboxClient = OkHttpClient.Builder().withHostSettings(app).build()
        private val clientId = app.getString(StringRes.dropbox_client_id)
        /**
         * Must be the same in the authorize request and in the token exchange, and its scheme is
         * what onNewIntent recognises.
         */
        private val redirectUri = app.getString(StringRes.redirect_scheme) + "://auth-dropbox"
        private val prefs = app.cloudPreferences
        /**
         * Seeded from the persisted stack when the view model is created; entries may be null,
         * meaning no folder.
         */
        private val folderStack = ArrayDeque(folderStackList)
        /**
         * Keyed by folder instance. ItemFolder does not override equals, so a saved state is found
         * only for the very object pushed on the stack, and the null key holds the state of the
         * no-folder view.
         */
        private val folderScrollStates = mutableMapOf<ItemFolder?, SparseArray<Parcelable>>()
        var resultIntent: Intent? = null
        /**
         * Set by startAuthorization and read by exchangeAuthCode, so both must run on this same
         * instance.
         */
        private var codeVerifier = ""
        var searchQuery: String? = null
            private set
        /**
         * SIGNED_IN only when both tokens are stored.
         */
        val authStateLiveData = MutableLiveData(if (refreshToken == null || accessToken == null) AuthState.NOT_SIGNED_IN else AuthState.SIGNED_IN)
        val currentFolderLiveData = MutableLiveData(currentFolder)
        val requestIdLiveData = MutableLiveData<String?>(null)
        val itemsLiveData = MutableLiveData<List<Any?>?>(emptyList())
        val taskStateLiveData = MutableLiveData(TaskState.IDLE)
        /**
         * Reads the stored current folder. An empty value, or the literal text written for a null
         * folder, means none, and a malformed value is recorded and also treated as none.
         */
        private val currentFolderState: ItemFolder?
            get() = try {
                prefs.getString(PREF_CURRENT_FOLDER, "").takeUnless { it.isNullOrEmpty() }?.takeIf { it != "null" }?.let { parseFolder(JSONObject(it)) }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                null
            }
        /**
         * Gives the cached listing for the current folder plus the navigation row. On a cache miss
         * it starts loadFolder and returns the placeholder list, holding just the up row where one
         * applies, until the load lands. With no current folder the list is empty.
         */
        private val itemsForCurrentFolder: List<Any?>
            get() = currentFolderLiveData.value?.let { folder ->
                folderCache[folder.id]?.let(::withNavigationItems) ?: run {
                    loadFolder(folder)
                    withNavigationItems(emptyList())
                }
            } ?: emptyList()
        /**
         * Rebuilds the stack from the stored JSON array. JSON null entries stay null, because
         * parseFolder returns null for anything that is not an object, and any parse failure gives
         * an empty stack.
         */
        private val folderStackList: List<ItemFolder?>
            get() = try {
                mutableListOf<ItemFolder?>().apply {
                    prefs.getString(PREF_FOLDER_STACK, "").takeUnless { it.isNullOrEmpty() }?.takeIf { it != "null" }?.let { stack ->
                        val arr = JSONArray(stack)
                        for (i in 0 until arr.length()) {
                            add(parseFolder(arr.opt(i)))
                        }
                    }
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                emptyList()
            }

        /**
         * Defaults to title_asc. The setter persists the key first, because sortItems reads it
         * back from preferences, and then re-sorts the current list if it has entries.
         */
        var sortOrder: String?
            get() = prefs.getString(PREF_SORT_BY, "title_asc")
            set(order) {
                prefs.edit { putString(PREF_SORT_BY, order) }
                itemsLiveData.value?.let { items ->
                    items.takeIf { it.isNotEmpty() }?.also { itemsLiveData.value = sortItems(it) }
                }
            }

        private fun saveAccessToken(accessToken: String?) = prefs.edit { putString(PREF_ACCESS_TOKEN, accessToken) }

        /**
         * Starts the authorization-code flow. 32 random bytes become a 43-character URL-safe
         * Base64 verifier with no padding or wrapping, and it is sent with the plain method, so
         * the challenge equals the verifier. offline access asks for a refresh token along with
         * the access token.
         */
        fun startAuthorization(activity: Activity) {
            val verifier = ByteArray(32)
            SecureRandom().nextBytes(verifier)
            codeVerifier = Base64.encodeToString(verifier, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            activity.openCustomTab(Uri.Builder().scheme("https").authority("www.dropbox.com").path("oauth2/authorize")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("token_access_type", "offline")
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("code_challenge_method", "plain")
                    .appendQueryParameter("code_challenge", codeVerifier)
                    .build())
        }

        /**
         * Does nothing unless a search is active; otherwise it pops the pseudo-folder the search
         * pushed.
         */
        fun clearSearch(listView: RecyclerView) {
            if (searching) {
                searching = false
                searchQuery = null
                navigateBack(listView)
            }
        }

        /**
         * The query rides in the id of a nameless ItemFolder, which fetchItems then sends as the
         * search query. searching is set before loadFolderInto so the load takes the search path.
         */
        fun search(query: String, listView: RecyclerView) {
            searching = true
            searchQuery = query
            loadFolderInto(ItemFolder("", 0, query), listView)
        }

        /**
         * Pushes the current folder, possibly null, and saves the list's view state under it
         * before switching, so navigateBack can restore both.
         */
        fun loadFolderInto(folder: ItemFolder, listView: RecyclerView) {
            folderStack.addLast(currentFolderLiveData.value)
            SparseArray<Parcelable>().also(listView::saveHierarchyState).let { folderScrollStates[currentFolderLiveData.value] = it }
            setCurrentFolder(folder)
        }

        /**
         * Returns false and leaves the stack untouched while a download is processing, done or
         * failed, or when the stack is empty. Otherwise the popped folder becomes current, and its
         * saved scroll state, if any, is restored and discarded.
         */
        fun navigateBack(listView: RecyclerView): Boolean {
            if (taskStateLiveData.value == TaskState.IDLE && !folderStack.isEmpty()) {
                setCurrentFolder(folderStack.removeLast())
                folderScrollStates.remove(currentFolderLiveData.value)?.also(listView::restoreHierarchyState)
                return true
            }
            return false
        }

        /**
         * Order matters: the pending request id is cleared before the items are computed, because
         * computing them may start a new load with a fresh id. Clearing it afterwards would make
         * that load's result be thrown away. Clearing it first also makes any earlier in-flight
         * load ignore its result.
         */
        private fun setCurrentFolder(folder: ItemFolder?) {
            requestIdLiveData.value = null
            currentFolderLiveData.value = folder
            itemsLiveData.value = itemsForCurrentFolder
        }

        /**
         * Runs the token request on IO and switches to Main for the LiveData and preference
         * writes. A non-2xx status, a missing body or a missing token sends the state back to
         * NOT_SIGNED_IN.
         */
        fun exchangeAuthCode(code: String) {
            authStateLiveData.value = AuthState.IN_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    dropboxClient.newCall(Request.Builder()
                            .url("https://api.dropboxapi.com/oauth2/token")
                            .post(FormBody.Builder()
                                    .add("grant_type", "authorization_code")
                                    .add("code", code)
                                    .add("client_id", clientId)
                                    .add("redirect_uri", redirectUri)
                                    .add("code_verifier", codeVerifier)
                                    .build())
                            .build()).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http " + response.code + " :: " + response.message)
                        val body = response.body?.string() ?: throw Exception("Response body is null")
                        val tokens = JSONObject(body)
                        val newRefreshToken = tokens.optString("refresh_token")
                        val newAccessToken = tokens.optString("access_token")
                        if (newRefreshToken.isEmpty() || newAccessToken.isEmpty()) throw Exception("Response json without tokens")
                        withContext(Dispatchers.Main) {
                            saveRefreshToken(newRefreshToken)
                            saveAccessToken(newAccessToken)
                            authStateLiveData.value = AuthState.SIGNED_IN
                            // start from the root folder after signing in
                            ItemFolder("", 0, "").also {
                                // Persisting and showing are separate steps: this assignment only
                                // writes preferences, while setCurrentFolder updates the LiveData
                                // and starts the first load.
                                currentFolder = it
                                setCurrentFolder(it)
                            }
                        }
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    withContext(Dispatchers.Main) { authStateLiveData.value = AuthState.NOT_SIGNED_IN }
                }
            }
        }

        /**
         * Pages through results until the server reports no more, collecting folders and files in
         * server order. The URL is built from three parts: the first list page goes to list_folder
         * and later ones to list_folder/continue, while the first search page goes to search_v2
         * and later ones to search/continue_v2. Any failure is recorded and rethrown to
         * loadFolder.
         */
        private suspend fun fetchItems(queryOrPath: String): List<Any?> = withContext(Dispatchers.IO) {
            val items: MutableList<Any?> = mutableListOf()
            // Empty means the first page, a value means continue from that cursor, and null ends
            // the loop.
            var cursor: String? = ""
            try {
                while (true) {
                    val currentCursor = cursor ?: break
                    val requestUrl = "https://api.dropboxapi.com/2/files/${if (searching) "search" else "list_folder"}${if (currentCursor.isNotEmpty()) "/continue" else ""}${if (searching) "_v2" else ""}"
                    val requestBody = JSONObject()
                    if (currentCursor.isNotEmpty()) {
                        requestBody.put("cursor", currentCursor)
                    } else if (searching) {
                        requestBody.put("query", queryOrPath)
                        requestBody.put("options", JSONObject().also { options ->
                            options.put("filename_only", true)
                            options.put("file_categories", JSONArray().also { categories ->
                                categories.put("image")
                                categories.put("document")
                                categories.put("pdf")
                                categories.put("spreadsheet")
                                categories.put("presentation")
                                categories.put("audio")
                                categories.put("video")
                                categories.put("paper")
                                categories.put("others")
                            })
                            options.put("max_results", 1000)
                        })
                    } else {
                        requestBody.put("path", queryOrPath)
                        requestBody.put("limit", 1000)
                    }
                    // A 401 or a "token expired" message does not consume the page. After a
                    // successful token refresh the loop repeats the same request with the new
                    // token, and a failed refresh aborts the fetch.
                    dropboxClient.newCall(Request.Builder()
                            .url(requestUrl)
                            .addHeader("Authorization", "Bearer $accessToken")
                            .post(requestBody.toString().toRequestBody(MEDIA_TYPE_JSON))
                            .build()).execute().use { response ->
                        if (response.code != 401 && !response.message.equals("token expired", true)) {
                            if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                            val body = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(body)
                            // Search results wrap each entry twice under metadata, and that
                            // wrapping is removed before the common parsing.
                            val arr = json.optJSONArray(if (searching) "matches" else "entries")
                            arr?.also {
                                for (i in 0 until arr.length()) {
                                    var item: JSONObject? = arr.optJSONObject(i)
                                    if (item != null) {
                                        if (searching) {
                                            item = item.optJSONObject("metadata")?.optJSONObject("metadata")
                                        }
                                        if (item != null) {
                                            val id = item.optString("id")
                                            val name = item.optString("name")
                                            val tag = item.optString(".tag")
                                            // Folders get date 0, so date sorting never reorders
                                            // them.
                                            if (tag == "folder") {
                                                ItemFolder(name, 0, id).also(items::add)
                                            } else if (tag == "file") {
                                                // The type comes from the text after the last dot,
                                                // or empty text when there is none, tested in this
                                                // order with the first match winning; a.b.pdf counts
                                                // as pdf. server_modified is parsed to epoch
                                                // milliseconds.
                                                ItemFile(name, parseTimestamp(item.optString("server_modified")), name.substringAfterLast(".", "").let { ext ->
                                                    when {
                                                        FileTypes.isImageExtension(ext) -> ItemFile.FileType.IMAGE
                                                        FileTypes.isTextExtension(ext) -> ItemFile.FileType.TEXT_PLAIN
                                                        FileTypes.isHtmlExtension(ext) -> ItemFile.FileType.TEXT_HTML
                                                        FileTypes.isPdfExtension(ext) -> ItemFile.FileType.DOCUMENT_PDF
                                                        FileTypes.isWordExtension(ext) -> ItemFile.FileType.DOCUMENT_TEXT
                                                        FileTypes.isExcelExtension(ext) -> ItemFile.FileType.DOCUMENT_SHEET
                                                        FileTypes.isPowerPointExtension(ext) -> ItemFile.FileType.DOCUMENT_PRESENTATION
                                                        else -> ItemFile.FileType.UNKNOWN
                                                    }
                                                }, id).also(items::add)
                                            } else {
                                                // Entries with any other tag still appear, as
                                                // unknown files with no date and an empty id.
                                                ItemFile(name, 0, ItemFile.FileType.UNKNOWN, "").also(items::add)
                                            }
                                        }
                                    }
                                }
                            }
                            // A missing cursor reads as empty; has_more being false ends the loop
                            // whatever the cursor holds.
                            cursor = json.optString("cursor")
                            if (!json.optBoolean("has_more")) cursor = null
                        } else if (!refreshAccessToken()) {
                            throw Exception("Access token refresh failed")
                        }
                    }
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                throw e
            }
            items
        }

        /**
         * Read from preferences on every use, so a token saved by a refresh takes effect on the
         * next request.
         */
        private val accessToken: String?
            get() = prefs.getString(PREF_ACCESS_TOKEN, null)

        /**
         * A blocking call, run on the fetch's IO thread. Trades the stored refresh token for a new
         * access token and saves it. Any network, status or JSON problem is recorded and reported
         * as false, and without a stored refresh token an empty one is sent.
         */
        private fun refreshAccessToken(): Boolean {
            return try {
                dropboxClient.newCall(Request.Builder()
                        .url("https://api.dropboxapi.com/oauth2/token")
                        .post(FormBody.Builder()
                                .add("grant_type", "refresh_token")
                                .add("refresh_token", refreshToken ?: "")
                                .add("client_id", clientId)
                                .build())
                        .build()).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                    val body = response.body?.string() ?: throw Exception("Response body is null")
                    val json = JSONObject(body)
                    val newAccessToken = json.optString("access_token").takeIf { it.isNotEmpty() } ?: throw Exception("Response json $json")
                    saveAccessToken(newAccessToken)
                }
                true
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                false
            }
        }

        /**
         * Sets PROCESSING at once on the calling thread, downloads on IO, and ends in DONE with a
         * result intent or in ERROR. The file id goes in the API argument header, and the POST
         * body is empty.
         */
        fun downloadFile(file: ItemFile) {
            taskStateLiveData.value = TaskState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    dropboxClient.newCall(Request.Builder()
                            .url("https://content.dropboxapi.com/2/files/download")
                            .addHeader("Authorization", "Bearer $accessToken")
                            .addHeader("Dropbox-API-Arg", JSONObject()
                                    .put("path", file.id)
                                    .toString())
                            .post(ByteArray(0).toRequestBody(null))
                            .build()).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                        val body = response.body ?: throw Exception("Response body is null")
                        // The file lands in the external cache under its own name, overwriting any
                        // earlier file with that name.
                        val cacheDir = app.externalCacheDir
                        val localFile = File(cacheDir, file.name)
                        // Rejects names whose canonical path leaves the cache directory, such as
                        // one containing ../ segments.
                        if (!isInsideDir(localFile, cacheDir)) throw Exception("File name outside of cache dir: ${file.name}")
                        FileOutputStream(localFile).use { outStream ->
                            body.byteStream().copyTo(outStream)
                        }
                        val uri = Uri.fromFile(localFile)
                        // The MIME type comes from the extension, just as the icon does in
                        // fetchItems.
                        val mimeType = FileTypes.getMimeTypeForExtension(file.name.substringAfterLast(".", ""))
                        withContext(Dispatchers.Main) {
                            resultIntent = Intent().setDataAndType(uri, mimeType)
                            taskStateLiveData.value = TaskState.DONE
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        taskStateLiveData.value = TaskState.ERROR
                    }
                }
            }
        }

        /**
         * Compares canonical paths against the directory plus a trailing separator. For a base of
         * /x/cache, the file /x/cache2/a fails while /x/cache/a passes. A null directory falls
         * back to the canonical form of an empty path.
         */
        private fun isInsideDir(file: File, dir: File?): Boolean {
            val basePath = (dir ?: File("")).canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            return file.canonicalPath.startsWith(prefix)
        }

        private fun saveRefreshToken(refreshToken: String?) = prefs.edit { putString(PREF_REFRESH_TOKEN, refreshToken) }

        private val refreshToken: String?
            get() = prefs.getString(PREF_REFRESH_TOKEN, null)

        /**
         * Clears everything tied to the account: the tokens, the stack (also written back to
         * preferences as empty), scroll states, the current folder in memory and in storage, the
         * shown items, the pending request and the shared listing cache.
         */
        fun signOut() {
            saveRefreshToken(null)
            saveAccessToken(null)
            folderStack.clear()
            folderScrollStates.clear()
            folderStack.pack
            currentFolderLiveData.value = null
            currentFolder = null
            authStateLiveData.value = AuthState.NOT_SIGNED_IN
            itemsLiveData.value = emptyList()
            requestIdLiveData.value = null
            folderCache.clear()
        }

        /**
         * Writes the list to preferences as a JSON array, storing null entries as JSON null so
         * that folderStackList restores them as null. It is read as a property only for this side
         * effect.
         */
        private val List<ItemFolder?>.pack: Unit
            get() = prefs.edit {
                putString(PREF_FOLDER_STACK, JSONArray().also { arr ->
                    forEach { arr.put(serializeFolder(it) ?: JSONObject.NULL) }
                }.toString())
            }
        /**
         * Only persists; reads go through currentFolderState. The JVM name keeps the setter from
         * clashing with setCurrentFolder. A null folder is stored as the text of JSON null, which
         * the getter filters out.
         */
        @set:JvmName("storeCurrentFolder")
        private var currentFolder: ItemFolder?
            get() = currentFolderState
            set(folder) {
                prefs.edit { putString(PREF_CURRENT_FOLDER, (serializeFolder(folder) ?: JSONObject.NULL).toString()) }
            }

        /**
         * Drops the cache entry to force a fresh fetch, shows the placeholder list and tags the
         * load with a new UUID. When the fetch ends, results apply only if that UUID is still the
         * pending id; after a later load or a folder change the stale result is ignored.
         * Cancellation is rethrown so the coroutine stops with the view model, and other failures
         * set ERROR.
         */
        fun loadFolder(folder: ItemFolder) {
            folderCache.remove(folder.id)
            itemsLiveData.value = withNavigationItems(emptyList())
            UUID.randomUUID().toString().also {
                requestIdLiveData.value = it
                viewModelScope.launch {
                    val fetchedItems = try {
                        fetchItems(folder.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (requestIdLiveData.value == it) {
                        if (fetchedItems == null) {
                            requestIdLiveData.value = null
                            taskStateLiveData.value = TaskState.ERROR
                            return@launch
                        }
                        // Search results are not cached, because the cache key would be the query.
                        if (!searching) folderCache[folder.id] = fetchedItems
                        itemsLiveData.value = withNavigationItems(fetchedItems)
                        requestIdLiveData.value = null
                    }
                }
            }
        }

        /**
         * Prepends the null up entry except while searching or at the root (empty id), then sorts.
         * With no current folder the id is null, which is not empty, so the up row is added.
         */
        private fun withNavigationItems(items: List<Any?>): List<Any?> = sortItems((if (!searching && currentFolderLiveData.value?.id != "") listOf(null) else emptyList()) + items)

        /**
         * Keeps the up row first, then folders, then files, each group sorted by the stored key.
         * For title_asc, [file b, null, folder Z, file A] becomes [null, folder Z, file A, file
         * b], ignoring case. Date sorts are stable, so equal dates keep their fetch order. A null
         * or unknown key returns the list as given.
         */
        private fun sortItems(items: List<Any?>): List<Any?> {
            return when (sortOrder ?: return items) {
                "title_asc" -> items.filter { it == null } + items.filterFolders.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) + items.filterFiles.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                "title_desc" -> items.filter { it == null } + items.filterFolders.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) + items.filterFiles.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                "modify_newer_first" -> items.filter { it == null } + items.filterFolders.sortedByDescending { it.date } + items.filterFiles.sortedByDescending { it.date }
                "modify_older_first" -> items.filter { it == null } + items.filterFolders.sortedBy { it.date } + items.filterFiles.sortedBy { it.date }
                else -> items
            }
        }
        private val List<Any?>.filterFolders
            get() = filterIsInstance<ItemFolder>()
        private val List<Any?>.filterFiles
            get() = filterIsInstance<ItemFile>()

        companion object {
            // Preference keys; the folder and stack values are JSON text.
            private const val PREF_ACCESS_TOKEN = "dropbox_access_token"
            private const val PREF_REFRESH_TOKEN = "dropbox_refresh_token"
            private const val PREF_CURRENT_FOLDER = "dropbox_folder"
            private const val PREF_FOLDER_STACK = "dropbox_stack"
            private const val PREF_SORT_BY = "dropbox_picker_sort_by"
            val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
            // Lives in the companion, so cached listings are shared by every view model in the
            // process and outlive any one of them; keyed by folder id.
            private val folderCache = mutableMapOf<String?, List<Any?>>()
            // Parses timestamps that end in a literal Z; the fixed locale makes digits parse the
            // same way on every device.
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            // Unparseable text becomes 0, which hides the date line.
            private fun parseTimestamp(ts: String): Long {
                return try {
                    dateFormat.parse(ts)?.time ?: 0
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    0
                }
            }

            // Anything that is not a JSON object, JSON null included, yields null.
            fun parseFolder(folderJson: Any?): ItemFolder? = (folderJson as? JSONObject?)?.run {
                ItemFolder(optString("name"), optLong("date"), optString("id"))
            }

            // Null in, null out, which callers turn into JSON null.
            fun serializeFolder(folder: ItemFolder?) = folder?.run {
                JSONObject().also {
                    it.put("name", folder.name)
                    it.put("date", folder.date)
                    it.put("id", folder.id)
                }
            }
        }

        /**
         * Runs after every property above is set. A restored signed-in session immediately shows
         * the stored folder, either from the cache or by starting a load.
         */
        init {
            if (authStateLiveData.value == AuthState.SIGNED_IN) itemsLiveData.value = itemsForCurrentFolder
        }
    }
}
