/*
 * Builds a tag in code: a rounded, orange-framed horizontal row holding a single-line label and a
 * trailing close mark. The close mark has its own click listener, wrapped so that callers receive
 * the tag rather than the inner mark view. The tag itself is clickable, for its ordinary listener.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;

/**
 * A tag: a short text with a close mark after it. A click on the mark goes to the close listener;
 * a click elsewhere goes to the view's own click listener.
 */
public class CloseableText extends LinearLayout {

    private TextView textView;
    private TextView closeView;

    public CloseableText(Context context) {
        super(context);
        init(context);
        // Callers copy these when they add the tag to a row, so they must exist before that.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public CloseableText(Context context, AttributeSet attrs) {
        // The XML constructor leaves the layout parameters to the inflating parent.
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int padding = dp(6);
        // Left padding is doubled because the close mark adds 6 dp on its own right. The text's
        // left edge and the mark's right edge therefore both end about 12 dp from the frame.
        setPadding(padding * 2, padding, padding, padding);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(12));
        // The stroke is at least one pixel, since dp(1) truncates to 0 on low-density screens.
        frame.setStroke(Math.max(1, dp(1)), getResources().getColor(R.color.orange));
        frame.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(frame);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setSingleLine(true);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        closeView = new TextView(context);
        closeView.setText("\u00D7");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeView.setTextColor(Color.GRAY);
        closeView.setContentDescription(context.getString(R.string.closeable_text_close));
        closeView.setPadding(padding, 0, padding, 0);
        addView(closeView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // The cast truncates: at density 1.5, dp(1) gives 1 and dp(6) gives 9.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** Listener of the close mark; it gets this tag as its view. */
    public void setOnCloseListener(final View.OnClickListener listener) {
        // Wrapping a null listener would fail when the mark is clicked, so null clears the mark's
        // listener instead.
        if (listener == null) {
            closeView.setOnClickListener(null);
            return;
        }
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer tag is passed, so one listener shared by several tags can tell which
                // tag was closed.
                listener.onClick(CloseableText.this);
            }
        });
    }
}
