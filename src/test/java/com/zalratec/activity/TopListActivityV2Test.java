/*
 * Drives the newer top-list screen and then the older one in one Robolectric test, after calling
 * AppRun.server(). Each screen's rows are built through its list adapter once loading finishes,
 * and clicks on them are checked by the Intent each one starts. A category fetched through
 * BookListRepository is then checked to print its fields and to survive a round trip through
 * bytes.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.control.BookListRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testharness.AppRun;
import unnamed.TopListMessage.TopListCategory;

import static com.zalratec.activity.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The top lists of the first channel (protobuf), and the older top-list screen. */
@RunWith(RobolectricTestRunner.class)
public class TopListActivityV2Test {

    @Test
    public void listsOfTheChannelOpenBooksAuthorsAndTheWholeList() throws Exception {
        AppRun.server();
        TopListActivityV2 top = AppRun.start(new Intent(AppRun.app(), TopListActivityV2.class));
        ListView lists = top.findViewById(R.id.list_view);
        // The adapter fills asynchronously; the wait allows up to 20000 ms until at least four
        // rows exist, because rows 0 and 3 are read next.
        AppRun.waitFor("the top lists", 20000, () -> lists.getAdapter().getCount() >= 4);
        View hot = lists.getAdapter().getView(0, null, lists);
        View authors = lists.getAdapter().getView(3, null, lists);
        GridView books = hot.findViewById(R.id.top_list_grid_view);
        assertTrue(AppRun.texts(hot).contains("热搜榜") && rows(books).contains("青云剑歌"));
        assertTrue(AppRun.texts(authors).contains("作者榜") && rows(authors.findViewById(R.id.top_list_grid_view)).contains("林听雨"));

        // Position 0 is the first book of the first list, so the started BookIntroPage must carry
        // id "1001".
        books.performItemClick(null, 0, 0);
        Intent open = AppRun.nextStartedActivity();
        assertEquals(BookIntroPage.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("id"));
        ((GridView) authors.findViewById(R.id.top_list_grid_view)).performItemClick(null, 0, 0);
        open = AppRun.nextStartedActivity();
        assertEquals(AuthorDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("林听雨", open.getStringExtra("author"));
        // The author row's "more" link opens a full list whose bundle holds query "author" and
        // isAuthorList true.
        authors.findViewById(R.id.top_list_layout_more).performClick();
        Bundle more = AppRun.nextStartedActivity().getBundleExtra("bundle");
        assertEquals("author", more.getString("query"));
        assertTrue(more.getBoolean("isAuthorList"));

        // the older screen: its query buttons and its lists
        TopListActivity v1 = AppRun.start(new Intent(AppRun.app(), TopListActivity.class));
        ListView v1lists = v1.findViewById(R.id.list_view);
        // Row 1, not row 0, is the one checked for the first book grid, so more than five rows are
        // awaited.
        AppRun.waitFor("the old top lists", 20000, () -> v1lists.getAdapter().getCount() > 5);
        View first = v1lists.getAdapter().getView(1, null, v1lists);
        assertTrue(rows(first.findViewById(R.id.top_list_grid_view)).contains("青云剑歌"));
        v1.findViewById(R.id.top_list_header_button1).performClick();
        Intent list = AppRun.nextStartedActivity();
        assertEquals(BookListActivity.class.getName(), list.getComponent().getClassName());
        // The button's own tag is compared with the query, so the test does not repeat the string.
        assertEquals(v1.findViewById(R.id.top_list_header_button1).getTag(), list.getBundleExtra("bundle").getString("query"));

        // a fetched category prints and compares like any message
        TopListCategory[] fetched = new TopListCategory[1];
        BookListRepository.getInstance().fetchTopCategory(top.getResources().getStringArray(R.array.toplist_title_label)[0], 0, 0,
                new BookListRepository.TopCategoryCallback() {
                    public void onSuccess(TopListCategory category) { fetched[0] = category; }
                    public void onError(String message) { }
                }, 0);
        // onError does nothing, so a failed fetch shows up as this wait timing out.
        AppRun.waitFor("the category", 20000, () -> fetched[0] != null);
        assertTrue(fetched[0].toString().contains("listname"));
        // Parsing the serialized bytes must yield an equal message.
        assertEquals(fetched[0], TopListCategory.parseFrom(fetched[0].toByteArray()));
    }
}
