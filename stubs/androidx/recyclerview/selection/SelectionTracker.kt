// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry here):
// keeps the selected keys, tells observers and rebinds the changed rows. A long press on a row
// selects it; while anything is selected a tap toggles the row under it.
package androidx.recyclerview.selection

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class SelectionTracker<K> private constructor(
    private val id: String,
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val detailsLookup: ItemDetailsLookup<K>,
    private val storage: StorageStrategy<K>,
    private val predicate: SelectionPredicate<K>
) {
    private val selected = LinkedHashSet<K>()
    private val observers = mutableListOf<SelectionObserver<K>>()

    /**
     * Returns a fresh copy on every read, so a Selection that is held does not follow later
     * changes, unlike the library, whose getSelection gives a live view.
     */
    val selection: Selection<K> get() = Selection(LinkedHashSet(selected))

    fun hasSelection(): Boolean = selected.isNotEmpty()

    fun isSelected(key: K?): Boolean = key != null && selected.contains(key)

    fun select(key: K): Boolean {
        if (selected.contains(key) || !predicate.canSetStateForKey(key, true)) return false
        if (!predicate.canSelectMultiple()) clearSelection()
        selected.add(key)
        changed(key, true)
        notifySelectionChanged()
        return true
    }

    fun deselect(key: K): Boolean {
        if (!selected.contains(key) || !predicate.canSetStateForKey(key, false)) return false
        selected.remove(key)
        changed(key, false)
        notifySelectionChanged()
        return true
    }

    fun setItemsSelected(keys: Iterable<K>, selected: Boolean): Boolean {
        var any = false
        for (key in keys) {
            if (this.selected.contains(key) == selected || !predicate.canSetStateForKey(key, selected)) continue
            if (selected) this.selected.add(key) else this.selected.remove(key)
            changed(key, selected)
            any = true
        }
        if (any) notifySelectionChanged()
        return any
    }

    fun clearSelection(): Boolean {
        if (selected.isEmpty()) return false
        val keys = selected.toList()
        selected.clear()
        for (key in keys) changed(key, false)
        observers.forEach { it.onSelectionCleared() }
        notifySelectionChanged()
        return true
    }

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun onSaveInstanceState(state: Bundle) {
        storage.save(selected, state, KEY_PREFIX + id)
    }

    fun onRestoreInstanceState(state: Bundle?) {
        val keys = state?.let { storage.restore(it, KEY_PREFIX + id) } ?: return
        setItemsSelected(keys, true)
        observers.forEach { it.onSelectionRestored() }
    }

    private fun changed(key: K, state: Boolean) {
        observers.forEach { it.onItemStateChanged(key, state) }
        val position = keyProvider.getPosition(key)
        if (position != RecyclerView.NO_POSITION) recyclerView.adapter?.notifyItemChanged(position, SELECTION_CHANGED_MARKER)
    }

    private fun notifySelectionChanged() {
        observers.forEach { it.onSelectionChanged() }
    }

    private fun toggleAt(e: MotionEvent, longPress: Boolean): Boolean {
        val details = detailsLookup.getItemDetails(e) ?: return false
        val key = details.getSelectionKey() ?: return false
        if (!longPress && !hasSelection() && !details.inSelectionHotspot(e)) return false
        if (isSelected(key)) deselect(key) else select(key)
        return true
    }

    init {
        val detector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                toggleAt(e, true)
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return e.actionMasked == MotionEvent.ACTION_UP && hasSelection() && toggleAt(e, false)
            }
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    abstract class SelectionObserver<K> {
        open fun onItemStateChanged(key: K, selected: Boolean) {}
        /**
         * Nothing in this stub calls it, unlike the library, which calls it when the adapter's
         * data set changes.
         */
        open fun onSelectionRefresh() {}
        open fun onSelectionChanged() {}
        open fun onSelectionRestored() {}
        open fun onSelectionCleared() {}
    }

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
        abstract fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean
        abstract fun canSelectMultiple(): Boolean
    }

    class Builder<K>(
        private val selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        private val storage: StorageStrategy<K>
    ) {
        private var predicate: SelectionPredicate<K> = SelectionPredicates.createSelectAnything()

        fun withSelectionPredicate(predicate: SelectionPredicate<K>): Builder<K> = apply { this.predicate = predicate }

        fun build(): SelectionTracker<K> =
            SelectionTracker(selectionId, recyclerView, keyProvider, detailsLookup, storage, predicate)
    }

    companion object {
        const val SELECTION_CHANGED_MARKER = "Selection-Changed"
        private const val KEY_PREFIX = "androidx.recyclerview.selection:"
    }
}
