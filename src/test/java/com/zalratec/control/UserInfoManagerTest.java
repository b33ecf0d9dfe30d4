/*
 * Tests the profile sync that UserInfoManager runs when MainActivity resumes on a new day, against
 * the test server's DataSet. nextDay makes the app see a new day: it backdates the daily sign-in
 * task by 24 hours and cycles pause and resume. The tests then wait for the asynchronous result
 * and resume once more so PersonalFragment shows it.
 */
package com.zalratec.control;

import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.PersonalFragment;
import com.zalratec.database.ReadingTask;
import com.utils.TimeUtils;
import com.zalratec.uc.MeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DataSet;
import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The profile is synced again on the first resume of a new day; a token the server dropped signs out. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest {

    /**
     * Reads the Me tab's level label, such as "LV.1".
     */
    private static String level(PersonalFragment me) {
        return ((TextView) me.getView().findViewById(R.id.text_view_level)).getText().toString();
    }

    /** The daily sign-in task was last done yesterday, and the home screen comes back to the front. */
    private static void nextDay(MainActivity main) {
        ReadingTask daily = TaskManager.getInstance().getTask(0);
        daily.setLastCompleteTimestamp(TimeUtils.now() - 24 * 3600);
        TaskManager.getInstance().saveTask(daily);
        AppRun.controller(main).pause().resume();
    }

    @Test
    public void aNewDaysResumeMergesTheServersExpAndTheMeTabShowsTheLevel() {
        MainActivity main = MeTab.home();
        DataSet.User u = MeTab.signIn("reader12");
        PersonalFragment me = MeTab.open(main);
        // The first resume shows the new account at level 1.
        AppRun.controller(main).pause().resume();
        assertEquals("LV.1", level(me));
        u.exp = 900;
        // Ten days ahead of now, in seconds, so the server's copy is later than anything the
        // device holds.
        u.lastModifyTime = (int) (System.currentTimeMillis() / 1000) + 10 * 24 * 3600;
        nextDay(main);
        AppRun.waitFor("the server's exp", 20000, () -> MeTab.account().getExp() >= 900);
        // Another resume makes the fragment re-read the account, now at 900 exp, shown as level 2.
        AppRun.controller(main).pause().resume();
        assertEquals("LV.2", level(me));
    }

    @Test
    public void newMessagesAreFetchedWhileNewFavouritesAreUnread() {
        MeTab.home();
        MeTab.signIn("reader12c");
        UserInfoManager m = UserInfoManager.getInstance();
        // Favourites are marked new and post messages cleared, then committed so that
        // checkNewNotifications reads these states.
        m.setCollectNewState(1, 0);
        m.setPostMsgState(0, 0);
        m.commitPrefs();
        // A zero last-update time means messages were never fetched, so the fetch is not skipped
        // as recent.
        ConfigManager.getPrefs().edit().putInt("personal-msg-last-update-timestamp", 0).commit();
        m.checkNewNotifications();
        AppRun.waitFor("the welcome message's count", 20000, () -> m.getPostMsgNum() == 1);
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSignsTheUserOut() {
        MainActivity main = MeTab.home();
        DataSet.User u = MeTab.signIn("reader12b");
        PersonalFragment me = MeTab.open(main);
        AppRun.server().data().issueToken(u); // signed in elsewhere: this device's token is dead
        nextDay(main);
        AppRun.waitFor("the sign-out", 20000, () -> !MeTab.account().isLoggedIn());
        AppRun.waitFor("the toast", 5000, () -> main.getString(R.string.err_outofdate).equals(ShadowToast.getTextOfLatestToast()));
        // After the sign-out, the resumed tab shows the signed-out name "未登录" and hides the level
        // row.
        AppRun.controller(main).pause().resume();
        assertEquals("未登录", ((TextView) me.getView().findViewById(R.id.text_view_name)).getText().toString());
        assertFalse(me.getView().findViewById(R.id.line_level).isShown());
    }
}
