/*
 * Drives the search screen end to end against the server that AppRun.server() starts. It checks
 * that hot tags load, that an empty query is refused with a toast, that typing fills the
 * suggestion list, and that author and title searches fill their pager pages. A tapped title opens
 * the book page, and once that book is on the shelf it heads the next matching search. The steps
 * must run in this order, because the last check relies on the book added earlier and on byName
 * still being the same list. The static helpers results, rows and all read back what the screen
 * shows, and the other tests in this package reuse them.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search by title or author from the search screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Finds a results page by walking fragment tags: first the "search" fragment, then the child
     * fragment that a FragmentPagerAdapter tags "android:switcher:<pager id>:<position>". In this
     * test tab 0 is the title page and tab 1 the author page. It throws NullPointerException if
     * that page has not been created yet.
     */
    static ListView results(SearchActivity s, int tab) {
        return s.getSupportFragmentManager().findFragmentByTag("search").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab).getView().findViewById(R.id.listView_book);
    }

    /** The texts of every row the list's adapter holds. */
    static java.util.List<String> rows(android.widget.AdapterView<?> list) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        // Each row is built through the adapter rather than read from the list's children, so rows
        // off screen or not yet laid out are included too; a null convertView makes every call
        // inflate a fresh row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(AppRun.texts(((android.widget.Adapter) list.getAdapter()).getView(i, null, list)));
        }
        return out;
    }

    /** The texts of the visible TextViews under v, on screen or not. */
    static java.util.List<String> all(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        // A view that is not VISIBLE cuts off its whole subtree, and empty TextViews add nothing;
        // texts come out depth first, each parent before its children.
        if (v.getVisibility() == android.view.View.VISIBLE) {
            if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
                out.add(((android.widget.TextView) v).getText().toString());
            }
            // The instanceof test sits in the loop condition, so a plain View just runs zero
            // iterations.
            for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void hotTagsSuggestionsPagedResultsByTitleAndAuthorShelfMatchAndEmptyQuery() {
        AppRun.server();
        SearchActivity s = AppRun.start(new Intent(AppRun.app(), SearchActivity.class));
        GridView tags = s.findViewById(R.id.grid_view_search_tag);
        // Hot tags arrive from the server asynchronously, so the grid is polled for up to 20 s
        // before it is read.
        AppRun.waitFor("hot tags", 20000, () -> tags.getCount() > 0);
        assertTrue(rows(tags).contains("青云剑歌"));

        // an empty query is refused
        s.findViewById(R.id.button_submit).performClick();
        assertEquals(s.getString(R.string.err_content_empty), ShadowToast.getTextOfLatestToast());

        // suggestions while typing
        EditText input = s.findViewById(R.id.searchView);
        input.setText("林");
        ListView suggest = s.findViewById(R.id.listview_suggest);
        // Suggestions are fetched after the text changes, so the list is polled; the failure
        // message prints the rows actually shown.
        AppRun.waitFor("suggestions", 20000, () -> suggest.getCount() > 0);
        assertTrue(rows(suggest).toString(), rows(suggest).contains("林听雨"));

        // by author: both of the author's books
        s.searchWithType("林听雨", 1);
        // containsAll requires both of the author's books but checks neither their order nor the
        // absence of other rows.
        AppRun.waitFor("author results", 20000, () -> rows(results(s, 1)).containsAll(java.util.Arrays.asList("青云剑歌", "旧城迷案")));

        // by title; a tap opens the book's page, which adds it to the shelf
        s.searchWithType("青云", 0);
        ListView byName = results(s, 0);
        AppRun.waitFor("title results", 20000, () -> rows(byName).contains("青云剑歌"));
        // Position 0 is clicked, and the next assertions expect that first title result to carry
        // the id "1001".
        byName.performItemClick(byName.getChildAt(0), 0, 0);
        Intent open = AppRun.nextStartedActivity();
        assertEquals(BookIntroPage.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("id"));
        // The started intent is only recorded, so the book page is started by hand from that same
        // intent.
        BookIntroPage intro = AppRun.start(open);
        AppRun.waitFor("the book page", 20000, () -> intro.findViewById(R.id.content).getVisibility() == android.view.View.VISIBLE);
        intro.findViewById(R.id.btn_add_bookshelf).performClick();
        intro.finish();

        // the shelf match heads the next search; the history keeps the searches
        s.findViewById(R.id.img_button_clear).performClick();
        // After the clear button, the test waits for the history list to show the earlier title
        // query "青云".
        AppRun.idle();
        AppRun.waitFor("the history", 20000, () -> AppRun.texts(s.findViewById(R.id.listview_history)).contains("青云"));
        AppRun.advance(4000);
        s.searchWithType("青云剑", 0);
        // The shelf match is a BookMeta at adapter position 0, which pushes the server's row for
        // the same book down to index 1; that is why the next line reads index 1.
        AppRun.waitFor("the shelf match", 20000, () -> byName.getAdapter().getItem(0) instanceof unnamed.BookMeta);
        assertEquals("青云剑歌", rows(byName).get(1));
    }
}
