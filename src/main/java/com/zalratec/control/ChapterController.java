/*
 * Loads a book's chapter list through BookGetter into BuildInfo.BookCache, chooses the starting
 * chapter from the read record, then opens that chapter's content and prefetches the next four.
 * chapterIndex is shared by navigation, the chapter-list popup and source-switch listeners, and
 * the async callbacks. The ContentView callback receives progress, chapter titles, content and
 * errors, so setCallback should come before loadBook. Chapters cannot open until a list is cached,
 * because showChapter returns false without one. After release, every async callback drops its
 * result.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalratec.BuildInfo;
import com.zalratec.activity.ChapterListPopupWindow2;
import com.zalratec.control.ContentManager.ContentView;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.ChangeSourceDialog.SourceChapter;
import com.zalratec.view.ChangeSourceDialog.SourceSite;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.Analytics;
import unnamed.BookModels;
import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterList;
import unnamed.BookModels.ChapterMeta;
import unnamed.LogUtil;
import unnamed.ReadRecord;

/**
 * Load book info and all book chapters
 *
 */
public class ChapterController implements ChapterListPopupWindow2.ChapterListener, ChangeSourceDialog.SelectListener {
	private static final String TAG = "x";

	private String bookUrl = null;
	private String sid = null;
	/**
	 * Chapter-list task that release and onSourceSelected cancel; only fetchNewestChapters stores
	 * into it, and a successful ChapterInfoCallback sets it back to null.
	 */
	private AsyncTask listTask = null;
	/**
	 * In-flight content tasks keyed by chapter id, so one chapter is never fetched twice at once;
	 * ContentCallback removes an entry when its task finishes or fails.
	 */
	private LinkedHashMap<String, AsyncTask> contentTasks;
	// 0 for first chapter
	int chapterIndex = 0;

	Context context = null;
	/**
	 * Set by release; pending content and list callbacks check it and ignore late results.
	 */
	private boolean released = false;
	/**
	 * Set only inside the background runnable in onChapterSelected; while true, further selections
	 * skip starting another chapter-list update.
	 */
	private boolean syncing = false;
	ContentManager.ContentView callback = null;

	private ReadRecord readerRecord = null;
	
	public ChapterController(Context context) {
		this.context = context;
		// Read once at construction; if it is null, loadBook only logs and no chapter list is ever
		// fetched.
		this.readerRecord = BuildInfo.BookCache.getReadRecord();
		// The third argument selects access order, so iteration starts at the least recently read
		// entry, which loadChapterContent evicts first.
		contentTasks = new LinkedHashMap<String, AsyncTask>(0, 0.75f, true);
	}

	/**
	 * Stores the url and sid that every later fetch uses, then requests the list as primary so
	 * that its arrival opens the remembered chapter.
	 */
	public void loadBook(String bookUrl, String sid, boolean firstUpdate) {
		this.bookUrl = bookUrl;
		this.sid = sid;
		if (callback != null)
			callback.showProgress(context.getString(R.string.progress_notify_update_chapterlist));
		if (null == readerRecord) {
			LogUtil.error(TAG, "reader record is null");
		} else {
			fetchChapterList(false, firstUpdate, true);
		}
	}
	
	/**
	 * Load a chapter according to chapter index
	 */
	public boolean loadChapter(int chapter) {
		return openChapter(chapter, false);
	}

	private boolean openChapter(int chapter, boolean forceRefresh) {
		return showChapter(chapter, forceRefresh, true);
	}
	
    /**
     * Returns true only when a new content request for the target chapter was started. It returns
     * false when there is no list, the index is out of range, or that chapter is already loading.
     * Example: with 5 chapters, index 5 triggers fetchNewestChapters and returns false, leaving
     * chapterIndex unchanged.
     */
    private boolean showChapter(int chapterIndex, boolean isFresh, boolean prefetch) {
    	// 1. if chapter invalid, abort
    	if (null == getChapterList())
    		return false;
    	
        if (chapterIndex < 0) { // Previous chapter is beyond first chapter
        	showMessage(context.getString(R.string.message_no_more_previous_page));
            return false;
        } else if (chapterIndex >= getChapterList().mChapters.size()) { // Next chapter is beyond last chapter
        	// ask for newer chapters; the current chapter is not changed here
        	fetchNewestChapters();
        	return false;
        }
        
		// 2. now really load chapter
    	this.chapterIndex = chapterIndex;
		BookModels.ChapterMeta chapter = getChapterMeta(this.chapterIndex);

		// if chapter not found
		if (null == chapter) {
			LogUtil.error(TAG, "no chapter meta, chapter index=" + this.chapterIndex);
			return false;
		}
		
		// 3. notify title info
		if (null != callback)
			callback.onChapterInfoReady(chapter);
		

        // 4. update reading record
        readerRecord.updateReadPosition(this.chapterIndex, Integer.valueOf(chapter.cido),
        		chapter.id, chapter.title, chapter.getSite());

        // 5. load chapter content
        //      view may wait for content in onPageSelected/onScrolled
        boolean isOnline = (readerRecord.getReadMode() == 1);
        // Read mode 1 selects online content; isFresh reaches BookGetter as showProgress for the
        // current chapter only.
        boolean loadNew = loadChapterContent(this.chapterIndex, isOnline, isFresh);

        // 6. prefetch next four chapters
        if (prefetch) {
	        // Prefetches run without progress; an index whose metadata is null is skipped. The
	        // current chapter plus four prefetches fill 5 of the 7 task slots.
	        loadChapterContent(this.chapterIndex + 1, isOnline, false);
	        loadChapterContent(this.chapterIndex + 2, isOnline, false);
	        loadChapterContent(this.chapterIndex + 3, isOnline, false);
	        loadChapterContent(this.chapterIndex + 4, isOnline, false);
        }

        return loadNew;
    }

	public boolean nextChapter() {
		return loadChapter(chapterIndex + 1);
	}

	/**
	 * At chapter 0 this asks for -1, which shows the no-previous-page message.
	 */
	public boolean previousChapter() {
		return loadChapter(chapterIndex - 1);
	}

	/**
	 * If that chapter's content is already being fetched, nothing new is requested and false is
	 * returned.
	 */
	public boolean reloadChapter(boolean showChangeLoading) {
		if (callback != null)
			callback.showLoading();
		
		return openChapter(chapterIndex, showChangeLoading);
	}
	
	/**
	 * Returns 0 when no chapter list is cached.
	 */
	public int getChapterCount() {
		BookModels.ChapterList list = getChapterList();
		if (null != list)
			return list.size();
		else
			return 0;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}
	
	public void setCallback(ContentView callback) {
		this.callback = callback;
	}

	public BookModels.ChapterMeta getCurrentChapter() {
		return getChapterMeta(chapterIndex);
	}
	
	/**
	 * Content callbacks compare against this id to decide whether a result belongs to the chapter
	 * on screen.
	 */
	private String getCurrentChapterId() {
		ChapterMeta meta = getCurrentChapter();
		
		if (null == meta)
			return null;

		return meta.id;
	}
	
	/**
	 * Only the list task is cancelled here; content tasks keep running, but their callbacks do
	 * nothing once released is true.
	 */
	public void release() {
		if (!TaskUtils.isFinished(listTask))
			listTask.cancel(true);

		// 从强制 online 阅读模式切回普通模式
		if ((BuildInfo.BookCache.getSettings() != null) && (BuildInfo.BookCache.getReadRecord() != null)) {
			int forceMode = BuildInfo.BookCache.getSettings().getForcedReadMode();
			int readMode = BuildInfo.BookCache.getReadRecord().getReadMode();
			// Example: forced mode 1 with read mode 0 writes 1 back to the record; a forced mode
			// other than 1 leaves the record alone.
			if ((forceMode == 1) && (forceMode != readMode)) {
				LogUtil.debug(TAG, "Read mode changed as reading, curr=" + readMode + ", force=" + forceMode);
				BuildInfo.BookCache.getReadRecord().setReadMode(forceMode);
			}
		}

        released = true;
	}


	@Override
	public void onChapterSelected(String chn, SourceChapter sc) {
		try {
			int chapter = Integer.parseInt(chn);
        	BookModels.ChapterMeta meta = getChapterMeta(chapter);
			if (meta != null) {
				meta.url = sc.getUrl();
				meta.id = sc.getCid();
				meta.sid = String.valueOf(sc.getSid());
				
				// 切换源需要清除阅读位置
				readerRecord.setPageIdx(0);
				openChapter(chapter, false);
				
				// Copied into finals because the runnable reads them on another thread.
				final String bookUrl = this.bookUrl;
				final ChapterList chapterList = getChapterList();
				
				if (!syncing) {
					TaskUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							// 更新 chapterList 操作比较频繁，做个互斥
							syncing = true;
							BookGetter.getInstance().updateChapterList(bookUrl, chapterList);
							syncing = false;
						}
					});
				}
			}
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}


	}
	
	@Override
	public void onSourceSelected(SourceSite ss) {
		if (ss == null)
			return;

		// 检查 Sid 是否相同，相同则不重新拉取
		BookData bookData = getBookInfo();
		if ((bookData != null) && (bookData.mChapterList != null)) {
			String sidStr = bookData.mChapterList.getSid();
			if (!TextUtils.isEmpty(sidStr) && sidStr.equals(ss.getSid()))
				return;
		}

		// cancel old list task
		TaskUtils.cancelTask(listTask);
		if (readerRecord == null) return;

		sid = ss.getSid();

		if (callback != null)
			callback.showLoading();
		DownloadController.getInstance().deleteJob(readerRecord.getId());

		// 执行更改书源操作，注意这里必须不采用后台延迟刷新
        fetchChapterList(true, true, true);

		// 统计：换源
		if (readerRecord.isAutoTrans())
			Analytics.logEvent(context, "zhuanma003");
		else
			Analytics.logEvent(context, "wangye003");
	}
	
	@Override
	public void onChapterClick(int index) {
		LogUtil.debug(TAG, "onChapterChosen(" +index + ")");
		if (chapterIndex != index)
			loadChapter(index);
	}

	@Override
	public void onRefreshRequest(boolean sync) {
		fetchChapterList(sync, false, false);
	}

    private void fetchChapterList(boolean force, boolean showLoading, boolean isPrimary) {
    	// The returned task is not stored in listTask, so release cannot cancel fetches started
    	// here.
    	BookGetter.getInstance().asyncGetChapterList(bookUrl, sid, force, showLoading, true, new ChapterInfoCallback(isPrimary));
    }

    private BookData getBookInfo() {
    	return BuildInfo.BookCache.getBookInfo();
    }

    private ChapterList getChapterList() {
    	return BuildInfo.BookCache.getChapterList();
    }

    private ChapterMeta getChapterMeta(int index) {
    	ChapterList cl = getChapterList();
    	if (null != cl)
    		return cl.getChapter(index);
    	return null;
    }

    private void showMessage(String message) {
    	if (callback == null)
    		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    	else
    		callback.showToast(message);
    }

    /**
     * Force to retrieve the newest chapter list.
     *
     * @return false if no correct content still, true when wait for force refresh.
     */
	private boolean fetchNewestChapters() {
        // Called when paging past the last chapter; the return value tells only whether a request
        // or last-chapter notice was issued.
        BookData info = getBookInfo();

        if (info == null || info.isChapterListEmpty()) {
            LogUtil.error(TAG, "no chapter info while force refresh!");
            showMessage(context.getString(R.string.message_no_more_next_page));
            return false;
        } else {
			// prepare to ask for new chapterlist

			if (BuildInfo.BookCache.hasSettings()
					&& BuildInfo.BookCache.getSettings().isNewChapterNotifyOnly()
					&& BuildInfo.BookCache.isNotifyAvailable()) {
				// 说明只能接收到新章节通知，不能立即发起新章节请求
				if (null != callback) {
					callback.onLastChapter();
				}
				// In notify-only mode, new chapters arrive by notification, so the last-chapter
				// view is shown and no request is sent.
				return true;
			}

            if (callback != null)
                callback.showLoading();
            
            TaskUtils.cancelTask(listTask);
            // Forced refresh with an empty sid. super.onSuccess caches the list and, being
            // non-primary, resets chapterIndex from the read record before the next-chapter check.
            // Example: reading index 9 with the list grown to 12 chapters opens 10; if the list is
            // still 10 long, the last-chapter view is shown.
            listTask = BookGetter.getInstance().asyncGetChapterList(bookUrl, "", true, false, true, new ChapterInfoCallback(false) {
            	@Override
            	public void onSuccess(BookData bookData, boolean isFromCache, int errorCode) {
            		// A nonzero code counts as failure even when book data came back, for example
            		// from cache.
            		if (errorCode != 0) {
            			onError(errorCode);
            			return;
            		}
            		
            		super.onSuccess(bookData, isFromCache, errorCode);
            		if (ChapterController.this.chapterIndex + 1 < ChapterController.this.getChapterCount()) {
	                    // load the chapter, otherwise go to last-chapter-view
	                    ChapterController.this.loadChapter(ChapterController.this.chapterIndex + 1);
                	} else {
		                if (callback != null) { // hide progress in progress-screen
                            callback.hideLoading();
		                    callback.onLastChapter();
		                }
                	}
            	}
            	
            	@Override
            	public void onError(int errorCode) {
                    if (callback != null) { // hide progress and show network failed message
                        callback.hideLoading();

                        // Code 1 shows the network message, code 7 shows no toast, and every other
                        // code shows the server message.
                        if (errorCode == 1) {
                        	callback.showToast(context.getString(R.string.err_net_load_newest_chapter));
                        } else if (errorCode != 7) {
                        	callback.showToast(context.getString(R.string.err_server_load_newest_chapter));
                        }
                    }
            	}
            });
        }
        
        return true;
	}
	
	/**
	 * Receives the content of one chapter. notice this code don't update chapterIndex inner.
	 * Only the content of the current chapter is passed to the callback.
	 */
    class ContentCallback implements BookGetter.ContentCallback {
		/**
		 * Id of the chapter this request was for; it is not necessarily the chapter on screen when
		 * the result arrives.
		 */
		private String chapterId;

        ContentCallback(String chapterId) {
        	this.chapterId = chapterId;
        }

        @Override
		public void onSuccess(String content, boolean isFromCache, boolean isLocalContent) {
	        if (!released) {
        	    // Frees the slot so the same chapter can be requested again later.
        	    contentTasks.remove(chapterId);

	            LogUtil.info(TAG, "get content success:" + chapterId);

	        	// Results for prefetched chapters are only logged; their content is not kept here.
	        	if (!chapterId.equals(getCurrentChapterId())) {
	                LogUtil.debug(TAG, "download :" + chapterId);
	            } else if (callback != null) {
	        		BookModels.ChapterContent c = new BookModels.ChapterContent();
	        		
	        		// chapterIndex is the current chapter, whose id matched just above, so its
	        		// metadata fills in url, sid and title.
	        		final ChapterMeta meta = getChapterMeta(chapterIndex);
	        		if (meta != null) {
	        			c.mUrl = meta.getUrl();
	        			c.mSid = String.valueOf(meta.sid);
	        			c.mTitle = meta.title;
	        		}
	        		
					c.mCid = chapterId;
	        		c.mContent = content;
	        		// 本地阅读模式下透传来的内容不是网络内容，其他通道透传来的内容都是网络内容
	        		c.mType = isLocalContent ? 0 :1;
					// Code 0 marks success to the view.
					callback.onContentLoaded(c, 0);
				}
	        }
		}

		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onError(int errorcode) {
	        if (!released) {
				// Remaps 0 to 6 so the view never receives null content paired with the success
				// code.
				if (errorcode == 0) {
					errorcode = 6;
				}

				contentTasks.remove(chapterId);

	            LogUtil.error(TAG, "Get content failed, error:" + errorcode + ". cid:" + chapterId);

	            // Failures of prefetched chapters are only logged.
	            if (chapterId.equals(getCurrentChapterId())) { // Hide progressing message, if progressing message existing
                    callback.onContentLoaded(null, errorcode);
                }
			}
		}
    }

    /**
     * Receives a loaded chapter list. A primary instance opens the chosen chapter and reports
     * errors to the view; a non-primary one only records the chosen index in chapterIndex.
     */
    class ChapterInfoCallback implements BookGetter.LoadCallback<BookData> {
    	private boolean isPrimary = true;
    	
    	public ChapterInfoCallback(boolean isPrimary) {
    		this.isPrimary = isPrimary;
    	}
    	
    	@Override
    	public void onError(int errorcode) {
    		LogUtil.info(TAG, "BookInfoCallback failed, err=" + errorcode);
    		// 后台加载章节列表失败暂不上报
    		if (!released && isPrimary)
    			callback.onContentLoaded(null, errorcode);
    	}
    	
        @Override
        public void onSuccess(BookData bookData, boolean isFromCache, int errorCode) {
             if (!released) {
            	 // Saved first, so getChapterCount and getChapterMeta below read the new list.
            	 BuildInfo.BookCache.saveBookInfo(bookData);

                // An empty list is treated as failure with whatever code arrived, which may be 0.
                if (bookData.isChapterListEmpty()) {
                	 onError(errorCode);
                	 
                     return;
                 }

                // Report error "Get newest chapter failed" if load from cache while force-refresh
                if (isPrimary && errorCode != 0) {
                    // A primary load that still yields a list, but with a nonzero code, shows a
                    // notice while continuing with that list.
                    showMessage(context.getString(R.string.err_load_newest));
                }

                // 首先是读取存储的阅读记录；如果没有，则用书本信息中的阅读记录
                int chapter = 0;
                // -1 means no stored position, so the default stays at chapter 0.
                if (readerRecord.getCidx() != -1) {
                	chapter = readerRecord.getCidx();
                }
                
                 // get reading chapter
                if (bookData.mChapterList.getReadingChn() != -1 && !isFromCache) {
                    // A server-side reading chapter wins only for fresh, non-cached data, and is
                    // reset to -1 so it applies once.
                    chapter = bookData.mChapterList.getReadingChn();
                    bookData.mChapterList.setReadChn(-1);
					LogUtil.debug(TAG, "change chapter idx:" + chapter);
                // roll back to latest chapter if loaded chapter number bigger than chapters count.
                } else if (chapter >= getChapterCount()) {
                    // Example: stored index 120 with 100 chapters becomes 99; the list is
                    // non-empty here, so the result is never negative.
                    chapter = getChapterCount() - 1;
                    LogUtil.debug(TAG, "chapter idx roll back");
                } else {
					LogUtil.debug(TAG, "chapter need not change");
				}

                 listTask = null;
                 
                 if (callback != null) {
                     callback.onBookInfoLoaded(bookData, isFromCache);
                 }

				 // For a primary load, loadChapter also returns false when that chapter's content
				 // is already being fetched, which likewise ends in onError(6).
				 if (isPrimary == false) {
					 chapterIndex = chapter;
				 } else if (loadChapter(chapter) == false) {
					 onError(6);
				 }
             }
        }
    }

    /**
     * Returns true only when a new task was started; a null chapter or an existing task for its id
     * returns false.
     */
    private boolean loadChapterContent(int chapterIdx, boolean loadOnlineContent, boolean showProgress) {
        BookModels.ChapterMeta chapter = getChapterMeta(chapterIdx);

        if (chapter != null && contentTasks.get(chapter.id) == null) { // only try load content while not already loading
            // Example: with 7 tasks in flight, the least recently accessed one is cancelled and
            // removed before the new one is added, so at most 7 run.
            if (contentTasks.size() >= 7) {
                Map.Entry<String, AsyncTask> task = contentTasks.entrySet().iterator().next();

                task.getValue().cancel(true);
                contentTasks.remove(task.getKey());
            }
                // try load new content
            contentTasks.put(chapter.id, BookGetter.getInstance().asyncLoadChapterContent(bookUrl, chapter.id, chapter.getUrl(), loadOnlineContent, showProgress, new ContentCallback(chapter.id)));
            return true;
        }

        return false;
    }

    public void setReadingMode(int mode)
    {
    	readerRecord.setPageIdx(mode);
    }
}
