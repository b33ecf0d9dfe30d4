/*
 * Shows one page of a paginated chapter at a time with no turn animation. Each page is drawn into
 * an offscreen RGB_565 bitmap the size of the read area, and that bitmap is then copied onto the
 * view. The view tracks the current chapter, the page index inside it and the chapter count.
 * openChapter sets the chapter, performAction jumps to a clamped page and requests a redraw, and a
 * size change, relayout or resetAnimation repaginates and maps the page index to the new page
 * count. A battery receiver registered at construction feeds the page info view until refreshPage
 * unregisters it.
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
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.activity.readview.BaseReadViewActivity;

import unnamed.LogUtil;
import unnamed.PageInfoView;
import unnamed.PageLayouter;
import unnamed.ScreenUtils;

public class NoneReaderView extends View implements ReadView {

	private static final String TAG = NoneReaderView.class.getSimpleName();
	
	/**
	 * While this is null nothing is drawn, and the paging methods return without changing
	 * anything.
	 */
	protected PageLayouter.Page currentChapter = null;//当前章节数据
	/**
	 * Zero-based; performAction keeps it within 0..sectionCount-1 through clampPage.
	 */
	protected int currentPageIdx = 0; // 当前页在章节中的索引
	/**
	 * Used as a divisor in the progress percentage computed in onDraw.
	 */
	protected int totalChapterNum = 0; // 总章节的个数
	private NoneTouchHandler touchHandler = null; // 触屏事件处理类
	private PageInfoView batteryView = null; // 电池信息
	private BaseReadViewActivity.PageChangedListener onPageChangedListener;// 翻页状态监听
	protected ReadView.PageTurnListener pageController = null; //翻页
	protected ReadView.MenuRequestListener menuRequestListener;// 菜单显示监听
	protected PageLayouter.PageSection pageInfo = null;// 当前页信息
	private PageLayouter layoutManager;// 分页管理类
	/**
	 * The offscreen buffer and the canvas bound to it; updateBitmap always replaces both together,
	 * so the canvas draws into the current bitmap.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	
	public NoneReaderView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Takes over the chapter, chapter count and page index from another ReadView so the reading
	 * position survives a switch of view, then calls refreshPage on that view.
	 */
	public NoneReaderView(Context context, ReadView view) {
		super(context);
		initViews();
		currentChapter = view.getCurChapter();
		totalChapterNum = view.getTotalChapterNum();
		currentPageIdx = view.getCurPageIdx();
		view.refreshPage();
	}

	private void initViews() {
		setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);
		batteryView = new PageInfoView(getContext());
		layoutManager = PageLayouter.getInstance(getContext());
		touchHandler = new NoneTouchHandler(this);
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast at once
		// and the level is shown before any update arrives; the result is null if there is none
		// yet.
		Intent intent = getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (null != intent) {
			// The level is -1 when the extra is missing.
			batteryView.setBatteryLevel(intent.getIntExtra("level", -1));
		}
		// The buffer must exist before the first onDraw blits it.
		updateBitmap();
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores null intents and any action other than a battery change.
			if ((null == intent) || (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))) {
				return;
			}
			if (null != batteryView) {
				batteryView.setBatteryLevel(intent.getIntExtra("level", -1));
			}
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentChapter != null) {
			// Chapter share plus page share, for example pageIndex 2, 10 chapters, page 4 of 5:
			// 2*100/10 + 5*100/5/10 = 20 + 10 = 30 percent.
			float percent = (float) (currentChapter.pageIndex * 100) / totalChapterNum + (currentPageIdx + 1) * 100.0F / currentChapter.getSectionCount() / totalChapterNum;
			batteryView.setPercentValue(percent);
			// Draws the section into the offscreen canvas first, so the bitmap copied on the next
			// line already holds the current page.
			batteryView.drawPage(this.canvas, currentChapter.getSection(currentPageIdx));
			canvas.drawBitmap(bitmap, 0, 0, this.layoutManager.getPaint());
			LogUtil.debug(TAG, "PAGE CHANGE:" + currentPageIdx + " c:" + currentChapter.pageIndex);
			if (onPageChangedListener != null) {
				onPageChangedListener.onPageProgress(currentChapter.pageIndex, currentPageIdx);
			}
		}
	}

	@Override
	public void openChapter(PageLayouter.Page newPage, int chapterCount) {
		if (newPage != null) {
			LogUtil.debug(TAG, "go new chapter:" + newPage.pageIndex);
		}
		currentChapter = newPage;
		totalChapterNum = chapterCount;
	}

	@Override
	public void performAction(int target, ReadView.PageAction direction) {
		if (currentChapter != null) {
			LogUtil.debug(TAG, "go page:" + target);
            currentPageIdx = clampPage(target);
			postInvalidate();
		}
	}

	@Override
	public boolean isPageTurning() {
		if (currentChapter == null) {
			return true;
		}
		int next = currentPageIdx + 1;
		if (isValidPage(next)) {
			performAction(next, ReadView.PageAction.NEXT_PAGE);
			return true;
		}
		return false;
	}

	@Override
	public boolean isChapterLoaded() {
		if (currentChapter == null) {
			return true;
		}
		int preIndex = currentPageIdx - 1;
		if (isValidPage(preIndex)) {
			performAction(preIndex, ReadView.PageAction.PRE_PAGE);
			return true;
		}
		return false;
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

	@Override
	public int getTotalChapterNum() {
		return totalChapterNum;
	}

	@Override
	public void refreshPage() {
		getContext().unregisterReceiver(this.batteryReceiver);
	}

	@Override
	public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener onPageChangedListener) {
		this.onPageChangedListener = onPageChangedListener;
	}

	@Override
	public void setMenuRequestListener(ReadView.MenuRequestListener menuRequestListener) {
		this.menuRequestListener = menuRequestListener;
	}

	@Override
	public void setPageController(PageTurnListener listener) {
		pageController = listener;
	}

	@Override
	public void cancelTurn() {
		if (currentChapter != null) {
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.touchHandler.onTouchEvent(event);
	}

	@Override
	public void resetAnimation() {
		if (currentChapter != null){
			int oldCount = currentChapter.getSectionCount();
			currentChapter = PageLayouter.getInstance(getContext()).paginate(currentChapter);
			currentPageIdx = mapPageIndex(currentPageIdx, oldCount, currentChapter.getSectionCount());
			
			postInvalidate();
		}
	}
	@Override
	public void refreshLayout() {
		// Drops the chapter, so nothing is drawn until openChapter supplies a new one.
		currentChapter = null;
	}
	
	@Override
	public void relayout() {
		Point s = ScreenUtils.getReadViewSize(getContext());
		int width = s.x;
		int height = s.y;
		this.batteryView.setScreenSize(width, height);
		
		updateBitmap();

		if (currentChapter != null) {
			int oldCount = currentChapter.getSectionCount();
			currentChapter = this.layoutManager.paginateWithSize(currentChapter, width, height);
			currentPageIdx = mapPageIndex(currentPageIdx, oldCount, currentChapter.getSectionCount());
			postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		LogUtil.debug(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w,h, oldw, oldh));
		// Uses the read-area size from ScreenUtils, not the w and h passed in.
		Point s = ScreenUtils.getReadViewSize(getContext());
		int width = s.x;
		int height = s.y;
		this.batteryView.setScreenSize(width, height);
		
		updateBitmap();

		if (currentChapter != null) {
			int oldCount = currentChapter.getSectionCount();
			currentChapter = this.layoutManager.paginateWithSize(currentChapter, width, height);
			currentPageIdx = mapPageIndex(currentPageIdx, oldCount, currentChapter.getSectionCount());
			postInvalidate();
		}
	}
	
	private boolean isValidPage(int target) {
		return currentChapter != null && target >= 0 && target < currentChapter.getSectionCount();

	}

	private int clampPage(int target) {
		if (currentChapter == null) {
			return 0;
		}
		if (target < 0) {
			target = 0;
		} else if (target >= currentChapter.getSectionCount()) {
			target = currentChapter.getSectionCount() - 1;
		}
		return target;
	}

	/**
	 * Keeps the relative position: 10 to 5 pages at index 7 gives 3.5, floored to 3; 5 to 11 pages
	 * at index 3 gives 6.6, raised to 7.
	 */
	private int mapPageIndex(int current, int preCount, int newCount) {
		if (preCount == newCount) {
			return current;
		}

		float percent = (float) current * newCount / preCount;

		if (preCount > newCount) {
			return (int) percent;
		}

		return (int) Math.ceil(percent);
	}

	/**
	 * Returns the area the page info view occupies.
	 */
	public Rect getChangeSourceRect() {
		return this.batteryView.getRect();
	}
	
	/**
	 * Creates the buffer on the first call, and recycles and recreates it when the read-area size
	 * changes; at the same size the existing bitmap and its contents are kept.
	 */
	private void updateBitmap() {
		Point s = ScreenUtils.getReadViewSize(getContext());
		int height = s.y;
		int width = s.x;

		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
		} else if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bitmap.recycle();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
		}
	}

}
