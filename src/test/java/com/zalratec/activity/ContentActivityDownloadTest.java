/*
 * Downloads book 1001 from the reader menu's "download whole book" while following the download
 * worker's service. It checks that the progress panel reaches 100% and hides, that all five
 * chapters are cached, and that the book switches to local mode. It then flips the top bar's mode
 * radio buttons both ways, checking the toast and the shelf record each time.
 */
package com.zalratec.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.widget.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The reader menu's "download whole book", then the top bar's online/offline mode switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ContentActivityDownloadTest {

    @Test
    public void downloadsTheBookThenSwitchesMode() throws Exception {
        // Starting at index 4 ensures chapters 1 to 4 are not cached, so the download has real
        // work.
        ContentActivity a = ReaderSteps.open("1001", "青云剑歌", 4); // the last chapter: nothing before it fetched yet
        AppRun.followService(); // MainService, started by MainActivity, runs the download worker
        assertFalse(BookGetter.getInstance().isChapterCached("1001", "21001-1"));
        ReaderSteps.menu(a, R.id.btn_download);
        a.readerMenu.findViewById(R.id.button_download_all).performClick();
        // Waits until the latest dialog is the mobile data MessageDialog, which must be confirmed
        // before the download queues.
        AppRun.waitFor("the mobile data notice", 10000, () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ShelfFixture.clickDialog(R.id.recharge_finish);
        View panel = a.readerMenu.findViewById(R.id.progress_bar_book_downloading);
        // The panel's parent holds the status text and the percentage, which start at waiting and
        // 0%.
        assertEquals("[Waiting to download, 0%]", AppRun.texts((View) panel.getParent()).toString());
        // Keeps the worker running until the finished-and-local-mode toast appears, polling every
        // 200 for at most 30000.
        AppRun.runUntil("the download", 200, 30000,
                () -> a.getString(R.string.download_book_finished_then_in_local_mode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100%", ((TextView) a.readerMenu.findViewById(R.id.text_view_downloading_percent)).getText());
        assertFalse(panel.isShown());
        // Chapter ids run "21001-1" to "21001-5", the source id followed by the chapter number.
        for (int n = 1; n <= 5; n++) {
            assertTrue("chapter " + n, BookGetter.getInstance().isChapterCached("1001", "21001-" + n));
        }
        assertEquals(2, BookshelfController.getInstance().findRecord("1001").getCacheStatus());
        assertTrue(BookshelfController.getInstance().findRecord("1001").isLocalMode());
        // Switching to local mode reloads the book, so this waits for its title to return.
        AppRun.waitFor("the book again", 10000, () -> ReaderSteps.title(a) != null);

        mode(a, R.id.rb_update_mode);
        assertEquals(a.getString(R.string.in_update_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(BookshelfController.getInstance().findRecord("1001").isLocalMode());
        mode(a, R.id.rb_local_mode);
        assertEquals(a.getString(R.string.in_local_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(BookshelfController.getInstance().findRecord("1001").isLocalMode());
    }

    /** The menu, the top bar's title (opens the mode choice), then the other mode. */
    static void mode(ContentActivity a, int id) {
        ReaderSteps.menu(a, R.id.text_view_title_on_actionbar);
        // Picks the radio button not being clicked, which must be the mode in use. Clicking
        // rb_local_mode first requires rb_update_mode to be checked and shown.
        RadioButton other = (RadioButton) a.readerMenu.findViewById(id == R.id.rb_local_mode ? R.id.rb_update_mode : R.id.rb_local_mode);
        assertTrue("the mode in use is checked", other.isChecked() && other.isShown());
        a.readerMenu.findViewById(id).performClick();
        AppRun.idle();
        // Changing mode reloads the chapter, so this returns only once the title shows again.
        AppRun.waitFor("the book again", 10000, () -> ReaderSteps.title(a) != null);
    }
}
