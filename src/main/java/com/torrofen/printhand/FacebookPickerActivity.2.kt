package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuCompat
import androidx.core.view.forEach
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.fallback
import coil3.request.placeholder
import coil3.request.target

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.recordException

import app.net.TlsSocketFactory

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import util.enableSlowDraw
import util.getCloudPreferences

class FacebookPickerActivity : BaseActivity() {

    class PickerContract : ActivityResultContract<Void?, ArrayList<Uri>?>() {

        override fun createIntent(context: Context, input: Void?) = Intent(context, FacebookPickerActivity::class.java)

        /**
         * Reads the picked file URIs from EXTRA_STREAM; the typed getter exists only from API 33,
         * older releases use the deprecated untyped one. A null intent or a missing extra gives
         * null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri>? =
            if (Build.VERSION.SDK_INT >= 33) {
                intent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
    }

    class FacebookSearchSuggestionsProvider : BaseSuggestionsProvider() {

        override fun onCreate(): Boolean {
            setupSuggestions(getAuthority(context))
            return super.onCreate()
        }

        companion object {
            /**
             * An empty authority is returned when no context is available, as during early
             * provider setup.
             */
            fun getAuthority(context: Context?) = context?.let { context.getString(R.string.facebook_suggestions_authority) } ?: ""

            fun saveQuery(context: Context, query: String) {
                BaseSuggestionsProvider.saveQuery(context, getAuthority(context), query)
            }
        }
    }

    class FacebookPickerViewModel(
        application: Application
    ) : AndroidViewModel(application) {

        private val app = application

        private val prefs = getCloudPreferences(application)

        /**
         * The folder stack is restored from preferences, so the back path through albums survives
         * a process restart.
         */
        private val stack = ArrayDeque(loadStack())

        // Saved list scroll state of each folder on the stack
        private val scrollStates = LinkedHashMap<ItemFolder?, SparseArray<Parcelable>>()

        private var searching = false

        var searchQuery: String? = null
            private set

        /**
         * The sign-in state starts from the cached Facebook token, so a user with an active token
         * skips the login button.
         */
        val signInState = MutableLiveData(
            if (AccessToken.isCurrentAccessTokenActive()) SignInState.SIGNED_IN else SignInState.NOT_SIGNED_IN
        )
        val folder = MutableLiveData(loadFolder())

        // Token of the running folder load, null when idle
        val loadToken = MutableLiveData<String?>(null)

        val items = MutableLiveData<List<Any?>>(emptyList())

        private val httpClient = OkHttpClient.Builder().build()

        // 0 idle, 1 downloading, 2 finished, 3 failed
        val loadingState = MutableLiveData(0)

        var resultIntent: Intent? = null

        var showAs: String?
            get() = prefs.getString("facebook_picker_show_as", "thumbnails")
            set(value) {
                prefs.edit().putString("facebook_picker_show_as", value).apply()
            }

        var sortBy: String?
            get() = prefs.getString("facebook_picker_sort_by", "title_asc")
            set(value) {
                prefs.edit().putString("facebook_picker_sort_by", value).apply()

                val list = items.value
                if (!list.isNullOrEmpty()) items.value = sortItems(list)
            }

        /**
         * The items of the restored folder are built only when signed in; otherwise the list stays
         * empty until sign-in completes.
         */
        init {
            if (signInState.value == SignInState.SIGNED_IN) {
                items.value = buildItems(folder.value)
            }
        }

        /**
         * Downloads every image into the cache directory as "<id>.jpg" on the IO dispatcher and
         * publishes the file URIs as the result. Any failed image aborts the whole batch with
         * state 3 and no partial result.
         */
        fun downloadImages(images: List<ItemImage>) {
            loadingState.value = 1
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val uris = ArrayList<Uri>()
                    for (image in images) {
                        val file = File(app.cacheDir, image.id + ".jpg")
                        httpClient.newCall(Request.Builder().url(image.downloadImageUrl).build()).execute().use { response ->
                            if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                            file.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
                        }
                        uris.add(Uri.fromFile(file))
                    }
                    // The stack and folder are persisted only after a successful download, so the
                    // picker reopens where the user last picked from.
                    saveStack(stack.toList())
                    saveFolder(folder.value)
                    resultIntent = Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    // postValue is used because this runs off the main thread; the activity
                    // finishes once it sees state 2 together with a result intent.
                    loadingState.postValue(2)
                } catch (exception: Exception) {
                    recordException(exception)
                    loadingState.postValue(3)
                }
            }
        }

        /**
         * Drops the cached list of the folder and shows only the "up" entry while loading. A fresh
         * token marks this load as current, so a result that arrives after another load or a
         * folder change is discarded.
         */
        fun refresh(folder: ItemFolder) {
            folderCache.remove(folder.id)
            items.value = filterItems()
            val token = UUID.randomUUID().toString()
            loadToken.value = token
            viewModelScope.launch {
                val list = fetchItems(folder.id)
                if (loadToken.value == token) {
                    // Search results are not cached, because the query is stored as the folder id
                    // and would otherwise shadow a real folder.
                    if (!searching) folderCache[folder.id] = list
                    items.value = filterItems(list)
                    loadToken.value = null
                }
            }
        }

        /**
         * Leaving search pops the synthetic search folder off the stack. It does nothing when no
         * search is active, so calling it twice is harmless.
         */
        fun exitSearch(listView: RecyclerView) {
            if (searching) {
                searching = false
                searchQuery = null

                goBack(listView)
            }
        }

        /**
         * Pushes the current folder and its scroll state before switching, so that goBack can
         * restore both.
         */
        fun openFolder(
            folder: ItemFolder,
            listView: RecyclerView
        ) {
            stack.addLast(this.folder.value)
            scrollStates[this.folder.value] = SparseArray<Parcelable>().also(listView::saveHierarchyState)

            setFolder(folder)
        }

        /**
         * A search is shown as a pseudo-folder whose id is the query text; fetchItems uses that id
         * to filter photo names.
         */
        fun search(
            query: String,
            listView: RecyclerView
        ) {
            searching = true
            searchQuery = query

            openFolder(ItemFolder("", "", 0L, query), listView)
        }

        /**
         * Back navigation is blocked while a download is running (state other than 0) and when the
         * stack is empty; returning false lets the activity apply the default back behaviour.
         */
        fun goBack(listView: RecyclerView): Boolean =
            if (loadingState.value == 0 && !stack.isEmpty()) {
                setFolder(stack.removeLast())
                // The scroll state is looked up by the folder just restored, which works only
                // because openFolder stored it under that same folder object.
                scrollStates.remove(folder.value)
                    ?.let(listView::restoreHierarchyState)
                true
            } else {
                false
            }

        /**
         * On success the user lands in the root folder, which has an empty id, and that folder is
         * persisted right away.
         */
        fun onSignInResult(signedIn: Boolean) {
            if (signedIn) {
                signInState.value = SignInState.SIGNED_IN

                ItemFolder("", "", 0L, "").also {
                    setFolder(it)

                    saveFolder(it)
                }
            } else {
                signInState.value = SignInState.NOT_SIGNED_IN
            }
        }

        fun onSignInStarted() { signInState.value = SignInState.IN_PROCESSING }

        /**
         * Clears every piece of navigation state in memory and in preferences, plus the shared
         * folder cache. Clearing the token makes any load still in flight drop its result.
         */
        fun signOut() {
            LoginManager.getInstance().logOut()
            stack.clear()
            scrollStates.clear()
            saveStack(emptyList())
            folder.value = null
            saveFolder(null)
            signInState.value = SignInState.NOT_SIGNED_IN
            items.value = emptyList()
            loadToken.value = null
            folderCache.clear()
        }

        /**
         * Pages through the Graph API until no "next" cursor remains. An empty id lists albums, a
         * non-empty id lists that album's photos, and search lists uploaded photos. Errors are
         * recorded and whatever was gathered up to then is returned.
         */
        private suspend fun fetchItems(folderId: String): List<Any?> =
            withContext(Dispatchers.IO) {
                val list = mutableListOf<Any?>()

                try {
                    // An empty string starts the loop without sending an "after" parameter; null
                    // ends the loop.
                    var after: String? = ""
                    while (after != null) {
                        val response = GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            if (searching) "me/photos/uploaded" else if (folderId.isNotEmpty()) "$folderId/photos" else "me/albums",
                            Bundle().apply {
                                putInt("limit", 1000)

                                putString("fields", if (folderId.isNotEmpty()) "id,name,updated_time,images" else "id,name,updated_time,cover_photo{images}")

                                if (!after.isNullOrEmpty()) putString("after", after)
                            },
                            HttpMethod.GET
                        ).executeAndWait().jsonObject

                        // A request that yields no JSON, such as an error response, stops the
                        // paging.
                        if (response == null) {
                            after = null
                            continue
                        }

                        // The cursor is read only when a "next" link exists; otherwise after
                        // becomes null and the loop ends after this page.
                        after = response.optJSONObject("paging")?.takeIf { it.has("next") }?.optJSONObject("cursors")?.optString("after")

                        response.optJSONArray("data")?.run {
                            repeat(length()) {
                                val data = optJSONObject(it) ?: return@repeat

                                // During search, folderId holds the query, so photos whose name
                                // lacks it are skipped (case-sensitive).
                                if (searching && !data.optString("name").contains(folderId)) return@repeat

                                list += if (folderId.isNotEmpty()) {
                                    ItemImage(
                                        data.optString("name"),

                                        // Smallest image as the preview
                                        data.optJSONArray("images")?.run {
                                            var width = Int.MAX_VALUE
                                            var height = Int.MAX_VALUE
                                            var url = ""

                                            repeat(length()) {
                                                val image = optJSONObject(it) ?: return@repeat
                                                val imageWidth = image.optInt("width")
                                                val imageHeight = image.optInt("height")
                                                // Either dimension being smaller replaces the pick.
                                                // For sizes 720x480 then 480x720, the second wins
                                                // even though it is no smaller overall.
                                                if (imageWidth < width || imageHeight < height) {
                                                    width = imageWidth
                                                    height = imageHeight
                                                    url = image.optString("source")
                                                }
                                            }
                                            url
                                        } ?: "",

                                        parseDate(data.optString("updated_time")),
                                        data.optString("id"),

                                        // Largest image for the download
                                        data.optJSONArray("images")?.run {
                                            var width = Int.MIN_VALUE
                                            var height = Int.MIN_VALUE
                                            var url = ""

                                            repeat(length()) {
                                                val image = optJSONObject(it) ?: return@repeat
                                                val imageWidth = image.optInt("width")
                                                val imageHeight = image.optInt("height")
                                                // Either dimension being larger replaces the pick,
                                                // so the order of entries can affect which source is
                                                // chosen.
                                                if (imageWidth > width || imageHeight > height) {
                                                    width = imageWidth
                                                    height = imageHeight
                                                    url = image.optString("source")
                                                }
                                            }
                                            url
                                        } ?: ""
                                    )
                                } else {
                                    ItemFolder(
                                        data.optString("name"),

                                        data.optJSONObject("cover_photo")?.run {
                                            optJSONArray("images")?.run {
                                                var width = Int.MAX_VALUE
                                                var height = Int.MAX_VALUE
                                                var url = ""

                                                repeat(length()) {
                                                    val image = optJSONObject(it) ?: return@repeat
                                                    val imageWidth = image.optInt("width")
                                                    val imageHeight = image.optInt("height")
                                                    if (imageWidth < width || imageHeight < height) {
                                                        width = imageWidth
                                                        height = imageHeight
                                                        url = image.optString("source")
                                                    }
                                                }
                                                url
                                            }
                                        } ?: "",

                                        parseDate(data.optString("updated_time")),

                                        data.optString("id")
                                    )
                                }
                            }
                        }
                    }
                } catch (exception: Exception) {
                    recordException(exception)
                }

                return@withContext list
            }

        /**
         * Returns cached items at once; otherwise it starts an async refresh and shows only the
         * "up" entry until that finishes.
         */
        private fun buildItems(folder: ItemFolder?): List<Any?> {
            if (folder == null) return emptyList()
            val cached = folderCache[folder.id]
            if (cached != null) return filterItems(cached)
            refresh(folder)
            return filterItems()
        }

        // Prepends the "up" entry (null) outside of the root folder and search
        private fun filterItems(list: List<Any?> = emptyList()): List<Any?> {
            // The root has an empty id and gets no "up" entry. A null folder also gets one here,
            // because null is not equal to "".
            val prefix: List<Any?> = if (!searching && folder.value?.id != "") listOf(null) else emptyList()
            return sortItems(prefix + list)
        }

        /**
         * A missing value or the literal "null" written by saveFolder both give no folder. Corrupt
         * JSON is recorded and also gives null.
         */
        private fun loadFolder(): ItemFolder? =
            try {
                prefs.getString("facebook_folder", "")
                    .takeUnless { it.isNullOrEmpty() || it == "null" }
                    ?.let { folderFromJson(JSONObject(it)) }
            } catch (exception: Exception) {
                recordException(exception)
                null
            }

        private fun loadStack(): List<ItemFolder?> =
            try {
                mutableListOf<ItemFolder?>().apply {
                    prefs.getString("facebook_stack", "")
                        .takeUnless { it.isNullOrEmpty() || it == "null" }
                        ?.let {
                            JSONArray(it).run {
                                repeat(length()) { index -> add(folderFromJson(opt(index))) }
                            }
                        }
                }
            } catch (exception: Exception) {
                recordException(exception)
                emptyList()
            }

        private fun saveFolder(folder: ItemFolder?) {
            // A null folder is stored as the string "null", which loadFolder reads back as null.
            prefs.edit().putString("facebook_folder", (folderToJson(folder) ?: JSONObject.NULL).toString()).apply()
        }

        private fun saveStack(stack: List<ItemFolder?>) {
            prefs.edit().putString("facebook_stack", JSONArray().apply { stack.forEach { put(folderToJson(it) ?: JSONObject.NULL) } }.toString()).apply()
        }

        /**
         * Clearing the token first discards any load still running for the previous folder.
         */
        private fun setFolder(folder: ItemFolder?) {
            loadToken.value = null
            this.folder.value = folder
            items.value = buildItems(folder)
        }

        /**
         * The "up" entry always stays first, then folders, then images, each group sorted on its
         * own. An unknown sort key keeps the server order.
         */
        private fun sortItems(list: List<Any?>): List<Any?> =
            when (sortBy) {
                "title_asc" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>()
                    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) + list.filterIsInstance<ItemImage>()
                    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

                "title_desc" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>()
                    .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) + list.filterIsInstance<ItemImage>()
                    .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })

                "modify_newer_first" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>()
                    .sortedByDescending { it.date } + list.filterIsInstance<ItemImage>().sortedByDescending { it.date }

                "modify_older_first" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>()
                    .sortedBy { it.date } + list.filterIsInstance<ItemImage>().sortedBy { it.date }

                else -> list
            }

        companion object {

            // Loaded items by folder id
            private val folderCache = mutableMapOf<String, List<Any?>>()

            /**
             * The pattern matches offsets such as "+0000" as Graph returns them. SimpleDateFormat
             * is not thread-safe, and parsing happens on IO threads.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

            private fun parseDate(value: String): Long =
                try {
                    // An unparseable date becomes 0, which the list hides and which sorts as
                    // oldest.
                    dateFormat.parse(value)?.time ?: 0L
                } catch (exception: Exception) {
                    recordException(exception)
                    0L
                }

            /**
             * Anything that is not a JSONObject, including JSONObject.NULL, maps to a null folder.
             */
            fun folderFromJson(value: Any?): ItemFolder? =
                (value as? JSONObject)?.let { ItemFolder(it.optString("name"), it.optString("cover"), it.optLong("date"), it.optString("id")) }

            fun folderToJson(folder: ItemFolder?): JSONObject? =
                folder?.let { JSONObject().put("name", it.name).put("cover", it.coverImageUrl).put("date", it.date).put("id", it.id) }
        }
    }

    class ItemFolder(
        val name: String,
        val coverImageUrl: String,
        val date: Long,
        val id: String
    )

    class ItemImage(
        val name: String,
        val previewImageUrl: String,
        val date: Long,
        val id: String,
        val downloadImageUrl: String
    )

    enum class SignInState {
        NOT_SIGNED_IN,
        IN_PROCESSING,
        SIGNED_IN,
    }

    private val contentLocker by lazy {
        // Swallows clicks so that the list cannot be touched while the search field has focus.
        findViewById<View>(R.id.content_locker).apply { // Blocking clicks
            setOnClickListener { /* Do nothing */ }
        }
    }
    private val progressFullSizeView by lazy {
        // The overlay consumes clicks during a download; the lazy value itself is the spinner
        // view.
        findViewById<View>(R.id.progress_overlay).apply { // Overlay
            setOnClickListener { /* Do nothing */ }
        }

        findViewById<View>(R.id.progress_full_size)
    }
    private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear) }
    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh) }
    private val listView by lazy { findViewById<RecyclerView>(R.id.list) }
    private val loginButton by lazy { findViewById<LoginButton>(R.id.login_button) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val adapter = ItemAdapter()

    private val viewModel
        by lazy { ViewModelProvider(this).get(FacebookPickerViewModel::class.java) }

    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            // The normal options menu is merged in, minus search and logout, and only "pick" stays
            // on the bar.
            mode.menuInflater?.inflate(R.menu.facebook_picker_action_mode, menu)
            onCreateOptionsMenu(menu)

            menu.removeItem(R.id.search)
            menu.removeItem(R.id.logout)

            menu.forEach {
                it.setShowAsAction(
                    if (it.itemId == R.id.pick) {
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    } else {
                        MenuItem.SHOW_AS_ACTION_NEVER
                    }
                )
            }

            return true
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean = true

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem
        ) =
            when (item.itemId) {
                R.id.pick -> {
                    viewModel.downloadImages(
                        adapter.items.mapNotNull { it as? ItemImage }.filter { tracker.isSelected(it.id) }
                    )

                    mode.finish()
                }

                // Selects every image in the list; folders and the "up" entry have no key.
                R.id.select_all -> tracker.setItemsSelected(adapter.items.mapNotNull { (it as? ItemImage)?.id }, true)

                else -> onOptionsItemSelected(item)
            }.let { true }

        override fun onDestroyActionMode(mode: ActionMode?) {
            tracker.clearSelection()
            actionMode = null
        }
    }
    private var actionMode: ActionMode? = null

    private lateinit var tracker: SelectionTracker<String>

    /**
     * The thumbnail size in dp is converted to pixels; for example 128dp at density 2.0 gives
     * 256px.
     */
    private val itemHeight get() = ((if (viewModel.showAs == "list") 40f else 128f) * resources.displayMetrics.density).toInt()
    private val itemSpacing get() = ((if (viewModel.showAs == "list") 8f else 32f) * resources.displayMetrics.density).toInt()
    private val columnCount
        get() = if (viewModel.showAs == "list") {
            resources.getInteger(R.integer.list_column_count)
        } else {
            // Roughly one column per 160dp of width; for example 1080px at density 2.75 gives 1080
            // / 440 = 2 columns.
            resources.displayMetrics.widthPixels / (resources.displayMetrics.density * 160).toInt()
        }

    private var searchMenuItem: MenuItem? = null
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // enableSlowDraw is called before super.onCreate, ahead of anything the base class sets
        // up.
        enableSlowDraw()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_facebook_picker)

        // The default SSL factory is wrapped only once, even though onCreate runs again on each
        // recreation.
        if (HttpsURLConnection.getDefaultSSLSocketFactory() !is TlsSocketFactory) {
            HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()))
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        BaseActivity.applyAppBarInsets(findViewById<View>(R.id.top_container))

        with(loginButton) {
            setPermissions("user_photos")
            loginBehavior = LoginBehavior.WEB_ONLY
            registerCallback(CallbackManager.Factory.create(), object : FacebookCallback<LoginResult> {

                override fun onSuccess(result: LoginResult) { viewModel.onSignInResult(true) }

                override fun onCancel() = viewModel.onSignInResult(false)

                override fun onError(error: FacebookException) = viewModel.onSignInResult(false)
            })
            setOnClickListener { viewModel.onSignInStarted() }
        }
        refreshView.setOnRefreshListener {
            // The swipe spinner is hidden at once; the linear progress bar, driven by loadToken,
            // shows the load instead.
            refreshView.isRefreshing = false

            // Pull-to-refresh is ignored while a load is already running.
            if (viewModel.loadToken.value == null) viewModel.folder.value?.let(viewModel::refresh)
        }
        BaseActivity.applyContentInsets(listView)

        with(GridLayoutManager(this, columnCount)) {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // In list mode the "up" row spans the full width; in thumbnail mode it takes one
                // cell.
                override fun getSpanSize(position: Int) = if (adapter.items[position] == null && viewModel.showAs == "list") spanCount else 1
            }
            listView.layoutManager = this
        }
        listView.adapter = adapter

        with(
            SelectionTracker.Builder(
                "${viewModel.folder.value?.id ?: ""}_facebook_selection",
                listView,
                object : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
                    override fun getKey(position: Int) = (adapter.items[position] as? ItemImage)?.id

                    override fun getPosition(key: String) = adapter.items.indexOfFirst { (it as? ItemImage)?.id == key }
                },
                object : ItemDetailsLookup<String>() {
                    override fun getItemDetails(e: MotionEvent) = listView.findChildViewUnder(e.x, e.y)?.let {
                        val holder = listView.getChildViewHolder(it) as ViewHolder
                        object : ItemDetailsLookup.ItemDetails<String>() {
                            override fun getPosition() = holder.bindingAdapterPosition

                            override fun getSelectionKey() = (holder.item as? ItemImage)?.id
                        }
                    }
                },
                StorageStrategy.createStringStorage()
            ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
        ) {
            tracker = this

            addObserver(
                object : SelectionTracker.SelectionObserver<String>() {
                    override fun onSelectionChanged() {
                        super.onSelectionChanged()

                        // The action mode opens on the first selection change and closes once the
                        // selection is empty.
                        if (actionMode == null) actionMode = startSupportActionMode(actionModeCallback)

                        if (tracker.hasSelection()) actionMode?.title = getString(R.string.selected_count, tracker.selection.size()) else actionMode?.finish()
                    }
                }
            )
        }

        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {

                override fun handleOnBackPressed() {
                    if (!viewModel.goBack(listView)) performDefaultBack(this)
                }
            }
        )

        // After recreation any active search is left, since the SearchView no longer shows the
        // query.
        if (savedInstanceState != null) viewModel.exitSearch(listView)

        with(viewModel) {
            signInState.observe(this@FacebookPickerActivity) {
                refreshView.visibility = if (it == SignInState.SIGNED_IN) View.VISIBLE else View.GONE
                loginButton.visibility = if (it == SignInState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
                progressView.visibility = if (it == SignInState.IN_PROCESSING) View.VISIBLE else View.GONE
            }

            folder.observe(this@FacebookPickerActivity) {
                title = it?.name?.takeIf { name -> name.isNotEmpty() } ?: getString(R.string.facebook)
                refreshView.isEnabled = it != null
            }

            items.observe(this@FacebookPickerActivity) {
                adapter.items.clear()
                adapter.items.addAll(it)
                adapter.notifyDataSetChanged()
            }

            loadToken.observe(this@FacebookPickerActivity) { progressLinearView.visibility = if (it != null) View.VISIBLE else View.GONE }

            loadingState.observe(this@FacebookPickerActivity) {
                progressFullSizeView.visibility = if (it == 1) View.VISIBLE else View.GONE

                // Only one indefinite snackbar is shown; Retry resets the state to idle, which
                // dismisses it.
                if (it == 3 && snackbar == null) snackbar = Snackbar.make(progressFullSizeView, R.string.download_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry) { loadingState.value = 0 }.also { created -> created.show() }

                if (it != 3) snackbar?.let { shown -> shown.dismiss(); snackbar = null }

                // The result is delivered once the download is done, and the activity then
                // finishes.
                if (it == 2 && resultIntent != null) {
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.facebook_picker, menu)

        menu.findItem(R.id.search)?.also { searchMenuItem = it }?.run {
            val searchView = actionView as SearchView
            // Whether losing or gaining focus restores the current query
            var flag = true
            searchView.setQueryRefinementEnabled(true)
            searchView.setSearchableInfo(ContextCompat.getSystemService(this@FacebookPickerActivity, SearchManager::class.java)?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(
                object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int) = true

                    override fun onSuggestionClick(position: Int): Boolean {
                        flag = false

                        val cursor = searchView.suggestionsAdapter.cursor

                        if (cursor.moveToPosition(position)) searchView.setQuery(
                            cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                            true
                        )

                        return true
                    }
                }
            )
            searchView.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String) = false

                    override fun onQueryTextSubmit(query: String): Boolean {
                        flag = false

                        searchView.clearFocus()

                        return false
                    }
                }
            )
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE

                // When focus changes for any other reason, the view collapses if no search is
                // active, or otherwise shows the active query again.
                if (flag) if (viewModel.searchQuery == null) collapseActionView() else searchView.setQuery(viewModel.searchQuery, false)

                flag = true
            }
            setOnActionExpandListener(
                object : MenuItem.OnActionExpandListener {

                    override fun onMenuItemActionCollapse(item: MenuItem) = true.also { viewModel.exitSearch(listView) }

                    override fun onMenuItemActionExpand(item: MenuItem) = true
                }
            )
        }

        menu.findItem(if (viewModel.showAs == "list") R.id.show_as_list else R.id.show_as_thumbnails)?.isChecked = true

        menu.findItem(
            when (viewModel.sortBy) {
                "title_asc" -> R.id.sort_title_asc

                "title_desc" -> R.id.sort_title_desc

                "modify_newer_first" -> R.id.sort_modify_newer_first

                "modify_older_first" -> R.id.sort_modify_older_first

                else -> -1
            }
        )?.isChecked = true

        // The observer is registered on each menu creation; the menu is visible only while signed
        // in.
        viewModel.signInState.observe(this) { s -> menu.forEach { it.isVisible = s == SignInState.SIGNED_IN } }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Search arrives as a new intent. Any previous search is left first, so search folders do
        // not stack up.
        if (intent != null && intent.action == Intent.ACTION_SEARCH) {
            intent.getStringExtra(SearchManager.QUERY).orEmpty().let {
                FacebookSearchSuggestionsProvider.saveQuery(application, it)

                viewModel.exitSearch(listView)
                viewModel.search(it, listView)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The search view is collapsed before signing out, so that exitSearch runs before the
        // navigation state is cleared.
        R.id.logout -> MaterialAlertDialogBuilder(this).setTitle(R.string.logout).setMessage(R.string.logout_message).setPositiveButton(R.string.yes) { _, _ -> searchMenuItem?.collapseActionView().also { viewModel.signOut() } }.setNegativeButton(R.string.cancel, null).show().let { true }

        R.id.sort_modify_older_first -> {
            item.setChecked(true)

            viewModel.sortBy = "modify_older_first"

            true
        }

        R.id.sort_modify_newer_first -> {
            item.setChecked(true)

            viewModel.sortBy = "modify_newer_first"

            true
        }

        R.id.sort_title_desc -> {
            item.setChecked(true)

            viewModel.sortBy = "title_desc"

            true
        }

        R.id.sort_title_asc -> {
            item.setChecked(true)

            viewModel.sortBy = "title_asc"

            true
        }

        R.id.show_as_thumbnails -> {
            item.setChecked(true)

            viewModel.showAs = "thumbnails"
            (listView.layoutManager as GridLayoutManager).spanCount = columnCount

            true
        }

        R.id.show_as_list -> {
            item.setChecked(true)

            viewModel.showAs = "list"
            (listView.layoutManager as GridLayoutManager).spanCount = columnCount

            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The selection is restored before the base class restores the views.
        tracker.onRestoreInstanceState(savedInstanceState)

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        tracker.onSaveInstanceState(outState)

        super.onSaveInstanceState(outState)
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ViewHolder>() {
        // A null entry stands for the "up" item
        val items = mutableListOf<Any?>()

        override fun getItemCount() = items.size

        /**
         * The layout id doubles as the view type, so a mode switch inflates fresh holders.
         */
        override fun getItemViewType(position: Int) = if (viewModel.showAs == "list") R.layout.item_facebook_picker_list else R.layout.item_facebook_picker_grid

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            holder.item = items[position]

            when (val item = holder.item) {
                null -> with(holder) {
                    with(thumb) {
                        setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing)
                        setImageDrawable(
                            AppCompatResources.getDrawable(context, R.drawable.folder_up)?.apply { DrawableCompat.setTint(this, Color.GRAY) }
                        )
                        // i1.c_2.a is applied to the "up" thumbnail.
                        i1.c_2.a(this)
                    }
                    title.text = if (viewModel.showAs == "list") getString(R.string.folder_up) else null
                    date.visibility = View.GONE
                    folderIcon.visibility = View.GONE
                    checkView.visibility = View.GONE
                    overlayView.visibility = View.GONE
                }

                is ItemFolder -> with(holder) {
                    with(thumb) {
                        setPadding(0, 0, 0, 0)
                        loadCover(this, item.coverImageUrl)
                    }
                    title.text = item.name
                    date.visibility = if (item.date > 0L) View.VISIBLE else View.GONE
                    // The formatted date is assigned even when the view is hidden, so the bound
                    // text is never stale.
                    date.text = DateUtils.formatDateTime(this@FacebookPickerActivity, item.date, 0)
                    folderIcon.visibility = View.VISIBLE
                    checkView.visibility = View.GONE
                    overlayView.visibility = View.GONE
                }

                is ItemImage -> with(holder) {
                    with(thumb) {
                        setPadding(0, 0, 0, 0)
                        loadCover(this, item.previewImageUrl)
                    }
                    title.text = item.name
                    date.visibility = if (item.date > 0L) View.VISIBLE else View.GONE
                    date.text = DateUtils.formatDateTime(this@FacebookPickerActivity, item.date, 0)
                    folderIcon.visibility = View.GONE
                    checkView.visibility = View.VISIBLE
                    val selected = tracker.isSelected(item.id)
                    overlayView.visibility = if (selected) View.VISIBLE else View.GONE
                    checkView.isActivated = selected
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) = ViewHolder(parent, viewType).apply {
            itemView.setOnClickListener { onItemClick(this) }

            checkView.setOnClickListener(
                View.OnClickListener {
                    // The check mark and, in list mode, the thumbnail toggle the selection instead
                    // of downloading right away.
                    onItemLongClick(this)
                }
            )

            if (viewModel.showAs == "list") thumb.setOnClickListener(
                View.OnClickListener {
                    onItemLongClick(this)
                }
            )
        }

        private fun onItemClick(holder: ViewHolder) {
            when (val item = holder.item) {
                null -> viewModel.goBack(listView)

                is ItemFolder -> viewModel.openFolder(item, listView)

                is ItemImage -> viewModel.downloadImages(listOf(item))
            }
        }

        // Toggles the selection of an image, folders and the "up" item open as on a click
        private fun onItemLongClick(holder: ViewHolder) {
            when (val item = holder.item) {
                null -> viewModel.goBack(listView)

                is ItemFolder -> viewModel.openFolder(item, listView)

                is ItemImage -> if (tracker.isSelected(item.id)) tracker.deselect(item.id) else tracker.select(item.id)
            }
        }

        private fun loadCover(view: ImageView, url: String) {
            SingletonImageLoader.get(view.context).enqueue(
                ImageRequest.Builder(view.context)
                    .data(url.ifEmpty { null })
                    .target(view)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .fallback(R.drawable.image_fallback)
                    .size(itemHeight)
                    .crossfade(true)
                    .build()
            )
        }
    }

    internal class ViewHolder(
        parent: ViewGroup,
        layout: Int
    ) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

        val thumb: ImageView = itemView.findViewById(R.id.thumb)
        val title: TextView = itemView.findViewById(R.id.title)
        val date: TextView = itemView.findViewById(R.id.date)
        val folderIcon: View = itemView.findViewById(R.id.folder_icon)
        val checkView: View = itemView.findViewById(R.id.check)
        val overlayView: View = itemView.findViewById(R.id.overlay)
        var item: Any? = null
    }
}
