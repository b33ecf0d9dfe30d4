/*
 * Four-operation contract for keyed caches; CachePolicy names which entry an implementation evicts
 * when it is full.
 */
package unnamed;

/**
 * A keyed cache. MemoryCache keeps its entries in memory (optionally loaded from a snapshot file),
 * ListenerLruCache keeps them in a database table.
 */
public interface Cache<K, V> {

    /** Order in which entries leave a full cache. */
    enum CachePolicy {
        /** least recently used first */
        LRUCache,
        /** first inserted first */
        FIFOCache
    }

    V get(K key);

    void put(K key, V value);

    boolean containsKey(K key);

    void remove(K key);
}
