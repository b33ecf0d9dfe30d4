/*
 * Shows the search screen before a query is run: a paged grid of popular search tags and a list of
 * the user's past searches. Tags come from a network fetch once per fragment instance and are kept
 * in hotQueries, so later view rebuilds only redraw a page. History is read off the main thread
 * from SearchHistory2 on each view creation and whenever the fragment is shown again. Taps on a
 * tag or a history row start a search on the host, which must be a SearchActivity. Any fetch or
 * history load still running is cancelled when the view is destroyed.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.control.CachedFetcher;
import com.zalratec.control.CachedFetcher.StringCallback;
import com.zalratec.control.SearchHistory2;
import com.zalratec.control.SearchHistory2.SearchItem;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.LogUtil;
import unnamed.MessageDialog;
import unnamed.ScreenUtils;
import unnamed.StringUtils;

public class SearchOutlineFragment extends Fragment implements View.OnClickListener
{
	private final static String TAG = "SearchOutlineFragment";
	
	/**
	 * These are static, so all instances share them: once a small screen lowers them to 6 and 12,
	 * they keep those values for any later instance in the same process.
	 */
	private static int columns = 8;
	private static int pageSize = 16;
	
	/**
	 * Rows come from the outer historyItems and are inflated with the outer inflater, so getView
	 * works only after onCreateView has stored that inflater.
	 */
	class SearchHistoryAdapter extends  BaseAdapter
	{
		public Object getItem(int position) { return getHistoryItem(position); };
		/**
		 * A null history gives zero rows, which covers both the time before the first load and the
		 * time after a clear.
		 */
		public int getCount() { return historyItems == null ? 0 : historyItems.length; }
		public long getItemId(int position) { return position; }

		public SearchItem getHistoryItem(int position)
		{
			return historyItems[position];
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			final SearchItem item = getHistoryItem(position);
			// A recycled row is reused as is; a new one is inflated only when none is passed in.
			if(view == null)
				view = inflater.inflate (R.layout.listview_item_search_history, parent, false);
		
			//set search icon
			ImageView imgView = (ImageView) view.findViewById (R.id.history_icon_left);
			imgView.setImageResource(SearchActivity.getSearchIcon(item.type));
				
			//keyword			
			TextView txtView = (TextView) view.findViewById (R.id.textview_history);
			txtView.setText(item.keyword);
			
			//input
			view.findViewById (R.id.imgview_add).setOnClickListener (new View.OnClickListener() {
				public void onClick(View view)
				{
					((SearchActivity)activity).setSearchText(item.keyword);
				}
			});
			
			view.setTag(item.keyword);
			return view;
		}
	}

	
	private FragmentActivity activity;
	private ListView historyList;
	private View historyLayout;
	
	/**
	 * Index in hotQueries of the first tag on the page being shown. It is saved with the instance
	 * state so the same page comes back.
	 */
	private int currentStart = 0;
	private GridView tagGrid;
	private View hotQueryLayout;
	private ArrayList<Map<String, Object>> hotQueries;
	
	/**
	 * Null until the first history load finishes, and set back to null when the user clears
	 * history.
	 */
	private SearchItem[] historyItems = null;
	private SearchHistoryAdapter historyAdapter;

	/**
	 * Non-null while a history load is running, which stops loadHistory from starting a second
	 * one.
	 */
	private AsyncTask loadHistoryTask = null;
	private AsyncTask hotQueryTask = null;
	
	private LayoutInflater inflater = null;
	private MessageDialog clearDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Created once per fragment rather than per view, so tags fetched earlier survive view
		// rebuilds and stop a new fetch.
		hotQueries = new ArrayList<Map<String, Object>>();
	
		activity = getActivity();
		historyAdapter = new SearchHistoryAdapter ();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.inflater = inflater;
		
		View view = inflater.inflate (R.layout.fragment_search_outline, container, false);

		//hot query tag
		view.findViewById(R.id.button_change).setOnClickListener (this);
		view.findViewById(R.id.button_clear).setOnClickListener (this);
		hotQueryLayout = view.findViewById (R.id.layout_hot_query);
				
		tagGrid = (GridView) view.findViewById (R.id.grid_view_search_tag);
		tagGrid.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Analytics.logEvent (activity, "faxian007");
				
				TextView textView = (TextView) view.findViewById (R.id.textview_tag);
				String keyword = textView.getText().toString();
				// The tag is saved with type 0, the same type passed to searchWithType below. The
				// normalized keyword is what gets stored.
				SearchHistory2.getInstance().addHistory(StringUtils.normalize(keyword), 0, true);
				
				((SearchActivity)activity).searchWithType(keyword, 0);
				((SearchActivity)activity).initStatusBar();
			};
		});		

		// Example: on a screen whose long side is 800, landscape shows 6 columns and 12 tags per
		// page. Portrait always uses 4 columns, but it still uses the smaller page size.
		if(ScreenUtils.getLongSide() <= 800){
			columns = 6;
			pageSize = 12;
		}
		
		if(ScreenUtils.isLandscape())
			tagGrid.setNumColumns(columns);
		else
			tagGrid.setNumColumns(4);
		
		//history
		historyLayout = view.findViewById (R.id.layout_history);
		
		historyList = (ListView) view.findViewById (R.id.listview_history);
		historyList.setAdapter(historyAdapter);

		// Both loads run on every view creation. The tag fetch is skipped when tags are already
		// held.
		loadHistory();
		loadHotQueries();
				
		if(activity instanceof View.OnTouchListener)
		{
			historyLayout.setOnTouchListener((View.OnTouchListener)activity);
			historyList.setOnTouchListener((View.OnTouchListener)activity);
		}

		historyList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Analytics.logEvent (activity, "faxian009");
				((SearchActivity)activity).searchWithType(historyItems[position].keyword, historyItems[position].type);
			}
		});
		
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{		
		// Reloading when the fragment is shown again makes searches made while it was hidden
		// appear.
		if(!hidden)
			loadHistory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("CUREENT_START", currentStart);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		
		if(savedInstanceState != null)
			currentStart = savedInstanceState.getInt("CUREENT_START", 0);	
	}
	
	private void loadHotQueries()
	{
		// A fetch starts only when no tags are held and none is in flight. Otherwise the current
		// page is simply redrawn into the new grid.
		if(hotQueries.isEmpty() && hotQueryTask == null)
		{
			// The last argument, 24 * 60 * 60, is the number of seconds in one day.
			hotQueryTask = CachedFetcher.getInstance().fetchAsync(AppConfig.getInstance().getFullUrl("SEARCH_TAG_URL"), new StringCallback() {
	
				public void onSuccess(String response) 
				{
					if(response != null)
					{
						try {
							// The reply must be an object whose "data" array holds strings. Each
							// string is wrapped in a map under "tag", the key that SimpleAdapter
							// binds.
							JSONArray tags = (new JSONObject(response)).getJSONArray("data");
							for(int i = 0; i < tags.length(); i++) {
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("tag", tags.getString(i));
								hotQueries.add(item);
							}
							
							hotQueryLayout.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							LogUtil.error(TAG, "load hot query fail:" + e.toString());
							hotQueries.clear();
							hotQueryLayout.setVisibility(View.GONE);
						}
					}
					
					// The guard is cleared before drawing so a later call can fetch again. A null
					// response leaves both the list and the layout visibility unchanged.
					hotQueryTask = null;
					showHotQueryPage ();					
				}

				public void onError(String msg) 
				{
					Toast.makeText (activity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
					// Clearing the guard lets the next view creation try the fetch again.
					hotQueryTask = null;
				}
			}, 24 * 60 * 60);
		}
		else 
			showHotQueryPage();
	}
	
	private void updateHistoryVisibility()
	{
		if(historyItems == null || historyItems.length == 0)
			historyLayout.setVisibility(View.GONE);
		else
			historyLayout.setVisibility(View.VISIBLE);
	}
	
	//加载用户的历史搜索记录
	private void loadHistory()
	{
		// Visibility is set at once from the items already held, and again when the load
		// completes.
		updateHistoryVisibility();
		
		if(loadHistoryTask == null )
		{
			try {
				loadHistoryTask = new AsyncTask() 
				{
					public Object doInBackground(Object... params) 
					{
						return SearchHistory2.getInstance().getHistory();
					}
					
					public void onPostExecute(Object items) 
					{
						// A null result keeps the previously loaded items on screen.
						if(items != null)
						{							
							historyItems = (SearchHistory2.SearchItem [])items;
							historyAdapter.notifyDataSetChanged();
						}
						
						loadHistoryTask = null;
						updateHistoryVisibility();
					};
					
					// With AsyncTask, a cancelled task calls this instead of onPostExecute.
					// Resetting the guard here lets a later loadHistory start a new task.
					public void onCancelled()
					{
						loadHistoryTask = null;
						historyAdapter.notifyDataSetChanged();
					}
				};
				
				loadHistoryTask.execute();
			} catch (Exception e) {
				// If building or starting the task throws, the guard is reset so a later call can
				// retry.
				e.printStackTrace();
				loadHistoryTask = null;
			}
		}
	}

	private void showHotQueryPage ()
	{
		SimpleAdapter adapter;
		
		GridView view = tagGrid;
		List<Map<String, Object>> tags;
		int size;
		
		// If the list has shrunk below the saved start, paging falls back to the first page.
		if(currentStart > hotQueries.size())
			currentStart = 0;
		// Example: with 20 tags, pageSize 16 and currentStart 16, 20 >= 32 is false, so size is 4
		// and tags 16 to 19 are shown. With no tags, size is 0 and the grid is empty.
		size = hotQueries.size() >= currentStart + pageSize ? pageSize : hotQueries.size() - currentStart;
		// subList returns a view backed by hotQueries rather than a copy.
		tags = hotQueries.subList(currentStart, currentStart + size);
		
		adapter = new SimpleAdapter(activity, tags, R.layout.gridview_item_search_tag, new String[] 
		   	{"tag"}, new int[] {R.id.textview_tag});
		
		view.setAdapter(adapter);
	}

	public void onClick(View view)
	{
		if(R.id.button_change == view.getId())		
		{
			Analytics.logEvent (activity, "faxian010");
			
			// Example: with 20 tags and pageSize 16, pages go 0, 16, 0. With exactly 16 tags, 0 +
			// 16 >= 16 holds, so the start stays at 0.
			currentStart = currentStart + pageSize >= hotQueries.size() ? 0 : currentStart + pageSize;
			showHotQueryPage();
		} 
		else if (R.id.button_clear == view.getId())
		{
			// The dialog is built on the first tap and reused after that.
			if(clearDialog == null) {
				clearDialog = new MessageDialog(activity);
				clearDialog.setTitle(R.string.alert_title);
				clearDialog.setMessage(R.string.search_clear_history);
				clearDialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
					public void onClick(View view) {
						Analytics.logEvent (activity, "faxian008");
						// The stored history is cleared first, then the in-memory array, so the
						// list and its layout empty at once.
						SearchHistory2.getInstance().clear2();
						
						historyItems = null;
						updateHistoryVisibility();
						historyAdapter.notifyDataSetChanged();
					}
				});
				
				clearDialog.setNegativeButton(R.string.cancel, null);
			}
			
			clearDialog.show();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Both tasks are cancelled before the views they update are released.
		if(!TaskUtils.isFinished(hotQueryTask))
			hotQueryTask.cancel(true);
		
		if(!TaskUtils.isFinished(loadHistoryTask))
			loadHistoryTask.cancel(true);
		
		super.onDestroyView();
	}
}
