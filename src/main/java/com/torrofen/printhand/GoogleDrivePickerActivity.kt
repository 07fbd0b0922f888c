/*
 * Holds the picker's view model plus small helpers for LiveData observation and the search box.
 * PickerViewModel records whether the user is signed in. Once signed in, it rebuilds the item
 * list. The nested comparators sort DriveFolder or DriveFile lists by name or modification time,
 * in either direction. The two search listeners share one BooleanRef flag and the SearchView.
 * Either listener can clear the flag and drop focus, so the other sees the result.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import java.io.File
import java.io.FileOutputStream
import java.util.Comparator
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class GoogleDrivePickerActivity {
    class PickerViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * The account name and token are stored first. Next the state becomes SIGNED_IN, and only
         * then is buildItems run and its result posted to itemsLiveData.
         */
        private suspend fun signedIn(accountName: String, token: String) {
            setAccountName(accountName)
            setAccessToken(token)
            signInState.value = SignInState.SIGNED_IN
            itemsLiveData.value = buildItems()
        }

        /**
         * Only the state changes here, so a stored account name, token or item list stays as it
         * was.
         */
        private suspend fun notSignedIn() {
            signInState.value = SignInState.NOT_SIGNED_IN
        }

        /**
         * The casts throw ClassCastException if anything other than a DriveFolder is passed. The
         * wrapped comparator decides the actual name ordering, for example whether case is
         * ignored.
         */
        class FolderByNameComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFolder
                o2 as DriveFolder

                return comparator.compare(o1.name, o2.name)
            }
        }

        class FileByNameComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFile
                o2 as DriveFile

                return comparator.compare(o1.name, o2.name)
            }
        }

        /**
         * Descending order comes from swapping the arguments to the wrapped comparator. For names
         * "a" and "b", compare returns what the wrapped comparator gives for ("b", "a").
         */
        class FolderByNameDescComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFolder
                o2 as DriveFolder

                return comparator.compare(o2.name, o1.name)
            }
        }

        class FileByNameDescComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFile
                o2 as DriveFile

                return comparator.compare(o2.name, o1.name)
            }
        }

        /**
         * compareValues puts a null modifiedTime before any non-null value. So in ascending order,
         * undated folders come first.
         */
        class FolderByDateComparator : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFolder
                o2 as DriveFolder

                return compareValues(o1.modifiedTime, o2.modifiedTime)
            }
        }

        class FileByDateComparator : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFile
                o2 as DriveFile

                return compareValues(o1.modifiedTime, o2.modifiedTime)
            }
        }

        /**
         * With the arguments swapped, the null ordering flips as well, so undated folders sort
         * last.
         */
        class FolderByDateDescComparator : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFolder
                o2 as DriveFolder

                return compareValues(o2.modifiedTime, o1.modifiedTime)
            }
        }

        class FileByDateDescComparator : Comparator<Any?> {
            override fun compare(o1: Any?, o2: Any?): Int {
                o1 as DriveFile
                o2 as DriveFile

                return compareValues(o2.modifiedTime, o1.modifiedTime)
            }
        }
    }

    /**
     * Equality and hashCode both come from the wrapped lambda. Two observers built from the same
     * function instance compare equal, so either one can be used to match the other in a
     * collection.
     */
    private class FunctionObserver(private val function: (value: Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
        override fun onChanged(value: Any?) {
            function.invoke(value)
        }

        override fun getFunctionDelegate() = function

        override fun equals(other: Any?): Boolean {
            if (other is Observer<*> && other is FunctionAdapter) {
                return getFunctionDelegate() == other.getFunctionDelegate()
            }
            return false
        }

        override fun hashCode() = getFunctionDelegate().hashCode()
    }

    class SuggestionClickListener(private val searchView: SearchView,
                                  private val searchActive: BooleanRef) : SearchView.OnSuggestionListener {

        override fun onSuggestionSelect(position: Int) = false

        /**
         * This always returns false, whether or not a suggestion was applied.
         */
        override fun onSuggestionClick(position: Int): Boolean {
            val cursor = searchView.suggestionsAdapter.cursor
            cursor?.let {
                // If the cursor is null or the position is out of range, nothing happens.
                if (cursor.moveToPosition(position)) {
                    val suggestion = searchView.suggestionsAdapter.convertToString(cursor)
                    suggestion?.let {
                        // Passing false fills the box without submitting the query. The search
                        // flag is then cleared and focus dropped.
                        searchView.setQuery(suggestion, false)
                        searchActive.element = false
                        searchView.clearFocus()
                    }
                }
            }
            return false
        }
    }

    class QueryTextListener(private val searchActive: BooleanRef,
                            private val searchView: SearchView) : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?) = false

        // Texts shorter than three characters are consumed; longer ones end the search input
        override fun onQueryTextChange(newText: String?): Boolean {
            // Traced: null or "ab" returns true and leaves the flag alone. "abc" returns false,
            // sets the flag to false and clears focus.
            return (newText != null && newText.length >= 3).not().also {
                if (!it) {
                    searchActive.element = false
                    searchView.clearFocus()
                }
            }
        }
    }
}
