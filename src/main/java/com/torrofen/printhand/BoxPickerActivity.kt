/*
 * Lets the user sign in to Box through OAuth, browse folders and search results, and download one
 * file to return to the caller as a file Uri with a MIME type. The activity owns the views and
 * menus and forwards clicks to BoxPickerViewModel. The view model holds auth state, the folder
 * stack and the item list as LiveData. It calls the Box API with OkHttp on the IO dispatcher and
 * keeps tokens, current folder, stack and sort order in the cloud preferences. Results come back
 * through LiveData observers set up in onCreate and onCreateOptionsMenu. A finished download sets
 * resultIntent before LoadState.DONE, and the DONE observer returns it with RESULT_OK and
 * finishes.
 */
package com.torrofen.printhand

import app.net.withHostSettings
import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import app.analytics.AnalyticsLogger
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.database.Cursor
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
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.net.useSystemTrustManagers
import com.torrofen.printhand.PrintCapabilities.mimeHelper as MimeTypes
import util.getCloudPreferences
import util.openCustomTab
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import androidx.core.view.MenuCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import kotlin.collections.ArrayDeque

class BoxPickerActivity : BaseActivity() {

    /**
     * Progress of a file download: PROCESSING shows the full-size progress view, ERROR shows a
     * retry snackbar, and DONE finishes with the result. A failed folder listing also sets ERROR,
     * and restoreScrollState refuses to navigate unless the state is IDLE.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
        DONE,
        ERROR,
    }

    /**
     * Decides which one of the list, the connect button and the spinner is visible. IN_PROCESSING
     * lasts only while exchangeCode is trading the authorization code for tokens.
     */
    enum class AuthState {
        NOT_SIGNED_IN,
        IN_PROCESSING,
        SIGNED_IN,
    }

    /**
     * Keeps browsing state across configuration changes and runs all network work. The activity
     * only calls its public methods and observes its LiveData fields; folder navigation goes
     * through showFolder, which every push, pop, sign-in and search ends in.
     */
    class BoxPickerViewModel(app: Application) : AndroidViewModel(app) {

        companion object {

            /**
             * Lives in the companion, so listings outlive a single view model and are shared by
             * every instance in the process. It is keyed by folder id, filled only by non-search
             * fetches and emptied on sign-out.
             */
            private val folderCache = mutableMapOf<String, List<Any?>>()
            /**
             * One shared formatter for modified_at values, used only by parseDate.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

            /**
             * Returns epoch milliseconds, or 0 when the text is empty or fails to parse. The
             * adapter hides dates that are not above 0, so such items show no date.
             */
            private fun parseDate(s: String): Long {
                return try {
                    val date = dateFormat.parse(s)
                    date?.time ?: 0
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    0
                }
            }

            /**
             * Reads the format that toJson writes (name, date, id), not the API's entry format.
             * Anything other than a JSONObject, including JSONObject.NULL from a saved stack,
             * yields null; missing keys fall back to the optString and optLong defaults.
             */
            fun parseFolder(json: Any?): ItemFolder? {
                if (json !is JSONObject) {
                    return null
                }

                val name = json.optString("name")
                val date = json.optLong("date")
                val id = json.optString("id")

                return ItemFolder(name, date, id)
            }

            /**
             * A null folder maps to null so that callers can substitute JSONObject.NULL and keep
             * null slots in the saved stack.
             */
            fun toJson(folder: ItemFolder?): JSONObject? {
                folder ?: return null
                val json = JSONObject()
                json.put("name", folder.name)
                json.put("date", folder.modifiedAt)
                json.put("id", folder.id)
                return json
            }
        }

        private val application: Application = app
        /**
         * One client serves every call of this view model, built with the system trust managers
         * and the app's host settings.
         */
        private val httpClient: OkHttpClient = OkHttpClient.Builder().useSystemTrustManagers().withHostSettings(app).build()
        private val clientId: String = app.getString(R.string.default_box_client_id)
        private val clientSecret: String = app.getString(R.string.default_box_client_secret)
        private val prefs: SharedPreferences = app.getCloudPreferences()
        /**
         * Back stack of folders the user left through pushFolder, bottom first. It is restored
         * from preferences while the view model is constructed, and entries may be null.
         */
        private val folderStack = ArrayDeque<ItemFolder?>(readSavedStack())
        /**
         * Saved RecyclerView states keyed by the folder object that was current when the state was
         * saved. ItemFolder has no equals, so lookup is by identity; this works because
         * restoreScrollState looks up the very object it just popped from folderStack.
         */
        private val scrollStates = mutableMapOf<ItemFolder?, SparseArray<Parcelable>>()
        /**
         * Set by openFile just before loadState becomes DONE; onLoadStateChanged reads it to
         * return the result.
         */
        var resultIntent: Intent? = null
        /**
         * Text of the active search, or null outside search; the search view listeners read it to
         * put the query back into the field.
         */
        var searchQuery: String? = null
            private set
        /**
         * True while the current folder is a search pseudo-folder. It switches the URL in
         * fetchFolderItems, drops the up entry, and skips both caching and persisting of folder
         * and stack.
         */
        private var searching = false
        /**
         * Both token getters read preferences on each access, so a token saved by
         * refreshAccessToken is used by the very next request.
         */
        private val refreshToken: String? get() = prefs.getString("box_refresh_token", null)
        private val accessToken: String? get() = prefs.getString("box_access_token", null)
        /**
         * Starts as SIGNED_IN only when both tokens are stored; no network check is made at this
         * point.
         */
        val authState = MutableLiveData(
            if (refreshToken != null && accessToken != null) {
                AuthState.SIGNED_IN
            } else {
                AuthState.NOT_SIGNED_IN
            }
        )
        /**
         * Restored from preferences, so the last opened folder reopens after a process restart;
         * null means nothing has been browsed yet.
         */
        val currentFolder = MutableLiveData(readSavedFolder())
        /**
         * Id of the folder fetch whose result may still be applied; non-null shows the linear
         * progress bar. Setting it to null makes openFolder discard a late result.
         */
        val pendingRequestId = MutableLiveData<String?>(null)
        /**
         * The list handed to the adapter holds ItemFolder, ItemFile and null, where null is the
         * one-level-up entry.
         */
        val items = MutableLiveData(listOf<Any?>())
        val loadState = MutableLiveData(LoadState.IDLE)
        /**
         * Stored sort key, defaulting to title ascending when nothing is saved.
         */
        val sortOrder get() = prefs.getString("box_picker_sort_by", SORT_BY_TITLE_ASC)

        /**
         * Must stay below the property declarations above, because itemsFor may call openFolder,
         * which writes items and pendingRequestId. A cached listing is shown at once; otherwise a
         * fetch of the restored folder starts.
         */
        init {
            if (authState.value == AuthState.SIGNED_IN) {
                items.value = itemsFor(currentFolder.value)
            }
        }

        /**
         * Stores a random state value before opening the authorize page in a custom tab.
         * onNewIntent accepts the redirect only if it carries this same state, and then removes
         * it.
         */
        fun startLogin(activity: Activity) {
            val state = UUID.randomUUID().toString()
            prefs.edit().putString("box_oauth_state", state).apply()
            val uri = Uri.parse("https://www.box.com/api/oauth2/authorize?response_type=code")
                .buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("state", state)
                .build()
            activity.openCustomTab(uri)
        }

        /**
         * Putting null removes the key, which is how signOut clears each token.
         */
        private fun saveRefreshToken(token: String?) {
            val editor = prefs.edit()
            editor.putString("box_refresh_token", token).apply()
        }

        private fun saveAccessToken(token: String?) {
            val editor = prefs.edit()
            editor.putString("box_access_token", token).apply()
        }

        /**
         * Trades the authorization code for tokens on the IO dispatcher. Both tokens must be
         * non-empty, and optString gives an empty string for a missing key. A response lacking
         * either token is therefore treated as failure and returns the state to NOT_SIGNED_IN.
         */
        fun exchangeCode(code: String) {
            authState.value = AuthState.IN_PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url("https://www.box.com/api/oauth2/token")
                        .post(
                            FormBody.Builder()
                                .add("grant_type", "authorization_code")
                                .add("client_id", clientId)
                                .add("client_secret", clientSecret)
                                .add("code", code)
                                .build()
                        )
                        .build()

                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")

                        val body = (response.body ?: throw Exception("Response body is null"))
                        val json = JSONObject(body.string())

                        val refreshToken = json.optString("refresh_token")
                        val accessToken = json.optString("access_token")

                        if (refreshToken.isNotEmpty() && accessToken.isNotEmpty()) {
                            // Preference writes and LiveData updates move to the main thread,
                            // because setValue must be called there and showFolder sets several
                            // LiveData fields.
                            withContext(Dispatchers.Main) {
                                saveRefreshToken(refreshToken)
                                saveAccessToken(accessToken)
                                authState.value = AuthState.SIGNED_IN
                                // start browsing at the root folder
                                ItemFolder("", 0, "0").also { showFolder(it) }
                            }
                        } else {
                            throw Exception("Response json $json")
                        }
                    }
                } catch (e: Exception) {
                    // Any failure ends here: network errors, a non-success HTTP status,
                    // unparseable JSON, or missing tokens.
                    AnalyticsLogger.recordException(e)

                    withContext(Dispatchers.Main) { authState.value = AuthState.NOT_SIGNED_IN }
                }
            }
        }

        /**
         * Blocking call made from fetchFolderItems, which already runs on the IO dispatcher. It
         * replaces both stored tokens and reports failure as false instead of throwing, so the
         * caller decides whether to give up.
         */
        private fun refreshAccessToken(): Boolean {
            return try {
                val request = Request.Builder()
                    .url("https://www.box.com/api/oauth2/token")
                    .post(
                        FormBody.Builder()
                            .add("grant_type", "refresh_token")
                            .add("client_id", clientId)
                            .add("client_secret", clientSecret)
                            .add("refresh_token", refreshToken ?: "")
                            .build()
                    )
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")

                    val body = (response.body ?: throw Exception("Response body is null"))
                    val json = JSONObject(body.string())

                    val refreshToken = json.optString("refresh_token")
                    val accessToken = json.optString("access_token")

                    if (refreshToken.isNotEmpty() && accessToken.isNotEmpty()) {
                        saveRefreshToken(refreshToken)
                        saveAccessToken(accessToken)
                    } else {
                        throw Exception("Response json $json")
                    }
                }
                true
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)

                false
            }
        }

        /**
         * saveCurrentFolder(null) stores the text "null", so that value and a missing key both
         * give no folder. Corrupt JSON is recorded and also gives null.
         */
        private fun readSavedFolder(): ItemFolder? {
            return try {
                val json = prefs.getString("box_folder", "")?.takeIf { it.isNotEmpty() && it != "null" }
                if (json != null) parseFolder(JSONObject(json)) else null
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                null
            }
        }

        /**
         * Rebuilds the stack in its saved order, bottom first, with null elements kept as null.
         * Any parse error drops the whole stack and returns an empty list.
         */
        private fun readSavedStack(): List<ItemFolder?> {
            return try {
                val list = mutableListOf<ItemFolder?>()
                val json = prefs.getString("box_stack", "")?.takeIf { it.isNotEmpty() && it != "null" }

                if (json != null) {
                    val array = JSONArray(json)
                    for (i in 0 until array.length()) {
                        list.add(parseFolder(array.opt(i)))
                    }
                }

                list
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                listOf()
            }
        }

        /**
         * Stores JSON text, or the text "null" for no folder, which readSavedFolder turns back
         * into null.
         */
        private fun saveCurrentFolder(folder: ItemFolder?) {
            val editor = prefs.edit()
            val json = toJson(folder) ?: JSONObject.NULL
            editor.putString("box_folder", json.toString()).apply()
        }

        /**
         * Called from showFolder after every push or pop, so outside search the saved stack
         * matches the in-memory one.
         */
        private fun saveFolderStack(stack: List<ItemFolder?>) {
            val editor = prefs.edit()
            val array = JSONArray()
            stack.forEach { array.put(toJson(it) ?: JSONObject.NULL) }
            editor.putString("box_stack", array.toString()).apply()
        }

        // when searching, folderId holds the search query
        private suspend fun fetchFolderItems(folderId: String): List<Any?> = withContext(Dispatchers.IO) {
            val list = mutableListOf<Any?>()

            try {
                // Paging cursor; null ends the loop. With total_count 2500 and limit 1000, the
                // offsets requested are 0, 1000 and 2000; the next value, 3000, exceeds 2500 and
                // stops the loop.
                var offset: Int? = 0
                do {
                    // A search uses the search endpoint, limited to files whose names match.
                    // Otherwise the items of the given folder id are listed.
                    val url = if (searching) {
                        "https://api.box.com/2.0" + "/search?type=file&content_types=name"
                    } else {
                        "https://api.box.com/2.0" + "/folders/$folderId/items"
                    }

                    val builder = url.toHttpUrl().newBuilder()

                    if (searching) {
                        builder.addQueryParameter("query", folderId)
                    }

                    val request = Request.Builder()
                        .url(
                            builder.addQueryParameter("fields", "id,type,name,modified_at,extension")
                                .addQueryParameter("limit", "1000")
                                .addQueryParameter("offset", offset.toString())
                                .build()
                        )
                        .addHeader("Authorization", "Bearer ${accessToken}")
                        .get()
                        .build()

                    // A 401, or a message mentioning an expired token, triggers refreshAccessToken
                    // and keeps the offset. Because accessToken is read again, the repeated
                    // request carries the new token. A failed refresh aborts the whole listing.
                    httpClient.newCall(request).execute().use { response ->
                        offset = if (response.code == 401 || response.message.contains(other = "token expired", ignoreCase = true)) {
                            // retry the same page once the token is refreshed
                            if (refreshAccessToken()) {
                                offset
                            } else {
                                throw Exception("Access token refresh failed")
                            }
                        } else {
                            if (response.isSuccessful) {
                                val body = (response.body ?: throw Exception("Response body is null"))
                                val json = JSONObject(body.string())
                                val jsonItems = json.optJSONArray("entries")

                                if (jsonItems != null) {
                                    for (i in 0 until jsonItems.length()) {
                                        // Elements that are not objects are skipped.
                                        val jsonItem = jsonItems.optJSONObject(i) ?: continue
                                        val id = jsonItem.optString("id")
                                        val type = jsonItem.optString("type")
                                        val name = jsonItem.optString("name")
                                        val modifiedAt = parseDate(jsonItem.optString("modified_at"))
                                        // Entries that are neither folders nor files become
                                        // UNKNOWN files with an empty id, so they appear with the
                                        // unsupported badge.
                                        val item = when (type) {
                                            "folder" -> ItemFolder(name, modifiedAt, id)
                                            "file" -> {
                                                val extension = jsonItem.optString("extension")
                                                // The first matching extension check wins; order
                                                // matters only if an extension satisfies two checks.
                                                val fileType = when {
                                                    MimeTypes.isImageExtension(extension) -> ItemFile.FileType.IMAGE
                                                    MimeTypes.isTextExtension(extension) -> ItemFile.FileType.TEXT_PLAIN
                                                    MimeTypes.isHtmlExtension(extension) -> ItemFile.FileType.TEXT_HTML
                                                    MimeTypes.isPdfExtension(extension) -> ItemFile.FileType.DOCUMENT_PDF
                                                    MimeTypes.isWordExtension(extension) -> ItemFile.FileType.DOCUMENT_TEXT
                                                    MimeTypes.isExcelExtension(extension) -> ItemFile.FileType.DOCUMENT_SHEET
                                                    MimeTypes.isPowerPointExtension(extension) -> ItemFile.FileType.DOCUMENT_PRESENTATION
                                                    else -> ItemFile.FileType.UNKNOWN
                                                }
                                                ItemFile(name, modifiedAt, fileType, id)
                                            }
                                            else -> ItemFile(name, modifiedAt, ItemFile.FileType.UNKNOWN, "")
                                        }
                                        list.add(item)
                                    }
                                }

                                // The next offset comes from the offset and limit echoed back in
                                // the response, not from the values that were sent.
                                val newOffset = json.optInt("offset") + json.optInt("limit")
                                if (newOffset <= json.optInt("total_count")) newOffset else null
                            } else {
                                throw Exception("Response http ${response.code} :: ${response.message}")
                            }
                        }
                    }
                } while (offset != null)

            } catch (e: Exception) {
                // Recorded and rethrown so openFolder can turn it into LoadState.ERROR; items from
                // pages already read are dropped with the exception.
                AnalyticsLogger.recordException(e)
                throw e
            }

            list
        }

        // a null entry stands for the "one level up" item
        private fun prepareItems(list: List<Any?>): List<Any?> {
            // The up entry is added outside search unless the current folder has the root id "0".
            // The check uses currentFolder, not the folder the list was fetched for.
            val extraItems: List<Any?> = if (!searching) {
                if (currentFolder.value?.id != "0") listOf(null)
                else listOf()
            } else {
                listOf()
            }
            return sortItems(extraItems + list)
        }

        /**
         * Puts null entries first, then folders, then files, each group sorted by the stored key.
         * Under title_asc, the list [b.txt, folder A, null, a.pdf] becomes [null, A, a.pdf,
         * b.txt]. An unknown key returns the list unchanged.
         */
        private fun sortItems(list: List<Any?>): List<Any?> {
            val sortBy = sortOrder ?: return list
            val extra = list.filterIsInstance<Any?>().filter { it == null }
            val folders = list.filterIsInstance<ItemFolder>()
            val files = list.filterIsInstance<ItemFile>()
            return when (sortBy) {
                // Title orders compare names case-insensitively; the date orders use modifiedAt,
                // where unparsed dates count as 0.
                SORT_BY_TITLE_ASC -> extra + folders.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) + files.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                SORT_BY_TITLE_DESC -> extra + folders.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) + files.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
                SORT_BY_MODIFY_NEWER_FIRST -> extra + folders.sortedByDescending { it.modifiedAt } + files.sortedByDescending { it.modifiedAt }
                SORT_BY_MODIFY_OLDER_FIRST -> extra + folders.sortedBy { it.modifiedAt } + files.sortedBy { it.modifiedAt }
                else -> list
            }
        }

        /**
         * Persists the key, then re-sorts the current list without refetching; an empty list is
         * left as it is.
         */
        fun setSortOrder(sortBy: String?) {
            val editor = prefs.edit()
            editor.putString("box_picker_sort_by", sortBy).apply()

            items.value?.takeIf { it.isNotEmpty() }?.let {
                items.value = sortItems(it)
            }
        }

        /**
         * Leaving search pops back, through restoreScrollState, to the folder that was current
         * before the search. searching is cleared first, so showFolder persists that folder again.
         * Outside search nothing happens.
         */
        fun resetSearch(listView: RecyclerView) {
            if (searching) {
                searching = false
                searchQuery = null
                restoreScrollState(listView)
            }
        }

        /**
         * Clears tokens, navigation state and the shared cache. It also nulls pendingRequestId, so
         * a fetch still running cannot fill the list afterwards.
         */
        fun signOut() {
            saveRefreshToken(null)
            saveAccessToken(null)

            folderStack.clear()
            scrollStates.clear()
            saveFolderStack(listOf())

            currentFolder.value = null
            saveCurrentFolder(null)
            authState.value = AuthState.NOT_SIGNED_IN
            items.value = listOf()
            pendingRequestId.value = null

            folderCache.clear()
        }

        /**
         * Downloads the file body into the external cache and builds the result intent from the
         * file Uri and the response Content-Type. The full-size progress view shows while the
         * state is PROCESSING.
         */
        fun openFile(item: ItemFile) {
            loadState.value = LoadState.PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    httpClient.newCall(
                        Request.Builder()
                            .get()
                            .url("https://api.box.com/2.0/files/${item.id}/content")
                            .addHeader("Authorization", "Bearer ${accessToken}")
                            .build()
                    ).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")

                        val body = (response.body ?: throw Exception("Response body is null"))
                        val path = cacheFileFor(item.name)
                        FileOutputStream(path).use { output -> body.byteStream().copyTo(output) }
                        val uri = Uri.fromFile(path)
                        val type = body.contentType() ?: throw Exception("Response content type is null ")
                        // Parameters of the content type are dropped: text/plain; charset=utf-8
                        // gives text/plain.
                        val mimeType = "${type.type}/${type.subtype}"

                        // resultIntent is set before DONE because the DONE observer reads it at
                        // once.
                        withContext(Dispatchers.Main) {
                            resultIntent = Intent().setDataAndType(uri, mimeType)
                            loadState.value = LoadState.DONE
                        }
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)

                    withContext(Dispatchers.Main) { loadState.value = LoadState.ERROR }
                }
            }
        }

        /**
         * Resolves the name inside the external cache dir and rejects any name whose canonical
         * path leaves it, such as ../x.pdf, which resolves beside the cache dir. Appending the
         * separator also stops a sibling folder whose name merely starts with the cache dir's
         * name.
         */
        private fun cacheFileFor(name: String): File {
            val dir = application.externalCacheDir
            val file = File(dir, name)
            val basePath = (dir ?: File("")).canonicalPath
            if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                throw Exception("File name is outside the cache folder: $name")
            }
            return file
        }

        /**
         * Refetches even a cached folder. The cache entry is dropped, the list shows only the up
         * entry while loading, and a fresh request id marks which result may be applied.
         */
        fun openFolder(folder: ItemFolder) {
            folderCache -= folder.id
            items.value = prepareItems(listOf())
            val requestId = UUID.randomUUID().toString()
            pendingRequestId.value = requestId

            // Runs on the main dispatcher; fetchFolderItems switches to IO itself, so LiveData is
            // set here directly.
            viewModelScope.launch {
                val list = try {
                    fetchFolderItems(folder.id)
                } catch (e: Exception) {
                    null
                }

                // ignore results of a request that was superseded
                if (pendingRequestId.value == requestId) {
                    // On failure the progress bar is hidden and ERROR is raised. That state also
                    // blocks back navigation until retry sets IDLE.
                    if (list == null) {
                        pendingRequestId.value = null
                        loadState.value = LoadState.ERROR
                        return@launch
                    }
                    // Search results stay out of the cache, keeping it keyed only by real folder
                    // ids.
                    if (!searching) {
                        folderCache[folder.id] = list
                    }
                    items.value = prepareItems(list)
                    pendingRequestId.value = null
                }
            }
        }

        /**
         * Order matters: the old folder is pushed and its scroll position saved under that same
         * object before showFolder replaces currentFolder and persists the longer stack.
         */
        fun pushFolder(folder: ItemFolder, listView: RecyclerView) {
            folderStack.addLast(currentFolder.value)
            val scrollState = SparseArray<Parcelable>()
            listView.saveHierarchyState(scrollState)
            scrollStates[currentFolder.value] = scrollState
            showFolder(folder)
        }

        /**
         * Search is modelled as a pushed folder whose id is the query and whose name is empty, so
         * back navigation and the title reuse the folder path. searching must be set before
         * pushFolder so that showFolder skips persisting.
         */
        fun search(query: String, listView: RecyclerView) {
            searching = true
            searchQuery = query
            pushFolder(ItemFolder("", 0, query), listView)
        }

        /**
         * Goes one level back; used by back press, the up entry and leaving search. It returns
         * false, letting the back callback fall through, when the stack is empty or while a
         * download runs or an error is shown.
         */
        fun restoreScrollState(listView: RecyclerView): Boolean {
            if (loadState.value == LoadState.IDLE && !folderStack.isEmpty()) {
                showFolder(folderStack.removeLast())
                val scrollState = scrollStates.remove(currentFolder.value)
                if (scrollState != null) {
                    listView.restoreHierarchyState(scrollState)
                }
                return true
            } else {
                return false
            }
        }

        /**
         * A cached listing is shown at once. Otherwise a fetch starts and an interim list holding
         * only the up entry is returned.
         */
        private fun itemsFor(folder: ItemFolder?): List<Any?> {
            folder ?: return listOf()
            val cachedItems = folderCache[folder.id]
            return if (cachedItems != null) {
                prepareItems(cachedItems)
            } else {
                openFolder(folder)
                prepareItems(listOf())
            }
        }

        /**
         * Clearing pendingRequestId first discards any fetch still running for the previous
         * folder.
         */
        private fun showFolder(folder: ItemFolder?) {
            pendingRequestId.value = null
            currentFolder.value = folder
            if (!searching) {
                saveCurrentFolder(folder)
                saveFolderStack(folderStack)
            }
            items.value = itemsFor(folder)
        }
    }

    /**
     * Launches the picker with no input. parseResult produces a result whenever the returned
     * intent has both a data Uri and a type.
     */
    class PickerContract : ActivityResultContract<Void?, PickerContract.PickerResult?>() {

        class PickerResult(val uri: Uri, val mimeType: String)

        override fun createIntent(context: Context, input: Void?): Intent = Intent(context, BoxPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PickerResult? {
            return if (intent != null) {
                val uri = intent.data
                val type = intent.type

                if (uri != null && type != null) {
                    PickerResult(uri, type)
                } else {
                    null
                }
            } else {
                null
            }
        }

    }

    /**
     * Also used for the root (empty name, id "0") and for search pseudo-folders (empty name, id
     * holding the query). With no equals, instances compare by identity.
     */
    class ItemFolder(val name: String, val modifiedAt: Long, val id: String)

    class ItemFile(val name: String, val modifiedAt: Long, val fileType: FileType, val id: String) {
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
     * An inner class so that click handling can reach the activity's viewModel and listView, and
     * date formatting can use the activity as its context.
     */
    inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {
        private val magentaTint = ColorStateList.valueOf(Color.MAGENTA)
        private val cyanTint = ColorStateList.valueOf(Color.CYAN)
        private val violetTint = ColorStateList.valueOf(0xff7f00ff.toInt())
        private val redTint = ColorStateList.valueOf(0xffff0000.toInt())
        private val blueTint = ColorStateList.valueOf(0xff0000ff.toInt())
        private val greenTint = ColorStateList.valueOf(0xff00ff00.toInt())
        private val orangeTint = ColorStateList.valueOf(0xffff7f00.toInt())

        /**
         * Replaced as a whole by replaceItems; the grid span lookup in onCreate also reads it.
         */
        val items = mutableListOf<Any?>()
        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Stored on the holder so the click listener, set once in onCreateViewHolder, acts on
            // whatever item is bound now.
            holder.item = items[position]

            when (val item = holder.item) {
                null -> {
                    holder.iconView.setImageResource(R.drawable.ic_expand_less_black_24dp)
                    ImageViewCompat.setImageTintList(holder.iconView, holder.iconTint)
                    holder.titleView.setText(R.string.one_level_up)
                    holder.dateView.visibility = View.GONE
                    holder.badgeView.visibility = View.GONE
                }
                is ItemFolder -> {
                    holder.iconView.setImageResource(R.drawable.ic_folder_black_24dp)
                    ImageViewCompat.setImageTintList(holder.iconView, holder.iconTint)
                    holder.titleView.text = item.name

                    // Dates at 0 or below, as for the root folder or an unparsed date, are hidden.
                    holder.dateView.visibility = if (item.modifiedAt > 0) View.VISIBLE else View.GONE

                    holder.dateView.text = DateUtils.formatDateTime(
                        this@BoxPickerActivity,
                        item.modifiedAt,
                        0
                    )

                    holder.badgeView.visibility = View.GONE
                }
                is ItemFile -> {
                    // Icon and tint both follow fileType. UNKNOWN falls to the else branches and
                    // gets the spam icon with the layout's default tint.
                    holder.iconView.setImageResource(
                        when (item.fileType) {
                            ItemFile.FileType.IMAGE -> R.drawable.ic_image_black_24dp
                            ItemFile.FileType.TEXT_PLAIN -> R.drawable.ic_str
                            ItemFile.FileType.TEXT_HTML -> R.drawable.ic_programming
                            ItemFile.FileType.DOCUMENT_PDF -> R.drawable.ic_picture_as_pdf
                            ItemFile.FileType.DOCUMENT_TEXT -> R.drawable.ic_description_black_24dp
                            ItemFile.FileType.DOCUMENT_SHEET -> R.drawable.ic_grid_on
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> R.drawable.ic_slideshow
                            else -> R.drawable.ic_spam
                        }
                    )

                    ImageViewCompat.setImageTintList(
                        holder.iconView,
                        when (item.fileType) {
                            ItemFile.FileType.IMAGE -> magentaTint
                            ItemFile.FileType.TEXT_PLAIN -> cyanTint
                            ItemFile.FileType.TEXT_HTML -> violetTint
                            ItemFile.FileType.DOCUMENT_PDF -> redTint
                            ItemFile.FileType.DOCUMENT_TEXT -> blueTint
                            ItemFile.FileType.DOCUMENT_SHEET -> greenTint
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> orangeTint
                            else -> holder.iconTint
                        }
                    )
                    holder.titleView.text = item.name

                    holder.dateView.visibility = if (item.modifiedAt > 0) View.VISIBLE else View.GONE

                    holder.dateView.text = DateUtils.formatDateTime(
                        this@BoxPickerActivity,
                        item.modifiedAt,
                        0
                    )

                    // the badge marks files of an unsupported type
                    holder.badgeView.visibility = if (item.fileType == ItemFile.FileType.UNKNOWN) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val holder = ItemViewHolder(parent)
            holder.itemView.setOnClickListener { handleItemClick(holder, it) }
            // Giving the badge its own empty click listener makes it consume taps, so touching the
            // badge does not open the item.
            holder.badgeView.setOnClickListener { ignoreClick(it) }
            return holder
        }

        /**
         * The up entry goes back a level, a folder is pushed, and a file starts its download.
         */
        private fun handleItemClick(holder: ItemViewHolder, @Suppress("UNUSED_PARAMETER") view: View) {
            when (val item = holder.item) {
                null -> viewModel.restoreScrollState(listView)
                is ItemFolder -> viewModel.pushFolder(item, listView)
                is ItemFile -> viewModel.openFile(item)
            }
        }

        private fun ignoreClick(@Suppress("UNUSED_PARAMETER") view: View) {
        }

        inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.picker_item, parent, false
            )
        ) {
            var item: Any? = null
            val iconView: ImageView = itemView.findViewById(R.id.icon)
            val titleView: TextView = itemView.findViewById(R.id.title)
            val dateView: TextView = itemView.findViewById(R.id.modified)
            val badgeView: View = itemView.findViewById(R.id.action)
            /**
             * Default tint from the layout, captured when the holder is created; it is reapplied
             * to the up entry, folders and unknown files.
             */
            val iconTint = ImageViewCompat.getImageTintList(iconView)
        }
    }

    /**
     * Suggestion provider for recent search queries; each ACTION_SEARCH handled in onNewIntent
     * saves its query here.
     */
    class BoxSearchSuggestionsProvider : BaseSuggestionsProvider() {
        companion object {
            fun getAuthority(context: Context?): String {
                // A null context gives an empty authority.
                return context?.getString(R.string.box_search_suggestions_authority) ?: ""
            }

            fun saveRecentQuery(context: Context, query: String) {
                BaseSuggestionsProvider.saveQuery(context, getAuthority(context), query)
            }
        }

        override fun onCreate(): Boolean {
            setupSuggestions(getAuthority(context))
            return super.onCreate()
        }
    }

    /**
     * Mutable flag shared by the search listeners. It is false while code changes the query text
     * itself, and after a submit, so the listeners ignore those events; onSearchFocusChanged
     * raises it again.
     */
    private class SearchFlag(var value: Boolean)

    private class QueryTextListener(private val state: SearchFlag, private val view: SearchView) : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String?): Boolean {
            // Trace: a submit lowers the flag, and clearFocus fires the focus listener, which sees
            // false, skips restoring the query and raises the flag again. An empty query skips
            // clearFocus and leaves the flag low until the next focus change.
            val searchView = view.takeIf { state.value } ?: return false
            state.value = false

            if (query?.isNotEmpty() == true) {
                searchView.clearFocus()
                // The search is routed back to this activity as a new intent, which onNewIntent
                // handles.
                val searchIntent = Intent(Intent.ACTION_SEARCH).apply {
                    component = ComponentName(searchView.context, BoxPickerActivity::class.java)
                    putExtra(SearchManager.QUERY, query)
                }

                searchView.context.startActivity(searchIntent)
            }

            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Only a null text with the flag raised is handled. The view model's query is written
            // back with the flag lowered, so this listener does not react to its own change.
            if (state.value && newText == null) {
                state.value = false
                view.setQuery((view.context as? BoxPickerActivity)?.viewModel?.searchQuery, false)
                state.value = true
                return true
            }

            return false
        }

    }

    private class SuggestionClickListener(private val view: SearchView, private val state: SearchFlag) : SearchView.OnSuggestionListener {

        /**
         * Shows the highlighted suggestion as the query text with the flag lowered, and returns
         * false so the default selection handling still runs.
         */
        override fun onSuggestionSelect(position: Int): Boolean {
            state.value = false
            view.setQuery(queryAt(position), false)
            state.value = true
            return false
        }

        /**
         * Mirrors onQueryTextSubmit for a tapped suggestion, taking the query from the
         * suggestion's query column.
         */
        override fun onSuggestionClick(position: Int): Boolean {
            val searchView = view.takeIf { state.value } ?: return false
            state.value = false
            val query = queryAt(position)
            if (query?.isNotEmpty() == true) {
                searchView.clearFocus()

                val searchIntent = Intent(Intent.ACTION_SEARCH).apply {
                    component = ComponentName(searchView.context, BoxPickerActivity::class.java)
                    putExtra(SearchManager.QUERY, query)
                }

                searchView.context.startActivity(searchIntent)
            }
            return true
        }

        /**
         * Returns null when the adapter item is not a cursor or the cursor lacks
         * SUGGEST_COLUMN_QUERY.
         */
        private fun queryAt(position: Int): String? {
            val cursor = view.suggestionsAdapter.getItem(position) as? Cursor ?: return null
            val index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)
            return if (index >= 0) cursor.getString(index) else null
        }
    }

    /**
     * Adapts a lambda to Observer for the LiveData subscriptions below.
     */
    private class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {

        override fun onChanged(value: T) {
            function(value)
        }

    }

    /**
     * Views are looked up lazily, so the first access must come after setContentView in onCreate.
     */
    private val refreshView by lazy { findRefreshView(this) }

    private val listView by lazy { findListView(this) }

    private val loginButton by lazy { findLoginButton(this) }

    private val progressView by lazy { findProgressView(this) }

    private val progressLinearView by lazy { findProgressLinearView(this) }

    /**
     * Its first access also installs an empty click listener on the full-size overlay, which makes
     * that overlay consume taps.
     */
    private val progressFullSizeView by lazy { findProgressFullSizeView(this) }

    /**
     * Overlay shown while the search field has focus; its empty click listener makes it consume
     * taps meant for the content beneath.
     */
    private val contentLocker by lazy { findContentLocker(this) }

    private val adapter = ItemAdapter()

    /**
     * Obtained through ViewModelProvider, so the same instance survives configuration changes.
     */
    private val viewModel by lazy { createViewModel(this) }

    private var searchMenuItem: MenuItem? = null

    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)
        BaseActivity.applyAppBarInsets(findViewById<View>(R.id.loader))
        loginButton.setOnClickListener { onLoginClicked(this, it) }
        refreshView.setOnRefreshListener { onRefresh(refreshView, this) }
        val recyclerView = listView
        BaseActivity.applyContentInsets(recyclerView)

        val spanCount = recyclerView.resources.getInteger(R.integer.text_preferences_list_span_count)
        val layoutManager = GridLayoutManager(this, spanCount)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The up entry spans a whole row; every other item takes one cell.
            override fun getSpanSize(position: Int) = if (adapter.items[position] == null) layoutManager.spanCount else 1
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first walks up the folder stack; the default back runs only when
                    // nothing can be popped.
                    if (!viewModel.restoreScrollState(listView)) {
                        performDefaultBack(this)
                    }
                }
            }
        )

        // On recreation, an active search is dropped and the folder before it is shown again.
        if (savedInstanceState != null) {
            viewModel.resetSearch(listView)
        }

        // Observers are attached last, once the views and adapter exist; LiveData delivers the
        // current values when the activity starts.
        viewModel.authState.observe(this, FunctionObserver { authState -> updateSignInViews(this, authState) })
        viewModel.currentFolder.observe(this, FunctionObserver { folder -> updateTitle(this, folder) })
        viewModel.items.observe(this, FunctionObserver { items -> replaceItems(this, items) })
        viewModel.pendingRequestId.observe(this, FunctionObserver { requestId -> updateLoadingVisibility(this, requestId) })
        viewModel.loadState.observe(this, FunctionObserver { loadState -> onLoadStateChanged(this, loadState) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.browser, menu)

        val searchItem = menu.findItem(R.id.action_search)
        if (searchItem != null) {
            searchMenuItem = searchItem
            val searchView = searchItem.actionView as SearchView
            searchView.run {
                // One flag, starting raised, shared by the three listeners set below.
                val state = SearchFlag(true)
                isQueryRefinementEnabled = true
                val manager = ContextCompat.getSystemService(this@BoxPickerActivity, SearchManager::class.java)
                val searchableInfo = manager?.getSearchableInfo(this@BoxPickerActivity.componentName)
                setSearchableInfo(searchableInfo)
                setOnSuggestionListener(SuggestionClickListener(searchView, state))
                setOnQueryTextListener(QueryTextListener(state, searchView))
                setOnQueryTextFocusChangeListener { focusView, hasFocus -> onSearchFocusChanged(this@BoxPickerActivity, state, searchItem, searchView, focusView, hasFocus) }
            }
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing the search view ends the search and returns to the folder before it.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.resetSearch(listView)
                    return true
                }
            })
        }

        // Checks the menu entry for the stored sort key; an unknown key maps to -1, for which
        // findItem finds nothing.
        val currId = when (viewModel.sortOrder) {
            SORT_BY_TITLE_ASC -> R.id.action_sort_title_asc
            SORT_BY_TITLE_DESC -> R.id.action_sort_title_desc
            SORT_BY_MODIFY_NEWER_FIRST -> R.id.action_sort_modify_newer_first
            SORT_BY_MODIFY_OLDER_FIRST -> R.id.action_sort_modify_older_first
            else -> -1
        }
        menu.findItem(currId)?.isChecked = true
        // Every menu item is shown only while signed in.
        viewModel.authState.observe(this, FunctionObserver { state -> updateMenuVisibility(menu, state) })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sign_out -> {
                // Sign-out happens only after the dialog's positive button is pressed.
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_sign_out_title)
                    .setMessage(R.string.dialog_sign_out_message)
                    .setPositiveButton(R.string.i_see) { _, _ -> onSignOutConfirmed(this) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                return true
            }
            R.id.action_sort_modify_older_first -> {
                // Each sort choice persists its key, re-sorts the shown list and checks its own
                // menu entry.
                viewModel.setSortOrder(SORT_BY_MODIFY_OLDER_FIRST)
                item.isChecked = true
                return true
            }
            R.id.action_sort_modify_newer_first -> {
                viewModel.setSortOrder(SORT_BY_MODIFY_NEWER_FIRST)
                item.isChecked = true
                return true
            }
            R.id.action_sort_title_desc -> {
                viewModel.setSortOrder(SORT_BY_TITLE_DESC)
                item.isChecked = true
                return true
            }
            R.id.action_sort_title_asc -> {
                viewModel.setSortOrder(SORT_BY_TITLE_ASC)
                item.isChecked = true
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // This receives the OAuth redirect. A code is exchanged only when one is present and the
        // state matches the one stored when sign-in started.
        if (intent?.action == Intent.ACTION_VIEW && intent?.data?.scheme == getString(R.string.def_app_box_redirect_scheme)) {
            val code = intent?.data?.getQueryParameter("code")
            val state = intent?.data?.getQueryParameter("state")
            val cloudPrefs = application.getCloudPreferences()
            val expectedState = cloudPrefs.getString("box_oauth_state", null)

            // The stored state is removed before the exchange, so the same redirect cannot start a
            // second exchange.
            if (code != null && state != null && state == expectedState) {
                cloudPrefs.edit().remove("box_oauth_state").apply()
                viewModel.exchangeCode(code)
            }
        }

        // A missing query becomes an empty string. Any earlier search is left first, so searches
        // replace each other instead of stacking.
        if (intent?.action == Intent.ACTION_SEARCH) {
            val query = intent?.getStringExtra(SearchManager.QUERY) ?: ""
            BoxSearchSuggestionsProvider.saveRecentQuery(application, query)
            viewModel.resetSearch(listView)
            viewModel.search(query, listView)
        }
    }

    private fun findRefreshView(activity: BoxPickerActivity) = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)

    private fun findListView(activity: BoxPickerActivity) = activity.findViewById<RecyclerView>(R.id.list_view)

    private fun findLoginButton(activity: BoxPickerActivity) = activity.findViewById<View>(R.id.connect_box)

    private fun findProgressView(activity: BoxPickerActivity) = activity.findViewById<View>(R.id.progress)

    private fun findProgressLinearView(activity: BoxPickerActivity) = activity.findViewById<View>(R.id.progress_linear)

    /**
     * Returns the progress view, and as a side effect wires the overlay's empty click listener.
     */
    private fun findProgressFullSizeView(activity: BoxPickerActivity) : View {
        activity.findViewById<View>(R.id.progress_full_size_overlay).setOnClickListener { onProgressOverlayClicked(it) }
        return activity.findViewById<View>(R.id.progress_full_size)
    }

    private fun findContentLocker(activity: BoxPickerActivity) : View {
        val view = activity.findViewById<View>(R.id.locker)
        view.setOnClickListener { onOverlayClicked(it) }
        return view
    }

    private fun onProgressOverlayClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    }

    private fun onOverlayClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    }

    private fun createViewModel(activity: BoxPickerActivity) = ViewModelProvider(activity).get(BoxPickerViewModel::class.java)

    private fun onLoginClicked(activity: BoxPickerActivity, @Suppress("UNUSED_PARAMETER") view: View) = activity.viewModel.startLogin(activity)

    /**
     * The swipe spinner stops at once, and the linear bar driven by pendingRequestId shows the
     * reload instead. A refresh while a fetch is pending, or with no folder, does nothing.
     */
    private fun onRefresh(refreshView: SwipeRefreshLayout, activity: BoxPickerActivity) {
        refreshView.isRefreshing = false
        if (activity.viewModel.pendingRequestId.value == null) {
            val folder = activity.viewModel.currentFolder.value
            if (folder != null) {
                activity.viewModel.openFolder(folder)
            }
        }
    }

    private fun updateLoadingVisibility(activity: BoxPickerActivity, requestId: String?) {
        activity.progressLinearView.visibility = if (requestId != null) View.VISIBLE else View.GONE
    }

    private fun updateMenuVisibility(menu: Menu, state: AuthState) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item?.isVisible = state == AuthState.SIGNED_IN
        }
    }

    /**
     * The error snackbar is created once per error state, guarded by the snackbar field, and
     * dismissed when the state moves to anything else.
     */
    private fun onLoadStateChanged(activity: BoxPickerActivity, loadState: LoadState) {
        activity.progressFullSizeView.visibility = if (loadState == LoadState.PROCESSING) View.VISIBLE else View.GONE

        if (loadState == LoadState.ERROR && activity.snackbar == null) {
            activity.snackbar = Snackbar.make(activity.progressFullSizeView, R.string.dialog_item_open_error_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry) { retryLoad(activity, it) }
                .also { it.show() }
        }

        if (loadState != LoadState.ERROR) {
            activity.snackbar?.run {
                dismiss()
                activity.snackbar = null
            }
        }

        // Finishing requires resultIntent, which openFile sets just before DONE.
        if (loadState == LoadState.DONE && activity.viewModel.resultIntent != null) {
            activity.setResult(Activity.RESULT_OK, activity.viewModel.resultIntent)
            activity.finish()
        }
    }

    /**
     * Retry only resets the state to IDLE. That dismisses the snackbar and re-enables back
     * navigation, but it does not repeat the download or the listing.
     */
    private fun retryLoad(activity: BoxPickerActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        activity.viewModel.loadState.value = LoadState.IDLE
    }

    /**
     * The content locker covers the list while the field has focus. With the flag raised, a focus
     * change collapses the search when none is active, or puts the active query text back. In
     * every case the flag is then raised.
     */
    private fun onSearchFocusChanged(activity: BoxPickerActivity, state: SearchFlag, searchItem: MenuItem, searchView: SearchView, @Suppress("UNUSED_PARAMETER") view: View, hasFocus: Boolean) {
        activity.contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE

        if (state.value) {
            if (activity.viewModel.searchQuery == null) {
                searchItem.collapseActionView()
            } else {
                searchView.setQuery(activity.viewModel.searchQuery, false)
            }
        }

        state.value = true
    }

    /**
     * Collapsing first triggers resetSearch through the collapse listener, before signOut empties
     * the stack.
     */
    private fun onSignOutConfirmed(activity: BoxPickerActivity) {
        activity.searchMenuItem?.collapseActionView()
        activity.viewModel.signOut()
    }

    /**
     * Exactly one of the list, the connect button and the spinner is visible for each state.
     */
    private fun updateSignInViews(activity: BoxPickerActivity, authState: AuthState) {
        activity.refreshView.visibility = if (authState == AuthState.SIGNED_IN) View.VISIBLE else View.GONE
        activity.loginButton.visibility = if (authState == AuthState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
        activity.progressView.visibility = if (authState == AuthState.IN_PROCESSING) View.VISIBLE else View.GONE
    }

    /**
     * Empty names, as for the root and search pseudo-folders, fall back to the picker title.
     * Refresh is enabled only when there is a folder.
     */
    private fun updateTitle(activity: BoxPickerActivity, folder: ItemFolder?) {
        activity.title = if (folder != null) {
            if (folder.name.isNotEmpty()) {
                folder.name
            } else {
                activity.getString(R.string.picker_title)
            }
        } else {
            activity.getString(R.string.picker_title)
        }
        activity.refreshView.isEnabled = folder != null
    }

    /**
     * Copies the list into the adapter and redraws every row.
     */
    private fun replaceItems(activity: BoxPickerActivity, items: List<Any?>) {
        activity.adapter.items.clear()
        activity.adapter.items.addAll(items)
        activity.adapter.notifyDataSetChanged()
    }

    /**
     * Values stored under box_picker_sort_by and matched in sortItems and the options menu.
     */
    companion object {
        const val SORT_BY_TITLE_ASC = "title_asc"
        const val SORT_BY_TITLE_DESC = "title_desc"
        const val SORT_BY_MODIFY_OLDER_FIRST = "modify_older_first"
        const val SORT_BY_MODIFY_NEWER_FIRST = "modify_newer_first"
    }

}
