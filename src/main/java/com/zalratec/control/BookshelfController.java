/*
 * Keeps the app's bookshelf: one lazily created controller wraps a BookRecordDao for local shelf
 * records and talks to the bookshelf server through URLs built from the current user's encoded
 * tokens and device id. Adding and removing books update the DAO first, then start background
 * requests that notify the server and refresh cached metadata. startSync runs BookshelfLoadTask,
 * which may pull and merge remote records, upload the local shelf, and then join shelf records,
 * metadata and local files into a ChapterDownloadQueue for a LoadCallback. lastUpdate is shared
 * across syncs: it throttles server queries and is sent as the lastupdate parameter.
 */
package com.zalratec.control;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.ReaderApplication;
import com.zalratec.database.BookRecordDao;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.localreader.BookStore;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookMeta;
import unnamed.ChapterDownloadQueue;
import unnamed.AppConfig;
import unnamed.CloseUtils;
import unnamed.GlobalConfig;
import unnamed.HttpClient;
import unnamed.LocalBook;
import unnamed.LogUtil;
import unnamed.ReadRecord;
import unnamed.ReadSettings;
import unnamed.StringUtils;

/**
 * 书架信息管理控制器：<br>
 * 1、保证整个app一个实例，保存最后更新的时间；<br>
 * 2、管理书架中的所有书籍，记录增加、修改、删除以及查找<br>
 * 3、负责与服务器通信，同步每本书阅读进度，记录上次阅读章节等<br>
 * 
 */
public class BookshelfController {
    /**
     * Shared controller, created on the first getInstance call.
     */
    private static BookshelfController instance;
    /**
     * Set by the constructor through ensureDao and never set back to null, so methods that skip
     * ensureDao still find a DAO.
     */
    private BookRecordDao bookshelfDao = null;
    /**
     * 最后一次成功与服务器同步书架的时间，请求时作为 lastupdate 参数
     */
    private int lastUpdate = 0;
    /**
     * Most recent upload; uploadBookshelf starts a new one only when TaskUtils.isIdle reports this
     * one idle, so a second upload request while one runs is dropped, not queued.
     */
    private AsyncTask uploadTask = null;

    /**
     * Creates the DAO at construction, so every instance has one before any method runs.
     */
    private BookshelfController() {
        ensureDao();
    }

    public static BookshelfController getInstance() {
        if (instance == null) {
            instance = new BookshelfController();
        }
        return instance;
    }

    /**
     * Makes sure the DAO exists, then gets the app's DataBaseHelper from OpenHelperManager and
     * calls its open method.
     */
    public void initHelper() {
        ensureDao();
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).open();
    }

    public int countByType(int type) {
        ensureDao();
        return bookshelfDao.countBooks(type);
    }

    public boolean isOnShelf(String bid) {
        ensureDao();
        return bookshelfDao.isAddedToShelf(bid);
    }

    /**
     * 读取某本书的阅读记录
     * 
     * @param bid 书籍id
     * @return [阅读记录]
     */
    public ReadRecord loadRecord(String bid) {
        ensureDao();
        return bookshelfDao.getOrCreateBook(bid);
    }

    /**
     * Unlike loadRecord this goes through getBook, whose result searchBooks and hasValidRecord
     * check for null.
     */
    public ReadRecord findRecord(String bid) {
        ensureDao();
        return bookshelfDao.getBook(bid);
    }

    /**
     * Same as addBookWithFlag with flag 0.
     */
    public boolean addBook(String bookId) {
        return addBookWithFlag(bookId, 0);
    }

    /**
     * Returns false when the DAO refuses the book, which is logged as a full shelf. On success the
     * id is stored as the last read book and the server is sent an op "2" request in the
     * background; the true result does not wait for that request.
     */
    public boolean addBookWithFlag(String bookId, int addbook_flag) {
        ensureDao();
        if (!bookshelfDao.addBook(bookId, addbook_flag)) {
            LogUtil.debug("BookshelfController", "bookshelf is full!");
            return false;
        } else {
            ReadSettings.getInstance().addLastReadBookId(bookId);
            fetchBookMeta(bookId, addbook_flag, 0, "");
            return true;
        }
    }

    /**
     * Deletes the shelf record, then the book's data through BookGetter, then sends an op "3"
     * request to the server in the background.
     */
    public void removeBook(String bid) {
        ensureDao();
        bookshelfDao.removeFromShelf(bid);
        BookGetter.getInstance().deleteBook(bid);
        fetchRecord(bid);
    }

    /**
     * For each id, drops the shelf record, the download job and the BookGetter data; unlike
     * removeBook, no server request is made.
     */
    public void removeBooks(List<String> bids) {
        ensureDao();
        String bid;
        for (Iterator<String> i = bids.iterator(); i.hasNext();) {
            bid = i.next();
            bookshelfDao.removeFromShelf(bid);
            DownloadController.getInstance().deleteJob(bid);
            BookGetter.getInstance().clearBook(bid);
        }
    }

    /**
     * Shortcut for requests with no add flag (-1), flag 0, empty url and cursor 0.
     */
    private static String buildUrl(String op, String bid) {
        return buildSignedUrl(op, bid, -1, 0, "", 0);
    }

    /**
     * Reads the encoded user tokens from UserInfoManager on every call, so each URL carries
     * whichever user is logged in at that moment.
     */
    private static String buildSignedUrl(String op, String bid, int addbook_flag, int flag, String url, int cursor) {
        AppConfig config = AppConfig.getInstance();
        return config.formatBookShelfUrl(UserInfoManager.getInstance().getUserInfo().getLastTEncoded(), UserInfoManager.getInstance()
                .getUserInfo().getLastQEncoded(), UserInfoManager.getDeviceId2(), bid, addbook_flag, op, flag, url, cursor);
    }

    /**
     * Op "8" is the paged shelf query; cursor 0 asks for the first page.
     */
    private static String buildPageUrl(int cursor) {
        return buildSignedUrl("8", "", -1, 0, "", cursor);
    }

    /**
     * Sends the op "2" request on a background thread, then, whatever the request's outcome, reads
     * the book's cached meta from BookGetter and writes it back through updateBookMeta before
     * closing BookGetter. A missing meta is only logged.
     */
    private void fetchBookMeta(String bid, int addbook_flag, int flag, String url) {
        String requestUrl = buildSignedUrl("2", bid, addbook_flag, flag, url, 0);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... dummys) {
                LogUtil.debug("BookshelfController", "get from" + requestUrl);
                try {
                    String result = HttpClient.get(requestUrl);
                    if (result == null) {
                        LogUtil.error("BookshelfController", "get fail:" + requestUrl);
                    }
                } catch (Exception e) {
                    LogUtil.error("BookshelfController", "get fail:" + requestUrl);
                    e.printStackTrace();
                }
                // Runs even after a failed or thrown request.
                BookMeta meta = BookGetter.getInstance().getBookMeta(bid);
                if (meta != null) {
                    BookGetter.getInstance().updateBookMeta(bid, meta);
                    BookGetter.getInstance().close();
                } else {
                    LogUtil.error("BookshelfController", "get book meta from bookshelf cache fail:" + bid);
                }
                return null;
            }
        }.execute(requestUrl);
    }

    /**
     * Sends the op "3" request in the background; failures are only logged and nothing is returned
     * to the caller.
     */
    private void fetchRecord(String bid) {
        String urlString = buildUrl("3", bid);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... dummys) {
                LogUtil.debug("BookshelfController", "get from" + urlString);
                try {
                    String result = HttpClient.get(urlString);
                    if (result == null) {
                        LogUtil.error("BookshelfController", "get fail:" + urlString);
                    }
                } catch (Exception e) {
                    LogUtil.error("BookshelfController", "get fail:" + urlString);
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(urlString);
    }

    /**
     * flag 0 reads only local data, 2 syncs page by page, 3 pages and also forces an upload, any
     * other value uses a single request. The returned task can be cancelled, which reaches the
     * callback as onError("cancelled").
     */
    public AsyncTask startSync(LoadCallback cb, int flag, boolean loadSecret) {
        AsyncTask task = new BookshelfLoadTask(cb, flag, loadSecret);
        TaskUtils.execute(task);
        return task;
    }

    /**
     * Does nothing for an empty list or while the previous upload is still running. Each record
     * becomes one JSON object in the posted "data" array.
     */
    public void uploadBookshelf(final List<ReadRecord> data, final int flag) {
        if (data.size() == 0) {
            return;
        }
        if (!TaskUtils.isIdle(uploadTask)) {
            return;
        }
        uploadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... dummys) {
                LogUtil.debug("BookshelfController", "upload bookshelf");
                ensureDao();
                Map<String, String> params = new HashMap<String, String>();
                JSONArray array = new JSONArray();
                for (ReadRecord record : data) {
                    JSONObject obj = new JSONObject();
                    // A JSONException drops only the current record; the rest are still sent.
                    try {
                        obj.put("readerdate", record.getReadTimestamp());
                        obj.put("readchapterid", record.getCid());
                        obj.put("readchapteridx", record.getCidx());
                        obj.put("read_mode", record.getReadMode());
                        obj.put("bid", record.getId());
                        int areaId = record.getAreaFlag();
                        obj.put("area_id", areaId);
                        // Area ids up to 3 are sent without a name; higher ids get their name from
                        // DirectoryMap, which mergeRecords fills from server data.
                        if (areaId > 3) {
                            obj.put("area_name", DirectoryMap.getInstance().getNameById(areaId));
                        }
                        array.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                params.put("data", array.toString());

                try {
                    String url = buildUrl("6", "");
                    // The load task passes 2 when merging found a book the current user deleted,
                    // so that case becomes force_upload=1; flag 1 gives force_upload=0.
                    if (flag == 2) {
                        url += "&force_upload=1";
                    } else {
                        url += "&force_upload=0";
                    }
                    // Uses the load task's 3-second timeout; a failure is only printed.
                    HttpClient.post(url, params, BookshelfLoadTask.ConnectionTimeout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        TaskUtils.execute(uploadTask);
    }

    /**
     * Of the books getSecretBooks returns, only those whose isSecret is true are removed from the
     * shelf and deleted through BookGetter.
     */
    public void purgeDeleted() {
        List<ReadRecord> list = bookshelfDao.getSecretBooks();
        for (ReadRecord rd : list) {
            if (rd.isSecret()) {
                bookshelfDao.removeFromShelf(rd);
                BookGetter.getInstance().deleteBook(rd.getId());
            }
        }
    }

    /**
     * Same arguments the load task uses by default, with hidden books left out.
     */
    public List<ReadRecord> getAllRecords() {
        return bookshelfDao.getShelfBooks(-1, false);
    }

    /**
     * 只返回记录有效且有元数据的书籍
     */
    public List<BookshelfItem> getCachedItems(boolean includeHidden) {
        // Keeps only records whose cache status is 2 and for which BookGetter has meta; position
        // is always 0 here.
        List<ReadRecord> records = bookshelfDao.getShelfBooks(-1, includeHidden);
        ArrayList<BookshelfItem> items = new ArrayList<BookshelfItem>();
        for (ReadRecord record : records) {
            if (isValidRecord(record)) {
                BookMeta meta = BookGetter.getInstance().getBookMeta(record.getId());
                if (meta != null) {
                    BookshelfItem item = new BookshelfItem();
                    item.record = record;
                    item.meta = meta;
                    item.position = 0;
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Pairs a shelf record with its metadata for display; loaded items may carry an empty BookMeta
     * when none was cached.
     */
    public static class BookshelfItem {
        public ReadRecord record; // 书籍阅读记录
        public BookMeta meta; // 书籍的meta信息
        public int position;

        /**
         * Number of chapters after the one read. Non-global meta with getChn 50 and cidx 10 gives
         * 50-10-1 = 39; cidx 60 gives -11, clamped to 0. For global meta the count is taken from
         * getGlobalChn, but stays 0 when the record's cname equals the global last chapter.
         */
        public int getProgressIndex() {
            int index = 0;
            int cidx = (record.getCidx() > 0) ? record.getCidx() : 0;
            if (cidx < 0 || !meta.isValid()) {
                return 0;
            }
            if (meta.isGlobal()) {
                String downloadLastChapter = record.getCname();
                if (StringUtils.isBlank(downloadLastChapter) || !downloadLastChapter.equals(meta.getGlobalLastChapter())) {
                    index = meta.getGlobalChn() - cidx - 1;
                }
            } else {
                index = meta.getChn() - cidx - 1;
            }
            if (index < 0)
                index = 0;
            return index;
        }

        /**
         * True only when the record's cache status is 2, the meta is global and both last-chapter
         * titles are non-blank and equal.
         */
        public boolean isSharedWithLocal() {
            return record.getCacheStatus() == 2 && meta.isGlobal()
                    && !StringUtils.isBlank(record.getCacheLastTitle())
                    && !StringUtils.isBlank(meta.getLastChapter())
                    && meta.getLastChapter().equals(record.getCacheLastTitle());
        }
    }

    /**
     * onPostExecute calls exactly one of these: onLoaded for a non-empty queue, onError for a null
     * queue, a network error or an exception in onLoaded, and onSuccess for an empty queue without
     * a network error.
     */
    public static interface LoadCallback {
        public void onSuccess();

        public void onLoaded(ChapterDownloadQueue data);

        public void onError(String msg);
    }

    /**
     * 加载书架：需要时先与服务器同步，再读取本地书架记录和本地书籍，结果交给 LoadCallback
     */
    private class BookshelfLoadTask extends AsyncTask {
        /**
         * Milliseconds; uploadBookshelf uses the same value for its POST.
         */
        private static final int ConnectionTimeout = 3 * 1000;

        /**
         * Passed unchanged as the first argument of getShelfBooks.
         */
        private int lastIndex = -1;
        private LoadCallback callback = null;
        /**
         * A sync runs only when lastUpdate is 0 or at least this many seconds old: with lastUpdate
         * 100, a load at 103 skips the server and one at 105 syncs.
         */
        private int minIntervalSec = 0;
        private boolean forceUpload = false;
        private boolean paged = false;
        private boolean includeHidden = false;
        /**
         * Set by fetchRemote on any failure; it blocks the upload, keeps lastUpdate from advancing
         * and turns an empty result into onError("net err").
         */
        private boolean netError = false;
        private boolean skipSync = false;
        /**
         * Never changed here, so lastupdate is always appended to the query URL.
         */
        private boolean useLastUpdate = true;

        /**
         * Each new task starts with its own flags; only the sync timestamp is shared through the
         * outer lastUpdate.
         */
        public BookshelfLoadTask(LoadCallback cb, int flag, boolean showSecret) {
            callback = cb;
            minIntervalSec = 5;
            includeHidden = showSecret;
            switch (flag) {
                case 0: // 本地读
                    skipSync = true;
                    break;

                case 2:
                    paged = true;
                    break;

                case 3:
                    paged = true;
                    forceUpload = true;
                    break;

                default:
                    break;
            }
        }

        /**
         * 把服务器返回的记录合并到本地书架；当前用户已删除的书会跳过，此时返回 true
         */
        private boolean mergeRecords(JSONArray source) {
            // An empty array returns false at once. Each valid entry is marked record type 1 and
            // not deleted. A new book is saved with hasNew false, read mode -1 replaced by 0, and
            // its area name registered when the area id is above 3. An existing book is merged and
            // saved if mergeFrom reports a change, unless the current user deleted it, in which
            // case it is skipped and the result becomes true.
            if (source.length() == 0)
                return false;

            boolean purged = false;
            // Positions in source of the entries that were saved or merged, used by the second
            // pass.
            List<Integer> changes = new ArrayList<Integer>();

            DirectoryMap dir = null;
            dir = DirectoryMap.getInstance();
            for (int i = 0; i < source.length(); i++) {
                JSONObject data = source.optJSONObject(i);
                if (data == null)
                    continue;

                ReadRecord temp = new ReadRecord(data);
                if (!temp.isValid()) {
                    continue;
                }
                temp.setRecordType(1);
                temp.setDeleteFlagAndOper(0, "");
                ReadRecord old = bookshelfDao.getBook(temp.getId());
                if (old == null) {
                    changes.add(i);
                    temp.setHasNew(false);
                    if (temp.getReadMode() == -1) {
                        temp.setReadModeLocal(0);
                    }
                    temp.save();
                    int id = temp.getAreaFlag();
                    if (id > 3) {
                        dir.putMapping(temp.areaName, temp.getAreaFlag());
                    }
                } else if (!old.isDeleted() || !old.matchesOperId(UserInfoManager.getInstance().getUserId())) {
                    changes.add(i);
                    if (old.mergeFrom(temp)) {
                        old.save();
                    }
                } else {
                    purged = true;
                }
            }

            // Second pass: for changed entries whose book is on the shelf, global fields are
            // parsed into the cached meta, or a new one, and stored only when parseGlobalJson
            // reports success.
            for (Integer idx : changes) {
                if (idx < 0 || idx > source.length()) {
                    LogUtil.error("BookshelfController", "invalid index:" + idx);
                    continue;
                }
                JSONObject data = null;
                try {
                    data = source.getJSONObject(idx);
                    String bookId = data.optString("bid", null);
                    if (bookId == null)
                        continue;
                    if (!bookshelfDao.isAddedToShelf(bookId))
                        continue;
                    BookMeta meta = BookGetter.getInstance().getBookMeta(bookId);
                    if (meta == null) {
                        meta = new BookMeta();
                    }
                    if (meta.parseGlobalJson(data))
                        BookGetter.getInstance().updateBookMeta(bookId, meta);
                } catch (JSONException e) {
                    LogUtil.logException("BookshelfController", e);
                    continue;
                }
            }
            // BookGetter is closed once after the batch, and only when something changed.
            if (changes.size() > 0) {
                BookGetter.getInstance().close();
            }

            return purged;
        }

        /**
         * Returns 0 when nothing needs uploading, 1 when the local shelf holds more books than the
         * server returned, and 2 when merging skipped a book the current user deleted. For
         * example, 3 server records against 5 local books with no skipped deletion gives 1.
         */
        private int fetchRemote() {
            int count = 0;
            boolean modified = false;

            // The cursor starts at 0 and each response supplies the next one; the loop ends when
            // it is 0 or absent. A failure stops the loop, but pages merged before it stay saved.
            if (paged) {
                try {
                    int cursor = 0;
                    String queryUrl;
                    // 分页获取书架
                    do {
                        queryUrl = buildPageUrl(cursor);
                        if (useLastUpdate) {
                            queryUrl += ("&" + "lastupdate" + "=" + lastUpdate);
                        }
                        LogUtil.debug("BookshelfController", "get from：" + queryUrl);
                        String result = HttpClient.get(queryUrl);
                        if (result == null) {
                            LogUtil.error("BookshelfController", "get fail:" + queryUrl);
                            netError = true;
                            break;
                        }
                        JSONObject root = new JSONObject(result);
                        // The response counts only when errno is present and equals the string
                        // "0".
                        if (!root.has("errno") || !(root.optString("errno", "1").equals("0"))) {
                            LogUtil.error("BookshelfController", "data err:" + queryUrl);
                            netError = true;
                            break;
                        }
                        JSONArray array = root.getJSONArray("result");
                        count += array.length();
                        if (mergeRecords(array)) {
                            modified = true;
                        }
                        cursor = root.optInt("cursor", 0);
                    } while (cursor != 0);

                } catch (Exception ex) {
                    LogUtil.logException("BookshelfController", ex);
                    netError = true;
                }
            } else {
                // http请求
                try {
                    String queryUrl = buildUrl("1", "");
                    if (useLastUpdate) {
                        queryUrl += ("&" + "lastupdate" + "=" + lastUpdate);
                    }
                    LogUtil.debug("BookshelfController", "get from：" + queryUrl);
                    String result = HttpClient.get(queryUrl);
                    if (result != null) {
                        JSONObject root = new JSONObject(result);
                        if (!root.has("errno") || !(root.optString("errno", "1").equals("0"))) {
                            LogUtil.error("BookshelfController", "data err:" + queryUrl);
                            netError = true;
                        } else {
                            JSONArray array = root.getJSONArray("result");
                            count = array.length();
                            if (mergeRecords(array)) {
                                modified = true;
                            }
                        }
                    } else {
                        LogUtil.error("BookshelfController", "get fail:" + queryUrl);
                        netError = true;
                    }
                } catch (Exception ex) {
                    LogUtil.logException("BookshelfController", ex);
                    netError = true;
                }
            }

            // After a failure the old timestamp stays, so the next load is not held back by the
            // interval and asks for the same window again.
            if (!netError)
                lastUpdate = TimeUtils.nowSeconds();

            // 本地书架记录多于服务器返回的记录时需要上传
            if (!netError) {
                // count is the total number of entries the server returned across all pages.
                if (!modified && bookshelfDao.countBooks(-1) > count)
                    return 1;
            }

            // modified is true only when a merge skipped a book the current user deleted.
            return modified ? 2 : 0;
        }

        /**
         * Syncs if due, then builds items from shelf records and local files and returns them as a
         * ChapterDownloadQueue for onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object... dummys) {
            ensureDao();
            ArrayList<BookshelfItem> list = new ArrayList<BookshelfItem>();
            int syncFlag = 0;

            // flag 0 sets skipSync, so that mode never contacts the server however old lastUpdate
            // is.
            if ((lastUpdate == 0 || TimeUtils.nowSeconds() - lastUpdate >= minIntervalSec) && !skipSync) {
                syncFlag = fetchRemote();
            }

            List<ReadRecord> books = bookshelfDao.getShelfBooks(lastIndex, includeHidden);
            if (books != null && books.size() > 0) {
                // With flag 3 an upload happens even when the server matched, but as flag 1
                // (force_upload=0) unless a deleted book was skipped.
                if (forceUpload && syncFlag == 0) {
                    syncFlag = 1;
                }
                // Uploads only when the shelf is not empty and no network error occurred.
                if (!netError && syncFlag != 0) {
                    uploadBookshelf(books, syncFlag);
                }
                BookshelfItem item;
                for (int i = 0; i < books.size(); i++) {
                    item = new BookshelfItem();
                    item.record = books.get(i);
                    if (item.record == null || !item.record.isValid()) {
                        LogUtil.error("BookshelfController", "record invalid!");
                        continue;
                    }
                    item.meta = BookGetter.getInstance().getBookMeta(item.record.getId());
                    // A missing meta is replaced by an empty BookMeta so the record still appears;
                    // a blank book name is filled from the cached meta.
                    if (item.meta == null) {
                        LogUtil.warn("BookshelfController", "miss meta:" + item.record.getId());
                        item.meta = new BookMeta();
                    } else {
                        if (StringUtils.isBlank(item.record.getBookName())) {
                            item.record.setBookName(item.meta.getName());
                        }
                    }
                    list.add(item);
                }
                // Newest read first, ties by meta name. Timestamps 200 and 150 give diff 50,
                // returned as -50, so the book read at 200 comes first.
                Collections.sort(list, new Comparator<BookshelfItem>() {
                    @Override
                    public int compare(BookshelfItem lhs, BookshelfItem rhs) {
                        int diff = lhs.record.getReadTimestamp() - rhs.record.getReadTimestamp();
                        if (diff == 0) {
                            return lhs.meta.getName().compareTo(rhs.meta.getName());
                        } else {
                            return -diff;
                        }
                    }
                });
            }

            // Local files are appended after the sort, so they come last whatever their reading
            // time. Each gets area flag 3, its file path stored as cid and read mode 0.
            List<LocalBook> localBooks = BookStore.getInstance().getBooks(includeHidden);
            if (localBooks != null) {
                for (Iterator<LocalBook> iterator = localBooks.iterator(); iterator.hasNext();) {
                    LocalBook book = iterator.next();
                    BookshelfItem item = new BookshelfItem();
                    item.record = new ReadRecord(String.valueOf(book.getBid()));
                    item.record.setBookName(book.getBname());
                    item.record.setAreaFlagLocal(3);
                    item.record.setTotal(book.getTotalChapter());
                    item.record.setCid(book.getBookPath());
                    item.record.setReadModeLocal(0);
                    item.meta = new BookMeta();
                    list.add(item);
                }
            }

            ChapterDownloadQueue data = new ChapterDownloadQueue();
            data.load(list);
            return data;

        }

        @Override
        protected final void onPostExecute(Object data) {
            // doInBackground always returns a queue, so the null branch is reached only when that
            // value is null.
            ChapterDownloadQueue queue = (ChapterDownloadQueue)data;
            if (queue == null) {
                callback.onError("null");
            } else {
                // An exception thrown by onLoaded is logged and reported as onError("invalid
                // book").
                if (!queue.isEmpty()) {
                    try {
                        callback.onLoaded(queue);
                    } catch (Exception e) {
                        LogUtil.logException("BookshelfController", e);
                        callback.onError("invalid book");
                    }
                } else if (netError) {
                    callback.onError("net err");
                } else {
                    callback.onSuccess();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            callback.onError("cancelled");
        }
    }

    public List<ReadRecord> getRecordsByType(int type) {
        return bookshelfDao.getBooksWithAreaAbove(type);
    }

    /**
     * Always returns true; callers use it only for the side effect of creating the DAO.
     */
    private boolean ensureDao() {
        if (bookshelfDao == null) {
            bookshelfDao = new BookRecordDao();
        }
        return true;
    }

    public boolean hasValidRecord(String bookId) {
        ReadRecord record = bookshelfDao.getBook(bookId);
        return isValidRecord(record);
    }

    /**
     * Only a non-null record with cache status 2 counts as valid.
     */
    public boolean isValidRecord(ReadRecord record) {
        if (record == null || record.getCacheStatus() != 2) {
            return false;
        } else {
            return true;
        }
    }

    public int getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Finds shelf books whose meta name contains text, newest read first. start is the row offset
     * and limit the row count, so 20 and 10 return at most rows 21 to 30. purged adds a secret = 0
     * filter. Only undeleted records of type 1, the type mergeRecords assigns, are matched, and
     * ids without both a record and a meta are skipped. An unavailable database returns an empty
     * list, and an exception returns whatever was collected so far.
     */
    public List searchBooks(String text, long start, long limit, boolean purged) {
        List result = new ArrayList();
        Cursor cursor = null;

        SQLiteDatabase db = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class)
                .getReadableDatabase();
        if (db == null) {
            return result;
        }

        try {
            text = "%" + text + "%";
            String sql = " ";

            if (purged)
                sql = " AND secret = 0 ";
            // The search text is bound as the LIKE argument, while the filter fragment, offset and
            // limit are formatted into the SQL with GlobalConfig.defaultLocale.
            cursor = db.rawQuery(String.format(GlobalConfig.defaultLocale,
                    "SELECT record.id FROM ReadRecord as record, BookMeta as meta where "
                            + "record.id = meta.mId and " + "record.mDeleteFlag == 0 and record.mRecordType == 1"
                            + " and meta.mName like ? %1s ORDER BY readTimestamp DESC limit %2d, %3d", sql, start,
                    limit), new String[] {
                text
            });
            if (cursor == null)
                return result;
            while (cursor.moveToNext()) {
                String bookId = cursor.getString(0);
                ReadRecord record = findRecord(bookId);
                BookMeta meta = BookGetter.getInstance().getBookMeta(bookId);
                if (record == null || meta == null)
                    continue;
                BookshelfItem item = new BookshelfItem();
                item.record = record;
                item.meta = meta;
                result.add(item);
            }

        } catch (Exception e) {
            LogUtil.logException("BookshelfController", e);
        } finally {
            // Closed in finally so the cursor is released on success and after exceptions alike.
            if (cursor != null)
                CloseUtils.close(cursor);
        }
        return result;
    }

}
