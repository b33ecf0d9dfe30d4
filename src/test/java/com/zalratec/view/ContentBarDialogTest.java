package com.zalratec.view;

import android.app.Dialog;

import com.suku.book.R;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.ReaderStepsAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import testharness.AppRun;
import unnamed.ReadSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** R6: the reader's settings panel: font size, background, night mode, brightness, the settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ContentBarDialogTest {

    @Test
    public void settingsAreKeptAndSeenOnThePage() throws Exception {
        ContentActivity a = ReaderStepsAccess.open("1002", "星海拾光", 0);
        ReadSettings s = ReadSettings.getInstance();
        String before = ReaderStepsAccess.at(a);
        ReaderStepsAccess.menu(a, R.id.button_setting);
        Dialog bar = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            bar.findViewById(R.id.button_inc_font).performClick();
        }
        ReaderStepsAccess.frames(a);
        System.out.println("R6 font " + s.getFontSizeLevel() + " " + before + " -> " + ReaderStepsAccess.at(a));
        bar.findViewById(R.id.read_mode_safe_eye).performClick();
        System.out.println("R6 mode " + s.getReadMode() + " night=" + s.isNightTheme());
        bar.findViewById(R.id.read_mode_theme).performClick();
        System.out.println("R6 night=" + s.isNightTheme() + " bar showing=" + bar.isShowing());
        ReaderStepsAccess.menu(a, R.id.button_setting);
        bar = ShadowDialog.getLatestDialog();
        bar.findViewById(R.id.button_system_brightness).performClick();
        System.out.println("R6 system brightness=" + s.isSystemBrightness() + " window=" + a.getWindow().getAttributes().screenBrightness);
        bar.findViewById(R.id.button_read_setting).performClick();
        System.out.println("R6 " + AppRun.nextStartedActivity());
    }
}
