/*
 * Extends ListView to request more data when the user stops scrolling at the end. It registers
 * itself as its own scroll listener, tracks whether the last row, the footer included, is visible,
 * and when scrolling goes idle there it shows a "loading" footer and calls OnRefreshListener. A
 * listener passed to setOnScrollListener is stored and receives forwarded callbacks. Callers hide
 * the footer with hideMoreView after loading.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.suku.book.R;

import unnamed.LogUtil;
import unnamed.ScreenUtils;

public class UpdateListView extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = UpdateListView.class.getName();
	
	private TextView moreView;
	private Context context;
	private OnScrollListener scrollListener;
	private OnRefreshListener refreshListener;
	private boolean atBottom;

	public UpdateListView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public UpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	private void init(Context context) {
		this.context = context;
		// Calls super, because the override would store this view as the forwarding target and
		// onScroll would then call itself without end.
		super.setOnScrollListener(this);
		moreView = new TextView(context);
		
		moreView.setText(this.context.getString(R.string.label_loading));
		moreView.setWidth(LayoutParams.FILL_PARENT);
		int dpValue = ScreenUtils.dpToPx(10);
		moreView.setPadding(dpValue, dpValue, dpValue, dpValue);
		moreView.setGravity(Gravity.CENTER);
		moreView.setVisibility(View.GONE);
		moreView.setTag("MoreView");
		// Adding a footer makes ListView wrap the adapter in a HeaderViewListAdapter, and
		// getWrappedAdapter relies on that cast.
		addFooterView(moreView);
		atBottom = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When a load is triggered, the outside listener does not receive this state change.
		if (atBottom && scrollState == SCROLL_STATE_IDLE) {
			LogUtil.debug(TAG, "拉到最底部");
			loadMore();
		} else {
			if(scrollListener != null){
				scrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first 10 plus 5 visible equals 15 total, so the last row (the footer) is on
		// screen and atBottom is true.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
		if(scrollListener != null){
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}
	
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}
	
	public void hideMoreView() {
		moreView.setVisibility(View.GONE);
		// Cleared so a state change before the next onScroll cannot start another load.
		atBottom = false;
	}
	
	private void loadMore() {
		// With no refresh listener, the footer stays hidden and nothing is loaded.
		if (refreshListener != null) {
			moreView.setVisibility(View.VISIBLE);
			refreshListener.onRefresh();
		}
	}
	
	public interface OnRefreshListener {
		void onRefresh();
	}
	
	public ListAdapter getWrappedAdapter() {
		return ((HeaderViewListAdapter) super.getAdapter()).getWrappedAdapter();
	}
	
	public TextView getMoreView() {
		return moreView;
	}
}
