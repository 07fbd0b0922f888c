package com.torrofen.printhand

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DropboxPickerActivity {
    private class FunctionObserver<T>(private val function: (T) -> Unit) :
        Observer<T>, FunctionAdapter {
        override fun onChanged(value: T) {
            function.invoke(value)
        }

        override fun equals(other: Any?): Boolean {
            if (other is Observer<*> && other is FunctionAdapter) {
                // Two wrappers are equal when they wrap the same function object, so removing an
                // observer with a fresh wrapper around the same lambda still matches the
                // registered one.
                return getFunctionDelegate() == (other as FunctionAdapter).getFunctionDelegate()
            }
            return false
        }

        override fun hashCode(): Int {
            // Hashes the wrapped function so the hash agrees with equals; two wrappers of one
            // lambda land in the same bucket.
            return getFunctionDelegate().hashCode()
        }

        override fun getFunctionDelegate(): Function<*> {
            return function
        }
    }

    class SuggestionClickListener(
        private val searchView: SearchView,
        private val suppressQuery: BooleanRef
    ) : SearchView.OnSuggestionListener {
        /**
         * This method is called when a suggestion has been actually chosen (clicked on).
         *
         * @param position The absolute position in the list of the selected item.
         * @return Whether the application has handled the event. Return `false` from
         * this function to allow the search manager to process the event (i.e., launch
         * an intent based on the values in the suggestion row) or return `true` to
         * prevent further processing. If this method returns `false`, also
         * remember to call [SearchView.setQuery] with the
         * query string specified by the cursor to display the desired query text in
         * the search bar.
         */
        override fun onSuggestionClick(position: Int): Boolean {
            val cursor: Cursor? = searchView.suggestionsAdapter.cursor
            // A null cursor or a position the cursor cannot move to leaves the query and flag
            // untouched.
            if (cursor != null && cursor.moveToPosition(position)) {
                val query: CharSequence? = searchView.suggestionsAdapter.convertToString(cursor)
                if (query != null) {
                    // false only fills the box; submission is left to the search manager once this
                    // returns false.
                    searchView.setQuery(query, false)
                    suppressQuery.element = false
                    searchView.clearFocus()
                }
            }
            // Returning false even after the query text was set leaves the default suggestion
            // handling in place.
            return false
        }

        /**
         * This method is called when a suggestion has been highlighted (scrolled onto) or otherwise selected.
         *
         * @param position The absolute position in the list of the selected item.
         * @return Whether the application has handled the event.
         */
        override fun onSuggestionSelect(position: Int): Boolean {
            return false
        }
    }

    class QueryTextListener(
        private val suppressQuery: BooleanRef,
        private val searchView: SearchView
    ) : SearchView.OnQueryTextListener {

        override fun onQueryTextChange(newText: String?): Boolean {
            return false
        }

        // Queries shorter than three characters are swallowed instead of submitted
        override fun onQueryTextSubmit(query: String?): Boolean {
            // A null query or one of 0, 1 or 2 characters returns true, which tells the SearchView
            // the submit is handled and stops it; "abc" (length 3) goes through and returns false.
            val consume = query == null || query.length < 3
            if(!consume){
                // The flag is cleared before focus is dropped, so whatever reacts to the focus
                // change already sees the query as allowed.
                suppressQuery.element = false
                searchView.clearFocus()
            }
            return consume
        }
    }

    class PickerViewModel{
        private class FolderNameComparator internal constructor(private val comparator: java.util.Comparator<String?>) : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                // Every element sorted with this must be an ItemFolder; any other type fails with
                // ClassCastException.
                return comparator.compare((lhs as ItemFolder).name, (rhs as ItemFolder).name)
            }
        }
        private class FileNameComparator internal constructor(private val comparator: java.util.Comparator<String>) : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                return comparator.compare((lhs as ItemFile).name, (rhs as ItemFile).name)
            }
        }
        private class FolderNameDescComparator internal constructor(private val comparator: java.util.Comparator<String?>) : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                // Arguments are swapped against the ascending comparator to reverse the order,
                // which keeps ties equal instead of negating a result.
                return comparator.compare((rhs as ItemFolder).name, (lhs as ItemFolder).name)
            }
        }
        private class FileNameDescComparator internal constructor(private val comparator: java.util.Comparator<String>) : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                return comparator.compare((rhs as ItemFile).name, (lhs as ItemFile).name)
            }
        }
        private class FolderDateComparator : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                // compareValues orders nulls before non-null values, so undated folders come first
                // here and last in the descending order.
                return compareValues((lhs as ItemFolder).date, (rhs as ItemFolder).date)
            }
        }
        private class FileSizeComparator : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                return compareValues((lhs as ItemFile).size, (rhs as ItemFile).size)
            }
        }

        private class FolderDateDescComparator : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                return compareValues((rhs as ItemFolder).date, (lhs as ItemFolder).date)
            }
        }
        private class FileSizeDescComparator : java.util.Comparator<Any?> {
            override fun compare(lhs: Any?, rhs: Any?): Int {
                return compareValues((rhs as ItemFile).size, (lhs as ItemFile).size)
            }
        }

        // Hands the downloaded file back on the main thread
        private suspend fun showDownloadedFile(uri: Uri, mimeType: String) {
            withContext(Dispatchers.Main) {
                // If the folder listing was replaced, the cached items are restored and the folder
                // reloaded before the result is delivered.
                if (!isFolderLoaded) {
                    currentItems = cachedItems
                    loadFolder(currentFolder.value)
                }
                deliverResult(Intent().setDataAndType(uri, mimeType))
                // DONE is set only after the result intent has been handed over.
                downloadState.value = DownloadState.DONE
            }
        }

        private suspend fun showDownloadError() {
            withContext(Dispatchers.Main) {
                downloadState.value = DownloadState.ERROR
            }
        }

        // Stores the credentials and opens the root folder on the main thread
        private suspend fun completeSignIn(token: String, account: String): ItemFolder {
            // Credentials and state are written on the main thread so observers of authState never
            // see SIGNED_IN before the token and account are stored.
            return withContext(Dispatchers.Main) {
                accessToken = token
                accountId = account
                authState.value = AuthState.SIGNED_IN
                // The root is a folder with an empty name, a zero date and an empty path; it is
                // kept as rootFolder and loaded at once.
                val root = ItemFolder("", 0L, "")
                rootFolder = root
                loadFolder(root)
                root
            }
        }

        private suspend fun showSignedOut() {
            withContext(Dispatchers.Main) {
                authState.value = AuthState.NOT_SIGNED_IN
            }
        }

    }
}
