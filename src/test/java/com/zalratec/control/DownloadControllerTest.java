/*
 * Downloads two books for offline reading through the service's worker and listens for its
 * progress and finish broadcasts. A receiver registered on the application collects every
 * broadcast into a list. runUntil polls finished() until the finish broadcast for that book
 * arrives. The test then checks the cached chapters, the record's cache status and local mode, and
 * that the job has been removed. The second book is a wap book, and the server's request log shows
 * that its chapter pages were fetched.
 */
package com.zalratec.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testharness.AppRun;
import unnamed.ReadRecord;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Offline download of a book's chapters by the MainService worker (native and wap books). */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    /** Asks for the whole book as the reader's "download" does, confirming on mobile data. */
    static void download(MainActivity main, String bid, int chapters, int type) {
        // This asks for chapters 0 up to the given count. The tests pass type 0 for the native
        // book and 3 for the wap book.
        DownloadController.getInstance().startDownload(main, bid, 0, chapters, type, null);
        AppRun.idle();
        // A dialog is confirmed only if one is showing. The download may be asked to be confirmed
        // on mobile data, and otherwise none comes up.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            clickDialog(R.id.recharge_finish);
        }
    }

    @Test
    public void chaptersAreDownloadedWithProgressAndFinishBroadcasts() throws Exception {
        freshProcess();
        onServerShelf("1001", 0, "", 0);
        onServerShelf("1002", 0, "", 0).readMode = 1;
        MainActivity main = openShelf("星海拾光");
        // A copy-on-write list lets broadcasts be added while finished() iterates over it.
        List<Intent> heard = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter(DownloadReceiver.progressAction);
        filter.addAction(DownloadReceiver.finishAction);
        AppRun.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        AppRun.followService(); // MainService, started by MainActivity, runs the download worker

        download(main, "1001", 5, 0);
        assertTrue(DownloadController.getInstance().hasJob("1001"));
        AppRun.runUntil("the download of 1001", 200, 30000, () -> finished(heard, "1001"));
        for (int n = 1; n <= 5; n++) {
            // Chapter ids are the book's source id, then a dash and the chapter number, from 1 to
            // 5.
            assertTrue("chapter " + n, BookGetter.getInstance().isChapterCached("1001", "21001-" + n));
        }
        ReadRecord record = BookshelfController.getInstance().findRecord("1001");
        // A whole-book download leaves cache status 2 and puts the record into local mode.
        assertEquals(2, record.getCacheStatus());
        assertTrue(record.isLocalMode());
        assertFalse(DownloadController.getInstance().hasJob("1001"));
        assertTrue(heard.stream().anyMatch(i -> DownloadReceiver.progressAction.equals(i.getAction())
                && "1001".equals(i.getStringExtra(DownloadReceiver.bookIdExtra))));

        // a wap book: its chapter list and each chapter's page from the source site
        download(main, "1002", 4, 3);
        AppRun.runUntil("the download of 1002", 200, 30000, () -> finished(heard, "1002"));
        assertEquals(2, BookshelfController.getInstance().findRecord("1002").getCacheStatus());
        // The fourth chapter's page was fetched from the source site, so the whole chapter list
        // was walked.
        assertTrue(AppRun.server().data().requestLog.toString().contains("/book/21002/4.html"));
    }

    /**
     * Returns true at the first finish broadcast for this book, and fails right there if its
     * result extra is false or missing. Progress broadcasts and other books are skipped.
     */
    static boolean finished(List<Intent> heard, String bid) {
        for (Intent i : heard) {
            if (DownloadReceiver.finishAction.equals(i.getAction()) && bid.equals(i.getStringExtra(DownloadReceiver.bookIdExtra))) {
                assertTrue("finished without success", i.getBooleanExtra(DownloadReceiver.resultExtra, false));
                return true;
            }
        }
        return false;
    }
}
