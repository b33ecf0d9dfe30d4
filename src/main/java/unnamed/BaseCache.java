/*
 * Each value is addressed by a path string built from its key and group. Reads check an
 * access-ordered LinkedHashMap first, then fall back to reading and Java-deserializing a file
 * through AppFileStorage. Values found on disk are remembered in memory, which is trimmed to
 * capacity by evicting the least recently accessed paths. The memory map is guarded by
 * synchronizing on itself, while disk reads and writes run outside that lock. put and store cast
 * values to Serializable, so stored values must implement it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A two-level disk cache with an in-memory LRU front. Every entry has a key and an optional group
 * (the book id); on disk it lives at {@code cacheName + group + "/" + key} under AppFileStorage,
 * or {@code cacheName + key} when the group is null. put() writes through the memory front and
 * the disk; store() writes only the disk (bulk downloads). At most {@code capacity} entries stay
 * in memory; sizeOf() weighs an entry for subclasses that want to report it.
 */
public class BaseCache<K, V> {
    private static final String TAG = "BaseCache";
    protected final String cacheName;
    protected final int capacity;
    /**
     * The access-order flag true makes get and put move a path to the end of the map, so iterating
     * from the start in remember reaches the least recently used entry first.
     */
    private final LinkedHashMap<String, V> memory = new LinkedHashMap<String, V>(0, 0.75f, true);

    public BaseCache(String cacheName, int capacity) {
        // Normalizing the trailing slash lets pathOf concatenate without checking, so "ch" and
        // "ch/" yield the same paths.
        this.cacheName = cacheName.endsWith("/") ? cacheName : cacheName + "/";
        // A capacity below 1 is raised to 1, so remember always keeps at least the newest entry.
        this.capacity = capacity < 1 ? 1 : capacity;
    }

    /** The weight of one value; the default counts entries. */
    protected int sizeOf(V value) {
        return 1;
    }

    private String groupDir(String group) {
        return cacheName + safeName(group);
    }

    /**
     * With cacheName "ch/": key 5 and group null gives "ch/5"; key null and group "b1" gives
     * "ch/b1"; key 5 and group "b1" gives "ch/b1/5".
     */
    protected String pathOf(K key, String group) {
        if (group == null) {
            return cacheName + safeName(String.valueOf(key));
        }
        if (key == null) {
            return cacheName + safeName(group);
        }
        return groupDir(group) + "/" + safeName(String.valueOf(key));
    }

    /** File-system safe form of a key part (no separators). */
    private static String safeName(String s) {
        // For example, "a:b/c" becomes "a_b_c", so a key part never creates extra directory
        // levels.
        return s.replace('/', '_').replace('\\', '_').replace(':', '_');
    }

    public V get(K key, String group) {
        // When both key and group are null there is no path, so null is returned without touching
        // memory or disk.
        if (key == null && group == null) {
            return null;
        }
        String path = pathOf(key, group);
        synchronized (memory) {
            V v = memory.get(path);
            if (v != null) {
                return v;
            }
        }
        // On a memory miss the file is read and decoded. A value found there is remembered, so the
        // next get for the same path is answered from memory.
        V v;
        try {
            v = (V) getValue(path);
        } catch (ClassCastException e) {
            LogUtil.logException(TAG, e);
            v = null;
        }
        if (v != null) {
            remember(path, v);
        }
        return v;
    }

    public boolean put(K key, String group, V value) {
        if (value == null || (key == null && group == null)) {
            return false;
        }
        String path = pathOf(key, group);
        remember(path, value);
        // Returns the result of the disk write; the value has already been placed in memory either
        // way.
        return putValue(path, (Serializable) value);
    }

    public boolean store(K key, String group, V value) {
        if (value == null || (key == null && group == null)) {
            return false;
        }
        String path = pathOf(key, group);
        synchronized (memory) {
            // Dropping the memory copy makes a later get read the value just written to disk, not
            // an older one left in memory.
            memory.remove(path);
        }
        return putValue(path, (Serializable) value);
    }

    public boolean contains(K key, String group) {
        if (key == null && group == null) {
            return false;
        }
        String path = pathOf(key, group);
        synchronized (memory) {
            if (memory.containsKey(path)) {
                return true;
            }
        }
        // Falls back to checking whether the file exists, without reading or decoding it.
        return AppFileStorage.getInstance().fileExists(path);
    }

    /**
     * The number of entries stored in the group (the key names an entry of it and is not
     * needed). 0 when the group has none.
     */
    public int size(K key, String group) {
        if (group == null) {
            return contains(key, null) ? 1 : 0;
        }
        // Counts the files in the group's directory on disk, ignoring the key. A directory that
        // cannot be listed gives 0.
        File dir = new File(AppFileStorage.getInstance().getBasePath() + "/" + groupDir(group));
        String[] names = dir.list();
        if (names == null) {
            return 0;
        }
        int n = 0;
        for (String name : names) {
            // Names containing "-temp-" are not counted, so a directory holding "1", "2" and
            // "3-temp-x" gives 2.
            if (!name.contains("-temp-")) {
                n++;
            }
        }
        return n;
    }

    public void remove(K key, String group) {
        if (key == null && group == null) {
            return;
        }
        String path = pathOf(key, group);
        synchronized (memory) {
            memory.remove(path);
        }
        AppFileStorage.getInstance().deleteFile(path);
    }

    /** Drops every entry of a group, in memory and on disk. */
    public void removeAll(String group) {
        if (group == null) {
            return;
        }
        String prefix = groupDir(group) + "/";
        synchronized (memory) {
            // Matching paths are collected first and removed afterwards, because removing entries
            // from keySet while iterating it would throw ConcurrentModificationException.
            List<String> gone = new ArrayList<String>();
            for (String path : memory.keySet()) {
                if (path.startsWith(prefix)) {
                    gone.add(path);
                }
            }
            for (String path : gone) {
                memory.remove(path);
            }
        }
        AppFileStorage.getInstance().removeDir(groupDir(group));
    }

    private void remember(String path, V value) {
        synchronized (memory) {
            memory.put(path, value);
            // After the put, the map may exceed capacity by one. The iterator then removes entries
            // from the least recently accessed end until the size fits. With capacity 2 holding A
            // then B, putting C removes A.
            Iterator<Map.Entry<String, V>> it = memory.entrySet().iterator();
            while (memory.size() > capacity && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /** Writes one value to the named file by Java serialization. */
    protected boolean putValue(String name, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // The whole object is serialized into memory first and then handed to writeFile as one
            // byte array. Any exception, including NotSerializableException, is logged and yields
            // false.
            return AppFileStorage.getInstance().writeFile(name, bytes.toByteArray());
        } catch (Exception e) {
            LogUtil.logException(TAG, e);
            return false;
        }
    }

    /** Reads one value written by putValue; null when the file is missing or unreadable. */
    protected Serializable getValue(String name) {
        // A missing file, an empty file and an undecodable file all give null, which get treats as
        // a miss.
        if (!AppFileStorage.getInstance().fileExists(name)) {
            return null;
        }
        byte[] data = AppFileStorage.getInstance().readFile(name);
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return (Serializable) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, e);
            return null;
        }
    }
}
