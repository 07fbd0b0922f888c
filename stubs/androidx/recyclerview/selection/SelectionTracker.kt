// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry): a small
// working tracker with the members the pickers call. Keys are kept in insertion order; a long press on
// an item selects it, a tap toggles it while a selection exists; bound items are rebound on change.
package androidx.recyclerview.selection

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

abstract class ItemDetailsLookup<K> {
    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int
        abstract fun getSelectionKey(): K?
    }

    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?
}

abstract class ItemKeyProvider<K>(val scope: Int) {
    abstract fun getKey(position: Int): K?
    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
        const val SCOPE_CACHED = 1
    }
}

class StorageStrategy<K> private constructor(private val type: Class<K>) {
    internal fun asBundleValue(keys: Collection<K>): java.io.Serializable = ArrayList(keys)

    @Suppress("UNCHECKED_CAST")
    internal fun fromBundleValue(value: Any?): List<K> = (value as? ArrayList<*>)?.mapNotNull { type.cast(it) } ?: emptyList()

    companion object {
        @JvmStatic
        fun createLongStorage(): StorageStrategy<Long> = StorageStrategy(java.lang.Long::class.java as Class<Long>)

        @JvmStatic
        fun createStringStorage(): StorageStrategy<String> = StorageStrategy(String::class.java)
    }
}

object SelectionPredicates {
    @JvmStatic
    fun <K> createSelectAnything(): SelectionTracker.SelectionPredicate<K> = object : SelectionTracker.SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
        override fun canSetStateAtPosition(position: Int, nextState: Boolean) = true
        override fun canSelectMultiple() = true
    }

    @JvmStatic
    fun <K> createSelectSingleAnything(): SelectionTracker.SelectionPredicate<K> = object : SelectionTracker.SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
        override fun canSetStateAtPosition(position: Int, nextState: Boolean) = true
        override fun canSelectMultiple() = false
    }
}

/** The selected keys. */
open class Selection<K> internal constructor(internal val keys: LinkedHashSet<K>) : Iterable<K> {
    fun size(): Int = keys.size
    fun isEmpty(): Boolean = keys.isEmpty()
    fun contains(key: K?): Boolean = keys.contains(key)
    override fun iterator(): Iterator<K> = keys.toList().iterator()
}

class SelectionTracker<K> private constructor(
    private val selectionId: String,
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val detailsLookup: ItemDetailsLookup<K>,
    private val storage: StorageStrategy<K>,
    private val predicate: SelectionPredicate<K>
) {
    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
        abstract fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean
        abstract fun canSelectMultiple(): Boolean
    }

    abstract class SelectionObserver<K> {
        open fun onItemStateChanged(key: K, selected: Boolean) {}
        open fun onSelectionRefresh() {}
        open fun onSelectionChanged() {}
        open fun onSelectionRestored() {}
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
            SelectionTracker(selectionId, recyclerView, keyProvider, detailsLookup, storage, predicate).also { it.attach() }
    }

    private val observers = mutableListOf<SelectionObserver<K>>()
    val selection: Selection<K> = Selection(LinkedHashSet())

    private fun attach() {
        val gestures = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                detailsLookup.getItemDetails(e)?.getSelectionKey()?.let { select(it) }
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!hasSelection()) return false
                val key = detailsLookup.getItemDetails(e)?.getSelectionKey() ?: return false
                if (isSelected(key)) deselect(key) else select(key)
                return true
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = gestures.onTouchEvent(e) && hasSelection()
        })
    }

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun hasSelection(): Boolean = !selection.isEmpty()

    fun isSelected(key: K?): Boolean = selection.contains(key)

    fun select(key: K): Boolean {
        if (isSelected(key) || !predicate.canSetStateForKey(key, true)) return false
        if (!predicate.canSelectMultiple()) clearQuietly()
        selection.keys.add(key)
        changed(listOf(key), true)
        return true
    }

    fun deselect(key: K): Boolean {
        if (!isSelected(key) || !predicate.canSetStateForKey(key, false)) return false
        selection.keys.remove(key)
        changed(listOf(key), false)
        return true
    }

    fun setItemsSelected(keys: Iterable<K>, selected: Boolean): Boolean {
        val touched = keys.filter { predicate.canSetStateForKey(it, selected) && (if (selected) selection.keys.add(it) else selection.keys.remove(it)) }
        if (touched.isNotEmpty()) changed(touched, selected)
        return touched.isNotEmpty()
    }

    fun clearSelection(): Boolean {
        val touched = clearQuietly()
        if (touched.isNotEmpty()) changed(touched, false)
        return touched.isNotEmpty()
    }

    private fun clearQuietly(): List<K> = selection.keys.toList().also { selection.keys.clear() }

    private fun changed(keys: List<K>, selected: Boolean) {
        for (key in keys) {
            val position = keyProvider.getPosition(key)
            if (position >= 0) recyclerView.adapter?.notifyItemChanged(position)
            observers.forEach { it.onItemStateChanged(key, selected) }
        }
        observers.forEach { it.onSelectionChanged() }
    }

    fun onSaveInstanceState(state: Bundle) {
        state.putSerializable(KEY_PREFIX + selectionId, storage.asBundleValue(selection.keys))
    }

    fun onRestoreInstanceState(state: Bundle?) {
        @Suppress("DEPRECATION")
        val keys = storage.fromBundleValue(state?.getSerializable(KEY_PREFIX + selectionId))
        if (keys.isEmpty()) return
        selection.keys.clear()
        selection.keys.addAll(keys)
        recyclerView.adapter?.notifyDataSetChanged()
        observers.forEach { it.onSelectionRestored() }
        observers.forEach { it.onSelectionChanged() }
    }

    companion object {
        private const val KEY_PREFIX = "androidx.recyclerview.selection:"
    }
}
