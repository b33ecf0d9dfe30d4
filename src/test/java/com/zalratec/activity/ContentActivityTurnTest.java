/*
 * Opens book 1001 in the reader and walks its position forward and back, checking after each step
 * the chapter title and page-of-pages string that `at` reports. Turns come from taps, a
 * volume-down key, the menu's chapter buttons and drags. The second half switches the animation
 * between steps, so `kind` can confirm which reader view class each animation installs. Menu
 * chapter jumps finish asynchronously, so those steps wait on the title before asserting.
 */
package com.zalratec.activity;

import android.view.KeyEvent;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testharness.AppRun;
import unnamed.ReadSettings;

import static com.zalratec.activity.ReaderSteps.at;
import static com.zalratec.activity.ReaderSteps.tap;
import static org.junit.Assert.assertEquals;

/** Page and chapter turns in each animation, by tap zones, drag, volume keys and the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ContentActivityTurnTest {

    /**
     * Returns the reader view's simple class name plus a trailing space, so it joins `at` into one
     * string a single assertion can compare, e.g. "NoneReaderView " + "第三章 下山 1/2".
     */
    static String kind(ContentActivity a) {
        return ReaderSteps.readView(a).getClass().getSimpleName() + " ";
    }

    @Test
    public void turnsPagesAndChaptersInEachMode() throws Exception {
        ContentActivity a = ReaderSteps.open("1001", "青云剑歌", 0);
        ReadSettings.getInstance().setUseVolumeKey(true); // as the settings screen keeps it
        assertEquals("第一章 后山锈剑 1/2", at(a));
        // A tap at 0.9 moves forward one page, and from page 2/2 the next such tap crosses into
        // the following chapter's first page. A tap at 0.1 goes back across that boundary to the
        // last page.
        tap(a, 0.9f, 0.5f);
        assertEquals("第一章 后山锈剑 2/2", at(a));
        tap(a, 0.9f, 0.5f);
        assertEquals("第二章 剑中之灵 1/2", at(a));
        tap(a, 0.1f, 0.5f);
        assertEquals("第一章 后山锈剑 2/2", at(a));
        // The volume-key setting was switched on above, before this press; the press turns forward
        // like a right-side tap, and `frames` lets the turn run before the position is read.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderSteps.frames(a);
        assertEquals("第二章 剑中之灵 1/2", at(a));
        ReaderSteps.menu(a, R.id.button_next_chapter);
        // The menu's chapter jump completes asynchronously, so the test polls up to 10 s for the
        // new title instead of asserting at once.
        AppRun.waitFor("the next chapter", 10000, () -> at(a).startsWith("第三章"));
        ReaderSteps.frames(a);
        assertEquals("第三章 下山 1/2", at(a));
        ReaderSteps.menu(a, R.id.button_pre_chapter);
        AppRun.waitFor("the previous chapter", 10000, () -> at(a).startsWith("第二章"));

        ReaderSteps.animation(a, ReadSettings.AnimationType.Fangzhen);
        ReaderSteps.drag(a, 0.9f, 0.5f, 0.4f);
        assertEquals("HorizontalReaderView 第二章 剑中之灵 2/2", kind(a) + at(a));
        ReaderSteps.animation(a, ReadSettings.AnimationType.None);
        tap(a, 0.9f, 0.5f);
        assertEquals("NoneReaderView 第三章 下山 1/2", kind(a) + at(a));
        ReaderSteps.animation(a, ReadSettings.AnimationType.Shangxia);
        // Two drags, starting from chapter three's first page, end on chapter four's first page.
        // AppRun.advance(500) lets the vertical scroll settle before the check.
        ReaderSteps.drag(a, 0.5f, 0.9f, 0.1f);
        ReaderSteps.drag(a, 0.5f, 0.9f, 0.1f);
        AppRun.advance(500);
        assertEquals("VerticalReaderView 第四章 城门之外 1/2", kind(a) + at(a)); // pulled up past the end
    }
}
