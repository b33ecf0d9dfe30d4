/*
 * Opens online book 1001 at chapter index 1 and draws the ReadView into a bitmap to prove text was
 * laid out and rendered. It then turns the page and checks that the reader record holds chapter 1,
 * page 1. Finally it resets the server's stored position and tears the activity down, which must
 * upload the position again.
 */
package com.zalratec.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalratec.BuildInfo;
import com.zalratec.view.ReadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An online book from the shelf, laid out as pages; the position kept and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ContentActivityTest {

    @Test
    public void readsChapterAsPagesAndKeepsThePosition() throws Exception {
        ContentActivity a = ReaderSteps.open("1001", "青云剑歌", 1);
        ReadView r = ReaderSteps.readView(a);
        assertEquals("第二章 剑中之灵 1/2", ReaderSteps.at(a));
        // Paragraphs are indented with two ideographic spaces, U+3000.
        assertTrue(r.getCurChapter().content.toString().contains("\u3000\u3000夜里，锈剑横在沈青的床头"));
        View v = (View) r;
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        int inked = 0;
        for (int y = 0; y < bm.getHeight(); y += 2) {
            for (int x = 0; x < bm.getWidth(); x += 2) {
                // Every second pixel on each axis is compared with the one at x 1, half height,
                // taken as the background. Each different pixel counts as ink.
                inked += bm.getPixel(x, y) != bm.getPixel(1, bm.getHeight() / 2) ? 1 : 0;
            }
        }
        // The sample grid covers at most a quarter of the view's pixels, and more than 500 of them
        // must differ.
        assertTrue("text drawn: " + inked, inked > 500);
        // The screenshot goes to the buildDir system property's folder, or "target" when it is
        // unset.
        AppRun.screenshot(a, new java.io.File(System.getProperty("buildDir", "target"), "reader-page.png"));
        // A tap at 90% of the width and half the height turns to the next page.
        ReaderSteps.tap(a, 0.9f, 0.5f);
        assertEquals("第二章 剑中之灵 2/2", ReaderSteps.at(a));
        assertEquals(1, BuildInfo.sdkHelper.getReaderRecord().getCidx());
        // The page index is zero-based, so page 2/2 is stored as 1.
        assertEquals(1, BuildInfo.sdkHelper.getReaderRecord().getPageIdx());

        // Setting the server's chapter back to 0 means only a fresh upload can make it 1 again.
        ReaderSteps.serverShelf().get("1001").cidx = 0;
        AppRun.controller(a).pause().stop().destroy();
        AppRun.waitFor("the position uploaded", 10000, () -> ReaderSteps.serverShelf().get("1001").cidx == 1);
    }
}
