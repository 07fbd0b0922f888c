/*
 * Lets the user sign in to OneDrive with OAuth, browse folders or search results in a grid, and
 * hand a chosen file's download URI and MIME type back to the caller. The activity only draws the
 * screen: it observes the view model's LiveData for auth state, current folder, items, load token
 * and load state, and forwards clicks, back presses, search intents and menu choices to it. The
 * view model keeps a stack of parent folders with their saved scroll states, and fetches paged
 * listings on IO, refreshing the access token when a request is rejected. It caches listings in a
 * process-wide map. Picking a file fetches its metadata, persists the stack and current folder,
 * stores a result intent and sets DONE, which makes the activity finish with RESULT_OK.
 */
package com.torrofen.printhand

import app.net.withHostSettings
import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import app.analytics.AnalyticsLogger
import util.getCloudPreferences
import util.openCustomTab
import android.annotation.SuppressLint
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
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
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
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class OneDrivePickerActivity: BaseActivity() {

  /**
   * A folder entry. id is the path after /drive in API URLs, such as "root" or "items/<id>"; in
   * search mode it holds the query instead. date is epoch millis, or 0 when it could not be
   * parsed.
   */
  class ItemFolder(val name: String, val date: Long, val id: String)

  /**
   * A file entry. id is "items/<id>" for real files and empty for entries that have neither a
   * folder nor a file facet; type selects the icon and tint.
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
   * PROCESSING covers a file pick in flight, DONE means a result intent is ready, and ERROR marks
   * a failed pick or a failed folder load. navigateBack only acts while the state is IDLE.
   */
  enum class LoadState {
    IDLE, PROCESSING, DONE, ERROR
  }

  /**
   * Selects which one of the refresh list, the login button or the spinner is visible.
   */
  enum class AuthState {
    NOT_SIGNED_IN,
    IN_PROCESSING,
    SIGNED_IN
  }

  /**
   * Adapter over a mixed list in which null is the "go up" row and the other entries are
   * ItemFolder or ItemFile; applyItems replaces the whole list on each update.
   */
  internal inner class ItemListAdapter: RecyclerView.Adapter<ItemListAdapter.ItemViewHolder>() {


    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
      // The bound item is stored on the holder so that the click listeners, attached once in
      // onCreateViewHolder, read whatever row the holder shows at click time.
      holder.item = items[position]

      val item = holder.item

      // The null entry is the back row; the grid's SpanSizeLookup stretches it across the full
      // width.
      if (item == null) {
        holder.iconView.setImageResource(R.drawable.ic_cloud)
        ImageViewCompat.setImageTintList(holder.iconView, holder.defaultTint)
        holder.nameView.setText(R.string.title_dropbox)
        holder.dateView.visibility = View.GONE
        holder.actionView.visibility = View.GONE
        return
      }

      // Holders are recycled, so the tint is reset to defaultTint; otherwise a colour left by an
      // earlier file row would stay.
      if (item is ItemFolder) {
        holder.iconView.setImageResource(R.drawable.ic_folder)
        ImageViewCompat.setImageTintList(holder.iconView, holder.defaultTint)
        holder.nameView.text = item.name
        // A date of 0 means the timestamp was missing or could not be parsed, so the date line is
        // hidden.
        holder.dateView.visibility = if (item.date > 0) View.VISIBLE else View.GONE
        holder.dateView.text = DateUtils.formatDateTime(this@OneDrivePickerActivity, item.date, 0)
        holder.actionView.visibility = View.GONE
        return
      }

      if (item is ItemFile) {
        // Every known type maps to its own icon; UNKNOWN falls through to the generic document
        // icon.
        val iconRes = when (item.type) {
          ItemFile.FileType.IMAGE -> R.drawable.ic_file_image
          ItemFile.FileType.TEXT_PLAIN -> R.drawable.ic_file_text
          ItemFile.FileType.TEXT_HTML -> R.drawable.ic_file_html
          ItemFile.FileType.DOCUMENT_PDF -> R.drawable.ic_file_pdf
          ItemFile.FileType.DOCUMENT_TEXT -> R.drawable.ic_file_word
          ItemFile.FileType.DOCUMENT_SHEET -> R.drawable.ic_file_excel
          ItemFile.FileType.DOCUMENT_PRESENTATION -> R.drawable.ic_file_powerpoint
          else -> R.drawable.ic_file_doc
        }

        val tint = when (item.type) {
          ItemFile.FileType.IMAGE -> NORMAL_TINT_MAGENTA
          ItemFile.FileType.TEXT_PLAIN -> NORMAL_TINT_CYAN
          ItemFile.FileType.TEXT_HTML -> NORMAL_TINT_PURPLE
          ItemFile.FileType.DOCUMENT_PDF -> NORMAL_TINT_RED
          ItemFile.FileType.DOCUMENT_TEXT -> NORMAL_TINT_BLUE
          ItemFile.FileType.DOCUMENT_SHEET -> NORMAL_TINT_GREEN
          ItemFile.FileType.DOCUMENT_PRESENTATION -> NORMAL_TINT_ORANGE
          else -> holder.defaultTint
        }

        holder.iconView.setImageResource(iconRes)
        ImageViewCompat.setImageTintList(holder.iconView, tint)
        holder.nameView.text = item.name
        holder.dateView.visibility = if (item.date > 0) View.VISIBLE else View.GONE
        holder.dateView.text = DateUtils.formatDateTime(this@OneDrivePickerActivity, item.date, 0)
        // The action view is shown only on files whose type is UNKNOWN.
        holder.actionView.visibility = if (item.type == ItemFile.FileType.UNKNOWN) View.VISIBLE else View.GONE
        return
      }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
      val holder = ItemViewHolder(parent)

      // Listeners are wired once per holder rather than in onBindViewHolder, and they read
      // holder.item instead of an adapter position.
      holder.itemView.setOnClickListener { onItemClick(holder, this@OneDrivePickerActivity, it) }
      holder.actionView.setOnClickListener { onItemActionClick(it) }

      return holder
    }

    internal inner class ItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(
      R.layout.item_dropbox, parent, false)) {

      /**
       * null both for the back row and before the first bind.
       */
      var item: Any? = null

      val iconView = itemView.findViewById<ImageView>(R.id.imageView)
      val nameView = itemView.findViewById<TextView>(R.id.nameTextView)
      val dateView = itemView.findViewById<TextView>(R.id.dateTextView)
      val actionView = itemView.findViewById<View>(R.id.actionImageView)
      /**
       * Read from the inflated layout before any tint is set, so it keeps the layout's own tint
       * for folders, the back row and unknown files.
       */
      val defaultTint = ImageViewCompat.getImageTintList(iconView)
    }

    /**
     * Replaced by applyItems; getSpanSize also reads this list by position.
     */
    private val items = arrayListOf<Any?>()

    private val NORMAL_TINT_MAGENTA = ColorStateList.valueOf(Color.MAGENTA)
    private val NORMAL_TINT_CYAN = ColorStateList.valueOf(Color.CYAN)
    private val NORMAL_TINT_PURPLE = ColorStateList.valueOf(0xFF7F00FF.toInt())
    private val NORMAL_TINT_RED = ColorStateList.valueOf(Color.RED)
    private val NORMAL_TINT_BLUE = ColorStateList.valueOf(Color.BLUE)
    private val NORMAL_TINT_GREEN = ColorStateList.valueOf(Color.GREEN)
    private val NORMAL_TINT_ORANGE = ColorStateList.valueOf(0xFFFF7F00.toInt())

    fun getItems() = items

    /**
     * Routes a row tap by the type of item: the back row pops the folder stack, a folder is
     * pushed, and a file starts the pick.
     */
    fun onItemClick(holder: ItemViewHolder, activity: OneDrivePickerActivity, view: View) {

      val item = holder.item

      if (item == null) {

        // navigateBack does nothing unless the load state is IDLE and the stack is not empty.
        val viewModel = activity.getViewModelOf()

        viewModel.navigateBack(activity.getListViewOf())

        return
      }

      if (item is ItemFolder) {

        val viewModel = activity.getViewModelOf()

        // pushFolder records the current folder and the list's scroll state before it switches, so
        // a later back step can restore both.
        viewModel.pushFolder(item, activity.getListViewOf())

        return
      }

      if (item is ItemFile) {

        // Sets PROCESSING at once, which covers the screen with the full-size progress view until
        // the pick ends.
        activity.getViewModelOf().openFile(item)

        return
      }
    }

    // intentionally empty click handler
    fun onItemActionClick(view: View) {
    }
  }

  /**
   * Suggestion provider whose authority comes from a string resource; every submitted query is
   * recorded through saveQuery.
   */
  class OneDriveSearchSuggestionsProvider: BaseSuggestionsProvider() {

    companion object {

      /**
       * Returns an empty authority when no context is available.
       */
      fun getAuthority(context: Context?): String = context?.getString(R.string.authority_suggestions_one_drive)?: ""

      fun saveQuery(c: Context, q: String) {
        BaseSuggestionsProvider.saveQuery(c, getAuthority(c), q)
      }
    }

    override fun onCreate(): Boolean {

      // The suggestion setup runs before super.onCreate.
      setupSuggestions(getAuthority(getContext()))

      return super.onCreate()
    }
  }

  /**
   * Starts the picker with no input. A PickResult is produced only when the returned intent
   * carries both a data URI and a type; any other result, including no intent at all, gives null.
   */
  class PickerContract: androidx.activity.result.contract.ActivityResultContract<Void?, PickerContract.PickResult?>() {

    class PickResult(val uri: Uri, val mimeType: String)

    override fun createIntent(context: Context, input: Void?): Intent {

      val intent = Intent(context, OneDrivePickerActivity::class.java)

      return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PickResult? {

      val uri = intent?.data

      // intent.type is checked for null before the !! is applied.
      return if (uri != null && intent.type != null) PickResult(uri, intent.type!!) else null
    }
  }

  /**
   * Holds all picker state across configuration changes; listings load through viewModelScope, and
   * the UI reads the state only through the LiveData fields.
   */
  class OneDrivePickerViewModel(app: Application): AndroidViewModel(app) {

    companion object ViewModelCompanion {

      /**
       * Lives in the companion, so it is shared by every view model instance in the process. It is
       * keyed by folder id and holds raw listings without the back row; search results are never
       * stored here, and signOut clears it.
       */
      private val folderCache = mutableMapOf<String, List<Any?>>()

      /**
       * Returns null for a null folder; callers write JSONObject.NULL in its place.
       */
      private fun folderToJson(folder: ItemFolder?): JSONObject? {

        if (folder != null) {

          return JSONObject().apply {
            put("name", folder.name)
            put("date", folder.date)
            put("id", folder.id)
          }
        }

        return null
      }

      /**
       * Anything that is not a JSONObject, such as JSONObject.NULL, becomes null. A stack entry
       * saved from a null folder therefore comes back as null.
       */
      private fun folderFromJson(any: Any?): ItemFolder? {

        if (any is JSONObject) {

          return ItemFolder(any.optString("name"), any.optLong("date"), any.optString("id"))
        }

        return null
      }

      // the trailing 'Z' marks the timestamps as UTC
      private val isoFormatWithMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
      /**
       * Timestamps are tried first with milliseconds and then without them.
       */
      private val isoFormatNoMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

      /**
       * Returns epoch millis in UTC, or 0 when neither format parses the text. The first failure
       * is silent; only the second is logged.
       */
      private fun parseDateOrZero(s: String): Long {

        return try {
          isoFormatWithMillis.parse(s)?.time ?: 0L
        }
        catch (e: Exception) {
          try {
            isoFormatNoMillis.parse(s)?.time ?: 0L
          }
          catch (e2: Exception) {
            AnalyticsLogger.recordException(e2)
            0L
          }
        }
      }
    }

    /**
     * True while the search pseudo-folder is on top of the stack. It switches the request URL to
     * the search endpoint, suppresses the back row and skips caching.
     */
    private var searching = false
    /**
     * Set by downloadFile just before DONE is posted; the activity passes it to setResult.
     */
    private var resultIntent: Intent? = null
    private val client = OkHttpClient.Builder().withHostSettings(app).build()

    /**
     * The client id, secret and redirect URI must be the same in the authorize URL, the code
     * exchange and the refresh request.
     */
    private val clientId: String = app.getString(R.string.microsoft_client_id)
    private val clientSecret: String = app.getString(R.string.microsoft_client_secret)
    /**
     * Uses the app's own URL scheme, so the browser redirect comes back through onNewIntent
     * carrying the authorization code.
     */
    private val redirectUri = "${app.getString(R.string.url_scheme)}://auth-one-drive"
    private val prefs = app.getCloudPreferences()
    /**
     * Parent folders of the current folder, restored from preferences when the view model is
     * created; entries may be null.
     */
    private val folderStack = ArrayDeque<ItemFolder?>(loadFolderStack())
    /**
     * Keys are compared by reference because ItemFolder does not override equals. A state is found
     * only for the same folder instance that was pushed.
     */
    private val scrollStates = mutableMapOf<Any?, SparseArray<Parcelable>>()
    private var searchQuery: String? = null

    /**
     * The initial state is SIGNED_IN only when both a refresh token and an access token are
     * stored.
     */
    private val authStateLive = MutableLiveData<AuthState>(when {
      getRefreshToken() != null && readAccessToken() != null -> {
        AuthState.SIGNED_IN
      }
      else -> {
        AuthState.NOT_SIGNED_IN
      }
    })
    /**
     * folder is a computed getter that reads prefs, and prefs is initialised above, so it can be
     * used here even though it is declared further down.
     */
    private val folderLive = MutableLiveData<ItemFolder?>(folder)
    /**
     * Non-null while a listing is loading. It holds the UUID of the latest request, which lets
     * results from older requests be dropped.
     */
    private val loadTokenLive = MutableLiveData<String?>(null)
    private val itemsLive = MutableLiveData<List<Any?>>(emptyList())
    private val stateLive = MutableLiveData<LoadState>(LoadState.IDLE)

    /**
     * Reads the persisted current folder. An empty value or the text "null" (which saveFolder
     * writes for a null folder) gives null; malformed JSON is logged and also gives null.
     */
    private val folder: ItemFolder?
      get() {

        return try {
          var json: String? = prefs.getString("one_drive_folder", "")

          if (json.isNullOrEmpty() || json == "null") json = null

          json?.let { folderFromJson(JSONObject(it)) }
        }
        catch (e: Exception) {
          AnalyticsLogger.recordException(e)
          null
        }
      }

    /**
     * Runs after every property above it has been initialised, because loadFolderItems and
     * openFolder use folderLive, itemsLive, loadTokenLive and viewModelScope. It shows the cached
     * listing or starts a fetch.
     */
    init {

      if (authStateLive.value == AuthState.SIGNED_IN) {
        itemsLive.value = loadFolderItems(folderLive.value)
      }
    }

    val itemsLiveData: MutableLiveData<List<Any?>>
      get() = itemsLive

    val stateLiveData: MutableLiveData<LoadState>
      get() = stateLive

    private fun getRefreshToken(): String? {
      return prefs.getString("microsoft_refresh_token", null)
    }

    private fun readAccessToken(): String? {
      return prefs.getString("microsoft_access_token", null)
    }

    private suspend fun fetchItemsFromApi(folderId: String): List<Any?> = withContext(Dispatchers.IO) {

      val result = mutableListOf<Any?>()

      try {

        var url: String? = StringBuilder().apply {

          if (searching) {
            append("/root/oneDrive.search(q='")
            // In search mode folderId is the query. Single quotes are doubled for the OData string
            // literal and then URI-encoded, so O'Brien is sent as the encoded form of O''Brien.
            append(Uri.encode(folderId.replace("'", "''")))
            append("')")
          }
          else {
            append("/")
            append(folderId)
            append("/children")
          }
        }
        .let { subdir -> "https://api.onedrive.com/v1.0/drive$subdir".toHttpUrl().newBuilder() }
        .apply {

          if (searching) {
            // Keeps only files in search results, so no folders appear there.
            addQueryParameter("filter", "file ne null")
          }
        }
        .addQueryParameter("select", "id,name,lastModifiedDateTime,folder,file")
        .addQueryParameter("top", "1000")
        .toString()



        // The loop ends when url becomes null, which happens only after a page without a next
        // link.
        while (true) {

          val currentUrl = url ?: break

          // The access token is read on every iteration, so a page retried after a refresh carries
          // the new token.
          val request = Request.Builder().url(currentUrl).header("Authorization", "Bearer ${readAccessToken()}").get().build()

          val response = try {
            client.newCall(request).execute()
          }
          catch (e: Exception) {
            AnalyticsLogger.recordException(e)
            throw e
          }

          response.use {

            // A 401 status or a "token expired" message goes to the refresh branch; any other
            // failing status throws.
            if (it.code != 401 && !"token expired".equals(it.message, true)) {

              if (it.isSuccessful) {

                val json = JSONObject((it.body ?: throw Exception("Response body is null")).string())

                json.optJSONArray("value")?.let {

                  for(i in 0 until it.length()) {

                    val any = it.optJSONObject(i) ?: continue

                    val id = any.optString("id")
                    val name = any.optString("name")
                    val date = parseDateOrZero(any.optString("lastModifiedDateTime"))

                    // Entries with a folder facet become folders, entries with a file facet become
                    // files typed by MIME, and the rest become UNKNOWN files with an empty id.
                    val item = if (any.has("folder")) {

                      ItemFolder(name, date, "items/$id")
                    }
                    else if (any.has("file")) {

                      val mimeType = any.optJSONObject("file")?.optString("mimeType") ?: ""

                      val fileType = when {
                        PrintCapabilities.isImageMime(mimeType) -> ItemFile.FileType.IMAGE
                        PrintCapabilities.isPlainTextMime(mimeType) -> ItemFile.FileType.TEXT_PLAIN
                        PrintCapabilities.isHtmlMime(mimeType) -> ItemFile.FileType.TEXT_HTML
                        PrintCapabilities.isPdfMime(mimeType) -> ItemFile.FileType.DOCUMENT_PDF
                        PrintCapabilities.isWordMime(mimeType) -> ItemFile.FileType.DOCUMENT_TEXT
                        PrintCapabilities.isExcelMime(mimeType) -> ItemFile.FileType.DOCUMENT_SHEET
                        PrintCapabilities.isPowerPointMime(mimeType) -> ItemFile.FileType.DOCUMENT_PRESENTATION
                        else -> ItemFile.FileType.UNKNOWN
                      }

                      ItemFile(name, date, fileType, "items/$id")
                    }
                    else {
                      ItemFile(name, date, ItemFile.FileType.UNKNOWN, "")
                    }

                    result.add(item)
                  }
                }

                // A missing or empty next link sets url to null and ends the loop.
                url = if (json.optString("@odata.nextLink").isNotEmpty()) json.optString("@odata.nextLink") else null
              }
              else {
                throw Exception("Response http ${it.code} :: ${it.message}")
              }
            }
            else {
              // When the refresh succeeds url stays the same, so the same page is fetched again;
              // when it fails, the thrown exception ends the fetch.
              url = if (refreshAccessToken()) url else throw Exception("Response http ${it.code} :: ${it.message}")
            }
          }
        }
      }
      catch (e: Exception) {
        AnalyticsLogger.recordException(e)
        throw e
      }

      result
    }

    /**
     * A null folder gives an empty list with no back row. A cache hit is returned at once. A miss
     * starts openFolder and returns only the back-row placeholder until the fetch completes.
     */
    private fun loadFolderItems(folder: ItemFolder?): List<Any?> {

      if (folder == null) return emptyList()

      val folderItems = folderCache[folder.id]

      return if (folderItems != null) {
        withBackItem(folderItems)
      }
      else {

        openFolder(folder)

        withBackItem(emptyList())
      }
    }

    // puts the "go up" entry (null) first unless searching or in the root folder
    private fun withBackItem(items: List<Any?>): List<Any?> {

      // Copies the input first, so a cached list is never modified.
      val list = items.toMutableList()

      if (!searching) {
        val folder = folderLive.value

        // The comparison is also true when there is no current folder, so in that case the back
        // row is still added.
        if (folder?.id != "root") {
          list.add(0, null)
        }
      }

      // sortItems keeps the null back row at the front.
      return sortItems(list)
    }

    /**
     * A null token removes the key, after which readAccessToken returns null.
     */
    private fun saveAccessToken(accessToken: String?) {
      prefs.edit().putString("microsoft_access_token", accessToken).apply()
    }

    /**
     * A null token removes the key, after which getRefreshToken returns null.
     */
    private fun saveRefreshToken(refreshToken: String?) {
      prefs.edit().putString("microsoft_refresh_token", refreshToken).apply()
    }

    /**
     * Called synchronously from fetchItemsFromApi on the IO dispatcher. It posts a refresh_token
     * grant and stores both returned tokens. It returns false after logging any failure, including
     * a response that lacks either token.
     */
    private fun refreshAccessToken(): Boolean {

      try {

        val request = Request.Builder().apply {

          url("https://login.live.com/oauth20_token.srf")

          post(FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", getRefreshToken() ?: "")
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("redirect_uri", redirectUri)
            .build()
          )

        }.build()

        val response = client.newCall(request).execute()

        response.use {

          if (it.isSuccessful) {

            val json = JSONObject((it.body ?: throw Exception("Response body is null")).string())
            val accessToken: String = json.optString("access_token")
            val refreshToken: String = json.optString("refresh_token")

            // Both tokens are required; if only one arrives, neither is saved.
            if (refreshToken.isEmpty() || accessToken.isEmpty()) throw Exception("Response json without tokens")

            saveAccessToken(accessToken)
            saveRefreshToken(refreshToken)

            return true
          }
          else {
            throw Exception("Response http ${it.code} :: ${it.message}")
          }
        }
      }
      catch (e: Exception) {
        AnalyticsLogger.recordException(e)
      }

      return false
    }

    /**
     * A null folder is stored as the text "null", which the folder getter reads back as null.
     */
    private fun saveFolder(folder: ItemFolder?) {

      val json = (folderToJson(folder) ?: JSONObject.NULL).toString()

      prefs.edit().putString("one_drive_folder", json).apply()
    }

    /**
     * The load token is cleared first, so a fetch still running for the previous folder no longer
     * matches and its result is discarded.
     */
    private fun setCurrentFolder(folder: ItemFolder?) {

      loadTokenLive.value = null

      folderLive.value = folder

      itemsLive.value = loadFolderItems(folder)
    }

    /**
     * Null entries are stored as JSON null so the positions in the stack are kept.
     */
    private fun saveFolderStack(folderStack: List<ItemFolder?>) {

      prefs.edit().putString("one_drive_stack", JSONArray(folderStack.map { folderToJson(it) ?: JSONObject.NULL }).toString()).apply()
    }

    /**
     * A missing, empty or "null" value gives an empty stack. Malformed JSON is logged and also
     * gives an empty stack.
     */
    private fun loadFolderStack(): List<ItemFolder?> {

      val list = mutableListOf<ItemFolder?>()

      return try {

        var json: String? = prefs.getString("one_drive_stack", "")

        if (json.isNullOrEmpty() || json == "null") json = null

        if (json != null) {

          val jsonArray = JSONArray(json)

          for (i in 0 until jsonArray.length()) {
            list.add(folderFromJson(jsonArray.opt(i)))
          }
        }

        list
      }
      catch (e: Exception) {
        AnalyticsLogger.recordException(e)
        emptyList()
      }
    }

    /**
     * Puts the back row first, then folders, then files, with each group sorted separately. For
     * example, [fileB, null, folderA] under title_asc becomes [null, folderA, fileB]. An
     * unrecognised order returns the list unchanged.
     */
    private fun sortItems(list: List<Any?>): List<Any?> {

      return when(getSortOrder()) {
        "title_asc" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) + list.filterIsInstance<ItemFile>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        "title_desc" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) + list.filterIsInstance<ItemFile>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
        "modify_newer_first" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedByDescending { it.date } + list.filterIsInstance<ItemFile>().sortedByDescending { it.date }
        "modify_older_first" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedBy { it.date } + list.filterIsInstance<ItemFile>().sortedBy { it.date }
        else -> list
      }
    }

    fun getSearchQuery(): String?  = searchQuery

    fun getAuthStateLiveData(): MutableLiveData<AuthState> = authStateLive

    /**
     * Falls back to title_asc when no order has been saved.
     */
    fun getSortOrder(): String? = prefs.getString("one_drive_picker_sort_by", "title_asc")

    fun getFolderLiveData(): MutableLiveData<ItemFolder?> = folderLive

    fun getLoadTokenLiveData(): MutableLiveData<String?> = loadTokenLive

    /**
     * Clears the tokens, the stack, the scroll states, the persisted stack and folder, the shown
     * items, the load token and the shared cache. The searching flag is not touched here; the
     * activity resets it beforehand by collapsing the search view.
     */
    fun signOut() {

      saveRefreshToken(null)
      saveAccessToken(null)

      folderStack.clear()
      scrollStates.clear()

      saveFolderStack(emptyList())

      folderLive.value = null

      saveFolder(null)

      authStateLive.value = AuthState.NOT_SIGNED_IN

      itemsLive.value = emptyList()
      loadTokenLive.value = null

      folderCache.clear()
    }

    /**
     * Saves the order, then re-sorts the shown list in place, but only when the list is not empty.
     */
    fun setSortOrder(order: String) {
      prefs.edit().putString("one_drive_picker_sort_by", order).apply()

      itemsLive.value?.let {

        if (it.isNotEmpty()) {

          itemsLive.value = sortItems(it)
        }
      }
    }

    /**
     * Swaps the authorization code for tokens on IO while the state is IN_PROCESSING. On success
     * it saves the tokens and opens the root folder; any failure returns the state to
     * NOT_SIGNED_IN.
     */
    fun exchangeAuthCode(code: String) {

      authStateLive.value = AuthState.IN_PROCESSING

      viewModelScope.launch(Dispatchers.IO) {

        try {

          val request = Request.Builder().apply {

            url("https://login.live.com/oauth20_token.srf")

            post(FormBody.Builder()
              .add("grant_type", "authorization_code")
              .add("code", code)
              .add("client_id", clientId)
              .add("client_secret", clientSecret)
              .add("redirect_uri", redirectUri)
              .build()
            )

          }.build()

          val response = client.newCall(request).execute()

          response.use {

            if (it.isSuccessful) {

              val json = JSONObject((it.body ?: throw Exception("Response body is null")).string())
              val refreshToken = json.optString("refresh_token")
              val accessToken = json.optString("access_token")

              if (refreshToken.isEmpty() || accessToken.isEmpty()) throw Exception("Response json without tokens")

              // LiveData.value may only be set on the main thread, so the tokens, the state and
              // the folder are applied there.
              withContext(Dispatchers.Main) {

                saveRefreshToken(refreshToken)
                saveAccessToken(accessToken)

                authStateLive.value = AuthState.SIGNED_IN

                // The root folder has an empty name, so the title uses the default string, and its
                // id "root" keeps the back row away. It is also persisted so the next launch
                // starts here.
                ItemFolder("", 0L, "root").also { setCurrentFolder(it); saveFolder(it) }
              }
            }
            else {
              throw Exception("Response http ${it.code} :: ${it.message}")
            }
          }
        }
        catch (e: Exception) {
          AnalyticsLogger.recordException(e)

          withContext(Dispatchers.Main) {
            authStateLive.value = AuthState.NOT_SIGNED_IN
          }
        }
      }
    }

    /**
     * Returns true when it popped a folder, so the back press is consumed. The popped folder
     * becomes current, loaded from the cache or fetched again, and the scroll state saved when it
     * was left is restored.
     */
    fun navigateBack(listView: RecyclerView): Boolean {

      if (stateLive.value == LoadState.IDLE && !folderStack.isEmpty()) {

        setCurrentFolder(folderStack.removeLast())

        scrollStates.remove(folderLive.value)?.let {

          listView.restoreHierarchyState(it)
        }

        return true
      }

      return false
    }

    /**
     * Drops the cached listing, shows the placeholder and tags the fetch with a fresh UUID. The
     * coroutine runs on viewModelScope's main dispatcher, while fetchItemsFromApi itself switches
     * to IO.
     */
    fun openFolder(folder: ItemFolder) {

      // force reload of folder data from api
      folderCache.remove(folder.id)

      itemsLive.value = withBackItem(emptyList())

      val loadToken = UUID.randomUUID().toString()

      loadTokenLive.value = loadToken

      viewModelScope.launch {

        val items = try {
          fetchItemsFromApi(folder.id)
        }
        catch (e: Exception) {
          // Cancellation is rethrown so the coroutine stops when the view model is cleared instead
          // of reporting an error.
          if (e is CancellationException) throw e
          null
        }

        // The token no longer matches once another openFolder or setCurrentFolder has run in the
        // meantime; the stale result is then ignored.
        if (loadTokenLive.value == loadToken) {

          if (items == null) {
            loadTokenLive.value = null
            // ERROR shows the retry snackbar. Retry only resets the state to IDLE and does not
            // reload.
            stateLive.value = LoadState.ERROR
            return@launch
          }

          // Search results are not cached, because their id is the query text.
          if (!searching) {
            folderCache[folder.id] = items
          }

          itemsLive.value = withBackItem(items)

          loadTokenLive.value = null
        }
      }
    }

    /**
     * PROCESSING shows the full-size progress overlay, which swallows taps until downloadFile sets
     * DONE or ERROR.
     */
    fun openFile(item: ItemFile) {

      stateLive.value = LoadState.PROCESSING

      viewModelScope.launch {

        withContext(Dispatchers.IO) {

          downloadFile(item)
        }
      }
    }

    /**
     * Opens the authorization page in a custom tab, asking for read-only access plus
     * offline_access so that a refresh token is issued.
     */
    fun startLogin(activity: Activity) {

      val url = Uri.Builder().apply {

        scheme("https")
        authority("login.live.com")
        path("oauth20_authorize.srf")
        appendQueryParameter("scope", "onedrive.readonly offline_access")
        appendQueryParameter("response_type", "code")
        appendQueryParameter("client_id", clientId)
        appendQueryParameter("redirect_uri", redirectUri)

      }.build()

      activity.openCustomTab(url)
    }

    fun getResultIntent(): Intent? = resultIntent

    fun setResultIntent(intent: Intent?) {

      resultIntent = intent
    }

    /**
     * Leaves search mode by clearing the flag and the query, then popping the search pseudo-folder
     * so the folder shown before the search returns. It does nothing when no search is active.
     */
    fun restoreListState(listView: RecyclerView) {

      if (searching) {

        searching = false

        searchQuery = null

        navigateBack(listView)
      }
    }

    /**
     * The current folder is pushed even when it is null. Its scroll state is saved under the same
     * key before setCurrentFolder switches.
     */
    fun pushFolder(folder: ItemFolder, listView: RecyclerView) {

      folderStack.addLast(folderLive.value)

      scrollStates[folderLive.value] = SparseArray<Parcelable>().also { listView.saveHierarchyState(it) }

      setCurrentFolder(folder)
    }

    /**
     * searching is set before pushFolder so that both withBackItem and the fetch see search mode.
     * The pseudo-folder has an empty name and the query as its id.
     */
    fun startSearch(query: String, listView: RecyclerView) {

      searching = true

      searchQuery = query

      pushFolder(ItemFolder("", 0L, query), listView)
    }

    /**
     * Reads the item's metadata to get its download URL and MIME type. On the main thread it
     * persists the stack and the current folder so the next launch resumes here, stores the result
     * intent and sets DONE. Any failure is logged and sets ERROR.
     */
    private suspend fun downloadFile(item: ItemFile) {

      try {

        val request = Request.Builder().url("https://api.onedrive.com/v1.0/drive/${item.id}").header("Authorization", "Bearer ${readAccessToken()}").get().build()

        val response = client.newCall(request).execute()

        response.use {

          if (!it.isSuccessful) {
            throw Exception("Response http ${it.code} :: ${it.message}")
          }

          val json = JSONObject((it.body ?: throw Exception("Response body is null")).string())

          val downloadUrl = json.optString("@microsoft.graph.downloadUrl")
          val mimeType = json.optJSONObject("file")?.optString("mimeType") ?: ""

          withContext(Dispatchers.Main) {
            saveFolderStack(folderStack.toList())
            saveFolder(folderLive.value)
            setResultIntent(Intent().setDataAndType(Uri.parse(downloadUrl), mimeType))
            stateLive.value = LoadState.DONE
          }
        }
      }
      catch (e: Exception) {
        AnalyticsLogger.recordException(e)
        withContext(Dispatchers.Main) {
          stateLive.value = LoadState.ERROR
        }
      }
    }
  }

  /**
   * Non-null only while the ERROR snackbar is on screen; this keeps a second one from stacking on
   * top.
   */
  private var snackbar: Snackbar? = null
  /**
   * Kept so that sign-out can collapse the search view first.
   */
  private var searchMenuItem: MenuItem? = null

  /**
   * Each view is looked up on first use, after setContentView; some of the lookups also attach
   * click listeners.
   */
  private val refreshViewLazy = lazy { findRefreshView() }
  private val listViewLazy = lazy { findListView() }
  private val loginButtonLazy = lazy { findLoginButtonView() }
  private val progressViewLazy = lazy { findProgressView() }
  private val progressLinearLazy = lazy { findProgressLinearView() }
  private val progressFullSizeLazy = lazy { findProgressFullSizeView() }
  private val contentLockerLazy = lazy { findContentLocker() }
  private val listAdapter = ItemListAdapter()
  /**
   * ViewModelProvider returns the same view model after the activity is recreated.
   */
  private val viewModelLazy = lazy { createViewModel() }

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_dropbox)

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

    run {

      BaseActivity.applyAppBarInsets(findViewById(R.id.mainContent))

      getLoginButtonView().setOnClickListener { onLoginClick(it) }

      getRefreshView().setOnRefreshListener {
        onRefresh(getRefreshView())
      }

      getListView().let { list ->

        BaseActivity.applyContentInsets(list)

        val gridLayoutManager = GridLayoutManager(this@OneDrivePickerActivity, list.resources.getInteger(R.integer.annotation_frame_span_grid))

        gridLayoutManager.spanSizeLookup = (object: GridLayoutManager.SpanSizeLookup() {

          // The null back row spans every column; all other rows take one cell.
          override fun getSpanSize(position: Int): Int = if (getListAdapter().getItems()[position] == null) gridLayoutManager.spanCount else 1
        })

        list.layoutManager = gridLayoutManager

        list.adapter = getListAdapter()
      }

      // The back press first tries to pop the folder stack and falls back to performDefaultBack
      // only when nothing was popped.
      onBackPressedDispatcher.addCallback(object: androidx.activity.OnBackPressedCallback(true) {

        override fun handleOnBackPressed() {

          if (!getViewModelOf().navigateBack(getListViewOf())) {
            performDefaultBack(this)
          }
        }
      })

      // After recreation any active search is exited and the folder shown before it comes back.
      if (savedInstanceState != null) {

        getViewModel().restoreListState(getListView())
      }

      // Each observer receives the current value as soon as it is registered, so the screen
      // matches the view model state right away.
      getViewModel().getAuthStateLiveData().observe(this@OneDrivePickerActivity) { applySignInState(it) }
      getViewModel().getFolderLiveData().observe(this@OneDrivePickerActivity) { applyFolderTitle(it) }
      getViewModel().itemsLiveData.observe(this@OneDrivePickerActivity) { applyItems(it) }
      getViewModel().getLoadTokenLiveData().observe(this@OneDrivePickerActivity) { applyProgressMessage(it) }
      getViewModel().stateLiveData.observe(this@OneDrivePickerActivity) { applyLoadState(it) }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {

    MenuCompat.setGroupDividerEnabled(menu, true)

    menuInflater.inflate(R.menu.menu_dropbox, menu)

    menu.findItem(R.id.action_search)?.let { menuItem ->

      searchMenuItem = menuItem

      (menuItem.actionView as SearchView).let { searchView ->

        var isOpenSuggestion = true

        // isOpenSuggestion stays true unless a query was submitted or a suggestion was tapped; it
        // decides what happens when the search field loses focus.
        searchView.isQueryRefinementEnabled = true

        // The searchable configuration is read for this component; if SearchManager is
        // unavailable, null is passed.
        searchView.setSearchableInfo((ContextCompat.getSystemService(this, SearchManager::class.java) as SearchManager?)?.getSearchableInfo(componentName))

        searchView.setOnSuggestionListener(object: SearchView.OnSuggestionListener {

          override fun onSuggestionSelect(position: Int): Boolean {
            return false
          }

          override fun onSuggestionClick(position: Int): Boolean {

            isOpenSuggestion = false

            return false
          }
        })

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {

          override fun onQueryTextChange(newText: String?): Boolean {

            return false
          }

          override fun onQueryTextSubmit(query: String?): Boolean {

            isOpenSuggestion = false

            return false
          }
        })

        // The content locker covers the list while the search field has focus.
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->

          getContentLockerView().visibility = if (hasFocus) View.VISIBLE else View.GONE

          // When focus changed without a submit, the field goes back to the active query, or
          // collapses if there is none, so edited text that was never submitted is discarded.
          if (isOpenSuggestion) {

            if (getViewModel().getSearchQuery() == null) {
              menuItem.collapseActionView()
            }
            else {
              searchView.setQuery(getViewModel().getSearchQuery(), false)
            }
          }

          isOpenSuggestion = true
        }

        menuItem.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {

          override fun onMenuItemActionExpand(item: MenuItem): Boolean {

            return true
          }

          // Collapsing the search view exits search mode and returns to the folder shown before
          // it.
          override fun onMenuItemActionCollapse(item: MenuItem): Boolean {

            getViewModelOf().restoreListState(getListViewOf())

            return true
          }
        })
      }
    }

    // Checks the menu item for the saved sort order; an unknown order gives -1, findItem returns
    // null, and nothing is checked.
    when(getViewModel().getSortOrder()) {

      "title_asc" -> R.id.action_order_by_title_ascending
      "title_desc" -> R.id.action_order_by_title_descending
      "modify_newer_first" -> R.id.action_order_by_modify_newer_first
      "modify_older_first" -> R.id.action_order_by_modify_older_first
      else -> -1
    }.also { menu.findItem(it)?.isChecked = true }

    // do as last
    getViewModel().getAuthStateLiveData().observe(this) { applySignedInMenu(menu, it) }

    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Handles two cases: the OAuth redirect carrying an authorization code, and a search submitted
   * from the search view.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    // Only a VIEW intent whose scheme matches the redirect URI's scheme is treated as the login
    // callback. Without a code parameter nothing happens and the auth state stays unchanged.
    if (intent?.action == Intent.ACTION_VIEW && intent.data?.scheme == getString(R.string.url_scheme)) {

      intent.data?.getQueryParameter("code")?.let {
        getViewModel().exchangeAuthCode(it)
      }
    }

    // A missing query extra is treated as an empty query.
    if (intent?.action == Intent.ACTION_SEARCH) {

      (intent.getStringExtra(SearchManager.QUERY) ?: "").also {

        OneDriveSearchSuggestionsProvider.saveQuery(application, it)

        // Any previous search is popped first, so repeated searches replace the pseudo-folder
        // instead of stacking on top of it.
        getViewModel().restoreListState(getListView())
        getViewModel().startSearch(it, getListView())
      }
    }
  }

  /**
   * Each sort choice is persisted through setSortOrder and checked in the menu.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    when (item.itemId) {

      R.id.action_order_by_modify_older_first -> {
        getViewModel().setSortOrder("modify_older_first")
        item.isChecked = true
        return true
      }
      R.id.action_order_by_modify_newer_first -> {
        getViewModel().setSortOrder("modify_newer_first")
        item.isChecked = true
        return true
      }
      R.id.action_order_by_title_descending -> {
        getViewModel().setSortOrder("title_desc")
        item.isChecked = true
        return true
      }
      R.id.action_order_by_title_ascending -> {
        getViewModel().setSortOrder("title_asc")
        item.isChecked = true
        return true
      }
      R.id.action_sign_out -> {

        // Sign-out runs only after the user confirms it in the dialog.
        MaterialAlertDialogBuilder(this)
          .setTitle(R.string.sign_out)
          .setMessage(R.string.confirm_sign_out)
          .setPositiveButton(R.string.sign_out_button) { dialog: DialogInterface?, which: Int -> onSignOutConfirmed(dialog, which) }
          .setNegativeButton(R.string.cancel, null)
          .show()

        return true
      }
    }

    return super.onOptionsItemSelected(item)
  }

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getRefreshView() = refreshViewLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getProgressLinearView() = progressLinearLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getProgressFullSizeView() = progressFullSizeLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getProgressView() = progressViewLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getLoginButtonView() = loginButtonLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getContentLockerView() = contentLockerLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getListView() = listViewLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getViewModel() = viewModelLazy.value

  @Suppress("NOTHING_TO_INLINE")
  private inline fun getListAdapter() = listAdapter

  /**
   * The listener makes the locker clickable, so taps on it are consumed and never reach the list
   * beneath.
   */
  private inline fun findContentLocker() = findViewById<View>(R.id.contentLocker).also {

    it.setOnClickListener { v -> onContentLockerClick(v) }
  }

  private inline fun createViewModel() = ViewModelProvider(this)[OneDrivePickerViewModel::class.java]

  /**
   * The click listener on the background consumes taps, so the screen below the overlay stays
   * unreachable while it is visible.
   */
  private inline fun findProgressFullSizeView(): View {

    findViewById<View>(R.id.progressFullSizeBackground).setOnClickListener { v -> onProgressFullSizeClick(v) }

    return findViewById<View>(R.id.progressFullSizeView)
  }

  private inline fun findProgressLinearView() = findViewById<View>(R.id.progressLinearView)

  private inline fun findProgressView() = findViewById<View>(R.id.progressView)

  private inline fun findLoginButtonView() = findViewById<View>(R.id.loginButton)

  private inline fun findListView() = findViewById<RecyclerView>(R.id.listView)

  private inline fun findRefreshView() = findViewById<SwipeRefreshLayout>(R.id.refreshView)

  /**
   * Non-inline accessor, used by the adapter and the listeners.
   */
  private fun getViewModelOf() = viewModelLazy.value

  private fun getListViewOf() = listViewLazy.value

  // intentionally empty click handler
  private fun onProgressFullSizeClick(v: View) {
  }

  // intentionally empty click handler
  private fun onContentLockerClick(v: View) {
  }

  private fun onLoginClick(v: View) {

    getViewModelOf().startLogin(this)
  }

  /**
   * The swipe spinner is hidden at once, and the linear bar shows the load instead. A reload
   * starts only when no load is in flight and a current folder exists.
   */
  private fun onRefresh(v: SwipeRefreshLayout) {

    v.isRefreshing = false

    if (getViewModel().getLoadTokenLiveData().value == null) {

      getViewModel().getFolderLiveData().value?.let {
        getViewModel().openFolder(it)
      }
    }
  }

  /**
   * Only returns the state to IDLE, which dismisses the snackbar and lets navigateBack work again.
   */
  private fun onRetryClick(v: View) {

    getViewModelOf().stateLiveData.value = LoadState.IDLE
  }

  /**
   * Every menu item, search included, is hidden unless the user is signed in.
   */
  private fun applySignedInMenu(menu: Menu, signedIn: AuthState) {

    run {
      var i = 0

      val n = menu.size()

      while (i < n) {
        menu.getItem(i).isVisible = (signedIn == AuthState.SIGNED_IN)

        ++i
      }
    }
  }

  /**
   * The search view is collapsed first so that restoreListState clears search mode before signOut
   * empties the stack.
   */
  private fun onSignOutConfirmed(dialog: DialogInterface?, which: Int) {

    searchMenuItem?.collapseActionView()

    getViewModel().signOut()
  }

  private fun applySignInState(authState: AuthState) {

    getRefreshView().visibility = if (authState == AuthState.SIGNED_IN) View.VISIBLE else View.GONE
    getLoginButtonView().visibility = if (authState == AuthState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
    getProgressView().visibility = if (authState == AuthState.IN_PROCESSING) View.VISIBLE else View.GONE
  }

  private fun applyFolderTitle(folder: ItemFolder?) {

    // Both a null folder and an empty name fall back to the default title.
    title = folder?.name?.ifEmpty { getString(R.string.picker_select_dropbox_file) } ?: getString(R.string.picker_select_dropbox_file)

    // Pull-to-refresh is disabled when there is no current folder, since onRefresh would have
    // nothing to reload.
    getRefreshView().isEnabled = folder != null
  }

  @SuppressLint("NotifyDataSetChanged")
  private fun applyItems(items: List<Any?>) {

    // The adapter's list is cleared and refilled from the new items, followed by a full redraw.
    listAdapter.getItems().clear()

    listAdapter.getItems().addAll(items)

    listAdapter.notifyDataSetChanged()
  }

  private fun applyProgressMessage(message: String?) {

    // The linear bar is visible exactly while a load token is set.
    getProgressLinearView().visibility = if (message != null) View.VISIBLE else View.GONE
  }

  /**
   * Shows the overlay during PROCESSING and a single indefinite snackbar for ERROR, and dismisses
   * that snackbar on any other state. DONE with a stored result intent returns it and finishes the
   * activity.
   */
  private fun applyLoadState(loadState: LoadState) {

    getProgressFullSizeView().visibility = if (loadState == LoadState.PROCESSING) View.VISIBLE else View.GONE

    if (loadState == LoadState.ERROR && snackbar == null) {

      val newSnackbar = Snackbar.make(getProgressFullSizeView(), R.string.dropbox_failed_load_message, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry) { onRetryClick(it) }

      newSnackbar.show()

      snackbar = newSnackbar
    }

    if (loadState != LoadState.ERROR && snackbar != null) {
      snackbar?.dismiss()
      snackbar = null
    }

    if (loadState == LoadState.DONE && getViewModel().getResultIntent() != null) {
      setResult(Activity.RESULT_OK, getViewModel().getResultIntent())
      finish()
    }
  }
}
