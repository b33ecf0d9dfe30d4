/*
 * Checks that a shelf sync merges records from the server and still keeps a local deletion. The
 * server shelf is seeded, the shelf is opened and a book is deleted there. The server's records
 * then change, and a sync is run from the menu. Afterwards the pulled book must appear with the
 * server's chapter index, and the server must end up holding exactly the local shelf.
 */
package com.zalratec.control;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import testharness.AppRun;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Shelf sync merges the server's records and uploads the local changes. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfControllerTest {

    @Test
    public void syncPullsServerRecordsAndUploadsLocalChanges() throws Exception {
        freshProcess();
        // The last argument is the chapter index on the server, as the getCidx check for 1002
        // shows.
        onServerShelf("1001", 0, "", 1);
        onServerShelf("1003", 0, "", 0);
        MainActivity main = openShelf("青云剑歌");
        assertTrue(BookshelfController.getInstance().isOnShelf("1001"));
        // the user deletes a book here; another device reads it on and adds a book
        tap(main, "青云剑歌", true, false);
        main.findViewById(R.id.tv_delete).performClick();
        clickDialog(R.id.recharge_finish);
        AppRun.waitFor("the delete", 10000, () -> !rows(main).toString().contains("青云剑歌"));
        onServerShelf("1001", 0, "", 3);
        onServerShelf("1002", 0, "", 2);

        waitSyncInterval();
        main.findViewById(R.id.actionbar_imagebutton_more).performClick();
        // Index 2 of the menu dialog is the sync entry.
        clickDialog(2); // "sync bookshelf"
        AppRun.waitFor("the pulled book", 10000, () -> rows(main).toString().contains("星海拾光"));
        assertEquals(2, BookshelfController.getInstance().findRecord("1002").getCidx());
        // The server moved 1001 on to index 3, yet it stays off the local shelf.
        assertFalse(BookshelfController.getInstance().isOnShelf("1001"));
        // the deletion wins: the local shelf replaces the server's (op 6, force_upload=1)
        AppRun.waitFor("the upload", 10000, () -> serverShelf().keySet().equals(new HashSet<>(Arrays.asList("1002", "1003"))));
    }
}
