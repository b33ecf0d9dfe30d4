/*
 * Turns a reader view's single-finger touches into animated page turns and tap commands.
 * onTouchEvent records the down point and starts a manual flip on the view's AnimationProvider
 * once the finger moves past the touch slop. Each later move is fed to the provider, and on
 * release the provider animates the turn using the last measured horizontal velocity. A release
 * within the slop is a tap, routed by screen zone to the page controller or the menu listener.
 * checkPageBoundary stops any drag or release that would go past the first or last page of the
 * current chapter and hands that turn to the page controller instead.
 */
package com.zalratec.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.zalratec.view.HorizontalReaderView.AnimationDirection;
import com.zalratec.view.HorizontalReaderView.PageSide;
import com.zalratec.view.ReadView.MenuRequestListener.MenuAction;

import unnamed.AnimationProvider;
import unnamed.ScreenUtils;

public class HorizontalTouchHandler {
	
	private static final String TAG = "i";
	
	private HorizontalReaderView readerView;
	
	private int downX;
	private int downY;
	/**
	 * Squared, so a release can be tested against the squared distance without taking a square
	 * root.
	 */
	private int touchSlopSquared;
	private VelocityTracker velocityTracker = null;
	private float velocityX;
	private float velocityY;	
	private boolean isTurning;
	/**
	 * Set once a drag hits a chapter edge; it blocks further drags and the release animation until
	 * the gesture ends.
	 */
	private boolean reachedEnd = false;
	private MotionEvent lastEvent;
	
	public HorizontalTouchHandler(HorizontalReaderView inReadView)
	{
		readerView = inReadView;
		int touchSlop = ViewConfiguration.get(readerView.getContext()).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		lastEvent = event;
		
		int action = event.getActionIndex();
		int actionCode = event.getActionMasked();
		// The pointer id of the event's action pointer, used to read that pointer's velocity.
		int index = event.getPointerId(action);
		
		int curX = (int)event.getX();
		int curY = (int)event.getY();
		
        switch (actionCode)
        {
        case MotionEvent.ACTION_DOWN:
        	if (velocityTracker == null) 
        	{
        		velocityTracker = VelocityTracker.obtain();
	        } else 
	        	velocityTracker.clear();
	        velocityTracker.addMovement(event);
	        	        
        	downX = curX;
            downY = curY;
            break;
        case MotionEvent.ACTION_MOVE:
        	velocityTracker.addMovement(event);
            // Velocity is in pixels per second; velocityX is kept for the release animation in
            // animateTurn.
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, index);
            velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, index);
        	int minMove = ViewConfiguration.get(readerView.getContext()).getScaledTouchSlop();
        	// Each axis is checked against the slop on its own, so a move just past the slop along
        	// one axis starts a turn even if the other axis has not moved.
        	boolean isPageTurningByX =  Math.abs(downX - curX) > minMove;
		    boolean isPageTurningByY =  Math.abs(downY - curY) > minMove;
		    boolean isPageTurning = isPageTurningByX | isPageTurningByY;
		    // The flip starts from the down point, not the current one, so the page follows the
		    // finger from where it landed.
		    if(!isTurning && isPageTurning)
		    	startTurn(downX,downY);
		    else if(isTurning)
		    	continueTurn(curX,curY);
    		break;
        case MotionEvent.ACTION_UP:
        	if (velocityTracker != null) 
	        {
		        velocityTracker.recycle();
		        velocityTracker = null;
	        }

        	// A turn stopped at a chapter edge gets no release animation, because the page
        	// controller was already called.
        	if(isTurning && !reachedEnd)
        	{
        		completeTurn(curX, curY);
        	}else if(!isTurning)
        	{
	        	// Squared distance minus squared slop: with a slop of 8 (64) and a move of 3 and 4
	        	// pixels (25), dist is -39, so the release counts as a tap.
	        	int dist = (curX - downX) * (curX - downX) + (curY - downY) * (curY - downY)
	        			   - touchSlopSquared;
				if (dist < 0)
					handleTap(event);
        	}
        	reachedEnd = false;
        	isTurning = false;
            break;
        // Unlike UP, CANCEL animates nothing; it only clears isTurning and reachedEnd so the next
        // gesture starts fresh.
        case MotionEvent.ACTION_CANCEL:
        	if (velocityTracker != null) 
	        {
		        velocityTracker.recycle();
		        velocityTracker = null;
	        }
        	reachedEnd = false;
        	isTurning = false;
        	break;
        }
        return true;
	}
	
	private void completeTurn(int upX, int upY)
	{
		animateTurn(upX, upY, readerView.getAnimationSpeed());
	}
	
	private void continueTurn(int updX, int updY)
	{
		dragTo(updX, updY);
	}
	
	private void startTurn(int lastX,int lastY)
	{
		beginFlip(lastX,lastY);
	}
	
	public void animateTurn(int x, int y, int speed) 
	{
		AnimationProvider provider = readerView.getAnimationProvider();
		PageSide pageSide = provider.getTargetPage();
		if(checkPageBoundary(pageSide))
		{ 
			provider.animateRelease(x, y, speed, velocityX);
			readerView.postInvalidate();
		}
	}
	
	public void dragTo(int px,int py)
	{
		AnimationProvider provider = readerView.getAnimationProvider();
		// The target page is computed from the current finger position on every move, and the edge
		// check runs before the provider is updated.
		PageSide pageSide = provider.computeTargetPage(px,py);
		if(checkPageBoundary(pageSide))
		{
			provider.updateManualScroll(px,py);
			readerView.postInvalidate();
		}	
	}
	
	private boolean checkPageBoundary(PageSide pageSide)
	{
		// With no chapter loaded, nothing is dragged or animated.
		if(reachedEnd || readerView.curChapter == null)
			return false;
		// On the chapter's last page, a forward turn is not animated: the provider settles,
		// onNextPage is called, and reachedEnd makes later moves of the same gesture return early,
		// so the controller is called only once.
		if(pageSide == PageSide.next && readerView.curPageIdx == readerView.curChapter.getSectionCount()-1)
		{
			readerView.getAnimationProvider().settle();
			if(readerView.pageController != null)
				readerView.pageController.onNextPage();
			reachedEnd = true;
			return false;
		}
		if(pageSide == PageSide.previous && readerView.curPageIdx == 0 )
		{
			readerView.getAnimationProvider().settle();
			if(readerView.pageController != null)
				readerView.pageController.onPrePage();
			reachedEnd = true;
			return false;
		}
		return true;
	}

	private void beginFlip(int lastX,int lastY)
	{
		AnimationProvider provider = readerView.getAnimationProvider();
		//Finish a running animation first
		if(provider.isScrolling())
		{
			readerView.handleAnimationEnd(provider, provider.getPendingState());
			readerView.postInvalidate();
		}
		//Prepare a right-to-left turn
		provider.setup(AnimationDirection.rightToLeft, readerView.getWidth(), readerView.getHeight());
		provider.startManualScroll(lastX, lastY);
		isTurning = true;
		reachedEnd = false;
	}
	
	private void handleTap(MotionEvent event) {
		Point sizePoint = ScreenUtils.getReadViewSize(readerView.getContext());
		int y = sizePoint.y;
		int x = sizePoint.x;
		// For a 1080x1920 view, previous is the top strip (0,0)-(720,384) plus the left column
		// (0,385)-(360,1920), and next is the bottom strip (361,1536)-(1080,1920) plus the right
		// column (721,0)-(1080,1537). A tap at (540,960) hits neither and opens the menu;
		// Rect.contains excludes the right and bottom edges.
		Rect previousPage = new Rect(0, 0, x / 3 * 2, y / 5);
		Rect previousChapRect2 = new Rect(0, y / 5 + 1, x / 3, y);
		Rect nextPageRect = new Rect(x / 3 + 1, y-y/5, x, y);
		Rect nextChapRect2 = new Rect(x / 3 * 2 + 1, 0, x, y-y/5 + 1);
		
		Rect changeSourceRect = readerView.getChangeSourceRect();
		// The change-source rect is grown by 15 px on each side and tested first, so it takes
		// priority over the page zones. When the view has none, an empty rect is used, which
		// matches no tap.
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

	public MotionEvent getLastEvent() {
		return lastEvent;
	}
}
