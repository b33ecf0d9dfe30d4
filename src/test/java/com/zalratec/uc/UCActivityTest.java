/*
 * End-to-end tests of the login screen and what hangs off it. They cover password login from the
 * Me tab, the validation messages, the sign-up screen handing its result back, third-party sign-in
 * that depends on an installed package, and the saved-account picker. Each test starts with
 * MeTab.home(). Its checks read the server's data: requestLog for the requests the app sent and
 * usersByName for the accounts that exist.
 */
package com.zalratec.uc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.login.activity.SignUpActivity;
import com.suku.book.R;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.PersonalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.server.DataSet;
import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, registering, third-party sign-in, saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class UCActivityTest {

    /**
     * Sets the field's text as if typed; the view with that id must be an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void signInFromTheMeTabSyncsProfileAndShelfAndShowsTheName() throws InterruptedException {
        // The user exists on the server before the app starts, so the login below has an account
        // to match.
        DataSet.User u = AppRun.server().data().newUser("reader1", DataSet.md5("secret"), "Reader One");
        MainActivity main = MeTab.home();
        PersonalFragment me = MeTab.open(main);
        MeTab.tapPanel(me);
        UCActivity login = AppRun.followActivity();
        type(login, R.id.et_email_phone, "reader1");
        type(login, R.id.et_password, "secret");
        Thread.sleep(5100); // the shelf syncs at most every 5 s (real time), and the home screen just did
        login.findViewById(R.id.btn_login).performClick();
        AppRun.waitFor("the login screen to close", 20000, login::isFinishing);

        assertTrue(MeTab.account().isLoggedIn());
        // The whole request log is the failure message, so a miss shows what was sent; this
        // asserts the member-info request carried the user's t value.
        assertTrue(String.valueOf(AppRun.server().data().requestLog), AppRun.server().data().requestLog.stream().anyMatch(
                l -> l.contains("a=appGetMemberInfo") && l.contains("t=" + u.t)));
        // The shelf request must name this user as "qid" followed by the server id.
        assertTrue(String.valueOf(AppRun.server().data().requestLog), AppRun.server().data().requestLog.stream().anyMatch(l -> l.contains("appNovelSelf") && l.contains("uid=qid" + u.id)));
        // Takes the home screen through pause and resume, as on returning from the login screen,
        // before reading the Me tab's labels.
        AppRun.controller(main).pause().resume();
        AppRun.idle();
        assertEquals("Reader One", ((TextView) me.getView().findViewById(R.id.text_view_name)).getText().toString());
        assertEquals("LV.1", ((TextView) me.getView().findViewById(R.id.text_view_level)).getText().toString());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirMessagesAndKeepTheScreen() {
        AppRun.server().data().newUser("reader2", DataSet.md5("right"), "Reader Two");
        MeTab.home();
        UCActivity login = AppRun.start(new Intent(AppRun.app(), UCActivity.class));
        Button button = login.findViewById(R.id.btn_login);
        // An empty account is reported before the password, so the account check comes first.
        button.performClick();
        assertEquals(login.getString(R.string.tip_account_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_email_phone, "reader2");
        button.performClick();
        assertEquals(login.getString(R.string.tip_password_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "wrong");
        button.performClick();
        // The button being enabled again marks the end of the request; this relies on it staying
        // disabled while the answer is pending.
        AppRun.waitFor("the answer", 20000, button::isEnabled);
        // The toast text comes from the server's answer and is compared character for character.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(MeTab.account().isLoggedIn());
    }

    @Test
    public void registerFromTheLoginScreenSignsTheNewUserIn() {
        MeTab.home();
        UCActivity login = AppRun.start(new Intent(AppRun.app(), UCActivity.class));
        login.findViewById(R.id.tv_create_account).performClick();
        // peek leaves the intent queued, so followActivity below still creates the sign-up screen,
        // while asked keeps the request needed to return the result.
        ShadowActivity.IntentForResult asked = shadowOf(login).peekNextStartedActivityForResult();
        SignUpActivity signUp = AppRun.followActivity();
        type(signUp, R.id.et_username, "newreader");
        type(signUp, R.id.et_nickname, "New Reader");
        type(signUp, R.id.et_password, "pass1234");
        type(signUp, R.id.et_repassword, "pass1234");
        signUp.findViewById(R.id.btn_create_account).performClick();
        AppRun.waitFor("sign-up to close", 20000, signUp::isFinishing);
        // Result code 1 is the same value handed to the login screen below.
        assertEquals(1, shadowOf(signUp).getResultCode());
        assertNotNull(AppRun.server().data().usersByName.get("newreader"));

        // Robolectric does not pass results between activities by itself, so the test feeds
        // sign-up's result intent to the login screen, which then signs the new user in.
        shadowOf(login).receiveResult(asked.intent, 1, shadowOf(signUp).getResultIntent());
        AppRun.waitFor("the login screen to close", 20000, login::isFinishing);
        assertTrue(MeTab.account().isLoggedIn());
        assertEquals("New Reader", MeTab.account().getDisplayName());
    }

    @Test
    public void qqSignInNeedsTheAppThenSignsInThroughThridlogin() {
        MeTab.home();
        UCActivity login = AppRun.start(new Intent(AppRun.app(), UCActivity.class));
        login.findViewById(R.id.iv_qq).performClick();
        // With no matching package installed, the tap only shows a toast and stays on the screen.
        assertEquals(login.getString(R.string.no_install_qq), ShadowToast.getTextOfLatestToast());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registering a PackageInfo with that package name is enough for the app's installed check
        // to pass.
        shadowOf(AppRun.app().getPackageManager()).installPackage(qq);
        login.findViewById(R.id.iv_qq).performClick();
        AppRun.waitFor("the login screen to close", 20000, login::isFinishing);
        assertTrue(MeTab.account().isLoggedIn());
        // Third-party sign-in creates a server account whose name starts with "qzone_".
        assertTrue(AppRun.server().data().usersByName.keySet().stream().anyMatch(n -> n.startsWith("qzone_")));
    }

    @Test
    public void savedAccountsAreOfferedWhenSignedOutAndOneSignsInAgain() {
        MainActivity main = MeTab.home();
        MeTab.signIn("reader4");
        // clear() signs out locally while the name stays among the saved accounts, which the list
        // below offers.
        MeTab.account().clear();
        PersonalFragment me = MeTab.open(main);
        MeTab.tapPanel(me);
        // With a saved account, the panel opens the account list instead of the login screen; the
        // intent is kept so the list can be started twice.
        Intent shown = AppRun.nextStartedActivity();
        ShowAccountsActivity list = AppRun.start(shown);
        // The list is the first child of the content frame; it has no id to look up.
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // populateItems builds the rows without a layout pass, so the texts and clicks below find
        // them.
        shadowOf(rows).populateItems();
        // Expected rows: the saved name, then the row for another account.
        assertEquals(Arrays.asList("reader4", list.getString(R.string.select_account_other)), AppRun.texts(rows));
        shadowOf(rows).performItemClick(0);
        AppRun.waitFor("the list to close", 20000, list::isFinishing);
        assertTrue(MeTab.account().isLoggedIn());

        ShowAccountsActivity again = AppRun.start(shown);
        ListView rows2 = (ListView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows2).populateItems();
        // Row 1, the other-account row, must open the login screen rather than sign in.
        rows2.getChildAt(1).performClick();
        assertEquals(UCActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
    }
}
