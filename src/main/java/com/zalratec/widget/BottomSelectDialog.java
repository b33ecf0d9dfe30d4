/*
 * Shows a list of text options pinned to the bottom of the screen and reports which one the user
 * taps. initView inflates the layout, sizes the window and loads colors and sizes, and it must run
 * before setItems because each option row is built from those values. setItems fills the container
 * with alternating option and divider views, and highlightItem reads them back by child position.
 * Tapping an option, the cancel view, or any view that uses the dialog as its click listener calls
 * the matching OptionClickListener and then dismisses.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.BaseDialog;

public class BottomSelectDialog extends BaseDialog implements View.OnClickListener {
    protected Context context;
    private View cancelView;
    private OptionClickListener cancelListener = null;
    private OptionClickListener itemClickListener = null;
    /**
     * Checked only in show(); when true, the cancel view is set to GONE just before the dialog
     * appears.
     */
    private boolean hideCancel = false;
    private int dividerHeight;
    private int normalColor;
    private int selectedColor;
    private int textSize;
    private int padding;
    private LinearLayout itemContainer;

    public BottomSelectDialog(Context context, String[] opts) {
        super(context);
        initView(context);
        // Passing -1 as the selection matches no index, so every option starts in the normal
        // color.
        setItems(opts, -1);
    }

    @Override
    public void onClick(View v) {
        // Forwards the clicked view's id, not an option index, so listeners get a different kind
        // of value here than from the option rows.
        if (itemClickListener != null) {
            itemClickListener.onClick(v.getId());
        }
        dismiss();
    }

    private void initView(Context ctx) {
        this.context = ctx;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_bottom);
        Window win = getWindow();
        WindowManager.LayoutParams param = win.getAttributes();
        // Bottom gravity with full width and wrap-content height makes the window span the screen
        // edge to edge and grow only as tall as its rows.
        param.gravity = Gravity.BOTTOM;
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(param);
        win.setWindowAnimations(R.style.BottomPopupAnimation);
        // A null background drawable leaves only the layout's own backgrounds visible around the
        // rows.
        win.setBackgroundDrawable(null);

        cancelView = findViewById(R.id.textview_cancle);
        itemContainer = (LinearLayout) findViewById(R.id.layout_items);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel listener receives the cancel view's id, not an option index.
                if (cancelListener != null) cancelListener.onClick(v.getId());
                dismiss();
            }
        });

        Resources res = context.getResources();

        // Padding and divider height are converted from dp to pixels once here, and every row that
        // setItems builds reuses them.
        padding = TaskUtils.dpToPx(20.0F);
        normalColor = res.getColor(R.color.text_dark_gray_color);
        selectedColor = res.getColor(R.color.orange);
        textSize = res.getDimensionPixelSize(R.dimen.small_text_size);
        dividerHeight = TaskUtils.dpToPx(0.5f);
    }

    @Override
    public void show() {
        if (hideCancel) {
            cancelView.setVisibility(View.GONE);
        }
        super.show();
    }

    public void showWithSelection(int index) {
        highlightItem(index);
        show();
    }

    public void setItems(String[] opts, final int selected) {
        // A null or empty array leaves the current rows in place rather than clearing them.
        if (opts == null || opts.length == 0) return;
        itemContainer.removeAllViews();
        for (int i = 0; i < opts.length; i++) {
            TextView option = new TextView(context);
            option.setText(opts[i]);
            if (i == selected) {
                option.setTextColor(selectedColor);
            } else {
                option.setTextColor(normalColor);
            }
            // COMPLEX_UNIT_PX is needed because textSize holds a pixel value from
            // getDimensionPixelSize, and the default unit would scale it a second time.
            option.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            option.setGravity(Gravity.CENTER);
            option.setPadding(padding, padding, padding, padding);
            option.setBackgroundResource(R.drawable.clickable_white);
            // Copied into a final local so each click listener captures its own row index.
            final int index = i;
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof TextView) ((TextView) v).setTextColor(selectedColor);
                    if (itemClickListener != null) itemClickListener.onClick(index);
                    dismiss();
                }
            });
            itemContainer.addView(option);
            // Stops before adding a divider after the last option, so n options produce 2n-1
            // children; for example, three options give five children.
            if (i + 1 == opts.length) break;
            View divider = new View(context);
            divider.setBackgroundColor(0xEEEEEE);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
            itemContainer.addView(divider);
        }
    }

    public void highlightItem(int index) {
        // Options sit at even child positions because a divider follows every option but the last,
        // so option 2 is child 4. A negative index never matches an even position, so every option
        // turns to the normal color.
        index = index * 2;
        int count = itemContainer.getChildCount();
        // An index past the last option returns early and leaves all colors unchanged.
        if (index >= count) return;
        for (int i = 0; i < count; i += 2) {
            View opt = itemContainer.getChildAt(i);
            if (opt instanceof TextView) {
                if (i == index) {
                    ((TextView) opt).setTextColor(selectedColor);
                } else {
                    ((TextView) opt).setTextColor(normalColor);
                }
            }
        }
    }

    public void setItemClickListener(OptionClickListener l) {
        this.itemClickListener = l;
    }

    public void setCancelListener(OptionClickListener l) {
        this.cancelListener = l;
    }

    public static interface OptionClickListener {
        public void onClick(int index);
    }
}
