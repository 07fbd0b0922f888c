package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import app.util2.WebViewKt.enableSlowDraw
import com.hammermill.premium.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

class WebSitePickerActivity : BaseActivity() {

    private val viewModel: PickerViewModel by lazy {
        ViewModelProvider(this)[PickerViewModel::class.java]
    }
    private var pendingCallback: GeolocationPermissions.Callback? = null
    private var pendingOrigin: String? = null
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onLocationPermissionResult(granted)
    }

    private val queryTextInput by lazy { findViewById<TextInputLayout>(R.id.query_text_input) }
    private val listDivider by lazy { findViewById<View>(R.id.list_divider) }
    private val list by lazy { findViewById<RecyclerView>(R.id.list) }
    private val listEmpty by lazy { findViewById<View>(R.id.list_empty) }
    private val webViewContainer by lazy { findViewById<ViewGroup>(R.id.web_view_container) }
    private val toolbarAddress by lazy { findViewById<TextView>(R.id.toolbar_address) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    /**
     * The first access installs a click-consuming listener on the overlay, so that taps during
     * saving do not reach the views behind it.
     */
    private val progressResult by lazy {
        findViewById<View>(R.id.progress_result_overlay).setOnClickListener {
            // consume clicks so they don't reach the views behind
        }
        findViewById<View>(R.id.progress_result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableSlowDraw()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_site_picker)
        setSupportActionBar(findViewById(R.id.toolbar))
        BaseActivity.applyAppBarInsets(findViewById(R.id.root))

        queryTextInput.setEndIconOnClickListener {
            submitQuery()
        }
        queryTextInput.editText!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitQuery()
                true
            } else {
                false
            }
        }

        BaseActivity.applyContentInsets(list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<SuggestionHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder {
                return SuggestionHolder(parent)
            }

            override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
                // An empty string is bound if the list is not loaded yet, though getItemCount is
                // then 0.
                holder.bindText(viewModel.suggestionsLive.value?.get(position) ?: "")
            }

            override fun getItemCount(): Int = viewModel.suggestionsLive.value?.size ?: 0
        }

        viewModel.attachWebView(webViewContainer)

        toolbarAddress.setOnClickListener {
            // The page stays loaded in the WebView while its address is edited, so back can return
            // to it.
            queryTextInput.editText?.setText(toolbarAddress.text)
            viewModel.webVisible.value = false
        }

        viewModel.webVisible.observe(this) { state ->
            applyLoadingState(state)
        }

        viewModel.suggestionsLive.observe(this) { suggestions ->
            updateSuggestionsVisibility(suggestions)
        }
        viewModel.progressLive.observe(this) { progress ->
            updateProgress(progress)
        }
        viewModel.addressLive.observe(this) { url ->
            setAddressText(url)
        }
        viewModel.loadStateLive.observe(this) { state ->
            onLoadStateChanged(state)
        }
        viewModel.sslErrorLive.observe(this) { handler ->
            onSslError(handler)
        }
        viewModel.geolocationLive.observe(this) { request ->
            onGeolocationPrompt(request)
        }

        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!viewModel.handleBack()) {
                        performDefaultBack(this)
                    }
                }
            }
        )
    }

    private fun applyLoadingState(state: Boolean) {
        val loading = state
        webViewContainer.visibility = if (loading) View.VISIBLE else View.GONE
        toolbarAddress.visibility = if (loading) View.VISIBLE else View.GONE
        // The progress bar shows only while a page is visible and the load has not yet reached
        // 100.
        progressBar.visibility = if (loading && (viewModel.progressLive.value == null || viewModel.progressLive.value != 100)) View.VISIBLE else View.GONE
        queryTextInput.visibility = if (loading) View.GONE else View.VISIBLE
        listDivider.visibility = if (loading) View.GONE else View.VISIBLE
        list.visibility = if (!loading && viewModel.suggestionsLive.value?.isNotEmpty() == true) View.VISIBLE else View.GONE
        listEmpty.visibility = if (!loading && viewModel.suggestionsLive.value?.isEmpty() == true) View.VISIBLE else View.GONE
        // menu item visibility is handled in onCreateOptionsMenu
    }

    private fun updateSuggestionsVisibility(suggestions: List<String>) {
        list.adapter?.notifyDataSetChanged()
        val loading = viewModel.webVisible.value == true
        list.visibility = if (!loading && suggestions.isNotEmpty()) View.VISIBLE else View.GONE
        listEmpty.visibility = if (!loading && suggestions.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateProgress(progress: Int?) {
        progressBar.progress = progress!!
        progressBar.visibility = if (viewModel.webVisible.value == true && progress != 100) View.VISIBLE else View.GONE
    }

    private fun setAddressText(url: String?) {
        toolbarAddress.text = url
    }

    private fun onLoadStateChanged(state: PickerViewModel.LoadState) {
        progressResult.visibility = if (state == PickerViewModel.LoadState.PROCESSING) View.VISIBLE else View.GONE
        // A COMPLETE state with no result intent means the save failed. The overlay is hidden, and
        // the picker does not finish.
        if (state == PickerViewModel.LoadState.COMPLETE && viewModel.resultIntent != null) {
            setResult(RESULT_OK, viewModel.resultIntent)
            finish()
        }
    }

    private fun onSslError(handler: SslErrorHandler?) {
        if (handler != null) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.ssl_error_title)
                .setMessage(R.string.ssl_error_message)
                .setPositiveButton(R.string.proceed
                ) { _, _ -> handler.proceed() }
                .setNegativeButton(R.string.cancel
                ) { _, _ -> handler.cancel() }
                .setCancelable(false)
                .show()
        }
        // LiveData redelivers its last value to new observers. Clearing it stops the dialog from
        // showing again after recreation.
        viewModel.sslErrorLive.value = null
    }

    private fun onGeolocationPrompt(args: Pair<String?, GeolocationPermissions.Callback?>?) {
        if (args != null) {
            val origin = args.first
            val callback = args.second
            val locationPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (locationPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                // The WebView callback is held until the permission result arrives. It is then
                // answered once with retain set to false.
                pendingCallback = callback
                pendingOrigin = origin
                permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            } else {
                callback?.invoke(origin, true, false)
            }
        }
        // This is cleared for the same reason as the SSL handler, so that a new observer does not
        // prompt twice.
        viewModel.geolocationLive.value = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.web_site_picker, menu)
        val saveItem = menu.findItem(R.id.menu_save)
        if (saveItem != null) {
            // These observers are added each time the menu is created. Save is offered only when a
            // page is visible and fully loaded, that is, when progress is 100.
            viewModel.webVisible.observe(this) { state ->
                updateMenuItemForLoading(saveItem, state)
            }
            viewModel.progressLive.observe(this) { progress ->
                updateMenuItemForProgress(saveItem, progress)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun updateMenuItemForLoading(item: MenuItem, state: Boolean) {
        val loading = state
        item.isVisible = loading && (viewModel.progressLive.value != null) && viewModel.progressLive.value == 100
    }

    private fun updateMenuItemForProgress(item: MenuItem, progress: Int?) {
        val visible = viewModel.webVisible.value == true && (progress != null) && progress == 100
        item.isVisible = visible
    }

    override fun onDestroy() {
        // The WebView must leave this container before the activity goes away. Otherwise it still
        // has a parent when the next activity calls addView, and addView throws.
        viewModel.detachWebView(webViewContainer)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_save -> {
                viewModel.saveArchive()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun submitQuery() {
        // Blank or whitespace-only input is ignored.
        val query = queryTextInput.editText!!.text.toString().let { if (it.isBlank()) null else it }
        if (query != null) {
            // The editor listener handles only IME_ACTION_GO, so sending DONE here does not call
            // submitQuery again.
            queryTextInput.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
            viewModel.navigateTo(query)
        }
    }

    private fun onLocationPermissionResult(granted: Boolean) {
        // The pending origin and callback are cleared after use, so a later result cannot answer
        // an old request.
        pendingCallback?.invoke(pendingOrigin, granted, false)
        pendingCallback = null
        pendingOrigin = null
    }

    private inner class SuggestionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        layoutInflater.inflate(R.layout.item_web_site_suggestion, parent, false)
    ) {

        private val titleView: TextView = itemView.findViewById(R.id.text)
        private var boundText: String? = null

        init {
            // Tapping a row fills the input and submits it, while the edit icon only fills the
            // input.
            itemView.setOnClickListener {
                queryTextInput.editText?.setText(boundText)
                submitQuery()
            }
            itemView.findViewById<View>(R.id.edit).setOnClickListener {
                queryTextInput.editText?.setText(boundText)
            }
        }

        fun bindText(data: String) {
            boundText = data
            titleView.text = data
        }
    }

    class PickerViewModel(application: Application) : AndroidViewModel(application) {

        enum class LoadState { IDLE, PROCESSING, COMPLETE }

        private val homeUrl = "about:blank"

        /**
         * The WebView lives in the ViewModel and is built from the application context, so the
         * loaded page and its history survive activity recreation. Each new activity re-attaches
         * it with attachWebView.
         */
        private val webView: WebView = WebView(application).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            settings.setSupportZoom(false)
            settings.javaScriptEnabled = true

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Reaching the blank home page means back has gone past the first real page.
                    // Clearing history here lets the next back leave the web screen instead of
                    // returning to that page.
                    if (url == null || url == homeUrl) {
                        clearHistory()
                        webVisible.value = false
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // The address is null for the home page, so the toolbar never shows the blank
                    // page URL.
                    addressLive.value = if (url == homeUrl) null else url
                }

                override fun onReceivedHttpAuthRequest(
                    view: WebView?,
                    handler: HttpAuthHandler?,
                    host: String?,
                    realm: String?
                ) {
                    // Only credentials already stored for this host and realm are used, and no
                    // prompt is shown. The array holds the username at index 0 and the password at
                    // index 1.
                    if (handler != null && handler.useHttpAuthUsernamePassword()) {
                        // From API 26 on, stored credentials are read from WebViewDatabase; older
                        // versions use the deprecated WebView method.
                        val credentials = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WebViewDatabase.getInstance(context).getHttpAuthUsernamePassword(host, realm)
                        } else {
                            @Suppress("DEPRECATION")
                            getHttpAuthUsernamePassword(host, realm)
                        }
                        if (credentials != null && credentials.size == 2) {
                            handler.proceed(credentials[0], credentials[1])
                        } else {
                            handler.cancel()
                        }
                    } else {
                        handler?.cancel()
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    sslErrorLive.value = handler
                }

            }
            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    geolocationLive.value = Pair(origin, callback)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progressLive.value = newProgress
                }
            }
        }

        val sslErrorLive = MutableLiveData<SslErrorHandler?>()
        val geolocationLive = MutableLiveData<Pair<String?, GeolocationPermissions.Callback?>?>()
        val webVisible = MutableLiveData(false)
        val progressLive = MutableLiveData<Int?>(0)
        val addressLive = MutableLiveData<String?>("")
        /**
         * Suggestions stay null until the first load finishes, so neither the list nor its empty
         * view is shown before then.
         */
        val suggestionsLive = MutableLiveData<List<String>>().also {
            viewModelScope.launch {
                it.value = WebSiteQuerySuggestionsProvider.loadSuggestions(getApplication())
            }
        }
        val loadStateLive = MutableLiveData(LoadState.IDLE)
        var resultIntent: Intent? = null
            private set

        fun attachWebView(container: ViewGroup) {
            container.addView(webView)
        }

        fun detachWebView(container: ViewGroup) {
            // This must run before the next attachWebView, because a view can have only one
            // parent.
            container.removeView(webView)
        }

        fun handleBack(): Boolean {
            // While saving, and after a save whose result was null, back is not taken here, so the
            // default back action runs.
            if (loadStateLive.value != LoadState.IDLE) {
                return false
            }

            return when {
                webVisible.value == true -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // There is no history left, so this loads the home page. onPageFinished
                        // then hides the web view.
                        webView.loadUrl(homeUrl)
                    }
                    true
                }

                // The web view is hidden but still holds a real page, for example after the
                // address was tapped to edit it. Back shows that page again instead of closing.
                webView.url != null && webView.url != homeUrl -> {
                    webVisible.value = true
                    true
                }

                else -> false
            }
        }

        fun saveArchive() {
            loadStateLive.value = LoadState.PROCESSING

            // The file name is unique per save, for example "web_1234567890123.mht" in the
            // external cache directory.
            val targetFile = File(getApplication<Application>().externalCacheDir, "web_" + System.currentTimeMillis() + ".mht")
            webView.saveWebArchive(targetFile.absolutePath, false) {
                // The callback's argument is null when the archive was not written. The state
                // still becomes COMPLETE, but without a result intent the activity stays open.
                if (it != null) {
                    resultIntent = Intent().setData(Uri.fromFile(targetFile)).putExtra("url", webView.url)
                }
                loadStateLive.value = LoadState.COMPLETE
            }
        }

        fun navigateTo(query: String) {
            webView.loadUrl(if (query.contains(":")) query else "https://$query")
            webVisible.value = true
            // The query is stored first, and the list is then reloaded, so the newest entry
            // appears at the top under the "date DESC" order.
            WebSiteQuerySuggestionsProvider.Companion.saveSuggestion(getApplication(), query)
            viewModelScope.launch {
                suggestionsLive.value = WebSiteQuerySuggestionsProvider.loadSuggestions(getApplication())
            }
        }
    }

    class WebSiteQuerySuggestionsProvider : BaseSuggestionsProvider() {
        companion object {

            fun getAuthority(context: Context?): String? {
                return context?.getString(R.string.web_site_suggestions_authority)
            }

            /**
             * The query runs on the IO dispatcher. A null cursor gives an empty list, and rows
             * come newest first.
             */
            suspend fun loadSuggestions(context: Context): List<String> = withContext(Dispatchers.IO) {
                val suggestions = mutableListOf<String>()
                context.contentResolver.query(
                    "content://${getAuthority(context)}/suggestions".toUri(),
                    arrayOf("query1"),
                    null,
                    null,
                    "date DESC"
                )?.use { cursor ->
                    val userQuery = cursor.getColumnIndex("query1")
                    while (cursor.moveToNext()) {
                        suggestions.add(cursor.getString(userQuery))
                    }
                }
                suggestions
            }

            fun saveSuggestion(context: Context, suggestion: String) {
                BaseSuggestionsProvider.saveQuery(context, getAuthority(context)!!, suggestion)
            }
        }

        override fun onCreate(): Boolean {
            // The provider's authority comes from a string resource, so it has to match the
            // authority used for queries and saves.
            setupSuggestions(getAuthority(context)!!)
            return super.onCreate()
        }
    }

    class WebSitePickerContract : ActivityResultContract<Void?, WebSitePickerContract.WebSitePickerResult?>() {

        override fun createIntent(
            context: Context,
            input: Void?
        ): Intent {
            return Intent(context, WebSitePickerActivity::class.java)
        }

        /**
         * The result code is not checked. A result is returned only when both the file URI and the
         * "url" extra are present, and otherwise it is null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): WebSitePickerResult? {
            val uri = intent?.data
            val url = intent?.getStringExtra("url")
            return if (uri != null && url != null) {
                WebSitePickerResult(uri, url)
            } else null
        }

        class WebSitePickerResult(val uri: Uri, val url: String)
    }
}
