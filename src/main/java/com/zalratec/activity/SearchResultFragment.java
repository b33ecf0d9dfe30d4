/*
 * Shows search results in a ViewPager with three list fragments, one per tab index, and runs
 * BookSearcher queries for the tab being shown. search records the query in history, stores it on
 * the current tab's list fragment and sends the request. onRefresh from a list asks for its next
 * page. onTabChanged searches again only when the new tab holds a different query. Only one search
 * runs at a time: starting a new one cancels the one before it, and results go to the tab that
 * asked for them.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalratec.control.BookSearcher;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.SearchHistory2;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.UpdateListView;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.BookModels;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class SearchResultFragment extends Fragment implements UpdateListView.OnRefreshListener
{
	private LayoutInflater inflater;
	private FragmentActivity activity;

	/**
	 * One fragment per tab index 0 to 2. The index is also stored with the history entry and
	 * passed as the last argument of BookSearcher.search.
	 */
	private SearchResultListViewFragment[] listFragments;
	private WaitingDialog loadingDialog;
	
	private ViewPager viewPager;
	private TabIndicator tabIndicator;
	
	/**
	 * Time in seconds of the last accepted search, used by the three-second repeat check in
	 * search.
	 */
	private int lastQueryTime = 0;
	private String currentQuery = "";
	private int currentTab = 0;
	
	private AsyncTask searchTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.inflater = inflater;
		this.activity = getActivity();
		
		this.listFragments = new SearchResultListViewFragment[3];		
		
		//避免重新获取重复的对象
		if(getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null)
		{
			for(Fragment fragment : getChildFragmentManager().getFragments())
			{
				if(fragment instanceof SearchResultListViewFragment)
				{
					String tag = fragment.getTag();
					// Pager fragment tags end in ":" plus the position. For example,
					// "android:switcher:5:1" gives tab 1. A null tag gives -1, which is skipped.
					int tab = tag == null ? -1 : TaskUtils.parseInt(tag.substring(tag.lastIndexOf(':') + 1));
					if(tab >= 0 && tab <= 2) 
						listFragments[tab] = (SearchResultListViewFragment)fragment;
				}
			}
			
			// Any tab not recovered gets a new fragment.
			for(int i = 0; i < 3; i++)
				if(listFragments[i] == null)
					listFragments[i] = new SearchResultListViewFragment();
		}
		else
		{
			listFragments[0] = new SearchResultListViewFragment();
			listFragments[1] = new SearchResultListViewFragment();
			listFragments[2] = new SearchResultListViewFragment();
		}
		
		// Each list reports its pull or load-more gesture to onRefresh.
		listFragments[0].setRefreshListener(this);
		listFragments[1].setRefreshListener(this);
		listFragments[2].setRefreshListener(this);
		
		View view = inflater.inflate(R.layout.fragment_search_result, container, false);
		
		loadingDialog = new WaitingDialog(activity);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated (view, savedInstanceState);
		
		ArrayList<TabIndicator.TabItem> items = new ArrayList<TabIndicator.TabItem>();
		items.add(new TabIndicator.TabItem(getString(R.string.book_name), 0));
		items.add(new TabIndicator.TabItem(getString(R.string.author), 0));
		
		tabIndicator = (TabIndicator) view.findViewById(R.id.tabindicator);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setTitle(items);
		
		// The pager takes its fragments straight from listFragments by position.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {			
			public int getCount() { return listFragments.length; }			
			public Fragment getItem(int position) { return listFragments[position]; }
		});
		viewPager.setOnPageChangeListener (new ViewPager.OnPageChangeListener()
		{
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				tabIndicator.onPageScrolled(arg0, arg1, arg2);
			}
			
			public void onPageSelected(int arg0) {
				onTabChanged(arg0);
				tabIndicator.onPageSelected(arg0);
			}
			
			public void onPageScrollStateChanged(int arg0) {
				tabIndicator.onPageScrollStateChanged(arg0);
			}
		});
		// currentTab lives on the fragment instance, so a rebuilt view reopens the tab that was
		// last selected.
		viewPager.setCurrentItem(currentTab);
	}
	
	@Override
	public void onDestroyView()
	{
		// The running search is cancelled and the dialog is dismissed, so nothing stays on screen
		// after the view is gone.
		if(!TaskUtils.isFinished(searchTask))
			searchTask.cancel(true);
		
		if(loadingDialog != null)
			loadingDialog.dismiss();
		
		super.onDestroyView();
	}
		
	//搜索结果更新后，第几页和全部有更新，就更新当前页的显示
	private void refreshCurrentTab()
	{
		// Only the visible tab is redrawn. Other tabs still receive their results and draw them
		// when selected.
		listFragments[currentTab].notifyDataChanged();
	}
	
	//当前页（listview）发生滚动，更新第几页的标识
	private void onTabChanged(int tab)
	{
		if(tab != this.currentTab)
		{
			this.setCurrentTab(tab);

			//搜索输入词并未更改，显示上次的搜索结果
			if(this.listFragments[currentTab].getQuery() != null && this.listFragments[currentTab].getQuery().equals(this.currentQuery))
				refreshCurrentTab();
			else 
				search(this.currentQuery);
		}
	}
	
	public void search(String query)
	{
		// The normalized text is kept for tab switches and load-more, while the repeat check below
		// compares against the raw argument.
		this.currentQuery = StringUtils.normalize(query);
		
		int now = TimeUtils.currentSeconds();
		if(this.listFragments[currentTab].getQuery() != null && this.listFragments[currentTab].getQuery().equals(query))
		{			
			// Example: the same query at second 100 and again at 102 gives 2 < 3, so a toast is
			// shown and nothing is sent. At second 103 the query goes through.
			if(TimeUtils.currentSeconds() - lastQueryTime < 3)
			{
				LogUtil.debug("SearchResult", "repeated query!");
				Toast.makeText (activity, getString(R.string.err_repeat_ops), Toast.LENGTH_SHORT).show();
				return;
			}				
		}
		
		// The history entry, typed by the tab index, is written before the request is sent.
		SearchHistory2.getInstance().addHistory(this.currentQuery, this.currentTab);
		lastQueryTime = now;
		
		// The stored query is what onTabChanged compares later to decide between redrawing and
		// searching again.
		listFragments[currentTab].setQuery(query);
		listFragments[currentTab].notifyDataChanged();
		
		performSearch(currentQuery, currentTab);
	}

	@Override
	public void onRefresh()
	{
		// When the list has no more pages, it only ends its refresh state and nothing is sent.
		if(listFragments[currentTab].hasMore())
			performSearch(currentQuery, currentTab);
		else 
			listFragments[currentTab].refresh();
	}

	private void performSearch(String query, final int tab)
	{
		// A blank query shows a toast, and neither the dialog nor a request is started.
		if(StringUtils.isBlank(query))
		{
			Toast.makeText(activity, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		
		//search listener
		BookSearcher.SearchCallback listener = new BookSearcher.SearchCallback() {
			// The tab is captured at request time, so results reach the tab that asked for them
			// even after the user switches.
			public void onResults(BookshelfController.BookshelfItem head, boolean first, List<BookModels.BookInfo> books, int hasMore, String redirect) {
				boolean changed = false;
				loadingDialog.hide();
				
				if(head != null) {
					listFragments[tab].setHeadResult(head, first);
					changed = true;
				}
				
				// an error message from the server is shown through this callback's own error handler
				if(!TextUtils.isEmpty(redirect))
					onError(redirect);
				else 
				{	
					if(books == null || books.isEmpty())
					{
						Toast.makeText(activity, getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
						// A head result set above is still shown before returning.
						if(changed)
							SearchResultFragment.this.refreshCurrentTab();
						return;
					}
					
					changed = true;
					listFragments[tab].appendResults(books, hasMore);
					// The offset moves forward only after books have been added, so the next
					// onRefresh asks for the following page.
					listFragments[tab].advanceOffset();
				}
				
				if(changed)
					SearchResultFragment.this.refreshCurrentTab();
			}

			public void onError(String message) {
				// A null message is silent, "net" shows the network error text, "cancelled" is
				// silent, and any other text is shown as is.
				loadingDialog.hide();
				
				if(message == null)
					return;
				
				if(message.equals("net"))
					Toast.makeText(activity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
				else if (!message.equals("cancelled"))
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		};
		
		if(!TaskUtils.isFinished(searchTask))
			this.searchTask.cancel(true);
		
		loadingDialog.show();
		
		// Requests ask for 10 books at a time, starting from the offset held by the current tab's
		// list fragment.
		this.searchTask = BookSearcher.search(query, listener, listFragments[currentTab].getOffset(), 10, tab);
	}
	
	public int getCurrentTab()
	{
		return currentTab;
	}

	public void setCurrentTab(int currentTab)
	{
		// Values outside 0 to 2 are ignored, and the same value causes no pager move.
		if(currentTab >= 0 && currentTab <= 2)
		{
			if(currentTab != this.currentTab)
			{
				this.currentTab = currentTab;
				viewPager.setCurrentItem(this.currentTab);
			}
		}		
	}
}
