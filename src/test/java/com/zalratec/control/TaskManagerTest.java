/*
 * Tests the daily task counters kept by TaskManager. A community post made through the web page's
 * bridge counts at most twice a day and pays experience for each count. refreshTask restarts
 * counts and streaks by date. Counting runs on WorkerThread, so the tests let that thread drain
 * before they read a task or the user's experience.
 */
package com.zalratec.control;

import android.webkit.WebView;

import com.suku.book.R;
import com.utils.TimeUtils;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.SettingActivityTest;
import com.zalratec.activity.WebViewActivity;
import com.zalratec.activity.WebViewActivityTest;
import com.zalratec.database.ReadingTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testharness.AppRun;
import unnamed.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Daily tasks counted on the worker thread for a signed-in reader, with experience. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @org.junit.Before
    public void newProcess() {
        unnamed.ConfigUpdaterTest.newProcess();
    }

    /** Waits until the worker thread has run everything posted before. */
    static void workerDone() throws InterruptedException {
        // The latch is posted behind the queued work, so it counts down only once the worker
        // reaches it; the 20-second bound fails the test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        WorkerThread.getInstance().post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aPostFromTheCommunityPageCountsTwiceADayWithExperience() throws Exception {
        UserAccount user = SettingActivityTest.signIn("poster");
        MainActivity main = SettingActivityTest.home();
        // the start's profile sync counts the daily login
        AppRun.waitFor("the daily login", 20000, () -> TaskManager.getInstance().getTask(0).getCompleteTime() == 1);
        // Drains the login's reward first, so the baseline exp already includes it and the later
        // difference comes from the posts alone.
        workerDone();
        int exp = user.getExp();

        main.findViewById(R.id.line_post).performClick();
        WebViewActivity page = AppRun.followActivity();
        WebView web = page.findViewById(R.id.web_view);
        // Three posts against a limit of two: the third adds neither a count nor experience, so
        // exp grows by exactly 2 × rewardValues[4][1].
        for (int i = 0; i < 3; i++) {
            WebViewActivityTest.call(web, "sendCommunityMsg", "[\"N\"]", "[2]"); // a post in the post zone
        }
        workerDone();
        ReadingTask post = TaskManager.getInstance().getTask(4);
        assertEquals(2, post.getCompleteTime());
        assertEquals(exp + 2 * TaskManager.rewardValues[4][1], user.getExp());
    }

    @Test
    public void noReaderNoCountAndANewDayRestartsTheCountAndKeepsTheStreak() throws Exception {
        TaskManager tasks = TaskManager.getInstance();
        ReadingTask reply = tasks.getTask(3);
        // With nobody signed in, refreshing task 3 must leave its count at 0.
        UserInfoManager.getInstance().getUserInfo().logout();
        tasks.refreshTask(3);
        assertEquals(0, tasks.getTask(3).getCompleteTime());

        UserAccount user = SettingActivityTest.signIn("replier");
        // 86400 is one day in seconds, so this timestamp falls on the previous day.
        int yesterday = TimeUtils.now() - 86400;
        reply.setLastCompleteTimestamp(yesterday);
        reply.setCompleteTime(2);
        reply.setDays(3);
        tasks.saveTask(reply);
        // A completion dated yesterday: the count of 2 restarts at 1 and the streak of 3 days
        // grows to 4.
        tasks.refreshTask(3);
        assertEquals(1, tasks.getTask(3).getCompleteTime());
        assertEquals(4, tasks.getTask(3).getDays());

        reply = tasks.getTask(3);
        // Two days back breaks the run, so the streak drops to 1.
        reply.setLastCompleteTimestamp(yesterday - 86400);
        tasks.saveTask(reply);
        tasks.refreshTask(3);
        assertEquals(1, tasks.getTask(3).getDays());
        assertTrue(user.getExp() > 0);
    }
}
