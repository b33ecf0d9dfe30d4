/*
 * Reaches home through the splash, then checks the four-tab pager, switching by tab tap, the
 * update badge on the last tab, the static entry points other screens use, and the double back
 * press that exits. The badge step needs both the server's update answer and a pause and resume of
 * home. Intents from openTab and openBook are delivered by hand, either to the running home or to
 * a newly started one.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.suku.book.R;
import com.zalratec.control.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen the splash opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsFourTabsSwitchesOnTapShowsTheUpdateBadgeOpensTabsAndExitsOnTheSecondBack() {
        Activity splash = AppRun.launch();
        AppRun.runUntil("the splash to finish", 100, 60000, splash::isFinishing);
        MainActivity main = AppRun.followActivity();

        ViewPager pager = main.findViewById(R.id.viewPager);
        // Four pages, one per tab; page 0 is the shelf fragment.
        assertEquals(4, pager.getAdapter().getCount());
        ViewGroup tabs = main.findViewById(R.id.tabindicator);
        assertEquals(Arrays.asList(main.getString(R.string.main_tab_bookshelf_name), main.getString(R.string.main_tab_find_name),
                main.getString(R.string.main_tab_community), main.getString(R.string.main_tab_person_name)), AppRun.texts(tabs));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof BookShelfFragment);

        // A tab click selects both the pager page and the tab view itself.
        tabs.getChildAt(2).performClick();
        AppRun.idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());

        // the server's update answer (type 2: badge only) puts a badge on the "me" tab at the next resume
        AppRun.waitFor("the update check", 20000, () -> UpdateManager.getInstance(main).shouldShowTab());
        // Pause and resume make home read the update state that the wait above confirmed.
        AppRun.controller(main).pause().resume();
        AppRun.idle();
        View badge = tabs.getChildAt(3).findViewById(R.id.point_indicator);
        assertEquals(View.VISIBLE, badge.getVisibility());
        tabs.getChildAt(3).performClick();
        AppRun.idle();
        assertEquals(3, pager.getCurrentItem());
        // Opening the "me" tab hides the badge again.
        assertEquals(View.GONE, badge.getVisibility());

        // other screens' entry points: openTab and openBook
        MainActivity.openTab(main, 1);
        assertEquals(1, pager.getCurrentItem());
        // openBook called from another activity yields an intent for MainActivity. Delivered to
        // the running home through newIntent, it switches to page 0.
        MainActivity.openBook(splash, "1001");
        Intent open = AppRun.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        AppRun.controller(main).newIntent(open);
        AppRun.idle();
        assertEquals(0, pager.getCurrentItem());
        // a home that another screen starts anew opens the tab its intent asks for
        MainActivity.openTab(splash, 3);
        // `start` creates a new MainActivity from the queued intent instead of reusing `main`.
        MainActivity fresh = AppRun.start(AppRun.nextStartedActivity());
        assertEquals(3, ((ViewPager) fresh.findViewById(R.id.viewPager)).getCurrentItem());

        // The first back press shows the quit hint and keeps home open; the second finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.system_quit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
