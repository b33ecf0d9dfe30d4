/*
 * Feeds an adapter view with one row per BookDetail entry: cover image, name, an author/category
 * line, trimmed description, and an optional info line whose content depends on the sort mode.
 * Rows are inflated only when no recycled view is supplied; otherwise they reuse the
 * BookViewHolder kept in the row's tag. setSortMode and setShowAuthor only store flags, so they
 * take effect on the next getView call.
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
import com.utils.ImageLoader2;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.List;

import unnamed.BookDetail;
import unnamed.ImageOptions;

public class BookListAdapter extends BaseAdapter {
    private final static String TAG = "com.zalratec.view.BookListAdapter";
    private List<BookDetail> books;
    private LayoutInflater inflater;
    private Context context;
    private boolean showAuthor = false;
    /**
     * Mode 0 hides the info line. Modes 1 to 4 show, in order, the hot count, the potential
     * percentage, the update time and the collection count. Any other value hides the line.
     */
    private int sortMode = 0;

    public BookListAdapter(Context context, List<BookDetail> books) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.books = books;
    }

    public void setSortMode(int mode) {
        this.sortMode = mode;
    }

    public void setShowAuthor(boolean show) {
        this.showAuthor = show;
    }

    @Override
    public Object getItem(int pos) {
        return this.books.get(pos);
    }

    @Override
    public int getCount() {
        return this.books.size();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        BookViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_book_list, parent, false);
            holder = new BookViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.image_view_book_cover);
            holder.name = (TextView) view.findViewById(R.id.text_view_book_name);
            holder.author = (TextView) view.findViewById(R.id.text_view_book_author);
            holder.description = (TextView) view.findViewById(R.id.text_view_book_description);
            holder.info = (TextView) view.findViewById(R.id.text_view_book_info);

            view.setTag(holder);
        } else {
            holder = (BookViewHolder) view.getTag();
        }

        BookDetail bd = (BookDetail) getItem(pos);
        holder.name.setText(bd.name);
        ImageLoader2.getInstance().displayImage(bd.cover,
                holder.cover,
                ImageOptions.defaultOptions);

        // With showAuthor true the line is author/classify; otherwise the finish status is
        // appended. Status 0 means not finished and any other value means finished. Example:
        // author "A", classify "B" and status 1 give "A/B/" followed by the finished string.
        holder.author.setText(showAuthor ? String.format("%s/%s", bd.author, bd.classify) :
                String.format("%s/%s/%s",
                        bd.author,
                        bd.classify,
                        bd.status == 0 ? this.context.getString(R.string.book_status_not_finished) :
                                this.context.getString(R.string.book_status_finished)));

        // Each entry needs a non-null description, because trim is called on it directly.
        holder.description.setText(bd.description.trim());
        // Every branch sets the info view's visibility explicitly, because a recycled row keeps
        // whatever visibility its previous position left.
        switch (this.sortMode) {
            case 0:
                holder.info.setVisibility(View.GONE);
                break;
            case 1:
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(context.getString(R.string.book_list_sort_hot_label,
                        String.valueOf(TaskUtils.formatCount(bd.pvnum))));
                break;
            case 2: {
                // A potential of 0 or less hides the line. A positive value such as 85 fills the
                // label, and "%" is appended after it.
                if (bd.future > 0) {
                    holder.info.setVisibility(View.VISIBLE);
                    holder.info.setText(context.getString(R.string.book_list_sort_potential_label, bd.future) + "%");
                } else {
                    holder.info.setVisibility(View.GONE);
                }
                break;
            }
            case 3:
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(TimeUtils.formatTime(bd.updatetime, context));
                break;
            case 4:
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(context.getString(R.string.book_list_sort_collect_label,
                        String.valueOf(TaskUtils.formatCount(bd.collect))));
                break;
            default:
                holder.info.setVisibility(View.GONE);
                break;
        }

        return view;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    private static class BookViewHolder {
        ImageView cover;
        TextView name;
        TextView author;
        TextView description;
        TextView info;
    }
}
