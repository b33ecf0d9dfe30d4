/*
 * Base adapter that records whether its list is scrolling and can route change notifications to a
 * custom listener. When a DataChangedListener is set, notifyDataSetChanged calls that listener
 * instead of the BaseAdapter notification, so registered observers hear of the change only if the
 * listener tells them.
 */
package com.zalratec.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

/**
 * 滑动感应adapter
 */
public abstract class ScrollAwareAdapter extends BaseAdapter implements OnScrollListener {

	private boolean scrolling = false;
	
	private DataChangedListener listener = null;

	private int selectionIndex = 0;
	
	private boolean dataDirty = false;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState) {
		// On reaching idle, the adapter refreshes only if dataDirty is set; touch scrolling and
		// flinging both count as scrolling.
		case OnScrollListener.SCROLL_STATE_IDLE:
			scrolling = false;
			if (dataDirty) {
				notifyDataSetChanged();
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			scrolling = true;
			break;
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		if (listener != null) {
			listener.onChanged();
		} else {
			super.notifyDataSetChanged();
		}
	}
	
	public void setDataChangedListener(DataChangedListener l) {
		this.listener = l;
	}
	
	public void setSelectionIndex(int i) {
		this.selectionIndex = i;
	}
	
	public static interface DataChangedListener {
		public void onChanged();
	}
}
