// Stand-in for androidx.recyclerview:recyclerview-selection (not served by the registry here).
package androidx.recyclerview.selection

import android.os.Bundle

/** Saves and restores a selection's keys in a Bundle. */
abstract class StorageStrategy<K> {
    /**
     * The library converts whole Selections via asBundle and asSelection; this stub instead stores
     * bare keys under a given name.
     */
    abstract fun save(keys: Collection<K>, bundle: Bundle, name: String)
    abstract fun restore(bundle: Bundle, name: String): List<K>?

    companion object {
        @JvmStatic
        fun createStringStorage(): StorageStrategy<String> = object : StorageStrategy<String>() {
            override fun save(keys: Collection<String>, bundle: Bundle, name: String) =
                bundle.putStringArrayList(name, ArrayList(keys))
            override fun restore(bundle: Bundle, name: String): List<String>? = bundle.getStringArrayList(name)
        }

        @JvmStatic
        fun createLongStorage(): StorageStrategy<Long> = object : StorageStrategy<Long>() {
            override fun save(keys: Collection<Long>, bundle: Bundle, name: String) =
                bundle.putLongArray(name, keys.toLongArray())
            override fun restore(bundle: Bundle, name: String): List<Long>? = bundle.getLongArray(name)?.toList()
        }
    }
}
