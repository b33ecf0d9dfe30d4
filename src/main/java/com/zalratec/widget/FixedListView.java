/*
 * Shows every item of a ListAdapter as a direct child view, with no scrolling or view reuse, and
 * rebuilds all children whenever the adapter is replaced or reports a change. Each child's click
 * is forwarded with its position to an optional listener. onMeasure can force an exact height set
 * through setMaxViewHeight.
 */
package com.zalratec.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class FixedListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	ListAdapter adapter; // 适配器，用于填充FixedListView
	DataChangeObserver observer = new DataChangeObserver(); // adapter的数据更改观察者，用于在数据更改时刷新view
	OnItemClickListener itemClickListener; // item点击事件监听器
	/**
	 * A value of 0 or less means no cap; a positive value forces exactly that height, even when
	 * the content is shorter.
	 */
	private int maxViewHeight = -1; // 最大高度

	public FixedListView(Context context) {
		super(context);
		rebuildViews();
	}

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rebuildViews();
	}

	public FixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rebuildViews();
	}

	@Override
	protected void onMeasure(int w, int h) {
		// 先以不限高度测量
		super.onMeasure(w, MeasureSpec.UNSPECIFIED);

		if (maxViewHeight > 0) {
			// 若设置最大高度，则作绝对尺寸限制
			super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxViewHeight, MeasureSpec.EXACTLY));
		}
	}

	public int getMaxHeight() {
		if (getChildCount() <= 0) {
			return 0;
		} else {
			// Assumes equal row heights and needs a prior measure: 5 children with the first
			// measured at 48 px give 240.
			return getChildAt(0).getMeasuredHeight() * getChildCount();
		}
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is always unregistered first, so setting the same adapter twice
		// does not register the observer twice.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}

		this.adapter = adapter;

		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(observer);
		}

		rebuildViews(); // 绑定数据
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
	}

	/**
	 * 设置本控件的最大高度，测量时会借助该值进行绝对尺寸限制。
	 */
	public void setMaxViewHeight(int maxViewHeight) {
		// Does not request a layout; callers must do so for the new cap to take effect, as
		// HeightAnimation does.
		if (this.maxViewHeight != maxViewHeight) {
			this.maxViewHeight = maxViewHeight;
		}
	}

	/**
	 * 根据当前adapter重绑定本控件子项
	 */
	void rebuildViews() {
		removeAllViews();
		try {
			if (adapter == null) {
				return;
			}
			for (int i = 0, length = adapter.getCount(); i < length; i++) {
				// A null convertView means each rebuild creates fresh views, and the click
				// listener set next replaces any the adapter put on the item's root view.
				View view = adapter.getView(i, null, this);
				final int position = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (itemClickListener != null) { // item点击事件传递
							itemClickListener.onItemClick(view, position);
						}
					}
				});
				addView(view);
			}
		} finally {
			// Runs even when there is no adapter, so a cleared list is still redrawn.
			postInvalidate();
		}
	}

	/*
	 * 观察者，用于数据源数据发送更改时进行控件刷新
	 */
	class DataChangeObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			rebuildViews();
		}

		@Override
		public void onInvalidated() {
			rebuildViews();
		}
	}
}
