/*
 * Shared setup and driving steps for the shelf tests; this class is not a test itself. Tests call
 * freshProcess first to clear statics carried over from earlier tests. They then seed the server
 * shelf with onServerShelf or add local books with localBook, open the app with openShelf, and act
 * on the shelf with tap, rows, clickDialog and started. serverShelf is keyed by this device's id,
 * so entries put there are the ones the app sees when it syncs.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.suku.book.R;
import com.utils.TimeUtils;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.DirectoryMap;
import com.zalratec.control.DownloadController;
import com.zalratec.control.UserInfoManager;
import com.zalratec.localreader.BookStore;
import com.zalratec.widget.GridView;
import com.zalratec.widget.pull.PullToRefreshListGridView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubs.server.DataSet;
import testharness.AppRun;
import unnamed.GlobalConfig;
import unnamed.LocalBook;

import static org.junit.Assert.assertTrue;

/** Steps shared by the shelf tests: a fresh shelf, the server's copy, taps on the shelf grid. */
public final class ShelfFixture {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ShelfFixture() {
    }

    /**
     * Statics outlive a test method under Robolectric: the shelf singletons, the ormlite helper
     * of the last test's Novel.db and the server's shelves start anew here.
     */
    public static void freshProcess() throws InterruptedException {
        // In a new JVM the app's worker thread builds UserInfoManager (reading preferences) as the
        // Application starts; the main looper runs meanwhile so neither waits on the other.
        for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(UserInfoManager.class, "instance") == null; i++) {
            // At most 100 rounds with a 10 ms sleep each, so after roughly one second plus idle
            // time the loop gives up and the reset goes on even if the instance is still null.
            AppRun.idle();
            Thread.sleep(10);
        }
        // Clearing ormlite's cached helper and its count makes the next use open a new helper, and
        // clearing the DAO cache drops DAOs bound to the old one.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        DaoManager.clearCache();
        for (Class<?> c : new Class<?>[]{BookshelfController.class, BookStore.class, BookGetter.class, DownloadController.class}) {
            // The next getInstance() on each of these classes builds a new singleton.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Fixed starting values for each test: online, no automatic updates, a page size of 10 and
        // an empty default URL.
        GlobalConfig.offlineMode = false;
        GlobalConfig.autoUpdate = false;
        GlobalConfig.pageSize = 10;
        GlobalConfig.defaultUrl = "";
        DirectoryMap.getInstance().pruneUnused();
        // Empties this device's server shelf, so each test seeds only what it needs.
        serverShelf().clear();
    }

    public static Map<String, DataSet.ShelfEntry> serverShelf() {
        // The shelf is keyed "uid:" followed by the device id, so it is the same map the app's
        // sync reaches.
        return AppRun.server().data().shelf("uid:" + UserInfoManager.getDeviceId2());
    }

    public static DataSet.ShelfEntry onServerShelf(String bid, int area, String areaName, int cidx) {
        DataSet.ShelfEntry e = new DataSet.ShelfEntry();
        e.bid = bid;
        e.areaId = area;
        e.areaName = areaName;
        e.cidx = cidx;
        // The read date follows the chapter index; for example cidx 3 gives 1003, so a later
        // chapter also means a later read date. modified is in seconds.
        e.readerdate = 1000 + cidx;
        e.modified = System.currentTimeMillis() / 1000;
        serverShelf().put(bid, e);
        return e;
    }

    public static File textFile(String name, String text) throws Exception {
        File f = new File(AppRun.app().getFilesDir(), name);
        // UTF-8 is written explicitly so the Chinese text reads back the same.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    public static LocalBook localBook(String name) throws Exception {
        // The default text is one chapter heading line followed by one body line.
        return localBook(name, "第一章 开始\n从前有座山。\n");
    }

    /** A .txt in the app's files, imported (not yet split into chapters). */
    public static LocalBook localBook(String name, String text) throws Exception {
        LocalBook b = new LocalBook();
        b.setBname(name);
        b.setBookPath(textFile(name + ".txt", text).getPath());
        b.setLastReadTime(new Date());
        b.setChapterIndex(-1);
        b.setImportStatus(2);
        // Returns the object that addBook hands back, not b itself.
        return BookStore.getInstance().addBook(b);
    }

    /** Launcher -> splash -> MainActivity (shelf tab), waiting until the shelf shows the text. */
    public static MainActivity openShelf(String shown) {
        Activity splash = AppRun.launch();
        AppRun.runUntil("the splash", 100, 60000, splash::isFinishing);
        MainActivity main = AppRun.followActivity();
        // Matches against the joined text of all cells, so a substring of any cell's text is
        // enough.
        AppRun.waitFor("the shelf to show " + shown, 20000, () -> rows(main).toString().contains(shown));
        AppRun.advance(1500); // the pull header closes
        return main;
    }

    /** The shelf contacts the server at most every 5 s (real time). */
    public static void waitSyncInterval() {
        // Polls for up to 7 s until at least 5 seconds have passed since the shelf controller's
        // last update.
        AppRun.waitFor("5 s since the last sync", 7000,
                () -> TimeUtils.now() - BookshelfController.getInstance().getLastUpdate() >= 5);
    }

    public static GridView grid(Activity a) {
        // Unwraps the pull-to-refresh wrapper to the GridView inside it.
        return ((PullToRefreshListGridView) a.findViewById(R.id.grid_view_book_list)).getRefreshableView();
    }

    /** The texts of each cell of the shelf adapter (list mode: one cell per row). */
    public static List<List<String>> rows(Activity a) {
        ListAdapter adapter = ((PullToRefreshListGridView) a.findViewById(R.id.grid_view_book_list)).getAdpter();
        List<List<String>> out = new ArrayList<List<String>>();
        // A missing adapter gives an empty list. Each cell is built through the adapter, so cells
        // off screen are counted too.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(AppRun.texts(adapter.getView(i, null, grid(a))));
        }
        return out;
    }

    /** Taps (or long-presses) the shelf cell showing the text, in the open folder when dir is true. */
    public static void tap(Activity a, String text, boolean longPress, boolean dir) {
        // When dir is true the search runs in the open folder's grid instead of the main shelf
        // grid.
        GridView g = dir ? (GridView) a.findViewById(R.id.grid_view_dir_book_list) : grid(a);
        ListAdapter adapter = g.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            // Every cell is built through the adapter, so one off screen can still be found; its
            // position is passed as both the position and the id.
            View v = adapter.getView(p, null, g);
            if (AppRun.texts(v).contains(text)) {
                if (longPress) {
                    // A long press calls the listener directly, and it throws NullPointerException
                    // if the grid has none.
                    g.getOnItemLongClickListener().onItemLongClick(g, v, p, p);
                } else {
                    g.performItemClick(v, p, p);
                }
                AppRun.idle();
                return;
            }
        }
        // The failure message lists the shelf as currently shown.
        throw new AssertionError(text + " not on the shelf: " + rows(a));
    }

    public static void tap(Activity a, String text) {
        tap(a, text, false, false);
    }

    /** Clicks the view with the id in the last dialog shown (option menus number their items 0, 1 ...). */
    public static void clickDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        AppRun.idle();
    }

    /** The next activity the app started (system permission requests skipped). */
    public static Intent started() {
        Intent next = AppRun.nextStartedActivity();
        // Intents without a component are skipped. If the queue runs out, next becomes null and
        // the assertion below fails.
        while (next != null && next.getComponent() == null) {
            next = AppRun.nextStartedActivity();
        }
        assertTrue("no activity started", next != null);
        return next;
    }
}
