/*
 * Loads book metadata, chapter lists and chapter text for a reader by combining a local
 * BookInfoCache with HTTP requests built from AppConfig URL templates. Synchronous helpers run on
 * the caller's thread. The async ones wrap the same steps in AsyncTask subclasses and report back
 * through LoadCallback or ContentCallback with numeric codes. CachedLoadTask sets the common path
 * for its subclasses: getCachedResult, an expiry check, download, parseResponse, processResult,
 * then notifyResult on the UI thread. The hooks are overridden to read from and write to the
 * cache. All tasks share the loadingUrls set, so a URL or key already being loaded makes a second
 * request end early, usually with code 100.
 */
package com.zalratec.control;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.zalratec.database.BookInfoCache;
import com.utils.TaskUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.BookMeta;
import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterContent;
import unnamed.BookModels.ChapterList;
import unnamed.BookModels.ChapterMeta;
import unnamed.BookModels.Expirable;
import unnamed.HttpClient;
import unnamed.HttpFetcher;
import unnamed.HttpFetcher.FetchResult;
import unnamed.LogUtil;
import unnamed.ReadRecord;
import unnamed.ServiceInitializer;
import unnamed.StringUtils;

/**
 * Only one instance is used, through getInstance. Each public method goes through database, so the
 * private constructor runs init before anything else can reach the object.
 */
public class BookGetter {
    private static BookGetter instance = null;
    /**
     * Created once in init and released by close. close neither nulls this field nor resets
     * initialized.
     */
    BookInfoCache database = null;
    /**
     * Starts false and is set only by init, so the constructor's check always runs init on a fresh
     * instance.
     */
    private boolean initialized = false;
    // Urls and keys of requests currently in flight, used to avoid duplicate loads
    private HashSet<String> loadingUrls = null;

    /**
     * Used only by asyncLoadChapterContent. onProgress receives the first Integer handed to
     * onProgressUpdate.
     */
    public interface ContentCallback {
        void onError(int errorCode);

        void onProgress(int progress);

        void onSuccess(String content, boolean fromCache, boolean isNewest);
    }

    /**
     * On a fresh instance isInitialized logs "not initiated" before init runs, because initialized
     * is still false at this point.
     */
    private BookGetter() {
        if (!isInitialized()) {
            init();
        }
    }

    /**
     * Lazily builds the instance, and with it the cache, on the first call.
     */
    public static BookGetter getInstance() {
        if (instance == null) {
            instance = new BookGetter();
        }
        return instance;
    }

    private void init() {
        LogUtil.debug("BookGetter", "load");
        if (!this.initialized) {
            this.database = new BookInfoCache();
            this.loadingUrls = new HashSet();
            this.initialized = true;
        }
    }

    public void close() {
        if (this.database != null) {
            this.database.release();
        }
    }

    private boolean isInitialized() {
        if (this.initialized) {
            return true;
        }
        LogUtil.error("BookGetter", "not initiated");
        return false;
    }

    /**
     * Returns whatever the cache holds for the id, or null when nothing is stored.
     */
    public BookMeta getBookMeta(String bookId) {
        return this.database.getBookInfo(bookId);
    }

    /**
     * saveBookMeta writes through putBookInfo and updateBookMeta through putPermanentBookInfo.
     * getBookInfo below picks between the two depending on whether the book is already on the
     * shelf.
     */
    public void saveBookMeta(String bookId, BookMeta book) {
        this.database.putBookInfo(bookId, book);
    }

    public void updateBookMeta(String bookId, BookMeta book) {
        this.database.putPermanentBookInfo(bookId, book);
    }

    /**
     * Asks the CHAPTERLISTURL template for the whole list, passing only the book id. The result is
     * not written to the cache here; getBookInfo stores it.
     */
    public BookData fetchChapterList(String bookId) {
        String chapterListUrl = AppConfig.getInstance().formatUrl("CHAPTERLISTURL", bookId, "", "", "", "", "", "", "", "", "");
        try {
            String responseData = HttpClient.getOrNull(chapterListUrl);
            LogUtil.error("BookGetter", "get from:" + chapterListUrl + ",data:" + responseData.length());
            // A blank body returns null. Any parse or network exception also returns null through
            // the catch below.
            if (StringUtils.isBlank(responseData)) {
                LogUtil.error("BookGetter", "get fail:" + chapterListUrl);
                return null;
            }
            // The whole JSON response is handed to BookData.loadJson, so meta and chapter list
            // come from one response.
            JSONObject res = new JSONObject(responseData);
            BookData bd = new BookData();
            bd.loadJson(res);
            return bd;
        } catch (Exception e) {
            LogUtil.logException("BookGetter", e);
            return null;
        }
    }

    /**
     * Builds a book from cache alone, without touching the network. Metadata is required; a
     * missing chapter list becomes an empty ChapterList, so callers can call isChapterListEmpty
     * without a null check.
     */
    public BookData getLocalBook(String bookId) {
        ChapterList chapterList = this.database.getChapterList(bookId);
        BookMeta bookMeta = this.database.getBookInfo(bookId);
        if (bookMeta == null) {
            return null;
        }
        BookData book = new BookData();
        book.mBookMeta = bookMeta;
        book.mChapterList = chapterList == null ? new ChapterList() : chapterList;
        // The create time is the smaller of the metadata's getUnsetCount value and the list's
        // create time. For example, 500 and 300 give 300, and 500 with no list gives 500.
        long createTime = bookMeta.getUnsetCount();
        if (chapterList != null) {
            long listTime = chapterList.getCreateTime();
            if (createTime > listTime) {
                createTime = listTime;
            }
        }
        book.setCreateTime(createTime);
        return book;
    }

    /**
     * Sends a WAP chapter list request seeded with cached state and the reading record, then
     * merges the reply into the cached book. It returns null only when no metadata is cached. On a
     * blank reply or an exception the cached book comes back unchanged, and its mChapterList may
     * be null here, unlike in getLocalBook.
     */
    public BookData fetchBookInfo(String bookId) {
        ChapterList chapterList = this.database.getChapterList(bookId);
        BookMeta bookMeta = this.database.getBookInfo(bookId);
        ReadRecord record = BookshelfController.getInstance().loadRecord(bookId);
        if (bookMeta == null) {
            return null;
        }
        BookData book = new BookData();
        book.mBookMeta = bookMeta;
        book.mChapterList = chapterList;
        String lastChapterUrlId = "";
        String lastChapterIndex = "";
        String siteBookId = "";
        if (book != null) {
            // The last chapter URL id and index of the cached list fill the lastChapter slots of
            // the URL; with no list they stay empty.
            if (!book.isChapterListEmpty()) {
                lastChapterUrlId = book.mChapterList.getLastChapterURLId();
                lastChapterIndex = book.mChapterList.getLastChapterIndex();
            }
            if (book.mBookMeta != null) {
                String site = "";
                book.mBookMeta.getSiteSite();
                // site is never assigned a value, so the site book id is taken whenever metadata
                // exists.
                if (StringUtils.isBlank(site)) {
                    siteBookId = book.mBookMeta.getSiteBookId();
                }
            }
        }
        String site2 = "";
        String id = "";
        String cidx = "";
        String cname = "";
        int readMode = -1;
        // The record's fields move between slots: the URL's id slot gets getCid, the slot after it
        // getCidx, and the next getCido. Keep this order if formatUrl arguments are rearranged.
        if (record != null) {
            site2 = String.valueOf(record.getCidx());
            id = String.valueOf(record.getCid());
            cidx = String.valueOf(record.getCido());
            // A failed encoding leaves cname empty instead of stopping the request.
            try {
                cname = URLEncoder.encode(record.getCname(), "UTF-8");
            } catch (Exception e) {
            }
            readMode = record.getReadMode();
        }
        // readMode stays -1 when there is no reading record. The Integer 1 fills the same slot
        // that asyncGetChapterList uses for its unread flag.
        String chapterListUrl = AppConfig.getInstance().formatUrl("WAP_CHAPTER_LIST_URL", bookId, id, site2, cidx, cname, "", lastChapterUrlId, lastChapterIndex, Integer.valueOf(1), "", siteBookId, Integer.valueOf(readMode));
        try {
            String responseData = HttpClient.getOrNull(chapterListUrl);
            LogUtil.error("BookGetter", "get from:" + chapterListUrl + ",data:" + responseData.length());
            if (StringUtils.isBlank(responseData)) {
                LogUtil.error("BookGetter", "get fail:" + chapterListUrl);
            } else {
                // The book is updated in place from the reply, then both metadata and chapter list
                // are written back, so a later getLocalBook sees the new data.
                book.loadJson(new JSONObject(responseData));
                this.database.putBookInfo(bookId, book.mBookMeta);
                this.database.putChapterList(bookId, book.mChapterList);
            }
            return book;
        } catch (Exception e2) {
            LogUtil.logException("BookGetter", e2);
            return book;
        }
    }

    /**
     * Fetches chapter list updates on top of the offline list. The offline list is put into the
     * new BookData before loadJson runs, so the reply is loaded into an object that already holds
     * it. It returns null on a blank reply or any exception, including a failed name encoding.
     */
    public BookData refreshChapterList(String bookId) {
        BookMeta bookMeta = this.database.getBookInfo(bookId);
        ChapterList chapterList = this.database.getOfflineChapterList(bookId);
        ReadRecord record = BookshelfController.getInstance().loadRecord(bookId);
        String lastChapterUrlId = "";
        String lastChapterIndex = "";
        // With no offline list, both last-chapter values are sent empty.
        if (chapterList != null) {
            lastChapterUrlId = chapterList.getLastChapterURLId();
            lastChapterIndex = chapterList.getLastChapterIndex();
            if (bookMeta != null) {
                bookMeta.getSiteSite();
            }
        }
        String cidx = "";
        String cid = "";
        String cidox = "";
        String cname = "";
        try {
            if (record != null) {
                cidx = String.valueOf(record.getCidx());
                cid = String.valueOf(record.getCid());
                cidox = String.valueOf(record.getCido());
                cname = URLEncoder.encode(record.getCname(), "UTF-8");
            }
            String responseData = HttpClient.getOrNull(AppConfig.getInstance().formatUrl("CHAPTERLISTURL", bookId, cid, cidx, cidox, cname, "", lastChapterUrlId, lastChapterIndex, "", ""));
            if (StringUtils.isBlank(responseData)) {
                return null;
            }
            BookData bd = new BookData();
            if (chapterList != null) {
                bd.mChapterList = chapterList;
            }
            bd.loadJson(new JSONObject(responseData));
            // saveChapterList writes only for permanent books with a non-empty list. The refreshed
            // data is returned either way.
            saveChapterList(bookId, bd.mChapterList);
            return bd;
        } catch (Exception e) {
            LogUtil.logException("BookGetter", e);
            return null;
        }
    }

    /**
     * Returns a book from the offline list and metadata when both exist, and makes no request in
     * that case. Otherwise, with fetchIfNotOnShelf false it returns null. With it true, it falls
     * back to the regular cache and then to the network, puts the book on the shelf and fills the
     * offline list.
     */
    public BookData getBookInfo(String bookId, boolean fetchIfNotOnShelf) {
        BookMeta bookMeta = this.database.getBookInfo(bookId);
        ChapterList chapterList = this.database.getOfflineChapterList(bookId);
        BookData book;
        // An empty offline list counts the same as a missing one, so a book with metadata but zero
        // offline chapters goes down the fallback path.
        if (chapterList == null || chapterList.size() == 0 || bookMeta == null) {
            if (!fetchIfNotOnShelf) {
                return null;
            }
            book = getLocalBook(bookId);
            if (book == null || book.isChapterListEmpty()) {
                // Reached when the regular cache has no metadata or no chapters. A network reply
                // with no chapters gives null, and nothing is stored.
                book = fetchChapterList(bookId);
                if (book == null || book.isChapterListEmpty()) {
                    return null;
                }
                // A book already on the shelf gets its metadata saved as permanent; otherwise
                // addBook puts it on the shelf.
                if (BookshelfController.getInstance().isOnShelf(bookId)) {
                    this.database.putPermanentBookInfo(bookId, book.mBookMeta);
                } else {
                    BookshelfController.getInstance().addBook(bookId);
                }
                // Fresh network lists go to both the regular and the offline store, so the next
                // call takes the fast path at the end.
                this.database.putChapterList(bookId, book.mChapterList);
                this.database.putOfflineChapterList(bookId, book.mChapterList);
                return book;
            }
            // A book served from the regular cache is shelved if needed, and its list is copied to
            // the offline store.
            if (!BookshelfController.getInstance().isOnShelf(bookId)) {
                BookshelfController.getInstance().addBook(bookId);
            }
            this.database.putOfflineChapterList(bookId, book.mChapterList);
            return book;
        }
        book = new BookData();
        book.mBookMeta = bookMeta;
        book.mChapterList = chapterList;
        return book;
    }

    /**
     * Starts an async book load from cached metadata and the reading record. A blank id returns
     * null and never calls the callback.
     */
    public AsyncTask asyncGetBookInfoById(String bookId, LoadCallback<BookData> callback) {
        if (StringUtils.isBlank(bookId)) {
            return null;
        }
        String cname = "";
        String site = "";
        BookMeta bookMeta = getBookMeta(bookId);
        if (bookMeta != null) {
            site = bookMeta.getSiteSite();
            // The variable named cname holds the site book id; it is passed in the siteBookId slot
            // of asyncGetBookInfo.
            cname = bookMeta.getSiteBookId();
        }
        ReadRecord record = BookshelfController.getInstance().loadRecord(bookId);
        if (record != null) {
            // With a record, its chapter fields and site go into the request; without one they are
            // all empty. Either way includeVipInfo is true and readMode is 0.
            return asyncGetBookInfo(bookId, "", "", String.valueOf(record.getCid()), String.valueOf(record.getCidx()), String.valueOf(record.getCido()), record.getCname(), record.getSite(), site, cname, callback, true, 0);
        }
        return asyncGetBookInfo(bookId, "", "", "", "", "", "", "", site, cname, callback, true, 0);
    }

    /**
     * Refreshes a book from its reading record. A null record returns null and never calls the
     * callback. A non-blank siteBookId argument wins over the one stored in the metadata.
     */
    public AsyncTask asyncRefreshBook(ReadRecord record, BookData book, String siteBookId, LoadCallback<BookData> callback) {
        if (record == null) {
            return null;
        }
        String lastChapterUrlId = "";
        String lastChapterIndex = "";
        String siteId = "";
        if (book != null) {
            if (!book.isChapterListEmpty()) {
                lastChapterUrlId = book.mChapterList.getLastChapterURLId();
                lastChapterIndex = book.mChapterList.getLastChapterIndex();
            }
            if (book.mBookMeta != null) {
                siteId = book.mBookMeta.getSiteSite();
                if (StringUtils.isBlank(siteBookId)) {
                    siteBookId = book.mBookMeta.getSiteBookId();
                }
            }
        }
        // includeVipInfo is false here, so asyncGetBookInfo gives the cache check an expiry of 5
        // instead of 0, and the record's own read mode is sent.
        return asyncGetBookInfo(record.getId(), lastChapterUrlId, lastChapterIndex, String.valueOf(record.getCid()), String.valueOf(record.getCidx()), String.valueOf(record.getCido()), record.getCname(), record.getSite(), siteId, siteBookId, callback, false, record.getReadMode());
    }

    /**
     * Passes an empty siteBookId, so the metadata's site book id is used when it exists.
     */
    public AsyncTask asyncRefreshBookDefault(ReadRecord record, BookData book, LoadCallback<BookData> callback) {
        return asyncRefreshBook(record, book, "", callback);
    }

    /**
     * Builds a WAP chapter list URL and runs it through a CachedLoadTask whose cache is
     * getLocalBook. The expiry handed to the task is 0 when includeVipInfo is true and 5
     * otherwise; the cached book's isExpired with that value decides whether the network is used.
     */
    public AsyncTask asyncGetBookInfo(String bookId, String lastChapterUrlId, String lastChapterIndex, String cid, String cidx, String cidox, String cname, String cataSite, String siteId, String siteBookId, LoadCallback<BookData> callback, boolean includeVipInfo, int readMode) {
        LogUtil.info("BookGetter", String.format("asyncGetBookInfo(bid=%s, local=%b, read_mode=%b)", new Object[]{bookId, Boolean.valueOf(includeVipInfo), Integer.valueOf(readMode)}));
        try {
            // cname is URL-encoded here, so a failed encoding ends in the catch below before any
            // task starts.
            CachedLoadTask<BookData> task = new CachedLoadTask<BookData>(callback, AppConfig.getInstance().formatUrl("WAP_CHAPTER_LIST_URL", bookId, cid, cidx, cidox, URLEncoder.encode(cname, "UTF-8"), "", lastChapterUrlId, lastChapterIndex, Integer.valueOf(1), "", siteBookId, Integer.valueOf(readMode)), BookData.class.getName(), includeVipInfo ? 0 : 5) {
                @Override
                protected BookData processResult(BookData newResult) {
                    // An empty chapter list from the server falls back to the local book, and the
                    // cache is left as it was.
                    if (newResult.isChapterListEmpty()) {
                        return BookGetter.getInstance().getLocalBook(bookId);
                    }
                    // A non-empty reply replaces both the cached metadata and the cached chapter
                    // list.
                    BookGetter.this.database.putBookInfo(bookId, newResult.mBookMeta);
                    BookGetter.this.database.putChapterList(bookId, newResult.mChapterList);
                    return newResult;
                }

                @Override
                protected BookData getCachedResult() {
                    return BookGetter.getInstance().getLocalBook(bookId);
                }
            };
            TaskUtils.execute(task);
            return task;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure is reported synchronously, as error 5, on the calling thread.
            callback.onError(5);
            return null;
        }
    }

    /**
     * Reads the book from cache on a background thread, without the network or loadingUrls. Both
     * the offline list and the metadata must exist; otherwise the callback gets error 5. A found
     * book is delivered with fromCache true and code 0, and cancelling gives error 7.
     */
    public AsyncTask asyncGetLocalBook(final String bookId, final LoadCallback<BookData> callback) {
        if (StringUtils.isBlank(bookId)) {
            return null;
        }
        AsyncTask task = new AsyncTask() {
            protected BookData loadLocal(Object... params) {
                BookData bookData;
                ChapterList chapterList = BookGetter.this.database.getOfflineChapterList(bookId);
                BookMeta bookMeta = BookGetter.this.database.getBookInfo(bookId);
                if (chapterList == null || bookMeta == null) {
                    bookData = null;
                } else {
                    bookData = new BookData();
                    bookData.mBookMeta = bookMeta;
                    bookData.mChapterList = chapterList;
                }
                return bookData;
            }

            protected void onCancelled() {
                callback.onError(7);
            }

            protected Object doInBackground(Object[] params) {
                return loadLocal(params);
            }

            protected void deliverResult(BookData bookData) {
                if (bookData != null) {
                    callback.onSuccess(bookData, true, 0);
                } else {
                    callback.onError(5);
                }
            }

            protected void onPostExecute(Object result) {
                deliverResult((BookData) result);
            }
        };
        TaskUtils.execute(task);
        return task;
    }

    /**
     * Requests the regular chapter list for the record's book with an expiry of 5. getCachedResult
     * returns the caller's book, so when that book is not expired it is delivered as is. When it
     * is non-null but expired, parseResponse loads the reply into that same object. A null record
     * returns null and never calls the callback.
     */
    public AsyncTask asyncFetchChapterList(ReadRecord record, BookData book, LoadCallback<BookData> callback) {
        if (record == null) {
            return null;
        }
        String lastChapterUrlId = "";
        String lastChapterIndex = "";
        if (book != null) {
            if (!book.isChapterListEmpty()) {
                lastChapterUrlId = book.mChapterList.getLastChapterURLId();
                lastChapterIndex = book.mChapterList.getLastChapterIndex();
            }
            if (book.mBookMeta != null) {
                book.mBookMeta.getSiteSite();
            }
        }
        try {
            // Unlike the other URL builders, this one passes the record's cid, cidx and cido as
            // Integer objects, not strings.
            String url = AppConfig.getInstance().formatUrl("CHAPTERLISTURL", record.getId(), Integer.valueOf(record.getCid()), Integer.valueOf(record.getCidx()), Integer.valueOf(record.getCido()), URLEncoder.encode(record.getCname(), "UTF-8"), "", lastChapterUrlId, lastChapterIndex, "", "");
            AsyncTask task = new CachedLoadTask<BookData>(callback, url, BookData.class.getName(), 5) {
                @Override
                protected BookData getCachedResult() {
                    return book;
                }

                @Override
                protected BookData processResult(BookData newResult) {
                    String bookId = record.getId();
                    // Metadata is stored before the emptiness check, so it is updated even when
                    // the reply has no chapters.
                    BookGetter.this.database.putBookInfo(bookId, newResult.mBookMeta);
                    if (newResult.isChapterListEmpty()) {
                        return BookGetter.this.getLocalBook(bookId);
                    }
                    // The flag is read before saveChapterList and set again afterwards, so a true
                    // value is still set on the list the callback receives.
                    boolean isOnlyNewest = newResult.mChapterList.isOnlyNewest();
                    BookGetter.this.saveChapterList(bookId, newResult.mChapterList);
                    if (isOnlyNewest) {
                        newResult.mChapterList.setOnlyNewest(true);
                    }
                    return newResult;
                }
            };
            TaskUtils.execute(task);
            return task;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onError(5);
            return null;
        }
    }

    /**
     * Both this method and saveChapterList accept only permanent books with a non-empty list, and
     * return false without writing otherwise. This one writes the regular chapter list and
     * saveChapterList the offline one.
     */
    public boolean updateChapterList(String bookId, ChapterList cl) {
        if (!this.database.isPermanent(bookId) || cl == null || cl.size() == 0) {
            return false;
        }
        this.database.putChapterList(bookId, cl);
        return true;
    }

    public boolean saveChapterList(String bookId, ChapterList chapterList) {
        if (!this.database.isPermanent(bookId) || chapterList == null || chapterList.size() == 0) {
            return false;
        }
        this.database.putOfflineChapterList(bookId, chapterList);
        return true;
    }

    /**
     * Loads one chapter's content through ChapterContentTask. The chapter must be non-null because
     * its id is read first. The chapter is handed to the task only when
     * ServiceInitializer.canLoadDirectly allows it, so otherwise the download goes over HTTP. This
     * subclass reads the cache and writes new content to it; processResult is called from inside
     * downloadChapterContent.
     */
    public AsyncTask asyncGetChapterContent(String bookId, ChapterMeta chapter, int chapterIndex, LoadCallback<ChapterContent> callback) {
        final String chapterId = chapter.id;
        AsyncTask chapterContentTask = new ChapterContentTask(callback, ServiceInitializer.canLoadDirectly(chapter).booleanValue() ? chapter : null, AppConfig.getInstance().formatUrl("CHAPTERCONTENTURL", new Object[]{bookId, chapter.id}), 31536000) {
            @Override
            protected ChapterContent getCachedResult() {
                return BookGetter.this.database.getChapterContent(bookId, chapterId);
            }

            @Override
            protected ChapterContent processResult(ChapterContent content) {
                BookGetter.this.database.addChapterContent(chapterId, bookId, content);
                return content;
            }
        };
        TaskUtils.execute(chapterContentTask);
        return chapterContentTask;
    }

    public boolean isChapterCached(String bookId, String chapterId) {
        return this.database.hasChapterContent(bookId, chapterId);
    }

    public boolean removeChapterCache(String bookId, String chapterId) {
        return this.database.hasWapPage(bookId, chapterId);
    }

    /**
     * Checks the offline list store, the one getBookInfo and asyncGetLocalBook read.
     */
    public boolean isChapterListCached(String bookId) {
        return this.database.hasOfflineList(bookId);
    }

    public void saveChapterContent(String chapterId, String bookId, ChapterContent content) {
        this.database.storeChapterContent(chapterId, bookId, content);
    }

    /**
     * Stores raw text in the WAP page store that asyncLoadChapterContent reads. Both save methods
     * take chapterId before bookId, the reverse of the readers.
     */
    public void saveChapterText(String chapterId, String bookId, String content) {
        this.database.storeWapPage(chapterId, bookId, content);
    }

    /**
     * Removes the download job and demotes the cached book on a background thread. clearBook does
     * only the demotion, on the caller's thread.
     */
    public void deleteBook(final String bookId) {
        TaskUtils.runInBackground(new Runnable() {
            public void run() {
                DownloadController.getInstance().deleteJob(bookId);
                BookGetter.this.database.demoteBookInfo(bookId);
            }
        });
    }

    public void clearBook(String bookId) {
        this.database.demoteBookInfo(bookId);
    }

    /**
     * The record from loadRecord is dereferenced without a check, so the book must have a reading
     * record. Its local mode and cache status are reset after the offline copy is removed.
     */
    public void removeBookFromShelf(String bookId) {
        this.database.removeOfflineBook(bookId);
        ReadRecord record = BookshelfController.getInstance().loadRecord(bookId);
        record.setLocalMode(false);
        record.setCacheStatus(0);
    }

    public int getDownloadedCount(String bookId, String firstChapterId) {
        // The size counts the whole book; a chapter not kept gives -1, which hides its tag.
        return this.database.hasChapterContent(bookId, firstChapterId) ? this.database.chapterContentSize(bookId, firstChapterId) : -1;
    }

    /**
     * Same pattern as getDownloadedCount, but for the WAP page store. It gives -1 when the first
     * chapter's page is absent.
     */
    public int getUnreadCount(String bookId, String firstChapterId) {
        return this.database.hasWapPage(bookId, firstChapterId) ? this.database.wapPageSize(bookId, firstChapterId) : -1;
    }

    /**
     * Returns chapter text from cache when possible, otherwise fetches the URL and stores the text
     * as a WAP page. skipCache bypasses both caches. alwaysLoadOnline bypasses only the structured
     * chapter content, so a stored WAP page can still answer. An empty result reaches onError with
     * the last errorCode.
     */
    public AsyncTask asyncLoadChapterContent(final String bookId, final String chapterId, final String url, final boolean alwaysLoadOnline, final boolean skipCache, final ContentCallback callback) {
        AsyncTask task = new AsyncTask() {
            int errorCode = 0;
            boolean fromCache = false;
            // isNewest becomes false only when the text comes from the structured chapter content
            // cache.
            boolean isNewest = true;

            protected String loadInBackground(Object[] params) {
                String content = "";
                if (!skipCache) {
                    if (!alwaysLoadOnline) {
                        ChapterContent chapter = BookGetter.this.database.getChapterContent(bookId, chapterId);
                        if (chapter != null && !TextUtils.isEmpty(chapter.mContent)) {
                            this.fromCache = true;
                            this.isNewest = false;
                            return chapter.mContent;
                        }
                    }
                    content = BookGetter.this.database.getWapPage(bookId, chapterId);
                    if (!TextUtils.isEmpty(content)) {
                        this.fromCache = true;
                        return content;
                    }
                }
                // If the same URL is already loading, the method returns the still-empty content,
                // so deliverResult reports error 100. This return comes before the try, so the
                // finally below does not remove the entry of the load that is already running.
                synchronized (BookGetter.this.loadingUrls) {
                    if (BookGetter.this.loadingUrls.contains(url)) {
                        this.errorCode = 100;
                        this.fromCache = true;
                        return content;
                    }
                }
                try {
                    synchronized (BookGetter.this.loadingUrls) {
                        BookGetter.this.loadingUrls.add(url);
                    }
                    FetchResult result = HttpFetcher.fetch(url);
                    String fetched = result.content;
                    this.errorCode = result.errorCode;
                    // Only non-empty downloads are stored. An empty one keeps the fetcher's error
                    // code and is reported through onError.
                    if (!TextUtils.isEmpty(fetched)) {
                        BookGetter.this.database.addWapPage(chapterId, bookId, fetched);
                        return fetched;
                    }
                    this.fromCache = true;
                    return fetched;
                } catch (Exception e) {
                    // Any exception during the fetch is reported as error 2, and the finally still
                    // frees the URL.
                    this.errorCode = 2;
                    this.fromCache = true;
                    return "";
                } finally {
                    synchronized (BookGetter.this.loadingUrls) {
                        BookGetter.this.loadingUrls.remove(url);
                    }
                }
            }

            protected void deliverResult(String content) {
                if (TextUtils.isEmpty(content)) {
                    callback.onError(this.errorCode);
                } else {
                    callback.onSuccess(content, this.fromCache, this.isNewest);
                }
            }

            protected void onProgressUpdate(Object[] values) {
                // The values are cast to Integer[]; only the first element is forwarded.
                Integer[] pValues = (Integer[]) values;
                if (pValues != null && pValues.length > 0) {
                    callback.onProgress(pValues[0].intValue());
                }
            }

            // Cancelling reports error 7. The URL entry is freed by the finally in the background
            // method, not here.
            protected void onCancelled() {
                callback.onError(7);
            }

            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }
        };
        TaskUtils.execute(task);
        return task;
    }

    /**
     * Turns a reply's errno into a code. A null root gives 2 and errno 0 gives 0. Values 14 to 18
     * give 2, and any other value, including a missing errno read as -1, gives 3. For example,
     * errno 16 gives 2 and errno 20 gives 3.
     */
    private int parseErrorCode(JSONObject root) {
        if (root == null) {
            return 2;
        }
        int errNo = root.optInt("errno", -1);
        if (errNo == 0) {
            return 0;
        }
        if (errNo >= 14 && errNo <= 18) {
            return 2;
        }
        return 3;
    }

    /**
     * Concatenates the string forms with no separator, and null elements appear as "null". For
     * example, ("ChapterList", "123", "ab") gives "ChapterList123ab". With zero arguments it
     * returns null.
     */
    private String buildKey(Object... objects) {
        if (objects.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object object : objects) {
            sb.append(object);
        }
        return sb.toString();
    }

    /**
     * Loads a chapter list for a given scheme. The cached list answers directly when its sid
     * equals the scheme and skipCache is false. Otherwise the list is downloaded through
     * buildChapterListUrl and merged by applyChapterListResponse, and the key built from
     * "ChapterList", bookId and scheme guards against a duplicate load. The key is removed in
     * deliverResult or onCancelled on the UI thread, so it stays in the set until the result is
     * delivered.
     */
    public AsyncTask asyncGetChapterList(final String bookId, final String scheme, final boolean skipCache, final boolean isShuffleMode, final boolean isUnread, final LoadCallback<BookData> callback) {
        final String key = buildKey(new Object[]{"ChapterList", bookId, scheme});
        LogUtil.debug("BookGetter", "asyncGetChapterLis bid:" + key);
        AsyncTask task = new AsyncTask() {
            private int resultCode;
            private boolean fromCache = false;

            // A cached chapter list is used only when metadata exists and the list is non-empty;
            // otherwise bookData keeps whatever list BookData starts with.
            protected BookData loadInBackground(Object[] params) {
                BookData bookData = new BookData();
                bookData.mBookMeta = BookGetter.this.database.getBookInfo(bookId);
                if (bookData.mBookMeta != null) {
                    ChapterList chapterList = BookGetter.this.database.getChapterList(bookId);
                    if (chapterList != null && chapterList.size() > 0) {
                        bookData.mChapterList = chapterList;
                    }
                }
                if (scheme != null && !bookData.isChapterListEmpty()) {
                    String sid = bookData.mChapterList.getSid();
                    if (sid != null && sid.equals(scheme) && !skipCache) {
                        // On a cache hit resultCode is still its default 0, so the callback gets
                        // onSuccess with fromCache true and code 0.
                        this.fromCache = true;
                        LogUtil.info("BookGetter", "hit cache");
                        return bookData;
                    }
                }
                // In shuffle mode, a cached list made for another scheme is dropped.
                // buildChapterListUrl then treats the book as having no list and sends the
                // requested scheme without last-chapter values.
                if (isShuffleMode && !TextUtils.isEmpty(scheme) && !bookData.isChapterListEmpty()) {
                    String sid = bookData.mChapterList.getSid();
                    if (sid != null && !sid.equals(scheme)) {
                        bookData.mChapterList = new ChapterList();
                    }
                }
                // The check and the add happen under one lock. A duplicate returns null, which
                // deliverResult reports as error 100.
                synchronized (BookGetter.this.loadingUrls) {
                    if (BookGetter.this.loadingUrls.contains(key)) {
                        LogUtil.debug("BookGetter", "already call:" + key);
                        this.resultCode = 100;
                        return null;
                    }
                    BookGetter.this.loadingUrls.add(key);
                }
                // The record is dereferenced, so the book must have a reading record.
                ReadRecord record = BookshelfController.getInstance().loadRecord(bookId);
                String response = BookGetter.this.buildChapterListUrl(bookId, scheme, record.getCidx(), record.getCido(), record.getCname(), bookData, isShuffleMode, isUnread);
                // An empty download still succeeds from the caller's side: the cached bookData is
                // delivered with fromCache true and code 1.
                if (TextUtils.isEmpty(response)) {
                    this.resultCode = 1;
                    this.fromCache = true;
                    return bookData;
                }
                BookData loaded = BookGetter.this.applyChapterListResponse(bookId, response, bookData);
                if (loaded == null) {
                    this.resultCode = 2;
                    this.fromCache = true;
                    return bookData;
                }
                // A reply that leaves the list empty removes the book from the cache. The empty
                // book is still delivered through onSuccess, with code 303.
                if (loaded.isChapterListEmpty()) {
                    BookGetter.this.database.removeBook(bookId);
                    this.resultCode = 303;
                }
                return loaded;
            }

            protected void deliverResult(BookData bookData) {
                synchronized (BookGetter.this.loadingUrls) {
                    BookGetter.this.loadingUrls.remove(key);
                }
                if (bookData == null) {
                    callback.onError(this.resultCode);
                    return;
                }
                try {
                    // If the callback itself throws, the same callback then gets onError(5), so it
                    // may see both calls.
                    callback.onSuccess(bookData, this.fromCache, this.resultCode);
                } catch (Exception e) {
                    this.resultCode = 5;
                    LogUtil.error("BookGetter", e.toString());
                    callback.onError(this.resultCode);
                }
            }

            protected void onCancelled() {
                synchronized (BookGetter.this.loadingUrls) {
                    BookGetter.this.loadingUrls.remove(key);
                }
                this.resultCode = 7;
                callback.onError(this.resultCode);
            }

            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            protected void onPostExecute(Object result) {
                deliverResult((BookData) result);
            }
        };
        TaskUtils.execute(task);
        return task;
    }

    /**
     * Applies a downloaded chapter list to book in place. Nothing is changed unless parseErrorCode
     * gives 0. When loadJsonWithNewData reports new data, a valid reading record has its cache
     * flags reset. Metadata and list are then stored whether or not there was new data. Parse
     * failures are only logged, and the same book object is returned in every case.
     */
    private BookData applyChapterListResponse(String bookId, String response, BookData book) {
        if (response != null) {
            try {
                JSONObject root = new JSONObject(response);
                if (parseErrorCode(root) == 0) {
                    if (book.loadJsonWithNewData(root)) {
                        ReadRecord record = BookshelfController.getInstance().loadRecord(bookId);
                        if (BookshelfController.getInstance().isValidRecord(record)) {
                            record.resetCacheAll();
                        }
                    }
                    this.database.putBookInfo(bookId, book.mBookMeta);
                    this.database.putChapterList(bookId, book.mChapterList);
                }
            } catch (Exception e) {
                LogUtil.logException("BookGetter", e);
            }
        }
        return book;
    }

    // Builds the chapter list url and returns the downloaded response
    private String buildChapterListUrl(String bookId, String scheme, int cidx, int cido, String cname, BookData book, boolean isShuffleMode, boolean isUnread) {
        // The scheme comes from the caller in shuffle mode or when there is no list, and otherwise
        // from the list's own sid. For example, with shuffle off, a list sid "s1" and a requested
        // "s2", "s1" is sent. The chapter at cidx supplies the id, encoded title and cido; without
        // a list, the record's cname and cido are used.
        String id = "";
        String cname_utf8 = "";
        String lastChapterUrlId = "";
        String lastChapterIndex = "";
        String cnameTempString = String.valueOf(cido);
        String schemeTmp = "";
        if (isShuffleMode || book.isChapterListEmpty()) {
            if (!TextUtils.isEmpty(scheme)) {
                schemeTmp = scheme;
            }
        } else {
            schemeTmp = book.mChapterList.getSid();
        }
        if (!book.isChapterListEmpty()) {
            ChapterMeta chapter = book.mChapterList.getChapter(cidx);
            if (chapter != null && !TextUtils.isEmpty(chapter.title)) {
                try {
                    cname_utf8 = URLEncoder.encode(chapter.title, "UTF-8");
                } catch (Exception e) {
                }
            }
            book.mChapterList.getSite();
            lastChapterUrlId = book.mChapterList.getLastChapterURLId();
            lastChapterIndex = book.mChapterList.getLastChapterIndex();
            if (chapter != null) {
                id = chapter.id;
                cnameTempString = chapter.cido;
            }
        } else if (!TextUtils.isEmpty(cname)) {
            try {
                cname_utf8 = URLEncoder.encode(cname, "UTF-8");
            } catch (Exception e2) {
            }
        }
        // read_mode drops to 0 only for a global book that has chapters but no usable scheme,
        // either empty or the literal text "null"; every other case sends 1.
        int read_mode = 1;
        if (book.mBookMeta != null && book.mBookMeta.isGlobal() && !book.isChapterListEmpty() && (TextUtils.isEmpty(schemeTmp) || "null".equals(schemeTmp))) {
            read_mode = 0;
        }
        // isUnread fills the slot where the other WAP requests pass a fixed 1.
        return HttpClient.getOrNull(AppConfig.getInstance().formatUrl("WAP_CHAPTER_LIST_URL", bookId, id, String.valueOf(cidx), cnameTempString, cname_utf8, "", lastChapterUrlId, lastChapterIndex, Integer.valueOf(isUnread ? 1 : 0), "", schemeTmp, Integer.valueOf(read_mode)));
    }

    /**
     * Replaces the generic loader with one that checks content quality. It can load a chapter
     * directly through ServiceInitializer when given a chapter, and it stores results through
     * processResult inside the download.
     */
    class ChapterContentTask extends CachedLoadTask<ChapterContent> {
        private ChapterMeta chapter = null;

        public ChapterContentTask(LoadCallback<ChapterContent> callback, ChapterMeta meta, String url, int expireSeconds) {
            super(callback, url, ChapterContent.class.getName(), expireSeconds);
            this.chapter = meta;
        }

        /**
         * Content is loaded again when it is missing, expired by the fixed 31536000 check (not
         * expireSeconds), blank, or 5 characters or shorter. For example, cached "abc" is fetched
         * again.
         */
        @Override
        protected ChapterContent loadInBackground(Object[] params) {
            ChapterContent content = getCachedResult();
            String realUrl = this.url;
            if (content == null || content.isExpired(31536000) || StringUtils.isBlank(content.mContent) || content.mContent.length() <= 5) {
                int mInLoad;
                // When another load owns the URL, the cached content, possibly null, is returned
                // without setting error 100. A null result then reaches onError with errorCode 0.
                synchronized (BookGetter.this.loadingUrls) {
                    if (BookGetter.this.loadingUrls.contains(this.url)) {
                        LogUtil.debug("BookGetter", "already call:" + this.url);
                        mInLoad = 1;
                    } else {
                        BookGetter.this.loadingUrls.add(this.url);
                        mInLoad = 0;
                    }
                }
                if (mInLoad == 0) {
                    ChapterContent response;
                    // A failed download falls back to the older cached content, and fromCache
                    // stays true in that case.
                    ChapterContent newContent = downloadChapterContent(realUrl);
                    if (newContent != null) {
                        this.fromCache = false;
                        response = newContent;
                    } else {
                        response = content;
                    }
                    // downloadChapterContent catches its own exceptions, so this removal is
                    // reached after each download attempt.
                    synchronized (BookGetter.this.loadingUrls) {
                        BookGetter.this.loadingUrls.remove(this.url);
                        content = response;
                    }
                }
            } else {
                LogUtil.info("BookGetter", "Hit chapter content cache, url=" + realUrl);
            }
            return content;
        }

        @Override
        protected ChapterContent getCachedResult() {
            return null;
        }

        @Override
        protected ChapterContent processResult(ChapterContent newResult) {
            return newResult;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        /**
         * Loads the text directly when a chapter was given and canLoadDirectly still allows it,
         * and over HTTP otherwise. A null body gives error 1. A missing or nonzero errno, or a
         * missing data object, gives 2. Each outcome is also sent to Analytics.
         */
        private ChapterContent downloadChapterContent(String url) {
            LogUtil.info("BookGetter", "Downloading chapter content, url=" + url);
            ChapterContent result = null;
            try {
                String content;
                if (this.chapter == null || !ServiceInitializer.canLoadDirectly(this.chapter).booleanValue()) {
                    content = HttpClient.getOrNull(url);
                } else {
                    content = ServiceInitializer.loadDirectly(this.chapter);
                }
                if (content == null) {
                    LogUtil.error("BookGetter", "get fail:" + url);
                    Analytics.onEvent(ReaderApplication.getAppContext(), "huancun001", "data==null", 1);
                    this.errorCode = 1;
                    return null;
                }
                result = new ChapterContent();
                JSONObject jdata = new JSONObject(content);
                JSONObject data = jdata.optJSONObject("data");
                if (jdata.optInt("errno", 1) != 0 || data == null) {
                    this.errorCode = 2;
                    Analytics.onEvent(ReaderApplication.getAppContext(), "huancun001", "err", 1);
                    return null;
                }
                // Here err_code is read inside data, not at the root as in parseResponse. Values
                // 14 to 18 map to 2 and other nonzero values to 3.
                int err_code = data.optInt("err_code");
                if (err_code != 0) {
                    if (err_code <= 18 && err_code >= 14) {
                        this.errorCode = 2;
                        Analytics.onEvent(ReaderApplication.getAppContext(), "huancun001", "err", 1);
                    } else {
                        this.errorCode = 3;
                        Analytics.onEvent(ReaderApplication.getAppContext(), "huancun001", "fatal", 1);
                    }
                    result = null;
                } else {
                    // Only the first element of the chapter array is used. A missing array throws
                    // and ends as error 2 in the catch.
                    result.loadJson(data.getJSONArray("chapter").getJSONObject(0));
                    // Because loadInBackground is overridden, this is the one place processResult
                    // runs for content tasks, so cache writes happen here.
                    processResult(result);
                    Analytics.onEvent(ReaderApplication.getAppContext(), "huancun002");
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getSimpleName(), e.toString());
                this.errorCode = 2;
                Analytics.onEvent(ReaderApplication.getAppContext(), "huancun001", e.getMessage(), 1);
                result = null;
            }
            return result;
        }
    }

    /**
     * On success, code carries the task's error or result code, which is 0 on a clean load.
     */
    public interface LoadCallback<T> {
        void onError(int errorCode);

        void onSuccess(T result, boolean fromCache, int code);
    }

    /**
     * Runs getCachedResult, uses it when it is not expired, and otherwise downloads the URL once,
     * guarded by loadingUrls. The reply goes through parseResponse and then processResult, and
     * notifyResult delivers it on the UI thread. T must offer isExpired and loadJson, and the
     * class named by className needs a public no-argument constructor.
     */
    class CachedLoadTask<T extends Expirable> extends AsyncTask {
        protected LoadCallback<T> callback = null;
        protected String className = null;
        protected int errorCode = 0;
        protected int expireSeconds = 0;
        /**
         * Starts true and turns false only once a network reply has arrived.
         */
        protected boolean fromCache = true;
        protected String url = null;

        public CachedLoadTask(LoadCallback<T> callback, String url, String className, int expireSeconds) {
            this.callback = callback;
            this.className = className;
            this.expireSeconds = expireSeconds;
            this.url = url;
        }

        /**
         * The default returns null. A subclass that reaches the network must override it, or a
         * good reply ends in onError with errorCode 0.
         */
        protected T processResult(T result) {
            return null;
        }

        protected T getCachedResult() {
            return null;
        }

        /**
         * A cached result that exists and passes isExpired(expireSeconds) is returned with no
         * request. A duplicate URL gives error 100, a blank reply 1, and any exception 1. Parse
         * failures keep the code set by parseResponse.
         */
        protected T loadInBackground(Object[] params) {
            T newResult;
            LogUtil.info("BookGetter", "doInBackground, url=" + this.url);
            T result = getCachedResult();
            try {
                if (result == null || result.isExpired(this.expireSeconds)) {
                    synchronized (BookGetter.this.loadingUrls) {
                        if (BookGetter.this.loadingUrls.contains(this.url)) {
                            LogUtil.debug("BookGetter", "already call:" + this.url);
                            this.errorCode = 100;
                            return null;
                        }
                        BookGetter.this.loadingUrls.add(this.url);
                    }
                    String content = HttpClient.getOrNull(this.url);
                    LogUtil.error("BookGetter", "get from:" + this.url + ",data_size:" + (content != null ? content.length() : 0));
                    if (StringUtils.isBlank(content)) {
                        LogUtil.error("BookGetter", "get fail:" + this.url);
                        this.errorCode = 1;
                        return null;
                    }
                    this.fromCache = false;
                    newResult = parseResponse(result, content);
                    LogUtil.verbose("BookGetter", "load data:" + this.url);
                    if (newResult != null) {
                        newResult = processResult(newResult);
                        LogUtil.verbose("BookGetter", "set cache:" + this.url);
                        return newResult;
                    }
                    return null;
                }
                LogUtil.debug("BookGetter", "hit cache:" + this.url);
                return result;
            } catch (Exception e) {
                this.errorCode = 1;
                LogUtil.logException("BookGetter", e);
                return null;
            } finally {
                synchronized (BookGetter.this.loadingUrls) {
                    BookGetter.this.loadingUrls.remove(this.url);
                }
            }
        }

        /**
         * Reuses the cached object when there is one, so it is changed in place; otherwise it
         * creates one by reflection from className. Reflection errors are thrown to
         * loadInBackground. A missing errno counts as failure, and errno 100 gives 8. A root
         * err_code of 14 to 18 gives 2, other nonzero values 3, and bad JSON 4. For example,
         * {"errno":0,"data":{},"err_code":16} returns null with errorCode 2.
         */
        protected T parseResponse(T oldResult, String response) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            T newResult;
            if (oldResult == null) {
                newResult = (T) Class.forName(this.className).newInstance();
            } else {
                newResult = oldResult;
            }
            try {
                JSONObject root = new JSONObject(response);
                if (root.optInt("errno", 1) != 0 || root.optJSONObject("data") == null) {
                    if (root.optInt("errno") == 100) {
                        this.errorCode = 8;
                    } else {
                        this.errorCode = 2;
                    }
                    return null;
                }
                int err_code = root.optInt("err_code", 0);
                if (err_code != 0) {
                    if (err_code < 14 || err_code > 18) {
                        this.errorCode = 3;
                    } else {
                        this.errorCode = 2;
                    }
                    return null;
                }
                newResult.loadJson(root);
                return newResult;
            } catch (Exception e) {
                this.errorCode = 4;
                return null;
            }
        }

        /**
         * Does nothing after cancellation, since onCancelled has already reported error 7. A
         * callback that throws is followed by onError(5).
         */
        protected void notifyResult(T result) {
            if (!isCancelled()) {
                if (result == null) {
                    this.callback.onError(this.errorCode);
                    return;
                }
                try {
                    this.callback.onSuccess(result, this.fromCache, this.errorCode);
                } catch (Exception e) {
                    this.errorCode = 5;
                    LogUtil.error(getClass().getSimpleName(), e.toString());
                    this.callback.onError(this.errorCode);
                }
            }
        }

        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        protected void onPostExecute(Object result) {
            notifyResult((T) result);
        }

        /**
         * Frees the URL so later requests are not treated as duplicates, then reports error 7.
         */
        protected void onCancelled() {
            synchronized (BookGetter.this.loadingUrls) {
                BookGetter.this.loadingUrls.remove(this.url);
            }
            this.errorCode = 7;
            this.callback.onError(this.errorCode);
        }
    }
}
