/*
 * Starts the app from the splash and waits for the synced configs, then checks where each entry
 * point leads. The points checked are two shelf buttons, the discovery tab's rows, the top-list
 * rows with their query, and the ad rows with the links from the kept config. `tap` reduces
 * whatever intent a click starts to one comparable string, so each check is a single equality.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The discovery tab's rows, and the shelf's ways into search and the top lists. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

    /** The home screen after the splash, once the config sync has kept the configs (ads, categories). */
    static MainActivity homeWithConfigs() {
        // Begins from ConfigUpdaterTest.newProcess before launching, so the config sync waited on
        // below belongs to this launch.
        unnamed.ConfigUpdaterTest.newProcess();
        Activity splash = AppRun.launch();
        AppRun.runUntil("the splash", 100, 60000, splash::isFinishing);
        MainActivity main = AppRun.followActivity();
        // Waits until both configs are stored, since the discovery tab's ad rows are built from
        // them.
        AppRun.waitFor("the config sync", 20000, () -> unnamed.CursorUtils.exists("ad.config", "config")
                && unnamed.CursorUtils.exists("bc.config", "config"));
        return main;
    }

    /**
     * Returns the simple class name for an explicit intent, or the action and data for an implicit
     * one, followed by the bundle's query when there is a bundle; e.g. a top-list row gives
     * "BookListActivity rsb". It throws if the click started nothing.
     */
    static String tap(View root, int id) {
        root.findViewById(id).performClick();
        Intent i = AppRun.nextStartedActivity();
        String extra = i.getBundleExtra("bundle") != null ? " " + i.getBundleExtra("bundle").getString("query") : "";
        // The regex drops everything up to the last dot, leaving the simple class name.
        return (i.getComponent() != null ? i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getAction() + " " + i.getDataString()) + extra;
    }

    @Test
    public void rowsOpenTheirScreensAndTheAdRowsTheirLinks() {
        MainActivity main = homeWithConfigs();
        assertEquals("TopListActivityV2", tap(main.getWindow().getDecorView(), R.id.btn_add_new_book));
        assertEquals("SearchActivity", tap(main.getWindow().getDecorView(), R.id.actionbar_imagebutton_search));

        // the tab is built again when shown, with the ad rows of the kept config
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Moving to tab 3 and back to tab 1 builds the discovery tab again, now with the stored
        // configs.
        pager.setCurrentItem(3, false);
        AppRun.idle();
        pager.setCurrentItem(1, false);
        AppRun.idle();
        View tab = null;
        // Keeps the last DiscoveryFragment found. If there is none, `tab` stays null and the next
        // tap throws.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            tab = f instanceof DiscoveryFragment ? f.getView() : tab;
        }
        assertEquals("SearchActivity", tap(tab, R.id.line_search));
        assertEquals("BookCategoryActivityV2", tap(tab, R.id.line_book_category));
        assertEquals("DiscoverActivity", tap(tab, R.id.line_discover));
        assertEquals("BookListActivity rsb", tap(tab, R.id.line_top_list_allvisit));
        assertEquals("BookListActivity votenum", tap(tab, R.id.line_top_list_vote));
        assertEquals("BookListActivity marknum", tap(tab, R.id.line_top_list_mark));
        assertEquals("BookListActivity rsqb", tap(tab, R.id.line_top_list_qb));
        // These four rows must stay hidden.
        for (int hidden : new int[]{R.id.line_top_list, R.id.line_vote, R.id.line_recommendation, R.id.line_top_list_jingdian}) {
            assertEquals(View.GONE, tab.findViewById(hidden).getVisibility());
        }
        // The first ad row's text comes from the kept config, and each ad row opens its configured
        // link with ACTION_VIEW.
        assertTrue(SearchActivityTest.all(tab.findViewById(R.id.line_game_1)).contains("每日签到"));
        assertEquals(Intent.ACTION_VIEW + " http://novel-api.example/app/index.php?c=Ad&a=sign", tap(tab, R.id.line_game_1));
        assertEquals(Intent.ACTION_VIEW + " http://novel-api.example/app/index.php?c=Vote", tap(tab, R.id.line_game_2));
        assertEquals(Intent.ACTION_VIEW + " http://novel-api.example/app/index.php?c=Ad&a=more", tap(tab, R.id.line_game_more));
    }
}
