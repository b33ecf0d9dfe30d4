/*
 * Gates both touch interception and touch handling of the pager on one flag. With swiping off, the
 * pager neither takes a drag from its children nor scrolls itself. Page changes made through
 * setCurrentItem from code are not affected.
 */
package com.zalratec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off (pages can still be changed from code).
 */
public class ControlledViewPager extends ViewPager {

    private boolean scrollable = true;

    public ControlledViewPager(Context context) {
        super(context);
    }

    public ControlledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns swiping between pages on or off. */
    public void setScrollble(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false also leaves a touch on the pager unconsumed when no child takes it.
        return scrollable && super.onTouchEvent(event);
    }
}
