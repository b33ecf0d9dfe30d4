/*
 * Stores thirteen shelf records straight into the database, twelve of them sharing the name prefix
 * 剑歌外传. It then searches from the shelf's search button for that prefix. The shelf match in the
 * first results page offers a "more" link that starts BookshelfSearchResultActivity with the same
 * query. That screen lists matches ten at a time, most recently read first. Scrolling to the end
 * loads the rest, and a row opens the book's intro page.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.control.BookGetter;
import com.zalratec.widget.UpdateListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testharness.AppRun;
import unnamed.BookMeta;
import unnamed.ReadRecord;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search's shelf match leads to "search my shelf", which pages through the matching records. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfSearchResultActivityTest {

    /** A shelf record as a sync stores it (ReadRecord and BookMeta from the same JSON). */
    static void onShelf(String bid, String name, int cidx) throws Exception {
        // gid and bid share the value, and readerdate grows with the chapter index; cidx 12 gives
        // 1012, so higher-numbered records read as more recent.
        JSONObject j = new JSONObject().put("gid", bid).put("bid", bid).put("name", name).put("total", 20)
                .put("readchapterid", cidx).put("readerdate", 1000 + cidx);
        ReadRecord r = new ReadRecord(j);
        r.setRecordType(1);
        r.setDeleteFlagAndOper(0, "");
        r.save();
        BookMeta meta = new BookMeta();
        // The same JSON fills a BookMeta, registered under the bid, which supplies the name and
        // the total of 20 shown in the list.
        meta.parseGlobalJson(j);
        BookGetter.getInstance().updateBookMeta(bid, meta);
    }

    @Test
    public void shelfSearchPagesThroughMatchingRecords() throws Exception {
        freshProcess();
        // Twelve matches, 8001 to 8012, make more than one page of ten; 8100 has another name and
        // must not match.
        for (int i = 1; i <= 12; i++) {
            onShelf(String.valueOf(8000 + i), "剑歌外传" + i, i);
        }
        onShelf("8100", "星辰大海", 0);
        MainActivity main = openShelf("剑歌外传12");

        main.findViewById(R.id.actionbar_imagebutton_search).performClick();
        // The shelf's search button only records the intent, so SearchActivity is started by hand
        // from it.
        SearchActivity search = AppRun.start(started());
        ((EditText) search.findViewById(R.id.searchView)).setText("剑歌外传");
        search.findViewById(R.id.button_submit).performClick();
        AppRun.idle();
        // The results list is in the search fragment's first pager page, whose tag follows
        // FragmentPagerAdapter's android:switcher:<pager id>:<position> form.
        ListView results = search.getSupportFragmentManager().findFragmentByTag("search").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().findViewById(R.id.listView_book);
        // The first row is inflated again on every poll until its tv_more link exists and is
        // visible, which marks the shelf match.
        AppRun.waitFor("the shelf match", 20000, () -> results.getAdapter().getCount() > 0
                && results.getAdapter().getView(0, null, results).findViewById(R.id.tv_more) != null
                && results.getAdapter().getView(0, null, results).findViewById(R.id.tv_more).getVisibility() == android.view.View.VISIBLE);
        results.getAdapter().getView(0, null, results).findViewById(R.id.tv_more).performClick();
        Intent more = started();
        assertEquals("剑歌外传", more.getStringExtra("query"));

        BookshelfSearchResultActivity shelf = AppRun.start(more);
        UpdateListView list = shelf.findViewById(R.id.listview);
        // Only the first page, ten of the twelve matches, is loaded at the start.
        assertEquals(10, list.getWrappedAdapter().getCount());
        List<String> first = AppRun.texts(list.getWrappedAdapter().getView(0, null, list));
        // the most recently read first: chapter 13 of 20
        assertEquals("剑歌外传12", first.get(0));
        // The record stores readchapterid 12, and it shows as 13/20 against the total of 20, so
        // the display adds one.
        assertEquals("13/20", first.get(1));
        // scrolled to the bottom: the next page
        list.onScroll(list, 0, 11, 11);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(12, list.getWrappedAdapter().getCount());

        // Row 0 is 8012, the most recent, and clicking it opens the intro page with that id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intro = started();
        assertEquals(BookIntroPage.class.getName(), intro.getComponent().getClassName());
        assertEquals("8012", intro.getStringExtra("id"));
        // The oldest, 剑歌外传1 with readerdate 1001, ends last at position 11.
        assertTrue(AppRun.texts(list.getWrappedAdapter().getView(11, null, list)).contains("剑歌外传1"));
    }
}
