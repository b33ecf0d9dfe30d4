/*
 * Covers the Me tab signed out and signed in, its share row, and logging out from settings. After
 * each sign-in or sign-out the tests pause and resume home so the tab redraws, and they wait on
 * UserInfoManager's message count before reading the badge. `opened` drains earlier started
 * intents first, so each call sees only the screen its own click opens.
 */
package com.zalratec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.control.UserInfoManager;
import com.zalratec.uc.MeTab;
import com.zalratec.uc.UCActivity;
import com.zalratec.view.PersonalPanel;
import com.zalratec.widget.LineLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Me tab, sharing the app, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {

    /**
     * Reads a TextView's text by id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String opened(View root, int id) {
        // Empties the queue of started intents, so the intent read after the click is the one it
        // caused.
        while (AppRun.nextStartedActivity() != null) {
            // drop what was started before
        }
        // A PersonalPanel target is clicked through its first child; other targets are clicked
        // directly.
        View target = root.findViewById(id);
        (target instanceof PersonalPanel ? ((ViewGroup) target).getChildAt(0) : target).performClick();
        Intent next = AppRun.nextStartedActivity();
        // Appends the url extra when present; e.g. the message row gives WebViewActivity's class
        // name, a space and its URL.
        return next.getComponent().getClassName() + (next.hasExtra("url") ? " " + next.getStringExtra("url") : "");
    }

    @Test
    public void meTabShowsPanelStatsBadgesAndRowsOpenTheirScreens() {
        MainActivity main = MeTab.home();
        PersonalFragment me = MeTab.open(main);
        View v = me.getView();
        assertEquals("未登录", text(v, R.id.text_view_name));
        assertEquals(View.GONE, v.findViewById(R.id.line_level).getVisibility());
        assertEquals(5, ((ViewGroup) v.findViewById(R.id.layout_statistic)).getChildCount());
        // Signed out, the info panel opens UCActivity; after sign-in it opens
        // PersonalInfoActivity. split keeps only the class name.
        assertEquals(UCActivity.class.getName(), opened(v, R.id.layout_personal_info).split(" ")[0]);

        MeTab.signIn("reader5");
        // The first resume follows the sign-in. The second, once the count has arrived, lets the
        // tab show the name, level and badge.
        AppRun.controller(main).pause().resume();
        AppRun.waitFor("the new-message count", 20000, () -> UserInfoManager.getInstance().getPostMsgNum() == 1);
        AppRun.controller(main).pause().resume();
        AppRun.idle();
        assertEquals("reader5 nick", text(v, R.id.text_view_name));
        assertEquals("LV.1", text(v, R.id.text_view_level));
        assertEquals("称号 : " + MeTab.account().getTitle(), text(v, R.id.text_view_title));
        assertEquals(View.VISIBLE, v.findViewById(R.id.line_level).getVisibility());
        LineLayout messages = v.findViewById(R.id.line_message);
        assertEquals("1", messages.getEndText().toString());
        assertTrue(messages.isBadgeShown());

        assertEquals(PersonalInfoActivity.class.getName(), opened(v, R.id.layout_personal_info));
        assertEquals(PersonalLevelActivity.class.getName(), opened(v, R.id.line_level));
        assertEquals(SettingActivity.class.getName(), opened(v, R.id.line_setting));
        // The message, collect and report rows all open WebViewActivity and differ only in the url
        // extra.
        assertTrue(opened(v, R.id.line_message).matches(WebViewActivity.class.getName() + " .*message.*"));
        assertTrue(opened(v, R.id.line_collect).matches(WebViewActivity.class.getName() + " .*favorite.*"));
        assertTrue(opened(v, R.id.line_report).startsWith(WebViewActivity.class.getName() + " http"));
    }

    @Test
    public void shareRowHandsTheLinkToTheShareSheetAndToastsTheOutcome() {
        MainActivity main = MeTab.home();
        PersonalFragment me = MeTab.open(main);
        Intent chooser = null;
        // Drains earlier intents, so the chooser read below is the share row's.
        while (AppRun.nextStartedActivity() != null) {
            // drop what was started before
        }
        me.getView().findViewById(R.id.line_share).performClick();
        chooser = AppRun.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.reader.example"));
        // The outcome toast appears as soon as the chooser has been started.
        assertEquals("成功了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutFromSettingsClearsTheAccountAndTheMeTabShowsSignedOut() {
        MainActivity main = MeTab.home();
        PersonalFragment me = MeTab.open(main);
        MeTab.signIn("reader13");
        AppRun.controller(main).pause().resume();
        AppRun.waitFor("the new-message count", 20000, () -> UserInfoManager.getInstance().getPostMsgNum() == 1);
        AppRun.controller(main).pause().resume();
        AppRun.idle();
        assertEquals("reader13 nick", text(me.getView(), R.id.text_view_name));
        assertEquals(View.VISIBLE, me.getView().findViewById(R.id.line_message).getVisibility());
        opened(me.getView(), R.id.line_setting);
        // SettingActivity is started directly instead of from the intent the tab's click queued.
        SettingActivity settings = AppRun.start(new Intent(AppRun.app(), SettingActivity.class));
        settings.findViewById(R.id.view_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.recharge_finish).performClick();
        assertEquals(settings.getString(R.string.logout_succ), ShadowToast.getTextOfLatestToast());
        assertFalse(MeTab.account().isLoggedIn());
        // Logging out leaves personal-last-t present but empty; the default "x" would show only if
        // the key were gone.
        assertEquals("", AppRun.app().getSharedPreferences("personal-info", 0).getString("personal-last-t", "x"));

        // Settings is torn down before home resumes, as when returning from it.
        AppRun.controller(settings).pause().stop().destroy();
        AppRun.controller(main).pause().resume();
        AppRun.idle();
        assertEquals("未登录", text(me.getView(), R.id.text_view_name));
        // Rows that need an account: hidden while signed out, shown again after sign-in.
        int[] accountRows = {R.id.line_level, R.id.line_message, R.id.line_collect, R.id.line_post};
        for (int row : accountRows) {
            assertEquals(View.GONE, me.getView().findViewById(row).getVisibility());
        }

        // Signing in again needs a single resume to show the rows, with no wait on the message
        // count.
        MeTab.signIn("reader13b");
        AppRun.controller(main).pause().resume();
        AppRun.idle();
        for (int row : accountRows) {
            assertEquals(View.VISIBLE, me.getView().findViewById(row).getVisibility());
        }
    }
}
