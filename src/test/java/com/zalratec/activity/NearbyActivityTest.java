/*
 * Seeds the stub server with a second reader's position and shelf. It then follows the nearby row
 * from the discovery tab through the location prompt to the readers list, into that reader's
 * shelf, and finally to clearing one's own position. The steps poll for lists filled
 * asynchronously, and the last one checks the server's request log for the clear call.
 */
package com.zalratec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.uc.MeTab;
import com.zalratec.widget.SimpleActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import stubs.server.DataSet;
import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Readers nearby from the discovery tab, one reader's shelf, clearing my position. */
@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {

    /**
     * Switches home to tab 1 and returns the first DiscoveryFragment among the manager's
     * fragments. It throws AssertionError when none is attached.
     */
    static DiscoveryFragment discovery(MainActivity main) {
        MainActivity.openTab(main, 1);
        AppRun.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoveryFragment) {
                return (DiscoveryFragment) f;
            }
        }
        throw new AssertionError("no discovery tab");
    }

    @Test
    public void nearbyListsOtherReadersOpensOnesShelfAndClears() throws Exception {
        AppRun.server();
        // another reader's app has told the server where it is and keeps one book on its shelf
        try (InputStream in = new URL("http://novel-api.example/app/nearby.php?op=get_nearby&localx=3&localy=4&uid=otherdevice").openStream()) {
            in.readAllBytes();
        }
        DataSet.ShelfEntry e = new DataSet.ShelfEntry();
        e.bid = "1001";
        // The shelf is keyed with the same uid, otherdevice, that the readers list later passes to
        // the shelf screen.
        AppRun.server().data().shelf("device:otherdevice").put(e.bid, e);

        MainActivity main = MeTab.home();
        discovery(main).getView().findViewById(R.id.line_nearby).performClick();
        Dialog ask = ShadowDialog.getLatestDialog(); // the location is asked for once
        ask.findViewById(R.id.recharge_finish).performClick();
        NearbyActivity nearby = AppRun.followActivity();
        ListView readers = nearby.findViewById(R.id.list_view_nearby);
        AppRun.waitFor("the readers", 20000, () -> readers.getAdapter().getCount() > 0);
        // populateItems makes the ListView create its child views, so AppRun.texts can read them.
        shadowOf(readers).populateItems();
        assertTrue(AppRun.texts(readers).toString(), AppRun.texts(readers).contains("匿名书友"));

        shadowOf(readers).performItemClick(0);
        Intent shelfIntent = AppRun.nextStartedActivity();
        assertEquals("otherdevice", shelfIntent.getStringExtra("uid"));
        NearbyBookshelfActivity shelf = AppRun.start(shelfIntent);
        ListView books = shelf.findViewById(R.id.list_view_bookshelf);
        AppRun.waitFor("the books", 20000, () -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        shadowOf(books).populateItems();
        assertTrue(AppRun.texts(books).toString(), AppRun.texts(books).contains("青云剑歌"));

        ((SimpleActionBar) nearby.findViewById(R.id.action_bar)).getActionBarMoreBtn().performClick();
        // Clicks the first item of the action bar's popup; the request log is then checked for
        // op=clear_nearby.
        shadowOf(AppRun.app()).getLatestListPopupWindow().performItemClick(0);
        AppRun.waitFor("the screen to close", 20000, nearby::isFinishing);
        assertTrue(AppRun.server().data().requestLog.stream().anyMatch(l -> l.contains("op=clear_nearby")));
    }
}
