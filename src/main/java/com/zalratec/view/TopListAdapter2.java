/*
 * Binds each TopListActivity.TopListGroup to a row with a title, a grid of books and a "more"
 * link. getView reads the group's books and number, asks the hosting TopListActivity for the
 * title, query and more-label, and gives the books to a new TopListGridAdapter. Grid taps either
 * open AuthorDetailActivity for the tapped book or go to the activity's own listener, depending on
 * isMoreGroup. The "more" link opens BookListActivity with the group's name and query. The context
 * passed in must be a TopListActivity, because getView casts it to one.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalratec.activity.AuthorDetailActivity;
import com.zalratec.activity.BookListActivity;
import com.zalratec.activity.TopListActivity;
import com.suku.book.R;

import java.util.List;

import unnamed.BookDetail;

public class TopListAdapter2 extends BaseAdapter {

    private static final String TAG = "com.zalratec.view.TopListAdapter2";

    private LayoutInflater inflater;
    private Activity activity;

    /**
     * The list is kept as it was passed in, not copied. getCount and getEntry read it directly, so
     * positions must stay within its size.
     */
    private List<TopListActivity.TopListGroup> items;

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public TopListAdapter2(Context context, List<TopListActivity.TopListGroup> items) {
        this.activity = (Activity) context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public TopListActivity.TopListGroup getEntry(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also used as the id, so an id only stays valid while the list order does
        // not change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
        // run only when a row is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_top_list,
                    parent, false);
            holder = new ViewHolder();
            holder.listTypeText = (TextView) view.findViewById(R.id.top_list_text_list_type);
            holder.gridView = (GridView) view.findViewById(R.id.top_list_grid_view);
            holder.moreLayout = view.findViewById(R.id.top_list_layout_more);
            holder.moreText = (TextView) view.findViewById(R.id.top_list_text_view_more);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TopListActivity.TopListGroup entry = getEntry(position);

        List<BookDetail> books = entry.getBooks();

        final int group = entry.getGroup();

        // These values are final so the click listeners below can use the name and query looked up
        // for this group.
        final String groupName = ((TopListActivity) activity).getName(group);

        final String query = ((TopListActivity) activity).getQuery(group);

        holder.listTypeText.setText(groupName);

        //根据book对象构造一个适配器
        holder.gridView.setAdapter(new TopListGridAdapter(activity, books));

        // Both branches set a listener, so a recycled row never keeps the previous group's
        // handler. A more group opens the tapped book's author page using the book's own fields;
        // other groups pass the tap to the TopListActivity.
        if (entry.isMoreGroup()) {
            //直接处理点击事件
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BookDetail detail = (BookDetail) parent.getItemAtPosition(position);
                    AuthorDetailActivity.start(activity, detail.cover, detail.name, detail.author,
                            detail.classify, detail.description);
                }
            });
        } else {
            holder.gridView.setOnItemClickListener((TopListActivity) activity);
        }

        holder.moreText.setText(((TopListActivity) activity).getMoreLabel(group));

        //处理“更多”：点击整个布局时触发处理程序
        holder.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户查看该分组的更多内容
                Intent intent = new Intent(activity, BookListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", groupName);
                bundle.putString("query", query);
                intent.putExtra("bundle", bundle);
                // The bundle is sent under the extra key "bundle", with "name" and "query" inside
                // it.
                activity.startActivity(intent);
            }
        });
        return view;
    }

    private static class ViewHolder {
        TextView listTypeText;
        GridView gridView;
        View moreLayout;
        TextView moreText;
    }
}
