/*
 * Drives the bookshelf's edit mode end to end through MainActivity's views. Server books are
 * selected and moved into a folder created from a dialog, then made secret and back; a local book
 * is made secret and then deleted. After each action the test waits for the edit panel to hide,
 * then reads the outcome from BookshelfController, DirectoryMap or BookStore rather than from the
 * screen alone.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.DirectoryMap;
import com.zalratec.localreader.BookStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import testharness.AppRun;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Edit mode selects, moves to a new folder, makes secret or not and deletes, kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfControllerEditTest {

    /**
     * The edit panel hides once the edit action has finished, so its visibility going away signals
     * that the records are updated; the wait gives up after 10 s.
     */
    static void waitEdit(MainActivity main) {
        AppRun.waitFor("the edit task", 10000, () -> main.findViewById(R.id.edit_pannnel).getVisibility() != View.VISIBLE);
    }

    @Test
    public void editModeMovesToANewFolderSetsSecretAndDeletes() throws Exception {
        freshProcess();
        onServerShelf("1001", 0, "", 1);
        onServerShelf("1002", 0, "", 0);
        onServerShelf("1003", 0, "", 0);
        LocalBook local = localBook("story");
        MainActivity main = openShelf("长安小食记");
        BookshelfController shelf = BookshelfController.getInstance();

        tap(main, "青云剑歌", true, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_pannnel).getVisibility());
        tap(main, "星海拾光");
        // Two books are selected at this point, so the delete counter reads 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_delete_num)).getText().toString());
        main.findViewById(R.id.tv_move).performClick();
        clickDialog(R.id.tv_new_dir);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.message)).setText("武侠");
        input.findViewById(R.id.recharge_finish).performClick();
        waitEdit(main);
        assertTrue(rows(main).toString(), rows(main).contains(Arrays.asList("武侠", "共2本")));
        int dir = shelf.findRecord("1001").getAreaFlag();
        // The new folder's id is expected to be above 10, and both moved books must share it.
        assertTrue(dir > 10);
        assertEquals(dir, shelf.findRecord("1002").getAreaFlag());
        assertEquals("武侠", DirectoryMap.getInstance().getNameById(dir));

        // Secret and unsecret are tried on the same book in turn, so the second check shows the
        // flag is actually reset, not just left as it was.
        tap(main, "长安小食记", true, false);
        main.findViewById(R.id.tv_secret).performClick();
        waitEdit(main);
        assertTrue(shelf.findRecord("1003").isSecret());
        tap(main, "长安小食记", true, false);
        main.findViewById(R.id.tv_unsecret).performClick();
        waitEdit(main);
        assertFalse(shelf.findRecord("1003").isSecret());

        tap(main, "本地书籍");
        tap(main, "story", true, true);
        main.findViewById(R.id.tv_secret).performClick();
        waitEdit(main);
        assertTrue(BookStore.getInstance().findBookById(local.getBid()).isSecret());
        tap(main, "story", true, true);
        main.findViewById(R.id.tv_delete).performClick();
        clickDialog(R.id.recharge_finish);
        waitEdit(main);
        assertNull(BookStore.getInstance().findBookById(local.getBid()));
        // With the only local book deleted, the open folder panel is expected to be gone.
        assertEquals(View.GONE, main.findViewById(R.id.dir_pannel).getVisibility());
    }
}
