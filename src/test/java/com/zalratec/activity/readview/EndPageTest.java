/*
 * Reads a three-chapter book to its end and checks the end page in the right-hand drawer. The test
 * turns pages by tapping the right edge, then draws frames and moves the clock until the drawer
 * opens. It compares all the drawer's texts in order, with the update dates matched by pattern.
 * Finally it checks that the review button starts WebViewActivity, and that the shelf button
 * starts MainActivity and finishes the reader.
 */
package com.zalratec.activity.readview;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.suku.book.R;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.ReaderStepsAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading past the last chapter opens the end page: other sources, also-read books, community, shelf. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class EndPageTest {

    @Test
    public void lastChapterOpensTheEndPage() throws Exception {
        ContentActivity a = ReaderStepsAccess.open("1005", "花间一壶茶", 2);
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.layout_parent);
        EndPage end = (EndPage) a.findViewById(R.id.end_page);
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888);
        // Each outer pass is one page turn, with at most four allowed. The inner loop draws a
        // frame and moves the clock 16 ms, for up to 100 frames, so the page animation and the
        // drawer can finish. The sleep gives background work, such as the list refresh, real time
        // to run.
        for (int i = 0; !drawer.isDrawerOpen(Gravity.RIGHT); i++) { // past the last page: the list is refreshed, no newer chapter
            assertTrue("the end page opens", i < 4);
            ReaderStepsAccess.tap(a, 0.9f, 0.5f);
            for (int k = 0; k < 100 && !drawer.isDrawerOpen(Gravity.RIGHT); k++) {
                ((View) drawer.getParent()).draw(new android.graphics.Canvas(bm));
                AppRun.advance(16);
                Thread.sleep(10);
            }
        }
        // More than eight texts means that the source and book lists have been filled in.
        AppRun.waitFor("the sources and books", 10000, () -> AppRun.texts(end).size() > 8);
        String shown = AppRun.texts(end).toString();
        // The dates vary, so they are matched with [-0-9]+.
        assertTrue(shown, shown.matches("\\[You have reached the latest chapter, Other sources of this book, 第三章 雨夜的客人, 书海小说网 · updated [-0-9]+, "
                + "第三章 雨夜的客人, 云阁书院 · updated [-0-9]+, Readers of this book also read, More picks, 旧城迷案, 青云剑歌, 长安小食记, "
                + "Book reviews, Back to bookshelf\\]"));
        end.findViewById(R.id.btn_community).performClick();
        Intent reviews = AppRun.nextStartedActivity();
        assertEquals("com.zalratec.activity.WebViewActivity", reviews.getComponent().getClassName());
        end.findViewById(R.id.btn_bookshelf).performClick();
        assertEquals("com.zalratec.activity.MainActivity", AppRun.nextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
