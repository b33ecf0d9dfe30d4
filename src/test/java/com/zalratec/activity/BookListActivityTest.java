/*
 * Starts BookListActivity through list with a bundle for either a ranked type or the author list,
 * then polls the rows the server fills. For the rsb ranking it checks page-view order and that a
 * row opens its book. It also checks that refreshing after the last book sends no further request,
 * counted by requests in the server's request log. For authors, the first row opens
 * AuthorDetailActivity with that author's name and books.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testharness.AppRun;

import static com.zalratec.activity.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A ranked book list in pages, and the author list with an author's page. */
@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest {

    /**
     * name and query carry the same value, and isAuthorList switches the screen between books and
     * authors; all three go inside the "bundle" extra.
     */
    static BookListActivity list(String query, boolean authors) {
        Bundle b = new Bundle();
        b.putString("name", query);
        b.putString("query", query);
        b.putBoolean("isAuthorList", authors);
        return AppRun.start(new Intent(AppRun.app(), BookListActivity.class).putExtra("bundle", b));
    }

    /**
     * Counts the logged requests that contain the fragment; comparing counts taken before and
     * after an action shows whether that action fetched anything.
     */
    static long requests(String part) {
        return AppRun.server().data().requestLog.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    public void rankedBooksPageToTheEndAndAuthorsOpenTheirBooks() {
        AppRun.server();
        BookListActivity hot = list("rsb", false);
        ListView books = hot.findViewById(R.id.book_list_list_view);
        AppRun.waitFor("the list", 20000, () -> rows(books).contains("旧城迷案"));
        // by page views: 青云剑歌 98000 first, 花间一壶茶 38000 last
        assertEquals("青云剑歌", AppRun.texts(books.getAdapter().getView(0, null, books)).get(0));
        assertTrue(rows(books).indexOf("长安小食记") < rows(books).indexOf("花间一壶茶"));
        // paging past the last book asks nothing more
        long asked = requests("type=rsb&");
        // onRefresh is called directly to ask for the next page; the count of type=rsb requests
        // staying equal shows nothing was fetched once every book was listed.
        hot.onRefresh();
        AppRun.idle();
        assertEquals(asked, requests("type=rsb&"));
        // Header and footer views are subtracted so only book rows count, five in all.
        assertEquals(5, books.getAdapter().getCount() - books.getHeaderViewsCount() - books.getFooterViewsCount());
        books.performItemClick(books.getChildAt(0), 0, 0);
        assertEquals("1001", AppRun.nextStartedActivity().getStringExtra("id"));

        BookListActivity authors = list("author", true);
        ListView rows = authors.findViewById(R.id.book_list_list_view);
        AppRun.waitFor("the authors", 20000, () -> rows(rows).containsAll(Arrays.asList("林听雨", "苏半夏", "周未眠", "白露")));
        // The first author row, 林听雨, opens AuthorDetailActivity, which then loads that author's
        // books and shows the name.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AuthorDetailActivity author = AppRun.followActivity();
        ListView own = author.findViewById(R.id.list_view);
        AppRun.waitFor("the author's books", 20000, () -> rows(own).containsAll(Arrays.asList("青云剑歌", "旧城迷案")));
        assertTrue(AppRun.texts(author.findViewById(R.id.text_view_author_name)).contains("林听雨"));
    }
}
