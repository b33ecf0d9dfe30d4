/*
 * Walks the settings screen as a signed-in reader. It flips every switch, picks a sleep time and a
 * page animation from select dialogs, and then checks the choices in ReadSettings, in the
 * "read_setting" preferences, in GlobalConfig after a reload and in a freshly started settings
 * screen. It then covers the About row's click and its long-press debug toggle, the private-shelf
 * password reset and logout. The helpers home, signIn, pick and confirmDialog are static so that
 * other tests, such as VersionUpdateActivityTest, can reuse them.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.suku.book.R;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DataSet;
import testharness.AppRun;
import unnamed.GlobalConfig;
import unnamed.ReadSettings;
import unnamed.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen, reached from the Me tab's settings row. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @org.junit.Before
    public void newProcess() {
        // Runs before every test so that state left in statics by an earlier test does not leak
        // into this one.
        unnamed.ConfigUpdaterTest.newProcess();
    }

    /** Launcher -> splash -> home; the Me tab shown. */
    public static MainActivity home() {
        Activity splash = AppRun.launch();
        // Waits for the splash activity to finish, then follows the activity it started, which is
        // the home screen.
        AppRun.runUntil("the splash", 100, 60000, splash::isFinishing);
        MainActivity main = AppRun.followActivity();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        // The pager was switched to page 3 without animation, and idling lets that page's fragment
        // settle before the caller reads it.
        AppRun.idle();
        return main;
    }

    /** Signs in a reader the stand-in server knows (live token). */
    public static UserAccount signIn(String name) {
        // Creates the user on the server with the md5 of "pw" as its password hash. Its id and its
        // q and t values are then copied into the local account, which is marked logged in and
        // saved, so that screens opened later see a signed-in reader.
        DataSet.User u = AppRun.server().data().newUser(name, DataSet.md5("pw"), name);
        UserAccount user = UserInfoManager.getInstance().getUserInfo();
        user.setQid(u.id);
        user.setLastQ(u.q);
        user.setLastT(u.t);
        user.setLogin(true);
        user.save();
        return user;
    }

    /** Clicks a row of the shown bottom/select dialog (its option texts in order). */
    static void pick(int index) {
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layout_items);
        // Example: pick(1) clicks child 2, skipping the divider at child 1.
        items.getChildAt(2 * index).performClick(); // options and dividers alternate
        AppRun.idle();
    }

    static void confirmDialog() {
        // In these dialogs the confirming button has the id recharge_finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        AppRun.idle();
    }

    @Test
    public void everyChoiceIsKeptAndReadBackAndTheRowsOpenTheirScreens() {
        signIn("setter");
        MainActivity main = home();
        main.findViewById(R.id.line_setting).performClick();
        SettingActivity s = AppRun.followActivity();
        assertEquals(View.VISIBLE, s.findViewById(R.id.view_logout).getVisibility());

        for (int id : new int[]{R.id.switch_btn_nignt_mode, R.id.switch_btn_use_volume_key, R.id.switch_btn_ad_visiable,
                R.id.switch_show_pic_only_in_wifi, R.id.switch_is_full_screen}) {
            s.findViewById(id).performClick();
            AppRun.advance(1000); // the switch animates, then changes
        }
        s.findViewById(R.id.layout_reader_sleep_time).performClick();
        // Option 1 of the sleep-time dialog is expected to give 5 minutes below; option 3 of the
        // animation dialog is expected to give AnimationType.None and the text at index 3 of
        // page_animation_items.
        pick(1);
        s.findViewById(R.id.layout_page_animation).performClick();
        pick(3);

        ReadSettings rs = ReadSettings.getInstance();
        assertTrue(rs.isNightTheme());
        assertFalse(rs.isUseVolumeKey());
        // The assertion requires the full-screen setting to be the opposite of the switch's
        // checked state, not equal to it.
        assertTrue(rs.isFullScreen() != ((CompoundButton) s.findViewById(R.id.switch_is_full_screen)).isChecked());
        assertEquals(5, rs.getScreenOffMinutes());
        assertEquals(ReadSettings.AnimationType.None, rs.getAnimationType());
        // kept on disk under the keys the next start reads
        ConfigManager.applyEdits();
        android.content.SharedPreferences rp = s.getSharedPreferences("read_setting", 0);
        assertTrue(rp.getBoolean("night_theme", false));
        // The fallback values given to getInt differ from the expected ones, so a missing key
        // fails the check instead of passing by default.
        assertEquals(5, rp.getInt("screen_offtime_in_minute", 1));
        assertEquals(ReadSettings.AnimationType.None.ordinal(), rp.getInt("key_animation_type", 0));
        // The in-memory statics are flipped, and loadSettings must then restore the saved values,
        // which shows they were written to storage. Note that wifiPics holds showAds, and the
        // switches are compared against these two values as they are named.
        boolean splash = GlobalConfig.splashEnabled, wifiPics = GlobalConfig.showAds;
        GlobalConfig.splashEnabled = !splash;
        GlobalConfig.showAds = !wifiPics;
        ConfigManager.loadSettings();
        assertEquals(splash, GlobalConfig.splashEnabled);
        assertEquals(wifiPics, GlobalConfig.showAds);

        // a new settings screen shows what was kept
        SettingActivity again = AppRun.start(new Intent(s, SettingActivity.class));
        // The ad switch is compared with splashEnabled and the wifi-pictures switch with showAds,
        // the same pairing the reload check above used.
        assertEquals(splash, ((CompoundButton) again.findViewById(R.id.switch_btn_ad_visiable)).isChecked());
        assertEquals(wifiPics, ((CompoundButton) again.findViewById(R.id.switch_show_pic_only_in_wifi)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_btn_nignt_mode)).isChecked());
        assertTrue(AppRun.texts(again.findViewById(R.id.layout_page_animation)).contains(
                again.getResources().getStringArray(R.array.page_animation_items)[3]));

        // About opens its page; a long press turns debug on and shows the network-info row
        again.findViewById(R.id.linelayout_about).performClick();
        assertEquals(AboutActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
        // The network-info row stays hidden until a long press on About; a second long press,
        // below, hides it again.
        assertEquals(View.GONE, again.findViewById(R.id.text_view_info).getVisibility());
        again.findViewById(R.id.linelayout_about).performLongClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.text_view_info).getVisibility());
        again.findViewById(R.id.text_view_info).performClick();
        assertEquals(NetInfoActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.linelayout_about).performLongClick();
        assertEquals(View.GONE, again.findViewById(R.id.text_view_info).getVisibility());

        // reset the private-shelf password (confirm, purge in the background)
        ConfigManager.setSpds("1234");
        // The password was set to "1234" just before, so the reset has something to clear; the
        // clearing happens in the background, hence the wait for getSpds() to become empty.
        again.findViewById(R.id.text_view_reset_pwd).performClick();
        confirmDialog();
        AppRun.waitFor("the reset", 10000, () -> ConfigManager.getSpds().isEmpty());
        assertEquals(again.getString(R.string.reset_secret_pwd_suc), ShadowToast.getTextOfLatestToast());

        // log out
        again.findViewById(R.id.view_logout).performClick();
        confirmDialog();
        assertFalse(UserInfoManager.getInstance().getUserInfo().isLoggedIn());
        // After logging out, the logout row is hidden on the same screen.
        assertEquals(View.GONE, again.findViewById(R.id.view_logout).getVisibility());
    }
}
