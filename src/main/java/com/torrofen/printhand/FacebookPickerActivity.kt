/*
 * Groups the helper classes of a picker screen that pulls images from URLs. The view model
 * downloads each image into the external cache and rejects file names that would escape that
 * directory. It then sets a result intent and posts a status code to resultData on the main
 * thread. The comparator classes order folders and images by key or by label, in either direction.
 * The SearchView listeners share a BooleanRef flag that they clear on an accepted query or
 * suggestion, and ListItemSource feeds a view holder's title and count to a scroll helper.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import app.analytics.AnalyticsLogger
import touch.ScrollHelper
import okhttp3.Request
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileOutputStream
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
class FacebookPickerActivity {

	class FacebookPickerViewModel(application: Application) : AppPickerViewModel(application) {

		private suspend fun downloadFiles(list: List<ItemImage>) {
			// Downloads every image into the external cache and hands the file URIs
			// back on the main thread; any failure is logged and reported instead.
			val uris = ArrayList<Uri>()
			// One failing item aborts the whole batch, so no URIs are delivered. Files already
			// written stay in the cache.
			try {
				for (item in list) {
					val request = Request.Builder().url(item.url).get().build()
					// execute() blocks until the response arrives, so this suspend function must
					// run off the main thread.
					val response = client.newCall(request).execute()
					// use closes the response even when the checks below throw.
					response.use {
						if (!it.isSuccessful) {
							throw Exception("Response http ${it.code} :: ${it.message}")
						}
						val body = it.body ?: throw Exception("Response body is null")
						// The "fb_" prefix goes before a server-provided name, and cacheFile
						// throws for names such as "../x".
						val file = cacheFile(getApplication<Application>().externalCacheDir, "fb_${item.name}")
						FileOutputStream(file).use { out -> body.byteStream().copyTo(out) }
						uris.add(Uri.fromFile(file))
					}
				}
				withContext(Dispatchers.Main) { deliverUris(uris) }
			} catch (ex: Exception) {
				AnalyticsLogger.recordException(ex)
				withContext(Dispatchers.Main) { notifyFailure() }
			}
		}

		/**
		 * Canonical paths resolve ".." and links before the prefix check. The trailing separator
		 * makes the check reject the directory itself and siblings sharing a prefix, such as
		 * "/cache2/a" against base "/cache". A null dir falls back to the current working
		 * directory.
		 */
		private fun cacheFile(dir: File?, name: String): File {
			val file = File(dir, name)
			val basePath = (dir ?: File("")).canonicalPath
			if (!file.canonicalPath.startsWith(basePath + File.separator)) {
				throw Exception("Invalid file name :: $name")
			}
			return file
		}

		/**
		 * Runs on the main thread. If no root is set yet, it picks the root folder and uses the
		 * current folders value as the open folder.
		 */
		private fun deliverUris(uris: List<Uri>) {
			if (!isRootSet()) {
				setRoot(rootFolder())
				setCurrentFolder(folders.value as ItemFolder)
			}
			val intent = Intent()
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
			// The intent is stored before resultData changes, so observers reacting to 2 can read
			// it.
			setResultIntent(intent)
			resultData.value = 2
		}

		private fun notifyFailure() {
			resultData.value = 3
		}

		/**
		 * The key comparators delegate to the supplied comparator, and the descending ones swap
		 * the arguments.
		 */
		class AscendingKeyComparator(private val comparator: Comparator<Any>) : Comparator<ItemFolder> {

			override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
				return comparator.compare(o1.key, o2.key)
			}
		}

		class AscendingItemKeyComparator(private val comparator: Comparator<Any>) : Comparator<ItemImage> {

			override fun compare(o1: ItemImage, o2: ItemImage): Int {
				return comparator.compare(o1.key, o2.key)
			}
		}

		class DescendingKeyComparator(private val comparator: Comparator<Any>) : Comparator<ItemFolder> {

			override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
				return comparator.compare(o2.key, o1.key)
			}
		}

		class DescendingItemKeyComparator(private val comparator: Comparator<Any>) : Comparator<ItemImage> {

			override fun compare(o1: ItemImage, o2: ItemImage): Int {
				return comparator.compare(o2.key, o1.key)
			}
		}

		/**
		 * compareValues orders a null label before any non-null one, so nulls come first ascending
		 * and last descending.
		 */
		class AscendingLabelComparator : Comparator<ItemFolder> {

			override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
				return compareValues(o1.label, o2.label)
			}
		}

		class AscendingItemLabelComparator : Comparator<ItemImage> {

			override fun compare(o1: ItemImage, o2: ItemImage): Int {
				return compareValues(o1.label, o2.label)
			}
		}

		class DescendingLabelComparator : Comparator<ItemFolder> {

			override fun compare(o1: ItemFolder, o2: ItemFolder): Int {
				return compareValues(o2.label, o1.label)
			}
		}

		class DescendingItemLabelComparator : Comparator<ItemImage> {

			override fun compare(o1: ItemImage, o2: ItemImage): Int {
				return compareValues(o2.label, o1.label)
			}
		}
	}

	/**
	 * Equality and hash follow the wrapped function, so a new wrapper around the same lambda
	 * matches one already registered.
	 */
	class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

		override val functionDelegate = function

		override fun onChanged(o: Any?) {
			function.invoke(o)
		}

		override fun equals(other: Any?): Boolean {
			return if (other is Observer<*> && other is FunctionAdapter) {
				this.functionDelegate == other.functionDelegate
			} else {
				false
			}
		}

		override fun hashCode(): Int {
			return functionDelegate.hashCode()
		}
	}

	class QueryTextListener(private val collapsed: Ref.BooleanRef, private val searchView: SearchView) : SearchView.OnQueryTextListener {

		override fun onQueryTextChange(newText: String?): Boolean {
			return false
		}

		override fun onQueryTextSubmit(query: String?): Boolean {
			// Queries shorter than three characters, or null, are not submitted (true: handled);
			// longer ones clear focus and go to SearchView's default submit.
			val accepted = query != null && query.length >= 3

			if (accepted) {
				collapsed.element = false
				searchView.clearFocus()
			}

			return !accepted
		}
	}

	class SuggestionClickListener(private val searchView: SearchView, private val collapsed: Ref.BooleanRef) : SearchView.OnSuggestionListener {

		override fun onSuggestionSelect(position: Int): Boolean {
			// not used

			return false
		}

		/**
		 * Copies the clicked row's text into the query without submitting it. It always returns
		 * false, so SearchView's default handling also runs, and a row that converts to null
		 * changes nothing.
		 */
		override fun onSuggestionClick(position: Int): Boolean {
			val cursor = searchView.suggestionsAdapter.cursor

			if (null != cursor && cursor.moveToPosition(position)) {
				val suggestion: CharSequence = searchView.suggestionsAdapter.convertToString(cursor) ?: return false

				searchView.setQuery(suggestion, false)
				collapsed.element = false
				searchView.clearFocus()
			}

			return false
		}
	}

	/**
	 * Only ItemImage entries give a title, their name, and other items give null.
	 */
	class ListItemSource(private val listItem: ViewHolder) : ScrollHelper.ItemSource() {

		override val title: String?
			get() {
				val item = listItem.item()

				return if (item is ItemImage) {
					item.name
				} else {
					null
				}
			}

		override val count: Int
			get() {
				return listItem.itemCount()
			}
	}
}
