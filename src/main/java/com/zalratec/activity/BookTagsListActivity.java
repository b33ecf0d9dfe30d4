/*
 * Turns the tag extras into the list query bundle that BookListActivity expects, then lets that
 * class build the page.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.ConfigProto;
import unnamed.StringUtils;

/**
 * 分类标签下的书籍列表，由 BookCategoryFragment 打开，extras 为 query、name 和 item。
 * The list itself is BookListActivity's; the tag is handed on as its list query.
 */
public class BookTagsListActivity extends BookListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String tag = intent.getStringExtra("query");
		String title = intent.getStringExtra("name");
		// The category item carries the same name; it stands in when the plain extras are missing.
		ConfigProto.BookListItemInfo item = (ConfigProto.BookListItemInfo) intent.getSerializableExtra("item");
		if (StringUtils.isBlank(tag) && item != null) {
			tag = item.getItemname();
		}
		if (StringUtils.isBlank(title)) {
			title = tag;
		}
		// Lists by category name come from the same list service as the top lists (the query is
		// the tag), as in BookCategoryActivity.
		Bundle param = new Bundle();
		// The tag is URL-encoded before it becomes the query, while the title falls back to the
		// plain tag.
		param.putString("query", Uri.encode(tag));
		param.putString("name", title);
		intent.putExtra("bundle", param);
		// Runs after the bundle is on the intent, so the parent's onCreate already sees it.
		super.onCreate(savedInstanceState);
	}
}
