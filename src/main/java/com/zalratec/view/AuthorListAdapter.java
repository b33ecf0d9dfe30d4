/*
 * Feeds an adapter view with one row per BookDetail entry, showing the entry's cover image as the
 * author head, its name and its trimmed description. getView inflates a row only when no recycled
 * view is supplied, and otherwise reuses the AuthorViewHolder kept in the row's tag.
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

public class AuthorListAdapter extends ScrollAwareAdapter {
    private final static String TAG = "com.zalratec.view.AuthorListAdapter";
    private List<BookDetail> authors;
    private LayoutInflater inflater;
    private Context context;

    public AuthorListAdapter(Context context, List<BookDetail> authors) {
        this.context = context;
        // The list is kept by reference, so changes the caller makes to it are read on the next
        // getCount and getView calls.
        this.authors = authors;
        this.inflater = LayoutInflater.from(this.context);
        setSelectionIndex(R.drawable.default_head);
    }

    @Override
    public Object getItem(int pos) {
        return this.authors.get(pos);
    }

    @Override
    public int getCount() {
        return this.authors.size();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        AuthorViewHolder holder = null;
        // A null view means no recycled row is available. Inflating with attachToRoot false lets
        // the parent attach the row and apply its own layout params.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_author_list, parent, false);
            holder = new AuthorViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.image_view_author_head);
            holder.name = (TextView) view.findViewById(R.id.text_view_author_name);
            holder.description = (TextView) view.findViewById(R.id.text_view_author_description);
            view.setTag(holder);
        } else {
            holder = (AuthorViewHolder) view.getTag();
        }

        BookDetail bd = (BookDetail) getItem(pos);
        holder.name.setText(bd.name);
        ImageLoader2.getInstance().displayImage(bd.cover,
                holder.cover,
                ImageOptions.defaultHeadOptions);

        // Each entry needs a non-null description, because trim is called on it directly.
        // Surrounding whitespace is removed before display.
        holder.description.setText(bd.description.trim());

        return view;
    }

    @Override
    public long getItemId(int pos) {
        // Row ids are just positions, so an entry's id changes if the list is reordered.
        return pos;
    }

    private static class AuthorViewHolder {
        ImageView cover;
        TextView name;
        TextView description;
    }
}
