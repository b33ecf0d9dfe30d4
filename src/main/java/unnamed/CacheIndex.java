/*
 * Indexes ItemRef entries by item id and also files each id under the key returned by its ref's
 * getGroupSize(). put and remove keep both maps in step. removeGroup drops a whole group's ids
 * from both maps. size and contains look only at the id map.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CacheIndex {
    public HashMap<String, ChapterDownloadQueue.ItemRef> entries = new HashMap<String, ChapterDownloadQueue.ItemRef>();
    public HashMap<Integer, HashSet<String>> idsByGroup = new HashMap<Integer, HashSet<String>>();

    public int size() {
        return entries.size();
    }

    public int countInGroup(int groupId) {
        if (idsByGroup.containsKey(groupId)) {
            return idsByGroup.get(groupId).size();
        } else {
            return 0;
        }
    }

    public void clear() {
        idsByGroup.clear();
        entries.clear();
    }

    public void removeGroup(int groupId) {
        if (idsByGroup.containsKey(groupId)) {
            Iterator<String> it = idsByGroup.get(groupId).iterator();
            while (it.hasNext()) {
                entries.remove(it.next());
            }
            idsByGroup.remove(groupId);
        }
    }

    /**
     * The group key is ref.getGroupSize(). For refs built by ChapterDownloadQueue.findItem this is
     * the owning group's id, or 0 for a loose item. A group's id set is created the first time
     * that key is seen.
     */
    public void put(String itemId, ChapterDownloadQueue.ItemRef ref) {
        entries.put(itemId, ref);
        int groupId = ref.getGroupSize();
        if (!idsByGroup.containsKey(groupId)) {
            idsByGroup.put(groupId, new HashSet<String>());
        }
        idsByGroup.get(groupId).add(itemId);
    }

    /**
     * Unknown ids are ignored. An id set left empty stays in idsByGroup, and countInGroup then
     * reports 0 for it.
     */
    public void remove(String itemId) {
        ChapterDownloadQueue.ItemRef ref;
        int groupId;
        if (entries.containsKey(itemId)) {
            ref = entries.get(itemId);
            groupId = ref.getGroupSize();
            if (idsByGroup.containsKey(groupId)) {
                idsByGroup.get(groupId).remove(itemId);
            }
            entries.remove(itemId);
        }
    }

    /**
     * Returns the live map, not a copy, in the map type that ChapterDownloadQueue.removeItems and
     * addItems take.
     */
    public HashMap<String, ChapterDownloadQueue.ItemRef> getEntries() {
        return this.entries;
    }

    public boolean contains(String id) {
        return entries.containsKey(id);
    }
}
