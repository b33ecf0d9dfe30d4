/*
 * Tests the update check against the server's "release" record, whose "updatetype" each test
 * overwrites. Type 2 shows only a badge on the settings row, and type 3 shows a dialog without a
 * cancel button whose dismissal finishes home. Type 4 shows a cancellable dialog whose OK opens
 * the update page. The first test then downloads the APK through UpdateService and checks the
 * install intent; the second checks that a downloaded file that is not this app's package is
 * refused. Because the server lives for the whole JVM, @Before saves the original type and @After
 * writes it back.
 */
package com.zalratec.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.control.UpdateManager;
import com.zalratec.service.UpdateService;
import com.zalratec.widget.LineLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testharness.AppRun;
import unnamed.AppFileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check (home's resume, settings), the update page and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateActivityTest {

    static JSONObject release() {
        // Returns the server's live JSON object, so a put here changes what the server answers on
        // the next check.
        return AppRun.server().data().app.optJSONObject("release");
    }

    private Object updateType;

    @org.junit.Before
    public void newProcess() throws Exception {
        unnamed.ConfigUpdaterTest.newProcess();
        // The original value is saved before the test changes it, so restore() can put it back.
        updateType = release().get("updatetype");
    }

    /** The server's data outlives the test (one server per JVM). */
    @org.junit.After
    public void restore() throws Exception {
        release().put("updatetype", updateType);
    }

    /** The shown update dialog (other dialogs, e.g. a location prompt, may be up too). */
    static android.app.Dialog updateDialog() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.title);
            // Picks the dialog by its title text, because other dialogs may be showing too; it
            // returns null when none matches.
            if (d.isShowing() && title != null && title.getText().toString().equals(AppRun.app().getString(R.string.update_dialog_title))) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void badgeThenSettingsCheckThenTheApkIsDownloadedCheckedAndInstalled() throws Exception {
        release().put("updatetype", 2L);
        MainActivity main = SettingActivityTest.home();
        LineLayout settingRow = main.findViewById(R.id.line_setting);
        AppRun.waitFor("the badge of the settings row", 10000, settingRow::isBadgeShown);
        assertNull(updateDialog()); // type 2: badge only

        settingRow.performClick();
        SettingActivity settings = AppRun.followActivity();
        settings.findViewById(R.id.line_check_update).performClick();
        // Polls until the settings screen has started an activity, then follows it.
        AppRun.waitFor("the update page", 10000, () -> shadowOf(AppRun.app()).peekNextStartedActivity() != null);
        VersionUpdateActivity page = AppRun.followActivity();
        assertTrue(AppRun.texts(page.getWindow().getDecorView()).contains("最新版本: 1.1.0"));

        // the system binds the started service; the installed app and the APK's parsed manifest
        // are the host's (Robolectric parses no APK)
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // Any bind to UpdateService from the app now receives this service's binder.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppRun.app(), UpdateService.class), service.onBind(null));
        File apk = new File(AppFileStorage.getInstance().getDownloadPath(), "new.apk");
        // The installed app and the archive share one signature, and the archive has the same
        // package name with versionCode 2, so the downloaded file looks like a newer build of this
        // app.
        Signature sig = new Signature(new byte[]{1, 2, 3});
        PackageInfo installed = shadowOf(AppRun.app().getPackageManager()).getInternalMutablePackageInfo(AppRun.app().getPackageName());
        installed.signatures = new Signature[]{sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = AppRun.app().getPackageName();
        archive.versionCode = 2;
        archive.signatures = new Signature[]{sig};
        shadowOf(AppRun.app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        page.findViewById(R.id.layout_update).performClick();
        AppRun.idle();
        Intent start = shadowOf(AppRun.app()).getNextStartedService();
        // Skips earlier started services until the UpdateService intent comes up; it throws if the
        // queue runs out first.
        while (!UpdateService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(AppRun.app()).getNextStartedService(); // MainService came first
        }
        // Started services are not run automatically, so the test delivers the start intent itself
        // with start id 1.
        service.onStartCommand(start, 0, 1);
        TextView status = page.findViewById(R.id.text_view_update);
        AppRun.waitFor("the download", 20000, () -> "下载完成".equals(status.getText().toString()));
        // The downloaded file must be exactly the apk_size that the server reports.
        assertEquals(((Number) release().get("apk_size")).longValue(), apk.length());
        Intent install = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points to a content URI of the app's provider and grants read
        // permission on it.
        assertEquals("com.suku.book.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void forcedAndOptionalUpdatesShowTheirDialogsAndABadApkIsRefused() throws Exception {
        release().put("updatetype", 3L);
        MainActivity main = SettingActivityTest.home();
        AppRun.waitFor("the forced dialog", 10000, () -> updateDialog() != null);
        assertFalse(updateDialog().findViewById(R.id.button2).isShown()); // no cancel
        updateDialog().dismiss();
        AppRun.idle();
        // Dismissing the forced dialog finishes the home screen.
        assertTrue(main.isFinishing());

        // optional: cancellable, OK opens the update page (the app keeps an answer for one second)
        release().put("updatetype", 4L);
        int asked = com.utils.TimeUtils.currentSeconds();
        // Waits until the seconds clock passes the moment of the last check, so that the next
        // check asks the server again instead of reusing the kept answer.
        AppRun.waitFor("the cached answer to expire", 3000, () -> com.utils.TimeUtils.currentSeconds() > asked);
        // Forgets earlier dialogs so updateDialog() finds only the new one.
        ShadowDialog.reset();
        MainActivity again = AppRun.start(new Intent(AppRun.app(), MainActivity.class));
        AppRun.waitFor("the optional dialog", 10000, () -> updateDialog() != null && updateDialog().findViewById(R.id.button2).isShown());
        updateDialog().findViewById(R.id.recharge_finish).performClick();
        assertEquals(VersionUpdateActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
        assertFalse(again.isFinishing());

        // the served file is not a package of this app: refused, no install
        Intent start = new Intent(AppRun.app(), UpdateService.class)
                .putExtra("downloadUrl", (String) UpdateManager.getInstance(again)
                        .putUpdateExtras(new Intent()).getStringExtra("link"))
                .putExtra("newestVersion", 2);
        // The service is started directly with the link the update extras carry and newest version
        // 2; unlike the first test, no archive package info is set for the download path.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        AppRun.waitFor("the refusal", 20000, () -> again.getString(R.string.download_fail_apk_file).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, no install activity is started.
        assertNull(AppRun.nextStartedActivity());
    }
}
