/*
 * Keeps a lasting two-way mapping between group names and integer ids. The mapping is stored in
 * the "dir-map" SharedPreferences as name-to-int entries and rebuilt into two in-memory maps when
 * the singleton is first used. A read/write lock guards both maps, and ids 0 to 3 have fixed names
 * that bypass the maps. New ids count up from the largest stored id, and never start below 10.
 * pruneUnused drops every mapping whose id is not used by any record of type 10 from
 * BookshelfController.
 */
package com.zalratec.control;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.LogUtil;
import unnamed.ReadRecord;

public class DirectoryMap {

	private HashMap<String, Integer> builtinIds;
	private Map<Integer, String> idToName;
	private Map<String, Integer> nameToId;
	/**
	 * Holds the last id handed out; getOrCreateId hands out the next one up.
	 */
	private AtomicInteger idCounter = new AtomicInteger(10);
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	protected ReadWriteLock lock;
	
	private static class InstanceHolder {
		public static final DirectoryMap INSTANCE = new DirectoryMap();
	}
	
	private DirectoryMap() {
		
		prefs = ReaderApplication.getAppContext().getSharedPreferences(
				"dir-map", ReaderApplication.getAppContext().MODE_PRIVATE);
		editor = prefs.edit();
		lock = new ReentrantReadWriteLock();
		idToName = new HashMap<Integer, String>();
		int max = 10;
		try {
			// Every stored value is treated as an Integer. Any failure while reading is swallowed,
			// and the maps keep whatever was loaded before it.
			nameToId = (Map<String, Integer>) prefs.getAll();
			for (Map.Entry<String, Integer> entry : nameToId.entrySet()) {
				if (entry.getValue() > max)
					max = entry.getValue();
				idToName.put(entry.getValue(), entry.getKey());
			}
		} catch (Throwable ex) {
			// unreadable stored mappings are ignored
		}
		if (nameToId == null)
			nameToId = new HashMap<String, Integer>();
		// For these names, getOrCreateId returns the listed id instead of creating one, but only
		// while the name has no stored mapping of its own.
		builtinIds = new HashMap<String, Integer>();
		builtinIds.put("养肥区", -1);
		builtinIds.put("藏经阁", 2);
		builtinIds.put("本地书籍", -1);
		builtinIds.put("书架", -1);
		idCounter.set(max);
	}
	
	public static DirectoryMap getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Ids with no stored name get a fallback label with the id appended, so a name is always
	 * returned.
	 */
	public String getNameById(int id) {
		switch (id) {
		case 0:
			return "书架";
		case 1:
			return "养肥区";
		case 2:
			return "藏经阁";
		case 3:
			return "本地书籍";
		}
		try {
			lock.readLock().lock();
			if (idToName.containsKey(id))
				return idToName.get(id);
			else
				return "匿名分组" + id;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Returns -2 for an empty name or one of 20 or more characters, -1 for a name already mapped,
	 * -3 once more than 1200 names are stored, and otherwise a built-in id or a new one. Example:
	 * with 14 as the highest stored id, a new name gets 15, which is saved at once.
	 */
	public int getOrCreateId(String name) {
		if (!TextUtils.isEmpty(name)  && name.length() < 20) {
			try {
				lock.writeLock().lock();
				if (!nameToId.containsKey(name)) {
					if (builtinIds.containsKey(name)) {
						return builtinIds.get(name);
					}
					if (nameToId.size() > 1200) {
						return -3;
					}
					int val = idCounter.addAndGet(1);
					nameToId.put(name, val);
					idToName.put(val, name);
					editor.putInt(name, val);
					editor.commit();
					return val;
				} else {
					return -1;
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
		return -2;
	}
	
	/**
	 * An id that is already in use leaves the maps and storage unchanged.
	 */
	public void putMapping(String name, int val) {
		if (!TextUtils.isEmpty(name)) {
			try {
				lock.writeLock().lock();
				if (!idToName.containsKey(val)) {
					nameToId.put(name, val);
					idToName.put(val, name);
					editor.putInt(name, val);
					editor.commit();
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
	}
	
	public void removeId(int id) {
		// Ids below 10 are never removed here.
		if (id >= 10) {
			try {
				lock.writeLock().lock();
				if (idToName.containsKey(id)) {
					String name = idToName.get(id);
					nameToId.remove(name);
					idToName.remove(id);
					editor.remove(name);
					editor.commit();
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
	}
	
	public void pruneUnused() {
		try {
			lock.writeLock().lock();
			List<ReadRecord> records = BookshelfController.getInstance().
					getRecordsByType(10);
			// With no records of type 10, every mapping is wiped and numbering restarts at 10.
			if (records == null || records.size() == 0) {
				nameToId.clear();
				idToName.clear();
				editor.clear();
				editor.commit();
				idCounter.set(10);
				return;
			}
			HashSet<Integer> valuesInUse = new HashSet<Integer>();
			for (ReadRecord rec : records) {
				valuesInUse.add(rec.getAreaFlag());
			}
			// Only ids that match some record's area flag survive; each removal updates both maps
			// and the stored entry.
			Iterator<Map.Entry<Integer, String>> it = idToName.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> entry = it.next();
				if (!valuesInUse.contains(entry.getKey())) {
					nameToId.remove(entry.getValue());
					editor.remove(entry.getValue());
					it.remove();
				}
			}
			editor.commit();
		} catch (Throwable ex) {
			LogUtil.logException("dir", ex);
		} finally {
			lock.writeLock().unlock();
		}
	}
}
