/*
 * Builds a ViewPager with one BookCategoryFragment per category in the config from
 * BookCategoryManager. Each fragment receives its category under the "book_category" argument key.
 * A tab title is prepared from each category's name, but the indicator is hidden in onCreate. If
 * the config is null, the pager gets no adapter and stays empty.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;
import com.suku.book.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BookCategoryManager;
import unnamed.ConfigProto;

/** 书籍分类 */
public class BookCategoryActivityV2 extends BaseActivity {

	private static final String TAG = TopListActivity.class.getName();

	private ConfigProto.ConfigSet 	categoryConfig;
	private ViewPager 				viewPager;
	private TabIndicator			tabIndicator;

	private BookCategoryFragment[] 	fragments;
	private FragmentPagerAdapter 	pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_category_v2);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		tabIndicator = (TabIndicator)findViewById(R.id.tabindicator);
		SimpleActionBar actionBar = (SimpleActionBar)findViewById(R.id.action_bar);
		actionBar.refresh();
		tabIndicator.setVisibility(View.GONE);
		initStatusBar();
	}

	private void initStatusBar() {


		// A null config leaves fragments, pagerAdapter and the tabs unset.
		categoryConfig = BookCategoryManager.getInstance().getConfig();

		if(categoryConfig != null){
			// The array length equals the config's category count, and the adapter's getCount
			// returns that length, so positions line up with the config indices.
			fragments = new BookCategoryFragment[categoryConfig.getCategoryconfigsCount()];

			ArrayList<TabIndicator.TabItem> sections = new ArrayList<TabIndicator.TabItem>();

			for(int index = 0;index < fragments.length;index++){

				sections.add(new TabIndicator.TabItem(categoryConfig.getCategoryconfigs(index).getName(),0));

				fragments[index] = new BookCategoryFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("book_category", categoryConfig.getCategoryconfigs(index));
				fragments[index].setArguments(bundle);
			}

			// All fragments are created up front, and getItem returns the prebuilt instance for
			// each position.
			pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
				@Override
				public int getCount() {
					return fragments.length;
				}

				@Override
				public Fragment getItem(int position) {
					return fragments[position];
				}
			};

			viewPager.setAdapter(pagerAdapter);

			tabIndicator.setViewPager(viewPager);
			tabIndicator.setTitle(sections);
			// The indicator also listens to page changes so the selected tab follows swipes.
			viewPager.setOnPageChangeListener(tabIndicator);
			viewPager.setCurrentItem(0);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
