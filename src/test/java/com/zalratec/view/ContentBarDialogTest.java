/*
 * Opens book 1002 in the reader and uses the settings panel from the reader's menu. It raises the
 * font size, picks a background, switches to night mode and toggles system brightness. It checks
 * each change in ReadSettings and the font change in the page layout, then opens the full settings
 * screen. The panel is fetched again after reopening, because ShadowDialog only hands back the
 * latest dialog.
 */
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

/** The reader's settings panel: font size, background, night mode, brightness, the settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ContentBarDialogTest {

    @Test
    public void settingsAreKeptAndSeenOnThePage() throws Exception {
        ContentActivity a = ReaderStepsAccess.open("1002", "星海拾光", 0);
        ReadSettings s = ReadSettings.getInstance();
        // Line count of the current chapter at the starting font size, the baseline for the
        // relayout check.
        int lines = ReaderStepsAccess.readView(a).getCurChapter().lines.length;
        ReaderStepsAccess.menu(a, R.id.button_setting);
        Dialog bar = ShadowDialog.getLatestDialog();
        // The check below expects level 8 after these four taps, so it relies on each tap adding
        // one to a starting level of 4.
        for (int i = 0; i < 4; i++) {
            bar.findViewById(R.id.button_inc_font).performClick();
        }
        // Runs frames so the reader lays the chapter out again at the new size.
        ReaderStepsAccess.frames(a);
        assertEquals(8, s.getFontSizeLevel());
        // A larger font fits fewer characters per line, so the same chapter needs more lines.
        assertTrue(ReaderStepsAccess.readView(a).getCurChapter().lines.length > lines); // laid out again, larger
        bar.findViewById(R.id.read_mode_safe_eye).performClick();
        assertEquals(ReadSettings.ReadMode.SAFE_EYE, s.getReadMode());
        bar.findViewById(R.id.read_mode_theme).performClick();
        assertTrue(s.isNightTheme());
        ReaderStepsAccess.menu(a, R.id.button_setting);
        bar = ShadowDialog.getLatestDialog();
        // The toggle is checked against the value before the tap, so it holds from either starting
        // state.
        boolean system = s.isSystemBrightness();
        bar.findViewById(R.id.button_system_brightness).performClick();
        assertEquals(!system, s.isSystemBrightness());
        bar.findViewById(R.id.button_read_setting).performClick();
        assertEquals("com.zalratec.activity.SettingActivity", AppRun.nextStartedActivity().getComponent().getClassName());
    }
}
