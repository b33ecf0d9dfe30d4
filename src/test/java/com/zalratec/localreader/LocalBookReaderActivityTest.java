/*
 * Reads a five-chapter local book in LocalBookReaderActivity. Most steps go through menu(), which
 * opens the reader's menu dialog and clicks one of its buttons. The reader saves its chapter index
 * and progress to BookStore as it draws, so each wait calls drawn() before it reads BookStore, and
 * every poll draws the page again. The chapter window is a PopupWindow holding two lists, found by
 * walking its views.
 */
package com.zalratec.localreader;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;
import com.zalratec.view.ReadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testharness.AppRun;
import unnamed.LocalBook;
import unnamed.ReadSettings;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A local book read from the shelf: chapters, menu, bookmarks, chapter window, settings, progress. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookReaderActivityTest {

    /**
     * Opens the menu as a tap on the page would and lets the dialog show. Then it clicks the
     * button in the latest dialog and lets that click's work run.
     */
    static void menu(LocalBookReaderActivity r, int button) {
        r.onClick(ReadView.MenuRequestListener.MenuAction.Menu);
        AppRun.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
        AppRun.idle();
    }

    /** The page is laid out and drawn as the screen would (the reader reports progress as it draws). */
    static boolean drawn(LocalBookReaderActivity r) {
        View decor = r.getWindow().getDecorView();
        // A fixed 480×800 screen with exact specs, so the layout is the same on every run.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        // Always true, so it can stand first in an && in a wait condition just for its drawing.
        return true;
    }

    /**
     * Depth-first, so the lists come out in view order.
     */
    static void lists(View v, List<ListView> out) {
        if (v instanceof ListView) {
            out.add((ListView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void readsChaptersKeepsBookmarksSettingsAndProgress() throws Exception {
        freshProcess();
        StringBuilder text = new StringBuilder();
        // Five chapters of 40 lines each, titled "第c章 标题c".
        for (int c = 1; c <= 5; c++) {
            text.append("第").append(c).append("章 标题").append(c).append('\n');
            for (int l = 0; l < 40; l++) {
                text.append("山高水长，这是第").append(l).append("行。\n");
            }
        }
        LocalBook book = localBook("novel", text.toString());
        BookStore store = BookStore.getInstance();
        MainActivity main = openShelf("本地书籍");
        tap(main, "本地书籍");
        tap(main, "novel", false, true);
        LocalBookReaderActivity reader = AppRun.start(started());
        // The wait ends once all 5 chapters exist and the import status has dropped to 0.
        AppRun.waitFor("the chapters", 10000, () -> store.getChapters(book.getBid()).size() == 5
                && store.findBookById(book.getBid()).getImportStatus() == 0);
        assertEquals("第3章 标题3", store.getChapters(book.getBid()).get(2).getTitle());
        // the manifest offers the reader plain text only; archives are imported elsewhere
        assertTrue(reader.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///sdcard/novel.zip"), "application/zip"), 0).isEmpty());
        // The book opens at chapter index 0.
        AppRun.waitFor("the first chapter", 10000, () -> drawn(reader) && store.findBookById(book.getBid()).getChapterIndex() == 0);

        menu(reader, R.id.button_next_chapter);
        AppRun.waitFor("chapter 2", 10000, () -> drawn(reader) && store.findBookById(book.getBid()).getChapterIndex() == 1);
        // Moving to chapter index 1 must also record some progress.
        assertTrue(store.findBookById(book.getBid()).getProgress() > 0);

        menu(reader, R.id.btn_bookmark);
        assertEquals(1, store.getBookmarks(book.getBid()).size());
        assertEquals(1, store.getBookmarks(book.getBid()).get(0).getCidx());
        // A second tap removes the bookmark; the third adds it back, so the chapter window has one
        // to list.
        menu(reader, R.id.btn_bookmark);
        assertEquals(0, store.getBookmarks(book.getBid()).size());
        menu(reader, R.id.btn_bookmark);

        menu(reader, R.id.button_chapter_list);
        PopupWindow popup = shadowOf(AppRun.app()).getLatestPopupWindow();
        List<ListView> found = new ArrayList<ListView>();
        lists(popup.getContentView(), found);
        // two tabs: the chapters and the bookmarks
        ListView chapters = found.get(0).getAdapter() instanceof ChapterBookmarkWindow.ChapterListAdapter ? found.get(0) : found.get(1);
        ListView marks = chapters == found.get(0) ? found.get(1) : found.get(0);
        assertEquals(5, chapters.getAdapter().getCount());
        assertEquals(1, marks.getAdapter().getCount());
        // Row 3 is the fourth chapter, index 3.
        chapters.performItemClick(chapters.getAdapter().getView(3, null, chapters), 3, 3);
        AppRun.waitFor("chapter 4", 10000, () -> drawn(reader) && store.findBookById(book.getBid()).getChapterIndex() == 3);
        marks.performItemClick(marks.getAdapter().getView(0, null, marks), 0, 0);
        // The bookmark was taken in chapter index 1, so opening it goes back there.
        AppRun.waitFor("the bookmark's chapter", 10000, () -> drawn(reader) && store.findBookById(book.getBid()).getChapterIndex() == 1);

        int font = ReadSettings.getInstance().getFontSizeLevel();
        menu(reader, R.id.button_setting);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_inc_font).performClick();
        assertEquals(font + 1, ReadSettings.getInstance().getFontSizeLevel());
        boolean system = ReadSettings.getInstance().isSystemBrightness();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_system_brightness).performClick();
        assertEquals(!system, ReadSettings.getInstance().isSystemBrightness());
        boolean night = ReadSettings.getInstance().isNightTheme();
        // The night theme and the font size are each changed and then changed back, so they end as
        // they were. The brightness toggle is left flipped.
        ShadowDialog.getLatestDialog().findViewById(R.id.read_mode_theme).performClick();
        assertEquals(!night, ReadSettings.getInstance().isNightTheme());
        ShadowDialog.getLatestDialog().findViewById(R.id.read_mode_theme).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dec_font).performClick();
        assertEquals(font, ReadSettings.getInstance().getFontSizeLevel());
    }
}
