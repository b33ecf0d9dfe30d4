/*
 * Checks the SQLite file that DataBaseHelper builds. After a real start, Novel.db must be at
 * version 24 with its tables, some Task rows and the ReadRecord columns. A copy set back to
 * version 23 must gain the dropped column when a new helper opens it at version 24.
 */
package com.zalratec.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Novel.db as the start creates it, and an older one upgraded. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void startCreatesNovelDbAtVersion24WithItsTablesAndAnOlderOneIsUpgraded() throws Exception {
        Activity splash = AppRun.launch();
        AppRun.runUntil("the splash to finish", 100, 60000, splash::isFinishing);
        // the database the app opened (ORMLite keeps one helper per process)
        File file = new File(OpenHelperManager.getHelper(splash, DataBaseHelper.class).getReadableDatabase().getPath());
        assertEquals("Novel.db", file.getName());
        File old = splash.getDatabasePath("Old.db");

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(24, db.getVersion());
        for (String table : Arrays.asList("ReadRecord", "BookMeta", "CacheJob", "Task", "LocalBook", "LocalBookChapter", "LocalBookMark")) {
            // An empty column list fails with the table's name as the message.
            assertFalse(table, columns(db, table).isEmpty());
        }
        assertTrue(columns(db, "ReadRecord").containsAll(Arrays.asList("mCacheStatus", "mSite", "mOperId", "mReadMode", "mIsAutoTrans", "mIsNoticeTrans")));
        // The Task table is filled at creation, not left empty.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM Task", null)) {
            c.moveToFirst();
            assertTrue(c.getInt(0) > 0);
        }
        // Closed before the copy, so no open connection is writing to the file while it is copied.
        db.close();

        // an install at version 23: ReadRecord lacks the column that version 24 adds
        old.getParentFile().mkdirs();
        Files.copy(file.toPath(), old.toPath());
        SQLiteDatabase v23 = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        v23.execSQL("ALTER TABLE ReadRecord DROP COLUMN mIsNoticeTrans");
        v23.setVersion(23);
        v23.close();
        // Opening at version 24 over a file marked 23 takes the helper's upgrade path, which must
        // add mIsNoticeTrans back.
        DataBaseHelper helper = new DataBaseHelper(splash, "Old.db", null, 24);
        helper.open();
        assertTrue(columns(helper.getReadableDatabase(), "ReadRecord").contains("mIsNoticeTrans"));
        assertEquals(24, helper.getReadableDatabase().getVersion());
        helper.close();
    }
}
