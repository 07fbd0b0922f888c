/*
 * Lets a user sign in to Google Drive, browse or search their files, and hand one downloaded file
 * back to the caller as a URI and MIME type. The activity owns the views and passes taps, menu
 * choices, back presses and incoming VIEW and SEARCH intents to PickerViewModel, then redraws from
 * that view model's LiveData: signInState, currentFolder, items, requestId and resultState. The
 * view model keeps tokens, the sort order, the current folder and a back stack of folders in
 * preferences. It lists a folder by paging the Drive files endpoint, caches listings per query,
 * and downloads the chosen file into the external cache directory. GoogleOAuth builds the sign-in
 * URI with a state token and a PKCE challenge, and the redirect must come back through onNewIntent
 * and match that state before signIn exchanges the code for tokens.
 */
package com.torrofen.printhand

import app.net.withHostSettings
import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import app.analytics.AnalyticsLogger
import util.getCloudPreferences
import util.openCustomTab
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import androidx.activity.result.contract.ActivityResultContract
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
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
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class GoogleDrivePickerActivity : BaseActivity() {

    /**
     * Views are lazy because findViewById only works after setContentView in onCreate has run.
     */
    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh_view) }
    private val listView by lazy { findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list_view) }
    private val loginButtonView by lazy { findViewById<View>(R.id.login_button) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear) }
    /**
     * The first access also gives the overlay a no-op click listener so taps do not reach the list
     * underneath while a download runs. The value handed back is the progress view, not the
     * overlay.
     */
    private val progressFullSizeView by lazy {
        findViewById<View>(R.id.progress_full_size_overlay).setOnClickListener {
            // Consume clicks
        }
        findViewById<View>(R.id.progress_full_size)
    }
    /**
     * Like progressFullSizeView, the first access installs a click-swallowing listener, but here
     * the value is the locker view itself. It is shown while the search field has focus.
     */
    private val contentLocker by lazy {
        findViewById<View>(R.id.content_locker).setOnClickListener {
            // Consume clicks
        }
        findViewById<View>(R.id.content_locker)
    }

    /**
     * Created eagerly. Its items list is refilled from viewModel.items by updateItems and is never
     * edited anywhere else.
     */
    private val adapter = FileListAdapter()
    private var snackbar: Snackbar? = null
    /**
     * ViewModelProvider gives back the same instance after a configuration change, so the stack,
     * any running request and the sign-in progress survive rotation.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(PickerViewModel::class.java) }
    /**
     * The search action item, kept so the sign-out confirmation can collapse it before signing
     * out.
     */
    private var menuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_drive_picker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        BaseActivity.applyAppBarInsets(findViewById<View>(R.id.header))
        loginButtonView.setOnClickListener { viewModel.startSignIn(this) }
        // The spinner is switched off at once because loading progress is shown by
        // progressLinearView instead. A reload starts only when no listing request is running and
        // a folder is open; at the root, applyFolderTitle disables the refresh view.
        refreshView.setOnRefreshListener {
            refreshView.isRefreshing = false
            if (viewModel.requestId.value == null) {
                val folder = viewModel.currentFolder.value
                if (folder != null) {
                    viewModel.loadFolder(folder)
                }
            }
        }
        BaseActivity.applyContentInsets(listView)
        val layoutManager = GridLayoutManager(this, listView.resources.getInteger(R.integer.grid_span_count))
        // The null entry is the "folder up" row and takes the whole width; folders and files take
        // one cell each. With 3 spans and [null, A, B, C, D], the up row sits alone, then A B C,
        // then D.
        layoutManager.setSpanSizeLookup(object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.items[position] == null) layoutManager.spanCount else 1
            }
        })
        listView.layoutManager = layoutManager
        listView.adapter = adapter
        // navigateBack returns false when the stack is empty or a download is not IDLE; only then
        // does the default back behaviour run.
        onBackPressedDispatcher.addCallback(object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack(listView)) {
                    performDefaultBack(this)
                }
            }
        })
        // On recreation the surviving view model may still be searching; ending the search pops
        // the search entry, so the screen returns to the folder the search started from.
        if (savedInstanceState != null) {
            viewModel.endSearch(listView)
        }
        // LiveData sends its current value as soon as the activity starts, so the first layout
        // already reflects the state restored from preferences.
        viewModel.signInState.observe(this) { onSignInStateChanged(it) }
        viewModel.currentFolder.observe(this) { applyFolderTitle(it) }
        viewModel.items.observe(this) { onItemsChanged(it) }
        viewModel.requestId.observe(this) { updateProgressText(it) }
        viewModel.resultState.observe(this) { onResultStateChanged(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.google_drive_picker, menu)
        val item = menu.findItem(R.id.search)
        if (item != null) {
            menuItem = item
            val searchView = item.actionView as SearchView
            // Cleared when a query is submitted so that losing focus keeps the new query
            var doApplyQuery = true
            // Binding the searchable info to this activity makes a submitted query or a clicked
            // suggestion arrive as an ACTION_SEARCH intent in onNewIntent. The listeners return
            // false so that default handling still runs.
            searchView.setQueryRefinementEnabled(true)
            val searchManager = ContextCompat.getSystemService(this, SearchManager::class.java)
            searchView.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(object: SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int) = false
                override fun onSuggestionClick(position: Int): Boolean {
                    // A suggestion click also submits a search, so the focus loss that follows
                    // must not put the old query back.
                    doApplyQuery = false
                    return false
                }
            })
            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    doApplyQuery = false
                    return false
                }

                override fun onQueryTextChange(newText: String?) = false
            })
            // If focus is lost without a submit, the field goes back to the active query, or
            // collapses when no search is running. The flag is set back to true afterwards, so
            // only the focus change right after a submit is skipped.
            searchView.setOnQueryTextFocusChangeListener { _: View, hasFocus: Boolean ->
                contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                if (doApplyQuery) {
                    if (viewModel.searchQuery == null) {
                        item.collapseActionView()
                    } else {
                        searchView.setQuery(viewModel.searchQuery, false)
                    }
                }
                doApplyQuery = true
            }
            item.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem) = true
                // Collapsing the search field ends the search, which pops the search entry and
                // shows the folder underneath.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.endSearch(listView)
                    return true
                }
            })
        }
        // Maps the stored sort key to its menu item. An unknown key gives -1, findItem finds
        // nothing, and no item is checked.
        val id = when (viewModel.sortOrder) {
            "title_asc" -> R.id.sort_title_asc
            "title_desc" -> R.id.sort_title_desc
            "modify_newer_first" -> R.id.sort_modify_newer_first
            "modify_older_first" -> R.id.sort_modify_older_first
            else -> -1
        }
        menu.findItem(id)?.isChecked = true
        // Every menu item, sign-out and the sort options included, is hidden unless signed in. The
        // observer is registered again each time the menu is created.
        viewModel.signInState.observe(this) { setMenuSignedInVisibility(menu, it) }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Two kinds of intent come in here: the OAuth redirect and search submissions.
        if (intent?.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            if (uri?.scheme == getString(R.string.url_scheme)) {
                val code = uri.getQueryParameter("code")
                // The redirect is accepted only with the app's scheme, a code, and a state that
                // matches the pending sign-in. matchesSignInState clears the stored state on
                // success, so replaying the same redirect is ignored.
                if (code != null && viewModel.matchesSignInState(uri.getQueryParameter("state"))) {
                    viewModel.signIn(code)
                }
            }
        }
        if (intent?.action == Intent.ACTION_SEARCH) {
            // The searchable framework puts the query text under the "query" extra. It is saved
            // for suggestions, and any current search is ended first, so a new search replaces the
            // old one on the stack instead of piling on top of it.
            val query = intent.getStringExtra("query") ?: ""
            GoogleDriveSearchSuggestionsProvider.Companion.saveQuery(application, query)
            viewModel.endSearch(listView)
            viewModel.search(query, listView)
        }
    }

    /**
     * Each sort choice stores its key, which also re-sorts the list on screen, and checks the
     * chosen item by hand.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.sign_out -> {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.sign_out)
                    .setMessage(R.string.sign_out_message)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        menuItem?.collapseActionView()
                        viewModel.signOut()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                return true
            }
            R.id.sort_modify_older_first -> {
                viewModel.setSortOrder("modify_older_first")
                item.isChecked = true
                return true
            }
            R.id.sort_modify_newer_first -> {
                viewModel.setSortOrder("modify_newer_first")
                item.isChecked = true
                return true
            }
            R.id.sort_title_desc -> {
                viewModel.setSortOrder("title_desc")
                item.isChecked = true
                return true
            }
            R.id.sort_title_asc -> {
                viewModel.setSortOrder("title_asc")
                item.isChecked = true
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun onSignInStateChanged(state: SignInState) {
        // Exactly one of the list, the login button and the sign-in spinner is visible for each
        // state.
        refreshView.visibility = if (state == SignInState.SIGNED_IN) View.VISIBLE else View.GONE
        loginButtonView.visibility = if (state == SignInState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
        progressView.visibility = if (state == SignInState.IN_PROCESSING) View.VISIBLE else View.GONE
    }

    private fun applyFolderTitle(folder: ItemFolder?) {
        // A null folder means the root list, so the title falls back to the Drive name and
        // pull-to-refresh is turned off.
        title = folder?.name ?: getString(R.string.google_drive)
        refreshView.isEnabled = folder != null
    }

    private fun onItemsChanged(items: List<Any?>) {
        updateItems(items)
    }

    private fun updateProgressText(requestId: String?) {
        // requestId is non-null only while a folder listing is loading.
        progressLinearView.visibility = if (requestId != null) View.VISIBLE else View.GONE
    }

    private fun setMenuSignedInVisibility(menu: Menu, state: SignInState) {
        for (index in 0 until menu.size()) {
            menu.getItem(index).isVisible = state == SignInState.SIGNED_IN
        }
    }

    /**
     * The adapter keeps its own copy of the list, which is fully replaced and redrawn on every
     * change.
     */
    private fun updateItems(items: List<Any?>) {
        adapter.items.clear()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }

    private fun onResultStateChanged(state: ResultState) {
        // The full-screen progress blocks input while a download is PROCESSING.
        progressFullSizeView.visibility = if (state == ResultState.PROCESSING) View.VISIBLE else View.GONE
        // The snackbar is created only once per error. Its OK action sets IDLE, and the branch
        // below then dismisses it and clears the reference.
        if (state == ResultState.ERROR && snackbar == null) {
            snackbar = Snackbar.make(progressFullSizeView, R.string.download_error, -2)
                .setAction(R.string.ok) {
                    viewModel.resultState.value = ResultState.IDLE
                }
            snackbar?.show()
        }
        if (state != ResultState.ERROR) {
            snackbar?.dismiss()
            snackbar = null
        }
        // DONE comes from downloadFile after it has set pendingIntent, and the activity then
        // returns that intent as its result and closes.
        if (state == ResultState.DONE && viewModel.pendingIntent != null) {
            setResult(Activity.RESULT_OK, viewModel.pendingIntent)
            finish()
        }
    }

    /**
     * AndroidViewModel supplies the Application context used for preferences, strings and the
     * cache directory.
     */
    class PickerViewModel(
        app: Application
    ): AndroidViewModel(app) {
        private val application = app
        private val client = OkHttpClient.Builder().withHostSettings(app).build()
        private val clientId = app.getString(R.string.google_drive_client_id)
        /**
         * The same redirect URI is sent both in the auth request and in the code exchange.
         * onNewIntent checks only its scheme.
         */
        private val redirectUri = "${app.getString(R.string.url_scheme)}:///google_drive"
        private val prefs = app.getCloudPreferences()
        /**
         * Both tokens live in preferences and are read again on every access. Setting null stores
         * null, which removes the key.
         */
        private var refreshToken: String?
            get() = prefs.getString("google_drive_refresh_token", null)
            set(value) {
                prefs.edit().putString("google_drive_refresh_token", value).apply()
            }
        private var accessToken: String?
            get() = prefs.getString("google_drive_access_token", null)
            set(value) {
                prefs.edit().putString("google_drive_access_token", value).apply()
            }

        /**
         * The root list has two fixed entries with date 0, so no date is shown. Their query
         * strings are Drive search expressions passed as the q parameter when opened.
         */
        private val defaultFolders = listOf(
            ItemFolder(app.getString(R.string.my_drive), 0L, "'me' in owners and 'root' in parents"),
            ItemFolder(app.getString(R.string.shared_with_me), 0L, "sharedWithMe"),
        )

        /**
         * The back stack of folders, where null stands for the root list. It is loaded once here
         * and saved only after a download succeeds or on sign-out.
         */
        private val stack = ArrayDeque(loadStack())
        /**
         * Keyed by the folder object, with null for the root. ItemFolder does not override equals,
         * so lookups match only the same instance that was pushed.
         */
        private val scrollStates = mutableMapOf<Any?, SparseArray<Parcelable>>()

        var pendingIntent: Intent? = null
        /**
         * The text of the active search, or null when not searching. The activity uses it to
         * restore the search field.
         */
        var searchQuery: String? = null
            private set
        /**
         * True while the shown list holds search results. In that state sortItems adds no up row,
         * and results are kept out of folderCache.
         */
        private var searching = false
        /**
         * Holds the state and verifier of the one sign-in in progress. Starting another sign-in
         * overwrites them.
         */
        private val signInRequest = GoogleOAuth.SignInRequest()

        /**
         * Counts as signed in only when both tokens are stored.
         */
        val signInState = MutableLiveData(if (refreshToken != null && accessToken != null) {
            SignInState.SIGNED_IN
        } else {
            SignInState.NOT_SIGNED_IN
        })

        /**
         * The folder shown at startup is the one saved after the last successful download; null
         * means the root.
         */
        val currentFolder = MutableLiveData(loadSavedFolder())
        /**
         * Holds the id of the listing request whose result may still be applied, or null when none
         * is running.
         */
        val requestId = MutableLiveData<String?>(null)
        val items = MutableLiveData(emptyList<Any?>())
        val resultState = MutableLiveData(ResultState.IDLE)

        /**
         * Defaults to "title_asc" when nothing has been stored.
         */
        val sortOrder
            get() = prefs.getString("google_drive_picker_sort_by", "title_asc")


        init {
            if (signInState.value == SignInState.SIGNED_IN) {
                // Shows the restored folder right away. For an uncached folder this starts a load,
                // and the list shows just the up row until it finishes.
                items.value = folderContents(currentFolder.value)
            }
        }

        private fun loadSavedFolder() = try {
            // saveCurrentFolder writes the text "null" for the root, so that and a missing value
            // both give null. A parse error is logged and also gives the root.
            var data = prefs.getString("google_drive_folder", "")
            if (data.isNullOrEmpty() || data == "null") data = null
            data?.let { folderFromJson(JSONObject(it)) }
        } catch (e: Exception) {
            AnalyticsLogger.recordException(e)
            null
        }

        private fun saveCurrentFolder(folder: ItemFolder?) {
            prefs.edit().putString("google_drive_folder", (folderToJson(folder) ?: JSONObject.NULL).toString()).apply()
        }

        private fun loadStack() = try {
            // Each element goes through folderFromJson, so JSON null entries become null (root).
            // For example, [null, {"name":"A",...}] gives [root, folder A]. Any parse error drops
            // the whole stack.
            val list = mutableListOf<ItemFolder?>()
            var data = prefs.getString("google_drive_stack", "")
            if (data.isNullOrEmpty() || data == "null") data = null
            data?.let {
                val jsonArray = JSONArray(it)
                for (i in 0 until jsonArray.length()) {
                    list.add(folderFromJson(jsonArray.opt(i)))
                }
            }
            list
        } catch (e: Exception) {
            AnalyticsLogger.recordException(e)
            emptyList()
        }

        private fun saveStack(list: List<ItemFolder?>) {
            val jsonArray = JSONArray()
            for (folder in list) {
                // folderToJson gives null for the root, which is stored as JSONObject.NULL so the
                // entry keeps its place in the array.
                jsonArray.put(folderToJson(folder) ?: JSONObject.NULL)
            }
            prefs.edit().putString("google_drive_stack", jsonArray.toString()).apply()
        }

        /**
         * Returns whether the refresh succeeded; a new token is written through the accessToken
         * setter.
         */
        private fun refreshAccessToken() =
            GoogleOAuth.refreshAccessToken(client, clientId, refreshToken) { accessToken = it }

        /**
         * Runs on the IO dispatcher and gives one flat list of all pages, as folders and files in
         * the order Drive returned them.
         */
        private suspend fun fetchFiles(query: String) = withContext(Dispatchers.IO) {
            val files = mutableListOf<Any?>()
            var pageToken: String? = null
            try {
                // fetchFiles loops until nextPageToken comes back empty; optString yields "" when
                // the key is absent, which ends the loop. A 401 whose refresh fails throws, while
                // a successful refresh leaves pageToken unchanged so the same page is retried with
                // the new token.
                while (pageToken != "") {
                    // The fields parameter limits each response to the next page token and the
                    // four file properties read below.
                    val url = "https://www.googleapis.com/drive/v3/files?trashed=false&pageSize=1000&fields=nextPageToken,files(id,name,mimeType,modifiedTime)".toHttpUrl()
                        .newBuilder()
                        .addQueryParameter("pageToken", pageToken)
                        .addQueryParameter("q", query)
                        .build()
                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer $accessToken")
                        .get()
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (response.code == 401 || "token expired".equals(response.message, ignoreCase = true)) {
                            if (!refreshAccessToken()) {
                                throw Exception("Access token refresh failed")
                            }
                            return@use
                        }
                        if (!response.isSuccessful) {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                        val responseObject = JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                        responseObject.optJSONArray("files")?.let { array ->
                            for (i in 0 until array.length()) {
                                val fileObject = array.optJSONObject(i) ?: continue
                                val fileId = fileObject.optString("id")
                                val fileName = fileObject.optString("name")
                                val time = modifiedTimeMillis(fileObject.optString("modifiedTime"))
                                val mimeType = fileObject.optString("mimeType")
                                // Google-native drawings, documents, sheets and slides are fetched
                                // through the export endpoint as JPEG or Office formats. Other
                                // supported types are downloaded as stored, and everything else
                                // gets an empty URL and the UNKNOWN type. A folder's query lists
                                // its direct children.
                                val item: Any? = when {
                                    mimeType == "application/vnd.google-apps.folder" -> ItemFolder(fileName, time,"'$fileId' in parents")
                                    mimeType == "application/vnd.google-apps.drawing" -> ItemFile(fileName, time, ItemFile.FileType.IMAGE, exportUrl(fileId, "image/jpeg"))
                                    mimeType == "application/vnd.google-apps.document" -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_TEXT, exportUrl(fileId, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                                    mimeType == "application/vnd.google-apps.spreadsheet" -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_SHEET, exportUrl(fileId, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                                    mimeType == "application/vnd.google-apps.presentation" -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_PRESENTATION, exportUrl(fileId, "application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                                    PrintCapabilities.isImageMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.IMAGE, fileUrl(fileId))
                                    PrintCapabilities.isPlainTextMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.TEXT_PLAIN, fileUrl(fileId))
                                    PrintCapabilities.isHtmlMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.TEXT_HTML, fileUrl(fileId))
                                    PrintCapabilities.isPdfMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_PDF, fileUrl(fileId))
                                    PrintCapabilities.isWordMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_TEXT, fileUrl(fileId))
                                    PrintCapabilities.isExcelMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_SHEET, fileUrl(fileId))
                                    PrintCapabilities.isPowerPointMime(mimeType) -> ItemFile(fileName, time, ItemFile.FileType.DOCUMENT_PRESENTATION, fileUrl(fileId))
                                    else -> ItemFile(fileName, time, ItemFile.FileType.UNKNOWN, "") // not supported file type
                                }
                                files.add(item)
                            }
                        }
                        pageToken = responseObject.optString("nextPageToken")
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and passed on, so no partial listing is shown or cached.
                AnalyticsLogger.recordException(e)
                throw e
            }
            files
        }

        private fun sortItems(items: List<Any?> = emptyList()): List<Any?> {
            // Adds the null up row unless searching, then sorts. With title_asc and not searching,
            // [fileB, folderA] becomes [null, folderA, fileB]. Called with no argument, it gives
            // just the up row.
            return applySortOrder((if (searching) emptyList() else listOf(null)) + items)
        }

        /**
         * Up rows come first, then folders, then files, each group sorted by the same key. With
         * modify_newer_first, folders dated 5 and 9 come out as 9, 5. An unknown key keeps the
         * input order.
         */
        private fun applySortOrder(items: List<Any?>): List<Any?> {
            val backs = items.filter { it == null }
            val folders = items.filterIsInstance<ItemFolder>()
            val files = items.filterIsInstance<ItemFile>()
            return when (sortOrder) {
                "title_asc" ->
                    backs +
                    folders.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                    files.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                "title_desc" ->
                    backs +
                    folders.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                    files.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                "modify_newer_first" ->
                    backs +
                    folders.sortedByDescending { it.date } +
                    files.sortedByDescending { it.date }
                "modify_older_first" ->
                    backs +
                    folders.sortedBy { it.date } +
                    files.sortedBy { it.date }
                else -> items
            }
        }

        fun setSortOrder(sortOrder: String?) {
            prefs.edit().putString("google_drive_picker_sort_by", sortOrder).apply()
            val list = items.value
            // The root list is left in its fixed order. It compares equal to defaultFolders
            // because it holds the same instances. Cached listings are not re-sorted here;
            // folderContents sorts them whenever they are shown.
            if (!list.isNullOrEmpty() && list != defaultFolders) {
                items.value = applySortOrder(list)
            }
        }

        /**
         * The root gives the fixed list unsorted, and a cached folder gives its sorted cached
         * listing. Otherwise a load starts and the caller gets only the up row.
         */
        private fun folderContents(folder: ItemFolder?) = if (folder == null) {
            defaultFolders
        } else {
            folderCache[folder.query]?.let {
                sortItems(it)
            } ?: run {
                loadFolder(folder)
                sortItems() // show empty initially
            }
        }

        fun loadFolder(folder: ItemFolder) {
            // Clear cached content for the folder
            folderCache.remove(folder.query)
            items.value = sortItems(emptyList())
            // Prevent race condition issue
            val id = UUID.randomUUID().toString()
            requestId.value = id
            viewModelScope.launch {
                val files = try {
                    fetchFiles(folder.query)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                if (requestId.value == id) {
                    // A failed listing clears the request and raises ERROR. The list keeps only
                    // the up row, and nothing is cached.
                    if (files == null) {
                        requestId.value = null
                        resultState.value = ResultState.ERROR
                        return@launch
                    }
                    if (!searching) {
                        // Search results are never cached, so running a search again always
                        // fetches again.
                        folderCache[folder.query] = files
                    }
                    items.value = sortItems(files)
                    requestId.value = null
                }
            }
        }

        fun startSignIn(activity: Activity) {
            // The read-only Drive scope is requested, and the URI opens in a custom tab. The
            // redirect comes back through the activity's onNewIntent.
            val uri = signInRequest.start("https://www.googleapis.com/auth/drive.readonly", clientId, redirectUri)
            activity.openCustomTab(uri)
        }

        fun matchesSignInState(state: String?) = signInRequest.matches(state)

        fun signIn(code: String) {
            // The verifier is taken and cleared before the coroutine starts, so each started
            // sign-in can exchange a code only once.
            val verifier = signInRequest.takeVerifier()
            signInState.value = SignInState.IN_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    GoogleOAuth.exchangeCode(client, clientId, redirectUri, code, verifier).let { (refreshToken, accessToken) ->
                        withContext(Dispatchers.Main) {
                            this@PickerViewModel.refreshToken = refreshToken
                            this@PickerViewModel.accessToken = accessToken
                            signInState.value = SignInState.SIGNED_IN
                            items.value = defaultFolders
                        }
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    withContext(Dispatchers.Main) {
                        signInState.value = SignInState.NOT_SIGNED_IN
                    }
                }
            }
        }

        fun signOut() {
            // Clears tokens, the stack, scroll states, the saved folder and the list. Clearing
            // requestId drops any running listing. folderCache is shared by every view model
            // instance, so it is cleared here as well, so the next sign-in does not reuse old
            // listings.
            refreshToken = null
            accessToken = null
            stack.clear()
            scrollStates.clear()
            saveStack(emptyList())
            currentFolder.value = null
            saveCurrentFolder(null)
            signInState.value = SignInState.NOT_SIGNED_IN
            items.value = emptyList()
            requestId.value = null
            folderCache.clear()
        }

        private fun showFolder(folder: ItemFolder?) {
            // Clearing requestId first means a listing still running for the previous folder
            // cannot overwrite the new list.
            requestId.value = null
            currentFolder.value = folder
            items.value = folderContents(folder)
        }

        fun search(query: String, listView: androidx.recyclerview.widget.RecyclerView) {
            searching = true
            searchQuery = query
            // The search is pushed like a folder with an empty name, so the title is blank and
            // back returns to where it started. It lists only non-folder files whose name contains
            // the text.
            openFolder(ItemFolder(
                "",
                0L,
                "mimeType != 'application/vnd.google-apps.folder'" +
                " and name contains '${query.replace("\\", "\\\\").replace("'", "\\'")}'"
            ), listView)
        }

        /**
         * Does nothing when not searching. Otherwise navigateBack pops the search entry.
         */
        fun endSearch(listView: androidx.recyclerview.widget.RecyclerView) {
            if (searching) {
                searching = false
                searchQuery = null
                navigateBack(listView)
            }
        }

        fun openFolder(folder: ItemFolder, listView: androidx.recyclerview.widget.RecyclerView) {
            // The current folder is pushed (null at the root), and the list's view state is saved
            // under it so navigateBack can restore the scroll position.
            stack.addLast(currentFolder.value)
            val state = SparseArray<Parcelable>()
            listView.saveHierarchyState(state)
            scrollStates[currentFolder.value] = state
            showFolder(folder)
        }

        fun navigateBack(listView: androidx.recyclerview.widget.RecyclerView): Boolean {
            // Back is blocked unless the download state is IDLE. This covers an ongoing download,
            // an unacknowledged error and a finished result.
            return if (resultState.value == ResultState.IDLE && !stack.isEmpty()) {
                showFolder(stack.removeLast())
                // Restores the scroll state saved when this folder was left, and removes it so the
                // map only holds states for folders on the stack.
                scrollStates.remove(currentFolder.value)?.let { listView.restoreHierarchyState(it) }
                true
            } else {
                false
            }
        }

        fun download(file: ItemFile) {
            // PROCESSING shows the blocking progress at once; the download itself runs in
            // viewModelScope.
            resultState.value = ResultState.PROCESSING
            viewModelScope.launch { downloadFile(file) }
        }

        private suspend fun downloadFile(file: ItemFile) = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                        .get()
                        .url(file.url)
                        .addHeader("Authorization", "Bearer $accessToken")
                        .build()

                val response = client.newCall(request).execute()
                response.use {
                    if (!response.isSuccessful) {
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }

                    val responseBody = response.body ?: throw Exception("Response body is null")

                    val cacheDir = getApplication<Application>().externalCacheDir
                    // The file is written into the external cache under its Drive name. Names that
                    // resolve outside that directory are rejected; for example, with cache /c, the
                    // name "../x" resolves to /x, which does not start with "/c/".
                    val targetFile = File(cacheDir, file.name)
                    val baseDir = (cacheDir ?: File("")).canonicalFile
                    if (!targetFile.canonicalPath.startsWith(baseDir.path + File.separator)) {
                        throw Exception("Invalid file name: ${file.name}")
                    }
                    // An existing file with the same name is overwritten.
                    FileOutputStream(targetFile).use {
                        responseBody.byteStream().copyTo(it)
                    }

                    val uri = Uri.fromFile(targetFile)
                    // The MIME type comes from the response's Content-Type without its parameters,
                    // so "text/plain; charset=utf-8" gives "text/plain".
                    val contentType = responseBody.contentType() ?: throw Exception("Response content type is null ")
                    val mimeType = "${contentType.type}/${contentType.subtype}"

                    // The stack and current folder are saved only here, so the next launch reopens
                    // where this download was picked. DONE is set last, after pendingIntent,
                    // because the activity reads pendingIntent when DONE arrives.
                    withContext(Dispatchers.Main) {
                        pendingIntent = Intent().setDataAndType(uri, mimeType)
                        saveStack(stack)
                        saveCurrentFolder(currentFolder.value)
                        resultState.value = ResultState.DONE
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                withContext(Dispatchers.Main) {
                    resultState.value = ResultState.ERROR
                }
            }
        }

        companion object {
            /**
             * Parses Drive timestamps that have milliseconds and a trailing Z. The Z is a quoted
             * literal, so it is matched as text.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            /**
             * Lives in the companion, so it is shared by all view model instances and lasts for
             * the whole process. It is keyed by folder query string.
             */
            private val folderCache = mutableMapOf<String, List<Any?>>() // Simple cache to avoid extra requests
            /**
             * Unparseable or missing times give 0, which hides the date in the list.
             */
            private fun modifiedTimeMillis(modifiedTime: String) = try {
                dateFormat.parse(modifiedTime)?.time ?: 0L
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                0L
            }

            fun fileUrl(fileId: String) = "https://www.googleapis.com/drive/v3/files/$fileId?alt=media"

            fun exportUrl(fileId: String, exportMimeType: String) = "https://www.googleapis.com/drive/v3/files/$fileId/export?mimeType=$exportMimeType"

            /**
             * The root (null) gives null, and callers store JSONObject.NULL in its place.
             */
            fun folderToJson(folder: ItemFolder?) = if (folder == null) {
                null
            } else {
                JSONObject().also {
                    it.put("name", folder.name)
                    it.put("date", folder.date)
                    it.put("query", folder.query)
                }
            }

            /**
             * Takes Any? so JSONArray entries can be passed straight in. Anything that is not a
             * JSONObject, such as JSONObject.NULL, gives null (root).
             */
            fun folderFromJson(jsonObject: Any?) =
                (jsonObject as? JSONObject)?.let { ItemFolder(it.optString("name"), it.optLong("date"), it.optString("query")) }
        }
    }

    /** Google sign-in pieces shared by the Drive and Gmail view models; each keeps its own tokens and sign-in state. */
    internal object GoogleOAuth {
        private val secureRandom = SecureRandom()
        /**
         * URL-safe, unpadded, single-line Base64, as used for the state, the verifier and the
         * challenge. 32 random bytes encode to 43 characters.
         */
        private const val BASE64_URL_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

        /**
         * Posts the refresh grant to the token endpoint. Any failure is logged and gives false,
         * and the token is saved only when the response has a non-empty access_token.
         */
        fun refreshAccessToken(client: OkHttpClient, clientId: String, refreshToken: String?, saveToken: (String) -> Unit): Boolean {
            try {
                client.newCall(Request.Builder()
                    .url("https://oauth2.googleapis.com/token")
                    .post(FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("client_id", clientId)
                        .add("refresh_token", refreshToken ?: "")
                        .build())
                    .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                    val responseObject = JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                    val token = responseObject.optString("access_token")
                    if (token.isEmpty()) {
                        throw Exception("Response json $responseObject")
                    }
                    saveToken(token)
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                return false
            }
            return true
        }

        private fun authUri(scope: String, clientId: String, redirectUri: String, state: String, verifier: String): Uri {
            // The challenge is the S256 form of the verifier. The state is echoed back on the
            // redirect and checked by SignInRequest.matches.
            val uri = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth?response_type=code").buildUpon()
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", codeChallenge(verifier))
                .appendQueryParameter("code_challenge_method", "S256")
                .build()
            return uri
        }

        /** Exchanges a sign-in code for (refresh token, access token); throws when the exchange fails. */
        fun exchangeCode(client: OkHttpClient, clientId: String, redirectUri: String, code: String, verifier: String): Pair<String, String> {
            client.newCall(Request.Builder()
                .url("https://oauth2.googleapis.com/token")
                .post(FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", clientId)
                    .add("redirect_uri", redirectUri)
                    .add("code", code)
                    .add("code_verifier", verifier)
                    .build())
                .build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("Response http ${response.code} :: ${response.message}")
                }
                val responseObject = JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                val refreshToken = responseObject.optString("refresh_token")
                val accessToken = responseObject.optString("access_token")
                // optString gives an empty string for missing keys, so a response without either
                // token is rejected, with its JSON in the message.
                if (refreshToken.isEmpty() || accessToken.isEmpty()) {
                    throw Exception("Response json $responseObject")
                }
                return refreshToken to accessToken
            }
        }

        /** One sign-in's OAuth state and PKCE verifier, kept by the view model that started it. */
        class SignInRequest {
            /**
             * The state token of the one pending sign-in; matches clears it.
             */
            private var signInStateToken: String? = null
            /**
             * The PKCE verifier of the pending sign-in; takeVerifier clears it.
             */
            private var codeVerifier: String? = null

            /** The auth URI of a new sign-in, with a new state and the challenge of a new verifier. */
            fun start(scope: String, clientId: String, redirectUri: String): Uri {
                val state = randomToken()
                val verifier = randomToken()
                signInStateToken = state
                codeVerifier = verifier
                return authUri(scope, clientId, redirectUri, state, verifier)
            }

            fun matches(state: String?): Boolean {
                val expected = signInStateToken
                // MessageDigest.isEqual compares the whole arrays regardless of where they first
                // differ. With no pending state or no incoming state the check fails.
                if (expected == null || state == null || !MessageDigest.isEqual(expected.toByteArray(), state.toByteArray())) {
                    return false
                }
                // Cleared on success, so each state is accepted only once.
                signInStateToken = null
                return true
            }

            /**
             * Gives the verifier once and clears it; a second call finds nothing stored.
             */
            fun takeVerifier(): String {
                val verifier = codeVerifier ?: ""
                codeVerifier = null
                return verifier
            }
        }

        private fun randomToken(): String {
            val bytes = ByteArray(32)
            secureRandom.nextBytes(bytes)
            return Base64.encodeToString(bytes, BASE64_URL_FLAGS)
        }

        /**
         * SHA-256 of the ASCII verifier, Base64 encoded with the same URL-safe flags.
         */
        private fun codeChallenge(verifier: String): String =
            Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)), BASE64_URL_FLAGS)
    }

    /**
     * One listed Drive file. url is the download or export address, and it is empty for the
     * UNKNOWN type.
     */
    class ItemFile(val name: String, val date: Long, val type: FileType, val url: String) {
        enum class FileType {
            UNKNOWN,
            IMAGE,
            TEXT_PLAIN,
            TEXT_HTML,
            DOCUMENT_PDF,
            DOCUMENT_TEXT,
            DOCUMENT_SHEET,
            DOCUMENT_PRESENTATION,
        }
    }

    /**
     * query is the Drive search expression that lists this folder's contents. Without an equals
     * override, two folders are equal only if they are the same instance.
     */
    class ItemFolder(val name: String, val date: Long, val query: String)

    /**
     * The state of the file download. Only IDLE lets back navigation go through, and the activity
     * finishes on DONE.
     */
    enum class ResultState {
        IDLE,
        PROCESSING,
        DONE,
        ERROR
    }

    /**
     * IN_PROCESSING lasts from the redirect until the code exchange ends.
     */
    enum class SignInState {
        NOT_SIGNED_IN,
        IN_PROCESSING,
        SIGNED_IN,
    }

    /**
     * An inner class, so it can reach the activity's viewModel and listView. Rows are null (up),
     * ItemFolder or ItemFile.
     */
    private inner class FileListAdapter: androidx.recyclerview.widget.RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {

        val items = mutableListOf<Any?>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FileViewHolder(parent).also {
            // Set once per holder. It reads holder.item at click time, so a recycled holder acts
            // on whatever it is bound to now. Taps on menuView are swallowed.
            it.itemView.setOnClickListener { view -> onItemClick(it, view) }
            it.menuView.setOnClickListener {
                // Consume clicks
            }
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            // The bound item is stored on the holder for the click handler.
            holder.item = items[position]
            holder.item.let { item ->
                when (item) {
                    null -> {
                        holder.iconView.setImageResource(R.drawable.ic_folder_up)
                        ImageViewCompat.setImageTintList(holder.iconView, holder.iconTint)
                        holder.titleView.setText(R.string.folder_up)
                        holder.dateView.visibility = View.GONE
                        holder.menuView.visibility = View.GONE
                    }
                    is ItemFolder -> {
                        holder.iconView.setImageResource(R.drawable.ic_folder)
                        ImageViewCompat.setImageTintList(holder.iconView, holder.iconTint)
                        holder.titleView.text = item.name
                        // Date 0, used for the root entries and for unparseable times, hides the
                        // date line.
                        holder.dateView.visibility = if (item.date > 0L) View.VISIBLE else View.GONE
                        holder.dateView.text = DateUtils.formatDateTime(this@GoogleDrivePickerActivity, item.date, 0)
                        holder.menuView.visibility = View.GONE
                    }
                    is ItemFile -> {
                        holder.iconView.setImageResource(when (item.type) {
                            ItemFile.FileType.IMAGE -> R.drawable.ic_file_image
                            ItemFile.FileType.TEXT_PLAIN -> R.drawable.ic_file_text
                            ItemFile.FileType.TEXT_HTML -> R.drawable.ic_file_html
                            ItemFile.FileType.DOCUMENT_PDF -> R.drawable.ic_file_pdf
                            ItemFile.FileType.DOCUMENT_TEXT -> R.drawable.ic_file_document
                            ItemFile.FileType.DOCUMENT_SHEET -> R.drawable.ic_file_sheet
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> R.drawable.ic_file_presentation
                            else -> R.drawable.ic_file
                        })
                        // Each supported type has a fixed tint. UNKNOWN falls back to the tint the
                        // layout gave the icon.
                        ImageViewCompat.setImageTintList(holder.iconView, when (item.type) {
                            ItemFile.FileType.IMAGE -> magentaTint
                            ItemFile.FileType.TEXT_PLAIN -> cyanTint
                            ItemFile.FileType.TEXT_HTML -> violetTint
                            ItemFile.FileType.DOCUMENT_PDF -> redTint
                            ItemFile.FileType.DOCUMENT_TEXT -> blueTint
                            ItemFile.FileType.DOCUMENT_SHEET -> greenTint
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> orangeTint
                            else -> holder.iconTint
                        })
                        holder.titleView.text = item.name
                        holder.dateView.visibility = if (item.date > 0L) View.VISIBLE else View.GONE
                        holder.dateView.text = DateUtils.formatDateTime(this@GoogleDrivePickerActivity, item.date, 0)
                        // The menu view appears only on unsupported files.
                        holder.menuView.visibility = if (item.type == ItemFile.FileType.UNKNOWN) View.VISIBLE else View.GONE
                    }
                }
            }
        }

        override fun getItemCount() = items.size

        private fun onItemClick(holder: FileViewHolder, view: View) {
            val item = holder.item
            val listView = this@GoogleDrivePickerActivity.listView
            when (item) {
                // Up row, folder and file map to back, open and download; downloads start
                // regardless of type, including UNKNOWN entries with an empty URL.
                null -> viewModel.navigateBack(listView)
                is ItemFolder -> {
                    viewModel.openFolder(item, listView)
                }
                is ItemFile -> {
                    viewModel.download(item)
                }
            }
        }

        /**
         * Fixed icon tints per file type.
         */
        private val magentaTint = ColorStateList.valueOf(0xffff00ff.toInt())
        private val cyanTint = ColorStateList.valueOf(0xff00ffff.toInt())
        private val violetTint = ColorStateList.valueOf(0xff7f00ff.toInt())
        private val redTint = ColorStateList.valueOf(0xffff0000.toInt())
        private val blueTint = ColorStateList.valueOf(0xff0000ff.toInt())
        private val greenTint = ColorStateList.valueOf(0xff00ff00.toInt())
        private val orangeTint = ColorStateList.valueOf(0xffff7f00.toInt())

        inner class FileViewHolder(parent: ViewGroup): androidx.recyclerview.widget.RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_google_drive, parent, false)) {
            val iconView = itemView.findViewById<ImageView>(R.id.icon)
            val titleView = itemView.findViewById<TextView>(R.id.title)
            val dateView = itemView.findViewById<TextView>(R.id.date)
            val menuView = itemView.findViewById<View>(R.id.menu)
            // Captured from the layout before any binding changes it, so folders and the up row
            // can put the original tint back.
            val iconTint = ImageViewCompat.getImageTintList(iconView)
            var item: Any? = null
        }
    }

    /**
     * The search suggestions provider for this picker, set up with the authority read from
     * resources.
     */
    class GoogleDriveSearchSuggestionsProvider : BaseSuggestionsProvider() {

        override fun onCreate(): Boolean {
            setupSuggestions(authority(context))
            return super.onCreate()
        }

        companion object {
            /**
             * Gives an empty authority when there is no context.
             */
            fun authority(context: Context?) = context?.getString(R.string.google_drive_search_authority) ?: ""

            fun saveQuery(context: Context, query: String) {
                BaseSuggestionsProvider.saveQuery(context, authority(context), query)
            }
        }
    }

    /**
     * Takes no input and opens the picker. Its result is the downloaded file's URI and MIME type.
     */
    class GoogleDrivePickerContract : ActivityResultContract<Void?, GoogleDrivePickerContract.GoogleDrivePickerResult?>() {

        override fun createIntent(context: Context, input: Void?) =
            Intent(context, GoogleDrivePickerActivity::class.java)

        /**
         * resultCode is not checked; a result comes back only when the intent carries both data
         * and a type, as the picker's success result does.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): GoogleDrivePickerResult? {
            intent?.data?.let { uri ->
                intent.type?.let {
                    return GoogleDrivePickerResult(uri, it)
                }
            }
            return null
        }

        class GoogleDrivePickerResult(val uri: Uri, val mimeType: String)
    }
}
