/*
 * Keeps the entries in a LinkedHashMap guarded by the instance lock, while database work and evict
 * callbacks run after the lock is released. A put of a new key at capacity first takes the eldest
 * entry out, then stores and saves the value, then deletes the evicted row and reports it.
 * Replacing a key reports the old value after the new one is saved. The first BookMeta seen fixes
 * the tier whose rows this cache may delete.
 */
package unnamed;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded cache whose entries are database rows. It starts with the rows the query returns (in
 * the query's order, so the oldest-modified row is evicted first), writes each put through
 * {@link JsonCache.Persistable#save()} and deletes the row of an entry that leaves the cache.
 * Subclasses hear about every replaced, removed or evicted entry through {@link #evict}.
 */
public class ListenerLruCache<K, V extends JsonCache.Persistable> implements Cache<K, V> {
    private static final String TAG = "ListenerLruCache";
    private final LinkedHashMap<K, V> map;
    private final int capacity;
    /** The BookMeta type of this cache's rows, -1 until known. */
    private int tierType = -1;

    public ListenerLruCache(QueryBuilder<V, ?> query, CachePolicy policy, int capacity) {
        this.capacity = capacity;
        // With the LRUCache policy the map keeps access order, so get moves an entry to the end
        // and the eldest entry is the least recently used. Otherwise it keeps insertion order, and
        // replacing a key does not move it.
        this.map = new LinkedHashMap<K, V>(0, 0.75f, policy == CachePolicy.LRUCache);
        if (query != null) {
            try {
                List<V> rows = query.query();
                for (V row : rows) {
                    if (row != null && row.getKey() != null) {
                        // Rows are not trimmed to capacity here, and a later put of a new key
                        // evicts only one entry, so an oversized load stays over capacity.
                        map.put((K) row.getKey(), row);
                        noteTier(row);
                    }
                }
            } catch (Exception e) {
                // A failed query is logged, and the cache starts with whatever rows were already
                // added.
                LogUtil.logException(TAG, e);
            }
        }
    }

    /**
     * Called after an entry was replaced (newValue is the new one), removed or evicted
     * (newValue null). Nothing by default.
     */
    protected void evict(K key, V oldValue, V newValue) {
    }

    @Override
    public synchronized V get(K key) {
        if (key == null) {
            return null;
        }
        return map.get(key);
    }

    @Override
    public void put(K key, V value) {
        if (key == null || value == null) {
            return;
        }
        K evictedKey = null;
        V evictedValue = null;
        V old;
        synchronized (this) {
            old = map.get(key);
            // Only a new key can evict. The isEmpty check stops a capacity of 0 from failing on an
            // empty map, so such a cache still holds one entry. With capacity 2 holding A and B,
            // putting C removes A in insertion order.
            if (old == null && map.size() >= capacity && !map.isEmpty()) {
                Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
                Map.Entry<K, V> eldest = it.next();
                evictedKey = eldest.getKey();
                evictedValue = eldest.getValue();
                it.remove();
            }
            noteTier(value);
            value.updateLastModifyTime();
            map.put(key, value);
        }
        if (evictedValue != null) {
            // Deleting the evicted row and saving the new value happen outside the lock, so other
            // threads are not held up by database writes.
            deleteRow(evictedValue);
            evict(evictedKey, evictedValue, null);
        }
        value.save();
        if (old != null) {
            // The replaced value's row is not deleted; only the callback hears about it.
            evict(key, old, value);
        }
    }

    @Override
    public synchronized boolean containsKey(K key) {
        return key != null && map.containsKey(key);
    }

    @Override
    public void remove(K key) {
        if (key == null) {
            return;
        }
        V old;
        synchronized (this) {
            // Only the map change is locked; the row deletion and callback follow outside the
            // lock.
            old = map.remove(key);
        }
        if (old != null) {
            deleteRow(old);
            evict(key, old, null);
        }
    }

    public synchronized int size() {
        return map.size();
    }

    /**
     * Deletes the row of an entry leaving this cache. Several caches may share one table as
     * tiers told apart by BookMeta's type (BookInfoCache); a row that has meanwhile moved to
     * another tier is left alone.
     */
    private void deleteRow(V value) {
        if (value instanceof BookMeta && tierType != -1) {
            // Reads the current row by id to see which tier it belongs to now.
            BookMeta row = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class)
                    .getBookInfoDao().queryForId(((BookMeta) value).getId());
            // A row that is missing from the table still falls through to delete.
            if (row != null && row.getType() != tierType) {
                return;
            }
        }
        value.delete();
    }

    private void noteTier(V value) {
        // Only the first BookMeta sets the tier; later values of another type do not change it.
        if (tierType == -1 && value instanceof BookMeta) {
            tierType = ((BookMeta) value).getType();
        }
    }
}
