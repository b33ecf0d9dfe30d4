/*
 * Marks one shelf book secret, then locks the shelf and checks that the book vanishes while the
 * others stay. The first unlock sets a password by entering it twice, and the stored preference
 * must differ from the digits typed. A later wrong code shows the failure hint, and the right code
 * then reveals the book again. enter drives the number pad of the latest dialog digit by digit,
 * and waitShown polls the shelf rows for the secret book.
 */
package com.zalratec.activity;

import android.app.Dialog;
import android.view.View;

import com.suku.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Secret books are hidden by the lock and shown again behind the 4-digit password. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentSecretTest {

    /**
     * Taps one pad button per digit, resolving each id by name. For example, "1234" taps
     * btn_password_1 through btn_password_4 on the latest dialog, then idles so the pad handles
     * the whole entry.
     */
    static void enter(String digits) {
        Dialog pad = ShadowDialog.getLatestDialog();
        for (char c : digits.toCharArray()) {
            pad.findViewById(AppRun.app().getResources().getIdentifier("btn_password_" + c, "id", AppRun.app().getPackageName())).performClick();
        }
        AppRun.idle();
    }

    /**
     * Polls until 長安小食記's presence in the rows matches the wanted state; searching the rows'
     * string form finds the title wherever it sits.
     */
    static void waitShown(MainActivity main, boolean shown) {
        AppRun.waitFor("the secret book " + (shown ? "shown" : "hidden"), 10000,
                () -> rows(main).toString().contains("长安小食记") == shown);
    }

    @Test
    public void lockHidesSecretBooksAndThePasswordShowsThem() throws Exception {
        freshProcess();
        onServerShelf("1001", 0, "", 1);
        onServerShelf("1003", 0, "", 0);
        MainActivity main = openShelf("长安小食记");
        tap(main, "长安小食记", true, false);
        main.findViewById(R.id.tv_secret).performClick();
        // The flag must reach the controller's record before the lock is used, or locking would
        // still show the book.
        AppRun.waitFor("the secret flag", 10000, () -> BookshelfController.getInstance().findRecord("1003").isSecret());

        View lock = main.findViewById(R.id.actionbar_imagebutton_lock);
        // Locking hides only secret books; 青云剑歌 stays listed.
        lock.performClick();
        waitShown(main, false);
        assertTrue(rows(main).toString().contains("青云剑歌"));

        // no password yet: the pad asks for a new one twice
        lock.performClick();
        assertEquals(main.getString(R.string.bookshelf_password_first_set_hint), ShadowToast.getTextOfLatestToast());
        enter("1234");
        enter("1234");
        waitShown(main, true);
        // the blank DES key refuses to encrypt, so the password is never written in the clear
        assertNotEquals("1234", ConfigManager.getPrefs().getString("spds", null));

        // The shelf is locked again so the stored password can be tried: a wrong code only shows
        // the failure hint, and the one set earlier reveals the book.
        lock.performClick();
        waitShown(main, false);
        lock.performClick();
        enter("9999");
        assertEquals(main.getString(R.string.password_window_login_fail_hint), ShadowToast.getTextOfLatestToast());
        enter("1234");
        waitShown(main, true);
    }
}
