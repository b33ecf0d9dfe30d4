/*
 * Hosts TopListFragment pages in a ViewPager tied to a TabIndicator. Only the first title and
 * label are used, so one fragment is built and the indicator stays hidden.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.TabIndicator.TabItem;
import com.suku.book.R;

import java.util.ArrayList;

public class TopListActivityV2 extends BaseActivity {
	
	private ViewPager viewPager;
	private TabIndicator tabIndicator;
	private String[] titles;
	private String[] labels;
	private TopListFragment fragments[];
	private FragmentPagerAdapter pagerAdapter;
	private final static String TAG = TopListActivity.class.getName();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_top_list_v2);
		viewPager =(ViewPager) findViewById(R.id.viewPager);
		tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
		SimpleActionBar action_bar = (SimpleActionBar) findViewById(R.id.action_bar);
        action_bar.bindBackButton();

        initStatusBar();
	}

	/**
	 * Both string arrays need at least one entry, since only element 0 is kept. Each remaining
	 * title gets a TabItem and a fragment whose "label" argument is the matching label.
	 */
	private void initStatusBar() {
		titles = getResources().getStringArray(R.array.toplist_title_name);
		labels = getResources().getStringArray(R.array.toplist_title_label);
		
		tabIndicator.setVisibility(View.GONE);
		
		//only dealt with the first page
		titles = new String[] { titles[0] };
		labels = new String[] { labels[0] };
		
		fragments = new TopListFragment[titles.length];
		ArrayList<TabItem> tabitems = new ArrayList<TabItem>();
		for (int i=0; i<titles.length; i++) {
			tabitems.add(new TabItem(titles[i], 0));
			fragments[i] = new TopListFragment();
			Bundle b = new Bundle();
			b.putString("label", labels[i]);
			fragments[i].setArguments(b);
		}
		// The adapter returns the prebuilt fragments, and getCount follows the array, which here
		// holds one.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return fragments.length;
			}
			
			@Override
			public Fragment getItem(int i) {
				return fragments[i];
			}
		};
		viewPager.setAdapter(pagerAdapter);
		// The indicator is still bound and registered as the page listener while hidden, so it
		// stays in step with the pager.
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setTitle(tabitems);
		viewPager.setOnPageChangeListener(tabIndicator);
		viewPager.setCurrentItem(0);
		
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
