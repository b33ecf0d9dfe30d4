/*
 * Picks the app's style resource from the night-theme setting in ReadSettings.
 */
package com.zalratec.control;

import com.suku.book.R;

import unnamed.ReadSettings;

// 主题管理器
public class ThemeManager {
	private static ThemeManager instance;

	public static ThemeManager getInstance() {
		if (instance == null)
			instance = new ThemeManager();
		return instance;
	}

	private ThemeManager() {
	}

	public ThemeMode getCurrentTheme() {
		if (ReadSettings.getInstance().isNightTheme()) {
			return ThemeMode.ThemeNight;
		} else {
			return ThemeMode.ThemeDay;
		}
	}

	public int getThemeResId() {
		return resIdFor(getCurrentTheme());
	}

	/**
	 * Any mode other than ThemeNight, including ThemeDay, resolves to the day style.
	 */
	public int resIdFor(ThemeMode mode) {
		switch (mode) {
		case ThemeNight:
			return R.style.NightDefaultTheme;

		case ThemeDay:
		default:
			return R.style.DayDefaultTheme;
		}
	}

	public static enum ThemeMode {
		ThemeDay, ThemeNight
	};
}
