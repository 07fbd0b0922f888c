// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry here).
package androidx.recyclerview.selection

open class Selection<K> internal constructor(internal val keys: LinkedHashSet<K>) : Iterable<K> {
    override fun iterator(): Iterator<K> = keys.toList().iterator()
    fun size(): Int = keys.size
    fun isEmpty(): Boolean = keys.isEmpty()
    operator fun contains(key: K?): Boolean = key != null && keys.contains(key)
}

/**
 * Unlike the library's MutableSelection, this stub has no add, remove or clear, so it stays empty.
 */
class MutableSelection<K> : Selection<K>(LinkedHashSet())
