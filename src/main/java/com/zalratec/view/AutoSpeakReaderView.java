/*
 * Shows one page of a chapter as a bitmap and reads the chapter aloud through a bound TtsServer,
 * one paragraph range at a time, turning pages as speech moves on. Each range comes from
 * SpeakCursor.nextRange, which also redraws the page with that range marked. speakCurrent hands
 * the range's text to the service under a fresh job id, and the finish and progress callbacks,
 * matched against that id, start the next range or move the page to the spoken line. When the
 * cursor has no range left, the view asks the page controller, or itself, for the next page. A
 * drag stops speech, draws a marker line under the finger and, on release, restarts speech at that
 * line, while a tap requests the menu. Call and battery listening run from construction until
 * refreshPage, which frees the bitmaps and the service binding and so must come last.
 */
package com.zalratec.view;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.tts.TtsServer;
import com.suku.book.R;
import com.utils.DisplayUtils;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.LogUtil;
import unnamed.PageLayouter;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;
import unnamed.TextPageView;

public class AutoSpeakReaderView extends View implements ReadView {
    private static final String TAG = "AutoSpeakReaderView";
    protected ReadView.PageTurnListener pageController;
    protected ReadView.MenuRequestListener menuListener;
    private int topMargin;
    private int bottomMargin;
    private int screenWidth;
    private int screenHeight;
    private TouchHandler touchHandler;
    private BaseReadViewActivity.PageChangedListener pageListener;
    private PageBuffer pageBuffer;
    private PageLayouter paint;
    /**
     * Job ids start at 1 and each utterance takes the next one, so the first job is 2; callbacks
     * carrying any id but the latest are ignored.
     */
    private final AtomicInteger speakJobAdder = new AtomicInteger(1);
    private SpeakCursor speakCursor;
    private TtsServer ttsServer;
    private int ttsSpeed;
    private int ttsRole;
    /**
     * Passes battery level changes to the renderer; -1 goes through when the intent has no level
     * extra.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())
                    || AutoSpeakReaderView.this.pageRenderer == null) {
                return;
            }
            AutoSpeakReaderView.this.pageRenderer.setBatteryLevel(intent.getIntExtra("level", -1));
        }
    };

    protected PageLayouter.Page currentChapter = null;

    /**
     * Content offset where the current range begins, set by nextRange and used to turn a progress
     * index into a chapter offset.
     */
    private int speakStart = 0;

    protected int currentPage = 0;

    private TextPageView pageRenderer = null;

    /**
     * Set by pause, stop and refreshPage; while set, a finished utterance does not start the next
     * one.
     */
    private boolean paused = false;

    /**
     * True from a successful speak call until the matching finish callback; while set,
     * speakCurrent does nothing, so only one utterance is outstanding.
     */
    private boolean speaking = false;

    protected PageLayouter.PageSection pageInfo = null;

    private Drawable highlight = null;

    private int highlightHeight = 0;

    /**
     * Y of the drag marker line; 0 while no drag is going on, which keeps the marker hidden
     * whenever topMargin is zero or more.
     */
    private int dragOffset = 0;

    /**
     * Ringing or an active call pauses speech; back to idle, a view paused for any reason goes
     * through applySettings, which resumes and, if speed or role changed meanwhile, restarts the
     * current paragraph.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!paused) {
                        pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (paused) {
                        applySettings();
                    }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    protected int totalChapters = 0;

    /**
     * Turns raw touch events into taps and drags: a tap asks for the menu, and a drag moves the
     * marker line and then moves speech to where it ends.
     */
    class TouchHandler {

        private int downX;

        private int downY;

        private int lastX;

        private int lastY;

        /**
         * Square of the system touch slop, compared on release with the squared distance from the
         * down point; for slop 8 this is 64.
         */
        private int slopSquared;

        private boolean dragging;

        TouchHandler() {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            slopSquared = slop * slop;
        }

        private void onTap(MotionEvent ev) {
            if (menuListener != null) {
                menuListener.onClick(MenuRequestListener.MenuAction.AUTO_SPEEK);
            }
        }

        /**
         * Hides the marker, moves the cursor to the line the renderer finds at y and starts
         * speaking from there; seekToParagraph leaves the end fields at 0, so nextRange begins at
         * that line instead of after the old range.
         */
        private void onDragEnd(int x, int y) {
            dragOffset = 0;
            if (speakCursor != null) {
                int lind = pageRenderer.findLineOffset(y);
                speakCursor.seekToParagraph(lind);
            }
            resume();
            speakCurrent();
        }

        /**
         * The drag is started at the down point rather than at the first move past the slop, and
         * speech stays stopped for the whole drag.
         */
        private void onDragStart(int x, int y) {
            lastX = x;
            lastY = y;
            dragOffset = y;
            stop();
        }

        private void onDragMove(int x, int y) {
            // Moves with no vertical change are skipped, since only y places the marker.
            int movedMutual = y - lastY;
            if (movedMutual == 0) {
                return;
            }
            lastX = x;
            lastY = y;
            dragOffset = y;
            postInvalidate();
        }

        public boolean onTouch(MotionEvent ev) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    downX = x;
                    downY = y;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (dragging) {
                        onDragEnd(x, y);
                    } else if (!dragging && ((x - downX) * (x - downX) + (y - downY) * (y - downY)) < slopSquared) {
                        onTap(ev);
                    }
                    dragging = false;
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                    // A drag cut off by a parent ends here, so the next tap is a tap again.
                    if (dragging) {
                        onDragEnd(x, y);
                    }
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts when either axis moves past the slop, a square test, while a
                    // tap on release uses the circle test against slopSquared.
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    boolean isMoved = Math.abs(downX - x) > slop | Math.abs(downY - y) > slop;
                    if (!dragging && isMoved) {
                        onDragStart(downX, downY);
                        dragging = true;
                    } else if (dragging) {
                        onDragMove(x, y);
                    }
                    break;
            }
            // Always returns true so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

    public AutoSpeakReaderView(Context context) {
        super(context);
        init();
        // Speech cannot begin until the service connects, because speakCurrent returns while
        // ttsServer is null; onServiceConnected then starts it.
        getContext().bindService(new Intent(getContext(), TtsServer.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Takes over the chapter, chapter count and page index from another ReadView, then calls
     * refreshPage on that view once its state has been copied.
     */
    public AutoSpeakReaderView(Context context, ReadView readView) {
        super(context);
        init();
        openChapter(readView.getCurChapter(), readView.getTotalChapterNum());
        // The jump also runs speakCurrent, but with no service bound yet it returns at once.
        performAction(readView.getCurPageIdx(), PageAction.JUMP_PAGE);
        readView.refreshPage();
        getContext().bindService(new Intent(getContext(), TtsServer.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void init() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.mark_line, value, true);
        highlight = getResources().getDrawable(value.resourceId);

        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getReadScreenHeight();

        pageRenderer = new TextPageView(getContext());
        paint = PageLayouter.getInstance(getContext());
        pageBuffer = new PageBuffer();
        highlightHeight = DisplayUtils.dpToPx(3.0F);

        // Battery changes are sticky broadcasts, so registering returns the last one and the level
        // is known before any change arrives.
        Intent batteryIntent = getContext().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            pageRenderer.setBatteryLevel(batteryIntent.getIntExtra("level", -1));
        }

        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // setLayerType exists from API 11, so the software layer is set only on API 11 to 17.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                // Turn off hardware acceleration for this view
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // The renderer's paddings bound the band in which onDraw shows the drag marker.
        topMargin = pageRenderer.getTopPadding();
        bottomMargin = pageRenderer.getBottomPadding();

        touchHandler = new TouchHandler();
        ttsSpeed = ReadSettings.getInstance().getSpeakSpeed();
        ttsRole = ReadSettings.getInstance().getSpeakRole();
    }

    @Override
    public void resetAnimation() {
    }

    /**
     * Pages are rendered into the back bitmap by performAction and nextRange; onDraw only copies
     * it and adds the marker, so drag moves do not re-render text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentChapter == null) {
            return;
        }
        canvas.drawBitmap(pageBuffer.getBackBitmap(), 0, 0, paint.getPaint());
        // The marker is drawn only while its y lies strictly inside the text band between both
        // paddings.
        if (dragOffset > topMargin && dragOffset < screenHeight - bottomMargin) {
            highlight.setBounds(0, dragOffset, screenWidth, dragOffset + highlightHeight);
            highlight.draw(canvas);
        }
    }

    /**
     * Resetting the cursor zeroes all its fields, so the next range starts at the chapter's first
     * line and offset 0, not at the current page.
     */
    @Override
    public void openChapter(PageLayouter.Page page, int total) {
        if (page == null) {
            return;
        }
        LogUtil.debug(TAG, "go new chapter:" + page.pageIndex);
        currentChapter = page;
        totalChapters = total;
        if (speakCursor != null) {
            speakCursor.reset();
        }
    }

    /**
     * Clamps the target, renders that section into the back bitmap, reports progress, then tries
     * to continue speech; the action type is not used. Example: with 5 sections, 7 becomes 4 and
     * -1 becomes 0.
     */
    @Override
    public void performAction(int toPage, PageAction type) {
        if (currentChapter == null) {
            return;
        }
        currentPage = clampPage(toPage);
        drawPage(pageBuffer.getBackBitmap(), currentChapter.getSection(currentPage));
        if (pageListener != null) {
            pageListener.onPageProgress(currentChapter.pageIndex, currentPage);
        }
        speakCurrent();
        postInvalidate();
    }

    /**
     * Moves to the next page and returns true; returns false on the last page, and true without
     * moving when no chapter is open.
     */
    @Override
    public boolean isPageTurning() {
        if (currentChapter == null) {
            return true;
        }
        int next = currentPage + 1;
        if (!isValidPage(next)) {
            return false;
        }
        performAction(next, PageAction.NEXT_PAGE);
        return true;
    }

    /**
     * Moves one page back and returns true; returns false on the first page, and true without
     * moving when no chapter is open.
     */
    @Override
    public boolean isChapterLoaded() {
        if (currentChapter == null) {
            return true;
        }
        int next = currentPage - 1;
        if (!isValidPage(next)) {
            return false;
        }
        performAction(next, PageAction.PRE_PAGE);
        return true;
    }

    @Override
    public void relayout() {
    }

    @Override
    public void refreshLayout() {
    }

    @Override
    public int getCurPageIdx() {
        return currentPage;
    }

    @Override
    public PageLayouter.Page getCurChapter() {
        return currentChapter;
    }

    /**
     * Requires an open chapter, as currentChapter starts null.
     */
    @Override
    public int getTotalPageNum() {
        return currentChapter.getSectionCount();
    }

    @Override
    public int getTotalChapterNum() {
        return totalChapters;
    }

    /**
     * Marks the view paused, recycles both page bitmaps, stops listening for battery and calls,
     * releases the speech service and unbinds it; afterwards drawPageRegion returns early on the
     * null back bitmap. An unbind failure is logged, not thrown.
     */
    @Override
    public void refreshPage() {
        paused = true;
        pageBuffer.recycle3();
        getContext().unregisterReceiver(batteryReceiver);
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        if (ttsServer != null) {
            ttsServer.release();
        }
        if (serviceConnection != null) {
            try {
                getContext().unbindService(serviceConnection);
            } catch (Throwable ex) {
                LogUtil.logException(TAG, ex);
            }
        }
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener listener) {
        pageListener = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void setPageController(PageTurnListener controller) {
        this.pageController = controller;
    }

    @Override
    public void cancelTurn() {
        postInvalidate();
    }

    /**
     * With no chapter open the event is refused, so no tap or drag is tracked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentChapter == null) {
            return false;
        }
        if (touchHandler != null) {
            touchHandler.onTouch(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        LogUtil.debug(TAG,
                String.format("change size w:%d h:%d to oldw:%d oldh:%d", newWidth, newHeight, oldWidth, oldHeight));
    }

    /**
     * Example: with 5 sections only 0 through 4 are valid.
     */
    private boolean isValidPage(int newPage) {
        if (newPage < 0 || newPage >= currentChapter.getSectionCount()) {
            return false;
        }
        return true;
    }

    private int clampPage(int newPage) {
        if (newPage < 0) {
            return 0;
        } else if (newPage >= currentChapter.getSectionCount()) {
            return currentChapter.getSectionCount() - 1;
        }
        return newPage;
    }

    private void drawPage(Bitmap bitmap, PageLayouter.PageSection page) {
        drawPageRegion(bitmap, page, 0, 0);
    }

    private void drawPageRegion(Bitmap bitmap, PageLayouter.PageSection page, int startLine, int endLine) {
        if (bitmap == null) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        // Book progress in percent: chapters before this one plus this chapter's share up to the
        // end of the page. Example: chapter index 2 of 10 with page 4 of 10 sections gives 20 + 5
        // × 100 / 10 / 10 = 25.
        float base = (float) (currentChapter.pageIndex * 100) / totalChapters;
        float bottomValue = (page.index + 1) * 100.0f / currentChapter.getSectionCount() / totalChapters;
        pageRenderer.setPercentValue(base + bottomValue);
        if (startLine == 0 && endLine == 0) {
            if (speakCursor != null) {
                pageRenderer.drawRange(canvas, page, speakCursor.startParagraph, speakCursor.endParagraph);
            } else {
                pageRenderer.drawPage(canvas, page);
            }
        } else {
            pageRenderer.drawRange(canvas, page, startLine, endLine);
        }
    }

    /**
     * Falls back to this view's own next-page step when no controller is set; on the last page
     * that step does nothing, so speech stops there.
     */
    private void advancePage() {
        if (pageController != null) {
            pageController.onNextPage();
        } else {
            isPageTurning();
        }
    }

    /**
     * Adopts any new role or speed from the settings, so a second call right after returns false.
     */
    private boolean checkSettingsChanged() {
        boolean changed = false;
        int role = ReadSettings.getInstance().getSpeakRole();
        if (role != ttsRole) {
            changed = true;
            ttsRole = role;
        }
        int speed = ReadSettings.getInstance().getSpeakSpeed();
        if (speed != ttsSpeed) {
            changed = true;
            ttsSpeed = speed;
        }
        return changed;
    }

    public void resume() {
        paused = false;
        if (ttsServer != null) {
            ttsServer.start();
        }
    }

    public void pause() {
        paused = true;
        if (ttsServer != null) {
            ttsServer.pause();
        }
    }

    public void stop() {
        paused = true;
        if (ttsServer != null) {
            ttsServer.stop();
        }
    }

    /**
     * When role or speed changed, stops speech, pushes both to the service and clears the cursor's
     * end so the paragraph being read is spoken again from its start; otherwise it only resumes.
     */
    public void applySettings() {
        boolean isChange = checkSettingsChanged();
        if (isChange) {
            stop();
            if (ttsServer != null) {
                ttsServer.changeRole(ttsRole);
                ttsServer.setSpeed(ttsSpeed);
            }
            speakCursor.resetEnd();
            resume();
            speakCurrent();
        } else {
            resume();
        }
    }

    /**
     * Synchronized with onSpeakFinished so the speaking flag and the job id are set and checked
     * together. With page break mode on, auto speech is left through the menu listener instead.
     */
    private synchronized void speakCurrent() {
        LogUtil.debug(TAG, "speak");
        if (speaking) {
            return;
        }
        if (ttsServer == null) {
            return;
        }
        boolean isPageBreak = ReadSettings.getInstance().isPageBreakEnabled();
        if (isPageBreak) {
            menuListener.onClick(MenuRequestListener.MenuAction.EXIT_AUTO_SPEEK);
            return;
        }
        if (speakCursor == null) {
            speakCursor = new SpeakCursor();
        }
        // With no range left the page is advanced, and that page's performAction calls
        // speakCurrent again.
        boolean hasNext = speakCursor.nextRange();
        if (!hasNext) {
            advancePage();
            return;
        }
        // The range's offsets index into the whole chapter text, not the page.
        String content = currentChapter.content.subSequence(speakCursor.startOffset, speakCursor.endOffset).toString();
        boolean ok = ttsServer.speak(speakJobAdder.incrementAndGet(), content);
        // A refused speak leaves speaking false, so a later performAction or settings change can
        // try again.
        if (!ok) {
            return;
        }
        speaking = true;
    }

    /**
     * A finish for an older job is dropped, so a late finish from a replaced utterance does not
     * start an extra range.
     */
    private synchronized void onSpeakFinished(int jobId) {
        LogUtil.debug(TAG, "onSpeak finish:" + speaking + " jobId:" + jobId);
        if (!speaking) {
            return;
        }
        if (jobId != speakJobAdder.get()) {
            return;
        }
        speaking = false;
        if (!paused) {
            speakCurrent();
        }
    }

    /**
     * Maps a progress index to a chapter line and turns the page when speech reaches a line on
     * another section. The index is halved and added to speakStart: for speakStart 1000 and index
     * 40 the position is 1020.
     */
    private void onSpeakProgress(int jobId, int pos) {
        if (currentChapter == null || currentChapter.lines == null
                || currentChapter.lines.length == 0) {
            return;
        }
        if (speakCursor == null) {
            return;
        }
        if (!speaking) {
            return;
        }
        if (jobId != speakJobAdder.get()) {
            return;
        }
        SpeakCursor cursor = new SpeakCursor(speakCursor);
        pos = speakStart + pos / 2;
        PageLayouter.Line[] lines = currentChapter.lines;
        int lind;
        // The scan starts at the range's first line and stops at the first line ending after the
        // position; past the range it is held at endParagraph.
        for (lind = cursor.startParagraph; lind < lines.length; lind++) {
            if (pos < lines[lind].endOffset) {
                break;
            }
        }
        if (cursor.endParagraph >= cursor.startParagraph && lind > cursor.endParagraph) {
            lind = cursor.endParagraph;
        }
        PageLayouter.Line line = lines[lind];
        // performAction here re-renders the new page with the range marked; its speakCurrent call
        // returns at once because speaking is still true, so the utterance carries on.
        if (line.section.index > currentPage) {
            performAction(line.section.index, PageAction.NEXT_PAGE);
        } else if (line.section.index < currentPage) {
            performAction(line.section.index, PageAction.PRE_PAGE);
        }
    }

    public void stopForegroundService() {
        if (ttsServer != null) {
            ttsServer.stopForeground(true);
        }
    }

    /**
     * Puts the service in the foreground with a bare Notification; does nothing before the service
     * connects.
     */
    public void startForegroundService() {
        if (ttsServer != null) {
            Notification notification = new Notification();
            ttsServer.startForeground(-123, notification);
        }
    }

    /**
     * Tracks the paragraph range being spoken: start fields give where the current range begins,
     * end fields where it ended, and all-zero end fields mean speech begins at the start fields
     * rather than after them.
     */
    class SpeakCursor {

        private int pageIndex;

        private int startParagraph;

        private int startOffset;

        private int endPage;

        private int endParagraph;

        private int endOffset;

        /**
         * Starts at the first line of the page on screen; needs an open chapter.
         */
        SpeakCursor() {
            reset();
            pageIndex = currentPage;
            startParagraph = currentChapter.getSection(pageIndex).firstLine;
            startOffset = currentChapter.lines[startParagraph].startOffset;
        }

        /**
         * Copies every field, so later changes to either cursor do not affect the other.
         */
        SpeakCursor(SpeakCursor cursor) {
            this.pageIndex = cursor.pageIndex;
            this.startParagraph = cursor.startParagraph;
            this.startOffset = cursor.startOffset;
            this.endPage = cursor.endPage;
            this.endParagraph = cursor.endParagraph;
            this.endOffset = cursor.endOffset;
        }

        private void reset() {
            pageIndex = 0;
            startParagraph = 0;
            startOffset = 0;
            endPage = 0;
            endParagraph = 0;
            endOffset = 0;
        }

        /**
         * Clamps to the last line, so 120 with 100 lines gives 99, and clears the end so nextRange
         * starts at this line.
         */
        protected void seekToParagraph(int paragaph) {
            if (currentChapter == null || currentChapter.lines == null) {
                return;
            }
            reset();
            startParagraph = paragaph >= currentChapter.lines.length ? currentChapter.lines.length - 1 : paragaph;
            PageLayouter.Line line = currentChapter.lines[startParagraph];
            pageIndex = line.section.index;
            startOffset = line.startOffset;
        }

        /**
         * Clearing the end makes the next nextRange repeat the current range from startParagraph.
         */
        protected void resetEnd() {
            if (currentChapter == null || currentChapter.lines == null) {
                return;
            }
            endPage = 0;
            endParagraph = 0;
            endOffset = 0;
        }
        /**
         * Returns false when any stored position lies past the chapter, which makes speakCurrent
         * advance the page; otherwise moves to the next range, renders it on its starting page and
         * returns true.
         */
        protected boolean nextRange() {
            LogUtil.debug(TAG, "next rect");
            if (currentChapter == null || currentChapter.lines == null) {
                return true;
            }
            int sectionCount = currentChapter.getSectionCount();
            int lineLength = currentChapter.lines.length;
            int contentLength = currentChapter.content.length();
            if (pageIndex >= sectionCount || startParagraph >= lineLength || startOffset >= contentLength
                    || endPage >= sectionCount || endParagraph >= lineLength || endOffset >= contentLength) {
                return false;
            }
            // Negative end fields restart from the chapter start.
            if (endPage < 0 || endParagraph < 0 || endOffset < 0) {
                reset();
            }
            PageLayouter.Line[] lines = currentChapter.lines;
            // Continue after the previously spoken range, skipping title underlines
            if (endParagraph != 0 || endOffset != 0) {
                PageLayouter.Line lastLine = lines[endParagraph];
                startParagraph = endOffset >= lastLine.endOffset ? endParagraph + 1 : endParagraph;
                if (startParagraph >= lineLength) {
                    return false;
                }
                while (startParagraph < lineLength
                        && lines[startParagraph].lineType == PageLayouter.LineType.TITLE_UNDER_LINE) {
                    ++startParagraph;
                }
                startOffset = lastLine.endOffset;
                pageIndex = lines[startParagraph].section.index;
            }
            speakStart = startOffset;
            endParagraph = startParagraph;
            // The range grows line by line up to the first line that ends a paragraph or is a
            // title underline, so one utterance covers one paragraph or title.
            while (endParagraph < lineLength) {
                if (lines[endParagraph].lineType == PageLayouter.LineType.PARAGRAPH_END ||
                        lines[endParagraph].lineType == PageLayouter.LineType.TITLE_UNDER_LINE) {
                    break;
                }
                ++endParagraph;
            }
            // endPage may differ from pageIndex when a paragraph runs onto the next page; only the
            // start page is redrawn here, and onSpeakProgress turns the page.
            endOffset = lines[endParagraph].endOffset;
            endPage = lines[endParagraph].section.index;
            drawPageRegion(pageBuffer.getBackBitmap(), currentChapter.getSection(pageIndex), startParagraph, endParagraph);
            postInvalidate();
            return true;
        }

    }

    /**
     * On connection, takes the service from the binder, routes its finish and progress callbacks
     * to this view, applies the stored speed and role and starts speaking from the cursor.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TtsServer.TtsServiceBinder tts = (TtsServer.TtsServiceBinder) service;
            ttsServer = tts.getService();
            ttsServer.setCallback(new TtsServer.TtsNotifyCallback() {
                @Override
                public void onFinish(int jobId) {
                    onSpeakFinished(jobId);
                }

                @Override
                public void onProgress(int jobId, int index) {
                    onSpeakProgress(jobId, index);
                }
            });
            ttsServer.setSpeed(ttsSpeed);
            ttsServer.changeRole(ttsRole);
            resume();
            speakCurrent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Holds two screen-sized RGB_565 bitmaps; index stays 0 in this class, so getBackBitmap
     * returns bitmaps[1] each time.
     */
    class PageBuffer {
        Bitmap[] bitmaps = new Bitmap[2];

        private int index = 0;

        PageBuffer() {
            for (int i = 0; i < 2; i++) {
                bitmaps[i] = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
            }
        }

        /**
         * Afterwards both slots are null, so getBackBitmap returns null.
         */
        void recycle3() {
            if (bitmaps != null) {
                for (int i = 0; i < 2; i++) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }

        Bitmap getBackBitmap() {
            int backIndex = (index + 1) % 2;
            return bitmaps[backIndex];
        }
    }
}
