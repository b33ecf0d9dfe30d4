/*
 * Opens the home screen built from synced configs, switches to its second page and follows the
 * category entry into BookCategoryActivityV2. It checks the category groups and the tag grid
 * inside a group's row. A tag click must start BookTagsListActivity with that tag as the "query"
 * extra. That intent is then started, and the test polls until the tag's books arrive. The older
 * BookCategoryActivity is started directly, and its first cell must send its own text as the
 * bundled query.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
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

/** The categories the config sync keeps, a tag's books; the older category screen. */
@RunWith(RobolectricTestRunner.class)
public class BookCategoryActivityV2Test {

    @Test
    public void categoriesFromTheSyncedConfigOpenATagsBooks() {
        MainActivity main = DiscoveryFragmentTest.homeWithConfigs();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        AppRun.idle();
        main.findViewById(R.id.line_book_category).performClick();
        BookCategoryActivityV2 categories = AppRun.followActivity();
        ListView groups = categories.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("玄幻奇幻", "科幻悬疑"), rows(groups));
        // The tag grid lives inside each group's row, so the row at position 1 is inflated through
        // the adapter to reach it.
        GridView tags = groups.getAdapter().getView(1, null, groups).findViewById(R.id.category_list_grid_view);
        assertEquals(Arrays.asList("科幻", "星际", "悬疑", "推理"), rows(tags));
        // Position 3 of that grid is 推理, the fourth tag listed above.
        tags.performItemClick(null, 3, 3);
        Intent open = AppRun.nextStartedActivity();
        assertEquals("推理", open.getStringExtra("query"));
        BookTagsListActivity tagList = AppRun.start(open);
        ListView books = tagList.findViewById(R.id.book_list_list_view);
        // Books arrive from the server asynchronously, hence the polling; the negative check after
        // it shows the list holds the tag's books rather than every book.
        AppRun.waitFor("the tag's books", 20000, () -> rows(books).contains("旧城迷案"));
        assertTrue(!rows(books).contains("青云剑歌"));

        // the older screen sends its category names as list queries
        BookCategoryActivity old = AppRun.start(new Intent(AppRun.app(), BookCategoryActivity.class));
        GridView boys = old.findViewById(R.id.book_category_grid_view_boy_favorite);
        boys.performItemClick(boys.getAdapter().getView(0, null, boys), 0, 0);
        // Unlike the newer screen, the old one puts the query inside a Bundle extra named
        // "bundle".
        assertEquals(rows(boys).get(0), AppRun.nextStartedActivity().getBundleExtra("bundle").getString("query"));
    }
}
