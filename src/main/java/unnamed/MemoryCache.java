/*
 * Provides an in-memory key/value cache with a capacity, kept in LRU or insertion order and
 * guarded by a read/write lock. The constructor fills it from a protobuf file named by cacheName,
 * restoring each key and value with Java serialization. Puts evict the first map entry once count
 * reaches capacity. Every removal goes through evict and the onEvict hook that subclasses can
 * override.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MemoryCache<K, V extends Serializable> implements Cache {
    protected ReadWriteLock lock;
    protected String cacheName;
    protected int capacity;
    /**
     * This is the entry count tracked by putInternal, evict and loading, and it is the value
     * compared with capacity.
     */
    protected int count;
    protected Cache.CachePolicy policy;
    protected LinkedHashMap<K, V> map;
    protected boolean modified;

    @Override
    public Object get(Object key) {
        return getAndTouch((K) key);
    }

    @Override
    public void put(Object key, Object value)
    {
        putSynchronized((K)key, (V)value);
    }

    /**
     * In access order, a get moves an entry to the end, so the first entry is the least recently
     * used.
     */
    public MemoryCache(String cacheName, CachePolicy policy, int capacity)
    {
        super();
        lock = new ReentrantReadWriteLock();
        this.cacheName = cacheName;
        this.capacity = capacity;
        this.policy = policy;
        // LRU caches keep entries in access order, others in insertion order
        if (this.policy == CachePolicy.LRUCache)
            map = new LinkedHashMap<K, V>(0, 0.75f, true);
        else
            map = new LinkedHashMap<K, V>(0, 0.75f, false);

        // Loading runs before the parent folder of cacheName is made. modified is reset
        // afterwards, so loaded entries do not count as changes.
        loadFromStorage();
        AppFileStorage.getInstance().makeDir(AppFileStorage.getInstance().parentPath(cacheName));
        modified = false;
    }

    /**
     * Returns the map's entries, in their current order, as an array taken under the read lock.
     */
    public Object[] snapshot()
    {
        lock.readLock().lock();
        Object[] array = this.map.entrySet().toArray();
        lock.readLock().unlock();

        return array;
    }

    @Override
    public boolean containsKey(Object key) {
        try {
            lock.readLock().lock();

            return this.map.containsKey(key);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Takes no lock, so callers must hold one; a null key throws.
     */
    public V lookup(K key) {
        if(key == null) {
            throw new NullPointerException("key == null");
        }
        return this.map.get(key);
    }

    /**
     * Takes the write lock because a get on an access-ordered map reorders it.
     */
    public V getAndTouch(K key) {
        try {
            this.lock.writeLock().lock();
            return lookup(key);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Callers must hold the write lock. For example, with capacity 3 holding A, B and C, putting D
     * finds count 3 >= 3 and evicts A, dropping count to 2; then D is added and count returns to
     * 3. Replacing an existing key evicts its old value first, so count stays the same.
     */
    public void putInternal(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("null");
        }
        V oldValue = this.map.get(key);

        if (oldValue != null) {
            evict(key, oldValue, value);
        } else if (this.count >= this.capacity && !(this.map.isEmpty())) {
            Map.Entry<K, V> entry = this.map.entrySet().iterator().next();
            evict(entry.getKey(), entry.getValue(), null);
        }

        this.map.put(key, value);
        ++this.count;
        this.modified = true;
    }

    public void putSynchronized(K key, V value)
    {
        try
        {
            lock.writeLock().lock();

            putInternal(key, value);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * A missing key still reaches evict with a null value, which skips the map but calls onEvict.
     */
    public void removeInternal(K key) {
        if (key == null) {
            throw new NullPointerException("null");
        }
        V value = this.map.get(key);

        if (value != null) {
            modified = true;
        }
        evict(key, value, null);
    }

    @Override
    public void remove(Object key) {
        try {
            lock.writeLock().lock();

            removeInternal((K) key);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Only a non-null key with a non-null old value is removed from the map and lowers count, but
     * onEvict runs either way.
     */
    protected void evict(K key, V oldValue, V newValue) {
        if (key != null && oldValue != null) {
            this.map.remove(key);
            --this.count;
        }
        onEvict(key, oldValue, newValue);
    }

    protected void onEvict(K key, V oldValue, V newValue) {}

    protected void loadFromStorage()
    {
        byte[] bytes = AppFileStorage.getInstance().readFile(this.cacheName);
        if (bytes != null)
        {
            try
            {
                CacherPersistence.CacherData cacherData = CacherPersistence.CacherData.parseFrom(bytes);
                int nodeCount = cacherData.getNodeCurCount();
                LogUtil.debug("mem cacher", "load count:" + nodeCount);

                // A file with more nodes than capacity is ignored, and a parse failure is logged;
                // in both cases the map stays empty. Entries that fail to deserialize are skipped
                // and left out of count.
                if (this.capacity >= nodeCount)
                {
                    this.map.clear();
                    int realCount = 0;
                    for (int i = 0; i < nodeCount; ++i)
                    {
                        CacherPersistence.CacherNode cacherNode = cacherData.getNodes(i);

                        try
                        {
                            this.map.put((K)deserialize(cacherNode.getKey().toByteArray()), (V)deserialize(cacherNode.getData().toByteArray()));
                            ++realCount;
                        }
                        catch (Exception e)
                        {
                            LogUtil.logException("mem cacher", e);
                        }
                    }

                    this.count = realCount;
                    LogUtil.info("mem cacher", "load succ!");
                    return;
                }

                LogUtil.error("mem cacher", "max is less than load count.");
            }
            catch (InvalidProtocolBufferException ex)
            {
                LogUtil.error("mem cacher", "parse from data fail.");
            }
        }
    }

    /**
     * Reads one object written by Java serialization; I/O and class-not-found errors go to the
     * caller.
     */
    private Object deserialize(byte[] data)
            throws IOException, ClassNotFoundException
    {
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));

        return objectInputStream.readObject();
    }
}
