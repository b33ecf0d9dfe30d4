/*
 * Keeps the app's reading settings in the "readsetting" SharedPreferences and mirrors each one
 * into a static field of GlobalConfig. loadSettings fills those fields from stored values, using
 * each field's current value as the default, then moves an older stored key, records first-launch
 * state and commits. The setters update the GlobalConfig field first and then queue the same value
 * on the shared editor through putValue, so the value reaches storage only on a later applyEdits
 * or commit. Most getters return the GlobalConfig mirror, while a few flags are read straight
 * through getPrefs.
 */
package com.zalratec.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;

import java.util.HashSet;

import unnamed.DesCryptUtils;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.PrefsUtils;
import unnamed.StatCounter;

public class ConfigManager {
	/**
	 * Shared static state: prefs is the opened preference file, and editor doubles as the
	 * "initialised" marker that isInited tests.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	
	public synchronized static void loadSettings() {
		prefs = ReaderApplication.getAppContext().getSharedPreferences(
				"readsetting", Context.MODE_PRIVATE);

		editor = prefs.edit();
		GlobalConfig.offlineMode = prefs.getBoolean("bookshelf-use-gridview", GlobalConfig.offlineMode);
		GlobalConfig.cacheEnabled = prefs.getBoolean("in-offline-mode", GlobalConfig.cacheEnabled);
		GlobalConfig.splashEnabled = prefs.getBoolean("ad-view-visibale", GlobalConfig.splashEnabled);
		GlobalConfig.showAds = prefs.getBoolean("show-pic-only-in-wifi", GlobalConfig.showAds);
		GlobalConfig.useHttps = prefs.getBoolean("fat-auto-remove-flag", GlobalConfig.useHttps);
		GlobalConfig.pageSize = prefs.getInt("fat-auto-remove-chapter-num", GlobalConfig.pageSize);
		GlobalConfig.autoUpdate = prefs.getBoolean("secret_hide_flag", GlobalConfig.autoUpdate);
		// The stored value goes through DesCryptUtils.decrypt here and setSpds writes it through
		// DesCryptUtils.encrypt, so the two calls must stay paired.
		GlobalConfig.defaultUrl = DesCryptUtils.decrypt(
				prefs.getString("spds", GlobalConfig.defaultUrl));
		GlobalConfig.hasNewVersion = prefs.getBoolean("ebook-download-has-new",
				GlobalConfig.hasNewVersion);
		// migrate the value stored under the old key
		String old_host = prefs.getString("secret_passwords", GlobalConfig.defaultUrl);
		// The default for the old key is the current defaultUrl, so this branch also runs when
		// only defaultUrl is set; the old value is copied over only when defaultUrl is still
		// empty.
		if (!TextUtils.isEmpty(old_host)) {
			editor.remove("secret_passwords");
			if (TextUtils.isEmpty(GlobalConfig.defaultUrl))
				setSpds(old_host);
		}
		GlobalConfig.blockedHosts = PrefsUtils.getStringSet(prefs, "favorite-books", new HashSet<String>());
		// Reads true only on the very first load, because the next line queues false for every
		// later load.
		GlobalConfig.silentMode = prefs.getBoolean("is-first-install", true);
		editor.putBoolean("is-first-install", false);

		StatCounter.getInstance().loadCounters(prefs);
		// The synchronous commit writes the old-key removal and the first-install flag before the
		// method returns.
		editor.commit();

		// This runs after the commit, so GlobalConfig.cacheEnabled becomes false at once but the
		// stored "in-offline-mode" value changes only on a later applyEdits or commit. The editor
		// already exists here, so putValue does not call loadSettings again.
		setOfflineMode(false);
	}
	
	/**
	 * Opens the same file lazily but creates no editor, so isInited stays false after this call.
	 */
	public static SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = ReaderApplication.getAppContext().getSharedPreferences("readsetting", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	public static boolean isInited() {
		return editor != null;
	}
	
	private static boolean checkInited() {
		if (isInited())
			return true;
		LogUtil.error("ConfigManager", "config manager not inited!");
		return false;
	}
	
	/**
	 * apply writes asynchronously; before the editor exists this does nothing, so queued edits are
	 * never lost by calling it early.
	 */
	@SuppressLint("NewApi")
	public static void applyEdits() {
		if (editor != null) {
			editor.apply();
		}
	}
	
	public static SharedPreferences.Editor getEditor() {
		if (editor == null)
			editor = getPrefs().edit();
		return editor;
	}
	
	/**
	 * If loadSettings has not run yet, it runs first; its own setOfflineMode call finds the editor
	 * already created, so there is no recursion. A value type that PrefsUtils.putValue rejects is
	 * only logged.
	 */
	public static void putValue(String name, Object value) {
		if (!checkInited())
			loadSettings(); 
		if (!PrefsUtils.putValue(getEditor(), name, value))
			LogUtil.error("ConfigManager", "config manager set invalue value for key:" + name); 
	}
	
	public static void setUseGridView(boolean enabled) {
		GlobalConfig.offlineMode = enabled;
		putValue("bookshelf-use-gridview", enabled);
	}
	
	public static void setOfflineMode(boolean enabled) {
		GlobalConfig.cacheEnabled = enabled;
		putValue("in-offline-mode", enabled);
	}
	
	public static void setAdViewVisible(boolean visible) {
		GlobalConfig.splashEnabled = visible;
		putValue("ad-view-visibale", visible);
	}
	
	public static void setShowPicOnlyInWifi(boolean show) {
		GlobalConfig.showAds = show;
		putValue("show-pic-only-in-wifi", show);
	}
	
	public static int getAutoRemoveChapterNum() {
		return GlobalConfig.pageSize;
	}
	
	public static void setAutoRemoveChapterNum(int num) {
		GlobalConfig.pageSize = num;
		putValue("fat-auto-remove-chapter-num", num);
	}
	
	public static boolean isSecretHide() {
		return GlobalConfig.autoUpdate;
	}
	
	public static void setSecretHide(boolean hide) {
		GlobalConfig.autoUpdate = hide;
		putValue("secret_hide_flag", hide);
	}
	
	public static void setSpds(String host) {
		// An empty host clears the stored one (the private-shelf password reset).
		if (!TextUtils.isEmpty(host)) {
			GlobalConfig.defaultUrl = host;
			// An empty host is stored without encryption, and loadSettings still passes it through
			// decrypt.
			putValue("spds", DesCryptUtils.encrypt(host));
		} else {
			GlobalConfig.defaultUrl = "";
			putValue("spds", "");
		}
	}

	public static String getSpds() {
		return GlobalConfig.defaultUrl;
	}
	
	public static boolean isLocationPromptShown() {
		return getPrefs().getBoolean("location-prompt-has-shown", false);
	}
	
	public static void markLocationPromptShown() {
		ConfigManager.putValue("location-prompt-has-shown", true);
	}
	
	public static void setEbookDownloadHasNew(boolean hasNew) {
		ConfigManager.putValue("ebook-download-has-new", hasNew);
		GlobalConfig.hasNewVersion = hasNew;
	}
	
	public static void setInUea(boolean uea) {
		putValue("is-in-uea", uea);
	}
	
	public static boolean isInUea() {
		// Reads through getPrefs, which opens the preferences if they are not loaded yet. The default
		// is true when nothing is stored.
		return getPrefs().getBoolean("is-in-uea", true);
	}
}
