/*
 * Checks the level screen and how level-gated features follow the server's exp. The first test
 * opens the level row from the Me tab for a new reader and reads the level, the exp against 500,
 * the three task rows, the locked post power and the shelf capacity step. It then opens the rules
 * page and searches its whole view tree for texts. The second test raises the server record's exp,
 * posts the profile sync job, waits until the account reports level 5 and checks that the gated
 * settings and powers have opened.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.control.CreditLevels;
import com.zalratec.control.WorkerThread;
import com.zalratec.uc.MeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.DataSet;
import testharness.AppRun;
import unnamed.ReadSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Level, exp, tasks, the level locks and the rules page. */
@RunWith(RobolectricTestRunner.class)
public class PersonalLevelActivityTest {

    private static String text(PersonalLevelActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether a TextView under v shows text (scrolled into view or not). */
    static boolean hasText(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // The `instanceof` test in the condition ends the loop at once for a plain view.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelScreenShowsExpTasksAndLocksAndOpensTheRules() {
        MainActivity main = MeTab.home();
        MeTab.signIn("reader7");
        PersonalFragment me = MeTab.open(main);
        me.getView().findViewById(R.id.line_level).performClick();
        PersonalLevelActivity level = AppRun.followActivity();
        int exp = MeTab.account().getExp();
        assertEquals("LV.1", text(level, R.id.text_view_level));
        // At LV.1 the screen shows the account's own exp against 500, for example "120 / 500".
        assertEquals(exp + " / 500", text(level, R.id.text_view_exp));
        assertEquals(3, ((ViewGroup) level.findViewById(R.id.layout_task)).getChildCount());
        assertEquals(level.getString(R.string.personal_power_lock), text(level, R.id.text_view_power_post));
        // The capacity text is built from `CreditLevels.getLevelStep(1)`, so the test tracks
        // whatever step that table holds.
        assertEquals("已增加" + CreditLevels.getLevelStep(1) + "本", text(level, R.id.text_view_power_bookshelf_capacity));

        level.findViewById(R.id.text_view_desc).performClick();
        PersonalLevelDescActivity desc = AppRun.followActivity();
        View page = desc.getWindow().getDecorView();
        // All three texts have to be somewhere in the decor view; the page may be scrolled.
        assertTrue(hasText(page, "LV10+") && hasText(page, "+20/天") && hasText(page, "LV15"));
    }

    @Test
    public void locksOpenWithTheLevelTheServerGives() {
        MeTab.home();
        DataSet.User u = MeTab.signIn("reader7b");
        assertFalse(ReadSettings.getInstance().isCurrentBookCached()); // auto-transcode needs LV5
        u.exp = 3500; // level 5
        // Seconds since the epoch, set 100 s ahead of now.
        u.lastModifyTime = (int) (System.currentTimeMillis() / 1000) + 100;
        WorkerThread.getInstance().postTask(WorkerThread.Job.INIT_PERSONAL_INFO, null);
        // The sync runs on the worker thread, so the test polls the account until the level it
        // derives reaches 5.
        AppRun.waitFor("the profile sync", 20000, () -> MeTab.account().getLevel() == 5);
        assertTrue(ReadSettings.getInstance().isCurrentBookCached());
        PersonalLevelActivity level = AppRun.start(new Intent(AppRun.app(), PersonalLevelActivity.class));
        assertEquals("LV.5", text(level, R.id.text_view_level));
        assertFalse(text(level, R.id.text_view_power_post).equals(level.getString(R.string.personal_power_lock)));
        // For TYPE_HELP, level 5 is exactly the threshold: 5 can afford it and 4 cannot.
        assertTrue(CreditLevels.canAfford(CreditLevels.TYPE_HELP, 5) && !CreditLevels.canAfford(CreditLevels.TYPE_HELP, 4));
    }
}
