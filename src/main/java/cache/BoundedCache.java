/*
 * Lets subclasses weigh entries through entrySize, while LruCache does the counting and the
 * eviction.
 */
package cache;

import androidx.collection.LruCache;

/**
 * A memory cache bounded by the total size of its entries (each entry's size given by
 * {@link #entrySize}, 1 unless overridden): when a put goes over the bound, the least recently
 * used entries are dropped. Over androidx's LruCache.
 */
public class BoundedCache<K, V> extends LruCache<K, V> {

	public BoundedCache(int maxSize) {
		super(maxSize);
	}

	/** The size an entry counts for (in the same unit as the bound). */
	protected int entrySize(K key, V value) {
		return 1;
	}

	/**
	 * This is final so every size goes through entrySize. The cache adds an entry's size on put
	 * and subtracts it on removal, so an entry's size must not change while it is cached.
	 */
	@Override
	protected final int sizeOf(K key, V value) {
		return entrySize(key, value);
	}

	/** Drops every entry. */
	public void clear() {
		evictAll();
	}
}
