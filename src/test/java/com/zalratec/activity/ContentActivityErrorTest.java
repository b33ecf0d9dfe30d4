/*
 * Removes the server's chapter source for book 1001 while the reader steps back a chapter, so the
 * reader's error view appears. The source is put back in a finally block before the view's Refresh
 * button is pressed. The same request then succeeds, the view hides, and the reader lands on
 * chapter index 3.
 */
package com.zalratec.activity;

import android.view.View;
import android.view.ViewGroup;

import com.suku.book.R;
import com.zalratec.widget.ErrorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.DataSet;
import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A chapter the server cannot give shows the reader's error view; its retry loads the chapter once it is back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ContentActivityErrorTest {

    @Test
    public void failedChapterShowsTheErrorViewAndRetryLoadsIt() throws Exception {
        ContentActivity a = ReaderSteps.open("1001", "青云剑歌", 4); // the last chapter: the ones before are not fetched yet
        DataSet.Book book = AppRun.server().data().book("1001");
        DataSet.Source site = book.source("21001");
        // The index is kept so the source goes back to its old place in the list.
        int at = book.sources.indexOf(site);
        book.sources.remove(site); // the site gone: the server answers err_code 14 for its chapter ids
        // A one-element array lets the wait lambda store the view it found.
        ErrorView[] error = {null};
        try {
            ReaderSteps.menu(a, R.id.button_pre_chapter);
            AppRun.waitFor("the error view", 10000, () -> (error[0] = errorView(a)) != null && error[0].isShown());
        } finally {
            // Restored even if the wait fails, since the server data lives beyond this step.
            book.sources.add(at, site);
        }
        assertEquals("[Server error, please try later, Refresh, Back]", AppRun.texts(error[0]).toString());

        // The buttons sit in the second child of the error view's first child, with Refresh first.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) error[0].getChildAt(0)).getChildAt(1);
        buttons.getChildAt(0).performClick(); // Refresh
        // Waits until the title matches chapter 3's, the one before the starting chapter 4.
        AppRun.waitFor("the chapter", 10000, () -> ReaderSteps.chapterTitle(3).equals(ReaderSteps.title(a)));
        assertFalse(error[0].isShown());
        assertEquals(3, a.getReadController().getChapterIndex());
    }

    /**
     * Looks only at the direct children of the activity's content frame and returns null when no
     * ErrorView is attached there.
     */
    static ErrorView errorView(ContentActivity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof ErrorView) {
                return (ErrorView) v;
            }
        }
        return null;
    }
}
