/*
 * A Gmail picker screen: the user signs in with OAuth, browses labels, then a label's threads or a
 * search's messages, then a thread's messages, and returns either one downloaded attachment or a
 * JSON document built from the chosen messages. The activity only renders and forwards input, and
 * GmailViewModel owns all navigation state, tokens and requests to the Gmail REST API. Results
 * reach the activity through LiveData: itemsLive fills the list, authStateLive and viewStateLive
 * switch panels, and viewState DONE ends the activity with resultIntent. Message rows can be
 * multi-selected by id through a SelectionTracker, whose observer opens an action mode to pick or
 * select all.
 */
package com.torrofen.printhand

import com.hammermill.premium.R
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import android.content.Intent
import android.net.Uri
import app.analytics.AnalyticsLogger
import app.conversations.SenderMessageList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.util.Rfc822Tokenizer
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.net.withHostSettings
import app.util2.CustomTabsKt
import app.util2.PreferencesKt
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.torrofen.printhand.ui.BaseActivity
import com.torrofen.printhand.GoogleDrivePickerActivity.GoogleOAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONArray
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

class GmailPickerActivity : BaseActivity() {

    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh_view) }
    private val listView by lazy { findViewById<RecyclerView>(R.id.list_view) }
    private val loginButtonView by lazy { findViewById<View>(R.id.login_button) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear) }
    private val progressFullSizeView by lazy { findViewById<View>(R.id.progress_full_size) }

    /**
     * The activity's own copy of the rows last published by itemsLive; the adapter, the selection
     * details and the action mode all index into it by position. It holds LabelItem, ThreadItem
     * and MessageItem objects mixed.
     */
    private val items = mutableListOf<Any?>()
    private val adapter = ItemListAdapter()
    private var snackbar: Snackbar? = null
    private var searchMenuItem: MenuItem? = null
    private val viewModel by lazy { ViewModelProvider(this)[GmailViewModel::class.java] }
    /**
     * Selection keys are message ids kept as strings, so StorageStrategy.createStringStorage lets
     * onSaveInstanceState and onRestoreInstanceState carry them across recreation.
     */
    private val selectionTracker by lazy {
        SelectionTracker.Builder(
            "gmail_selection",
            listView,
            KeyIndexAdapter(this),
            TouchItemLookup(this),
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
    }

    fun itemsOf(): List<Any?> = items

    fun viewModelOf(): GmailViewModel = viewModel

    fun selectionTrackerOf(): SelectionTracker<String> = selectionTracker

    fun listViewOf(): RecyclerView = listView

    /**
     * Wires the views to the view model. LiveData observers are registered last, and each replays
     * the view model's current value, so a recreated activity shows the place it left at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gmail_picker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        BaseActivity.applyAppBarInsets(findViewById<View>(R.id.toolbar))
        loginButtonView.setOnClickListener { viewModel.startSignIn(this) }
        refreshView.setOnRefreshListener {
            // The pull gesture's spinner is hidden straight away because loading progress is shown
            // by progressLinearView through loadingLive.
            refreshView.isRefreshing = false
            viewModel.refresh()
        }
        BaseActivity.applyContentInsets(listView)
        listView.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_count))
        listView.adapter = adapter
        listView.addOnScrollListener(InfiniteScrollListener(listView, this))
        selectionTracker.addObserver(SelectionCallback(this))
        // Back first moves up inside the picker (thread to label, search or label to the label
        // list); only at the label list does navigateBack return false and the default back run.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack()) {
                    performDefaultBack(this)
                }
            }
        })
        // Observers here are bound to this activity's lifecycle, so they stop when it is destroyed
        // while the view model keeps its state.
        viewModel.authStateLive.observe(this) { onAuthStateChanged(it) }
        viewModel.itemsLive.observe(this) { onItemsChanged(it) }
        viewModel.loadingLive.observe(this) { progressLinearView.visibility = if (it) View.VISIBLE else View.GONE }
        viewModel.viewStateLive.observe(this) { onViewStateChanged(it) }
    }

    /**
     * Every menu item, search and sign-out included, is shown only while authStateLive is OK.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gmail_picker, menu)
        menu.findItem(R.id.action_search)?.let { item ->
            searchMenuItem = item
            val searchView = item.actionView as SearchView
            // Search runs only on submit: onQueryTextChange returns false, so typing alone starts
            // no request. A null query is sent as an empty string.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    searchView.clearFocus()
                    viewModel.search(query ?: "")
                    return true
                }

                override fun onQueryTextChange(newText: String?) = false
            })
            // Collapsing the search view is the way out of search mode, so it calls endSearch and
            // the list returns to the label or the label list.
            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem) = true
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.endSearch()
                    return true
                }
            })
        }
        viewModel.authStateLive.observe(this) { state ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = state == AuthState.OK
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Sign-out asks for confirmation first; any other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.sign_out) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.sign_out)
                .setMessage(R.string.sign_out_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    searchMenuItem?.collapseActionView()
                    // The search view is collapsed first, which runs endSearch; signOut then
                    // clears all state, so the list ends empty and the login button shows.
                    viewModel.signOut()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        // The code of the OAuth redirect is taken only with the state this sign-in issued.
        if (intent.action == Intent.ACTION_VIEW && uri?.scheme == getString(R.string.url_scheme)) {
            val code = uri.getQueryParameter("code")
            // A redirect without a code, or with a state that signInRequest does not match, is
            // ignored and the auth state is left unchanged.
            if (code != null && viewModel.matchesSignInState(uri.getQueryParameter("state"))) {
                viewModel.signIn(code)
            }
        }
    }

    /**
     * The tracker writes its selected keys before super saves, so both are in the same bundle;
     * restore reads them back after super.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        selectionTracker.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Exactly one of the three panels is visible for each AuthState: the list for OK, the login
     * button for NONE, the progress view for PROCESSING.
     */
    private fun onAuthStateChanged(state: AuthState) {
        refreshView.visibility = if (state == AuthState.OK) View.VISIBLE else View.GONE
        loginButtonView.visibility = if (state == AuthState.NONE) View.VISIBLE else View.GONE
        progressView.visibility = if (state == AuthState.PROCESSING) View.VISIBLE else View.GONE
    }

    /**
     * The whole list is replaced, and notifyDataSetChanged rebinds every row.
     */
    private fun onItemsChanged(list: List<Any?>) {
        items.clear()
        items.addAll(list)
        adapter.notifyDataSetChanged()
        // The title takes the first non-null value: the search query, then the open thread's
        // subject, then the label's name, else the default title. For example, searching "invoice"
        // while in label "Work" shows "invoice".
        title = viewModel.selectedAccount ?: viewModel.savedThread?.subject ?: viewModel.savedLabel?.name
            ?: getString(R.string.gmail_title)
    }

    /**
     * PROCESSING covers the screen with progress while a download or share runs.
     */
    private fun onViewStateChanged(state: ViewState) {
        progressFullSizeView.visibility = if (state == ViewState.PROCESSING) View.VISIBLE else View.GONE
        // The snackbar is only built when none is showing, so repeated ERROR values do not stack.
        // Its OK button sets IDLE, which the next branch turns into a dismissal.
        if (state == ViewState.ERROR && snackbar == null) {
            snackbar = Snackbar.make(listView, R.string.download_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) { viewModel.viewStateLive.value = ViewState.IDLE }
                .apply { show() }
        }
        // Any other state dismisses a pending error snackbar and forgets it, so a later error can
        // show a new one.
        if (state != ViewState.ERROR) {
            snackbar?.dismiss()
            snackbar = null
        }
        // deliverResult sets resultIntent before it posts DONE, so the intent is present when this
        // observer runs.
        if (state == ViewState.DONE && viewModel.resultIntent != null) {
            setResult(Activity.RESULT_OK, viewModel.resultIntent)
            finish()
        }
    }

    /**
     * Reads the activity's items list directly; every change goes through onItemsChanged, which
     * notifies this adapter.
     */
    private inner class ItemListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = items.size

        /**
         * The layout id is used as the view type, so onCreateViewHolder can inflate viewType
         * directly. Any row that is not a label or a thread is drawn as a message.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is LabelItem -> R.layout.item_gmail_label
            is ThreadItem -> R.layout.item_gmail_thread
            else -> R.layout.item_gmail_message
        }

        /**
         * The click listener is set once per holder and reads the holder's current position at
         * click time, so it stays right after recycling.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return object : RecyclerView.ViewHolder(view) {}.also { holder ->
                view.setOnClickListener {
                    // getOrNull turns NO_POSITION (-1) or a stale index into null, and the click
                    // is then ignored. A label opens its threads, a thread opens its messages, and
                    // a message is shared on its own.
                    when (val item = items.getOrNull(holder.bindingAdapterPosition)) {
                        is LabelItem -> viewModel.openLabel(item)
                        is ThreadItem -> viewModel.openThread(item)
                        is MessageItem -> viewModel.shareMessages(listOf(item))
                    }
                }
            }
        }

        /**
         * Views are recycled, so every field is set on each bind, including the checked mark and
         * the attachment chips.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            when (val item = items[position]) {
                is LabelItem -> view.findViewById<TextView>(R.id.title).text = item.name
                is ThreadItem -> {
                    view.findViewById<TextView>(R.id.title).text = item.subject
                    // A thread of several messages shows its count after the sender, e.g. "Ann
                    // (3)" for count 3; a single message shows just "Ann".
                    view.findViewById<TextView>(R.id.from).text =
                        if (item.count > 1) "${item.from} (${item.count})" else item.from
                    view.findViewById<TextView>(R.id.snippet).text = item.snippet
                    view.findViewById<TextView>(R.id.date).text = DateUtils.formatDateTime(view.context, item.date, 0)
                }
                is MessageItem -> {
                    view.findViewById<TextView>(R.id.title).text = item.subject
                    // A sender with an empty display name is shown by its address.
                    view.findViewById<TextView>(R.id.from).text = item.from.name.ifEmpty { item.from.email }
                    view.findViewById<TextView>(R.id.snippet).text = item.snippet
                    view.findViewById<TextView>(R.id.date).text = DateUtils.formatDateTime(view.context, item.date, 0)
                    // The check mark follows the tracker, so a selection change needs a rebind of
                    // this row to show.
                    view.findViewById<View>(R.id.checked).visibility =
                        if (selectionTracker.isSelected(item.id)) View.VISIBLE else View.GONE
                    val chips = view.findViewById<ChipGroup>(R.id.attachments)
                    // Chips are rebuilt on every bind; without removeAllViews a recycled row would
                    // keep the previous message's chips.
                    chips.removeAllViews()
                    item.attachments.forEach { attachment ->
                        chips.addView(Chip(view.context).apply {
                            text = attachment.title
                            setOnClickListener { viewModel.downloadAttachment(item, attachment) }
                        })
                    }
                    // The chip group is hidden when the message has no attachments so it takes no
                    // space.
                    chips.visibility = if (item.attachments.isEmpty()) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * Holds navigation state (savedLabel, savedThread, the search query in selectedAccount), the
     * paged list and the OAuth tokens. Requests run on Dispatchers.IO while LiveData is set on the
     * main thread, and the requestId token decides whether a finished load may still publish.
     */
    class GmailViewModel(app: Application) : AndroidViewModel(app) {

        /**
         * Tokens and the last picked label and thread are stored in these preferences, so they
         * outlive the view model and the app process.
         */
        private val prefs = PreferencesKt.getCloudPreferences(app)
        private val oauthClientId = app.getString(R.string.gmail_client_id)
        /**
         * The redirect is the app's own URL scheme followed by "://auth-gmail", which onNewIntent
         * recognises by scheme.
         */
        private val redirectUri = "${app.getString(R.string.url_scheme)}://auth-gmail"
        /**
         * Kept for the whole sign-in: start creates the request, matchesSignInState checks the
         * callback's state and takeVerifier hands the verifier to the code exchange.
         */
        private val signInRequest = GoogleOAuth.SignInRequest()

        /** The HTTP client; a "host:" cloud setting can send a Google host's requests elsewhere. */
        internal val clientValue: OkHttpClient = OkHttpClient.Builder().withHostSettings(app).build()

        /** The OAuth access token sent as the Bearer credential. */
        private var clientId: String?
            get() = prefs.getString("gmail_access_token", null)
            set(value) {
                // Writing null stores no value for the key, which SharedPreferences treats as a
                // removal; signOut relies on this to forget both tokens.
                prefs.edit().putString("gmail_access_token", value).apply()
            }
        /**
         * The refresh token used by refreshAccessToken to get a new access token after a 401.
         */
        private var refreshToken: String?
            get() = prefs.getString("gmail_refresh_token", null)
            set(value) {
                prefs.edit().putString("gmail_refresh_token", value).apply()
            }

        /**
         * Starts as OK only when both tokens are stored; otherwise the login button is shown.
         */
        val authStateLive = MutableLiveData(
            if (clientId != null && refreshToken != null) AuthState.OK else AuthState.NONE
        )
        val itemsLive = MutableLiveData<List<Any?>>(emptyList())
        val loadingLive = MutableLiveData(false)
        val viewStateLive = MutableLiveData(ViewState.IDLE)
        var resultIntent: Intent? = null
            private set

        /** The label shown (null: the label list) and the thread opened in it (null: its threads). */
        var savedLabel: LabelItem? = loadLabel()
            private set
        var savedThread: ThreadItem? = loadThread()
            private set

        /** The search whose results are listed instead of a label's threads; null when not searching. */
        var selectedAccount: String? = null
            private set

        /**
         * Cached label list; null means not fetched yet. It is cleared by refresh at the root and
         * by signOut.
         */
        private var labels: List<LabelItem>? = null
        // Threads of the label, or messages found by the search, as far as they are paged in.
        private val pageItems = mutableListOf<Any?>()
        // null before the first page, "" after the last one.
        private var nextPageToken: String? = null
        /**
         * Id of the load allowed to publish; null when none is. Setting it to null or to a new id
         * makes any earlier load's result be dropped.
         */
        private var requestId: String? = null

        /**
         * This must follow the declarations above: labelOf uses pageItems, nextPageToken and
         * requestId, which are initialised in declaration order. A restored label or thread is
         * loaded at once when already signed in.
         */
        init {
            if (authStateLive.value == AuthState.OK) {
                itemsLive.value = labelOf()
            }
        }

        /**
         * Rank used to sort labels: system labels first in a fixed order, with "" (the ALL entry)
         * after DRAFT, and user labels last at 1000. For example INBOX gets 1, ALL gets 7, and
         * "Work" gets 1000.
         */
        private fun labelOrder(id: String): Int {
            return when (id) {
                "INBOX" -> 1
                "UNREAD" -> 2
                "STARRED" -> 3
                "IMPORTANT" -> 4
                "SENT" -> 5
                "DRAFT" -> 6
                "" -> 7
                "TRASH" -> 8
                "SPAM" -> 9
                "CATEGORY_PERSONAL" -> 10
                "CATEGORY_SOCIAL" -> 11
                "CATEGORY_PROMOTIONS" -> 12
                "CATEGORY_UPDATES" -> 13
                "CATEGORY_FORUMS" -> 14
                else -> 1000
            }
        }

        /**
         * Appends the account's labels to list, leaves out CHAT, adds an ALL entry with id "" and
         * sorts. Failures are recorded and leave the list as it is.
         */
        private suspend fun fetchLabels(list: MutableList<LabelItem>) {
            do {
                var isRefreshToken = false
                try {
                    val url = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                        .addPathSegment("labels")
                        .addQueryParameter("fields", "labels(id,name)")
                        .build()
                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer ${clientId}")
                        .get()
                        .build()
                    // A 401 retries the whole request once the token refresh succeeds; a failed
                    // refresh ends the loop with no labels. Other errors are thrown into the catch
                    // below, which ends the loop too.
                    clientValue.newCall(request).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val text = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(text)
                            val labels = json.optJSONArray("labels")
                            if (labels != null) {
                                for (i in 0 until labels.length()) {
                                    val labelJson = labels.optJSONObject(i) ?: continue
                                    val id = labelJson.optString("id")
                                    val name = labelJson.optString("name")
                                    // CHAT is skipped; every other label, user labels included, is
                                    // listed.
                                    if (id != "CHAT") {
                                        list.add(LabelItem(id, name))
                                    }
                                }
                                // Add ALL label
                                list.add(LabelItem("", "ALL"))
                                // Sort list of labels
                                if (list.size > 1) {
                                    // sortWith is stable, so user labels, which all rank 1000,
                                    // keep the API's order at the end.
                                    list.sortWith { label1, label2 ->
                                        compareValues(labelOrder(label1.id), labelOrder(label2.id))
                                    }
                                }
                            }
                        } else throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
        }

        /**
         * Fetches one page of up to 20 thread ids for the label, then each thread's details into
         * threads, and returns the next page token. An empty string means no further page, and it
         * is also what comes back after an error.
         */
        private suspend fun fetchThreadPage(
            label: LabelItem,
            pageToken: String?,
            threads: MutableList<ThreadItem>): String {
            // Left as "" unless a page is parsed, so a failure stops paging instead of repeating
            // the same page.
            var nextPageToken = ""
            do {
                var isRefreshToken = false
                try {
                    val urlBuilder = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                        .addPathSegment("threads")
                        .addQueryParameter("maxResults", "20")
                        .addQueryParameter("fields", "nextPageToken,threads(id)")
                    // The ALL label has id "", so no labelIds filter is sent and threads from
                    // every label are listed.
                    if (label.id.isNotEmpty()) {
                        urlBuilder.addQueryParameter("labelIds", label.id)
                    }
                    // A null token asks for the first page.
                    if (pageToken != null) {
                        urlBuilder.addQueryParameter("pageToken", pageToken)
                    }
                    val request = Request.Builder()
                        .url(urlBuilder.build())
                        .header("Authorization", "Bearer ${clientId}")
                        .get()
                        .build()
                    clientValue.newCall(request).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val text = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(text)
                            val threadsArray = json.optJSONArray("threads")
                            if (threadsArray != null) {
                                val idList = mutableListOf<String>()
                                for (i in 0 until threadsArray.length()) {
                                    val threadJson = threadsArray.optJSONObject(i) ?: continue
                                    idList.add(threadJson.optString("id"))
                                }
                                // Each id costs one more request. If one fails, getJson throws,
                                // the threads gathered so far are kept, and the token line below
                                // is skipped, so paging stops.
                                fetchThreadsOf(idList, threads)
                            }
                            // optString gives "" when the API sends no nextPageToken, which marks
                            // the last page.
                            nextPageToken = json.optString("nextPageToken")
                        } else {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
            return nextPageToken
        }

        /**
         * Adds every message of the thread in "full" format, parsed by parseMessageOf. On failure
         * the collection is left with what was added before.
         */
        private suspend fun fetchMessages(
            thread: ThreadItem,
            out: MutableCollection<MessageItem>) {
            do {
                var isRefreshToken = false
                try {
                    val url = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                        .addPathSegment("threads")
                        .addPathSegment(thread.id)
                        .addQueryParameter("format", "full")
                        .addQueryParameter("fields", "messages(id,internalDate,snippet,payload)")
                        .build()
                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer ${clientId}")
                        .get()
                        .build()
                    clientValue.newCall(request).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val text = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(text)
                            // A thread response without a messages array adds nothing.
                            json.optJSONArray("messages")?.let { list ->
                                for (i in 0 until list.length()) {
                                    val msg = list.optJSONObject(i) ?: continue
                                    out.add(parseMessageOf(msg))
                                }
                            }
                        } else throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
        }

        /**
         * Builds one SenderMessageList from the messages and saves it to uri. Images a body refers
         * to as "cid:" are embedded as data URIs, so the saved document needs no further requests.
         */
        private suspend fun fetchInlineImages(uri: Uri, messages: List<MessageItem>) {
            val messageList = mutableListOf<SenderMessageList.Message>()
            messages.forEach { message ->
                var text = message.text
                message.attachments.forEach {
                    val src = "cid:${it.cid}"
                    // Only attachments with a Content-ID that the body actually uses are fetched;
                    // others are listed by title alone.
                    if (it.cid.isNotEmpty() && text.contains(src)) {
                        do {
                            var isRefreshToken = false
                            try {
                                attachmentRequestOf(message, it).execute().use { response ->
                                    if (response.isUnauthorized) {
                                        isRefreshToken = refreshAccessToken()
                                    } else if (response.isSuccessful) {
                                        val content = response.body?.string()
                                            ?: throw Exception("Response body is null")
                                        val json = JSONObject(content)
                                        // Gmail returns URL-safe base64; mapping '-' to '+' and
                                        // '_' to '/' gives the standard alphabet a data URI
                                        // expects.
                                        val data = json.optString("data")
                                            .replace('-', '+').replace('_', '/')
                                        // Every occurrence of the reference is replaced. If the
                                        // fetch fails, the "cid:" reference stays and the text is
                                        // used unchanged.
                                        text = text.replace(
                                            src,
                                            "data:${it.mimeType};base64,$data")
                                    } else {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }
                                }
                            } catch (ex: Exception) {
                                AnalyticsLogger.recordException(ex)
                            }
                        } while (isRefreshToken)
                    }
                }
                // Recipients are converted into the list type's own address objects, and
                // attachments are kept only by title.
                messageList.add(
                    SenderMessageList.Message(
                        message.date,
                        SenderMessageList.EmailAddress(
                            message.from.email,
                            message.from.name
                        ),
                        message.to.map { SenderMessageList.EmailAddress(it.email, it.name) },
                        message.cc.map { SenderMessageList.EmailAddress(it.email, it.name) },
                        message.bcc.map { SenderMessageList.EmailAddress(it.email, it.name) },
                        message.subject,
                        text,
                        message.attachments.map { it.title }
                    )
                )
            }
            // shareMessages checks afterwards whether the file exists to tell success from
            // failure.
            SenderMessageList.Companion.save(SenderMessageList(messageList), uri)
        }

        /**
         * Publishes a picked file as the activity's result.
         */
        private suspend fun deliverResult(uri: Uri, attachment: AttachmentInfo) {
            // Outside a search, the current label and thread are stored, so the next picker opens
            // where this one ended. A pick from search results leaves the stored place unchanged.
            if (selectedAccount == null) {
                saveLabelOf(savedLabel)
                saveThreadOf(savedThread)
            }

            // resultIntent is set before DONE, because the activity's observer reads it while
            // handling DONE.
            resultIntent = Intent().setDataAndType(uri, attachment.mimeType)
            viewStateLive.value = ViewState.DONE
        }

        /**
         * Sets ERROR, which the activity shows as a snackbar until acknowledged.
         */
        private suspend fun reportError() {
            viewStateLive.value = ViewState.ERROR
        }

        /**
         * The items of the place shown (the labels, a label's threads or a thread's messages);
         * what is not loaded yet starts loading and arrives through itemsLive.
         */
        internal fun labelOf(): List<Any?> {
            // Clearing requestId first stops any earlier load from publishing over the new place.
            requestId = null
            loadingLive.value = false
            val thread = savedThread
            val label = savedLabel
            when {
                // With a thread open, its messages are loaded; this wins over a label or a search.
                thread != null -> load {
                    mutableListOf<MessageItem>().also { fetchMessages(thread, it) }
                }
                // A search or a label starts paging again from scratch: pageItems is emptied and
                // the token reset to null, so loadLabelMessages fetches the first page.
                label != null || selectedAccount != null -> {
                    pageItems.clear()
                    nextPageToken = null
                    loadLabelMessages()
                }
                else -> labels?.let { return it } ?: load {
                    // Cached labels are returned at once; otherwise they are fetched and cached,
                    // and they arrive through itemsLive.
                    mutableListOf<LabelItem>().also { fetchLabels(it) }.also { labels = it }
                }
            }
            // Callers publish this empty list at once, so the old place's rows disappear while the
            // new ones load.
            return emptyList()
        }

        /**
         * Runs fetch off the main thread and publishes its list only if no later load or
         * navigation has replaced requestId. For example, opening thread A and going back before
         * its messages arrive sets requestId to null, and A's messages are dropped.
         */
        private fun load(fetch: suspend () -> List<Any?>) {
            val id = UUID.randomUUID().toString()
            // A fresh UUID per load marks which load may still publish.
            requestId = id
            loadingLive.value = true
            viewModelScope.launch {
                val list = withContext(Dispatchers.IO) { fetch() }
                // Back on the main thread here, so requestId and the LiveData are read and set
                // without racing other loads.
                if (requestId == id) {
                    requestId = null
                    loadingLive.value = false
                    itemsLive.value = list
                }
            }
        }

        /** Loads the next page of the label's threads or of the search results. */
        fun loadLabelMessages() {
            // Snapshots are taken so the coroutine works with the values that were valid when the
            // page was asked for.
            val label = savedLabel
            val query = selectedAccount
            val pageToken = nextPageToken
            // Nothing is requested while another load runs, after the last page (""), while a
            // thread is open, or at the label list.
            if (requestId != null || pageToken == "" || savedThread != null || (label == null && query == null)) {
                return
            }
            val id = UUID.randomUUID().toString()
            requestId = id
            loadingLive.value = true
            viewModelScope.launch {
                val page = mutableListOf<Any?>()
                val next = withContext(Dispatchers.IO) {
                    // A search takes precedence over the label: with selectedAccount set, result
                    // messages are listed even when a label is stored.
                    if (query != null) {
                        // Starts as "". Whatever fetchMessageIdsPage leaves in token becomes the
                        // next page token, and a null there is also turned into "", which ends
                        // paging.
                        val token = Ref.ObjectRef<String?>().apply { element = "" }
                        val messages = mutableListOf<MessageItem>()
                        fetchMessageIdsPage(this@GmailViewModel, query, pageToken, token, messages)
                        page.addAll(messages)
                        token.element ?: ""
                    } else {
                        val threads = mutableListOf<ThreadItem>()
                        // label is non-null here: the guard above returned when both label and
                        // query were null, and this branch runs only without a query.
                        fetchThreadPage(label!!, pageToken, threads).also { page.addAll(threads) }
                    }
                }
                // A navigation or a newer load in the meantime drops this page, leaving pageItems
                // and the token as they were.
                if (requestId == id) {
                    requestId = null
                    loadingLive.value = false
                    nextPageToken = next
                    // Pages accumulate. A copy is published so later appends do not change the
                    // list the activity already holds.
                    pageItems.addAll(page)
                    itemsLive.value = pageItems.toList()
                }
            }
        }

        /**
         * Opening a label closes any open thread and starts its first page.
         */
        fun openLabel(label: LabelItem) {
            savedLabel = label
            savedThread = null
            itemsLive.value = labelOf()
        }

        /**
         * The label's pages stay in pageItems, so navigateBack can show them again without a
         * request.
         */
        fun openThread(thread: ThreadItem) {
            savedThread = thread
            itemsLive.value = labelOf()
        }

        /**
         * At the label list, dropping the cache forces labels to be fetched again; elsewhere
         * labelOf reloads the place anyway.
         */
        fun refresh() {
            // Only the root needs this, since labelOf always reloads threads, messages and search
            // pages.
            if (savedLabel == null && savedThread == null && selectedAccount == null) {
                labels = null
            }
            itemsLive.value = labelOf()
        }

        /**
         * A new search closes the open thread; the stored label is kept for when the search ends.
         */
        fun search(query: String) {
            selectedAccount = query
            savedThread = null
            itemsLive.value = labelOf()
        }

        /**
         * Does nothing when not searching, so collapsing the search view twice causes no extra
         * reload.
         */
        fun endSearch() {
            if (selectedAccount != null) {
                selectedAccount = null
                itemsLive.value = labelOf()
            }
        }

        /** Goes up from a thread to its label, from a search or a label to the labels. */
        fun navigateBack(): Boolean {
            // Only one level is left per call, so a thread in a search result goes back to the
            // results first, then to the label or the label list.
            when {
                savedThread != null -> {
                    savedThread = null
                    // Cached pages are shown again without a request. The thread's message load is
                    // cancelled by clearing requestId, and the spinner is turned off.
                    if (pageItems.isEmpty()) {
                        itemsLive.value = labelOf()
                    } else {
                        requestId = null
                        loadingLive.value = false
                        itemsLive.value = pageItems.toList()
                    }
                }
                selectedAccount != null -> endSearch()
                savedLabel != null -> {
                    savedLabel = null
                    itemsLive.value = labelOf()
                }
                else -> return false
            }
            return true
        }

        /** Saves the messages, inline images included, as one document for the Gmail preview. */
        fun shareMessages(messages: List<MessageItem>) {
            // The cache file name carries the current time in milliseconds, so shares do not
            // overwrite each other.
            viewStateLive.value = ViewState.PROCESSING
            viewModelScope.launch {
                val file = File(getApplication<Application>().externalCacheDir, "gmail_${System.currentTimeMillis()}.json")
                withContext(Dispatchers.IO) { fetchInlineImages(Uri.fromFile(file), messages) }
                // The file's existence is the only success signal, since fetchInlineImages reports
                // no result of its own.
                if (file.exists()) {
                    // The document is delivered like a downloaded file, typed for the Gmail preview.
                    deliverResult(Uri.fromFile(file), AttachmentInfo("", "", file.name, MESSAGES_MIME_TYPE))
                } else {
                    reportError()
                }
            }
        }

        /**
         * Runs the download off the main thread and delivers the file, or reports an error when
         * null comes back.
         */
        fun downloadAttachment(message: MessageItem, attachment: AttachmentInfo) {
            viewStateLive.value = ViewState.PROCESSING
            viewModelScope.launch {
                val file = withContext(Dispatchers.IO) { fetchAttachment(message, attachment) }
                if (file != null) {
                    deliverResult(Uri.fromFile(file), attachment)
                } else {
                    reportError()
                }
            }
        }

        /**
         * Saves one attachment under the cache directory in gmail/<message id>/ and returns the
         * file, or null after failure.
         */
        private fun fetchAttachment(message: MessageItem, attachment: AttachmentInfo): File? {
            do {
                var isRefreshToken = false
                try {
                    attachmentRequestOf(message, attachment).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val json = JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                            val dir = File(getApplication<Application>().externalCacheDir, "gmail/${message.id}")
                            dir.mkdirs()
                            // File(...).name keeps only the last path part of the title, so
                            // "docs/a.pdf" is written as "a.pdf" inside the message's directory.
                            val file = File(dir, File(attachment.title).name)
                            // The JSON's data field is URL-safe base64, decoded with the matching
                            // Base64 flag. The return inside use closes the response first.
                            file.writeBytes(Base64.decode(json.optString("data"), Base64.URL_SAFE))
                            return file
                        } else {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
            return null
        }

        /**
         * Builds the attachments request for one message; fetchAttachment and fetchInlineImages
         * both run it and parse its JSON data field.
         */
        internal fun attachmentRequestOf(message: MessageItem, attachment: AttachmentInfo): Call =
            clientValue.newCall(
                Request.Builder()
                    .url(API_URL.toHttpUrl().newBuilder()
                        .addPathSegment("messages")
                        .addPathSegment(message.id)
                        .addPathSegment("attachments")
                        .addPathSegment(attachment.id)
                        .build())
                    .header("Authorization", "Bearer ${clientId}")
                    .get()
                    .build()
            )

        /** GETs a JSON object, refreshing the access token on 401 and asking again. */
        private fun getJson(url: HttpUrl): JSONObject {
            // Loops only for 401s that a token refresh fixes; any other failure throws to the
            // caller.
            while (true) {
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${clientId}")
                    .get()
                    .build()
                clientValue.newCall(request).execute().use { response ->
                    if (!response.isUnauthorized) {
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                        return JSONObject(response.body?.string() ?: throw Exception("Response body is null"))
                    }
                }
                // A failed refresh throws instead of looping forever on 401.
                if (!refreshAccessToken()) throw Exception("Response http 401 :: token not refreshed")
            }
        }

        /** Loads each thread's first subject and sender, its last date and snippet, and its size. */
        internal fun fetchThreadsOf(ids: List<String>, threads: MutableList<ThreadItem>) {
            // One request per id, with only the From and Subject headers asked for, to keep
            // responses small.
            for (id in ids) {
                val url = API_URL.toHttpUrl().newBuilder()
                    .addPathSegment("threads")
                    .addPathSegment(id)
                    .addQueryParameter("format", "metadata")
                    .addQueryParameter("metadataHeaders", "From")
                    .addQueryParameter("metadataHeaders", "Subject")
                    .addQueryParameter("fields", "messages(internalDate,snippet,payload/headers)")
                    .build()
                val messages = getJson(url).optJSONArray("messages") ?: continue
                val first = messages.optJSONObject(0) ?: continue
                // With a single message, first and last are the same object. For three messages,
                // the subject and sender come from messages[0], the date and snippet from
                // messages[2], and the count is 3.
                val last = messages.optJSONObject(messages.length() - 1) ?: first
                val headers = first.optJSONObject("payload")?.optJSONArray("headers")
                val from = addressesOf(headerOf(headers, "From")).firstOrNull()
                // The sender shows the name, else the address, else ""; the snippet is
                // HTML-decoded to plain text; a date that cannot be parsed becomes 0.
                threads.add(ThreadItem(
                    id,
                    headerOf(headers, "Subject"),
                    from?.name?.ifEmpty { from.email } ?: "",
                    Html.fromHtml(last.optString("snippet"), Html.FROM_HTML_MODE_LEGACY).toString(),
                    last.optString("internalDate").toLongOrNull() ?: 0L,
                    messages.length()
                ))
            }
        }

        /**
         * Fetches each id in "full" format through getJson and parses it; a failure throws and
         * leaves earlier results in the list.
         */
        internal fun fetchMessagesOf(ids: List<String>, results: MutableList<MessageItem>) {
            for (id in ids) {
                val url = API_URL.toHttpUrl().newBuilder()
                    .addPathSegment("messages")
                    .addPathSegment(id)
                    .addQueryParameter("format", "full")
                    .addQueryParameter("fields", "id,internalDate,snippet,payload")
                    .build()
                results.add(parseMessageOf(getJson(url)))
            }
        }

        /**
         * A message of the Gmail API in "full" format: its first HTML body (else its plain text,
         * escaped, line breaks kept) and the parts with a file name as attachments.
         */
        internal fun parseMessageOf(json: JSONObject): MessageItem {
            // A message without a payload yields empty headers, no body and no attachments instead
            // of an error.
            val payload = json.optJSONObject("payload") ?: JSONObject()
            val headers = payload.optJSONArray("headers")
            val html = mutableListOf<String>()
            val plain = mutableListOf<String>()
            val attachments = mutableListOf<AttachmentInfo>()
            collectParts(payload, html, plain, attachments)
            // Plain text is HTML-escaped, and line breaks become <br/>, so both kinds of body can
            // be shown as HTML. For example, "a<b\r\nc" becomes "a&lt;b<br/>c".
            val text = html.firstOrNull()
                ?: plain.firstOrNull()?.let { TextUtils.htmlEncode(it).replace("\r\n", "<br/>").replace("\n", "<br/>") }
                ?: ""
            return MessageItem(
                json.optString("id"),
                json.optString("internalDate").toLongOrNull() ?: 0L,
                addressesOf(headerOf(headers, "From")).firstOrNull() ?: SenderMessageList.EmailAddress("", ""),
                addressesOf(headerOf(headers, "To")),
                addressesOf(headerOf(headers, "Cc")),
                addressesOf(headerOf(headers, "Bcc")),
                headerOf(headers, "Subject"),
                Html.fromHtml(json.optString("snippet"), Html.FROM_HTML_MODE_LEGACY).toString(),
                text,
                attachments
            )
        }

        private fun collectParts(
            part: JSONObject,
            html: MutableList<String>,
            plain: MutableList<String>,
            attachments: MutableList<AttachmentInfo>) {
            // Walks the MIME tree depth first, so html and plain collect bodies in document order
            // and the first one found wins.
            val mimeType = part.optString("mimeType")
            val body = part.optJSONObject("body")
            val fileName = part.optString("filename")
            val attachmentId = body?.optString("attachmentId") ?: ""
            // The order of the branches matters: a multipart is only recursed into, and a part
            // with both a file name and an attachment id counts as an attachment even when it is
            // text/html or text/plain.
            when {
                mimeType.startsWith("multipart/") -> part.optJSONArray("parts")?.let { parts ->
                    for (i in 0 until parts.length()) {
                        parts.optJSONObject(i)?.let { collectParts(it, html, plain, attachments) }
                    }
                }
                // The Content-ID is stored without whitespace or angle brackets; "<img1@x>"
                // becomes "img1@x", which fetchInlineImages looks for as "cid:img1@x".
                fileName.isNotEmpty() && attachmentId.isNotEmpty() -> attachments.add(AttachmentInfo(
                    attachmentId,
                    headerOf(part.optJSONArray("headers"), "Content-ID").trim().removePrefix("<").removeSuffix(">"),
                    fileName,
                    mimeType
                ))
                mimeType == "text/html" -> html.add(decodeBody(body))
                mimeType == "text/plain" -> plain.add(decodeBody(body))
            }
        }

        /**
         * On success the callback stores the new access token, so the next retried request sends
         * it. The Boolean tells callers whether to retry.
         */
        private fun refreshAccessToken() =
            GoogleOAuth.refreshAccessToken(clientValue, oauthClientId, refreshToken) { clientId = it }

        internal fun clientOf(): OkHttpClient = clientValue

        internal fun tokenOf(): String? = clientId

        internal fun refreshAccessTokenOf(): Boolean = refreshAccessToken()

        internal fun saveAccessTokenOf(token: String) {
            clientId = token
        }

        internal fun saveRefreshTokenOf(token: String) {
            refreshToken = token
        }

        /**
         * Opens the consent page in a custom tab with the read-only Gmail scope. The redirect
         * comes back through the activity's onNewIntent.
         */
        fun startSignIn(activity: Activity) {
            val uri = signInRequest.start("https://www.googleapis.com/auth/gmail.readonly", oauthClientId, redirectUri)
            CustomTabsKt.openCustomTab(activity, uri)
        }

        fun matchesSignInState(state: String?) = signInRequest.matches(state)

        /**
         * takeVerifier is called on the main thread before the exchange starts, so the verifier
         * belongs to this sign-in request.
         */
        fun signIn(code: String) {
            val verifier = signInRequest.takeVerifier()
            authStateLive.value = AuthState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // The exchange runs on IO, and the tokens are published on the main thread,
                    // where LiveData may be set directly.
                    GoogleOAuth.exchangeCode(clientValue, oauthClientId, redirectUri, code, verifier).let { (refreshToken, accessToken) ->
                        withContext(Dispatchers.Main) {
                            publishSearchResult(this@GmailViewModel, accessToken, refreshToken)
                        }
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    // A failed exchange is recorded and handed to publishIdleState on the main
                    // thread.
                    withContext(Dispatchers.Main) { publishIdleState(this@GmailViewModel) }
                }
            }
        }

        /**
         * Forgets the tokens, caches, navigation and stored place. Clearing requestId keeps a load
         * still running from publishing after sign-out.
         */
        fun signOut() {
            clientId = null
            refreshToken = null
            labels = null
            pageItems.clear()
            selectedAccount = null
            savedLabel = null
            savedThread = null
            saveLabelOf(null)
            saveThreadOf(null)
            requestId = null
            loadingLive.value = false
            itemsLive.value = emptyList()
            authStateLive.value = AuthState.NONE
        }

        /**
         * Reads the label stored by deliverResult; an unreadable value is recorded and treated as
         * none.
         */
        private fun loadLabel() = try {
            prefs.getString("gmail_label", null)?.let { JSONObject(it) }?.let {
                LabelItem(it.optString("id"), it.optString("name"))
            }
        } catch (e: Exception) {
            AnalyticsLogger.recordException(e)
            null
        }

        /**
         * Reads the stored thread back, with every field that ThreadItem needs to render and
         * navigate.
         */
        private fun loadThread() = try {
            prefs.getString("gmail_thread", null)?.let { JSONObject(it) }?.let {
                ThreadItem(it.optString("id"), it.optString("subject"), it.optString("from"),
                    it.optString("snippet"), it.optLong("date"), it.optInt("count"))
            }
        } catch (e: Exception) {
            AnalyticsLogger.recordException(e)
            null
        }

        /**
         * Writing null clears the stored label, as signOut does.
         */
        private fun saveLabelOf(label: LabelItem?) {
            prefs.edit().putString("gmail_label", label?.let {
                JSONObject().put("id", it.id).put("name", it.name).toString()
            }).apply()
        }

        /**
         * Stores all fields, so the restored thread can be drawn and titled without a request.
         */
        private fun saveThreadOf(thread: ThreadItem?) {
            prefs.edit().putString("gmail_thread", thread?.let {
                JSONObject().put("id", it.id).put("subject", it.subject).put("from", it.from)
                    .put("snippet", it.snippet).put("date", it.date).put("count", it.count).toString()
            }).apply()
        }

        /**
         * Helpers shared by the requests and the parsers.
         */
        companion object {
            const val MESSAGES_MIME_TYPE = "printhand/gmail_messages"
            private const val API_URL = "https://gmail.googleapis.com/gmail/v1/users/me/"

            /**
             * Only 401 counts as unauthorized and triggers a token refresh; 403 and the rest are
             * treated as plain errors.
             */
            fun isUnauthorized(response: Response) = response.code == 401

            /**
             * The JvmName gives this getter its own JVM name, apart from the function above that
             * takes the same Response.
             */
            val Response.isUnauthorized: Boolean
                @JvmName("isUnauthorizedResponse") get() = isUnauthorized(this)

            /**
             * Returns the value of the first header matching name, ignoring case, or "" when the
             * array is null or has no such header.
             */
            private fun headerOf(headers: JSONArray?, name: String): String {
                if (headers != null) {
                    for (i in 0 until headers.length()) {
                        val header = headers.optJSONObject(i) ?: continue
                        if (name.equals(header.optString("name"), ignoreCase = true)) return header.optString("value")
                    }
                }
                return ""
            }

            private fun addressesOf(value: String): List<SenderMessageList.EmailAddress> =
                Rfc822Tokenizer.tokenize(value).map { SenderMessageList.EmailAddress(it.address ?: "", it.name ?: "") }

            /**
             * A body with no data decodes from "", giving an empty string.
             */
            private fun decodeBody(body: JSONObject?): String =
                String(Base64.decode(body?.optString("data") ?: "", Base64.URL_SAFE), Charsets.UTF_8)
        }
    }

    /**
     * Handles the action mode that SelectionCallback opens while messages are selected.
     */
    class ActionModeCallback(
        private val activity: GmailPickerActivity,
        private val owner: SelectionCallback,
    ) : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        /**
         * Ending the mode, whether by back, by Pick or because the selection emptied, clears the
         * selection and lets SelectionCallback start a new mode next time.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            activity.selectionTrackerOf().clearSelection()
            owner.setActionMode(null)
        }

        /**
         * Pick shares the selected messages in list order and then closes the mode. Select all
         * selects every message now in the list, not labels or threads.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_pick -> {
                    val viewModel = activity.viewModelOf()
                    val messages = activity.itemsOf().filterIsInstance<MessageItem>().filter {
                        activity.selectionTrackerOf().isSelected(it.id)
                    }
                    viewModel.shareMessages(messages)
                    mode.finish()
                }

                R.id.action_select_all -> {
                    activity.selectionTrackerOf().setItemsSelected(
                        activity.itemsOf().filterIsInstance<MessageItem>().map { it.id }, true
                    )
                }
            }
            return true
        }

        /**
         * Pick always stays on the bar; every other item goes to the overflow.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater?.inflate(R.menu.gmail_picker_selection, menu)
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.setShowAsAction(
                    if (item.itemId == R.id.action_pick) {
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    } else {
                        MenuItem.SHOW_AS_ACTION_NEVER
                    }
                )
            }
            return true
        }
    }

    /**
     * Starts an action mode on the first selection, keeps its title at the selected count, and
     * finishes it when nothing is selected.
     */
    class SelectionCallback(private val activity: GmailPickerActivity) : SelectionTracker.SelectionObserver<String>() {
        private var actionMode: ActionMode? = null

        /**
         * For example, selecting a second message updates the title count to 2 without starting a
         * new mode.
         */
        override fun onSelectionChanged() {
            super.onSelectionChanged()
            if (activity.selectionTrackerOf().hasSelection()) {
                var mode = actionMode
                if (mode == null) {
                    mode = activity.startSupportActionMode(ActionModeCallback(activity, this))
                    actionMode = mode
                }
                if (mode != null) {
                    mode.title = activity.getString(
                        R.string.selected_count,
                        activity.selectionTrackerOf().selection.size()
                    )
                }
            } else {
                actionMode?.finish()
            }
        }

        /**
         * Called from ActionModeCallback.onDestroyActionMode, so a finished mode is not reused.
         */
        fun setActionMode(mode: ActionMode?) {
            actionMode = mode
        }
    }

    /**
     * Maps a touched row to its selection key. Labels and threads give a null key; messages give
     * their id.
     */
    class SelectionItemDetails(
        private val holder: RecyclerView.ViewHolder,
        private val activity: GmailPickerActivity,
    ) : ItemDetailsLookup.ItemDetails<String>() {
        override fun getPosition() = holder.adapterPosition

        override fun getSelectionKey(): String? {
            return (activity.itemsOf().getOrNull(holder.adapterPosition) as? MessageItem)?.id
        }
    }

    /**
     * An id of "" stands for the ALL entry, which lists threads without a label filter.
     */
    class LabelItem(val id: String, val name: String)

    /**
     * date is in milliseconds from Gmail's internalDate (0 when missing); count is the number of
     * messages in the thread.
     */
    class ThreadItem(
        val id: String,
        val subject: String,
        val from: String,
        val snippet: String,
        val date: Long,
        val count: Int,
    )

    /**
     * id is the Gmail attachment id used in the download URL; cid is the Content-ID without
     * brackets, or "" when there is none.
     */
    class AttachmentInfo(val id: String, val cid: String, val title: String, val mimeType: String)

    /**
     * text is the HTML body built by parseMessageOf; snippet is already decoded to plain text.
     */
    class MessageItem(
        val id: String,
        val date: Long,
        val from: SenderMessageList.EmailAddress,
        val to: List<SenderMessageList.EmailAddress>,
        val cc: List<SenderMessageList.EmailAddress>,
        val bcc: List<SenderMessageList.EmailAddress>,
        val subject: String,
        val snippet: String,
        val text: String,
        val attachments: List<AttachmentInfo>,
    )

    /**
     * Decides which of the login button, progress view and list is shown.
     */
    enum class AuthState { NONE, PROCESSING, OK }

    /**
     * Drives the full-screen progress, the error snackbar and finishing with a result.
     */
    enum class ViewState { IDLE, PROCESSING, DONE, ERROR }

    /**
     * Launches the picker without input and reads back the picked file's URI and MIME type.
     */
    class GmailPickerContract : ActivityResultContract<Void?, GmailPickerContract.ResultData?>() {

        override fun createIntent(context: Context, input: Void?) =
            Intent(context, GmailPickerActivity::class.java)

        /**
         * The result code is not checked; a result counts only when both a URI and a type are
         * present, else null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ResultData? {
            val uri = intent?.data ?: return null
            val mimeType = intent.type ?: return null
            return ResultData(uri, mimeType)
        }

        class ResultData(val uri: Uri, val mimeType: String)
    }
}
