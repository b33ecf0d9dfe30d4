/*
 * Exercises the cache manager's novel tab against two server-shelf books. A whole-book download of
 * 1002 is queued through DownloadController, as the reader would do, and the test then opens the
 * manager from the shelf's more menu. It pauses the waiting job, resumes everything with "start
 * all", and runs the download worker until the job disappears. It then checks that refreshing an
 * up-to-date cache only shows a toast, and that deleting removes the row and invalidates the shelf
 * record. The rows and click helpers read and act on list rows by their visible text.
 */
package com.zalratec.activity;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.DownloadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testharness.AppRun;
import unnamed.Job;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cache manager's novel tab: pause, start all, refresh and delete caches. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerActivityTest {

    /**
     * Flattens every row's texts into one list, so a header such as "下载更新" and a book title can be
     * searched alike.
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(AppRun.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** Clicks the view with the id in the list row showing the text. */
    static void click(ListView list, String text, int id) {
        // Each row is freshly inflated, and the click goes to the view with the given id inside
        // the first row that shows the text.
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (AppRun.texts(v).contains(text)) {
                v.findViewById(id).performClick();
                AppRun.idle();
                // Some buttons ask first, about mobile data or about deleting. Any dialog still
                // showing is confirmed so the action goes through.
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    clickDialog(R.id.recharge_finish); // "download on mobile data?" / "delete?"
                }
                return;
            }
        }
        throw new AssertionError(text + " not listed: " + rows(list));
    }

    @Test
    public void novelCachesPauseStartAllRefreshAndDelete() throws Exception {
        freshProcess();
        onServerShelf("1001", 0, "", 0);
        onServerShelf("1002", 0, "", 0);
        MainActivity main = openShelf("星海拾光");
        // The download worker lives in a service that must be followed, or the queued job never
        // runs.
        AppRun.followService(); // the download worker
        DownloadController.getInstance().startDownload(main, "1002", 0, 4, 0, null); // as the reader asks
        AppRun.idle();
        // The mobile-data notice appears only under some conditions, so it is confirmed only when
        // showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            clickDialog(R.id.recharge_finish);
        }

        main.findViewById(R.id.actionbar_imagebutton_more).performClick();
        clickDialog(0); // "cache manager"
        CacheManagerActivity manager = AppRun.start(started());
        ListView list = manager.findViewById(R.id.listview_cache_jobs);
        assertTrue(rows(list).toString(), rows(list).contains("星海拾光"));
        // The job has not run yet, so the row's op button moves it from waiting to PAUSE.
        click(list, "星海拾光", R.id.image_view_cache_op); // pause the waiting job
        assertEquals(Job.JobState.PAUSE, DownloadController.getInstance().getJob("1002").getState());

        click(list, "全部缓存", R.id.textview_cache_manager_cache_all); // start all
        // Keeps running the worker until DownloadController drops job 1002, i.e. until the cache
        // is complete.
        AppRun.runUntil("the cache of 星海拾光", 200, 30000, () -> !DownloadController.getInstance().hasJob("1002"));
        // The list refreshes on its own schedule, so this waits until the cached section's "下载更新"
        // header appears.
        AppRun.waitFor("the cached section", 5000, () -> rows(list).contains("下载更新"));
        // The same cache status that ContentActivityDownloadTest expects after a whole book is
        // cached.
        assertEquals(2, BookshelfController.getInstance().findRecord("1002").getCacheStatus());

        // up to date: nothing to refresh
        click(list, "下载更新", R.id.textview_cache_manager_cache_all);
        // Every chapter is already cached, so refresh reports there is nothing to update instead
        // of queuing a job.
        assertEquals(manager.getString(R.string.cache_manager_no_need_refresh), ShadowToast.getTextOfLatestToast());

        click(list, "星海拾光", R.id.image_view_cache_delete);
        AppRun.waitFor("the deletion", 10000, () -> !rows(list).contains("星海拾光"));
        // The shelf record for 1002 is no longer valid after the delete.
        assertFalse(BookshelfController.getInstance().isValidRecord(BookshelfController.getInstance().findRecord("1002")));
    }
}
