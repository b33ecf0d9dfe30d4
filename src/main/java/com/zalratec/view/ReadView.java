/*
 * Declares what a reader view must provide: chapter opening and page navigation, state queries,
 * layout and animation resets, and the listeners through which touch handlers request page turns
 * and menu actions.
 */
package com.zalratec.view;

import com.zalratec.activity.readview.BaseReadViewActivity;

import unnamed.PageLayouter;

public interface ReadView {

	public enum PageAction {NEXT_PAGE, PRE_PAGE, JUMP_PAGE}
	public void performAction(int chapIdx, PageAction action);
	public void refreshLayout();
	public void openChapter(PageLayouter.Page chapter, int pageIdx);
	public PageLayouter.Page getCurChapter();
	public int getCurPageIdx();
	public int getTotalChapterNum();
	public int getTotalPageNum();
	public boolean isPageTurning();
	public boolean isChapterLoaded();

	public void refreshPage();
	public void cancelTurn();
	public void resetAnimation();
	public void relayout();
	public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener changedListener);
	public void setMenuRequestListener(MenuRequestListener listener);
	public void setPageController(PageTurnListener listener);
	
	public interface PageTurnListener {
		public void onPrePage();
		public void onNextPage();
	}
	
	/**
	 * onClick returns a boolean whose meaning is left to the implementer; the touch handlers here
	 * ignore it.
	 */
	public interface MenuRequestListener{
		public enum MenuAction{Menu, AUTO_REFRESH, AUTO_SPEEK, EXIT_AUTO_SPEEK, CHANGE_SOURCE, MENU_SHOW, MENU_HIDE};
		public boolean onClick(MenuAction action);
	}
	
}
