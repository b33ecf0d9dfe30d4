/*
 * Drives page-turn animations for a horizontal reader. Subclasses supply drawing, target-page
 * choice and the animation itself through the abstract hooks, while this base tracks touch points,
 * an animation state and a short history of draw timings. A gesture is startManualScroll, then
 * updateManualScroll per move, then animateRelease, which chooses forward or backward and a signed
 * scroll offset and calls animateTo; scrollToPage starts an automatic turn instead. setup must run
 * before either, since both switch on orientation. Scroll methods write pendingState, which only
 * becomes currentState on settle.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zalratec.view.HorizontalReaderView.AnimationDirection;
import com.zalratec.view.HorizontalReaderView.PageSide;

import java.util.LinkedList;
import java.util.List;

public abstract class AnimationProvider {
    protected int currentX;
    protected int currentY;
    protected int startX;
    protected int startY;
    protected int lastTouchX;
    protected int lastTouchY;
    protected int viewWidth;
    protected int viewHeight;
    protected float scrollOffset;
    protected AnimationDirection orientation;
    /**
     * Changed only by settle, which copies pendingState into it, so getState lags what the scroll
     * methods have just set.
     */
    private AnimationState currentState = AnimationState.NoScrolling;
    private final PageBitmapManager bitmaps;

    protected AnimationProvider(PageBitmapManager bitmaps) {
        this.bitmaps = bitmaps;
    }

    public AnimationState getPendingState() {
        return pendingState;
    }

    public void setPendingState(AnimationState pendingState) {
        this.pendingState = pendingState;
    }

    private AnimationState pendingState = AnimationState.NoScrolling;

    public AnimationState getState() {
        return currentState;
    }

    /**
     * Besides committing the pending state, this zeroes the offset and clears the draw history, so
     * a later release does not measure speed from an earlier gesture's samples.
     */
    public final void settle() {
        currentState = pendingState;
        pendingState = AnimationState.NoScrolling;
        scrollOffset = 0;
        history.clear();
    }

    /**
     * Called by scrollToPage after settle and before setPageRange; empty by default.
     */
    protected void onSettled() {
    }

    public void startManualScroll(int x, int y) {
        pendingState = AnimationState.ManualScrolling;
        currentX = x;
        startX = x;
        currentY = y;
        startY = y;
    }

    /**
     * Moves are ignored unless startManualScroll put the provider into manual scrolling.
     */
    public void updateManualScroll(int x, int y) {
        if (pendingState == AnimationState.ManualScrolling) {
            currentX = x;
            currentY = y;
        }
    }

    /**
     * Returning true makes the release test in animateRelease pass whenever canAnimate is true,
     * whatever the drag distance.
     */
    protected boolean shouldAnimate(Float pressure) {
        return true;
    }


    /**
     * Reads pendingState, so this is true right after startManualScroll, before any settle.
     */
    public boolean isScrolling() {
        return pendingState != AnimationState.NoScrolling;
    }

    /**
     * Signed distance on the orientation's axis: a horizontal drag from x 100 to x 40 gives -60.
     */
    protected int getScrollDistance() {
        int p1, p2;
        if (orientation.IsHorizontal) {
            p1 = currentX;
            p2 = startX;
        } else {
            p1 = currentY;
            p2 = startY;
        }
        return p1 - p2;
    }

    protected abstract void setPageRange(Integer previous, Integer next);

    protected void onPageRangeChanged(Integer previous, Integer next) {
    }

    public final void setup(AnimationDirection orientation, int viewWidth, int viewHeight) {
        this.orientation = orientation;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public PageSide getTargetPage() {
        return computeTargetPage(currentX, currentY);
    }

    protected Bitmap getCurrentBitmap() {
        return bitmaps.getBitmap(PageSide.current);
    }

    protected Bitmap getTargetBitmap() {
        return bitmaps.getBitmap(getTargetPage());
    }

    public abstract void onScrollStart();

    public abstract PageSide computeTargetPage(int x, int y);

    protected abstract void drawContent(Canvas canvas);

    protected abstract boolean canAnimate();

    protected abstract void animateTo(int duration);


    /**
     * Ignored while an automatic animation is pending. Otherwise it settles, then sets an offset
     * of 15 whose sign comes from orientation and side: leftToRight or down toward next gives +15,
     * rightToLeft or up toward next gives -15.
     */
    public void scrollToPage(PageSide pageSide, Integer previous, Integer next, int animationSpeed) {
        if (!pendingState.Auto) {
            final int xMode = 15;
            final int yMode = 15;
            settle();
            pendingState = getAnimatedState();
            switch (orientation) {
                case leftToRight:
                case down:
                    scrollOffset = pageSide == PageSide.next ? xMode : -xMode;
                    break;
                case rightToLeft:
                case up:
                    scrollOffset = pageSide == PageSide.next ? -yMode : yMode;
                    break;
            }
            onSettled();
            setPageRange(previous, next);
            animateTo(animationSpeed);
        }
    }

    protected AnimationState getAnimatedState() {
        return AnimationState.AnimatedScrollingForward;
    }

    public void animateRelease(int x, int y, int animationSpeed, float pressure) {
        lastTouchX = x;
        lastTouchY = y;

        if (pendingState == AnimationState.ManualScrolling) {
            final Boolean isWidth = orientation.IsHorizontal;
            final Integer floatDpi = ScreenUtils.getDensityDpi();
            final int delta = isWidth ? x - startX : y - startY;
            final Integer totalValue;
            final Integer minValue;
            

            
            // Both inner branches pick the same value, so totalValue is the view width for
            // horizontal turns and the height otherwise.
            if (isWidth)
                if (viewWidth <= viewHeight)
                    totalValue = viewWidth;
                else
                    totalValue = viewWidth;
            else if (viewHeight <= viewWidth)
                totalValue = viewHeight;
            else
                totalValue = viewHeight;

            // The threshold is a third of the axis length when that axis is the shorter or equal
            // side, a quarter otherwise; a 1080x1920 view turning horizontally gives 1080 / 3 =
            // 360.
            if (isWidth)
                if (viewWidth <= viewHeight)
                    minValue = totalValue / 3;
                else
                    minValue = totalValue / 4;
            else if (viewHeight <= viewWidth)
                minValue = totalValue / 3;
            else
                minValue = totalValue / 4;

            // The non-short-circuit operators call both canAnimate and shouldAnimate every time.
            // With 480 dpi and minValue 360 the drag must exceed min(360, 240) = 240 pixels,
            // unless shouldAnimate returns true.
            boolean out = canAnimate() & (Math.abs(delta) > Math.min(minValue, floatDpi / 2) | shouldAnimate(pressure));
            pendingState = out ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
            final float speed;

            // Each segment speed is distance over elapsed time, with the time floored at 1 ms. The
            // mean segment speed is multiplied by the average draw duration and clamped to
            // 15..100. Segment speeds 2 and 4 px/ms with a 10 ms average give 3 * 10 = 30.
            if (history.size() > 1) {
                int timeLength = 0;
                for (HistoryEntry entry : history)
                    timeLength += entry.duration;
                final int estimatedDuration = timeLength / history.size();
                long currentTime = System.currentTimeMillis();
                history.add(new HistoryEntry(x, y, currentTime, currentTime + estimatedDuration));
                float sL = 0.0F;
                for (int i = 1; i < history.size(); i++) {
                    HistoryEntry curr = history.get(i - 1);
                    HistoryEntry next = history.get(i);
                    float distance = curr.x - next.x;
                    float distanceY = curr.y - next.y;
                    sL += (float) (Math.sqrt(distance * distance + distanceY * distanceY) / Math.max(1L, next.time - curr.time));
                }
                speed = Math.min(100, Math.max(15, sL / (history.size() - 1) * estimatedDuration));
            } else {
                speed = 15.0F;
            }
            history.clear();
            // 翻向上一页时方向取反
            if (getTargetPage() == PageSide.previous) {
                out = !out;
            }
            // The sign of the offset follows the orientation, after out was flipped for a
            // previous-page target.
            switch (orientation) {
                case up:
                case rightToLeft:
                    scrollOffset = out ? -speed : speed;
                    break;
                case leftToRight:
                case down:
                    scrollOffset = out ? speed : -speed;
                    break;
                default:
                    break;
            }
            animateTo(animationSpeed);
        }
    }

    /**
     * drawPage trims this to its three newest entries, so a release sees at most three samples
     * plus the one it appends.
     */
    private final List<HistoryEntry> history = new LinkedList<>();

    public final void drawPage(Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        drawContent(canvas);
        // The entry's duration is how long drawContent took; animateRelease averages these
        // durations to estimate the time of one frame.
        history.add(new HistoryEntry(currentX, currentY, currentTime, System.currentTimeMillis()));       // 记录触摸位置与绘制耗时
        if (history.size() > 3) {
            history.remove(0);
        }
    }

    /**
     * Auto marks the two animated states, and scrollToPage does nothing while the pending state
     * has it set.
     */
    public enum AnimationState {
        NoScrolling(false),
        ManualScrolling(false),
        AnimatedScrollingForward(true),
        AnimatedScrollingBackward(true),;

        public final boolean Auto;

        AnimationState(boolean auto) {
            Auto = auto;
        }
    }

    static class HistoryEntry {
        final int x;
        final int y;
        final long time;
        final int duration;

        HistoryEntry(int x, int y, long startTime, long endTime) {
            this.x = x;
            this.y = y;
            this.time = startTime;
            // Start and end times are subtracted and cast to int, so this is the elapsed
            // milliseconds of one draw.
            this.duration = (int) (endTime - startTime);
        }
    }
}
