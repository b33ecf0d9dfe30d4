/*
 * Builds a horizontal menu row in code and gives callers small setters that change its children.
 * initViews creates the icon, title, end text, badge dot and arrow in that order. The XML
 * constructor then fills the icon and the title from android:src and android:text. The end text is
 * kept in a field as well as in its TextView, so refresh can decide its visibility again. show and
 * hide only toggle the badge, while refresh is the method that makes the whole row visible.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One clickable settings/menu row: an optional icon, the title, an end text (a value or a count)
 * and a small red badge dot, followed by an arrow.
 *
 * From XML the title can be given with android:text and the icon with android:src.
 */
public class LineLayout extends LinearLayout {

    // android:src and android:text, in ascending attribute id order as obtainStyledAttributes needs.
    private static final int[] ROW_ATTRS = {android.R.attr.src, android.R.attr.text};

    /**
     * Child views are created once by initViews and never replaced; every setter below writes to
     * them directly.
     */
    private ImageView iconView;
    private TextView textView;
    private TextView endTextView;
    private View badgeView;
    private TextView arrowView;

    /**
     * Last value passed to setEndText. getEndText and refresh read this field, not the TextView's
     * current text.
     */
    private CharSequence endText;

    public LineLayout(Context context) {
        // Null attrs makes the other constructor skip the attribute block, so the row starts with
        // no icon and an empty title.
        this(context, null);
    }

    public LineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The children must exist before the attributes are read, because setIconBackground and
        // textView.setText write into them.
        initViews(context);
        if (attrs != null) {
            // Index 0 of the result is android:src and index 1 is android:text, following their
            // positions in ROW_ATTRS.
            TypedArray array = context.obtainStyledAttributes(attrs, ROW_ATTRS);
            Drawable icon = array.getDrawable(0);
            CharSequence text = array.getText(1);
            // Both values are taken out before recycle, so they can still be used after the
            // TypedArray is returned.
            array.recycle();
            // A missing attribute leaves that part as initViews made it: the icon stays GONE and
            // the title stays empty.
            if (icon != null) {
                setIconBackground(icon);
            }
            if (text != null) {
                textView.setText(text);
            }
        }
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The children are not clickable, so a tap anywhere on the row reaches the row's own click
        // listener.
        setClickable(true);
        // dp truncates, so 12dp at density 2.625 gives 31 px, not 32.
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(dp(48));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon takes no space until a drawable is set, so the title starts at the padding
        // edge.
        iconView.setVisibility(GONE);
        LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
        iconParams.rightMargin = dp(10);
        addView(iconView, iconParams);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title all the width the fixed-size children leave over,
        // so a long title is ellipsized and the end text, badge and arrow stay at the right edge.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        endTextView = new TextView(context);
        endTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        endTextView.setTextColor(Color.GRAY);
        endTextView.setSingleLine(true);
        // The end text starts GONE and only becomes visible through setEndText or refresh with
        // non-empty text.
        endTextView.setVisibility(GONE);
        LayoutParams endParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endParams.leftMargin = dp(8);
        addView(endTextView, endParams);

        badgeView = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        // An 8dp red oval that is drawn as the view's background, so the view needs no content of
        // its own.
        badgeView.setBackgroundDrawable(dot);
        badgeView.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(dp(8), dp(8));
        badgeParams.leftMargin = dp(6);
        addView(badgeView, badgeParams);

        arrowView = new TextView(context);
        arrowView.setText("\u203A");
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        arrowView.setTextColor(Color.GRAY);
        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.leftMargin = dp(6);
        addView(arrowView, arrowParams);
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics, dropping the
     * fraction by the int cast.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Sets the row title. */
    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    /** Sets the text at the end of the row; null or empty hides it. */
    public void setEndText(CharSequence text) {
        endText = text;
        endTextView.setText(text);
        // Both null and "" hide the end text, so it leaves no gap before the badge.
        endTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public CharSequence getEndText() {
        return endText;
    }

    /** Shows the icon at the start of the row; null hides it. */
    public void setIconBackground(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        // The drawable is set as the ImageView's image, not as its background; null also collapses
        // the icon's 24dp slot and margin.
        iconView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void showBadge() {
        badgeView.setVisibility(VISIBLE);
    }

    public void hideBadge() {
        badgeView.setVisibility(GONE);
    }

    public boolean isBadgeShown() {
        // Only VISIBLE counts as shown. GONE from hideBadge, or INVISIBLE set from elsewhere, both
        // return false.
        return badgeView.getVisibility() == VISIBLE;
    }

    /**
     * Re-applies the texts after they were changed and makes the row visible (rows filled from a
     * config are shown this way).
     */
    public void refresh() {
        // Visibility is decided from the stored endText, so a text set straight on endTextView
        // would not change it here.
        endTextView.setVisibility(TextUtils.isEmpty(endText) ? GONE : VISIBLE);
        setVisibility(VISIBLE);
        requestLayout();
        invalidate();
    }

    /** Shows the notice badge; the row's own visibility is left to its caller. */
    public void show() {
        showBadge();
    }

    /** Removes the notice badge; the row itself stays. */
    public void hide() {
        hideBadge();
    }

    /** Starts the given activity from this row. */
    public void openActivity(Activity activity, Class<?> target) {
        // The intent is built and started with the given activity, not with this row's context.
        // The target must be an activity class the app declares.
        activity.startActivity(new Intent(activity, target));
    }
}
