/*
 * Handles touches for a reader view that turns pages without animation. A drag past the touch slop
 * turns one page on release, chosen by the horizontal direction of the drag, and a release within
 * the slop is a tap routed by screen zone. A tap goes to the change-source action when it lands
 * near that rect, to the page controller's previous or next page in the page zones, and otherwise
 * opens the menu.
 */
package com.zalratec.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zalratec.view.ReadView.MenuRequestListener.MenuAction;

import unnamed.ScreenUtils;

public class NoneTouchHandler {
	
	private static final String TAG = "j";
	
	private NoneReaderView readerView;
	
	private int downX;
	private int downY;
	private int touchSlopSquared;
	private boolean isTurning;
	
	public NoneTouchHandler(NoneReaderView inReadView)
	{
		readerView = inReadView;
		int touchSlop = ViewConfiguration.get(readerView.getContext()).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		
		int curX = (int)event.getX();
		int curY = (int)event.getY();
		int actionCode = event.getActionMasked();
        switch (actionCode)
        {
        case MotionEvent.ACTION_DOWN:
        	isTurning = false;
        	downX = curX;
            downY = curY;
            break;
        case MotionEvent.ACTION_MOVE:
        	int minMove = ViewConfiguration.get(readerView.getContext()).getScaledTouchSlop();
        	// Moving more than the slop along either axis marks the gesture as a drag.
        	boolean isPageTurningByX =  Math.abs(downX - curX) > minMove;
		    boolean isPageTurningByY =  Math.abs(downY - curY) > minMove;
		    boolean isPageTurning = isPageTurningByX | isPageTurningByY;
		    if(!isTurning && isPageTurning) {
		    	isTurning = true;
        		onDragStart(downX, downY);
		    } else if(isTurning)
		    	onDrag(curX,curY);
    		break;
        // There is no ACTION_CANCEL case, so after a cancel isTurning is cleared on the next DOWN.
        case MotionEvent.ACTION_UP:
        	if(isTurning)
        	{
        		turnPage(curX, curY);
        	}else if(!isTurning)
        	{
	        	// A release within the slop counts as a tap; for example, with a slop of 8 and a
	        	// move of 5 and 5 pixels, 50 is less than 64.
	        	int dist = (curX - downX) * (curX - downX) + (curY - downY) * (curY - downY)
	        			   - touchSlopSquared;
				if (dist < 0)
					handleTap(event);
        	}
    		isTurning = false;
            break;
        }
        return true;
	}
	
	private void onDragStart(int x, int y) {
		
	}

	private void onDrag(int x, int y) {
	}

	private void turnPage(int curX, int curY){
		// Dragging right goes back a page; dragging left, or a purely vertical drag where curX
		// equals downX, goes forward.
		if (curX > downX){
			readerView.pageController.onPrePage();
		}else{
			readerView.pageController.onNextPage();
		}
	}
	
	private void handleTap(MotionEvent event) {
		// The zones come from the screen width and reading-screen height rather than the view's
		// own size, and they use the same thirds and fifths as the horizontal handler.
		int y = ScreenUtils.getReadScreenHeight();
		int x = ScreenUtils.getScreenWidth();
		Rect previousPage = new Rect(0, 0, x / 3 * 2, y / 5);
		Rect previousChapRect2 = new Rect(0, y / 5 + 1, x / 3, y);
		Rect nextPageRect = new Rect(x / 3 + 1, y-y/5, x, y);
		Rect nextChapRect2 = new Rect(x / 3 * 2 + 1, 0, x, y-y/5 + 1);
		
		// The change-source rect, widened by 15 px on each side, is tested before the page zones.
		Rect changeSourceRect = readerView.getChangeSourceRect();
		if (changeSourceRect == null) {
			changeSourceRect = new Rect(0, 0, 0, 0);
		} else {
			changeSourceRect.left -= 15;
			changeSourceRect.right += 15;
			changeSourceRect.top -= 15;
			changeSourceRect.bottom += 15;
		}
		int touchX = (int)event.getX(); 
		int touchY = (int)event.getY();
		boolean handled = true;
		if (changeSourceRect.contains(touchX, touchY))
		{
			if (readerView.menuRequestListener!=null)
				readerView.menuRequestListener.onClick(MenuAction.CHANGE_SOURCE);
		}else if(previousPage.contains(touchX, touchY)
				|| previousChapRect2.contains(touchX, touchY))
		{
			if(readerView.pageController != null)
				readerView.pageController.onPrePage();
		}else if(nextPageRect.contains(touchX, touchY)
				|| nextChapRect2.contains(touchX, touchY))
		{
			if(readerView.pageController != null)
				readerView.pageController.onNextPage();
		}else
		{
			handled = false;
		}
		
		if(!handled && readerView.menuRequestListener != null)
			readerView.menuRequestListener.onClick(MenuAction.Menu);
	}
}
