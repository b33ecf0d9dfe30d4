/*
 * Opens book 1002 in the reader, turns on auto scroll from the top menu and runs frames until a
 * given page of a later chapter shows. It then taps the page to open the speed dialog, raises the
 * speed and leaves auto scroll. The reader swaps its view class between AutoRefreshReaderView and
 * HorizontalReaderView, so the test checks the simple class name after each switch.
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
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;
import unnamed.ReadSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Auto scroll from the reader's top bar, at its speeds, and leaving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class AutoRefreshReaderViewTest {

    @Test
    public void scrollsPagesByItselfAtTheChosenSpeed() throws Exception {
        ContentActivity a = ReaderStepsAccess.open("1002", "星海拾光", 1);
        ReaderStepsAccess.menu(a, R.id.btn_auto_refresh);
        assertEquals("AutoRefreshReaderView", ReaderStepsAccess.readView(a).getClass().getSimpleName());
        assertEquals("Auto scroll on", ShadowToast.getTextOfLatestToast());
        // Capped at 40 rounds of frames, so a scroll that stalls fails at the assertion below
        // instead of looping forever.
        for (int i = 0; i < 40 && !ReaderStepsAccess.at(a).equals("第三章 废弃空间站 2/2"); i++) {
            ReaderStepsAccess.frames(a); // pages, then the next chapter, come by themselves
        }
        assertEquals("第三章 废弃空间站 2/2", ReaderStepsAccess.at(a));
        // A tap in the centre while auto scrolling opens the speed dialog instead of turning the
        // page.
        ReaderStepsAccess.tap(a, 0.5f, 0.5f);
        Dialog d = ShadowDialog.getLatestDialog();
        // The speed is read before the tap, so the check holds whatever speed an earlier test
        // left.
        int speed = ReadSettings.getInstance().getRefreshSpeed();
        d.findViewById(R.id.text_view_accelerate).performClick();
        assertEquals(speed + 1, ReadSettings.getInstance().getRefreshSpeed());
        // The dialog's label must show the new stored value, not only the setting.
        assertTrue(AppRun.texts(d.getWindow().getDecorView()).contains("Speed: " + (speed + 1)));
        d.findViewById(R.id.text_view_exit).performClick();
        assertEquals("HorizontalReaderView", ReaderStepsAccess.readView(a).getClass().getSimpleName());
        assertEquals("Auto scroll off", ShadowToast.getTextOfLatestToast());
    }
}
