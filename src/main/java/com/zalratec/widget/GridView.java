/*
 * Turns a ListView into a grid by giving it an internal RowAdapter that groups the wrapped
 * adapter's items into rows of numColumns. Each row is either the wrapped view of one item whose
 * view type has the low bit set, or a horizontal LinearLayout holding up to numColumns item views
 * of equal width. With one column, the ListView's own item callbacks are forwarded unchanged. With
 * more columns, each cell carries its item index in a tag, and its own click and long-click
 * handlers report that index and the wrapped adapter's id. setSelection converts item positions to
 * row positions.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.suku.book.R;

public class GridView extends ListView {

    public GridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context) {
        super(context);
    }

    /**
     * Created on the first setAdapter and reused for later adapters; it reads wrappedAdapter and
     * numColumns each time it is called.
     */
    private RowAdapter rowAdapter = null;

    private View.OnClickListener itemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the wrapped adapter's item index, set when the row is bound, so the
            // callback receives an item position, not a row position.
            Object key = view.getTag(R.id.view_key_tag);
            if (key != null && key instanceof Integer && onItemClickListener != null) {
                int idx = (int) key;
                onItemClickListener.onItemClick(GridView.this, view, idx, wrappedAdapter.getItemId(idx));
            }
        }
    };

    /**
     * The selector as first seen by setNumColumns, restored when the grid returns to one column.
     */
    private Drawable defaultSelector = null;

    private ListAdapter wrappedAdapter = null;

    private AdapterView.OnItemClickListener onItemClickListener = null;
    private AdapterView.OnItemClickListener internalItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With several columns a ListView item is a whole row, so row clicks are dropped here
            // and each cell reports its own click through itemClickHandler.
            if (numColumns <= 1) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
    private AdapterView.OnItemLongClickListener internalItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (numColumns <= 1) {
                if (onItemLongClickListener != null) {
                    return onItemLongClickListener.onItemLongClick(parent, view, position, id);
                }
            }
            // Returns false when the call is suppressed or no listener is set, leaving the long
            // press unconsumed.
            return false;
        }
    };

    private View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Object key = view.getTag(R.id.view_key_tag);
            if (key != null && key instanceof Integer && onItemLongClickListener != null) {
                int idx = (int) key;
                return onItemLongClickListener.onItemLongClick(GridView.this, view, idx, wrappedAdapter.getItemId(idx));
            }
            return false;
        }
    };

    private int numColumns = 1;

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;

        // Captured once, before any replacement, so the transparent selector is never saved as the
        // default.
        if (defaultSelector == null) {
            defaultSelector = getSelector();
        }

        if (this.numColumns > 1) {
            setSelector(new ColorDrawable(Color.TRANSPARENT));
            // Row highlight and row focus are turned off because each cell handles its own clicks.
            setItemsCanFocus(false);
        } else if (this.numColumns <= 1) {
            // Zero or negative counts become 1, which also keeps the divisions in RowAdapter and
            // setSelection from dividing by zero.
            this.numColumns = 1;
            setSelector(defaultSelector);
            setItemsCanFocus(true);
        }
        requestLayout();
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
        // The caller's listener is stored, and the ListView always gets the internal listener,
        // which forwards the call only when there is one column.
        super.setOnItemClickListener(internalItemClickListener);
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        super.setOnItemLongClickListener(internalItemLongClickListener);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.wrappedAdapter = adapter;
        if (rowAdapter == null) {
            rowAdapter = new RowAdapter();
        }
        // A ScrollAwareAdapter has its change callback routed to the row adapter here, so rows are
        // recounted and rebound when its data changes.
        if (wrappedAdapter instanceof ScrollAwareAdapter) {
            ((ScrollAwareAdapter) wrappedAdapter).setDataChangedListener(new ScrollAwareAdapter.DataChangedListener() {
                @Override
                public void onChanged() {
                    rowAdapter.notifyDataSetChanged();
                }
            });
        }
        // The ListView only ever sees row positions; item positions are mapped back in the click
        // handlers and in setSelection.
        super.setAdapter(rowAdapter);
    }

    @Override
    public void setSelection(int position) {
        if (numColumns == 1) {
            super.setSelection(position);
        } else {
            // Converts an item index to a row: item 7 with 3 columns is in row 7 / 3 = 2.
            super.setSelection(position / numColumns);
        }
    }

    class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows are rounded up: 10 items in 3 columns give ceil(3.33) = 4 rows, with one item
            // in the last.
            return (int) (wrappedAdapter == null ? 0 : Math.ceil(wrappedAdapter.getCount() * 1.0 / numColumns));
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int firstIdx = getFirstItemIndex(position);
            if (numColumns == 1) {
                return wrappedAdapter.getView(firstIdx, convertView, parent);
            }

            // A full-row type returns the wrapped view for the row's first item alone, with no
            // wrapper layout.
            if (isFullRow(position)) {
                return wrappedAdapter.getView(firstIdx, convertView, parent);
            }

            int itemCount = getItemsInRow(firstIdx);

            View rowView = convertView;
            if (rowView == null) {
                ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                        .LayoutParams.WRAP_CONTENT);
                LinearLayout layout = new LinearLayout(getContext());
                layout.setLayoutParams(lp);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                rowView = layout;
            }

            // Cells split the list's measured width evenly, for example 720 / 3 = 240 px each.
            LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(getMeasuredWidth() / numColumns, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
            for (int idx = 0; idx < itemCount; idx++) {
                View view = null;
                // Existing cells are rebound in place and the adapter's return value is ignored,
                // so the wrapped adapter must bind into the view it is given.
                if (idx < ((LinearLayout) rowView).getChildCount()) {
                    ViewGroup vp = (ViewGroup) rowView;
                    view = vp.getChildAt(idx);
                    view.setVisibility(View.VISIBLE);
                    wrappedAdapter.getView(firstIdx + idx, view, vp);
                } else {
                    ViewGroup vp = (ViewGroup) rowView;
                    view = wrappedAdapter.getView(firstIdx + idx, null, vp);
                    if (view != null) {
                        view.setLayoutParams(itemLP);
                        ((LinearLayout) rowView).addView(view);
                    }
                }

                if (view != null) {
                    view.setLayoutParams(itemLP);
                    // Stores the wrapped item index for the click handlers; row 3, cell 1 with 3
                    // columns gives 10.
                    view.setTag(R.id.view_key_tag, firstIdx + idx);
                    view.setOnClickListener(itemClickHandler);
                    view.setOnLongClickListener(childLongClickListener);
                }
            }

            // Surplus cells of a reused row are hidden rather than removed, so a fuller row can
            // show them again.
            for (int idx = itemCount; idx < numColumns; idx++) {
                if (idx < ((LinearLayout) rowView).getChildCount()) {
                    ((LinearLayout) rowView).getChildAt(idx).setVisibility(View.GONE);
                }
            }

            return rowView;
        }

        @Override
        public int getItemViewType(int position) {
            // A row takes the view type of its first item, and that type decides which recycled
            // view ListView passes back.
            return wrappedAdapter.getItemViewType(getFirstItemIndex(position));
        }

        @Override
        public int getViewTypeCount() {
            return wrappedAdapter.getViewTypeCount();
        }

        private int getFirstItemIndex(int position) {
            return numColumns * position;
        }

        private boolean isFullRow(int position) {
            // view types with the lowest bit set take the whole row
            int type = getItemViewType(position);
            return (type & 1) == 1;
        }

        private int getItemsInRow(int firstIndex) {
            int total = wrappedAdapter.getCount();
            int itemCount = numColumns;
            // For the last row, firstIndex 9 with 3 columns and 10 items gives 10 - 9 = 1 item.
            if (numColumns + firstIndex > total) {
                itemCount = total - firstIndex;
            }
            return itemCount;
        }
    }

}
