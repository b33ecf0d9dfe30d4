/*
 * Auto-scrolling reader page that keeps two full-screen bitmaps: the current page is drawn whole,
 * and the next page is drawn over it only down to a line that moves down the screen.
 * RefreshHandler advances that line on a timer set by the refresh speed setting. When the line
 * reaches the bottom limit, onChapterEnd reports progress and asks the page controller, or
 * isPageTurning, for the next page, and performAction swaps the bitmaps and restarts the timer.
 * Dragging pauses the timer and moves the line by hand, a tap asks for the menu, and a battery
 * broadcast feeds the info view drawn on each page.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.Analytics;
import unnamed.LogUtil;
import unnamed.PageInfoView;
import unnamed.PageLayouter;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;

public class AutoRefreshReaderView extends View implements ReadView {
    private static final String LOG_TAG = "AutoRefreshReaderView";

    /**
     * Registered in initView and unregistered in refreshPage; a missing level extra is passed on
     * as -1.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                if (batteryView != null) {
                    batteryView.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                }
            }
        }
    };

    /**
     * current() is the page shown whole; next() is the page being revealed over it.
     */
    private PageBuffers pageBuffers;

    /* 当前正在渲染的章节 */
    protected PageLayouter.Page currentChapter = null;
    /* 当前章节中的页码 */
    protected int currentPageIdx = 0;

    protected PageLayouter.Page cachedChapter = null;
    
    private PageLayouter renderer;

    /* 屏幕宽度和高度 */
    private int screenWidth;
    private int screenHeight;

    protected PageInfoView batteryView = null;

    private BaseReadViewActivity.PageChangedListener pageChangeListener;
    protected MenuRequestListener menuListener;
    protected ReadView.PageTurnListener pageController;

    private TouchHandler touchHandler;
    private Handler refreshHandler;
    private boolean refreshPaused = false;

    public AutoRefreshReaderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Takes over another ReadView: it opens that view's chapter and jumps to its page, which
     * starts scrolling here. It then calls refreshPage on the source, which in this class stops
     * its timer, frees its bitmaps and unregisters its receiver.
     */
    public AutoRefreshReaderView(Context context, ReadView readView) {
        super(context);
        initView();
        openChapter(readView.getCurChapter(), readView.getTotalChapterNum());
        performAction(readView.getCurPageIdx(), PageAction.JUMP_PAGE);
        readView.refreshPage();
    }

    private void initView() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);
        shadowDrawable = getResources().getDrawable(R.drawable.line_with_shadow);
        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getReadScreenHeight();
        batteryView = new PageInfoView(getContext());
        renderer = PageLayouter.getInstance(getContext());
        // Must come after screenWidth and screenHeight are set, since its constructor sizes both
        // bitmaps from them.
        pageBuffers = new PageBuffers();

        shadowHeight = TaskUtils.dpToPx(3.0f);

        Intent intent = getContext().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            batteryView.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        }
        if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The reveal rectangle spans the full width and starts with zero height, so nothing of the
        // next page shows yet.
        pageRect = new Rect(0, 0, screenWidth, 0);
        // normalBottom is where the reveal line restarts after a normal page turn and the lowest
        // point a drag can push it to.
        normalBottom = batteryView.getTopPadding();
        bottomPadding = batteryView.getBottomPadding();
        refreshHandler = new RefreshHandler();
        touchHandler = new TouchHandler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentChapter == null) {
            return;
        }

        // Only the part of the next page inside pageRect is copied over the current one, so the
        // revealed area grows as pageRect.bottom grows.
        canvas.drawBitmap(pageBuffers.current(), 0, 0, renderer.getPaint());
        canvas.drawBitmap(pageBuffers.next(), pageRect, pageRect, renderer.getPaint());

        // The shadow strip, shadowHeight pixels tall, sits just under the reveal line and is
        // skipped while nothing is revealed.
        if (pageRect.bottom > 0) {
            shadowDrawable.setBounds(0, pageRect.bottom, screenWidth, pageRect.bottom + shadowHeight);
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public void openChapter(PageLayouter.Page page, int total) {
        // A null page is ignored and the previous chapter and total are kept.
        if (page != null) {
            LogUtil.debug(LOG_TAG, "go new chapter:" + page.pageIndex);
            currentChapter = page;
            totalChapters = total;
        }
    }

    @Override
    public void performAction(int newPageIdx, PageAction action) {
        if (currentChapter != null) {
            currentPageIdx = clampPageIndex(newPageIdx);
            // Example without a page controller: a jump to page 5 fills the next buffer with page
            // 5 and shows it whole. onChapterEnd then reports it and calls isPageTurning, whose
            // NEXT_PAGE swaps so page 5 becomes current and page 6 is drawn for reveal from
            // normalBottom.
            if (action == PageAction.JUMP_PAGE) {
                pageRect.bottom = screenHeight;
                drawPage(pageBuffers.next(), currentChapter.getSection(currentPageIdx));
                onChapterEnd();
            } else {
                // Swapping first makes the page just revealed the current one; the freed buffer is
                // then overwritten with the new page.
                pageRect.bottom = normalBottom;
                pageBuffers.swap();
                drawPage(pageBuffers.next(), currentChapter.getSection(currentPageIdx));
            }
            startRefresh();
            postInvalidate();
        }
    }

    @Override
    public void resetAnimation() {
    }

    /**
     * Despite its name, this advances one page. With no chapter it returns true without acting,
     * and at the last section it returns false without acting. Otherwise it turns to the next
     * section and returns true.
     */
    @Override
    public boolean isPageTurning() {
        if (currentChapter == null) {
            return true;
        }
        int newPageIdx = currentPageIdx + 1;
        if (!isValidPage(newPageIdx)) {
            return false;
        }
        performAction(newPageIdx, PageAction.NEXT_PAGE);
        return true;
    }

    @Override
    public void relayout() {
    }

    @Override
    public boolean isChapterLoaded() {
        return true;
    }

    @Override
    public int getCurPageIdx() {
        return currentPageIdx;
    }

    @Override
    public PageLayouter.Page getCurChapter() {
        return currentChapter;
    }

    @Override
    public int getTotalPageNum() {
        return currentChapter.getSectionCount();
    }

    protected int totalChapters = 0;

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }

    @Override
    public void refreshLayout() {
    }

    @Override
    public void refreshPage() {
        // Pausing and dropping pending ticks stops scrolling before both bitmaps are recycled and
        // set to null.
        refreshPaused = true;
        if (refreshHandler != null) {
            refreshHandler.removeMessages(REFRESH_READ_VIEW);
        }
        pageBuffers.recycle2();
        // The receiver is registered once in initView, so a second call here would make
        // unregisterReceiver throw IllegalArgumentException.
        getContext().unregisterReceiver(batteryReceiver);
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void setPageController(ReadView.PageTurnListener controller) {
        this.pageController = controller;
    }

    @Override
    public void cancelTurn() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed until a chapter is open.
        if (currentChapter == null) {
            return false;
        }
        if (touchHandler != null) {
            touchHandler.dispatchTouch(event);
        }
        // Returning true claims the whole gesture, so later moves and the release reach the touch
        // handler.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtil.debug(LOG_TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
    }

    private boolean isValidPage(int pageIndex) {
        return pageIndex >=0 && pageIndex < currentChapter.getSectionCount();
    }

    /**
     * Keeps the index between 0 and the last section; 7 with 5 sections gives 4, and -2 gives 0.
     */
    private int clampPageIndex(int pageIndex) {
        if (pageIndex < 0) {
            return 0;
        }
        if (pageIndex >= currentChapter.getSectionCount()) {
            return currentChapter.getSectionCount() - 1;
        }
        return pageIndex;
    }

    // 计算阅读进度，并把该页绘制到位图上
    private void drawPage(Bitmap bitmap, PageLayouter.PageSection section) {
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            // Overall percent is chapter position plus progress within the chapter. Example:
            // chapter index 2 of 10, section index 4, 5 sections gives 20 + 5*100/5/10 = 30.
            float value = (float) (currentChapter.pageIndex * 100) / totalChapters;
            value += (section.index + 1) * 100f / currentChapter.getSectionCount() / totalChapters;
            batteryView.setPercentValue(value);
            batteryView.drawPage(canvas, section);
        }
    }

    private void onChapterEnd() {
        // Progress is reported with the chapter index and the finished page's index before any
        // turn.
        if (pageChangeListener != null) {
            pageChangeListener.onPageProgress(currentChapter.pageIndex, currentPageIdx);
        }
        // Pausing before the turn stops ticks in between; performAction's startRefresh resumes
        // them.
        stopRefresh();
        if (pageController != null) {
            pageController.onNextPage();
        } else {
            isPageTurning();
        }
    }

    protected PageLayouter.PageSection currentPage = null;

    // 2D 绘制区域
    private Rect pageRect;
    private int normalBottom;
    private int bottomPadding;
    private Drawable shadowDrawable;
    private int shadowHeight = 0;

    private final static int REFRESH_READ_VIEW = 10;

    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_READ_VIEW:
                    if (currentChapter != null) {
                        int refreshSpeed = ReadSettings.getInstance().getRefreshSpeed();
                        // scrollInfo holds the delay before the next tick in milliseconds and the
                        // pixels to move now.
                        int[] scrollInfo = computeScroll(refreshSpeed);
                        int bottom = pageRect.bottom + scrollInfo[1];
                        // Reaching the limit of screenHeight minus bottomPadding pins the line
                        // there and ends the page.
                        if (bottom >= screenHeight - bottomPadding) {
                            pageRect.bottom = screenHeight - bottomPadding;
                            onChapterEnd();
                        } else {
                            pageRect.bottom = bottom;
                        }
                        postInvalidate();

                        if (!refreshPaused) {
                            // Removing first keeps a single pending tick. When onChapterEnd has
                            // just restarted the timer, this also drops the immediate tick that
                            // startRefresh queued and replaces it with a delayed one.
                            removeMessages(REFRESH_READ_VIEW);
                            sendEmptyMessageDelayed(REFRESH_READ_VIEW, scrollInfo[0]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // 返回 {刷新间隔, 每次下移的像素}
        private int[] computeScroll(int speed) {
            // Speed sets pixels per millisecond k, and count is the fewest whole pixels whose
            // interval reaches at least 24 ms. Example: speed 1 gives k 0.015, step 66.67 ms,
            // count 1, so 1 pixel every 66 ms. Speed 10 gives k 0.078, step 12.82, count 2, so 2
            // pixels every 25 ms. Speed 11 gives k 0.084, count 3, so 3 pixels every 35 ms.
            float k;
            if (speed <= 10) {
                k = 0.015f + 0.007f * (speed - 1);
            } else {
                k = 0.056f + 0.028f * (speed - 10);
            }
            float step = (1.0f / k);
            int count = (int) (24 / step) + 1;
            int stepY = (int) (step * count);
            return new int[] { stepY, count };
        }
    }

    private void onMenuClick() {
        if (menuListener != null) {
            menuListener.onClick(MenuRequestListener.MenuAction.AUTO_REFRESH);
        }
    }

    /**
     * Resumes auto-scroll from wherever the drag left the line and logs an analytics event.
     */
    private void onDragEnd(int x, int y) {
        startRefresh();
        Analytics.logEvent(getContext(), "yuedu019");
    }

    /**
     * Starts from the down point, so the first move is measured from where the finger landed;
     * scrolling pauses while dragging.
     */
    private void onDragStart(int x, int y) {
        lastX = x;
        lastY = y;
        stopRefresh();
    }

    private void onDragMove(int x, int y) {
        int dy = y - lastY;

        if (dy != 0) {
            // The line follows the finger and is clamped between normalBottom and screenHeight
            // minus bottomPadding. Example: with normalBottom 40 and a limit of 1800, a line at
            // 1790 with dy 30 gives 1800.
            int bottom = pageRect.bottom + dy;

            if (bottom < normalBottom) {
                bottom = normalBottom;
            } else if (bottom > screenHeight - bottomPadding) {
                bottom = screenHeight - bottomPadding;
            }
            pageRect.bottom = bottom;

            lastX = x;
            lastY = y;
            postInvalidate();
        }
    }

    private int lastX;
    private int lastY;

    /**
     * Sends an immediate tick; stopRefresh pauses and drops any pending tick.
     */
    public void startRefresh() {
        refreshPaused = false;
        refreshHandler.sendEmptyMessage(REFRESH_READ_VIEW);
    }

    public void stopRefresh() {
        refreshPaused = true;
        refreshHandler.removeMessages(REFRESH_READ_VIEW);
    }

    class TouchHandler {
        private int downX;
        private int downY;
        private boolean dragging;
        private int touchSlopSq;

        TouchHandler() {
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Squared once so the tap test can compare squared distances without a square root.
            touchSlopSq = touchSlop * touchSlop;
        }

        public boolean dispatchTouch(MotionEvent ev) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // A drag starts once either axis moves beyond the slop from the down point;
                    // later moves go to onDragMove.
                    boolean choose = Math.abs(downX - x) > touchSlop | Math.abs(downY - y) > touchSlop;
                    if (!dragging && choose) {
                        onDragStart(downX, downY);
                        dragging = true;
                    } else if (dragging) {
                        onDragMove(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        onDragEnd(x, y);
                    } else if (!dragging && ((x - downX) * (x - downX) + (y - downY) * (y - downY)) < touchSlopSq) {
                        onMenuClick();
                    }
                    dragging = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A drag cut off by a parent ends here, so the next tap is a tap again.
                    if (dragging) {
                        onDragEnd(x, y);
                    }
                    dragging = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    class PageBuffers {
        /**
         * Both are full-screen RGB_565 bitmaps; index picks current() and the other slot is
         * next().
         */
        Bitmap bitmaps[] = new Bitmap[2];
        private int index = 0;

        PageBuffers() {
            for (int i = 0; i < 2; i++) {
                bitmaps[i] = Bitmap.createBitmap(
                        screenWidth, screenHeight, Bitmap.Config.RGB_565);
            }
        }

        void recycle2() {
            if (bitmaps != null) {
                for (int i = 0; i < 2; i++) {
                    // After this both slots are null, so current() and next() return null.
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }

        Bitmap current() {
            return bitmaps[index];
        }

        Bitmap next() {
            return bitmaps[(index + 1) % 2];
        }

        void swap() {
            // Toggles between 0 and 1, so the old next page becomes current.
            index = (index + 1) % 2;
        }
    }
}
