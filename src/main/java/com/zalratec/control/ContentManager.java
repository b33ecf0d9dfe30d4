/*
 * Drives chapter navigation for a reading screen. It loads a book's info and chapter list through
 * BookGetter, chooses the chapter to open, fetches that chapter's content, and prefetches the
 * chapters after it, reporting every result to a ContentView listener. BookInfoCallback turns a
 * loaded book into a starting chapter index. ContentCallback passes content on only when it
 * belongs to the chapter now shown. goChapter is the one path that moves chapterIndex and writes
 * the read position into the ReadRecord, while the chapter data itself lives in BookCache. Several
 * callback paths use the listener without a null check, so one is set before loading starts.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.zalratec.activity.ChapterListPopupWindow.ChapterClickListener;
import com.zalratec.activity.ChapterListPopupWindow.ChapterReadListener;
import com.zalratec.activity.ContentActivity;
import com.zalratec.control.BookGetter.LoadCallback;
import com.zalratec.BookCache;
import com.zalratec.view.ChangeSourceDialog.SourceChapter;
import com.zalratec.view.ChangeSourceDialog.SelectListener;
import com.zalratec.view.ChangeSourceDialog.SourceSite;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterContent;
import unnamed.BookModels.ChapterList;
import unnamed.BookModels.ChapterMeta;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.MessageDialog;
import unnamed.ReadRecord;

public class ContentManager implements ChapterClickListener, ChapterReadListener, SelectListener {
	private String bookUrl = null;
	private AsyncTask bookInfoTask = null;
	/**
	 * Position of the chapter being shown, counted within BookCache's chapter list.
	 */
	int chapterIndex = 0;
	Context context = null;
	private boolean cancelled = false;
	/**
	 * Set while a background save of the chapter list runs, so onChapterSelected does not start
	 * another save.
	 */
	private boolean updating = false;
	ContentView listener = null;
	private ReadRecord readerRecord = null;
	
	// access-ordered map of pending content tasks, keyed by chapter id
	private LinkedHashMap<String, AsyncTask> pendingTasks;
	
	public interface ContentView {
		public void onBookInfoLoaded(BookData info, boolean fromLocal);
		public void onContentLoaded(ChapterContent content, int err);
		public void onChapterInfoReady(ChapterMeta chapter);
		public void showToast(String message);
		public void showLoading();
		public void hideLoading();
		public void showProgress(String title);
		public void onLastChapter();
	}
	
	public ContentManager(Context con) {
		this.context = con;
		// The third argument makes the map access-ordered: iteration starts at the least recently
		// accessed entry, and cacheChapter relies on that to pick which task to cancel. get() also
		// counts as an access.
		pendingTasks = new LinkedHashMap<String, AsyncTask>(0, 0.75f, true);
		readerRecord = BookCache.getInstance();
	}

	/**
	 * Load book info and chapter list, then navigate to the reading chapter
	 */
	public void loadChapterList(String url) {

		this.bookUrl = url;
		if (listener != null)
			listener.showProgress(context.getString(R.string.progress_notify_update_chapterlist));
		// Nothing is requested without a record, since both the local-versus-online choice and the
		// later navigation read it.
		if (readerRecord == null) {
            LogUtil.error("ContentManager", "reader record is null");
			return;
		}
		BookInfoCallback bookCallback = new BookInfoCallback(true);

		// Local mode reads the stored copy of the book; otherwise the info is fetched by id. In
		// both cases the callback navigates on success.
		if (readerRecord.isLocalMode()) {
			bookInfoTask = BookGetter.getInstance().asyncGetLocalBook(bookUrl, bookCallback);
		} else {
			bookInfoTask = BookGetter.getInstance().asyncGetBookInfoById(bookUrl, bookCallback);
		}
	}
	
	public boolean goNext() {
		return goChapterDefault(chapterIndex + 1);
	}
	
	public boolean goPrevious() {
		// At chapter 0 this asks for -1, which goChapter rejects with the "no more previous page"
		// message.
		return goChapterDefault(chapterIndex - 1);
	}
	
	public boolean reloadChapter() {
		return goChapterDefault(chapterIndex);
	}
	
	public int getChapterCount() {
        ChapterList l = getChapterList();
        if (l != null) {
            return l.size();
        }
        return 0;
	}
	
	public int getChapterIndex() {
		return chapterIndex;
	}
	
	public void setListener(ContentView view) {
		this.listener = view;
	}
	
	public ChapterMeta getCurrentChapter() {
		return getChapter(chapterIndex);
	}
	
	public void setReadingChapter(int expect) {
		readerRecord.setPageIdx(expect);
	}

	/**
	 * Cancels the book-info load if it is still running and every pending content task, then
	 * empties the map so later prefetches start fresh.
	 */
	public void cancelAll() {
		if (!TaskUtils.isFinished(bookInfoTask)) {
			bookInfoTask.cancel(true);
		}
		
		for (Map.Entry<String, AsyncTask> entry : pendingTasks.entrySet()) {
			if (entry.getValue() != null && !entry.getValue().isCancelled()) {
				entry.getValue().cancel(true);
			}
		}
		pendingTasks.clear();
		cancelled  = true;
	}
	
	/**
	 * With shouldNavigate true the chosen chapter is opened; with false, only chapterIndex is set
	 * and errors are not passed to the listener.
	 */
	class BookInfoCallback implements LoadCallback<BookData> {
		private boolean shouldNavigate = true;
		public BookInfoCallback(boolean navigate) {
			this.shouldNavigate = navigate;
		}
		
		@Override
		public void onError(int err) {
			LogUtil.info("ContentManager", "BookInfoCallback failed, err=" + err);
			// The local copy failed, so local mode is switched off before the online retry; a
			// second failure therefore takes the else branch instead of retrying again.
			if (readerRecord.isLocalMode()) {
				LogUtil.info("ContentManager", "Offline chapter list has lost, request web chapter list");
				showMessage(context.getString(R.string.in_local_mode_fail));
				readerRecord.setLocalMode(false);
				bookInfoTask = BookGetter.getInstance().asyncGetBookInfoById(bookUrl,
						new BookInfoCallback(true));
			} else {
				if (shouldNavigate)
					listener.onContentLoaded(null, err);
			}
		}
		@Override
		public void onSuccess(
				BookData bookData, boolean fromServer, int err)
		{
			// The book is cached before anything else because getChapterCount, used in the clamp
			// below, reads the chapter list from BookCache.
			BookCache.cacheBookData(bookData);
			if (bookData.isChapterListEmpty()) {
				onError(err);
				return;
			}
			if (shouldNavigate && err != 0) {
				showMessage(context.getString(R.string.err_load_newest));
			}
			// A saved chapter index wins. Failing that, server data with a saved chapter order
			// (cido) is searched for the matching chapter.
			int expect = 0;
			if (readerRecord.getCidx() != -1) {
				expect = readerRecord.getCidx();
			} else if (fromServer && readerRecord.getCido() > 0 &&
					bookData.mChapterList != null && bookData.mChapterList.size() > 0) {

				// find the chapter with the recorded order, or the last one before it
				int match = -1, after = -1, target = readerRecord.getCido();
				// Example: chapter orders 1, 2, 4, 5 with target 3 give no match, and after ends
				// as 1 (order 2), so expect is 1; target 4 matches index 2. after is the last
				// index whose order is below the target, even when orders are unsorted. A
				// non-numeric cido makes Integer.valueOf throw.
				for (int i = 0, N = bookData.mChapterList.size(); i < N; i++) {
					int o = Integer.valueOf(bookData.mChapterList.getChapter(i).cido);
					if (target == o) {
						match = i;
						break;
					} else if (target > o) {
						after = i;
					}
				}
				if (match > 0) {
					expect = match;
				} else if (after > 0) {
					expect = after;
				}
			}

			// A reading chapter carried by locally loaded data overrides the choice and is reset
			// to -1, so it applies only once. Otherwise an index past the end is clamped, for
			// example 120 with 100 chapters becomes 99.
			if (bookData.mChapterList.getReadingChn() != -1 &&
					!fromServer) {
				expect = bookData.mChapterList.getReadingChn();
				bookData.mChapterList.setReadChn(-1);
				LogUtil.debug("ContentManager", "change chapter idx:" + expect);
			} else if (expect >= getChapterCount()) {
				expect = getChapterCount() - 1;
				LogUtil.debug("ContentManager", "chapter idx roll back");
			} else {
				LogUtil.debug("ContentManager", "chapter need not change");
			}
			bookInfoTask = null;
			if (listener != null) {
				listener.onBookInfoLoaded(bookData, fromServer);
				if (shouldNavigate)
					listener.showProgress(context.getString(R.string.progress_notify_get_content));
			}
			if (shouldNavigate) {
				goChapterDefault(expect);
			} else
				chapterIndex = expect;
		}
	}
	
	@Override
	public void onChapterSelected(String chapterIdx, SourceChapter source) {
		try {
			int index = Integer.parseInt(chapterIdx);
			ChapterMeta chapter = getChapter(index);
			if (chapter != null) {
				chapter.url = source.getUrl();
				chapter.id = source.getCid();
				chapter.sid = String.valueOf(source.getSid());
				readerRecord.setPageIdx(0);
				goChapter(index, LoadMode.CHANGE_SOURCE);
				final String url = bookUrl;
				final ChapterList chapters = getChapterList();
				final boolean localMode = readerRecord.isLocalMode();
				if (!updating) {
					// persist the changed chapter list in the background
					TaskUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							updating = true;
							if (localMode) {
								BookGetter.getInstance().saveChapterList(url, chapters);
							} else {
								BookGetter.getInstance().updateChapterList(url, chapters);
							}
							updating = false;
						}
					});
				}
			}
		} catch (Exception e) {
			LogUtil.logException("ContentManager", e);
		}
	}
	
	@Override
	public void onSourceSelected(SourceSite site) {
		if (site == null)
			return;
		BookData info = getBookInfo();
		if (info == null)
			return;
		if (info.mBookMeta != null)
			if (info.mBookMeta.getSid().equals(site.getSid()))
		        return;		
		TaskUtils.cancelTask(bookInfoTask);
		if (readerRecord == null)
			return;
		String id = "";
		String url = "";
		String sid = info.mBookMeta != null ? info.mBookMeta.getSite() : "";
		if (!info.isChapterListEmpty()) {
			id = info.mChapterList.getLastChapterURLId();
			url = info.mChapterList.getLastChapterIndex();
		}
		if (listener != null)
			listener.showLoading();
		final String bookId = readerRecord.getId();
		DownloadController.getInstance().deleteJob(bookId);
		bookInfoTask = BookGetter.getInstance().asyncGetBookInfo(
				bookId, 
				id, url, String.valueOf(readerRecord.getCid()), String.valueOf(readerRecord.getCidx()),
				String.valueOf(readerRecord.getCido()), readerRecord.getCname(), sid, "", site.getSid(),
				new BookInfoCallback(true) {
			@Override
			public void onSuccess(BookData bookInfo, boolean fromCache,
					int err) {
				// Only a non-empty, error-free result from the new source calls
				// removeBookFromShelf; navigation then goes through the normal callback either
				// way.
				if (bookInfo != null && !bookInfo.isChapterListEmpty() && err == 0) {
					BookGetter.getInstance().removeBookFromShelf(bookId);
				}
				super.onSuccess(bookInfo, fromCache, err);
			}
		}, false, readerRecord.getReadMode());
	}
	
	@Override
	public void onChapterClick(int chapIdx) {
		LogUtil.debug("ContentManager", "onChapterChosen(" + chapIdx + ")");
		// Clicking the chapter already shown does nothing.
		if (chapterIndex != chapIdx)
			goChapterDefault(chapIdx);
	}
	
	@Override
	public void onChapterRead(int chapterId) {
		LogUtil.debug("ContentManager", "onChapterListChanged()");
		// -1 means "no new index", so only a stale index beyond a shrunken list is pulled back to
		// the last chapter.
		if (chapterId != -1) {
			this.chapterIndex = chapterId;
		} else if (this.chapterIndex >= getChapterCount()) {
			this.chapterIndex = getChapterCount() - 1;
			LogUtil.error("ContentManager", "chapter roll back!");
		}
	}
	
	private class ContentCallback implements LoadCallback<ChapterContent> {
		private String chapterId = "";
		private LoadMode loadMode;

		public ContentCallback(String cid, LoadMode mode) {
			this.chapterId = cid;
			this.loadMode = mode;
		}
		
		@Override
		public void onError(int err) {
			// The task is removed on both success and failure, so the same chapter can be
			// requested again later.
			pendingTasks.remove(chapterId);
			LogUtil.error("ContentManager", "Get content failed, error:" + err + 
					". cid:" + chapterId + " err:" + err);
			// Failures of prefetched chapters stay silent; only a failure of the chapter being
			// shown reaches the listener.
			if (chapterId.equals(getChapterId(chapterIndex)))
				listener.onContentLoaded(null, err);
		}

		@Override
		public void onSuccess(ChapterContent res, boolean fromCache, int err) {
			pendingTasks.remove(chapterId);
			LogUtil.info("ContentManager", "get content success:" + chapterId);
			// Content for any other chapter, such as a prefetch result, is only logged here.
			if (!chapterId.equals(getChapterId(chapterIndex))) {
				LogUtil.debug("ContentManager", "download :" + chapterId);
			} else if (listener != null) {
				ChapterMeta meta = getChapter(chapterIndex);
				if (meta != null)
					res.mTitle = meta.title;
				res.mCid = chapterId;
				if (loadMode == LoadMode.CHANGE_SOURCE)
					listener.showToast(context.getString(R.string.message_change_source_success));
				listener.onContentLoaded(res, 0);
			}
		}
	}
	
	/**
	 * Confirming switches off local mode, moves the saved position to the next chapter at page 0,
	 * and reloads the book. This relies on context being a ContentActivity because of the cast.
	 */
	private void showUpdateModeDialog() {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setMessage("本地缓存已经阅读完，是否进入追新模式继续阅读？");
		dialog.setTitle("提示");
		dialog.setConfirmButton(context.getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				readerRecord.setLocalMode(false);
				readerRecord.updateReadPosition(chapterIndex + 1, 0, "", "", "");
				showMessage(context.getString(R.string.in_update_mode));
				((ContentActivity) context).reloadBook();
			}
		});
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}
	public boolean goChapterDefault(int index) {
		return goChapter(index, LoadMode.DEFAULT);
	}

	enum LoadMode {
		DEFAULT,
		CACHE_MORE,
		CHANGE_SOURCE,
	}

	/**
	 * Load chapter content asynchronously, and cache the next four chapters
	 * @param index
	 * @param mode how the content load was triggered
	 * @return true if the chapter was opened, false otherwise
	 */
	public boolean goChapter(int index, LoadMode mode) {
		LogUtil.info("ContentManager", String.format(GlobalConfig.defaultLocale, "goChapter(%d)", index));
		if (getChapterList() == null)
			return false;
		if (index < 0) {
			showMessage(context.getString(R.string.message_no_more_previous_page));
			return false;
		}
		// Inside the list, chapterIndex and the read position are updated first. With a non-zero
		// read mode, no content is fetched and the listener gets null content with code 0.
		// Otherwise the chapter is loaded, and when online and not changing source the next four
		// are prefetched as well.
		if (index < getChapterList().mChapters.size()) {
			this.chapterIndex = index;
			ChapterMeta chapter = getChapter(chapterIndex);
			if (chapter == null)
				return false;
			if (listener != null)
				listener.onChapterInfoReady(chapter);
			// cido must be numeric, or Integer.valueOf throws before any content is requested.
			readerRecord.updateReadPosition(this.chapterIndex, Integer.valueOf(chapter.cido),
					chapter.id, chapter.title, chapter.getSite());
			if (readerRecord.getReadMode() != 0) {
				listener.onContentLoaded(null, 0);
			} else {
				cacheChapter(chapterIndex, mode);
				if (!readerRecord.isLocalMode() && mode != LoadMode.CHANGE_SOURCE) {
					cacheChapter(chapterIndex + 1, LoadMode.CACHE_MORE);
					cacheChapter(chapterIndex + 2, LoadMode.CACHE_MORE);
					cacheChapter(chapterIndex + 3, LoadMode.CACHE_MORE);
					cacheChapter(chapterIndex + 4, LoadMode.CACHE_MORE);
				}
			}
			return true;
		} else {
			// Past the last chapter, local mode offers to leave local mode, while online mode
			// tries to fetch newer chapters; both report false.
			if (readerRecord.isLocalMode()) {
				showUpdateModeDialog();
			} else {
				forceRefresh();
			}
			return false;
		}
	}

    /**
     * At most five content tasks are pending. Example: with tasks for chapters A to E pending and
     * F requested, the least recently accessed one, A, is cancelled and removed, and F is added. A
     * chapter that already has a pending task is not requested twice.
     */
    private void cacheChapter(int index, LoadMode mode) {
        ChapterMeta meta = getChapter(index);
        if (meta == null)
            return;
        if (pendingTasks.get(meta.id) == null) {
            if (pendingTasks.size() >= 5) {
                // cancel the least recently used task
                @SuppressWarnings("unchecked")
				Map.Entry<String, AsyncTask> firstKey = (Map.Entry<String, AsyncTask>) pendingTasks.entrySet().iterator().next();
                firstKey.getValue().cancel(true);
                pendingTasks.remove(firstKey.getKey());
            }
            pendingTasks.put(meta.id, BookGetter.getInstance().asyncGetChapterContent(
					bookUrl, meta, index, new ContentCallback(meta.id, mode)));
        }
    }
	
	private BookData getBookInfo() {
		return BookCache.getBookData();
	}
	
	private ChapterList getChapterList() {
        return BookCache.getChapterList();
	}
	
	private ChapterMeta getChapter(int index) {
		ChapterList list = getChapterList();
		if (list != null)
			return list.getChapter(index);
		else
			return null;
	}
	
	private String getChapterId(int index) {
		ChapterMeta c = getChapter(index);
		return c != null ? c.id : null;
	}
	
	/**
	 * Without a listener, the message falls back to a toast on the application context.
	 */
	private void showMessage(String message) {
		if (listener == null)
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		else 
			listener.showToast(message);
	}

	/**
	 * With no chapters, nothing is refreshed. In local mode, when BookCache is ready and updates
	 * are allowed, the listener is told this is the last chapter without any network request.
	 * Otherwise the chapter list is refreshed with shouldNavigate false.
	 */
	private boolean forceRefresh() {
		BookData info = getBookInfo();
		if (info == null || info.isChapterListEmpty()) {
            LogUtil.error("ContentManager", "no chapter info while force refresh!");
			showMessage(context.getString(R.string.message_no_more_next_page));
			return false;
		}

		if (BookCache.isReady() && BookCache.getReadRecord().isLocalMode() &&
				BookCache.isUpdateAllowed()) {
			if (listener == null)
				return true;
			listener.onLastChapter();
			return true;
		}
		if (listener != null) {
			listener.showLoading();
		}
		TaskUtils.cancelTask(bookInfoTask);
		bookInfoTask = BookGetter.getInstance().asyncRefreshBookDefault
				(readerRecord, info, new BookInfoCallback(false) {
			@Override
			public void onSuccess(BookData data, boolean fromServer, int err) {
				// Any non-zero code counts as a failure here, so the result is not cached or used.
				if (err != 0) {
					onError(err);
					return;
				}
				super.onSuccess(data, fromServer, err);
				// super.onSuccess has just set chapterIndex from the saved position. Example:
				// reading chapter 99 of 100, a refresh returning 103 chapters opens chapter 100.
				if (chapterIndex + 1 < getChapterCount()) {
					goChapterDefault(chapterIndex + 1);
				} else {
					if (listener != null) {
						listener.hideLoading();
						listener.onLastChapter();
					}
				}
			}

			@Override
			public void onError(int err) {
				if (listener != null) {
					listener.hideLoading();
					// Code 1 shows the network message and code 7 shows nothing; every other code
					// shows the server message.
					if (err == 1) {
						listener.showToast(context.getString(R.string.err_net_load_newest_chapter));
					} else if (err != 7){
						listener.showToast(context.getString(R.string.err_server_load_newest_chapter));
					}
				}
			}
		});
		return true;
	}
}
