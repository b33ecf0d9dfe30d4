/*
 * Turns vertical drags at either edge of a child view into a refresh. A subclass supplies the
 * child through createRefreshableView; init wraps it in a FrameLayout and places a LoadingLayout
 * above and below it. onInterceptTouchEvent decides when a drag becomes a pull and records its
 * direction in currentMode. onTouchEvent feeds each move to pullEvent, which scrolls this layout
 * and advances the state. setState updates the active LoadingLayout, animates the scroll and calls
 * the listener. Callers end a refresh with onRefreshComplete, which resets both layouts and
 * scrolls back to 0.
 */
package com.zalratec.widget.pull;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.suku.book.R;

/**
 * Pull-to-refresh container: a vertical layout holding a loading header, the refreshable view and
 * a loading footer. The header and footer sit just outside the visible area (negative padding) and
 * are revealed by scrolling this layout while the user pulls past the start or the end of the
 * refreshable view.
 *
 * @param <T> the refreshable view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Where a pull may start. */
    public enum Mode {
        /** No pulling at all. */
        DISABLED,
        /** Pull down from the top. */
        PULL_FROM_START,
        /** Pull up from the bottom. */
        PULL_FROM_END,
        /** Both directions. */
        BOTH;

        /**
         * Any mode but DISABLED lets touches start a pull; the other two helpers choose which
         * edges take part.
         */
        boolean permitsPullToRefresh() {
            return this != DISABLED;
        }

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** Called when a refresh starts, whatever the direction. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Called when a refresh starts, with a separate callback for each direction. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Pull distance is divided by this, so the list moves slower than the finger. */
    private static final float FRICTION = 2.0f;
    /**
     * Length in milliseconds of every animated scroll made by smoothScrollTo.
     */
    private static final int SCROLL_DURATION = 200;

    private T refreshableView;
    private FrameLayout refreshableViewWrapper;
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;
    /**
     * One proxy per view, bound to this view's header, and returned to every caller.
     */
    private final LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();

    /**
     * Edges that may pull. It is set by setMode or the Mode constructor, and defaults to pulling
     * from the top.
     */
    private Mode mode = Mode.PULL_FROM_START;
    // Direction of the pull or refresh in progress.
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;

    /**
     * Pixels a finger must move vertically before a drag counts as a pull.
     */
    private int touchSlop;
    /**
     * Pixel height of the header and the footer (60dp, so 180 px at density 3). It is also the
     * pull distance that switches to RELEASE_TO_REFRESH and the scroll offset held while
     * refreshing.
     */
    private int loadingSize;
    /**
     * Set on ACTION_DOWN. pullEvent measures the pull from initialMotionY, not from the last move.
     */
    private float initialMotionX, initialMotionY;
    private float lastMotionX, lastMotionY;
    /**
     * True from the move that starts a pull until the finger lifts, the gesture is cancelled, or
     * the state is reset.
     */
    private boolean isBeingDragged = false;

    private ValueAnimator scrollAnimator;

    /**
     * The two setters clear each other, so at most one of these listeners is non-null.
     */
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        super(context);
        // mode is assigned before init, so updateUIForMode applies it right away.
        this.mode = mode;
        init(context, null);
    }

    /** Creates the view that is pulled (a list, a grid ...). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The system's touch slop for this context, scaled to the display.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        loadingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());

        // This runs inside this class's constructor, before any subclass field initializers have
        // run, so implementations can rely only on their arguments.
        refreshableView = createRefreshableView(context, attrs);
        // The XML attributes are shared with the inner view; its visibility follows this view's.
        refreshableView.setVisibility(VISIBLE);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The wrapper is added first; the header is then inserted at 0 and the footer appended,
        // giving the order header, wrapper, footer.
        super.addView(refreshableViewWrapper, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        super.addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, loadingSize));
        super.addView(footerLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, loadingSize));
        // updateUIForMode reads headerLayout and footerLayout, so it must run after both are
        // created.
        updateUIForMode();
    }

    // ================================ public ================================

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        // Setting the same mode again does nothing; a new one redoes the visibility, padding and
        // scroll.
        if (mode != this.mode) {
            this.mode = mode;
            updateUIForMode();
        }
    }

    public final boolean isPullToRefreshEnabled() {
        return mode.permitsPullToRefresh();
    }

    public final State getState() {
        return state;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        // Registering one kind of listener drops the other, so callRefreshListener never calls
        // both.
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /** Starts a refresh from code: the header (or footer) shows and the listener is called. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    public final void setRefreshing(boolean doScroll) {
        // A call during a refresh is ignored, so the listener is not called twice.
        if (!isRefreshing()) {
            // Top is chosen when the mode shows a header, and also for DISABLED; only
            // PULL_FROM_END refreshes from the bottom.
            currentMode = mode.showHeaderLoadingLayout() || !mode.showFooterLoadingLayout()
                    ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            // With doScroll false the labels and the listener still run, but the header stays
            // scrolled out of view.
            setState(State.REFRESHING, doScroll);
        }
    }

    /** Ends the refresh in progress: the header (or footer) hides again. */
    public final void onRefreshComplete() {
        // Outside a refresh this does nothing, so a late second call cannot reset a pull in
        // progress.
        if (isRefreshing()) {
            setState(State.RESET, true);
        }
    }

    /** Texts of the header shown while refreshing. */
    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    /** Gives access to the loading header while a refresh shows. */
    public class LoadingLayoutProxy {
        /** Replaces the text the header shows now (it goes back to the default on the next pull). */
        public void setHeaderText(CharSequence text) {
            // Only the header label changes, even when the refresh came from the bottom.
            headerLayout.setLabel(text);
        }

        /** Shows the finished look: the spinner goes away and only the header text stays. */
        public void a() {
            // Only the header's spinner is hidden; the footer keeps its own state.
            headerLayout.showDone();
        }
    }

    // ================================ touch ================================

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // In DISABLED mode every event goes to the children untouched.
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        final int action = event.getActionMasked();
        // The gesture has ended, so the next one starts undecided.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        // Once a pull has started, every later event is intercepted, so the child receives
        // ACTION_CANCEL and no more moves.
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (isRefreshing()) {
                    // The list scrolls normally while the header shows.
                    return false;
                }
                // Both distances are measured from the last recorded point, which stays at the
                // ACTION_DOWN position until a pull starts.
                final float y = event.getY(), x = event.getX();
                final float diff = y - lastMotionY;
                final float absDiff = Math.abs(diff);
                final float oppositeDiff = Math.abs(x - lastMotionX);
                // Vertical movement must pass the slop and beat the horizontal movement: with a
                // slop of 24, dy 30 and dx 10 starts a pull, while dy 30 and dx 40 is left to the
                // child.
                if (absDiff > touchSlop && absDiff > oppositeDiff) {
                    // A downward move counts only when the mode shows a header and the child
                    // cannot scroll further up.
                    if (mode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                        // Only the last point moves here; initialMotionY keeps the ACTION_DOWN
                        // value, so the first pullEvent already includes the slop distance.
                        lastMotionY = y;
                        lastMotionX = x;
                        isBeingDragged = true;
                        currentMode = Mode.PULL_FROM_START;
                    } else if (mode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
                        lastMotionY = y;
                        lastMotionX = x;
                        isBeingDragged = true;
                        currentMode = Mode.PULL_FROM_END;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Each new gesture records its start point and clears any leftover drag flag.
                lastMotionY = initialMotionY = event.getY();
                lastMotionX = initialMotionX = event.getX();
                isBeingDragged = false;
                break;
            }
            default:
                break;
        }
        // Returning true takes over the rest of the gesture from the child.
        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves before a pull has started are ignored here, so an intercepted gesture
                // always begins with isBeingDragged set.
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    lastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Claiming ACTION_DOWN at an edge keeps the later moves coming here when no child
                // took the touch.
                if (isReadyForPullStart() || isReadyForPullEnd()) {
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = initialMotionX = event.getX();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isBeingDragged) {
                    isBeingDragged = false;
                    // Releasing beyond the threshold refreshes only when a listener is set;
                    // otherwise the drag falls through to RESET and the header scrolls away.
                    if (state == State.RELEASE_TO_REFRESH
                            && (onRefreshListener != null || onRefreshListener2 != null)) {
                        setState(State.REFRESHING, true);
                        return true;
                    }
                    // An ongoing refresh keeps its state; the view only scrolls back to 0.
                    if (isRefreshing()) {
                        smoothScrollTo(0);
                        return true;
                    }
                    setState(State.RESET, true);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /** True when the refreshable view shows its first row at the top (nothing more to scroll up). */
    protected boolean isReadyForPullStart() {
        // A negative direction asks whether the child can still scroll up, so true here means its
        // first row is fully at the top.
        return !refreshableView.canScrollVertically(-1);
    }

    /** True when the refreshable view shows its last row at the bottom. */
    protected boolean isReadyForPullEnd() {
        return !refreshableView.canScrollVertically(1);
    }

    private void pullEvent() {
        final int newScrollValue;
        if (currentMode == Mode.PULL_FROM_END) {
            // max keeps an upward pull non-negative, so dragging the wrong way gives 0 instead of
            // showing the header.
            newScrollValue = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
        } else {
            // Down at y 100 and now at y 340: 100 - 340 = -240, divided by FRICTION gives -120,
            // revealing 120 px of the header.
            newScrollValue = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
        }
        setHeaderScroll(newScrollValue);
        // With loadingSize 180, a pull of up to 180 px shows PULL_TO_REFRESH, and going past 180
        // from there switches to RELEASE_TO_REFRESH. Moving back under 180 switches back again.
        if (newScrollValue != 0 && !isRefreshing()) {
            if (state != State.PULL_TO_REFRESH && loadingSize >= Math.abs(newScrollValue)) {
                setState(State.PULL_TO_REFRESH, true);
            } else if (state == State.PULL_TO_REFRESH && loadingSize < Math.abs(newScrollValue)) {
                setState(State.RELEASE_TO_REFRESH, true);
            }
        }
    }

    /**
     * Clamps the scroll to twice loadingSize either way, so with 180 a value of -500 becomes -360.
     */
    private void setHeaderScroll(int value) {
        final int max = loadingSize * 2;
        value = Math.min(max, Math.max(-max, value));
        scrollTo(0, value);
    }

    private void smoothScrollTo(int target) {
        // Any running animation is cancelled first, so two animators never scroll the view against
        // each other.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        // Already at the target, so no animator is made and the cancelled one is not replaced.
        if (getScrollY() == target) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), target);
        scrollAnimator.setDuration(SCROLL_DURATION);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setHeaderScroll, so animated values stay within the same
                // clamp as drags.
                setHeaderScroll((Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    // ================================ state ================================

    private void setState(State newState, boolean doScroll) {
        // doScroll is only used by REFRESHING; RESET always animates back to 0.
        state = newState;
        // Labels change only on the layout for the current direction; RESET below clears both.
        LoadingLayout active = currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
        switch (newState) {
            case RESET:
                isBeingDragged = false;
                headerLayout.reset();
                footerLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                active.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                active.releaseToRefresh();
                break;
            case REFRESHING:
                active.refreshing();
                // Holding the scroll at exactly loadingSize keeps the whole header (negative
                // scroll) or footer (positive scroll) on screen during the refresh.
                if (doScroll) {
                    if (currentMode == Mode.PULL_FROM_END) {
                        // The scroll happens only if the mode shows that layout, so a refresh
                        // toward a hidden edge leaves the view where it is.
                        if (mode.showFooterLoadingLayout()) {
                            smoothScrollTo(loadingSize);
                        }
                    } else if (mode.showHeaderLoadingLayout()) {
                        smoothScrollTo(-loadingSize);
                    }
                }
                // The listener is called right after the animation starts, not after it ends, and
                // on every entry into REFRESHING.
                callRefreshListener();
                break;
            default:
                break;
        }
    }

    private void callRefreshListener() {
        // Only one listener can be set; with neither set, the refresh shows but nothing is
        // notified.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (currentMode == Mode.PULL_FROM_END) {
                onRefreshListener2.onPullUpToRefresh(this);
            } else {
                onRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    // ================================ layout ================================

    private void updateUIForMode() {
        // Padding of minus loadingSize pushes a shown header above the top edge and a shown footer
        // below the bottom edge, so both begin out of view; a hidden one takes no space and gets
        // no padding.
        headerLayout.setVisibility(mode.showHeaderLoadingLayout() ? VISIBLE : GONE);
        footerLayout.setVisibility(mode.showFooterLoadingLayout() ? VISIBLE : GONE);
        int top = mode.showHeaderLoadingLayout() ? -loadingSize : 0;
        int bottom = mode.showFooterLoadingLayout() ? -loadingSize : 0;
        setPadding(0, top, 0, bottom);
        // During a refresh the current scroll is kept, so the visible header does not jump away.
        if (!isRefreshing()) {
            scrollTo(0, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The refreshable view fills exactly this view; header and footer lie outside it.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) refreshableViewWrapper.getLayoutParams();
        // The wrapper is given exactly this view's height with no weight, so the child fills the
        // visible area while the header and footer stay beyond it.
        if (params.height != h) {
            params.height = h;
            params.weight = 0;
            // The layout request is posted so it runs after the current layout pass, which is the
            // one that called onSizeChanged.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshableViewWrapper.requestLayout();
                }
            });
        }
    }

    /** Header or footer: a spinner and a label. */
    static class LoadingLayout extends LinearLayout {
        /**
         * True for the header; it chooses the top or the bottom label strings.
         */
        private final boolean header;
        private final ProgressBar progressBar;
        private final TextView labelView;

        LoadingLayout(Context context, boolean header) {
            super(context);
            this.header = header;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(GONE);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(size, size);
            barParams.rightMargin = size / 2;
            addView(progressBar, barParams);
            labelView = new TextView(context);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // reset sets the first label, so a layout shows its pull text before any state change.
            reset();
        }

        void setLabel(CharSequence text) {
            labelView.setText(text);
        }

        /**
         * Hides the spinner and drops any text set through setLabel, going back to the pull label.
         */
        void reset() {
            progressBar.setVisibility(GONE);
            labelView.setText(header ? R.string.pull_to_refresh_pull_label
                    : R.string.pull_to_refresh_from_bottom_pull_label);
        }

        void pullToRefresh() {
            progressBar.setVisibility(GONE);
            labelView.setText(header ? R.string.pull_to_refresh_pull_label
                    : R.string.pull_to_refresh_from_bottom_pull_label);
        }

        void releaseToRefresh() {
            // The spinner is left as it is, since this state is reached only from PULL_TO_REFRESH,
            // where it is hidden.
            labelView.setText(header ? R.string.pull_to_refresh_release_label
                    : R.string.pull_to_refresh_from_bottom_release_label);
        }

        void refreshing() {
            progressBar.setVisibility(VISIBLE);
            // Header and footer share one refreshing label.
            labelView.setText(R.string.pull_to_refresh_refreshing_label);
        }

        void showDone() {
            // The label keeps whatever text it has; only the spinner disappears.
            progressBar.setVisibility(GONE);
        }
    }
}
