/*
 * Turns on read-aloud from the reader's menu and follows it through several paragraphs. The first
 * press finds the voice plugin missing, and the test plays the system's part: it confirms the
 * Wi-Fi download, writes the file and broadcasts the completion. The second press binds TtsServer,
 * which is created in this process and handed to the shadow so that bindService reaches its
 * binder. A polling predicate then samples the view's private speak cursor, records each new range
 * spoken, and checks from rendered pixels that exactly the spoken lines are underlined. Afterwards
 * it checks that the ranges move forward in order and that read-aloud exits with its toast.
 */
package com.zalratec.activity.readview;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.suku.book.R;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.ReaderStepsAccess;
import com.zalratec.control.PluginManager;
import com.zalratec.control.PluginManagerTest;
import com.zalratec.tts.TtsServer;
import com.zalratec.view.AutoSpeakReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;
import unnamed.PageLayouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read aloud from the reader's top bar: the voice plugin is fetched once, then paragraph after paragraph is spoken. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = PluginManagerTest.Downloads.class)
public class AutoSpeakControllerTest {

    /** The page drawn underlines the lines being spoken and no other line. */
    static String underlined(AutoSpeakReaderView v, int from, int to, int page) {
        // Native graphics mode makes draw() paint real pixels into this bitmap, so they can be
        // read back.
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        // The margins and content width come from the private page renderer, so the scan covers
        // exactly the text column.
        Object r = ReflectionHelpers.getField(v, "pageRenderer");
        int left = ReflectionHelpers.getField(r, "leftMargin"), top = ReflectionHelpers.getField(r, "topPadding");
        int width = ReflectionHelpers.getField(r, "contentWidth");
        boolean any = false;
        for (PageLayouter.Line l : v.getCurChapter().lines) {
            // Only lines on the given page are checked. Title underline lines are skipped because
            // they are drawn as rules anyway.
            if (l.section.index != page || l.lineType == PageLayouter.LineType.TITLE_UNDER_LINE) {
                continue;
            }
            // y is one pixel above the line's bottom (top, padding and descent added), where an
            // underline falls. Each pixel that differs from column 1 of the same row, taken as
            // background, counts as ink.
            int y = l.top + top + l.descent - 1, ink = 0;
            for (int x = left; x < left + width; x++) {
                ink += bm.getPixel(x, y) != bm.getPixel(1, y) ? 1 : 0;
            }
            // from and to are inclusive.
            boolean in = l.index >= from && l.index <= to;
            if (!in && l.lineType == PageLayouter.LineType.TITLE_LINE) {
                continue; // the title's own rule lies there
            }
            // A spoken line must have ink over more than nine tenths of the width and an unspoken
            // line must not. With a width of 288, more than 259 pixels are needed (288 × 9 / 10 in
            // integer division).
            if (in != ink > width * 9 / 10) {
                return "line " + l.index + " of " + from + "-" + to + " ink " + ink + "/" + width;
            }
            any |= in;
        }
        // The answer is "yes" only if at least one spoken line lay on this page.
        return any ? "yes" : "none on page " + page;
    }

    @Test
    public void speaksAndMarksTheParagraphsInTurn() throws Exception {
        // Sets the ABI list so the device reports Arm ABIs.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"armeabi-v7a", "armeabi"}); // an Arm phone
        ContentActivity a = ReaderStepsAccess.open("1002", "星海拾光", 1);
        // Deleting the plugin file makes the first menu press offer the download.
        new java.io.File(PluginManager.getInstance().getFilePath(5001)).delete(); // not fetched yet
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ReaderStepsAccess.menu(a, R.id.btn_auto_speak);
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick(); // fetch it on Wi-Fi: yes
        AppRun.idle();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looks up, by the end of its URL, the request the app queued. download writes the file,
        // and the broadcast tells the app that the id is done.
        DownloadManager.Request r = ConfigUpdaterTest.request(dm, "/plugin/speakV1.irf");
        ConfigUpdaterTest.download(r); // the system's download of the voice
        AppRun.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(r).getId()));
        AppRun.idle();
        assertEquals(a.getString(R.string.more_setting_plugin_finish), ShadowToast.getTextOfLatestToast());
        assertTrue(PluginManager.getInstance().isFileComplete(5001));

        // the system's part of bindService: the service created in this process
        TtsServer tts = Robolectric.buildService(TtsServer.class).create().get();
        // Without this, bindService in Robolectric would not connect to any binder.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(a, TtsServer.class), tts.onBind(null));
        ReaderStepsAccess.menu(a, R.id.btn_auto_speak);
        assertTrue(ReaderStepsAccess.readView(a) instanceof AutoSpeakReaderView);
        assertEquals(a.getString(R.string.enter_auto_speek), ShadowToast.getTextOfLatestToast());
        AutoSpeakReaderView v = (AutoSpeakReaderView) ReaderStepsAccess.readView(a);
        List<PageLayouter.Page> chapters = new ArrayList<>();
        List<int[]> spoken = new ArrayList<>(); // chapter, from, to
        List<String> underlined = new ArrayList<>();
        // Each poll is one sample of the cursor. A range held across several polls is recorded
        // once.
        AppRun.waitFor("three paragraphs spoken", 20000, () -> {
            if (ReaderStepsAccess.readView(a) != v) {
                // Once the reader leaves the auto-speak view, speaking has ended, so the wait
                // stops even with fewer than three ranges.
                return true; // the end of the book was spoken (no sound takes time here)
            }
            Object c = ReflectionHelpers.getField(v, "speakCursor");
            if (c != null && v.getCurChapter() != null) {
                if (!chapters.contains(v.getCurChapter())) {
                    chapters.add(v.getCurChapter());
                }
                // Each sample holds the chapter's order of first sight, then the start and end
                // offsets of the spoken range in that chapter's content.
                int[] now = {chapters.indexOf(v.getCurChapter()), ReflectionHelpers.getField(c, "startOffset"),
                        ReflectionHelpers.getField(c, "endOffset")};
                // Empty ranges, and ranges equal to the last one recorded, are ignored.
                if (now[2] > now[1] && (spoken.isEmpty() || !java.util.Arrays.equals(spoken.get(spoken.size() - 1), now))) {
                    spoken.add(now);
                    // The underline is checked while the paragraph is still the current one, with
                    // the cursor's paragraph bounds and page.
                    underlined.add(underlined(v, ReflectionHelpers.getField(c, "startParagraph"),
                            ReflectionHelpers.getField(c, "endParagraph"), ReflectionHelpers.getField(c, "pageIndex")));
                }
            }
            return spoken.size() >= 3;
        });
        assertTrue(spoken.size() >= 3);
        for (int i = 1; i < spoken.size(); i++) { // paragraphs in turn, then the next chapter
            int[] p = spoken.get(i - 1), q = spoken.get(i);
            CharSequence text = chapters.get(p[0]).content;
            // The next range either lies in the next chapter or starts at or after the previous
            // end. For example (0,10,25) then (0,25,40) passes, but (0,20,40) fails.
            assertTrue(q[0] == p[0] + 1 || q[0] == p[0] && q[1] >= p[2]);
            // Every spoken range must contain some text that is not whitespace.
            assertTrue(text.subSequence(p[1], p[2]).toString().trim().length() > 0);
        }
        assertTrue(underlined.toString(), java.util.Collections.frequency(underlined, "yes") == underlined.size());
        // If speaking is still going on, a tap in the middle brings up the controls, and their
        // exit button leaves read-aloud.
        if (ReaderStepsAccess.readView(a) == v) {
            ReaderStepsAccess.tap(a, 0.5f, 0.5f);
            ShadowDialog.getLatestDialog().findViewById(R.id.text_view_exit).performClick();
        }
        assertTrue(!(ReaderStepsAccess.readView(a) instanceof AutoSpeakReaderView));
        assertEquals(a.getString(R.string.exit_auto_speek), ShadowToast.getTextOfLatestToast());
    }
}
