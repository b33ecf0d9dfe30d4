/*
 * Shared steps for the account tests. They reach the home screen with fresh account and file-store
 * singletons, open the Me tab, tap its profile panel, or sign in through the login screen. home()
 * must come first in each test because it clears static state that survives from one test to the
 * next. Only then does it launch the app and follow the splash to MainActivity.
 */
package com.zalratec.uc;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.PersonalFragment;
import com.zalratec.control.UserInfoManager;

import java.lang.reflect.Field;

import stubs.server.DataSet;
import testharness.AppRun;
import unnamed.AppFileStorage;
import unnamed.UserAccount;

/** Test steps shared by the account tests: the app from its launcher to the "Me" tab. */
public final class MeTab {
    private MeTab() {
    }

    /** Launcher -> splash -> MainActivity, with the account and file-store singletons of an earlier test dropped. */
    public static MainActivity home() {
        // Setting the static field named instance to null drops the object an earlier test left
        // behind; a class without that field fails the test at once instead of keeping old state.
        for (Class<?> singleton : new Class<?>[]{UserInfoManager.class, AppFileStorage.class}) {
            try {
                Field f = singleton.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        try { // FileProvider keeps the roots of the first app it served
            // sCache is a static map inside FileProvider; emptying it in place drops the roots
            // cached for an earlier app.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Activity splash = AppRun.launch();
        // Steps the paused looper 100 ms at a time, for at most 60 s of real time, because the
        // splash's timed work only runs as the looper clock moves.
        AppRun.runUntil("the splash to finish", 100, 60000, splash::isFinishing);
        return AppRun.followActivity();
    }

    /** Taps the "Me" tab and returns its fragment. */
    public static PersonalFragment open(MainActivity main) {
        ViewGroup tabs = main.findViewById(R.id.tabindicator);
        // Child 3 of the tab indicator is taken to be the Me tab; a change in tab order breaks
        // every caller.
        tabs.getChildAt(3).performClick();
        AppRun.idle();
        // The fragment is found by type, not by tag; if the tap did not attach one, the
        // AssertionError names the missing tab.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PersonalFragment) {
                return (PersonalFragment) f;
            }
        }
        throw new AssertionError("no Me tab");
    }

    /** Taps the profile panel of the Me tab. */
    public static void tapPanel(PersonalFragment me) {
        ((ViewGroup) me.getView().findViewById(R.id.layout_personal_info)).getChildAt(0).performClick();
        AppRun.idle();
    }

    /** Registers name on the server (password "secret") and signs in through the login screen. */
    public static DataSet.User signIn(String name) {
        // The server record keeps the MD5 of the password while the login field gets the plain
        // text "secret".
        DataSet.User u = AppRun.server().data().newUser(name, DataSet.md5("secret"), name + " nick");
        // Started directly, not through the Me tab, so callers can sign in from whatever screen
        // they are on.
        UCActivity login = AppRun.start(new Intent(AppRun.app(), UCActivity.class));
        ((EditText) login.findViewById(R.id.et_email_phone)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // waitFor, not runUntil: the login request runs on app threads in real time, and the
        // screen finishing marks its end.
        AppRun.waitFor("the login screen to close", 20000, login::isFinishing);
        return u;
    }

    /**
     * Reads the current account from the manager singleton, which home() replaced for this test.
     */
    public static UserAccount account() {
        return UserInfoManager.getInstance().getUserInfo();
    }
}
