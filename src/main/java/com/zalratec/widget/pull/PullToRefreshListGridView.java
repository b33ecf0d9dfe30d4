/*
 * Wraps the app's GridView in the pull-to-refresh container and forwards the common grid calls to
 * it. createRefreshableView builds the grid from this view's XML attributes, and every public
 * method here delegates through getRefreshableView.
 */
package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.zalratec.widget.GridView;

/**
 * Pull-to-refresh around the app's list-based GridView (a ListView showing its items in rows of
 * numColumns cells). The grid takes the XML attributes given to this view.
 */
public class PullToRefreshListGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshListGridView(Context context) {
        super(context);
    }

    public PullToRefreshListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListGridView(Context context, Mode mode) {
        super(context, mode);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        // The grid is built from the same AttributeSet, so layout attributes such as numColumns
        // reach the inner grid.
        GridView gridView = new GridView(context, attrs);
        // The XML id belongs to this container, not to the inner grid.
        gridView.setId(android.R.id.list);
        return gridView;
    }

    public void setNumColumns(int numColumns) {
        // Forwarded as is; the grid alone decides how the columns lay out its items.
        getRefreshableView().setNumColumns(numColumns);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    /** The adapter the grid's list shows (its row adapter, or a header wrapper around it). */
    public ListAdapter getAdpter() {
        // The grid's adapter is returned as the grid gives it, so it may not be the same object
        // passed to setAdapter.
        return getRefreshableView().getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setSelection(int position) {
        // The position goes to the grid unchanged; this view's pull scroll is not touched.
        getRefreshableView().setSelection(position);
    }
}
