/*
 * Launches the app three times in one test: a cold start that creates the shelf database before
 * home opens, a warm start that still holds the splash for its minimum time, and a start cut short
 * by a tap. Each run ends when the splash finishes and MainActivity is the next started activity.
 * Timing uses wall-clock time, so the waits poll real time instead of advancing the looper.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.suku.book.R;
import com.zalratec.database.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The splash of the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void splashWaitsForTheSingletonsAndTheMinimumTimeThenOpensHomeAndATapSkipsTheWait() {
        // cold start: the singletons start on the splash's thread (the shelf database is created)
        Activity cold = AppRun.launch();
        assertTrue(cold instanceof LoadingActivity);
        // On a cold launch the default view shows and the loading view stays hidden.
        assertEquals(View.VISIBLE, cold.findViewById(R.id.view_default).getVisibility());
        assertEquals(View.GONE, cold.findViewById(R.id.view_loading).getVisibility());
        AppRun.runUntil("the splash to finish", 100, 60000, cold::isFinishing);
        assertEquals(MainActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
        // the shelf database the app opened (ORMLite keeps one helper per process)
        File db = new File(OpenHelperManager.getHelper(cold, DataBaseHelper.class).getReadableDatabase().getPath());
        assertEquals("Novel.db", db.getName());
        assertTrue(db.isFile());

        // warm start: the singletons are ready at once, the splash still stays its 1.2 s
        // (System.currentTimeMillis, which the splash reads, is real time; the looper's clock is not)
        long start = System.currentTimeMillis();
        Activity warm = AppRun.launch();
        // After 300 ms of real time the warm splash must still be open and must not have started
        // anything.
        AppRun.waitFor("300 ms", 5000, () -> System.currentTimeMillis() - start >= 300);
        assertFalse(warm.isFinishing());
        assertEquals(null, AppRun.nextStartedActivity());
        // runUntil returns how long it waited. Together with the time since launch, the splash
        // must not finish before 1.2 s.
        long waited = AppRun.runUntil("the splash to finish", 50, 10000, warm::isFinishing);
        assertTrue(System.currentTimeMillis() - start + waited >= 1200);
        assertEquals(MainActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());

        // a tap skips the wait
        Activity tapped = AppRun.launch();
        ((ViewGroup) tapped.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A click on the content view's first child skips the remaining wait, and idle runs the
        // posted work, so the splash finishes without any clock advance.
        AppRun.idle();
        assertTrue(tapped.isFinishing());
        assertEquals(MainActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
    }
}
