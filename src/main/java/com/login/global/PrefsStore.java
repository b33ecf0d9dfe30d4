/*
 * Thin wrapper over the private "login" SharedPreferences. Reads give "" or false for a missing
 * key. Each put writes one key with apply(), which updates the in-memory values at once and writes
 * to disk in the background.
 */
package com.login.global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sign-in screen's saved values (user name, hashed password, save and auto-login flags).
 */
public class PrefsStore {
    private static final String PREFS_NAME = "login";
    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
