/*
 * Tests plugin download through DownloadManager. A custom shadow supplies the cursor behaviour the
 * app reads. Before each test, the plugin files are deleted, the process state is reset, Wi-Fi is
 * set, and the server's voice size is saved and restored after each test. One test picks a font in
 * the local reader, finishes its download as the system would, and checks the toast, the chosen
 * font, the file's length and its font signature. The other makes the server list the wrong size
 * for the voice file, sees it refused, then restores the size and sees a second request succeed.
 */
package com.zalratec.control;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.suku.book.R;
import com.zalratec.localreader.LocalBookReaderActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;
import unnamed.ReadSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A font plugin downloaded from the reader's menu and used; the voice plugin's size check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginManagerTest.Downloads.class)
public class PluginManagerTest {

    /** The download manager's cursors, with the isAfterLast and local file name Robolectric's fake cursor lacks. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isAfterLast() {
                    // True once the position reaches the count. With one row, moveToNext from row
                    // 0 reaches position 1 and ends the loop.
                    return getPosition() >= getCount();
                }

                @Override
                public String getString(int column) {
                    if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                    }
                    return super.getString(column);
                }
            };
        }
    }

    static DownloadManager dm() {
        return (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The system finishes the download it was given and tells the app. */
    static void finish(String urlEnd) throws Exception {
        // Finds the request queued for this URL, writes its file, then broadcasts completion with
        // its id and lets the app handle it.
        DownloadManager.Request r = ConfigUpdaterTest.request(dm(), urlEnd);
        ConfigUpdaterTest.download(r);
        AppRun.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(r).getId()));
        AppRun.idle();
    }

    /**
     * These are the plugin sizes the test server lists, keyed by the file path under the server.
     */
    static JSONObject sizes() {
        return AppRun.server().data().app.optJSONObject("plugins");
    }

    /**
     * The server outlives each test, so the voice size listed is saved here and put back
     * afterwards.
     */
    private Object voiceSize;

    /** The server's data outlives the test (one server per JVM). */
    @org.junit.After
    public void restore() throws Exception {
        sizes().put("speakV1.irf", voiceSize);
    }

    @Before
    public void wifi() throws Exception {
        voiceSize = sizes().get("speakV1.irf");
        for (int id : new int[]{PluginManager.CDE_SPEAK_V1_0, PluginManager.FONT_FZ_MWT}) {
            // The files are deleted before the reset, so no state is rebuilt from a file left by
            // an earlier test.
            new File(PluginManager.getInstance().getFilePath(id)).delete(); // a new install has no plugin
        }
        ConfigUpdaterTest.newProcess();
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Wi-Fi the download is offered with the Wi-Fi prompt, which each test confirms.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aFontChosenInTheReaderIsDownloadedCheckedAndUsed() throws Exception {
        File txt = new File(AppRun.app().getFilesDir(), "story.txt");
        Files.write(txt.toPath(), "第一章 开始\n很久很久以前。\n".getBytes("UTF-8"));
        LocalBookReaderActivity reader = AppRun.start(new Intent(Intent.ACTION_VIEW)
                .setClass(AppRun.app(), LocalBookReaderActivity.class).setDataAndType(Uri.fromFile(txt), "text/plain"));
        reader.showMenu();
        AppRun.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.read_font_mwt).performClick();
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick(); // download on Wi-Fi: yes
        AppRun.idle();
        // The font stays SYSTEM until its file has finished downloading.
        assertEquals(ReadSettings.ReadFont.SYSTEM, ReadSettings.getInstance().getReadFont());

        finish("/fonts/fz-mwt.ttf");
        assertEquals(reader.getString(R.string.more_setting_plugin_finish_font), ShadowToast.getTextOfLatestToast());
        assertEquals(ReadSettings.ReadFont.MWT, ReadSettings.getInstance().getReadFont());
        File font = new File(PluginManager.getInstance().getFilePath(PluginManager.FONT_FZ_MWT));
        // The file on disk must be exactly the size the server lists for it.
        assertEquals(((Number) sizes().get("fonts/fz-mwt.ttf")).longValue(), font.length());
        byte[] head = Files.readAllBytes(font.toPath());
        // TrueType starts with bytes 00 01, "true" or "ttcf" start with 't', and OpenType CFF
        // starts with "OTTO".
        assertTrue(head[0] == 0 && head[1] == 1 || head[0] == 't' || head[0] == 'O'); // a TrueType/OpenType file
    }

    @Test
    public void aVoicePluginOfTheWrongSizeIsRefused() throws Exception {
        // A listed size of 4096 does not match the real file, so the size check must fail.
        sizes().put("speakV1.irf", 4096L);
        PluginManager plugins = PluginManager.getInstance();
        final PluginManager.DownloadStatus[] seen = new PluginManager.DownloadStatus[1];
        // The observer keeps only the latest status it was sent for plugin 5001.
        PluginManager.PluginDownloadObserver observer = new PluginManager.PluginDownloadObserver(AppRun.app(), 5001) {
            @Override
            public void onStatusChanged(PluginManager.DownloadStatus status) {
                seen[0] = status;
            }
        };
        plugins.ensureDownload(5001, observer);
        finish("/plugin/speakV1.irf");
        // A byte count of -1 is how the refusal is reported.
        assertEquals(-1, seen[0].bytesDownloaded);
        assertFalse(plugins.isFileComplete(5001));

        sizes().put("speakV1.irf", voiceSize);
        plugins.ensureDownload(5001, observer); // the finished, incomplete download is dropped and asked again
        finish("/plugin/speakV1.irf");
        assertTrue(plugins.isFileComplete(5001));
        // After the retry, the reported byte count is the whole file's.
        assertEquals(12045218L, seen[0].bytesDownloaded);
        // Unregisters the observer so it gets no status after the test.
        observer.unregister();
    }
}
