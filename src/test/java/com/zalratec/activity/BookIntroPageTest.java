/*
 * Opens a book page for id 1001 and walks through it: title, author and status, the description,
 * two top reviews that open web pages, and related books that open other ids. Tapping the author
 * must lead to an author search, and a source row must open WapContentActivity. Adding the book to
 * the shelf is checked through the toast and BookshelfController. A fresh page for the same book
 * must then hide the add button and continue reading in the reader. open waits for a loaded page,
 * and started turns the next started intent into short text for assertions.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.control.BookshelfController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A book's page. */
@RunWith(RobolectricTestRunner.class)
public class BookIntroPageTest {

    static BookIntroPage open(String bid) {
        BookIntroPage p = AppRun.start(new Intent(AppRun.app(), BookIntroPage.class).putExtra("id", bid).putExtra("from", "search"));
        // The content view turns visible only once the book data has loaded, so waiting on it
        // keeps later reads from seeing empty fields.
        AppRun.waitFor("the book page", 20000, () -> p.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return p;
    }

    /**
     * Reduces the next started intent to its simple class name plus one extra. For example, an
     * intent for com.zalratec.activity.WapContentActivity with id 1001 becomes "WapContentActivity
     * 1001", because the regex strips everything up to the last dot.
     */
    static String started(String extra) {
        Intent i = AppRun.nextStartedActivity();
        return i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getExtras().get(extra);
    }

    @Test
    public void metaReviewsRelatedSourcesAddToShelfContinueReadingAndAuthorSearch() {
        AppRun.server();
        BookIntroPage p = open("1001");
        List<String> texts = AppRun.texts(p.findViewById(R.id.content));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("青云剑歌", "林听雨",
                p.getString(R.string.book_status_not_finished))));
        assertTrue(AppRun.texts(p.findViewById(R.id.textview_book_description)).get(0).startsWith("山村少年"));

        // top reviews (most liked first) and related books
        ViewGroup reviews = p.findViewById(R.id.layout_reviews);
        // Reviews and related books load after the main content, so each is polled on its own;
        // exactly two reviews are expected, with the most liked at index 0.
        AppRun.waitFor("reviews", 20000, () -> reviews.getChildCount() == 2);
        assertEquals("剑灵太有趣了", ((TextView) reviews.getChildAt(0).findViewById(R.id.text_view_title)).getText().toString());
        reviews.getChildAt(0).performClick();
        assertTrue(started("url").startsWith("WebViewActivity http"));
        GridView related = p.findViewById(R.id.suggest_list_grid_view);
        AppRun.waitFor("related books", 20000, () -> related != null && related.getCount() > 0);
        related.performItemClick(null, 0, 0);
        // A related book must open an id other than this page's 1001.
        assertFalse(started("id").endsWith("1001"));

        // the author opens a search by author; a source opens the web reader at that source
        p.findViewById(R.id.textview_book_author).performClick();
        Intent search = AppRun.nextStartedActivity();
        assertEquals("林听雨", search.getStringExtra("search_word"));
        // search_type 1 marks the author search; 0 is only the default returned when the extra is
        // absent.
        assertEquals(1, search.getIntExtra("search_type", 0));
        // The first layout_btn found inside the pager is the source row; clicking it opens the web
        // reader for the same book id.
        View row = ((ViewGroup) p.findViewById(R.id.viewPager)).findViewById(R.id.layout_btn);
        row.performClick();
        assertEquals("WapContentActivity 1001", started("id"));

        // add to shelf: on the shelf after; the page opened again offers to continue reading
        p.findViewById(R.id.btn_add_bookshelf).performClick();
        assertEquals(p.getString(R.string.add_bookshelf_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(BookshelfController.getInstance().isOnShelf("1001"));
        // The page is finished and opened again to show that shelf state outlives one instance:
        // the add button is gone and continue reading goes to the reader.
        p.finish();
        BookIntroPage again = open("1001");
        assertEquals(View.GONE, again.findViewById(R.id.btn_add_bookshelf).getVisibility());
        again.findViewById(R.id.btn_read_continue).performClick();
        assertEquals("WapContentActivity 1001", started("id"));
    }
}
