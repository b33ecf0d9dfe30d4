package com.zalratec.view;

import android.app.Dialog;
import android.content.Intent;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The reader's overflow menu: book intro, source page, feedback, reviews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class OptionMenuDialogTest {

    /**
     * index is used as a view id inside layout_items, so the items must carry ids 0 to 3; a
     * missing id gives null and a NullPointerException.
     */
    static void item(ContentActivity a, int index) {
        ReaderStepsAccess.menu(a, R.id.btn_menu_actionbar);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.layout_items).findViewById(index).performClick();
        AppRun.idle();
    }

    @Test
    public void overflowItemsOpenTheirPages() throws Exception {
        ContentActivity a = ReaderStepsAccess.open("1003", "长安小食记", 1);
        item(a, 0);
        Intent intro = AppRun.nextStartedActivity();
        assertEquals("com.zalratec.activity.BookIntroPage", intro.getComponent().getClassName());
        item(a, 1);
        // Item 1 shows its panel inside the activity, not as a dialog; its first text must end
        // with the URL of chapter index 1 at the source site.
        assertTrue(AppRun.texts(a.findViewById(R.id.text_view_chapter_source)).toString(),
                AppRun.texts(a.findViewById(R.id.text_view_chapter_source)).get(0).endsWith("http://shuhai.example/book/21003/2.html"));
        a.findViewById(R.id.button_ok_copyright_dialog).performClick();
        // The OK button opens the source URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, AppRun.nextStartedActivity().getAction());
        // Cancel closes the panel before the next item is tried.
        a.findViewById(R.id.button_cancel_copyright_dialog).performClick();
        item(a, 2);
        Intent feedback = AppRun.nextStartedActivity();
        assertEquals("com.zalratec.activity.ReaderWebActivity", feedback.getComponent().getClassName());
        // The feedback URL must carry the book id 1003; the URL itself is the failure message.
        assertTrue(feedback.getStringExtra("url"), feedback.getStringExtra("url").contains("1003"));
        item(a, 3);
        assertEquals("com.zalratec.activity.WebViewActivity", AppRun.nextStartedActivity().getComponent().getClassName());
    }
}
