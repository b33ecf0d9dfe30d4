/*
 * Gives static, null-tolerant access to whatever book the shared BuildInfo.sdkHelper session
 * holds. Each getter asks the live session on every call and returns null when there is none.
 * bookId, currentBookId and bookKey, by contrast, are snapshots refreshed only through
 * onSessionChanged. The many alias methods each delegate to one getter, so a change in behaviour
 * belongs in getRecord, getBookData or setBookData. settings is static state that onSessionChanged
 * clears when the session has no book data, and the notify checks then read it as absent.
 */
package com.zalratec;

import com.zalratec.control.BookGetter;

import unnamed.BookMeta;
import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterList;
import unnamed.ReadRecord;
import unnamed.ReaderSession;
import unnamed.StringUtils;

/**
 * Static view of the book being read, over the current {@link BuildInfo#sdkHelper} session: its
 * reading record, its meta and chapter list, and the ids the readers and end page need.
 * {@link ReaderSession} keeps the id fields up to date.
 */
public class BookCache {

    /** Id of the book being read (the same value under two names). */
    public static String bookId;
    public static String currentBookId;
    /** The book's id at its source site (the site book id of its meta), "" when unknown. */
    public static String bookKey = "";

    /**
     * Null means no settings are known; hasSettings, isNotifyAvailable and isUpdateAllowed all
     * treat null as false.
     */
    private static Settings settings;

    /**
     * Protected rather than private so BuildInfo.BookCache can extend it; all members are static.
     */
    protected BookCache() {
    }

    /**
     * Per-book reading settings from the server: a read mode the book must be read in, and
     * whether new chapters arrive only as notifications.
     */
    public static class Settings {
        private final int forcedReadMode;
        private final boolean newChapterNotifyOnly;

        public Settings(int forcedReadMode, boolean newChapterNotifyOnly) {
            this.forcedReadMode = forcedReadMode;
            this.newChapterNotifyOnly = newChapterNotifyOnly;
        }

        /** -1 = none, 0 = native, 1 = web page. */
        public int getForcedReadMode() {
            return forcedReadMode;
        }

        public boolean isNewChapterNotifyOnly() {
            return newChapterNotifyOnly;
        }
    }

    /**
     * Read on every call rather than kept, so a session replaced by the readers is picked up at
     * once.
     */
    private static ReaderSession session() {
        return BuildInfo.sdkHelper;
    }

    /** Called by the session whenever its book or book data changes. */
    public static void onSessionChanged(ReaderSession s) {
        // A session that is no longer the current one cannot overwrite the snapshot; when there is
        // no current session, any caller, null included, is accepted.
        if (s != BuildInfo.sdkHelper && BuildInfo.sdkHelper != null) {
            return;
        }
        bookId = s == null ? null : s.bookId;
        currentBookId = bookId;
        BookData data = s == null ? null : s.getBookData();
        // Falls back to "" rather than null so callers can use bookKey without a null check; a
        // missing meta and a null site id both give "".
        bookKey = data != null && data.mBookMeta != null && data.mBookMeta.getSiteBookId() != null
                ? data.mBookMeta.getSiteBookId() : "";
        // Settings survive a change as long as the new session still has book data.
        if (data == null) {
            settings = null;
        }
    }

    // ---- the reading record

    public static ReadRecord getRecord() {
        ReaderSession s = session();
        return s == null ? null : s.getReaderRecord();
    }

    public static ReadRecord getReadRecord() {
        return getRecord();
    }

    public static ReadRecord getCurrentRecord() {
        return getRecord();
    }

    public static ReadRecord getCachedRecord() {
        return getRecord();
    }

    public static ReadRecord getSession() {
        return getRecord();
    }

    public static ReadRecord getInstance() {
        return getRecord();
    }

    // ---- the book data

    public static BookData getBookData() {
        ReaderSession s = session();
        return s == null ? null : s.getBookData();
    }

    public static BookData getBookInfo() {
        return getBookData();
    }

    public static BookData getChapterSource() {
        return getBookData();
    }

    public static BookMeta getCurrentBook() {
        ReaderSession s = session();
        return s == null ? null : s.getBookMeta();
    }

    public static ChapterList getChapterList() {
        ReaderSession s = session();
        return s == null ? null : s.getChapterList();
    }

    /** Makes data the current book's data; ignored when it belongs to another book. */
    public static boolean setBookData(BookData data) {
        ReaderSession s = session();
        // With no session the data is dropped and false is returned.
        return s != null && s.setBookData(data);
    }

    public static boolean cacheBookData(BookData data) {
        return setBookData(data);
    }

    public static boolean saveBookInfo(BookData data) {
        return setBookData(data);
    }

    public static boolean setCurrentBook(BookData data) {
        return setBookData(data);
    }

    public static boolean hasBookData() {
        return getBookData() != null;
    }

    // ---- state checks

    /** A book is open and has a reading record. */
    public static boolean isReady() {
        // Combines the bookId snapshot with the live record, so it needs both an onSessionChanged
        // call and a record on the current session.
        return !StringUtils.isBlank(bookId) && getRecord() != null;
    }

    public static boolean isAvailable() {
        return isReady();
    }

    /** The current book can be read from the device: it is in local mode or its list is kept offline. */
    public static boolean canUseCache() {
        ReadRecord record = getRecord();
        if (record == null) {
            return false;
        }
        // Local mode short-circuits, so BookGetter is only asked about books that are not in local
        // mode, keyed by the bookId snapshot.
        return record.isLocalMode() || BookGetter.getInstance().isChapterListCached(bookId);
    }

    public static boolean hasSettings() {
        return settings != null;
    }

    public static Settings getSettings() {
        return settings;
    }

    /** New chapters of the current book are announced by notification. */
    public static boolean isNotifyAvailable() {
        return settings != null && settings.isNewChapterNotifyOnly();
    }

    /** Updates of a locally kept book come by notification instead of a list refresh. */
    public static boolean isUpdateAllowed() {
        return isNotifyAvailable();
    }
}
