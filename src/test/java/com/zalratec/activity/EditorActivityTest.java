/*
 * Starts the single-field editor from a blank activity and drives its save button through the
 * rejection paths, then saves a valid value that finishes the editor with a result. Each rejection
 * shows a toast and leaves the editor open. The format checks are called directly through
 * validateInput, where the input type decides which check applies.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-field editor the profile screen opens for the name. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @Test
    public void editsTheFieldAndRefusesWhatItsChecksRefuse() {
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes 200 as the request code and 14 as the length limit that the too-long message
        // quotes.
        EditorActivity.start(profile, 200, "Name", "abc", InputType.TYPE_CLASS_TEXT, 14);
        EditorActivity editor = AppRun.followActivity();
        EditText field = editor.findViewById(R.id.edit_text_content);
        assertEquals("abc", field.getText().toString());

        editor.findViewById(R.id.img_button_clear).performClick();
        editor.findViewById(R.id.text_view_save).performClick();
        assertEquals(editor.getString(R.string.err_input_empty), ShadowToast.getTextOfLatestToast());
        // A 14-character value is refused under a limit of 14.
        field.setText("12345678901234");
        editor.findViewById(R.id.text_view_save).performClick();
        assertEquals(editor.getString(R.string.err_input_too_long, 14), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // a phone field takes only a mobile number, an e-mail field only an address
        assertFalse(editor.validateInput("12345", InputType.TYPE_CLASS_PHONE, 0));
        assertTrue(editor.validateInput("13812345678", InputType.TYPE_CLASS_PHONE, 0));
        assertFalse(editor.validateInput("reader", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0));

        // Three characters lie within the limit, so this save finishes the editor and returns the
        // text in the "data" extra.
        field.setText("新名字");
        editor.findViewById(R.id.text_view_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("新名字", shadowOf(editor).getResultIntent().getStringExtra("data"));
    }
}
