/*
 * Wraps a ListView in the pull-to-refresh container. The base class gets its child from
 * createRefreshableView, and the list setters below pass straight through to that inner list, so
 * callers set the adapter, clicks, scrolling and selection on the container.
 */
package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The list takes the XML attributes given to this view.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The inner list gets the android.R.id.list id, so it can be found under that id no matter
        // which id the container has.
        ListView listView = new ListView(context, attrs);
        // The XML id belongs to this container, not to the inner list.
        listView.setId(android.R.id.list);
        return listView;
    }

    /**
     * Each setter forwards to getRefreshableView() and keeps no state here, so the inner list is
     * what holds the adapter and listeners.
     */
    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }
}
