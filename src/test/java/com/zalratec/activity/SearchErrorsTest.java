/*
 * Checks three failure displays in one run. A title search with no hits shows the empty-list
 * toast, and a BookIntroPage for the unknown id "9999" shows the server error text along with a
 * refresh button. With no active network, the book list shows the network error and holds no book
 * rows. Texts are read with SearchActivityTest.all over each window's decor view, so any visible
 * TextView in the window counts.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static com.zalratec.activity.SearchActivityTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The error paths the search and list screens rest on: no result, a server error, no network. */
@RunWith(RobolectricTestRunner.class)
public class SearchErrorsTest {

    @Test
    public void noResultAServerErrorAndNoNetworkAreShown() {
        AppRun.server();
        SearchActivity s = AppRun.start(new Intent(AppRun.app(), SearchActivity.class));
        s.searchWithType("没有这本书", 0);
        // The empty answer is shown only as a toast, so the latest toast text is polled.
        AppRun.waitFor("the empty answer", 20000, () -> s.getString(R.string.empty_book_list).equals(ShadowToast.getTextOfLatestToast()));

        // a book the server does not know: its error (errno 11) on the page, with a retry
        BookIntroPage unknown = AppRun.start(new Intent(AppRun.app(), BookIntroPage.class).putExtra("id", "9999"));
        View decor = unknown.getWindow().getDecorView();
        AppRun.waitFor("the error", 20000, () -> all(decor).contains(unknown.getString(R.string.server_error)));
        assertTrue(all(decor).contains(unknown.getString(R.string.refresh)));

        // no network: the list shows the network error
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This must come before the list is built, so that the list screen finds no active network
        // when it loads.
        shadowOf(cm).setActiveNetworkInfo(null);
        BookListActivity list = BookListActivityTest.list("rsb", false);
        View listDecor = list.getWindow().getDecorView();
        AppRun.waitFor("the network error", 20000, () -> all(listDecor).contains(list.getString(R.string.network_error_and_refresh)));
        // A ListView with footers wraps its adapter in one whose count includes them, so
        // subtracting the footer count leaves only the book rows; the test expects zero.
        assertEquals(0, ((android.widget.ListView) list.findViewById(R.id.book_list_list_view)).getAdapter().getCount()
                - ((android.widget.ListView) list.findViewById(R.id.book_list_list_view)).getFooterViewsCount());
    }
}
