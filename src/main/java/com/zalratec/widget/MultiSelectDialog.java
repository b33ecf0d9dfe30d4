/*
 * Presents a list of names with checkboxes and returns the checked positions when the user
 * confirms. Item state lives in items, and selectedCount tracks how many are checked; row taps,
 * the select-all button and confirm all read or change that shared state. SelectAdapter renders
 * rows from items, so any bulk change must notify the adapter, while a single tap updates the
 * tapped row's checkbox directly. Confirm builds a list of checked indices, hands it to the
 * SelectionListener and dismisses.
 */
package com.zalratec.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.suku.book.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "com.zalratec.widget.MultiSelectDialog";
    /**
     * Must equal the number of items whose checked flag is set; setItems resets it to 0, and
     * toggleSelectAll sets it to 0 or to the size, in step with the flags.
     */
    private int selectedCount;
    private TextView titleView;
    private TextView selectAllButton;
    private TextView confirmButton;
    private ListView listView;
    private ArrayList<SelectItem> items;
    private BaseAdapter adapter;
    private SelectionListener selectionListener;

    public MultiSelectDialog(Context context) {
        super(context, R.style.CustomDialog);
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mutil_select);
        titleView = (TextView) findViewById(R.id.title);
        selectAllButton = (TextView) findViewById(R.id.textview_select_all);
        // The dialog itself handles clicks on both buttons, and onClick tells them apart by view
        // id.
        selectAllButton.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.textview_confirm);
        confirmButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview_select);
        adapter = new SelectAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void setTitle(int titleId) {
        this.titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setConfirmText(int textId) {
        confirmButton.setText(textId);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Reuses the existing list when there is one, and the adapter reads items on every call, so it
     * sees the new names after notifyDataSetChanged. Each new item starts unchecked, matching the
     * count reset to 0.
     */
    public void setItems(String[] itemNames) {
        if (this.items != null) {
            this.items.clear();
        } else {
            this.items = new ArrayList<SelectItem>();
        }
        selectedCount = 0;
        for (String name : itemNames) {
            SelectItem item = new SelectItem();
            item.name = name;
            items.add(item);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectionListener(SelectionListener l) {
        selectionListener = l;
    }

    /**
     * Updates only the icon of the row view passed in and ignores views without a ViewHolder tag;
     * getView redraws rows from the checked flags when they are rebound.
     */
    private void updateCheckbox(View v, boolean checked) {
        if (v != null) {
            if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
                if (checked) {
                    ((ViewHolder) v.getTag()).checkView.setImageResource(R.drawable.ic_checkbox_checked);
                } else {
                    ((ViewHolder) v.getTag()).checkView.setImageResource(R.drawable.ic_checkbox_uncheck);
                }
            }
        }
    }

    /**
     * The label depends only on whether every item is checked; an empty list leaves the text as it
     * is.
     */
    private void updateSelectAllText() {
        if (items == null || items.size() == 0) return;
        if (selectedCount == items.size()) {
            selectAllButton.setText("反选");
        } else {
            selectAllButton.setText("全选");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (items == null) return;
        // The adapter's getItemId returns the position, so id is the index into items; ids out of
        // range are ignored.
        if (id < 0 || id >= items.size()) return;
        SelectItem item = items.get((int) id);
        // Flipping the flag and moving the count by one in the same branch keeps selectedCount
        // equal to the number of checked items; for example, 2 of 5 checked becomes 3 after
        // checking another.
        if (item.checked) {
            item.checked = false;
            selectedCount--;
        } else {
            item.checked = true;
            selectedCount++;
        }
        updateCheckbox(view, item.checked);
        updateSelectAllText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_select_all:
                toggleSelectAll();
                break;
            case R.id.textview_confirm:
                confirmSelection();
                break;
        }
    }

    private void confirmSelection() {
        try {
            // With no items, the dialog closes without calling the listener.
            if (items == null || items.size() == 0) {
                dismiss();
                return;
            }
            if (selectionListener != null) {
                ArrayList<Integer> positions = new ArrayList<Integer>();
                int i = 0;
                // Collects indices in ascending order; for example, items 0 and 3 checked in a
                // five-item list give [0, 3].
                for (int size = items.size(); i < size; i++) {
                    if (items.get(i).checked) {
                        positions.add(i);
                    }
                }
                selectionListener.onSelectionConfirmed(positions);
            }
            dismiss();
        } catch (Throwable t) {
            dismiss();
        }
    }

    private void toggleSelectAll() {
        if (items == null || items.size() == 0) return;
        boolean check;
        // When all items are checked, the button clears them all; otherwise, even with some
        // checked, it checks all of them, so 2 of 5 checked becomes 5 of 5.
        if (selectedCount == items.size()) {
            check = false;
            selectedCount = 0;
        } else {
            check = true;
            selectedCount = items.size();
        }
        for (SelectItem item : items) {
            item.checked = check;
        }
        updateSelectAllText();
        // A full refresh is needed here because every row may have changed, not just one tapped
        // view.
        adapter.notifyDataSetChanged();
    }

    class ViewHolder {

        public ImageView checkView;
        public TextView nameView;
    }

    class SelectAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getSelectItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which onItemClick depends on.
            return position;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public SelectItem getSelectItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (pos < 0 || pos >= getCount()) return null;
            SelectItem item = getSelectItem(pos);
            // Only a newly inflated row gets a ViewHolder; a recycled convertView already carries
            // one in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_mutil_select, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.checkView = (ImageView) convertView.findViewById(R.id.imageview_select);
                holder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.nameView.setText(item.name);
            if (item.checked) {
                holder.checkView.setImageResource(R.drawable.ic_checkbox_checked);
            } else {
                holder.checkView.setImageResource(R.drawable.ic_checkbox_uncheck);
            }
            return convertView;
        }
    }

    class SelectItem {

        public String name = "";
        public boolean checked = false;
    }

    public static interface SelectionListener {

        public void onSelectionConfirmed(List<Integer> positions);
    }
}
