/*
 * Feeds a grid with one cell per BookDetail entry, showing the entry's cover and name. Each
 * recycled cell reuses the TopListViewHolder from its view tag, so findViewById only runs when a
 * cell is first inflated.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.widget.ScrollAwareAdapter;
import com.suku.book.R;
import com.utils.ImageLoader2;

import java.util.List;

import unnamed.BookDetail;
import unnamed.ImageOptions;

public class TopListGridAdapter extends ScrollAwareAdapter {
    private final static String TAG = "com.zalratec.view.TopListGridAdapter";
    private List<BookDetail> items;
    private LayoutInflater inflater;
    private Context context;

    public TopListGridAdapter(Context context, List<BookDetail> items) {
        this.context = context;
        // The list is kept by reference, so changes the caller makes to it are read on the next
        // getCount and getView calls.
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public Object getItem(int pos) {
        return this.items.get(pos);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        TopListViewHolder holder = null;
        // Inflating with attachToRoot false lets the grid attach the cell and supply its own
        // layout params.
        if (view == null) {
            view = this.inflater.inflate(R.layout.gridview_item_top_list, parent, false);
            holder = new TopListViewHolder();
            holder.bookName = (TextView) view.findViewById(R.id.top_list_book_name_in_grid_view);
            holder.cover = (ImageView) view.findViewById(R.id.top_list_cover_in_grid_view);
            view.setTag(holder);
        } else {
            holder = (TopListViewHolder) view.getTag();
        }

        BookDetail bd = (BookDetail) getItem(pos);
        holder.bookName.setText(bd.name);
        ImageLoader2.getInstance().displayImage(bd.cover,
                holder.cover,
                ImageOptions.defaultOptions);

        return view;
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so an item's id changes if the list is reordered.
        return pos;
    }

    private static class TopListViewHolder {
        ImageView cover;
        TextView bookName;
    }
}
