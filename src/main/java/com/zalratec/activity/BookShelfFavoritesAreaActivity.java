package com.zalratec.activity;

import android.app.Activity;

/**
 * 此页面只是一个占位符。
 */
public class BookShelfFavoritesAreaActivity extends Activity {
}
