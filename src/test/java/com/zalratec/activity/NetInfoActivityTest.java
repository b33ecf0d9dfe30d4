/*
 * Opens the network-info page through a long press on the settings' about row. It checks that the
 * page reports config versions, the shelf count against GlobalConfig.maxItems, and a logged
 * request's status. The test waits until StatCounter holds logs, so the page has a request to
 * list.
 */
package com.zalratec.activity;

import android.widget.TextView;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testharness.AppRun;
import unnamed.GlobalConfig;
import unnamed.StatCounter;

import static org.junit.Assert.assertTrue;

/** The network-info page, from the settings' debug row. */
@RunWith(RobolectricTestRunner.class)
public class NetInfoActivityTest {

    @org.junit.Before
    public void newProcess() {
        // Runs before each test, so home is reached from the state ConfigUpdaterTest.newProcess
        // sets up.
        unnamed.ConfigUpdaterTest.newProcess();
    }

    @Test
    public void debugRowOpensThePageWithVersionsShelfAndTheRequestsMade() {
        MainActivity main = SettingActivityTest.home();
        AppRun.waitFor("the start's requests", 10000, () -> !StatCounter.getInstance().getLogs().isEmpty());
        main.findViewById(R.id.line_setting).performClick();
        SettingActivity settings = AppRun.followActivity();
        // The long press reveals the info row that the next click opens.
        settings.findViewById(R.id.linelayout_about).performLongClick();
        settings.findViewById(R.id.text_view_info).performClick();
        NetInfoActivity page = AppRun.followActivity();
        String text = ((TextView) page.findViewById(R.id.textview_basic)).getText().toString();
        assertTrue(text, text.contains("UrlConfig版本:3"));
        assertTrue(text, text.contains("BookCategoryConfig版本:"));
        assertTrue(text, text.contains("当前书架:") && text.contains(" / " + GlobalConfig.maxItems));
        assertTrue(text, text.contains("返回码：200"));
        // GlobalConfig.checkUpdate is static, so later tests in the same JVM see false.
        GlobalConfig.checkUpdate = false;
    }
}
