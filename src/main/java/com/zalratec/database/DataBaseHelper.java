/*
 * Opens the app's ORMLite SQLite database, hands out lazily created DAOs for its entity tables,
 * and builds or migrates the schema step by step. A new database and an upgraded one take the same
 * path: onUpgrade runs every upgradeToVn step whose target is above the stored version, in
 * ascending order. It then runs two data migrations that read and update records through other
 * controllers. Most steps alter tables inside a try and only log failures, while the v15 and v17
 * steps throw Error when their helper reports failure. Steps depend on earlier ones, for example
 * v11 adding columns to the ReadRecord table created in v10.
 */
package com.zalratec.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.TaskManager;
import com.zalratec.control.UserInfoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import unnamed.BookModels.BookInfo;
import unnamed.BookshelfItem;
import unnamed.BookMeta;
import unnamed.Cache;
import unnamed.CacheJob;
import unnamed.GlobalConfig;
import unnamed.LocalBook;
import unnamed.LocalBookChapter;
import unnamed.LocalBookMark;
import unnamed.LogUtil;
import unnamed.MemoryCache;
import unnamed.ReadRecord;
import unnamed.UserAccount;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DataBaseHelper.class.getSimpleName();

    /**
     * Raising this value makes the open helper call onUpgrade with the stored version. Every new
     * step needs a matching oldVer < n check in onUpgrade.
     */
    private static final int DB_VERSION = 24;
    private static final String DB_NAME = "Novel.db";

    private RuntimeExceptionDao<BookMeta, String> bookInfoDao = null;
    private RuntimeExceptionDao<CacheJob, String> cacheJobDao = null;
    private RuntimeExceptionDao<ReadingTask, Integer> taskDao = null;
    private RuntimeExceptionDao<LocalBook, Integer> bookMetaDao = null;
    private RuntimeExceptionDao<LocalBookChapter, Integer> readRecordDao = null;
    private RuntimeExceptionDao<LocalBookMark, Integer> localBookDao = null;
    private RuntimeExceptionDao<ReadRecord, String> bookshelfDao = null;

    /**
     * Lets the caller pick the database name, cursor factory and version instead of the fixed
     * Novel.db and DB_VERSION.
     */
    public DataBaseHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory,
                          final int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        LogUtil.debug(TAG, "new2");
    }

    public DataBaseHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        LogUtil.debug(TAG, "new");
    }

    /**
     * A fresh database is built by replaying every upgrade from version 0, so creating and
     * upgrading run the same code.
     */
    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connSource) {
        LogUtil.debug(TAG, "create");
        onUpgrade(db, connSource, 0, DB_VERSION);
    }

    /* 数据表升级 */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connSource, final int oldVer,
                          final int newVer) {
        LogUtil.debug(TAG, "upgrade:" + oldVer);

        // Each check is "below target", not "equal", so a database at version 9 runs every step
        // from v10 to v24 in turn. No steps exist for 12 to 14, so a database at one of those
        // versions starts at v15.
        if (oldVer < 10) {
            upgradeToV10(db, connSource);
        }
        if (oldVer < 11) {
            upgradeToV11(db, connSource);
        }
        if (oldVer < 15) {
            upgradeToV15(db, connSource);
        }
        if (oldVer < 16) {
            upgradeToV16(db, connSource);
        }
        if (oldVer < 17) {
            upgradeToV17(db, connSource);
        }
        if (oldVer < 18) {
            upgradeToV18(db, connSource);
        }
        if (oldVer < 19) {
            upgradeToV19(db, connSource);
        }
        if (oldVer < 20) {
            upgradeToV20(db, connSource);
        }
        if (oldVer < 21) {
            upgradeToV21(db, connSource);
        }
        if (oldVer < 22) {
            upgradeToV22(db, connSource);
        }
        if (oldVer < 23) {
            upgradeToV23(db, connSource);
        }
        if (oldVer < 24) {
            upgradeToV24(db, connSource);
        }
        // 升级后的数据处理
        if (oldVer < 11) {
            // These data fixes run after the last schema step, so the records they read already
            // have every column the upgrades add. Each runs only when upgrading past the version
            // it belongs to.
            migrateBookshelfSizes();
        }
        if (oldVer < 15) {
            migrateUserExp();
        }
    }

    public void open() {
        LogUtil.debug(TAG, "load");
        getReadableDatabase();
    }

    /**
     * Each getter creates its DAO on first use and reuses it afterwards; fields reset by close()
     * are fetched again on the next call.
     */
    public RuntimeExceptionDao<ReadRecord, String> getBookshelfDao() {
        if (bookshelfDao == null) {
            bookshelfDao = getRuntimeExceptionDao(ReadRecord.class);
        }
        return bookshelfDao;
    }

    public RuntimeExceptionDao<BookMeta, String> getBookInfoDao() {
        if (null == bookInfoDao) {
            bookInfoDao = getRuntimeExceptionDao(BookMeta.class);
        }
        return bookInfoDao;
    }

    public RuntimeExceptionDao<CacheJob, String> getCacheJobDao() {
        if (null == cacheJobDao) {
            cacheJobDao = getRuntimeExceptionDao(CacheJob.class);
        }
        return cacheJobDao;
    }

    public RuntimeExceptionDao<ReadingTask, Integer> getTaskDao() {
        if (taskDao == null) {
            taskDao = getRuntimeExceptionDao(ReadingTask.class);
        }
        return taskDao;
    }

    public RuntimeExceptionDao<LocalBook, Integer> getBookMetaDao() {
        if (bookMetaDao == null) {
            bookMetaDao = getRuntimeExceptionDao(LocalBook.class);
        }
        return bookMetaDao;
    }

    public RuntimeExceptionDao<LocalBookChapter, Integer> getReadRecordDao() {
        if (readRecordDao == null) {
            readRecordDao = getRuntimeExceptionDao(LocalBookChapter.class);
        }
        return readRecordDao;
    }

    public RuntimeExceptionDao<LocalBookMark, Integer> getLocalBookDao() {
        if (localBookDao == null) {
            localBookDao = getRuntimeExceptionDao(LocalBookMark.class);
        }
        return localBookDao;
    }

    @Override
    public void close() {
        // super.close() runs first; then the ReadRecord, LocalBook, LocalBookChapter and
        // LocalBookMark DAO fields are reset, while bookInfoDao, cacheJobDao and taskDao keep
        // their instances.
        super.close();
        bookshelfDao = null;
        bookMetaDao = null;
        readRecordDao = null;
        localBookDao = null;
    }

    /* 将过去从cache中读取的书架记录迁移数据库中 */
    private boolean migrateBookshelfCache(final SQLiteDatabase db, final ConnectionSource connSource) {
        // Creates the ReadRecord table, then copies each non-null entry of the old bookshelf
        // MemoryCache snapshot into it. Each entry is converted with toV10 and saved only if
        // valid. A caught SQLException ends the copy at that point and makes the method return
        // false.
        try {
            TableUtils.createTable(connSource, ReadRecord.class);
            /* 读取所有的数据 */
            final Object[] records = new MemoryCache<>("cache/bookshelf_cache", Cache.CachePolicy.LRUCache,
                    GlobalConfig.maxItems).snapshot();
            for (final Object entry_obj : records) {
                @SuppressWarnings("unchecked")
                final Map.Entry<String, BookshelfItem> entry = (Map.Entry<String, BookshelfItem>) entry_obj;
                if (null != entry && null != entry.getValue()) {
                    final ReadRecord r = entry.getValue().toV10();
                    if (r.isValid()) {
                        r.save();
                    }
                }
            }
            return true;
        } catch (final SQLException e) {
            LogUtil.logException(TAG, e);
        }
        return false;
    }

    private void upgradeToV10(final SQLiteDatabase db, final ConnectionSource connSource) {
        // 将cache中历史阅读记录拷贝到数据库中
        migrateBookshelfCache(db, connSource);
    }

    private boolean createCacheJobTable(final SQLiteDatabase db, final ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, CacheJob.class);
            return true;
        } catch (final SQLException e) {
            LogUtil.logException(TAG, e);
        }
        return false;
    }

    private void upgradeToV11(final SQLiteDatabase db, final ConnectionSource cs) {
        // The table creation result is ignored; a failure is logged inside createCacheJobTable and
        // the columns are still added.
        createCacheJobTable(db, cs);
        // add column to ReadRecord table
        try {
            // The three statements share one try, so if one fails (for example because SQLite
            // rejects a column that already exists) the rest are skipped and the failure is only
            // logged. The same holds in the other multi-statement steps.
            db.execSQL("ALTER TABLE ReadRecord ADD mCacheStatus INTEGER default 0;");
            db.execSQL("ALTER TABLE ReadRecord ADD mCacheSize INTEGER default 0;");
            db.execSQL("ALTER TABLE ReadRecord ADD mCacheStart INTEGER default 0;");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }
    }

    private void migrateBookshelfSizes() {
        final List<ReadRecord> records = BookshelfController.getInstance().getAllRecords();
        if (records != null && records.size() > 0) {
            // fill in the cache columns of records whose book is cached
            for (final ReadRecord record : records) {
                // Only records whose book has a cached chapter list are touched. Their cache size
                // is ten per chapter, so 300 chapters gives 3000, or 5120 when no metadata is
                // found; start is set to -1 and status to 2.
                if (BookGetter.getInstance().isChapterListCached(record.getBookId())) {
                    final BookMeta book = BookGetter.getInstance().getBookMeta(record.getBookId());
                    if (book == null) {
                        record.setCacheSize(5120);
                    } else {
                        record.setCacheSize(book.getChapterCount() * 10);
                    }
                    record.setCacheStart(-1);
                    record.setCacheStatus(2);
                }
            }
        }
    }

    private boolean createTaskTable(final SQLiteDatabase db, final ConnectionSource cs) {
        try {
            // A failed table creation is logged and the inserts are still attempted.
            TableUtils.createTable(cs, ReadingTask.class);
        } catch (final SQLException e) {
            LogUtil.logException(TAG, e);
        }
        // Inserts one Task row per label, with the label's index as id, so label 0 becomes row 0.
        // Each insert has its own try, so one failed row does not stop the rest. The method
        // returns true in every case, so the check in upgradeToV15 is not triggered by these
        // failures.
        for (int i = 0, j = TaskManager.taskLabels.length; i < j; ++i) {
            try {
                final StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO Task ('id','taskName') VALUES (");
                sb.append(i);
                sb.append(", '");
                sb.append(TaskManager.taskLabels[i]);
                sb.append("');");
                db.execSQL(sb.toString());
            } catch (final Exception e) {
                LogUtil.logException(TAG, e);
            }
        }
        return true;
    }

    private void upgradeToV15(final SQLiteDatabase db, final ConnectionSource cs) {
        if (!createTaskTable(db, cs)) {
            throw new Error("update fail!");
        }
    }

    private void migrateUserExp() {
        try {
            final SharedPreferences prefs = ConfigManager.getPrefs();
            final UserAccount user = UserInfoManager.getInstance().getUserInfo();
            // 用户经验
            int exp = prefs.getInt("personal-exp", 0);
            // Runs only when the stored preference exp is non-zero and the account's exp is still
            // 0, so a converted account is not converted again.
            if (exp != 0 && user.getExp() == 0) {
                // 用户等级
                int level = (int) Math.sqrt(exp / 50);
                // The old level L is 1 + floor(sqrt(exp / 50)) with integer division; its old
                // start is 50·(L−1)² and its new start 25·(L²+L−2). Example: exp 300 gives 300/50
                // = 6, sqrt 2, L 3, old start 200, new start 250.
                level += 1;
                final int oldBeginExp = (level - 1) * 50 * (level - 1);
                final int newBeginExp = (level * level + level - 2) * 25;
                // 按新的等级起点换算经验，只在不减少时采用
                final int converted = exp - oldBeginExp + newBeginExp;
                // The shift from old to new start is −25·(L−1)(L−4): zero at levels 1 and 4,
                // positive at 2 and 3, negative above 4. So exp 300 becomes 350, while exp 1250 (L
                // 6, old 1250, new 1000) would convert to 1000 and stays 1250. Adding the 1000
                // bonus then gives 1350 and 2250.
                if (converted >= exp) {
                    exp = converted;
                }
                exp += 1000; // 老用户赠送1000点经验
                user.setExp(exp);
            }
            // Sex is copied from preferences on every run, even when the exp conversion is
            // skipped; any exception in this method is only logged.
            user.setSex(prefs.getInt("personal-sex", 0));
        } catch (final Exception e) {
            LogUtil.logException(TAG, e);
        }
    }

    private void upgradeToV16(final SQLiteDatabase db, final ConnectionSource cs) {
        // CacheJob table add column "type"
        try {
            db.execSQL("ALTER TABLE CacheJob ADD type INTEGER default 0;");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }
        // ReadRecord table add column "site", "chn", "last_chapter_title"
        try {
            // These three columns get their own try, apart from the CacheJob column, so a failure
            // here does not stop the type column from being added.
            db.execSQL("ALTER TABLE ReadRecord ADD mSite TEXT default '';");

            db.execSQL("ALTER TABLE ReadRecord ADD mCacheChn INTEGER default 0;");
            db.execSQL("ALTER TABLE ReadRecord ADD mCacheLastTitle TEXT default '';");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }
    }

    private boolean createBookInfoTables(final SQLiteDatabase db, final ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, LocalBook.class);
            TableUtils.createTable(cs, LocalBookChapter.class);
            TableUtils.createTable(cs, LocalBookMark.class);
            return true;
        } catch (final SQLException e) {
            LogUtil.logException(TAG, e);
        }
        return false;
    }

    private void upgradeToV17(final SQLiteDatabase db, final ConnectionSource cs) {
        // local book tables
        if (!createBookInfoTables(db, cs)) {
            throw new Error("update fail!");
        }
    }

    private void upgradeToV18(final SQLiteDatabase db, final ConnectionSource cs) {
        // LocalBook add column "importStatus" and "chapterType"
        try {
            db.execSQL("ALTER TABLE LocalBook ADD importStatus INTEGER default 0;");
            db.execSQL("ALTER TABLE LocalBook ADD chapterType INTEGER default 0;");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }
    }

    private void upgradeToV19(final SQLiteDatabase db, final ConnectionSource cs) {
        // ReadRecord add column "mOperId"
        try {
            db.execSQL("ALTER TABLE ReadRecord ADD mOperId TEXT default '';");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }

    }

    private void upgradeToV20(final SQLiteDatabase db, final ConnectionSource cs) {
        try {
            db.execSQL("ALTER TABLE LocalBook ADD gsrc TEXT default '';");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }

    }

    /**
     * Creates the BookMeta table and imports the old file-based book info caches into it through
     * BookGetter. Entries from the permanent file go through updateBookMeta and those from the
     * temporary file through saveBookMeta. Null entries and those whose converted BookMeta is not
     * valid are skipped. A failed table creation is only logged and the import still runs.
     */
    private void upgradeToV21(final SQLiteDatabase db, final ConnectionSource connSource) {
        try {
            // 创建书籍缓存表
            TableUtils.createTable(connSource, BookMeta.class);
        } catch (final SQLException e) {
            LogUtil.logException(TAG, e);
        }
        // 读取图书缓存到数据库中
        final BookGetter bookGetter = BookGetter.getInstance();
        // 永久图书
        final Object[] permanentEntries = new MemoryCache<>("cache/bookinfo_permanently_cachemeta.info",
                Cache.CachePolicy.LRUCache, GlobalConfig.maxItems).snapshot();
        for (final Object entryObj : permanentEntries) {
            @SuppressWarnings("unchecked")
            final Map.Entry<String, BookInfo> entry = (Map.Entry<String, BookInfo>) entryObj;
            if (null != entry && null != entry.getValue()) {
                final BookMeta book = BookMeta.fromBookInfo(entry.getValue());
                if (book.isValid()) {
                    bookGetter.updateBookMeta(book.getId(), book);
                }
            }
        }
        // 临时图书
        final Object[] temporaryEntries = new MemoryCache<>("cache/bookinfo_temporarily_cachemeta.info",
                Cache.CachePolicy.LRUCache, GlobalConfig.maxItems).snapshot();
        for (final Object entryObj : temporaryEntries) {
            @SuppressWarnings("unchecked")
            final Map.Entry<String, BookInfo> entry = (Map.Entry<String, BookInfo>) entryObj;
            if (null != entry && null != entry.getValue()) {
                final BookMeta book = BookMeta.fromBookInfo(entry.getValue());
                if (book.isValid()) {
                    bookGetter.saveBookMeta(book.getId(), book);
                }
            }
        }
    }

    private void upgradeToV22(final SQLiteDatabase db, final ConnectionSource cs) {
        // ReadRecord add column "mReadMode"
        // BookMeta add column "mReadMode" and "mSiteBookId"
        try {
            db.execSQL("ALTER TABLE ReadRecord ADD mReadMode INTEGER default 0;");
            // BookMeta's mReadMode defaults to -1, unlike ReadRecord's, which defaults to 0.
            db.execSQL("ALTER TABLE BookMeta ADD mReadMode INTEGER default -1;");
            db.execSQL("ALTER TABLE BookMeta ADD mSiteBookId TEXT default '';");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }

    }

    private void upgradeToV23(final SQLiteDatabase db, final ConnectionSource connSource) {
        try {
            db.execSQL("ALTER TABLE ReadRecord ADD mIsAutoTrans BOOLEAN default false;");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }
    }

    private void upgradeToV24(final SQLiteDatabase db, final ConnectionSource connSource) {
        try {
            db.execSQL("ALTER TABLE ReadRecord ADD mIsNoticeTrans BOOLEAN default 1;");
        } catch (final Exception ex) {
            LogUtil.logException(TAG, ex);
        }
    }
}
