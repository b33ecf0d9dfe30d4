/*
 * Persists one book's chapter-download job as a database row keyed by bookId, and decides when the
 * job may run and what it still has to fetch. A job is made with create and moves between states
 * through setState, which writes the row back through saveToDb. start hands the job to one of two
 * downloader singletons according to type. loadChaptersAbstract builds the queue of pending
 * chapter ids that getPendingQueueAbstract exposes, and onChapterDownloadedAbstract counts each
 * finished chapter. Fields without a database annotation live only in memory.
 */
package unnamed;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ChapterDownloader;
import com.zalratec.control.ContentChapterDownloader;
import com.zalratec.database.DataBaseHelper;
import com.utils.TimeUtils;

import java.util.HashMap;
import java.util.LinkedList;

@DatabaseTable(tableName = "CacheJob")
public class CacheJob extends JobBase {
    private static final String LOG_TAG = "ib";

    @DatabaseField(id = true)
    private String bookId;
    @DatabaseField(defaultValue = "0")
    private int timestamp;
    @DatabaseField(defaultValue = "0")
    private int downloaded = 0;
    @DatabaseField(defaultValue = "false")
    private boolean ignoreNet = false;

    /**
     * In memory only: after the job is reloaded from the database, loadChaptersAbstract rebuilds
     * the queue, the book and the chapter-index map.
     */
    private LinkedList<String> pendingIds = null;
    private BookModels.BookData bookSource = null;
    private HashMap<String, Integer> chapterIndexes = null;
    private Job.JobListener listener = null;
    /**
     * Starts as NONE, so isNetworkAllowed and isRunningAbstract return false until updateNetwork
     * reports a connection.
     */
    private Job.NetworkType networkType = Job.NetworkType.NONE;
    private int chapterSize = 0;

    @DatabaseField(defaultValue = "0")
    private long size = 0;
    @DatabaseField(defaultValue = "0")
    private int start = 0;
    /**
     * Stored as the JobState int value. The database default of 1 matches WAITING.
     */
    @DatabaseField(defaultValue = "1")
    private int status = Job.JobState.WAITING.getValue();
    @DatabaseField(defaultValue = "0")
    private int total = 0;
    /**
     * Chooses both the downloader used by start and how loadChaptersAbstract fetches the book.
     * Values 1 and 3 are rewritten to 0 and 2 after their first load.
     */
    @DatabaseField(defaultValue = "0")
    private int type = 0;

    /**
     * Private, so jobs are built through create.
     */
    private CacheJob() {
    }

    public String getId() {
        return this.bookId;
    }

    /**
     * Types 0 and 1 go to ChapterDownloader and every other type goes to ContentChapterDownloader.
     * The RUNNING state is saved before the handoff.
     */
    public void start() {
        setState(Job.JobState.RUNNING);
        this.saveToDb();
        if (this.type == 0 || this.type == 1) {
            ChapterDownloader.getInstance().setJob(this);
            return;
        }
        ContentChapterDownloader.getContentInstance().setJob(this);
    }

    @Override
    public void notifyListenerAbstract() {
        if (this.listener != null) {
            this.listener.onStateChanged();
        }
    }

    public void setListener(Job.JobListener listener) {
        this.listener = listener;
    }

    /**
     * The timestamp is updated before setState because setState is what writes the row, so the new
     * time is saved together with the PAUSE state.
     */
    public void pause() {
        this.updateTimestamp();
        this.setState(Job.JobState.PAUSE);
    }

    public void delete() {
        this.setState(Job.JobState.DELETED);
    }

    public void enqueue() {
        this.setState(Job.JobState.WAITING);
    }

    public void requeue() {
        this.updateTimestamp();
        this.setState(Job.JobState.WAITING);
    }

    /**
     * Any stored value JobState.valueOf does not know maps to WAITING.
     */
    public Job.JobState getState() {
        return Job.JobState.valueOf(this.status);
    }

    public void setState(Job.JobState status) {
        this.status = status.getValue();
        this.saveToDb();
    }

    /**
     * The first 10 points mark a built queue, and the other 90 scale with downloaded/total. For
     * example, 5 of 20 gives 0.25 * 90 = 22.5, truncated to 22, so the result is 32. With nothing
     * downloaded the result is 10 once pendingIds exists, otherwise 0.
     */
    public int getProgress() {
        if (downloaded != 0) {
            float progressPercent = (float) downloaded / (float) total;
            return 10 + (int) (progressPercent * 90f);
        } else if (pendingIds != null) {
            return 10;
        } else {
            return 0;
        }
    }

    public boolean updateNetwork(Job.NetworkType networkType) {
        this.networkType = networkType;
        return this.isNetworkAllowed();
    }

    @Override
    public boolean isRunningAbstract() {
        return this.isNetworkAllowed() && this.status == Job.JobState.RUNNING.getValue();
    }

    /**
     * NONE never allows running, WIFI always does, and MOBILE does only when ignoreNet is set.
     */
    public boolean isNetworkAllowed() {
        return this.networkType != Job.NetworkType.NONE &&
            (this.networkType == Job.NetworkType.WIFI || this.ignoreNet);
    }

    @Override
    public int getMaxProgressAbstract() {
        return total * 3;
    }

    public int getDownloaded() {
        return this.downloaded;
    }

    public int getTotal() {
        return total;
    }

    public long getSize() {
        return size;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void updateTimestamp() {
        this.timestamp = TimeUtils.now();
    }

    public void setIgnoreNet(boolean ignoreNet) {
        this.ignoreNet = ignoreNet;
    }

    /**
     * Sets only the persisted fields; the job starts WAITING with networkType NONE.
     */
    public static CacheJob create(String bookId, int startIndex, boolean ignoreNet, int type) {
        CacheJob job = new CacheJob();
        job.bookId = bookId;
        job.start = startIndex;
        job.status = Job.JobState.WAITING.getValue();
        job.ignoreNet = ignoreNet;
        job.type = type;
        return job;
    }

    /**
     * Returns true when a queue is ready. Returns false when the job is not running, when the book
     * or its chapter list cannot be loaded, or when the state changes during the build. A
     * non-empty queue from an earlier call is reused as is.
     */
    public boolean loadChaptersAbstract() {
        ReadRecord record = null;

        if (!this.isRunningAbstract()) {
            return false;
        }

        if (this.pendingIds != null && this.pendingIds.size() != 0) {
            return true;
        }

        this.bookSource = null;

        // Types 1 and 3 fetch fresh data once and then save themselves as 0 and 2, so later loads
        // of the same job take the plain path.
        switch (this.type) {
            case 0:
                this.bookSource = BookGetter.getInstance().getBookInfo(bookId, true);
                break;
            case 1:
                this.bookSource = BookGetter.getInstance().refreshChapterList(this.bookId);
                this.type = 0;
                this.saveToDb();
                break;
            case 2:
                this.bookSource = BookGetter.getInstance().getLocalBook(this.bookId);
                break;
            case 3:
                this.bookSource = BookGetter.getInstance().fetchBookInfo(this.bookId);
                this.type = 2;
                this.saveToDb();
                break;
        }

        // Returning here also ensures the list is non-empty for the division and the last-chapter
        // lookup below.
        if (this.bookSource == null || this.bookSource.isChapterListEmpty()) {
            return false;
        }

        // Writes a cache summary into the book's read record: total size divided by 1024, start
        // chapter, chapter count, last chapter title and cache status 1.
        record = BookshelfController.getInstance().loadRecord(this.bookId);
        record.setCacheSize((int) (this.bookSource.mChapterList.getTotalChapterSize() / 1024));
        record.setCacheStart(this.start);
        record.setCacheChn(this.bookSource.mChapterList.size());
        record.setCacheLastTitle(this.bookSource.mChapterList.getChapter(this.bookSource.mChapterList.size() - 1).title);
        record.setCacheStatus(1);
        LogUtil.debug(LOG_TAG, "chapter size:" + this.bookSource.mChapterList.getTotalChapterSize());
        // chapterSize is an integer average. For example, chapters totalling 50000 across 10
        // chapters give 5000; with start 4, total is 6 and size is 30000.
        this.chapterSize = (int) (this.bookSource.mChapterList.getTotalChapterSize() / this.bookSource.mChapterList.size());
        this.total = this.bookSource.mChapterList.size() - this.start;
        this.size = (long) this.chapterSize * this.total;

        this.pendingIds = new LinkedList<String>();
        this.chapterIndexes = new HashMap<String, Integer>();

        // Walks from start to the end of the list and checks the state at every step, so a pause
        // or delete stops the build and drops the partial queue.
        for (int i = 0; i < this.total; ++i) {
            if (this.status != Job.JobState.RUNNING.getValue()) {
                this.pendingIds = null;
                return false;
            }

            int chapterIndex = this.start + i;
            // Types other than 0 and 1 queue "id#url" so the id and its address travel together;
            // types 0 and 1 queue the bare id.
            if (this.type != 0 && this.type != 1) {
                String chapterId = this.bookSource.mChapterList.getChapter(chapterIndex).id;
                String chapterUrl = this.bookSource.mChapterList.getChapter(chapterIndex).getUrl();

                // Outside read mode 1, a chapter is queued only if isChapterCached is false and
                // removeChapterCache returns false. In read mode 1, only the removeChapterCache
                // result is checked.
                if (record.getReadMode() != 1) {
                    if (!BookGetter.getInstance().isChapterCached(this.bookId, chapterId)
                            && !BookGetter.getInstance().removeChapterCache(this.bookId, chapterId)) {
                        pendingIds.offer(chapterId + "#" + chapterUrl);
                        chapterIndexes.put(chapterId, chapterIndex);
                    }
                } else if (!BookGetter.getInstance().removeChapterCache(this.bookId, chapterId)) {
                    this.pendingIds.offer(chapterId + "#" + chapterUrl);
                    this.chapterIndexes.put(chapterId, chapterIndex);
                }
            } else {
                String chapterId = this.bookSource.mChapterList.getChapter(chapterIndex).id;
                if (!BookGetter.getInstance().isChapterCached(this.bookId, chapterId)) {
                    this.pendingIds.offer(chapterId);
                    this.chapterIndexes.put(chapterId, chapterIndex);
                }
            }
        }

        // Chapters that were not queued count as already downloaded. For example, total 6 with 2
        // queued gives downloaded 4.
        this.downloaded = this.total - this.pendingIds.size();
        this.saveToDb();
        return true;
    }

    /**
     * A failure to delete the row is logged and swallowed, and the read record is marked paused
     * either way.
     */
    @Override
    public void deleteRecordAbstract() {
        try {
            DataBaseHelper db = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
            db.getCacheJobDao().deleteById(this.bookId);
        } catch (Exception e) {
            LogUtil.logException(LOG_TAG, e);
        }
        this.markPaused();
    }

    @Override
    public LinkedList<String> getPendingQueueAbstract() {
        return this.pendingIds;
    }

    /**
     * Saves only when the count ends in 1 (1, 11, 21, ...), so up to nine increments exist only in
     * memory between writes.
     */
    @Override
    public void onChapterDownloadedAbstract() {
        ++this.downloaded;
        if (this.downloaded % 10 == 1) {
            this.saveToDb();
        }
    }

    @Override
    public int getType() {
        return this.type;
    }

    /**
     * If the book is not on the shelf, adds it with flag 1. Then resets the read record's cache
     * size and start and sets cache status 1.
     */
    public void markPreparing() {
        if (!BookshelfController.getInstance().isOnShelf(this.bookId)) {
            BookshelfController.getInstance().addBookWithFlag(this.bookId, 1);
        }
        ReadRecord readRecord = BookshelfController.getInstance().loadRecord(this.bookId);
        readRecord.setCacheSize(0);
        readRecord.setCacheStart(0);
        readRecord.setCacheStatus(0x1);
    }

    /**
     * Sets the read record's cache status to 2.
     */
    public void markPaused() {
        BookshelfController.getInstance().loadRecord(this.bookId).setCacheStatus(0x2);
    }

    /**
     * createOrUpdate inserts the row on the first save and updates the row with the same bookId
     * afterwards.
     */
    private void saveToDb() {
        DataBaseHelper db = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
        db.getCacheJobDao().createOrUpdate(this);
    }
}
