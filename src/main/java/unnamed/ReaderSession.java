/*
 * Holds the state of the book being read: its id, its reading record, and its BookData with
 * metadata and chapter list. Each change to that state, including reset, is reported to
 * BookCache.onSessionChanged. Metadata or data for a different book id is ignored. The record and
 * metadata load lazily when first requested.
 */
package unnamed;

import com.zalratec.BookCache;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;

/**
 * 阅读会话上下文，保存当前场景需要使用到的状态：
 * 当前阅读书籍信息，章节目录信息，阅读记录
 */
public class ReaderSession {
    private static final String TAG = "iq";
    public String bookId;
    public String chapterTitle;

    private BookModels.BookData bookData;
    private ReadRecord readerRecord;

    public ReaderSession() {
        // reset already notifies BookCache during construction, passing this instance.
        reset();
    }

    public void setBookId(String bookId) {
        // reset clears the previous book and sends one notification. After the record loads,
        // BookCache is notified again with the new id.
        reset();
        this.bookId = bookId;
        BookshelfController bc = BookshelfController.getInstance();
        // 加载阅读记录
        readerRecord = bc.loadRecord(this.bookId);
        BookCache.onSessionChanged(this);
    }

    public ReadRecord getReaderRecord() {
        if (bookId == null) {
            return null;
        }
        if (readerRecord == null) {
            // The load is retried on each call for as long as the record stays null.
            readerRecord = BookshelfController.getInstance().loadRecord(bookId);
        }
        if (readerRecord == null) {
            LogUtil.info(TAG, "get reader record failed, bookId="+bookId);
        }
        return readerRecord;
    }

    public void reset() {
        bookId        = null;
        chapterTitle  = null;
        bookData      = null;
        readerRecord  = null;
        BookCache.onSessionChanged(this);
    }

    public void setBookMeta(BookMeta mBookMeta) {
        // Metadata for another book, or metadata arriving while bookId is null, is dropped. A
        // BookData is created if missing, and any chapter list it already holds is kept.
        if (mBookMeta == null ||
                !mBookMeta.getBookId().equals(bookId)) {
            return;
        }
        if (bookData == null) {
            bookData = new BookModels.BookData();
        }
        bookData.mBookMeta = mBookMeta;
        BookCache.onSessionChanged(this);
    }

    public boolean setBookData(BookModels.BookData bookData) {
        // bookData.mBookMeta must be non-null here, since its id is compared with bookId.
        if (bookData == null || !bookData.mBookMeta.getBookId().equals(bookId)) {
            return false;
        }
        this.bookData = bookData;
        BookCache.onSessionChanged(this);
        return true;
    }

    public boolean hasChapterList() {
        return bookData != null && bookData.mChapterList != null && bookData.mChapterList.size() != 0;
    }

    public boolean hasBookMeta() {
        return bookData != null && bookData.mBookMeta != null && bookData.mBookMeta.getBookId() != null;
    }

    public BookMeta getBookMeta() {
        if (!hasBookMeta()) {
            // Without an id there is nothing to fetch. Otherwise BookGetter supplies the metadata
            // and setBookMeta stores it.
            if (StringUtils.isBlank((CharSequence) bookId)) {
                return null;
            }
            BookGetter getter = BookGetter.getInstance();
            // 获取书籍详情
            BookMeta bookMeta = getter.getBookMeta(bookId);
            if (bookMeta == null) {
                return null;
            }
            setBookMeta(bookMeta);
        }
        return bookData.mBookMeta;
    }

    public BookModels.ChapterList getChapterList() {
        return hasChapterList() ? bookData.mChapterList : null;
    }

    public BookModels.BookData getBookData() {
        return bookData;
    }

    /**
     * 判断最后章节是否匹配
     *
     * @return true if no chapter list or last chapter title matched
     */
    public boolean isLastChapterTitleMatched() {
        // Returns true when either side is missing, so a missing chapter list, missing metadata or
        // a null last title all count as a match.
        return !hasChapterList()
                || !hasBookMeta()
                || bookData.mChapterList.lastChapterTitle() == null
                || bookData.mChapterList.lastChapterTitle().equals(bookData.mBookMeta.getLastChapterTitle());
    }
}
