/*
 * Checks that RecommendationActivity fills its "guess you like" strip from the last-read book ids
 * and loads its list grids. The test waits for all three grids, checks the strip's titles and the
 * new-book grid's size, and follows the first strip item and the new-book "more" link. Rows are
 * read with `SearchActivityTest.rows`.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.widget.GridView;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testharness.AppRun;

import static com.zalratec.activity.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The "guess you like" strip from the books read last, and the three list grids. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationActivityTest {

    @Test
    public void stripsFromTheLastReadBooksAndGridsOfTheLists() {
        // Called for its effect before the activity starts; the return value is unused.
        AppRun.server();
        // The strip is built from this single last-read id.
        unnamed.ReadSettings.getInstance().addLastReadBookId("1002");
        RecommendationActivity r = AppRun.start(new Intent(AppRun.app(), RecommendationActivity.class));
        GridView guess = r.findViewById(R.id.grid_view_guess_you_like);
        GridView newBooks = r.findViewById(R.id.list_view_newbook_recommendation);
        // All three grids load in the background, so the test polls for up to 20 s until each has
        // items.
        AppRun.waitFor("the strips", 20000, () -> guess.getCount() > 0 && newBooks.getCount() > 0
                && ((GridView) r.findViewById(R.id.list_view_editor_recommendation)).getCount() > 0);
        assertFalse(rows(guess).contains("星海拾光"));
        // the new-book grid is by publication time; a tap opens the book
        assertTrue(rows(newBooks).size() >= 5);
        // A null view with position 0 is enough for the click listener.
        guess.performItemClick(null, 0, 0);
        Intent open = AppRun.nextStartedActivity();
        assertEquals(BookIntroPage.class.getName(), open.getComponent().getClassName());
        r.findViewById(R.id.text_view_new_book_more).performClick();
        // The "more" link starts a list screen whose "bundle" extra holds the query "newbook".
        assertEquals("newbook", AppRun.nextStartedActivity().getBundleExtra("bundle").getString("query"));
    }
}
