/*
 * Hosts BookShelfRecentFragment in a bare FragmentActivity and starts several shelf screens
 * directly by intent, checking that each one works on its own. ShelfFixture sets up a fresh
 * process with one local book and two server shelf records. The fragment first shows the local row
 * and the Add books tile, and a pull to refresh brings in the server books. The area screens must
 * stay open. The local books screen and the download manager must each start a reader for the item
 * tapped.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.widget.pull.PullToRefreshListGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import testharness.AppRun;
import unnamed.LocalBook;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The screens nothing in the app opens work when opened by intent. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfRecentFragmentTest {

    @Test
    public void unreferencedShelfScreensWorkWhenOpened() throws Exception {
        freshProcess();
        LocalBook story = localBook("story");
        onServerShelf("1001", 0, "", 0);
        onServerShelf("1002", 0, "", 0);

        // A plain FragmentActivity is enough as the host, so the fragment runs without
        // MainActivity around it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookShelfRecentFragment recent = new BookShelfRecentFragment();
        // commitNow attaches the fragment at once, and the idle that follows lets its lifecycle
        // reach resumed before the assertion.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recent).commitNow();
        AppRun.idle();
        assertTrue(recent.isResumed());
        String localRow = host.getString(R.string.bookshelf_local_area_title);
        AppRun.waitFor("the local books' row", 10000, () -> rows(host).toString().contains(localRow));
        assertTrue(rows(host).toString().contains("Add books"));
        PullToRefreshListGridView pull = host.findViewById(R.id.grid_view_book_list);
        pull.setRefreshing(); // syncs the shelf, then lists it
        // Both server books show only after the refresh ends, which this poll waits for.
        AppRun.waitFor("the pull to end", 20000, () -> !pull.isRefreshing());
        assertTrue(rows(host).toString().contains("青云剑歌"));
        assertTrue(rows(host).toString().contains("星海拾光"));

        // Each area screen counts as working if it has not finished itself right after starting.
        assertFalse(AppRun.start(new Intent(AppRun.app(), BookShelfFatAreaActivity.class)).isFinishing());
        assertFalse(AppRun.start(new Intent(AppRun.app(), BookShelfFavoritesAreaActivity.class)).isFinishing());

        BookShelfLocalBookActivity local = AppRun.start(new Intent(AppRun.app(), BookShelfLocalBookActivity.class));
        ListView books = local.findViewById(R.id.listview_bookshelf_favorites_area);
        AppRun.waitFor("the local books", 10000, () -> books.getAdapter().getCount() == 1);
        books.performItemClick(books.getAdapter().getView(0, null, books), 0, 0);
        Intent read = started();
        assertEquals(LocalBookReaderActivity.class.getName(), read.getComponent().getClassName());
        // The local reader is keyed by the local book's numeric bid, sent as the int extra bookid.
        assertEquals(story.getBid(), read.getIntExtra("bookid", 0));

        // the old download manager lists /hsreader-download; a .txt opens in the reader
        File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        dir.mkdirs();
        // The nanoTime suffix makes the name unique, so a file left in the shared folder cannot be
        // mistaken for this one's row.
        File tale = new File(dir, "tale-" + System.nanoTime() + ".txt");
        Files.write(tale.toPath(), "第一章 开始\n很久以前。\n".getBytes("UTF-8"));
        DiscoverDownloadManagerActivity downloads = AppRun.start(new Intent(AppRun.app(), DiscoverDownloadManagerActivity.class));
        ListView files = downloads.findViewById(R.id.listview);
        // Other files may already sit in the folder, so adapter positions are scanned until the
        // row showing the new file's name is found.
        int p = 0;
        while (!AppRun.texts(files.getAdapter().getView(p, null, files)).contains(tale.getName())) {
            p++;
        }
        List<String> row = AppRun.texts(files.getAdapter().getView(p, null, files));
        // A .txt row shows "text / " at the start of its second text.
        assertTrue(row.toString(), row.get(1).startsWith("text / "));
        files.performItemClick(files.getAdapter().getView(p, null, files), p, p);
        read = started();
        // The file opens through an ACTION_VIEW intent whose data path is the file itself, and a
        // toast reports it was added.
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals(tale.getPath(), read.getData().getPath());
        assertEquals(downloads.getString(R.string.discover_txt_added), ShadowToast.getTextOfLatestToast());
        // Deleting the file leaves the shared download folder as it was found.
        tale.delete();
    }
}
