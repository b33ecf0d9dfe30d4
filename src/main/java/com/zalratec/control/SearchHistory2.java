/*
 * Keeps up to ten recent search keywords, each with a type and a freeze flag. The list is held in
 * a LinkedHashMap that is loaded lazily from the "search-history" preferences. Insertion order is
 * recency order: adding a keyword moves it to the end, the oldest entry is evicted from the front,
 * and reads return the list newest first.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalratec.ReaderApplication;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PrefsUtils;
import unnamed.StringUtils;

/**
 * 历史记录管理类
 */
public class SearchHistory2 {

	private static SearchHistory2 instance;
	
	protected String historyKey = "history";
	private LinkedHashMap historyMap = null;
	private SharedPreferences mPreferences = null;
	
	protected SearchHistory2() {
		
	}
	
	/**
	 * Loads once. Every public method calls this first, so the preferences and the map are ready
	 * before use.
	 */
	private void loadHistroy() {
		if (mPreferences == null) {
			mPreferences = ReaderApplication.getAppContext().getSharedPreferences("search-history", Context.MODE_PRIVATE);
		}
		
		if (historyMap == null) {
			historyMap = (LinkedHashMap) PrefsUtils.getJsonMap(mPreferences, historyKey, new LinkedHashMap());
		}
	}
	
	public static SearchHistory2 getInstance() {
		if (instance == null)
			instance = new SearchHistory2();
		return instance;
	}
	
	/**
	 * 添加历史记录
	 */
	public synchronized void addHistory(String keyword, int type) {
		addHistory(keyword, type, false);
	}
	
	public synchronized void addHistory(String keyword, int type, boolean freeze) {
		if (StringUtils.isBlank(keyword))
			return;
		loadHistroy();
		// Removing then reinserting moves an existing keyword to the end, marking it newest. A
		// frozen entry keeps its old type.
		JSONObject jsonObject = (JSONObject) historyMap.remove(keyword);
		try {
			if (jsonObject != null) {
				if (!jsonObject.optBoolean("freeze", false)) {
					jsonObject.put("type", type);
				}
			} else {
				jsonObject = new JSONObject();
				jsonObject.put("freeze", freeze);
				jsonObject.put("type", type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		historyMap.put(keyword, jsonObject);
		
		// 限制Map的长度
		if (historyMap.size() > 10) {
			historyMap.remove(historyMap.keySet().iterator().next());
		}
		Editor editor = mPreferences.edit();
		PrefsUtils.putJsonMap(editor, historyKey, historyMap);
	}
	
	
	public static class SearchItem {
		public String keyword = "";
		public int type = 0;
	}
	
	
	/**
	 * 清空历史记录
	 */
	public synchronized void clear2() {
		loadHistroy();
		Editor editor = mPreferences.edit();
		// Clears the whole preferences file. The in-memory map is emptied only if the commit
		// succeeds, so the two stay in step.
		if (editor.clear().commit()) {
			historyMap.clear();
		}
	}
	
	/**
	 * 获取历史记录，最新的在前
	 */
	public synchronized SearchItem[] getHistory() {
		loadHistroy();
		SearchItem[] list = new SearchItem[historyMap.size()];
		Iterator iterator = historyMap.keySet().iterator();
		// Fills the array from its last slot with the oldest key. For keys a, b, c added in that
		// order, the result is c, b, a.
		for (int i = historyMap.size() - 1; i >= 0; i--) {
			
			list[i] = new SearchItem();
			list[i].keyword = iterator.next().toString();
			JSONObject jsonObject;
			try {
				// The type is read from the value's string form; if that text fails to parse, the
				// type falls back to 0.
				jsonObject = new JSONObject(historyMap.get(list[i].keyword).toString());
				list[i].type = jsonObject.optInt("type", 0);
			} catch (JSONException e) {
				list[i].type = 0;
				e.printStackTrace();
			}
		}
		return list;
	}
}
