/*
 * Renders a paginated chapter one page at a time and turns pages horizontally with a slide or
 * page-curl animation picked from the read settings. Chapters arrive through openChapter: the
 * first becomes the current chapter, and later ones wait as the adjacent chapter until a turn
 * crosses into them. A turn request sets up the animation provider, and onDraw advances it frame
 * by frame. When the animation stops, handleAnimationEnd moves the page index, commits any waiting
 * chapter and shifts the cached page bitmaps before the current page is drawn. Size changes
 * re-paginate the chapter and rescale the page index, and a battery broadcast feeds the status
 * overlay.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.activity.readview.BaseReadViewActivity;

import unnamed.AnimationProvider;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.PageBitmapManager;
import unnamed.PageInfoView;
import unnamed.PageLayouter;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;
import unnamed.SimulationAnimationProvider;
import unnamed.SlideAnimationProvider;

public class HorizontalReaderView extends View implements ReadView {

    private static final String TAG = "HorizontalReaderView";

    private AnimationProvider animationProvider;

    /**
     * Passes the level from each battery-changed broadcast to the status overlay, or -1 when the
     * intent carries no level. It acts only once statusDrawer exists and stops receiving once
     * refreshPage unregisters it.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action) && statusDrawer != null) {
                    statusDrawer.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                }
            }
        }
    };

    /**
     * Chapter being shown. It stays null until openChapter supplies one, and many methods skip
     * their work while it is null.
     */
    protected PageLayouter.Page curChapter = null;
    /**
     * Zero-based page (section) index within curChapter.
     */
    protected int curPageIdx = 0;
    private PageInfoView statusDrawer = null;
    private PageBitmapManager pageBitmapManager;
    private HorizontalTouchHandler touchHandler;

    /**
     * Set by refreshLayout and cleared by openChapter. While it is set, the boundary checks in
     * isPageTurning and isChapterLoaded report true even though no adjacent chapter is loaded.
     */
    private boolean waitingForNextChapter = false;
    protected PageLayouter.PageSection pageCallback = null;
    /**
     * Chapter next to the current one, held until a finished turn or a jump commits it. It serves
     * both directions: drawPage shows its first section as the next page and its last section as
     * the previous page.
     */
    protected PageLayouter.Page nextChapter = null;

    /**
     * Page a turn has been requested for, or -1 for none. It is cleared after the current page is
     * drawn, so repeated boundary checks do not start the same turn twice.
     */
    private int targetPageIdx = -1;
    private BaseReadViewActivity.PageChangedListener pageChangedListener;
    protected int totalChapterNum = 0;
    private PageLayouter chapterManager;

    protected PageTurnListener pageController;

    protected MenuRequestListener menuRequestListener;

    /**
     * Takes over the chapter, chapter count and page index of the view being replaced. It then
     * calls that view's refreshPage so the old view frees its bitmaps and its battery receiver.
     */
    public HorizontalReaderView(Context context, ReadView oldView) {
        super(context);
        initView();
        curChapter = oldView.getCurChapter();
        totalChapterNum = oldView.getTotalChapterNum();
        curPageIdx = oldView.getCurPageIdx();
        oldView.refreshPage();
    }

	public HorizontalReaderView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        this.setFocusableInTouchMode(true);
        this.setDrawingCacheEnabled(false);
        statusDrawer = new PageInfoView(this.getContext());
        chapterManager = PageLayouter.getInstance(this.getContext());
        pageBitmapManager = new PageBitmapManager(this);
        touchHandler = new HorizontalTouchHandler(this);
        // Battery-changed is a sticky broadcast, so registering returns the latest intent. This
        // lets the overlay show a level before the first change arrives.
        Intent batteryStatus = getContext().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            statusDrawer.setBatteryLevel(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.curChapter != null) {
            AnimationProvider animator = getAnimationProvider();
            if (animator == null) {
                return;
            }
            if (animator.isScrolling()) {
                // The state is captured before onScrollStart(), because the end handler needs to know
                // how the animation was scrolling, and that is no longer reported once it stops.
                AnimationProvider.AnimationState oldState = animator.getPendingState();
                // Advances the animation one step. If it no longer reports scrolling afterwards,
                // this was its last frame.
                animator.onScrollStart();
                if (animator.isScrolling()) {
                    animator.drawPage(canvas);
                    // Only animations that run on their own request their next frame here, and
                    // they keep the view redrawing until onScrollStart reports the end.
                    if (animator.getPendingState().Auto) {
                        this.postInvalidate();
                    }
                } else {
                    // The finished turn is applied before drawing, so the current slot already
                    // holds the new page.
                    handleAnimationEnd(animator, oldState);
                    drawCurrentPage(canvas);
                }
            } else {
                drawCurrentPage(canvas);
            }
        }
    }

    @Override
    public void openChapter(PageLayouter.Page page, int chapterCount) {
        LogUtil.debug(TAG, "go new chapter:" + (page == null ? -1 : page.pageIndex));
        if (this.curChapter == null) {
            this.curChapter = page;
        } else {
            this.nextChapter = page;
        }
        this.totalChapterNum = chapterCount;
        this.waitingForNextChapter = false;
    }

    @Override
    public void performAction(int pageIdx, PageAction type) {
        if (curChapter == null) {
            return;
        }
        LogUtil.debug(TAG, "go page:" + pageIdx + " has new " + (this.nextChapter == null ? 0 : 1));
        // Recorded so that isPageTurning and isChapterLoaded do not request this page again while
        // the turn runs.
        this.targetPageIdx = pageIdx;
        AnimationProvider animator = getAnimationProvider();
        // A turn still in progress is completed and applied first, so the new turn starts from a
        // settled page index.
        if (animator.isScrolling()) {
            handleAnimationEnd(animator, animator.getPendingState());
        }
        MotionEvent lastEvent = touchHandler.getLastEvent();
        switch (type) {
            case PRE_PAGE:
                // The page-curl provider runs left to right for a backward turn; every other
                // provider uses right to left in both directions.
                if (animator instanceof SimulationAnimationProvider) {
                    animator.setup(AnimationDirection.leftToRight, getWidth(), getHeight());
                } else {
                    animator.setup(AnimationDirection.rightToLeft, getWidth(), getHeight());
                }
                if (lastEvent == null) {
                    // With no recorded touch, the turn starts a quarter of the width in and just
                    // above mid-height, so 1080x1920 gives (270, 950). The last argument is the
                    // same value getAnimationSpeed returns.
                    animator.scrollToPage(PageSide.previous, getWidth() / 4, getHeight() / 2 - 10, 2);
                } else {
                    animator.scrollToPage(PageSide.previous, (int) lastEvent.getX(), (int) lastEvent.getY(), 2);
                }
                break;
            case NEXT_PAGE:
                animator.setup(AnimationDirection.rightToLeft, getWidth(), getHeight());
                if (lastEvent == null) {
                    // The forward default starts three quarters across and just below mid-height,
                    // which is (810, 970) on 1080x1920.
                    animator.scrollToPage(PageSide.next, getWidth() * 3 / 4, getHeight() / 2 + 10, 2);
                } else {
                    animator.scrollToPage(PageSide.next, (int) lastEvent.getX(), (int) lastEvent.getY(), 2);
                }
                break;
            default:
                // A jump commits any waiting chapter first, so the clamp uses the new chapter's
                // page count. Clearing the slots forces every page bitmap to be redrawn.
                commitNextChapter();
                this.curPageIdx = clampPageIdx(pageIdx);
                this.pageBitmapManager.clearSlots();
                break;
        }
        this.postInvalidate();
    }

    @Override
    public boolean isPageTurning() {
        if (this.curChapter == null) {
            return true;
        }
        int pageIdx = this.curPageIdx + 1;
        if (isValidPage(pageIdx)) {
            if (pageIdx == this.targetPageIdx) {
                return true;
            }
            performAction(pageIdx, PageAction.NEXT_PAGE);
            return true;
        }
        if (this.nextChapter == null && !this.waitingForNextChapter) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isChapterLoaded() {
        if (this.curChapter == null) {
            return true;
        }
        int pageIdx = this.curPageIdx - 1;
        if (isValidPage(pageIdx)) {
            if (pageIdx == this.targetPageIdx) {
                return true;
            }
            performAction(pageIdx, PageAction.PRE_PAGE);
            return true;
        }
        if (this.nextChapter == null && !this.waitingForNextChapter) {
            return false;
        }
        return true;
    }

    @Override
    public int getCurPageIdx() {
        return this.curPageIdx;
    }

    @Override
    public PageLayouter.Page getCurChapter() {
        return this.curChapter;
    }

    @Override
    public int getTotalPageNum() {
        // Dereferences curChapter, so a chapter must have been opened first.
        return this.curChapter.getSectionCount();
    }

    @Override
    public int getTotalChapterNum() {
        return this.totalChapterNum;
    }

    @Override
    public void refreshPage() {
        // Called by a replacing view's constructor to release this view's bitmaps and the receiver
        // registered in initView.
        this.pageBitmapManager.recycleBitmaps();
        this.getContext().unregisterReceiver(this.batteryReceiver);
    }

    public Rect getChangeSourceRect() {
        return this.statusDrawer.getRect();
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener listener) {
        this.pageChangedListener = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuRequestListener = listener;
    }

    @Override
    public void setPageController(PageTurnListener controller) {
        this.pageController = controller;
    }

    @Override
    public void cancelTurn() {
        // Drops the cached page bitmaps and redraws. The page index and any running animation are
        // left unchanged.
        if (this.curChapter != null) {
            this.pageBitmapManager.clearSlots();
            this.postInvalidate();
        }
    }

    @Override
    public void refreshLayout() {
        // Marks that another chapter is expected, which keeps the boundary checks from reporting
        // the end until openChapter delivers it.
        this.waitingForNextChapter = true;
    }

    @Override
    public void resetAnimation() {
        if (this.curChapter != null) {
            // Re-paginates with the layouter's own settings and maps the index onto the new page
            // count; for example, page 3 of 10 becomes page 1 of 5.
            int oldSectionCount = this.curChapter.getSectionCount();
            this.curChapter = PageLayouter.getInstance(this.getContext()).paginate(this.curChapter);
            this.curPageIdx = computePageIdx(this.curPageIdx, oldSectionCount, this.curChapter.getSectionCount());
            this.pageBitmapManager.clearSlots();
            this.postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchHandler.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int arg0, int arg1) {
        LogUtil.debug(TAG, String.format(GlobalConfig.defaultLocale, "measure size w:%d h:%d", arg0, arg1));
        super.onMeasure(arg0, arg1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LogUtil.debug(TAG, "onlayout");
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void relayout() {
        // The sizes come from ScreenUtils rather than from the view, so the overlay, the bitmap
        // buffers and the pagination all use the same reading area.
        Point size = ScreenUtils.getReadViewSize(getContext());
        int w = size.x;
        int h = size.y;
        this.statusDrawer.setScreenSize(w, h);
        this.pageBitmapManager.resize(w, h);
        if (this.curChapter != null) {
            int oldSectionCount = this.curChapter.getSectionCount();
            this.curChapter = this.chapterManager.paginateWithSize(this.curChapter, w, h);
            this.curPageIdx = computePageIdx(this.curPageIdx, oldSectionCount, this.curChapter.getSectionCount());
            this.postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtil.debug(TAG, String.format(GlobalConfig.defaultLocale, "change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        // The reported w and h are only logged and are then replaced by the ScreenUtils reading
        // area, so this does the same work as relayout.
        Point size = ScreenUtils.getReadViewSize(getContext());
        w = size.x;
        h = size.y;
        this.statusDrawer.setScreenSize(w, h);
        this.pageBitmapManager.resize(w, h);
        if (this.curChapter != null) {
            int oldSectionCount = this.curChapter.getSectionCount();
            this.curChapter = this.chapterManager.paginateWithSize(this.curChapter, w, h);
            this.curPageIdx = computePageIdx(this.curPageIdx, oldSectionCount, this.curChapter.getSectionCount());
            this.postInvalidate();
        }
    }

    public int getAnimationSpeed() {
        // performAction passes this same speed, 2, to scrollToPage directly.
        return 2;
    }

    protected AnimationProvider getAnimationProvider() {
        // Replaces the provider only when the setting names a type other than the one held, so an
        // animation in progress survives repeated calls. Any other setting keeps the current
        // provider, and slide is used when none exists yet. A replacement drops the old provider's
        // animation state.
        AnimationProvider result = null;
        ReadSettings.AnimationType type = ReadSettings.getInstance().getAnimationType();
        if (type == ReadSettings.AnimationType.Slide) {
            if (this.animationProvider == null || !(this.animationProvider instanceof SlideAnimationProvider)) {
                this.animationProvider = new SlideAnimationProvider(this.pageBitmapManager);
            }
        } else if (type == ReadSettings.AnimationType.Fangzhen && (this.animationProvider == null || !(this.animationProvider instanceof SimulationAnimationProvider))) {
            this.animationProvider = new SimulationAnimationProvider(this.pageBitmapManager);
        }
        if (this.animationProvider == null) {
            this.animationProvider = new SlideAnimationProvider(this.pageBitmapManager);
        }
        result = this.animationProvider;
        return result;
    }

    /**
     * Positions of the three cached page slots. getNext and getPrevious return null past either
     * end.
     */
    public enum PageSide {
        previous,
        current,
        next;

        public PageSide getNext() {
            switch (this) {
                case previous:
                    return current;
                case current:
                    return next;
                default:
                    return null;
            }
        }

        public PageSide getPrevious() {
            switch (this) {
                case current:
                    return previous;
                case next:
                    return current;
                default:
                    return null;
            }
        }
    }

    public enum AnimationDirection {
        leftToRight(true),
        rightToLeft(true),
        up(false),
        down(false);

        /**
         * True for leftToRight and rightToLeft, false for up and down.
         */
        public final boolean IsHorizontal;

        AnimationDirection(boolean isHorizontal) {
            IsHorizontal = isHorizontal;
        }
    }

    private boolean isValidPage(int idx) {
        return idx < this.curChapter.getSectionCount() && idx >= 0;
    }

    private int clampPageIdx(int index) {
        // Clamps into 0..count-1; for a 12-page chapter, -3 gives 0 and 20 gives 11.
        if (index < 0) {
            return 0;
        } else if (index >= this.curChapter.getSectionCount()) {
            return this.curChapter.getSectionCount() - 1;
        }
        return index;
    }

    private void drawPageTo(Bitmap canvasBmp, PageLayouter.PageSection pageCallback) {
        // A null bitmap is skipped without drawing.
        if (canvasBmp != null) {
            Canvas canvas = new Canvas(canvasBmp);
            this.statusDrawer.drawPage(canvas, pageCallback);
        }
    }

    public void drawPage(Bitmap bitmap, PageSide pageType) {
        // When an adjacent chapter is held, it takes priority over the current chapter's pages in
        // either direction. A request past either end with no adjacent chapter only logs and
        // leaves the bitmap untouched.
        LogUtil.debug(TAG, "draw type:" + pageType + " idx:" + this.curPageIdx + " new :" + (this.nextChapter == null ? 0 : 1));
        switch (pageType) {
            case previous: {
                if (this.nextChapter != null) {
                    drawPageTo(bitmap, this.nextChapter.getSection(this.nextChapter.getSectionCount() - 1));
                } else if (this.curPageIdx > 0) {
                    drawPageTo(bitmap, this.curChapter.getSection(this.curPageIdx - 1));
                } else {
                    LogUtil.debug(TAG, "err2!");
                }
                break;
            }
            case current:
                drawPageTo(bitmap, this.curChapter.getSection(this.curPageIdx));
                break;
            case next:
                if (this.nextChapter != null) {
                    drawPageTo(bitmap, this.nextChapter.getSection(0));
                } else if (this.curPageIdx + 1 < this.curChapter.getSectionCount()) {
                    drawPageTo(bitmap, this.curChapter.getSection(this.curPageIdx + 1));
                } else {
                    LogUtil.debug(TAG, "err1!");
                }
                break;
            default:
                break;
        }
    }

    protected void handleAnimationEnd(AnimationProvider animator, AnimationProvider.AnimationState oldState) {
        // Settles an animation that was cut short so that its target side is final. Only the
        // animated forward and backward states change the page; any other state leaves the index
        // alone.
        if (animator.isScrolling()) {
            animator.settle();
        }
        if (oldState == AnimationProvider.AnimationState.AnimatedScrollingForward || oldState == AnimationProvider.AnimationState.AnimatedScrollingBackward) {
            PageSide side = animator.getTargetPage();
            if (side == PageSide.next) {
                // Moving forward into the held chapter starts at its first page. At the last page
                // with nothing held, the method returns before the bitmap slots are shifted.
                if (this.nextChapter != null) {
                    this.commitNextChapter();
                    this.curPageIdx = 0;
                } else if (this.curPageIdx + 1 < this.curChapter.getSectionCount()) {
                    this.curPageIdx++;
                } else {
                    return;
                }
                this.pageBitmapManager.shiftPages(true);
            } else if (side == PageSide.previous) {
                if (this.nextChapter != null) {
                    // The chapter is committed before its page count is read, so the index lands
                    // on the last page of the newly current chapter.
                    this.commitNextChapter();
                    this.curPageIdx = this.curChapter.getSectionCount() - 1;
                } else if (this.curPageIdx - 1 >= 0) {
                    this.curPageIdx--;
                } else {
                    return;
                }
                this.pageBitmapManager.shiftPages(false);
            }
            LogUtil.debug(TAG, "pageidx:" + this.curPageIdx);
        }
    }

    private void drawCurrentPage(Canvas canvas) {
        if (this.curChapter != null) {
            // Overall progress percentage: each chapter is an equal share of 100, plus the read
            // fraction of the current chapter. With curChapter.pageIndex 2, 10 chapters and page 4
            // of 5, this gives 20 + 4*100/5/10 = 28.
            float per = ((float) (this.curChapter.pageIndex * 100)) / this.totalChapterNum;
            per += ((float) ((this.curPageIdx + 1) * 100)) / this.curChapter.getSectionCount() / this.totalChapterNum;
            this.statusDrawer.setPercentValue(per);

            Bitmap current = this.pageBitmapManager.getBitmap(PageSide.current);
            this.drawPage(current, PageSide.current);
            canvas.drawBitmap(current, 0, 0, chapterManager.getPaint());
            LogUtil.debug(TAG, "PAGE CHANGE:" + this.curPageIdx + " c:" + this.curChapter.pageIndex);
            // Drawing the current page completes any requested turn, so the target is cleared and
            // the listener receives the chapter and page.
            this.targetPageIdx = -1;
            if (this.pageChangedListener != null) {
                this.pageChangedListener.onPageProgress(this.curChapter.pageIndex, this.curPageIdx);
            }
        }
    }

    private void commitNextChapter() {
        // Does nothing when no chapter is held.
        if (this.nextChapter != null) {
            this.curChapter = this.nextChapter;
            this.nextChapter = null;
        }
    }

    // Maps a page index onto a chapter that was paginated into a different number of pages.
    private int computePageIdx(int oldIdx, int oldPageSize, int newPageSize) {
        // Shrinking rounds down and growing rounds up, which keeps the index below the new count.
        // For example, page 1 of 3 mapped into 4 pages gives 1.33, rounded up to 2.
        if (oldPageSize == newPageSize) {
            return oldIdx;
        }
        float scaled = (float) oldIdx * newPageSize / oldPageSize;
        if (oldPageSize > newPageSize) {
            return (int) scaled;
        } else {
            return (int) Math.ceil(scaled);
        }
    }
}
