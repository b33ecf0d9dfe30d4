/*
 * Opens the reader's chapter-list popup for book 1003 and checks the four rows before and after
 * the sort toggle. It counts server requests to prove a refresh fetches the chapter list exactly
 * once. A row tap must close the popup and land the reader on that chapter's first page. Native
 * graphics mode and a fixed 320x480 mdpi screen fix the page layout.
 */
package com.zalratec.activity;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The reader's table of contents: sort, refresh from the server, a tap jumps to the chapter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ChapterListPopupWindowTest {

    /**
     * One row's texts as a string, e.g. "[第一章 西市的小摊, Cached]".
     */
    static String row(ListView list, int i) {
        return AppRun.texts(list.getAdapter().getView(i, null, list)).toString();
    }

    @Test
    public void sortsRefreshesAndJumps() throws Exception {
        ContentActivity a = ReaderSteps.open("1003", "长安小食记", 0);
        ReaderSteps.menu(a, R.id.button_chapter_list);
        PopupWindow popup = shadowOf(AppRun.app()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listView_chapter);
        // The popup fills its adapter asynchronously, so this waits for all four chapters.
        AppRun.waitFor("the chapters", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("[第一章 西市的小摊, Cached][第四章 醉仙楼的掌柜, Cached]", row(list, 0) + row(list, 3));
        popup.getContentView().findViewById(R.id.layout_button_sort).performClick();
        // The sort toggle reverses the list, so the first and last rows swap.
        assertEquals("[第四章 醉仙楼的掌柜, Cached][第一章 西市的小摊, Cached]", row(list, 0) + row(list, 3));
        // The log length before the refresh marks where its own requests start.
        int before = AppRun.server().data().requestLog.size();
        popup.getContentView().findViewById(R.id.img_button_refresh).performClick();
        AppRun.waitFor("the refreshed list", 10000, () -> "Chapter list updated".equals(ShadowToast.getTextOfLatestToast()));
        // Only requests logged after that mark are counted, and exactly one must ask for
        // bid=1003's chapter list.
        assertEquals(1, AppRun.server().data().requestLog.subList(before, AppRun.server().data().requestLog.size()).stream().filter(u -> u.contains("c=ChapterList&bid=1003")).count());
        // After the reversal the order is 4, 3, 2, 1, so position 1 is the third chapter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        AppRun.waitFor("the chosen chapter", 10000, () -> ReaderSteps.at(a).startsWith("第三章"));
        assertFalse(popup.isShowing());
        // Jumping opens the chapter at its first of two pages.
        assertEquals("第三章 雨天的包子 1/2", ReaderSteps.at(a));
    }
}
