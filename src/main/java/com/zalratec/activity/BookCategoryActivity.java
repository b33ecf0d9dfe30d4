/*
 * Shows two grids of category names, taken from the boy and girl favourite string arrays. A tap
 * reads the tapped cell's text and opens BookListActivity with that text as both query and name.
 * Because it extends BaseActivity, the setContentView call also applies the status-bar handling
 * and view injection.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalratec.widget.NoScrollingGridView;
import com.suku.book.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.LogUtil;

/** 书籍分类 */
public class BookCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private static final String TAG = "com.zalratec.activity.BookCategoryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_category);
		
		// This private method is separate from BaseActivity's and only fills the grids. It must
		// follow setContentView because it looks the grids up by id.
		initStatusBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initStatusBar() {

		NoScrollingGridView bookFavoriteForBoy = (NoScrollingGridView) findViewById(R.id.book_category_grid_view_boy_favorite);
		bookFavoriteForBoy.setAdapter(createAdapter(getResources().getStringArray(R.array.boy_favorite_category)));
		bookFavoriteForBoy.setOnItemClickListener(this);
		
		NoScrollingGridView bookFavoriteForgirl = (NoScrollingGridView) findViewById(R.id.book_category_grid_view_girl_favorite);
		bookFavoriteForgirl.setAdapter(createAdapter(getResources().getStringArray(R.array.girl_favorite_category)));
		bookFavoriteForgirl.setOnItemClickListener(this);
	}
	
	/**
	 * Each string becomes a one-key map under "name", bound to the cell's
	 * category_grid_view_button. For example, {"A","B"} yields two cells labelled A and B.
	 */
	private SimpleAdapter createAdapter(String [] items){
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (String item : items) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", item);
			data.add(map);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				data,
				R.layout.gridview_item_category,
				new String[] { "name" },
				new int[] { R.id.category_grid_view_button }
		);
		
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogUtil.info(TAG, "onItemSelected, position=" + position);
		// The query is read from the cell text rather than the position, so one handler serves
		// both grids.
		TextView textView = (TextView)( view.findViewById(R.id.category_grid_view_button));
		String query = textView.getText().toString();
		String name = query;
		Intent intentAction = new Intent(this, BookListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		bundle.putString("name", name);
		// The extras are nested under "bundle", which BookListActivity reads with
		// getBundle("bundle"). isPublishList and isAuthorList are not set, so they read as false
		// there.
		intentAction.putExtra("bundle", bundle);
		startActivity(intentAction);
	}
}
