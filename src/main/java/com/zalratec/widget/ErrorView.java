/*
 * Builds its message, refresh, other and back controls in code, centred over a theme-coloured
 * background. show attaches the view to the activity's android.R.id.content frame when it has no
 * parent, applies the stored height and margins to its layout parameters, makes it visible and
 * raises it above its siblings. The offset setters and show(int) update the stored geometry and
 * then call show. hide only changes visibility; dismiss also removes the view when it sits
 * directly in that content frame.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;

/**
 * Error overlay: a message with a refresh button, an optional "other" button and an optional back
 * button. Created in code with an activity, it puts itself over the activity's content the first
 * time it is shown; inflated from XML, it only toggles its own visibility.
 */
public class ErrorView extends FrameLayout {

    private TextView messageView;
    private Button refreshButton;
    private Button otherButton;
    private Button backButton;

    /**
     * The offsets become margins when shown, and only when the parent's layout parameters are
     * MarginLayoutParams.
     */
    private int topOffset = 0;
    private int bottomOffset = 0;
    /**
     * Pixels from setHeight, otherwise MATCH_PARENT; used both by attach and by applyLayout.
     */
    private int fixedHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    public ErrorView(Context context) {
        super(context);
        initViews(context);
        // Created in code: stays hidden until show()/showError() attaches it.
        setVisibility(GONE);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Takes the touches so nothing under the overlay reacts while it shows.
        setClickable(true);
        TypedValue value = new TypedValue();
        // The attribute is used only when it resolves to a colour value; anything else, or a theme
        // without the attribute, gives white.
        if (context.getTheme().resolveAttribute(R.attr.background_color, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            setBackgroundColor(value.data);
        } else {
            setBackgroundColor(Color.WHITE);
        }

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(Color.GRAY);
        messageView.setText(R.string.network_error_and_refresh);
        box.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        refreshButton = newButton(context, buttons);
        refreshButton.setText(R.string.refresh);
        otherButton = newButton(context, buttons);
        // The other button has no text until setOtherButtonText is called; it and the back button
        // start hidden, so at first only refresh shows.
        otherButton.setVisibility(GONE);
        backButton = newButton(context, buttons);
        backButton.setText(R.string.error_view_back);
        backButton.setVisibility(GONE);

        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dp(16);
        box.addView(buttons, buttonsParams);

        addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private Button newButton(Context context, LinearLayout parent) {
        Button button = new Button(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(6);
        params.rightMargin = dp(6);
        parent.addView(button, params);
        return button;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ============================ content ============================

    public void setText(CharSequence text) {
        messageView.setText(text);
    }

    public void setText(int resId) {
        messageView.setText(resId);
    }

    public void setRefreshButtonListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    public void setRefreshButtonEnable(boolean enabled) {
        refreshButton.setEnabled(enabled);
    }

    public void setRefreshButtonText(int resId) {
        refreshButton.setText(resId);
    }

    public void setBackButtonVisibility(boolean visible) {
        backButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Listener of the back button (the name keeps the callers' spelling). */
    public void setBackButtonLisntener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    /** Visibility of the "other" button: View.VISIBLE, INVISIBLE or GONE. */
    public void setOtherButtonVisiable(int visibility) {
        otherButton.setVisibility(visibility);
    }

    public void setOtherButtonText(int resId) {
        otherButton.setText(resId);
    }

    public void setOtherButtonOnClickListener(View.OnClickListener listener) {
        otherButton.setOnClickListener(listener);
    }

    /** Back to the first state: default refresh text, refresh enabled, no "other" button. */
    public void resetState() {
        refreshButton.setText(R.string.refresh);
        refreshButton.setEnabled(true);
        // The message text, back button and listeners are left as they are.
        otherButton.setVisibility(GONE);
    }

    // ============================ geometry ============================

    /** Fixed height in pixels of the overlay (MATCH_PARENT until set). */
    public void setHeight(int height) {
        fixedHeight = height;
        // Before the view has layout parameters this only stores the height, and attach picks it
        // up later.
        applyLayout();
    }

    /** Shows the overlay the given pixels below the top of the content (WapContentActivity.showErrorView). */
    public void setTopOffset(int top) {
        topOffset = top;
        // The bottom offset is cleared, so a bottom margin from an earlier setOffsets does not
        // linger.
        bottomOffset = 0;
        show();
    }

    /** Shows the overlay leaving the given pixels free above and below it (for tool bars). */
    public void setOffsets(int top, int bottom) {
        topOffset = top;
        bottomOffset = bottom;
        show();
    }

    private void applyLayout() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Not attached yet and not inflated: there is nothing to update, and attach will use the
        // stored values.
        if (params == null) {
            return;
        }
        params.height = fixedHeight;
        // A parent whose parameters carry no margins gets only the height, and the offsets are
        // ignored.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topOffset;
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottomOffset;
        }
        // Setting the parameters again requests a new layout with the changed values.
        setLayoutParams(params);
    }

    private void attach() {
        // A view that is already in a hierarchy, whether inflated from XML or attached earlier, is
        // never added a second time.
        if (getParent() != null) {
            return;
        }
        Context context = getContext();
        // Only an activity context has a content frame to join; with any other context, show only
        // makes an unattached view visible.
        if (context instanceof Activity) {
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (content != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, fixedHeight);
                params.topMargin = topOffset;
                params.bottomMargin = bottomOffset;
                // For example, setOffsets(120, 0) on a fresh view adds it to the content frame 120
                // px from the top, at full width and with the stored height.
                content.addView(this, params);
            }
        }
    }

    // ============================ showing ============================

    public void show() {
        attach();
        // Runs even right after attach, which set the same values, so that an inflated view also
        // gets the stored geometry.
        applyLayout();
        setVisibility(VISIBLE);
        // Moves the view to the end of its parent's children, so it draws over the siblings that
        // are in the parent when show runs.
        bringToFront();
    }

    /** Shows the overlay the given pixels below the top of the content. */
    public void show(int top) {
        topOffset = top;
        // Unlike setTopOffset, this keeps the bottom offset from an earlier setOffsets.
        show();
    }

    public void showError() {
        show();
    }

    /** Shows the overlay the given pixels below the top of the content. */
    public void showError(int top) {
        show(top);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void hideError() {
        hide();
    }

    /** Hides the overlay and takes it off the activity it was put on. */
    public void dismiss() {
        hide();
        // A view inflated into another parent is only hidden; removal is limited to the content
        // frame that attach uses.
        if (getParent() instanceof ViewGroup && getContext() instanceof Activity
                && getParent() == ((Activity) getContext()).findViewById(android.R.id.content)) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
