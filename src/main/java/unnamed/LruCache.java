/*
 * Keeps recently used values in memory and evicts the least recently used once the summed weight
 * passes a bound. Every public method is synchronized on the cache, so the map and the running
 * size total always change together. put adds the new value's weight, subtracts the weight of any
 * value it replaced, and then trims.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe in-memory LRU cache bounded by the total size of its values. The bound is
 * {@code maxSize * unitMb} megabytes; {@link #sizeOf} weighs one value (1 by default, so a
 * subclass that does not override it counts entries).
 */
public class LruCache<K, V> {
    /**
     * Access order (third argument true) makes get and put move an entry to the tail, so iteration
     * starts at the least recently used one.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
    private final long maxSize;
    private long size;

    public LruCache(int maxSize, int unitMb) {
        // Computed in long so large products do not overflow: maxSize 64 with unitMb 8 gives 64 ×
        // 8 × 1024 × 1024 = 536870912.
        this.maxSize = (long) maxSize * unitMb * 1024L * 1024L;
    }

    protected int sizeOf(V value) {
        return 1;
    }

    public synchronized V get(K key) {
        if (key == null) {
            return null;
        }
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        if (key == null || value == null) {
            return null;
        }
        V old = map.put(key, value);
        size += sizeOf(value);
        if (old != null) {
            size -= sizeOf(old);
        }
        trimToSize();
        return old;
    }

    public synchronized V remove(K key) {
        if (key == null) {
            return null;
        }
        V old = map.remove(key);
        if (old != null) {
            size -= sizeOf(old);
        }
        return old;
    }

    public synchronized void clear() {
        map.clear();
        size = 0;
    }

    public synchronized int size() {
        return map.size();
    }

    private void trimToSize() {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        // Drops the least recently used entries, but always keeps the newest one.
        while (size > maxSize && map.size() > 1 && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            size -= sizeOf(eldest.getValue());
            it.remove();
        }
    }
}
