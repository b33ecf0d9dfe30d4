/*
 * Shows a dialog listing text items taken from string resource ids, with a 1-pixel divider between
 * neighbouring items. A tap reports the item's position to the listener and then always dismisses
 * the dialog. Items and dividers alternate among the layout's children, so item i is child 2i, and
 * setItemText and setItemChecked depend on that layout. A checked item draws an indicator drawable
 * near its right edge; the drawable is loaded the first time any item is checked.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.BaseDialog;

public class OptionMenuDialog extends BaseDialog implements View.OnClickListener {
    public interface OnItemClickListener {
        void onClick(int position);
    }

    protected LinearLayout itemLayout;
    protected Context context;
    protected boolean checkable = true;
    /**
     * setItemChecked loads this before it marks an item checked, and onDraw uses it only for
     * checked items.
     */
    protected Drawable indicatorDrawable = null;
    protected Object tag = null;
    private OnItemClickListener listener = null;

    public OptionMenuDialog(Context context, int[] textIds) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_content);
        itemLayout = (LinearLayout) findViewById(R.id.layout_items);
        itemLayout.removeAllViews();
        // Each item's view id is its position. A divider follows every item except the last, so 4
        // ids give 7 children.
        for (int i = 0; i < textIds.length; i++) {
            MenuItemView view = new MenuItemView(context, i);
            itemLayout.addView(view);
            view.setText(textIds[i]);
            view.setOnClickListener(this);
            if (i != textIds.length - 1) {
                itemLayout.addView(new DividerView(context));
            }
        }
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    public void setItemText(int index, String text) {
        // Item index 3 maps to child 6. An index past the end gives a null child and nothing
        // changes.
        View child = itemLayout.getChildAt(index * 2);
        if (child != null && child instanceof TextView) {
            ((TextView) child).setText(text);
        }
    }

    public void setListener(OnItemClickListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(View v) {
        // The view id equals the item position set in the constructor, so the listener receives
        // the index of the tapped item.
        if (v instanceof MenuItemView && listener != null) {
            listener.onClick(v.getId());
        }
        dismiss();
    }

    public void setItemChecked(int index, boolean selected) {
        if (selected && indicatorDrawable == null) {
            indicatorDrawable = context.getResources().getDrawable(R.drawable.point_indicator);
        }

        View child = itemLayout.getChildAt(index * 2);
        if (child != null && child instanceof TextView) {
            ((MenuItemView) child).setChecked(selected);
        }
    }

    /**
     * One list row: a 45 dp tall, brown-text label with 15 dp side padding and a clickable
     * background.
     */
    private class MenuItemView extends TextView {
        private boolean checked = false;

        public MenuItemView(Context context, int id) {
            super(context);
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.medium_text_size));
            setBackgroundResource(R.drawable.clickable);
            int padding = TaskUtils.dpToPx(15.0f);
            setPadding(padding, 0, padding, 0);
            setClickable(true);
            setHeight(TaskUtils.dpToPx(45.0f));
            setGravity(Gravity.CENTER_VERTICAL);
            setTextColor(getResources().getColor(R.color.text_brown));
            setId(id);
        }

        public void setChecked(boolean value) {
            this.checked = value;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The indicator sits 15 dp in from the right edge and is centred vertically, shifted
            // down 1 pixel. For example, height 90 and drawable height 20 give top 36. It is drawn
            // before the text.
            if (checked) {
                int height = getMeasuredHeight();
                int width = getMeasuredWidth();
                int h = indicatorDrawable.getIntrinsicHeight();
                int w = indicatorDrawable.getIntrinsicWidth();
                int left = width - w - TaskUtils.dpToPx(15.0f);
                int top = (height - h) / 2 + 1;
                indicatorDrawable.setBounds(left, top, left + w, top + h);
                indicatorDrawable.draw(canvas);
            }
            super.onDraw(canvas);
        }
    }

    private class DividerView extends View {
        public DividerView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            setBackgroundColor(getResources().getColor(R.color.divider7_color));
        }
    }
}
