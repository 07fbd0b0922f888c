/*
 * Lets the user pick one or more images from the device's MediaStore and hands them back to the
 * caller as ClipData. A GalleryViewModel, shared through the activity, queries every image once,
 * groups the rows into albums by bucket id, and publishes the albums together with the display
 * mode and sort order; the activity keeps those two settings in default shared preferences.
 * AlbumsFragment lists the albums, and tapping one replaces it with an ImagesFragment for that
 * album, while a search intent replaces the content with an ImagesFragment that filters all images
 * by name. ImagesFragment tracks multi-selection with a SelectionTracker and an action mode, and
 * both a single tap and the done action end in returnSelection, which sets the result and
 * finishes. Storage permission is checked on every resume, and albums are loaded only when
 * permission is granted, no load is running and no data exists yet.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.dispose
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.fallback
import coil3.request.placeholder
import coil3.request.target
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.analytics.AnalyticsLogger

class GalleryPickerActivity : BaseActivity() {

	/**
	 * Registered as a field initializer because registerForActivityResult must run before the
	 * activity is started; the granted flag goes to onPermissionResult.
	 */
	private val permissionLauncher =
		registerForActivityResult(ActivityResultContracts.RequestPermission(), ::onPermissionResult)

	private val loadingView by lazy { findViewById<View>(R.id.loading_view) }
	private val permissionView by lazy { findViewById<ViewGroup>(R.id.permission_view) }
	/**
	 * The click listener is attached on first access, which happens in the search focus listener;
	 * it only consumes taps while the overlay is visible.
	 */
	private val contentLocker by lazy {
		findViewById<View>(R.id.content_locker).apply { setOnClickListener(::onContentLockerClick) }
	}

	private val viewModel: GalleryViewModel by lazy { ViewModelProvider(this).get(GalleryViewModel::class.java) }
	private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

	/**
	 * Equality and hash cover id, name and dateModified, so the same MediaStore row with a changed
	 * name or date counts as a different item. dateModified holds milliseconds, because loadAlbums
	 * scales the seconds value before constructing it.
	 */
	class ImageItem(val id: Long, val name: String, val dateModified: Long) {

		/**
		 * Built from the external images collection and the row id, e.g. id 42 gives that
		 * collection's URI with /42 appended.
		 */
		val uri: Uri = ContentUris.withAppendedId(IMAGES_URI, id)

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is ImageItem) return false
			if (id != other.id) return false
			if (name != other.name) return false
			if (dateModified != other.dateModified) return false
			return true
		}

		override fun hashCode(): Int {
			var result = id.hashCode()
			result = 31 * result + name.hashCode()
			result = 31 * result + dateModified.hashCode()
			return result
		}

		override fun toString(): String = "Image(id=$id, title=$name, date=$dateModified)"
	}

	/**
	 * Equality and hash use only albumId and title and ignore images and latestModified, so an
	 * album rebuilt from preferences with no images equals a loaded album with the same id and
	 * title. latestModified stays 0 until images are added.
	 */
	class Album(val albumId: Long, val title: String) {

		val images = ArrayList<ImageItem>()
		var latestModified: Long = 0

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is Album) return false
			if (albumId != other.albumId) return false
			if (title != other.title) return false
			return true
		}

		override fun hashCode(): Int {
			var result = albumId.hashCode()
			result = 31 * result + title.hashCode()
			return result
		}

		override fun toString(): String = "Album(id=$albumId, title=$title)"
	}

	/**
	 * Fetched with ViewModelProvider(activity) by the activity and both fragments, so all three
	 * see the same albums, showAs and sortBy values. albums stays null until the first load
	 * completes, and onResume relies on that null to decide whether to load.
	 */
	class GalleryViewModel(application: Application) : AndroidViewModel(application) {

		val viewState = MutableLiveData<ViewState>(ViewState.DATA_VIEW)
		val albums = MutableLiveData<List<Album>>()
		val showAs = MutableLiveData<String?>()
		val sortBy = MutableLiveData<String?>()
		/**
		 * Set by onPermissionRequest to the rationale flag taken just before the request, and read
		 * by onPermissionResult after it.
		 */
		var permissionGranted = false
			private set
		/**
		 * Set when a search intent arrives and cleared by resetSearch; the search view's focus
		 * listener uses it to restore the query text.
		 */
		var searchQuery: String? = null

		fun permissionGrantedValue(value: Boolean) {
			permissionGranted = value
		}

		/**
		 * Publishes DATA_FETCH first, which also keeps onResume from starting a second load, then
		 * runs the query on the IO dispatcher and publishes the albums and DATA_VIEW back on the
		 * main thread.
		 */
		fun loadAlbums() {
			viewModelScope.launch {
				viewState.value = ViewState.DATA_FETCH
				val data = ArrayList<Album>()
				withContext(Dispatchers.IO) {
					// A null selection and sort order ask for every image row in provider order.
					// If the query returns a null cursor, use is skipped and an empty list is
					// still published, so onResume will not load again.
					getApplication<Application>().contentResolver.query(IMAGES_URI, projection, null, null, null)?.use { cursor ->
						val bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
						val bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
						val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
						val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
						val dateModifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
						while (cursor.moveToNext()) {
							val albumId = cursor.getLong(bucketIdIndex)
							// An album is created on the first row seen for its bucket, so its
							// title comes from that row; a null bucket name becomes "<???>".
							var album = data.find { it.albumId == albumId }
							if (album == null) {
								val title = cursor.getString(bucketNameIndex) ?: "<???>"
								album = Album(albumId, title)
								data.add(album)
							}
							// DATE_MODIFIED is read in seconds and multiplied by 1000 to get the
							// milliseconds DateUtils expects, e.g. 1600 becomes 1600000.
							val image = ImageItem(cursor.getLong(idIndex), cursor.getString(nameIndex) ?: "<???>", cursor.getLong(dateModifiedIndex) * 1000)
							album.images.add(image)
							// Since latestModified starts at 0, the running max ends as the newest
							// image time in the album.
							album.latestModified = max(album.latestModified, image.dateModified)
						}
					}
				}
				// Back on the main dispatcher after withContext, so value can be set directly
				// instead of posted.
				albums.value = data
				viewState.value = ViewState.DATA_VIEW
			}
		}
	}

	/**
	 * Shows one cell per album in a grid whose span count follows the display mode, and re-sorts
	 * whenever albums or sortBy change.
	 */
	class AlbumsFragment : Fragment(R.layout.fragment_gallery_albums) {

		private val viewModel by lazy { ViewModelProvider(requireActivity()).get(GalleryViewModel::class.java) }
		/**
		 * layoutId is the adapter's view type, which is itself a layout resource id, so the holder
		 * inflates it directly.
		 */
		private inner class AlbumViewHolder(parent: ViewGroup, layoutId: Int) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {

			private var album: Album? = null

			private val titleView: TextView = itemView.findViewById(R.id.title_view)
			private val dateView: TextView = itemView.findViewById(R.id.date_view)
			private val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail_view)

			init {
				itemView.setOnClickListener {
					val album = album
					// Clicks before the first bind do nothing, because album is still null.
					if (album != null && requireActivity() is GalleryPickerActivity) {
						(requireActivity() as GalleryPickerActivity).openAlbum(album)
					}
				}
			}

			fun bind(album: Album) {
				this.album = album
				titleView.text = album?.title ?: ""
				// Flags 0 let DateUtils choose its default date format for the newest image time.
				dateView.text = this.album?.let { DateUtils.formatDateTime(requireContext(), it.latestModified, 0) } ?: ""
				// The thumbnail is the album's first image in provider order, not in the chosen
				// sort order; a null URI makes Coil show the fallback drawable, and a failed load
				// shows the placeholder.
				val imageRequest = ImageRequest.Builder(thumbnailView.context)
					.data(this.album?.images?.firstOrNull()?.uri)
					.target(thumbnailView)
					.placeholder(R.drawable.ic_thumbnail_placeholder)
					.error(R.drawable.ic_thumbnail_placeholder)
					.fallback(R.drawable.ic_thumbnail_fallback)
					.size(thumbnailSize)
					.crossfade(true)
					.build()
				val imageLoader = SingletonImageLoader.get(thumbnailView.context)
				imageLoader.enqueue(imageRequest)
			}
		}

		private inner class AlbumAdapter : RecyclerView.Adapter<AlbumViewHolder>() {

			val albums = ArrayList<Album>()

			override fun getItemCount(): Int = albums.size
			/**
			 * The view type is the layout resource id for the current mode, read fresh on every
			 * call.
			 */
			override fun getItemViewType(position: Int): Int = if (listMode) R.layout.item_gallery_album_list else R.layout.item_gallery_album_thumbnails
			override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
				val album = albums[position]
				holder.bind(album)
			}

			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder = AlbumViewHolder(parent, viewType)
		}

		private val adapter = AlbumAdapter()
		private val listMode: Boolean get() = viewModel.showAs.value == "list"
		private val spanCount: Int get() {
			return if (listMode) {
				resources.getInteger(R.integer.gallery_list_span_count)
			} else {
				// Thumbnails get one column per 160dp of screen width, e.g. 1080 px at density
				// 2.625 gives 1080 / 420 = 2 columns.
				resources.displayMetrics.widthPixels / (resources.displayMetrics.density * 160).toInt()
			}
		}

		private val thumbnailSize: Int get() {
			// 40dp in list mode and 128dp otherwise, e.g. 120 or 384 px at density 3.
			return ((if (listMode) 40f else 128f) * resources.displayMetrics.density).toInt()
		}

		/**
		 * Copies the view model's list before sorting so the shared list keeps provider order. A
		 * null album list leaves the adapter empty, and an unknown sortBy value keeps provider
		 * order.
		 */
		private fun updateAlbums() {
			adapter.albums.clear()
			val albums = viewModel.albums.value?.toMutableList()
			albums?.let {
				val titleComparator = String.CASE_INSENSITIVE_ORDER
				when (viewModel.sortBy.value) {
					"title_desc" -> albums.sortWith { o1, o2 -> titleComparator.compare(o2.title, o1.title) }
					"title_asc" -> albums.sortWith { o1, o2 -> titleComparator.compare(o1.title, o2.title) }
					"modify_older_first" -> if (albums.size > 1) albums.sortWith { o1, o2 -> o1.latestModified.compareTo(o2.latestModified) }
					"modify_newer_first" -> if (albums.size > 1) albums.sortWith { o1, o2 -> o2.latestModified.compareTo(o1.latestModified) }
				}
				adapter.albums.addAll(albums)
			}
			adapter.notifyDataSetChanged()
		}

		/**
		 * LiveData delivers its current value on observe, so already-loaded albums appear at once.
		 * A showAs change only updates the span count, while albums and sortBy rebuild the list.
		 */
		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)
			BaseActivity.applyAppBarInsets(view.findViewById(R.id.content_root))
			val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
			BaseActivity.applyContentInsets(recyclerView)
			val layoutManager = GridLayoutManager(requireContext(), spanCount)
			recyclerView.layoutManager = layoutManager
			recyclerView.adapter = adapter
			viewModel.albums.observe(viewLifecycleOwner) { updateAlbums() }
			viewModel.showAs.observe(viewLifecycleOwner) { layoutManager.spanCount = spanCount }
			viewModel.sortBy.observe(viewLifecycleOwner) { updateAlbums() }
		}
	}

	/**
	 * Shows the images of one album when ARG_ALBUM_ID is given, or every image whose name matches
	 * ARG_QUERY. In album mode a null entry at position 0 acts as a back row, and selected items
	 * are reported through the activity.
	 */
	class ImagesFragment() : Fragment(R.layout.fragment_gallery_images) {

		private inner class ActionCallback : ActionMode.Callback {

			/**
			 * Reuses the activity's menus for the contextual bar without the search item, keeping
			 * done always visible and moving every other item into the overflow.
			 */
			override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
				mode.menuInflater?.inflate(R.menu.gallery_actions, menu)
				mode.menuInflater?.inflate(R.menu.gallery_list, menu)
				menu.removeItem(R.id.search_view)
				for (i in 0 until menu.size()) {
					val item = menu.getItem(i)
					item.setShowAsAction(if (item.itemId == R.id.done) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
				}
				return true
			}

			override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
				(requireActivity() as GalleryPickerActivity).onPrepareOptionsMenu(menu)
				return true
			}

			override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
				when (item.itemId) {
					R.id.done -> {
						// Collects URIs in adapter order, skipping the null back entry, and keeps
						// only the items whose ids the tracker has selected.
						val uriList = ArrayList<Uri>().apply {
							this@ImagesFragment.adapter.items.forEach { imageItem -> imageItem?.also { if (this@ImagesFragment.tracker.isSelected(it.id)) add(it.uri) } }
						}
						// returnSelection reads the first URI, so an empty list must not reach it;
						// with nothing selected the tap does nothing.
						if (uriList.isNotEmpty()) {
							(requireActivity() as GalleryPickerActivity).returnSelection(this@ImagesFragment.albumId, uriList)
						}
					}
					R.id.select_all -> {
                        // Every non-null item id is selected, so the back entry is never part of
                        // select-all.
                        val ids = ArrayList<Long>().apply {
                            this@ImagesFragment.adapter.items.forEach { imageItem -> imageItem?.id?.let { add(it) } }
                        }
                        this@ImagesFragment.tracker.setItemsSelected(ids, true)
					}
					else -> {
                        // View-mode and sort items are handled by the activity, which updates the
                        // view model and preferences.
                        requireActivity().onOptionsItemSelected(item)
					}
				}
				return true
			}

			/**
			 * Clearing before actionMode is nulled keeps the selection observer from starting a
			 * fresh action mode in response to this clear.
			 */
			override fun onDestroyActionMode(mode: ActionMode?) {
				tracker.clearSelection()
				actionMode = null
			}
		}

		/**
		 * Receives the fragment's tracker from the adapter when the holder is created, and binds
		 * either an image or the null back entry.
		 */
		private inner class ImageViewHolder(parent: ViewGroup, layoutId: Int, private val tracker: SelectionTracker<Long>) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {

			private val nameView: TextView = itemView.findViewById(R.id.title_view)
			private val dateView: TextView = itemView.findViewById(R.id.date_view)
			private val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail_view)
            private val checkmark: View = itemView.findViewById(R.id.checkmark)
            private val selectionView: View = itemView.findViewById(R.id.selection_view)

            var item: ImageItem? = null
                private set

			init {
				itemView.setOnClickListener { onItemClick() }
                val onSelectionClickListener = View.OnClickListener { onSelectionClick() }
                selectionView.setOnClickListener(onSelectionClickListener)
                // In list mode a thumbnail tap toggles selection like the selection view does;
                // otherwise the thumbnail has no listener of its own.
                if (listMode) thumbnailView.setOnClickListener(onSelectionClickListener)
			}

			/**
			 * The same holder may be rebound between the back entry and an image, so each branch
			 * sets padding, date visibility and selection visibility explicitly.
			 */
			fun bind(image: ImageItem?) {
				item = image
				if (image == null) {
					// The entry without an image leads back to the albums
					nameView.text = if (listMode) getString(R.string.back) else null
					dateView.visibility = View.GONE
					val drawable = AppCompatResources.getDrawable(thumbnailView.context, R.drawable.ic_back)!!
					DrawableCompat.setTint(drawable, Color.GRAY)
					val padding = itemSpacing
					thumbnailView.setPadding(padding, padding, padding, padding)
					thumbnailView.setImageDrawable(drawable)
					// Cancels any Coil request left from an earlier image bind, so it cannot
					// replace the back icon when it completes.
					thumbnailView.dispose()
					checkmark.visibility = View.GONE
					selectionView.visibility = View.GONE
					return
				}
				nameView.text = image.name
                dateView.visibility = View.VISIBLE
                dateView.text = DateUtils.formatDateTime(requireContext(), image.dateModified, 0)
                // Clears the padding a previous back-entry bind may have set.
                thumbnailView.setPadding(0, 0, 0, 0)
				val imageRequest = ImageRequest.Builder(thumbnailView.context)
					.data(image.uri)
					.target(thumbnailView)
					.placeholder(R.drawable.ic_thumbnail_placeholder)
					.fallback(R.drawable.ic_thumbnail_fallback)
					.size(thumbnailSize)
					.crossfade(true)
					.build()
				val imageLoader = SingletonImageLoader.get(thumbnailView.context)
				imageLoader.enqueue(imageRequest)
				// Selection state is read from the tracker on each bind, so recycled holders show
				// the right checkmark; isActivated lets the selection view's drawable reflect it.
				val selected = tracker.isSelected(image.id)
                checkmark.visibility = if (selected) View.VISIBLE else View.GONE
                selectionView.visibility = View.VISIBLE
                selectionView.isActivated = selected
			}

            /**
             * A plain tap returns this one image at once without touching the selection; on the
             * back entry it goes back instead.
             */
            private fun onItemClick() {
                val item = item
                if (item != null) {
                    (requireActivity() as GalleryPickerActivity).returnSelection(albumId, listOf(item.uri))
                } else {
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }

			/**
			 * Toggles this image's id in the tracker, and the selection observer then starts,
			 * retitles or finishes the action mode.
			 */
			private fun onSelectionClick() {
				val item = item
				if (item != null) {
					if (tracker.isSelected(item.id)) tracker.deselect(item.id) else tracker.select(item.id)
				} else {
					requireActivity().onBackPressedDispatcher.onBackPressed()
				}
			}
		}

		/**
		 * items holds null for the back entry, which updateImages inserts only in album mode.
		 */
		private inner class ImageAdapter() : RecyclerView.Adapter<ImageViewHolder>() {

			val items = ArrayList<ImageItem?>()

			override fun getItemCount(): Int = items.size
			override fun getItemViewType(position: Int): Int = if (listMode) R.layout.item_gallery_image_list else R.layout.item_gallery_image_thumbnails
			override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
				val image = items[position]
				holder.bind(image)
			}

			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder = ImageViewHolder(parent, viewType, tracker)
		}

        /**
         * Falls back to 0 when the fragment was opened for a search, and returnSelection skips
         * remembering an album when it is 0.
         */
        private val albumId by lazy { requireArguments().getLong(ARG_ALBUM_ID, 0L) }
		private val query by lazy { requireArguments().getString(ARG_QUERY) }
		private val viewModel by lazy { ViewModelProvider(requireActivity()).get(GalleryViewModel::class.java) }
		private val adapter = ImageAdapter()
		/**
		 * Assigned in onViewCreated; the save, restore and bind paths all use it after that point.
		 */
		private lateinit var tracker: SelectionTracker<Long>
		private val actionCallback = ActionCallback()
		/**
		 * Non-null while the contextual bar is shown; the selection observer uses it to start the
		 * bar once.
		 */
		private var actionMode: ActionMode? = null
		private val listMode: Boolean get() = viewModel.showAs.value == "list"
		private val spanCount: Int get() {
			return if (listMode) {
				resources.getInteger(R.integer.gallery_list_span_count)
			} else {
				resources.displayMetrics.widthPixels / (resources.displayMetrics.density * 160).toInt()
			}
		}

		private val thumbnailSize: Int get() {
			return ((if (listMode) 40f else 128f) * resources.displayMetrics.density).toInt()
		}

		private val itemSpacing: Int get() {
			// Padding around the back icon: 8dp in list mode and 32dp in thumbnail mode.
			return ((if (listMode) 8f else 32f) * resources.displayMetrics.density).toInt()
		}

		/**
		 * Rebuilds items from scratch. Album mode puts the back entry first and then that album's
		 * images; search mode has no back entry and scans all albums. Only the images list is
		 * sorted, so the back entry stays at position 0.
		 */
		private fun updateImages() {
			adapter.items.clear()
			viewModel.albums.value?.let { albums ->
				val images = ArrayList<ImageItem>()
                if (query == null) {
                    adapter.items.add(null)
                    albums.find { it.albumId == albumId }?.let { images.addAll(it.images) }
                } else {
                    // Splits on single spaces, and an image matches when its lowercased name
                    // contains every phrase, e.g. "Beach 2" matches "beach_12.jpg" but not
                    // "beach.jpg". An empty phrase from a double space matches any name.
                    val phrases = query!!.lowercase(Locale.ROOT).split(" ")
                    albums.forEach { album ->
                        album.images.forEach { image ->
                            val name = image.name.lowercase(Locale.ROOT)
                            if (phrases.all { name.contains(it) }) images.add(image)
                        }
                    }
                }
				when (viewModel.sortBy.value) {
					"title_desc" -> images.sortWith { o, o1 -> String.CASE_INSENSITIVE_ORDER.compare(o1.name, o.name) }
					"title_asc" -> images.sortWith { o, o1 -> String.CASE_INSENSITIVE_ORDER.compare(o.name, o1.name) }
					"modify_older_first" -> if (images.size > 1) images.sortWith { o, o1 -> o.dateModified.compareTo(o1.dateModified) }
					"modify_newer_first" -> if (images.size > 1) images.sortWith { o, o1 -> o1.dateModified.compareTo(o.dateModified) }
				}
				adapter.items.addAll(images)
			}
			adapter.notifyDataSetChanged()
		}

		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)
			BaseActivity.applyAppBarInsets(view.findViewById(R.id.content_root))
			val layoutManager = GridLayoutManager(requireContext(), spanCount)
			layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
				override fun getSpanSize(position: Int): Int {
					// In list mode the back entry spans the whole row; every other cell takes one
					// span.
					return if (adapter.items[position] == null && listMode) layoutManager.spanCount else 1
				}
			}
			val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
			BaseActivity.applyContentInsets(recyclerView)
			recyclerView.layoutManager = layoutManager
			recyclerView.adapter = adapter
			// The selection id includes the query or album id, so each instance saves and restores
			// its selection under its own key. Keys are image ids, and the back entry has none, so
			// it can never be selected.
			tracker = SelectionTracker.Builder(
				"${query ?: albumId}_gallery_selection",
				recyclerView,
				object : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
					override fun getKey(position: Int): Long? = adapter.items[position]?.id
					// indexOfFirst returns -1 for an unknown key, which equals
					// RecyclerView.NO_POSITION.
					override fun getPosition(key: Long): Int = adapter.items.indexOfFirst { it?.id == key }
				},
				object : ItemDetailsLookup<Long>() {
					override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
						// Touches outside any child return null, so the tracker ignores them.
						val view = recyclerView.findChildViewUnder(event.x, event.y) ?: return null
						val viewHolder = recyclerView.getChildViewHolder(view) as ImageViewHolder
						return object : ItemDetails<Long>() {
							override fun getPosition(): Int = viewHolder.bindingAdapterPosition
							override fun getSelectionKey(): Long? = viewHolder.item?.id
						}
					}
				},
				StorageStrategy.createLongStorage()
			).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
			// The first selection change starts the contextual bar. After that, the title shows
			// the count, e.g. three selected ids fill n_items_selected with 3, and an empty
			// selection finishes the bar.
			tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
				override fun onSelectionChanged() {
					super.onSelectionChanged()
					if (actionMode == null) {
						actionMode = (activity as GalleryPickerActivity).startSupportActionMode(actionCallback)
					}
					if (tracker.hasSelection()) {
						actionMode?.title = getString(R.string.n_items_selected, tracker.selection.size())
					} else {
						actionMode?.finish()
					}
				}
			})
			viewModel.albums.observe(viewLifecycleOwner) { updateImages() }
			viewModel.showAs.observe(viewLifecycleOwner) { layoutManager.spanCount = spanCount }
			viewModel.sortBy.observe(viewLifecycleOwner) { updateImages() }
		}

		/**
		 * The tracker state goes into the same bundle that onViewStateRestored later hands back.
		 */
		override fun onSaveInstanceState(outState: Bundle) {
			tracker.onSaveInstanceState(outState)
			super.onSaveInstanceState(outState)
		}

		/**
		 * onViewStateRestored runs after onViewCreated, so tracker has already been built here.
		 */
		override fun onViewStateRestored(savedInstanceState: Bundle?) {
			tracker.onRestoreInstanceState(savedInstanceState)
			super.onViewStateRestored(savedInstanceState)
		}

		override fun onDestroyView() {
			super.onDestroyView()
			// Finishing the bar also runs onDestroyActionMode, which clears the selection, so the
			// bar does not outlive this view.
			actionMode?.finish()
		}

		companion object {
			const val ARG_ALBUM_ID = "arg_album_id"
			const val ARG_QUERY = "arg_query"
		}
	}

	/**
	 * Takes its authority from a string resource and passes it to setupSuggestions before the base
	 * onCreate runs.
	 */
	class GallerySearchSuggestionsProvider : BaseSuggestionsProvider() {
		override fun onCreate(): Boolean {
			val authority = getAuthority(context)
			setupSuggestions(authority!!)
			return super.onCreate()
		}

		companion object {
			fun getAuthority(context: Context?): String? {
				return context?.getString(R.string.gallery_suggestions_provider_authority)
			}

			/**
			 * Records a submitted query through BaseSuggestionsProvider.saveQuery under the same
			 * authority the provider uses.
			 */
			fun init(context: Context, query: String) {
				val authority = getAuthority(context)
				BaseSuggestionsProvider.saveQuery(context, authority!!, query)
			}
		}
	}

	/**
	 * Starts this activity with no input. The result is the clipData of the returned intent, which
	 * is null when no intent comes back, for example after a cancel.
	 */
	class PickImagesContract : ActivityResultContract<Void?, ClipData?>() {
		override fun createIntent(context: Context, input: Void?): Intent {
			return Intent(context, GalleryPickerActivity::class.java)
		}

		override fun parseResult(resultCode: Int, intent: Intent?): ClipData? {
			return intent?.clipData
		}
	}

	/**
	 * Stores the rationale flag from before the request so onPermissionResult can compare it with
	 * the flag afterwards.
	 */
	private fun onPermissionRequest(view: View) {
		val viewModel = viewModel
		viewModel.permissionGrantedValue(shouldShowRationale())
		permissionLauncher.launch(PERMISSION)
	}

	private fun shouldShowRationale(): Boolean {
		return ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)
	}

	private fun onContentLockerClick(view: View) {
		// Swallows clicks so the content below stays untouched while searching
	}

	/**
	 * A denial shows the permission panel. When the rationale flag was false both before and after
	 * the request, the app's system settings page is opened instead of asking again.
	 */
	private fun onPermissionResult(result: Boolean) {
		val viewModel = viewModel
		viewModel.viewState.value = if (result) ViewState.DATA_VIEW else ViewState.PERMISSION_VIEW
		if (!result && !viewModel.permissionGranted && !shouldShowRationale()) startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
	}

	/**
	 * DATA_VIEW hides both the loading view and the permission panel.
	 */
	private fun updateViewState(state: ViewState) {
		loadingView.visibility = if (state == ViewState.DATA_FETCH) View.VISIBLE else View.GONE
		permissionView.visibility = if (state == ViewState.PERMISSION_VIEW) View.VISIBLE else View.GONE
	}

	/**
	 * On a fresh start it shows the album list and, if an album id was saved by returnSelection,
	 * opens that album on top of it so back returns to the list. On recreation the fragments come
	 * back by themselves, so only the title is restored and any search is reset.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_gallery_picker_content)

		setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
		BaseActivity.applyAppBarInsets(findViewById(R.id.content_root))

		// Restores the default title whenever the back stack returns to the album list.
		supportFragmentManager.addOnBackStackChangedListener { updateTitle() }

		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction().replace(R.id.fragment_container, AlbumsFragment()).commit()
			val albumId = prefs.getLong(PREF_LAST_ALBUM_ID, 0)
			if (albumId != 0L) {
				val albumTitle = prefs.getString(PREF_LAST_ALBUM_TITLE, "") ?: ""
				// The rebuilt album has no images; ImagesFragment only needs its id and looks up
				// the real images in the view model.
				val album = Album(albumId, albumTitle)
				openAlbum(album)
			}
		} else {
			title = savedInstanceState.getCharSequence(STATE_TITLE)
            resetSearch()
		}

		permissionView.let {
			BaseActivity.applyContentInsets(it)
			it.findViewById<Button>(R.id.grant_permission_button).setOnClickListener(::onPermissionRequest)
		}
		val viewModel = viewModel
        // Defaults are "thumbnails" and "title_asc" when nothing has been saved yet.
        viewModel.showAs.value = prefs.getString(PREF_SHOW_AS, "thumbnails")
        viewModel.sortBy.value = prefs.getString(PREF_SORT_BY, "title_asc")
		viewModel.viewState.observe(this) {
			updateViewState(it)
		}
	}

    private fun updateTitle() {
        if (supportFragmentManager.backStackEntryCount == 0) setTitle(R.string.gallery)
    }

    /**
     * Sets up the search item as a SearchView that submits only queries of at least three
     * characters and collapses when it loses focus with no active search. Any failure during setup
     * is reported and hides the item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.gallery_list, menu)
        menu.findItem(R.id.search_view)?.let { item ->
            try {
                val searchView = item.actionView as SearchView
                searchView.isFocusable = false
                searchView.isFocusableInTouchMode = false
                // Set to false when a suggestion is picked or a long enough query submitted, so the next
                // focus loss does not collapse the search. It is reset after every focus change.
                var collapseActionView = true
                searchView.isQueryRefinementEnabled = true
                // Uses the searchable configuration of this activity's component; the resulting
                // ACTION_SEARCH intents are handled in onNewIntent.
                searchView.setSearchableInfo(ContextCompat.getSystemService(this, SearchManager::class.java)?.getSearchableInfo(componentName))
                searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int): Boolean = false
                    override fun onSuggestionClick(position: Int): Boolean {
                        searchView.suggestionsAdapter.cursor?.let { cursor ->
                            if (cursor.moveToPosition(position)) {
                                // Fills in the suggestion text without submitting and drops focus;
                                // returning false lets SearchView carry on with its own suggestion
                                // handling.
                                searchView.suggestionsAdapter.convertToString(cursor)?.let { searchView.setQuery(it, false); collapseActionView = false; searchView.clearFocus() }
                            }
                        }
                        return false
                    }
                })
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String?): Boolean = false
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // A query of three characters or more is submitted and drops focus. "ab"
                        // is not submitted and keeps focus.
                        val empty = query ==  null || query.length < 3
                        if (!empty) { collapseActionView = false; searchView.clearFocus() }
                        // Returning true for a short query tells SearchView it was handled, so no
                        // search intent is sent.
                        return empty
                    }
                })
                // The content locker covers the list while the field has focus. On a focus loss
                // not caused by a pick or submit, the active query text is put back, or the view
                // collapses when no search is active.
                searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
                    contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (collapseActionView && !hasFocus) {
                        if (!viewModel.searchQuery.isNullOrEmpty()) {
                            searchView.setQuery(viewModel.searchQuery, false)
                        } else {
                            item.collapseActionView()
                        }
                    }
                    collapseActionView = true
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                // Without a working SearchView the search item is hidden instead of shown broken.
                item.isVisible = false
            }
            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
                // Collapsing the search view clears the query and removes the search results from
                // the back stack.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    resetSearch()
                    return true
                }
            })
        }
		return true
	}

    /**
     * Each search saves the query as a suggestion, stores it in the view model and pushes a new
     * ImagesFragment under TAG_SEARCH so resetSearch can pop it. A missing query extra becomes an
     * empty string.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            GallerySearchSuggestionsProvider.init(application, query)
            viewModel.searchQuery = query
            val fragment = ImagesFragment()
            fragment.arguments = bundleOf(ImagesFragment.ARG_QUERY to query)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .setReorderingAllowed(true)
                .addToBackStack(TAG_SEARCH)
                .commit()
        }
    }

    /**
     * Pops every back stack entry down to and including the first one tagged TAG_SEARCH. The pop
     * is skipped once state is saved, because FragmentManager rejects such transactions with an
     * exception.
     */
    private fun resetSearch() {
        viewModel.searchQuery = null
        if (supportFragmentManager.isStateSaved) return
        supportFragmentManager.popBackStack(TAG_SEARCH, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

	/**
	 * Each view-mode or sort item updates the shared LiveData, so the fragments re-span or
	 * re-sort, and then persists the choice; any other item goes to the superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		var result = false
		when (item.itemId) {
			R.id.thumbnails -> {
				viewModel.showAs.value = "thumbnails"
				prefs.edit().putString(PREF_SHOW_AS, "thumbnails").apply()
				item.isChecked = true
				result = true
			}
			R.id.list -> {
				viewModel.showAs.value = "list"
				prefs.edit().putString(PREF_SHOW_AS, "list").apply()
				item.isChecked = true
				result = true
			}
			R.id.title_asc -> {
				viewModel.sortBy.value = "title_asc"
				prefs.edit().putString(PREF_SORT_BY, "title_asc").apply()
				item.isChecked = true
				result = true
			}
			R.id.title_desc -> {
				viewModel.sortBy.value = "title_desc"
				prefs.edit().putString(PREF_SORT_BY, "title_desc").apply()
				item.isChecked = true
				result = true
			}
			R.id.modify_newer_first -> {
				viewModel.sortBy.value = "modify_newer_first"
				prefs.edit().putString(PREF_SORT_BY, "modify_newer_first").apply()
				item.isChecked = true
				result = true
			}
			R.id.modify_older_first -> {
				viewModel.sortBy.value = "modify_older_first"
				prefs.edit().putString(PREF_SORT_BY, "modify_older_first").apply()
				item.isChecked = true
				result = true
			}
		}
		if (!result) result = super.onOptionsItemSelected(item)
		return result
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// Serves both the options menu and the ImagesFragment action mode; an unknown sort value
		// checks the title_asc item.
		menu.findItem(if (viewModel.showAs.value == "list") R.id.list else R.id.thumbnails)?.isChecked = true
		val sortByItemId = when (viewModel.sortBy.value) {
			"title_asc" -> R.id.title_asc
			"title_desc" -> R.id.title_desc
			"modify_newer_first" -> R.id.modify_newer_first
			"modify_older_first" -> R.id.modify_older_first
			else -> R.id.title_asc
		}
		menu.findItem(sortByItemId)?.isChecked = true
		return super.onPrepareOptionsMenu(menu)
	}

	/**
	 * Runs on every resume, so coming back from the settings page with permission granted starts
	 * the first load. A load that is running or albums already loaded prevent another query.
	 */
	override fun onResume() {
		super.onResume()
		val viewModel = viewModel
		if (ContextCompat.checkSelfPermission(this, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			viewModel.viewState.value = ViewState.PERMISSION_VIEW
		} else if (viewModel.viewState.value != ViewState.DATA_FETCH && viewModel.albums.value == null) {
			viewModel.loadAlbums()
		}
	}

	/**
	 * Adds an unnamed back stack entry so back returns to the album list; the title is saved in
	 * onSaveInstanceState so it survives recreation.
	 */
	private fun openAlbum(album: Album) {
		val fragment = ImagesFragment()
		fragment.arguments = bundleOf(ImagesFragment.ARG_ALBUM_ID to album.albumId)
		supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit()
		title = album.title
	}

	/**
	 * Remembers the album and the current title for the next start only when albumId is non-zero,
	 * which excludes search results. uriList must not be empty, because the ClipData is built from
	 * its first item.
	 */
	private fun returnSelection(albumId: Long, uriList: List<Uri>) {
		if (albumId != 0L)
			prefs.edit().putLong(PREF_LAST_ALBUM_ID, albumId).putString(PREF_LAST_ALBUM_TITLE, title.toString()).apply()

		val resultIntent = Intent()
		val clipItems: List<ClipData.Item> = uriList.map(ClipData::Item)
		val clipData = ClipData(
			"",
			arrayOf("image/*"),
			clipItems.first()
		)
		// The first URI is given to the constructor and the rest are appended, e.g. three URIs
		// give one constructor item and two addItem calls.
		clipItems.drop(1).forEach { item -> clipData.addItem(item) }
		resultIntent.clipData = clipData
		setResult(Activity.RESULT_OK, resultIntent)
		finish()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Read back in onCreate when the activity is recreated.
		outState.putCharSequence(STATE_TITLE, title)
	}

	companion object {

		private val IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

		private const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE

		private const val PREF_LAST_ALBUM_ID = "gallery_picker_last_album_id"
		private const val PREF_LAST_ALBUM_TITLE = "gallery_picker_last_album_title"
		private const val PREF_SHOW_AS = "gallery_picker_show_as"
		private const val PREF_SORT_BY = "gallery_picker_sort_by"

		private const val STATE_TITLE = "state_title"

		private const val TAG_SEARCH = "tag_search"

		/**
		 * These are the columns loadAlbums reads; getColumnIndexOrThrow fails for any column
		 * missing from this projection.
		 */
		private val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
	}

	/**
	 * Drives updateViewState: PERMISSION_VIEW shows the permission panel, DATA_FETCH shows the
	 * loading view, and DATA_VIEW shows neither.
	 */
	enum class ViewState {
		PERMISSION_VIEW,
		DATA_FETCH,
		DATA_VIEW
	}
}
