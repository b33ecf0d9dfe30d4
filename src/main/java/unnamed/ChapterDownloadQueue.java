/*
 * Sorts bookshelf items into a loose list (areaFlag 0) and one ChapterGroup for each other
 * areaFlag, and keeps counters about them. load rebuilds everything from a list. findItem turns an
 * item id into an ItemRef holding the item's position, and removeItems and addItems delete or move
 * items by those positions. mGroups and mGroupHash hold the same groups, as a list indexed by
 * ItemRef.groupIndex and as a map by id, so every change must update both. The counters are
 * adjusted step by step rather than recounted, except group 1's readyCount.
 */
package unnamed;

import android.text.TextUtils;

import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.DirectoryMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChapterDownloadQueue {
    /**
     * Number of items held. load sets it, removeItems lowers it, and addItems leaves it unchanged
     * because it only moves items.
     */
    private int total;
    /**
     * Counts items whose record hasNew() and that are not in group 1.
     */
    private int finishedCount;
    /**
     * Orders items newest read timestamp first, and by name when timestamps are equal. For
     * example, timestamps 200 and 100 give a diff of 100, returned as -100, so the item with 200
     * sorts first.
     */
    private java.util.Comparator<BookshelfController.BookshelfItem> mItemComparator = new java.util.Comparator() {
        public int compare(Object first, Object second)
        {
            return this.compareItems(((BookshelfController.BookshelfItem) first), ((BookshelfController.BookshelfItem) second));
        }
        
        public int compareItems(BookshelfController.BookshelfItem lhs, BookshelfController.BookshelfItem rhs)
        {
            int diff = lhs.record.getReadTimestamp() - rhs.record.getReadTimestamp();
            if (diff == 0) {
                return lhs.meta.getName().compareTo(rhs.meta.getName());
            } else {
                return -diff;
            }
        }
    };
    /**
     * Orders groups by ascending id.
     */
    private java.util.Comparator<ChapterGroup> mGroupComparator = new java.util.Comparator() {
        public int compare(Object first, Object second)
        {
            return this.compareGroups(((ChapterGroup) first), ((ChapterGroup) second));
        }
        
        public int compareGroups(ChapterGroup a, ChapterGroup b)
        {
            return a.getId() - b.getId();
        }
    };
    List<ChapterGroup> mGroups = new ArrayList<ChapterGroup>();
    List<BookshelfController.BookshelfItem> mLooseItems = new ArrayList<BookshelfController.BookshelfItem>();
    HashMap<Integer, ChapterGroup> mGroupHash = new HashMap<Integer, ChapterGroup>();
    
    /**
     * Records where an item sat when findItem built the ref: groupIndex into mGroups (-1 for a
     * loose item) and itemIndex within that list. Positions go stale after any removal or
     * insertion, so refs must be rebuilt before they are reused.
     */
    public static class ItemRef {
        BookshelfController.BookshelfItem item;
        int groupIndex;
        int itemIndex;
        /**
         * findItem fills this with the owning group's id, or 0 for a loose item. removeItems,
         * addItems and CacheIndex read it back as a group id.
         */
        int groupSize;
        
        public ItemRef(BookshelfController.BookshelfItem item, int groupIndex, int itemIndex, int groupSize)
        {
            this.groupIndex = groupIndex;
            this.itemIndex = itemIndex;
            this.groupSize = groupSize;
            this.item = item;
        }
        
        public int getGroupSize()
        {
            return this.groupSize;
        }
        
        public String getItemId()
        {
            return this.item.record.getId();
        }
        
        public BookshelfController.BookshelfItem getItem()
        {
            return this.item;
        }
        
        public int getItemIndex()
        {
            return this.itemIndex;
        }
        
        public int getGroupIndex()
        {
            return this.groupIndex;
        }
    }

    public ChapterDownloadQueue()
    {
        super();
    }

    /**
     * Counts items outside group 3. findGroup returns null for an empty or absent group 3, which
     * then counts as 0.
     */
    public int countOpen()
    {
        ChapterGroup group = this.findGroup(3);
        return total - (group == null ? 0 : group.getSize());
    }

    public boolean isEmpty()
    {
        if (this.mLooseItems != null && this.mLooseItems.size() != 0) {
            return false;
        }
        else if (this.mGroups != null && this.mGroups.size() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * An areaFlag of 0 asks about the loose list; any other value asks whether that group exists
     * and holds items.
     */
    public boolean hasItems(int areaFlag)
    {
        if (areaFlag == 0) {
            return this.mLooseItems != null && this.mLooseItems.size() > 0;
        } else if (this.mGroupHash == null || this.mGroupHash.size() == 0) {
            return false;
        } else {
            ChapterGroup group = this.mGroupHash.get(areaFlag);
            if (group == null || group.getSize() <= 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int groupCount()
    {
        if (this.mGroups == null) {
            return 0;
        } else {
            return this.mGroups.size();
        }
    }
    
    public enum DirType {
        DIR_TYPE_MAIN,
        DIR_TYPE_LOCAL,
        DIR_TYPE_FAT,
        DIR_TYPE_CJ,
        DIR_TYPE_NORMAL;

        private DirType() {
        }
    }

    public int getFinishedCount()
    {
        return finishedCount;
    }

    public ChapterGroup getGroup(int index)
    {
        if (this.mGroups != null && index >= 0 && index < this.mGroups.size()) {
            return this.mGroups.get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns null for a group that is absent or empty. It also returns null for 0, because loose
     * items are never stored as a group.
     */
    public ChapterGroup findGroup(int groupId)
    {
        if (this.mGroups != null && this.hasItems(groupId)) {
            return this.mGroupHash.get(groupId);
        } else {
            return null;
        }
    }

    public int getLooseCount()
    {
        if (this.mLooseItems == null) {
            return 0;
        } else {
            return this.mLooseItems.size();
        }
    }

    public List<BookshelfController.BookshelfItem> getLooseItems()
    {
        return mLooseItems;
    }

    /**
     * Rebuilds everything from scratch and always returns true. In group 1, readyCount counts
     * items whose progress index reaches ConfigManager.getAutoRemoveChapterNum(); in other groups
     * it counts hasNew items. For example, a loose hasNew item A, a hasNew item B in group 1 past
     * the threshold and a hasNew item C in group 2 give total 3, finishedCount 2 (A and C), and
     * readyCount 1 in both groups.
     */
    public boolean load(List<BookshelfController.BookshelfItem> items)
    {
        this.mGroups.clear();
        this.mLooseItems.clear();
        this.mGroupHash.clear();
        finishedCount = 0;
        total = 0;
        java.util.Iterator it = items.iterator();
        while (it.hasNext()) {
            BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) it.next();
            int areaFlag = item.record.getAreaFlag();
            boolean hasNew = item.record.hasNew();
            total++;
            if (hasNew) {
                finishedCount++;
            }
            if (areaFlag == 0) {
                mLooseItems.add(item);
            } else {
                ChapterGroup group;
                if (mGroupHash.containsKey(areaFlag)) {
                    group = mGroupHash.get(areaFlag);
                    group.addItem(item);
                } else {
                    group = new ChapterGroup(areaFlag);
                    group.addItem(item);
                    mGroups.add(group);
                    mGroupHash.put(Integer.valueOf(areaFlag), group);
                    group.readyCount = 0;
                }
                if (areaFlag == 1) {
                    if (item.getProgressIndex() >= ConfigManager.getAutoRemoveChapterNum()) {
                        group.readyCount++;
                    }
                    // Undoes the increment above so that finishedCount leaves out group 1.
                    if (hasNew) {
                        finishedCount--;
                    }
                } else if (hasNew) {
                    group.readyCount++;
                }
            }
        }
        // Groups are created in the order their flags first appear, so they are sorted by id once
        // at the end, before DirectoryMap.pruneUnused is called.
        Collections.sort(this.mGroups, this.mGroupComparator);
        DirectoryMap.getInstance().pruneUnused();
        return true;
    }

    /**
     * Scans the loose items first, then each group in mGroups order, and returns the first match.
     * A null, empty or unknown id gives null.
     */
    public ChapterDownloadQueue.ItemRef findItem(String itemId) {
        if (TextUtils.isEmpty(itemId))
            return null;

        if (mLooseItems != null && mLooseItems.size() > 0) {
            for (int i = 0; i < mLooseItems.size(); i++) {
                BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) mLooseItems.get(i);
                if (itemId.equals(item.record.getId())) {
                    return new ItemRef(item, -1, i, 0);
                }
            }
        }

        if (mGroups != null && mGroups.size() != 0) {
            for (int i = 0; i < mGroups.size(); i++) {
                ChapterGroup g = mGroups.get(i);
                if (g != null && g.getSize() != 0) {
                    for (int j = 0; j < g.getSize(); j++) {
                        BookshelfController.BookshelfItem item = g.getItem(j);
                        if (itemId.equals(item.record.getId())) {
                            return new ItemRef(item, i, j, g.getId());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counters are adjusted before any item is removed. Each hasNew item outside group 1 lowers
     * finishedCount, and also lowers its group's readyCount when that group is in mGroupHash.
     * Group 1's readyCount is recounted afterwards because it depends on progress, not on hasNew.
     * The refs must hold current positions.
     */
    public int removeItems(HashMap<String, ItemRef> items) {
        if (items == null || items.size() == 0)
            return 0;

        for (ItemRef ref : items.values()) {
            int groupId = ref.getGroupSize();
            if (groupId != 1 && ref.item.record.hasNew()) {
                finishedCount--;
                ChapterGroup source = mGroupHash.get(groupId);
                if (source != null) {
                    source.readyCount--;
                }
            }
        }
        int count = removeMatching(items, false);
        ChapterGroup firstGroup = mGroupHash.get(1);
        if (firstGroup != null) {
            firstGroup.updateReadyCount();
        }
        removeEmptyGroups();
        // Lowered by the count from removeMatching, which includes every ref it visited.
        total -= count;
        return count;
    }

    /**
     * Moves the referenced items into the loose list (areaFlag 0) or into the group with that id,
     * creating the group if needed, and returns how many were moved. Refs from group 3 stay where
     * they are. If no ref could be moved, it returns 0 and changes nothing.
     */
    public int addItems(HashMap<String, ChapterDownloadQueue.ItemRef> items, int areaFlag)
    {
        if (items == null || items.size() == 0)
            return 0;

        int moved = this.removeMatching(items, true);
        if (this.mGroups == null || moved == 0)
            return 0;

        for (ItemRef ref : items.values()) {
            int groupId = ref.getGroupSize();
            // Only moves into or out of group 1 change finishedCount, since it leaves out group 1:
            // leaving group 1 adds one and entering it subtracts one.
            if (this.isRemovable(groupId) && ref.item.record.hasNew()) {
                if (groupId == 1 && areaFlag != 1) {
                    finishedCount++;
                } else if (groupId != 1 && areaFlag == 1) {
                    finishedCount--;
                }
            }
        }

        if (areaFlag == 0) {
            insertMatching(items, null, true);
            sortLooseItems();
        } else {
            ChapterGroup group;
            if (mGroupHash.containsKey(areaFlag)) {
                group = mGroupHash.get(areaFlag);
            } else {
                group = new ChapterGroup(areaFlag);
                mGroupHash.put(Integer.valueOf(areaFlag), group);
                // The new group is appended, not placed by id, so mGroups is not re-sorted here.
                mGroups.add(group);
            }
            insertMatching(items, group, true);
            sortGroup(group);
            if (areaFlag == 1) {
                group.updateReadyCount();
            }
        }
        // Recounted after every move, since items may have left group 1 as well as entered it.
        ChapterGroup firstGroup = mGroupHash.get(1);
        if (firstGroup != null) {
            firstGroup.updateReadyCount();
        }
        this.removeEmptyGroups();
        return moved;
    }

    /**
     * Deletes the items at the positions held by the refs; with removableOnly set, refs from group
     * 3 are skipped. A position out of range removes nothing but is still counted in the result.
     */
    private int removeMatching(HashMap<String, ChapterDownloadQueue.ItemRef> items, boolean removableOnly)
    {
        if (items == null || items.size() == 0)
            return 0;

        ItemRef refs[] = items.values().toArray(new ItemRef[items.size()]);
        // highest indices first, so removing one entry does not shift the ones still to come
        Arrays.sort(refs, new Comparator<ItemRef>() {
            @Override
            public int compare(ItemRef lhs, ItemRef rhs)
            {
                if (lhs.groupIndex != rhs.groupIndex) {
                    return rhs.groupIndex - lhs.groupIndex;
                } else {
                    return rhs.itemIndex - lhs.itemIndex;
                }
            }
        });
        ChapterGroup group;
        int removed = 0;
        int count = refs.length;
        int index = 0;
        while (index < count) {
            ItemRef ref = refs[index];
            if (removableOnly && !isRemovable(ref.getGroupSize())) {
                index++;
                continue;
            }
            // A groupIndex of -1 marks a loose item. Loose refs are handled last because -1 is the
            // lowest index.
            if (ref.groupIndex != -1) {
                group = this.getGroup(ref.groupIndex);
                if (group != null && ref.itemIndex >= 0 && ref.itemIndex < group.getSize()) {
                    group.getItems().remove(ref.itemIndex);
                }
            } else if (ref.itemIndex >= 0 && ref.itemIndex < mLooseItems.size()) {
                mLooseItems.remove(ref.itemIndex);
            }
            removed++;
            index++;
        }
        return removed;
    }

    /**
     * Appends the refs' items to group, or to the loose list when group is null, in descending
     * order of their old positions. Callers re-sort afterwards except for group 3, where this
     * order stays.
     */
    private int insertMatching(HashMap<String, ChapterDownloadQueue.ItemRef> items, ChapterDownloadQueue.ChapterGroup group, boolean removableOnly) {
        if (items == null || items.size() == 0)
            return 0;

        ItemRef refs[] = items.values().toArray(new ItemRef[items.size()]);
        Arrays.sort(refs, new Comparator<ItemRef>() {
            @Override
            public int compare(ItemRef lhs, ItemRef rhs) {
                if (lhs.groupIndex != rhs.groupIndex) {
                    return rhs.groupIndex - lhs.groupIndex;
                } else {
                    return rhs.itemIndex - lhs.itemIndex;
                }
            }
        });
        int inserted = 0;
        for (int i = 0; i < refs.length; i++) {
            if (!removableOnly || this.isRemovable(refs[i].getGroupSize())) {
                if (group == null) {
                    mLooseItems.add(refs[i].item);
                } else {
                    group.addItem(refs[i].item);
                }
                inserted++;
            }
        }
        return inserted;
    }

    private void sortLooseItems()
    {
        if (this.mLooseItems == null || this.mLooseItems.size() == 0)
            return;
        if (this.mItemComparator == null)
            return;
        Collections.sort(this.mLooseItems, this.mItemComparator);
    }

    private void sortGroup(ChapterDownloadQueue.ChapterGroup group)
    {
        if (group == null || group.getSize() == 0)
            return;
        if (!this.isSortable(group.getId()))
            return;
        if (this.mItemComparator == null)
            return;
        Collections.sort(group.getItems(), this.mItemComparator);
    }

    /**
     * Walks backwards so a removal does not shift entries still to be checked. Each empty group is
     * dropped from mGroups, mGroupHash and DirectoryMap together.
     */
    public void removeEmptyGroups()
    {
        if (this.mGroups != null) {

            for (int i = this.mGroups.size() - 1; i >= 0; i--) {
                if (this.mGroups.get(i).getSize() == 0) {
                    int groupId = this.mGroups.get(i).getId();
                    DirectoryMap.getInstance().removeId(groupId);
                    this.mGroups.remove(i);
                    this.mGroupHash.remove(Integer.valueOf(groupId));
                }
            }
        }
    }

    /**
     * Group 3 is the only group that keeps its insertion order.
     */
    private boolean isSortable(int groupId)
    {
        if (groupId != 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Group 3 items are the only ones addItems leaves in place.
     */
    private boolean isRemovable(int groupId)
    {
        if (groupId != 3) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * List of items sharing one areaFlag id. The enclosing queue maintains readyCount. getItems
     * returns the live list, which removeMatching edits in place.
     */
    public static class ChapterGroup {
        private List<BookshelfController.BookshelfItem> items;
        private int groupId;
        protected int readyCount;

        public ChapterGroup(int groupId)
        {
            super();
            this.groupId = groupId;
            this.items = new ArrayList();
        }

        /**
         * Keeps the given list itself rather than copying it.
         */
        public ChapterGroup(int groupId, List<BookshelfController.BookshelfItem> items)
        {
            super();
            this.groupId = groupId;
            this.items = items;
        }

        public void addItem(BookshelfController.BookshelfItem item)
        {
            this.items.add(item);
        }

        public String getName()
        {
            return DirectoryMap.getInstance().getNameById(this.groupId);
        }

        public int getSize()
        {
            if (this.items == null || this.items.size() == 0) {
                return 0;
            } else {
                return this.items.size();
            }
        }

        /**
         * An index out of range gives null.
         */
        public BookshelfController.BookshelfItem getItem(int index)
        {
            if (index >= 0 && index < this.getSize()) {
                return this.items.get(index);
            } else {
                return null;
            }
        }

        public List<BookshelfController.BookshelfItem> getItems()
        {
            return this.items;
        }

        public int getReadyCount()
        {
            return this.readyCount;
        }

        public int getId()
        {
            return this.groupId;
        }

        /**
         * Recounts only for group 1, using the same threshold rule as load. For any other group,
         * or an empty group 1, the stored count is left unchanged.
         */
        public void updateReadyCount()
        {
            if (this.groupId != 1 || this.items == null || this.items.size() == 0) {
                return;
            }
            this.readyCount = 0;
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) it.next();
                if (item.getProgressIndex() >= ConfigManager.getAutoRemoveChapterNum()) {
                    this.readyCount++;
                }
            }
        }
    }
}
