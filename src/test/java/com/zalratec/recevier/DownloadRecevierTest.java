/*
 * Tests the receiver of the system's DOWNLOAD_COMPLETE broadcast, with the
 * PluginManagerTest.Downloads shadow installed. enqueue places a download in the app's public
 * hsreader-download folder. complete broadcasts that download's id and idles the looper so the
 * receiver runs. The test then reads GlobalConfig.hasNewVersion and the latest toast to see how
 * each download was handled.
 */
package com.zalratec.recevier;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.suku.book.R;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.PluginManagerTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;
import unnamed.GlobalConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system's DOWNLOAD_COMPLETE for an ebook the app downloads into /hsreader-download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginManagerTest.Downloads.class)
public class DownloadRecevierTest {

    @org.junit.Before
    public void newProcess() {
        unnamed.ConfigUpdaterTest.newProcess();
    }

    /** An ebook download into the app's public folder (BookIntroPage, discovery results). */
    static long enqueue(DownloadManager dm, String gid) {
        // The file is named after the gid, and the failure toast shows that name, as "<gid>.txt".
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse("http://ebook-api.example/ebook/" + gid + ".txt"));
        r.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("/hsreader-download"), gid + ".txt")));
        return dm.enqueue(r);
    }

    static void complete(long id) {
        AppRun.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRun.idle();
    }

    @Test
    public void aFinishedEbookSetsTheNewFlagAndAFailedOneIsToasted() throws Exception {
        String gid = AppRun.server().data().ebooks.get(0).gid;
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Clears the flag first, so a true value afterwards can come only from this download.
        ConfigManager.setEbookDownloadHasNew(false);

        long ok = enqueue(dm, gid);
        ConfigUpdaterTest.download(shadowOf(dm).getRequest(ok)); // the system fetches it
        complete(ok);
        assertTrue(GlobalConfig.hasNewVersion);
        // The prefs are read only after applyEdits, so the stored key is checked as well as
        // GlobalConfig.
        ConfigManager.applyEdits();
        assertTrue(ConfigManager.getPrefs().getBoolean("ebook-download-has-new", false));

        ConfigManager.setEbookDownloadHasNew(false);
        long failed = enqueue(dm, "missing");
        // Marks this request as failed, so the receiver finds a failure for its id.
        shadowOf(shadowOf(dm).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        complete(failed);
        assertFalse(GlobalConfig.hasNewVersion);
        // The toast is the file name followed by the failure text, here "missing.txt" plus that
        // string.
        assertEquals("missing.txt" + AppRun.app().getString(R.string.community_dowload_finish_fail), ShadowToast.getTextOfLatestToast());

        // another app's download is not this app's business
        DownloadManager.Request other = new DownloadManager.Request(Uri.parse("http://ebook-api.example/ebook/" + gid + ".txt"));
        // A successful download outside hsreader-download. The flag, false since the failed case,
        // must stay false.
        other.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("Download"), "x.txt")));
        long otherId = dm.enqueue(other);
        shadowOf(other).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(otherId);
        assertFalse(GlobalConfig.hasNewVersion);
    }
}
