/*
 * Checks that the running main service follows connectivity broadcasts and writes staged settings
 * edits when it stops. On each broadcast it should update the download controller's network type
 * and append a NETSTATUS entry to the stat log. The test first walks the launcher, the splash and
 * the home screen, then takes over the service the home screen started. That way the service
 * exists and has run onStartCommand before any broadcast is sent.
 */
package com.zalratec.service;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalratec.control.ConfigManager;
import com.zalratec.control.DownloadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import testharness.AppRun;
import unnamed.Job;
import unnamed.StatCounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The service the home screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * Sets the active network on the shadowed ConnectivityManager before broadcasting, so a
     * receiver that queries the manager sees the new value; null means no active network.
     * Receivers run on the paused main looper, so idle() is what actually delivers the broadcast.
     */
    private static void connectivityChanges(NetworkInfo active) {
        ConnectivityManager cm = AppRun.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(active);
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle();
    }

    /**
     * Reads the newest stat log entry; an empty log makes get(-1) throw, failing the test when the
     * service logged nothing.
     */
    private static StatCounter.LogEntry lastLog() {
        List<StatCounter.LogEntry> logs = StatCounter.getInstance().getLogs();
        return logs.get(logs.size() - 1);
    }

    @Test
    public void serviceFollowsConnectivityForDownloadsAndStatsAndFlushesSettings() throws Exception {
        Activity splash = AppRun.launch();
        AppRun.runUntil("the splash to finish", 100, 60000, splash::isFinishing);
        AppRun.followActivity();
        ServiceController<MainService> service = AppRun.followService();
        // Half a second of real time for the service's own threads, which run outside the paused
        // looper, before the first broadcast.
        Thread.sleep(500);

        connectivityChanges(null);
        assertEquals(Job.NetworkType.NONE, DownloadController.getInstance().getNetworkType());
        assertEquals("NETSTATUS", lastLog().key);
        // Status 0 goes with no network here and 2 with Wi-Fi below; the test pins these values as
        // they stand.
        assertEquals(0, lastLog().status);

        connectivityChanges(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Job.NetworkType.WIFI, DownloadController.getInstance().getNetworkType());
        assertEquals(2, lastLog().status);

        // an edit staged on the settings editor is written when the service flushes (here: on stop)
        SharedPreferences prefs = ConfigManager.getPrefs();
        boolean grid = prefs.getBoolean("bookshelf-use-gridview", false);
        ConfigManager.getEditor().putBoolean("bookshelf-use-gridview", !grid);
        // The staged edit is not yet visible through prefs, which shows nothing wrote it before
        // the flush.
        assertEquals(grid, prefs.getBoolean("bookshelf-use-gridview", false));
        // destroy() runs the service's onDestroy, the point at which this test expects the flush.
        service.destroy();
        assertEquals(!grid, prefs.getBoolean("bookshelf-use-gridview", false));
    }
}
