/*
 * Opens a book from the shelf and checks the reader's one-time guide, the wake lock and the
 * full-screen flag. The guide is an ImageView added over the content as its last child. The
 * setting that shows it is cleared while the guide is still shown, and a click removes it. Pausing
 * releases the wake lock, while resuming takes it again and applies the full-screen setting, so
 * that setting is changed between the pause and the resume.
 */
package com.zalratec.activity.readview;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.suku.book.R;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.ReaderStepsAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import testharness.AppRun;
import unnamed.ReadSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The one-time click guide, the screen kept on while reading, full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BaseReadViewActivityTest {

    @Test
    public void guideOnceScreenKeptOnAndFullScreen() throws Exception {
        ReaderStepsAccess.tapOnShelf("1004", "旧城迷案", 0);
        ContentActivity a = AppRun.followActivity();
        AppRun.waitFor("a chapter", 20000, () -> ReaderStepsAccess.title(a) != null);
        ViewGroup content = (ViewGroup) a.findViewById(R.id.layout_content);
        View guide = content.getChildAt(content.getChildCount() - 1);
        assertTrue(guide instanceof ImageView);
        // The setting is already off while the guide is still on screen.
        assertFalse(ReadSettings.getInstance().isShowReadGuide()); // not again
        guide.performClick();
        assertTrue(content.indexOfChild(guide) < 0);

        // The latest wake lock is the one the reader acquired.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppRun.controller(a).pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        ReadSettings.getInstance().setFullScreen(true);
        AppRun.controller(a).resume();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
