/*
 * Lists the saved searches from the SearchHistory singleton, with a delete button per row and a
 * tap that opens the saved keyword in DiscoverWebViewActivity. The adapter is installed in
 * onCreate and reads the collectList field. onResume reloads that field and calls initStatusBar,
 * which notifies the adapter and switches between the list and the empty view. Opening the screen
 * marks FLAG_4 as shown, the same flag DiscoverActivity reads for its saved-search indicator.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.DisposableFlags;
import com.zalratec.control.SearchHistory;
import com.suku.book.R;

import java.util.List;

import unnamed.MessageDialog;

public class DiscoverCollectActivity extends BaseActivity {

	@InjectView(viewId = R.id.listview)
	private ListView listView;
	@InjectView(viewId = R.id.textview_empty)
	private View emptyView;

	private List<SearchHistory.SearchHistoryItem> collectList;

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume, so entries changed on other screens appear when the user
		// returns.
		collectList = SearchHistory.getInstance().getHistory();
		initStatusBar();
	}

	private void initStatusBar() {
		// Relies on onCreate having set the adapter first, which the activity lifecycle guarantees
		// before onResume.
		BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();

		if (collectList == null || collectList.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_collect);
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				if (collectList == null) {
					return 0;
				} else {
					return collectList.size();
				}
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Guards against a list that shrank after the adapter last reported its count.
				if (position < 0 || position >= collectList.size()) {
					return null;
				}
				final SearchHistory.SearchHistoryItem item = collectList.get(position);
				CollectItemHolder holder;
				// A new row is inflated only when there is no recycled view; recycled rows reuse
				// the holder stored in their tag.
				if (convertView == null) {
					convertView = LayoutInflater.from(DiscoverCollectActivity.this).inflate(
							R.layout.listview_item_discover, parent, false);
					holder = new CollectItemHolder();
					holder.titleView = (TextView) convertView.findViewById(R.id.title);
					holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
					holder.deleteButton = convertView.findViewById(R.id.delete);
					convertView.setTag(holder);
				}
				holder = (CollectItemHolder) convertView.getTag();
				holder.titleView.setText(item.title);
				holder.subtitleView.setText(item.keyword);
				// 删除
				holder.deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MessageDialog dialog = new MessageDialog(DiscoverCollectActivity.this);
						dialog.setTitle(getString(R.string.alert_title));
						dialog.setMessage(getString(R.string.discover_collect_delete_notify));
						dialog.setConfirmButton(R.string.confirm, new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deletion removes the entry from the stored history by keyword
								// and from the local list by position; initStatusBar then redraws
								// and shows the empty view if it was the last entry.
								SearchHistory.getInstance().remove(item.keyword);
								collectList.remove(position);
								initStatusBar();
								onEvent("discover009");
							}
						});
						dialog.setNegativeButton(getString(R.string.cancel), null);
						dialog.show();
					}
				});
				return convertView;
			}

		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0 || position >= collectList.size()) {
					return;
				}
				SearchHistory.SearchHistoryItem item = collectList.get(position);
				Intent intent = new Intent(DiscoverCollectActivity.this, DiscoverWebViewActivity.class);
				// The saved keyword is passed as the url to open.
				intent.putExtra("url", item.keyword);
				openActivity(intent);
			}

		});
		onEvent("discover008");
		// Marks FLAG_4 as shown once this screen is opened; DiscoverActivity checks the same flag
		// when computing hasCollect.
		DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_4);
	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById.
	 */
	class CollectItemHolder {
		TextView titleView;
		TextView subtitleView;
		View deleteButton;
	}
}
