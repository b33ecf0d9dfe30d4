/*
 * Feeds a list of recommended books to a list or grid, showing each book's name and cover image in
 * an item layout. BookDetail lists are wrapped as RecommendedBook items, so getView only ever
 * handles one item type.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.BookDetail;
import unnamed.ImageOptions;
import unnamed.RecommendParser;

public class TopListAdapter extends BaseAdapter {

	private static final String TAG = TopListGridAdapter.class.getName();
	private List<RecommendParser.RecommendedBook> items;
	private Context context;
	private LayoutInflater inflater;
	
	private static class ViewHolder {
		TextView nameView;
		ImageView coverView;
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it are read by
	 * getCount and getView.
	 */
	public TopListAdapter(Context context, List<RecommendParser.RecommendedBook> list) {
		this.context = context;
		this.items = list;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	public TopListAdapter(Context context, List<BookDetail> list, int index) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		setItems(list);
	}
	
	/**
	 * Replaces the items with a new list of RecommendedBook wrappers, one per BookDetail, in the
	 * same order; a null list throws in the for-each loop.
	 */
	public void setItems(List<BookDetail> list) {
		items = new ArrayList<RecommendParser.RecommendedBook>();
		for (BookDetail book: list) {
			items.add(new RecommendParser.RecommendedBook(book));
		}
	}
	
	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new rows inflate the layout and look up their child views; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView)convertView.findViewById(
					R.id.top_list_book_name_in_grid_view);
			holder.coverView = (ImageView)convertView.findViewById(
					R.id.top_list_cover_in_grid_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		RecommendParser.RecommendedBook book = (RecommendParser.RecommendedBook)getItem(position);
		holder.nameView.setText(book.getName());
		ImageHelper.getInstance().displayImage(book.getCover(), 
				holder.coverView, ImageOptions.defaultOptions);
		return convertView;
	}

}
