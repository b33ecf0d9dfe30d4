/*
 * Tests the change-source dialog twice: first for one chapter, then for the whole book. The
 * dialog's lists are found by walking the latest dialog's view tree for every ListView. The test
 * takes the first as the chapter's sites and the second as the book's sources. Each change is
 * checked in BookCache's chapter list, the reader's page label and the stored local book.
 */
package com.zalratec.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.BookCache;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.ReaderStepsAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;

/** Change the source of the book (and of one chapter) from the reader's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ChangeSourceDialogTest {

    /**
     * Depth-first and in child order, so an outer list comes before lists nested in it; out
     * collects across the recursion and is returned.
     */
    static List<ListView> lists(View v, List<ListView> out) {
        if (v instanceof ListView) {
            out.add((ListView) v);
        }
        // The loop condition checks for a ViewGroup each round, so leaf views skip the loop
        // entirely.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            lists(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Re-read on every call because the latest dialog changes when the waiting dialog gives way to
     * the real one.
     */
    static View decor() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void changesTheBookSourceAndKeepsTheNewList() throws Exception {
        ContentActivity a = ReaderStepsAccess.open("1004", "旧城迷案", 1);
        ReaderStepsAccess.menu(a, R.id.button_change_source);
        // the dialog shows itself once the sites and sources are in (a waiting dialog comes first)
        AppRun.waitFor("the sites and sources", 10000, () -> lists(decor(), new ArrayList<>()).stream()
                .filter(l -> l.getAdapter() != null && l.getAdapter().getCount() == 2).count() == 2);
        List<ListView> l = lists(decor(), new ArrayList<>());
        ListView chapterSites = l.get(0);
        // this chapter from the other site
        chapterSites.performItemClick(chapterSites.getAdapter().getView(1, null, chapterSites), 1, 1);
        // The chapter at index 1 takes the other site's id once the app's thread has fetched it.
        AppRun.waitFor("the chapter from yunge", 10000, () -> "31004-2".equals(BookCache.getChapterList().getChapter(1).id));
        assertEquals("http://yunge.example/book/31004/2.html", BookCache.getChapterList().getChapter(1).url);
        assertEquals("第二章 钟表铺 1/2", ReaderStepsAccess.at(a));
        // the whole book from the other source
        ReaderStepsAccess.menu(a, R.id.button_change_source);
        // Checks the size first, so get(1) never runs on a tree with fewer than two lists.
        AppRun.waitFor("the sources", 10000, () -> lists(decor(), new ArrayList<>()).size() == 2
                && lists(decor(), new ArrayList<>()).get(1).getAdapter().getCount() == 2);
        ListView src = lists(decor(), new ArrayList<>()).get(1);
        src.performItemClick(src.getAdapter().getView(1, null, src), 1, 1);
        // Confirms the choice; the book is only switched after this button.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        AppRun.waitFor("the book from yunge", 10000, () -> BookCache.getChapterList() != null && "31004".equals(BookCache.getChapterList().getSid()));
        AppRun.waitFor("the chapter again", 10000, () -> "第二章 钟表铺 1/2".equals(ReaderStepsAccess.at(a)));
        assertEquals("yunge.example", BookCache.getChapterList().getSite());
        // The new source must also reach the local book record stored under the book id, not only
        // the cache.
        assertEquals("31004", com.zalratec.control.BookGetter.getInstance().getLocalBook("1004").mChapterList.getSid());
    }
}
