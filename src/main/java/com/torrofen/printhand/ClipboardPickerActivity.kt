/*
 * Lists every item on the system clipboard's primary clip in a grid, and tapping one returns that
 * item's URI and MIME type as the activity result. ClipboardViewModel reads the clipboard in
 * refresh() and publishes a ViewState and the item list through two LiveData fields. The activity
 * observes both: the state switches between the progress, empty and list views, and the list is
 * copied into the adapter's backing list. A read starts when the window gains focus while the
 * state is still INIT, or when the retry button is pressed. ClipboardContract launches the
 * activity and turns its result intent into a ClipboardResult.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import app.analytics.AnalyticsLogger
import com.hammermill.premium.R
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.get
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardPickerActivity : BaseActivity() {

    /**
     * INIT lasts until the first refresh and FETCHING lasts while one runs. VIEW_EMPTY or
     * VIEW_DATA is then chosen by whether any entry was collected.
     */
    enum class ViewState { INIT, FETCHING, VIEW_EMPTY, VIEW_DATA }

    /**
     * The thumbnail edge in pixels for 32dp, truncated by toInt(). For example, density 2.625
     * gives 84 and density 1.5 gives 48.
     */
    private val thumbSize by lazy { computeThumbSizePx() }

    /**
     * Each view is looked up once and the result is kept, so the first read must come after
     * setContentView in onCreate.
     */
    private val progressView: View by lazy { findProgressView() }
    private val emptyView: ViewGroup by lazy { findEmptyView() }
    private val listView: RecyclerView by lazy { findListView() }

    /**
     * The adapter's backing list, which applyItems replaces wholesale. Both binding and pickItem
     * index into it by adapter position.
     */
    private val items = mutableListOf<ClipboardItem>()

    /**
     * The ViewModel comes from ViewModelProvider, so its state and items outlive configuration
     * changes. After a rotation the state is no longer INIT, so no new read is triggered.
     */
    private val viewModel by lazy { createViewModel() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_clipboard_picker)

        setToolbar(findToolbar()).apply {
            BaseActivity.applyContentInsets(findFooterView())
        }

        emptyView.apply {
            BaseActivity.applyContentInsets(this)

            // Retry calls refresh() whatever the current state is.
            findViewById<View>(R.id.refresh_button).setOnClickListener { onRetryClicked(it) }
        }

        listView.apply {
            BaseActivity.applyContentInsets(this)

            // The column count comes from a resource, so it can differ per device configuration.
            layoutManager = GridLayoutManager(this@ClipboardPickerActivity, resources.getInteger(R.integer.grid_column_count))
            adapter = object : RecyclerView.Adapter<ItemHolder>() {
                // The tints are built once per adapter, not on every bind.
                private val cyanTint = ColorStateList.valueOf(Color.CYAN)
                private val violetTint = ColorStateList.valueOf(0xFF7F00FF.toInt())
                private val redTint = ColorStateList.valueOf(Color.RED)
                private val blueTint = ColorStateList.valueOf(Color.BLUE)
                private val greenTint = ColorStateList.valueOf(Color.GREEN)
                private val orangeTint = ColorStateList.valueOf(0xFFFF7F00.toInt())
                private val grayTint = ColorStateList.valueOf(0x99000000.toInt())

                override fun getItemCount() = items.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
                    return ItemHolder(parent)
                }

                override fun onBindViewHolder(holder: ItemHolder, position: Int) {
                    val item = items[position]

                    holder.titleView.text = item.text

                    // Holders are recycled, so an image bind must clear any tint a previous file
                    // icon left behind and hide the action view.
                    if (PrintCapabilities.mimeHelper.isImageMime(item.mimeType)) {
                        holder.imageView.load(item.uri) {
                            crossfade(true)
                            error(R.drawable.ic_image_error)
                            placeholder(R.drawable.ic_image_placeholder)
                            size(thumbSize)
                        }
                        ImageViewCompat.setImageTintList(holder.imageView, null)
                        holder.actionView.isVisible = false
                    } else {
                        // The first, second and third values are the icon, its tint and whether
                        // the action view shows. The checks run in order and the first match wins.
                        // Only the fallback for unrecognised types shows the action view.
                        val resources: Triple<Int, ColorStateList, Boolean> =
                            if (PrintCapabilities.mimeHelper.isPlainTextMime(item.mimeType)) Triple(R.drawable.ic_file_text, cyanTint, false)
                            else if (PrintCapabilities.mimeHelper.isHtmlMime(item.mimeType)) Triple(R.drawable.ic_file_html, violetTint, false)
                            else if (PrintCapabilities.mimeHelper.isPdfMime(item.mimeType)) Triple(R.drawable.ic_file_pdf, redTint, false)
                            else if (PrintCapabilities.mimeHelper.isWordMime(item.mimeType)) Triple(R.drawable.ic_file_doc, blueTint, false)
                            else if (PrintCapabilities.mimeHelper.isExcelMime(item.mimeType)) Triple(R.drawable.ic_file_xls, greenTint, false)
                            else if (PrintCapabilities.mimeHelper.isPowerPointMime(item.mimeType)) Triple(R.drawable.ic_file_ppt, orangeTint, false)
                            else Triple(R.drawable.ic_file_unknown, grayTint, true)

                        holder.imageView.setImageResource(resources.first)
                        // Clears any color filter so only the tint list set next colors the icon.
                        holder.imageView.clearColorFilter()
                        ImageViewCompat.setImageTintList(holder.imageView, resources.second)
                        holder.actionView.isVisible = resources.third
                    }
                }
            }
        }

        // LiveData delivers its current value once the activity starts, so the initial INIT hides
        // all three views.
        viewModel.stateLiveData.observe(this) {
            updateVisibility(it)
        }
        viewModel.itemsLiveData.observe(this) { applyItems(it) }

    }

    /**
     * Android 10 and later let only the app with input focus read the clipboard, so fetching waits
     * for focus. The INIT check stops a new read each time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus && viewModel.stateLiveData.value == ViewState.INIT) {
            viewModel.refresh()
        }
    }

    private fun findToolbar() = findViewById<Toolbar>(R.id.toolbar)

    private fun findFooterView() = findViewById<View>(R.id.footer)

    private fun findEmptyView() = findViewById<ViewGroup>(R.id.empty_view)

    private fun findListView() = findViewById<RecyclerView>(R.id.list)

    private fun findProgressView() = findViewById<View>(R.id.progress)

    private fun computeThumbSizePx() = (32 * resources.displayMetrics.density).toInt()

    private fun createViewModel() = ViewModelProvider(this).get<ClipboardViewModel>()

    private fun onRetryClicked(ignore: View) {
        viewModel.refresh()
    }

    /**
     * FETCHING, VIEW_EMPTY and VIEW_DATA each show exactly one view, while INIT hides all three.
     */
    private fun updateVisibility(state: ViewState) {
        progressView.isVisible = state == ViewState.FETCHING
        emptyView.isVisible = state == ViewState.VIEW_EMPTY
        listView.isVisible = state == ViewState.VIEW_DATA
    }

    /**
     * The list is swapped wholesale, so every bound row is refreshed.
     */
    private fun applyItems(list: List<ClipboardItem>) {
        items.clear()
        items.addAll(list)
        listView.adapter?.notifyDataSetChanged()
    }

    /**
     * An inner class, so it can reach items and the activity's setResult and finish.
     */
    private inner class ItemHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_clipboard, parent, false)) {

        val imageView: ImageView = itemView.findViewById(R.id.icon)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val actionView: View = itemView.findViewById(R.id.action)

        init {
            itemView.setOnClickListener { pickItem(it) }
            actionView.setOnClickListener { ignoreClick(it) }
        }

        private fun pickItem(ignore: View) {
            // The position is NO_POSITION when the holder is no longer bound to an adapter
            // position. Returning early avoids indexing items with -1.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            val item = items[bindingAdapterPosition]
            // ClipboardContract.parseResult reads back this data URI and type.
            setResult(RESULT_OK, Intent().setDataAndType(item.uri, item.mimeType))
            finish()
        }

        // Consumes clicks so they don't reach the item itself
        private fun ignoreClick(ignore: View) {}

    }

    /**
     * The text is the label shown in the grid cell.
     */
    class ClipboardItem(val uri: Uri, val mimeType: String, val text: CharSequence)

    class ClipboardViewModel(val app: Application) : AndroidViewModel(app) {

        val stateLiveData = MutableLiveData(ViewState.INIT)
        val itemsLiveData = MutableLiveData(listOf<ClipboardItem>())

        /**
         * viewModelScope runs on the main thread, so LiveData values are set directly. Only the
         * clipboard reads and file writes move to Dispatchers.IO.
         */
        fun refresh() {
            viewModelScope.launch {
                stateLiveData.value = ViewState.FETCHING

                val items = mutableListOf<ClipboardItem>()

                // If no ClipboardManager is available, items stays empty and the state ends as
                // VIEW_EMPTY.
                ContextCompat.getSystemService(app, ClipboardManager::class.java)?.also { clipboard ->
                    withContext(Dispatchers.IO) {
                        if (clipboard.hasPrimaryClip()) {
                            clipboard.primaryClip?.run {
                                // Each clip item can yield up to four entries (text, HTML, URI,
                                // intent), each checked on its own. For example, an item with both
                                // text and HTML gives two entries.
                                for (i in 0 until itemCount) {
                                    getItemAt(i)?.apply {
                                        // Text content is saved to a cache file so it can be returned as a URI
                                        text?.takeIf { it.isNotBlank() }?.apply {
                                            try {
                                                // If the write throws, the exception is recorded and
                                                // only this entry is skipped; the loop carries on.
                                                val file = File(app.externalCacheDir, "clipboard_${System.currentTimeMillis()}.txt")
                                                file.writeText(toString())

                                                // The file holds the full text, but the grid label
                                                // keeps only its first 300 characters.
                                                items.add(ClipboardItem(Uri.fromFile(file), "text/plain", take(300)))
                                            } catch (e: Exception) {
                                                AnalyticsLogger.recordException(e)
                                            }
                                        }

                                        htmlText?.takeIf { it.isNotBlank() }?.apply {
                                            try {
                                                val file = File(app.externalCacheDir, "clipboard_${System.currentTimeMillis()}.htm")
                                                file.writeText(this)

                                                // The file keeps the raw markup. The label is the
                                                // HTML coerced to styled text, cut to 300
                                                // characters.
                                                items.add(ClipboardItem(Uri.fromFile(file), "text/html", coerceToStyledText(app).take(300)))
                                            } catch (e: Exception) {
                                                AnalyticsLogger.recordException(e)
                                            }
                                        }

                                        uri?.takeIf { it != Uri.EMPTY }?.apply {
                                            // When the resolver reports no type, "android/unknown"
                                            // is used. The label is the URI string.
                                            items.add(ClipboardItem(this, app.contentResolver.getType(this) ?: "android/unknown", toString()))
                                        }

                                        // Intent entries carry Uri.EMPTY, so picking one returns
                                        // Uri.EMPTY with type "android/intent". parseResult
                                        // accepts that, because the data is non-null.
                                        intent?.also { items.add(ClipboardItem(Uri.EMPTY, "android/intent", it.toString())) }
                                    }
                                }
                            }
                        }
                    }
                }

                // The items are published before the state, so the list is already filled when
                // VIEW_DATA shows it.
                itemsLiveData.value = items
                stateLiveData.value = if (items.isNotEmpty()) ViewState.VIEW_DATA else ViewState.VIEW_EMPTY
            }
        }

    }

    class ClipboardContract : ActivityResultContract<Void?, ClipboardContract.ClipboardResult?>() {

        /**
         * The input is unused; the intent only names this activity.
         */
        override fun createIntent(context: Context, ignore: Void?): Intent {
            return Intent(context, ClipboardPickerActivity::class.java)
        }

        /**
         * The result code is not examined. A ClipboardResult is built whenever the intent has both
         * data and a type, and null is returned otherwise, including when no intent comes back.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ClipboardResult? {
            return intent
                ?.data
                ?.takeIf { intent.type != null }
                ?.run { ClipboardResult(this, intent.type!!) }
        }

        class ClipboardResult(val uri: Uri, val mimeType: String)

    }

}
