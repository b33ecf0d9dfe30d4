/*
 * Keeps up to 200 recent search keywords with optional titles in a private preferences file,
 * mirrored in an ordered in-memory map. Each record is stored under its save time as the key, with
 * keyword + "&" + title as the value. load rebuilds the map oldest first by sorting those keys.
 * save, update and remove change the map and the file together under the instance lock.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalratec.ReaderApplication;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

import unnamed.StringUtils;

public class SearchHistory {
	private SharedPreferences preferences = null;
	private LinkedHashMap<String, HistoryEntry> entries = null;
	
	private static SearchHistory instance;
	
	protected SearchHistory() {
		load();
	}
	
	private void load() {
		if (preferences == null) {
			preferences = ReaderApplication.getAppContext().getSharedPreferences("search-favor", Context.MODE_PRIVATE);
		}
		
		if (entries == null) {
			entries = new LinkedHashMap<String, SearchHistory.HistoryEntry>();
			
			// TreeMap sorts the time keys as strings, which gives chronological order only while
			// they all have the same number of digits.
			TreeMap<String, Object> temp = new TreeMap<String, Object>();
			temp.putAll(preferences.getAll());
			
			for (Entry<String, Object> s : temp.entrySet()) {
				String value = (String) s.getValue();
				// Titles have & replaced on save, so the last & splits keyword from title even
				// when the keyword itself contains &.
				int pos = value.lastIndexOf("&");
				String title = "无标题";
				
				// A pos of 0 (an empty keyword) keeps the whole value as the keyword, and a
				// trailing & leaves the default title.
				if (pos > 0) {
					if (pos != value.length() - 1) {
						title = value.substring(pos + 1);
					}
					value = value.substring(0, pos);
				}
				
				entries.put(value, new HistoryEntry(title, s.getKey()));
			}
		}
	}
	
	public static SearchHistory getInstance() {
		if (instance == null) {
			instance = new SearchHistory();
		}
		return instance;
	}
	
	// 保存搜索记录，超过200条时移除最早的一条
	public synchronized void save(String key, String title) {
		Editor editor = preferences.edit();

		String now = String.valueOf(TimeUtils.now());
		// Removing the keyword first moves a repeated search to the end of the map, making it the
		// newest, and drops its old record.
		HistoryEntry previous = entries.remove(key);
		if (previous != null) {
			editor.remove(previous.key);
		}
		entries.put(key, new HistoryEntry(title, now));
		
		// The first map entry is the oldest, so the 201st save evicts the earliest remaining
		// keyword.
		if (entries.size() > 200) {
			Entry<String, HistoryEntry> oldEntry = entries.entrySet().iterator().next();
			entries.remove(oldEntry.getKey());
			
			editor.remove(oldEntry.getValue().key);
		}

		if (StringUtils.isBlank(title)) {
			editor.putString(now, key + "&");
		} else {
			editor.putString(now, key + "&" + title.replaceAll("&", " "));
		}

		editor.commit();
	}
	
	public synchronized void update(String keyword, String title) {
		if (StringUtils.isBlank(title)) {
			return;
		}
		
		Editor editor = preferences.edit();
		HistoryEntry entry = entries.get(keyword);
		
		if (entry == null) {
			// An unknown keyword is saved as a new entry; Java locks are reentrant, so the nested
			// synchronized call is allowed.
			save(keyword, title);
			return;
		}

		entry.title = title;

		// Rewrites the record under its existing time key, so its position in the history does not
		// change.
		editor.putString(entry.key, keyword + "&" + title.replaceAll("&", " "));
		editor.commit();
	}
	
	public synchronized void remove(String key) {
		if (entries.containsKey(key)) {
			HistoryEntry entry = entries.get(key);
			entries.remove(key);
			
			Editor editor = preferences.edit();	
			editor.remove(entry.key);
			editor.commit();
		}
	}
	
	// 获得搜索历史
	public synchronized List<SearchHistoryItem> getHistory() {
		List<SearchHistoryItem> result = new ArrayList<SearchHistoryItem>(entries.size());
		
		for (Entry<String, HistoryEntry> entry : entries.entrySet()) {
			result.add(new SearchHistoryItem(entry.getKey(), entry.getValue().title));
		}
		
		return result;
	}
	
	public synchronized int size() {
		return entries.size();
	}
	
	public synchronized boolean hasKey(String key) {
		return entries.containsKey(key);
	}
	
	public static class SearchHistoryItem {
		public String title;
		public String keyword;
		
		SearchHistoryItem(String key, String title) {
			this.title = title;
			this.keyword = key;
		}
	}
	
	class HistoryEntry {
		String key;
		String title;
		
		HistoryEntry(String title, String key) {
			this.key = key;
			
			if (StringUtils.isBlank(title)) {
				this.title = "无标题";
			} else {
				this.title = title;
			}
		}
	}
}
