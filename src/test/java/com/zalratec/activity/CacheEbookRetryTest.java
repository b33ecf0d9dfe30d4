/*
 * Covers the ebook tab's downloading and cached sections as the system DownloadManager reports
 * them. Two shadows make the platform behave realistically: HostDownloads filters query results by
 * requested states, and DeviceStorage keeps public folders under external storage. The test
 * enqueues one failed and one finished download. It then checks that a retry replaces the failed
 * row with a new request to the same file, and that clearing deletes only finished files. A
 * notifyChange on the fragment's downloads URI stands in for the system announcing new rows.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.control.PluginManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;

import static com.zalratec.activity.CacheEbookManagerFragmentTest.row;
import static com.zalratec.activity.CacheEbookManagerFragmentTest.tap;
import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache manager's ebook tab: a failed download retried, the downloaded files cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CacheEbookRetryTest.HostDownloads.class, CacheEbookRetryTest.DeviceStorage.class,
        DiscoverActivityTest.LegacyStorageRequest.class})
public class CacheEbookRetryTest {

    /** The platform's query gives only the rows in the states asked for. */
    @Implements(DownloadManager.class)
    public static class HostDownloads extends PluginManagerTest.Downloads {
        /**
         * Runs the parent's query, then prunes the wrapped cursor's private requests list in
         * place, so the cursor returned already lacks the unwanted rows.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor c = super.query(query);
            // The status filter set by Query.setFilterByStatus. A null means no filter, and every
            // row is kept.
            Integer states = ReflectionHelpers.getField(query, "mStatusFlags");
            List<DownloadManager.Request> rows = ReflectionHelpers.getField(((CursorWrapper) c).getWrappedCursor(), "requests");
            // DownloadManager statuses are bit flags. For example, asking for PENDING|RUNNING (1|2
            // = 3) drops a FAILED row, since 16 & 3 == 0.
            rows.removeIf(r -> states != null && (shadowOf(r).getStatus() & states) == 0);
            return c;
        }
    }

    /** Public folders lie in the device's external storage (Robolectric puts "/x" at the host's root, shared by all runs). */
    @Implements(Environment.class)
    public static class DeviceStorage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Resolves a public folder such as "/hsreader-download" under the emulated external
            // storage directory, not at the host's root.
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    // Concatenates each row's text list, e.g. "[Caching][part.txt, text / 9.00B, Failed]", so one
    // string shows section headers and rows in order.
    static String shown(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            s.append(AppRun.texts(list.getAdapter().getView(p, null, list)));
        }
        return s.toString();
    }

    @Test
    public void aFailedDownloadIsRetriedAndClearDeletesTheDownloadedFiles() throws Exception {
        freshProcess();
        MainActivity main = openShelf("Add books");
        // the system's rows, as the app enqueues them: one failed after a part, one finished
        File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        dir.mkdirs();
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request failed = new DownloadManager.Request(Uri.parse("http://ebook-api.example/ebook/e2001.txt"))
                .setDestinationInExternalPublicDir("/hsreader-download", "part.txt");
        // The id is kept to prove later that the retry removed this row.
        long old = dm.enqueue(failed);
        shadowOf(failed).setStatus(DownloadManager.STATUS_FAILED);
        // "第一章" is three characters of three UTF-8 bytes each, 9 bytes in all, which the row shows
        // as "9.00B".
        Files.write(new File(dir, "part.txt").toPath(), "第一章".getBytes("UTF-8"));
        DownloadManager.Request done = new DownloadManager.Request(Uri.parse("http://ebook-api.example/ebook/e2002.txt"))
                .setDestinationInExternalPublicDir("/hsreader-download", "done.txt");
        dm.enqueue(done);
        ConfigUpdaterTest.download(done);

        ListView list = CacheEbookManagerFragmentTest.ebookTab(main);
        // Expected order: the Caching header, the failed part.txt, the Cached header with its
        // Clear action, then done.txt. Only a prefix is checked, since the rest of done.txt's row
        // is not asserted.
        assertTrue(shown(list), shown(list).startsWith("[Caching][part.txt, text / 9.00B, Failed][Cached, Clear][done.txt"));

        // retry: the old row goes, the same URL is fetched again into the same file
        tap(list, "part.txt");
        clickDialog(R.id.recharge_finish);
        // The failed request no longer exists in the shadow download manager.
        assertNull(((ShadowDownloadManager) shadowOf(dm)).getRequest(old));
        // A new request is found by its URL path, and its destination must be the very same
        // part.txt.
        DownloadManager.Request again = ConfigUpdaterTest.request(dm, "/ebook/e2001.txt");
        assertEquals(new File(dir, "part.txt").getPath(), shadowOf(again).getDestination().getPath());
        // the system queues the new row and tells the app its rows changed
        shadowOf(again).setStatus(DownloadManager.STATUS_PENDING);
        // Notifying this URI is what makes the fragment reload. The idle call lets the reload
        // finish before the texts are read.
        main.getContentResolver().notifyChange(CacheEbookManagerFragment.DOWNLOADS_URI, null);
        AppRun.idle();
        assertTrue(shown(list), shown(list).contains("[part.txt, text / 9.00B, Downloading 0%]"));

        // clear, confirmed: the downloaded files go, the running download stays
        list.getAdapter().getView(row(list, "Clear"), null, list).findViewById(R.id.textview_cache_manager_cache_all).performClick();
        clickDialog(R.id.recharge_finish);
        // Clearing runs off the main thread, so this waits up to 10000 ms for done.txt to leave
        // the list.
        AppRun.waitFor("the clear", 10000, () -> !shown(list).contains("done.txt"));
        assertFalse(new File(dir, "done.txt").exists());
        // With nothing left in it, the Cached section and its header vanish entirely. Only the
        // running download stays.
        assertEquals("[Caching][part.txt, text / 9.00B, Downloading 0%]", shown(list));
    }
}
