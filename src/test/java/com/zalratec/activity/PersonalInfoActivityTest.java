/*
 * Drives the profile screen through each editable field and checks that both the screen and the
 * server's user record `u` show the change. Rows that open another screen go through `row()`,
 * which clicks the row, starts the requested activity, lets a callback fill it in, waits for it to
 * finish and hands its result back to `info`. The sex choice goes through a dialog instead. The
 * avatar takes two result round trips, gallery and then crop, with image files written before each
 * result is delivered. Every helper reads the shared `info` field, so the test sets it before
 * calling any of them.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.uc.MeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.server.DataSet;
import testharness.AppRun;
import unnamed.AppFileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen's name, sex, phone, password and avatar. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    /**
     * Set by the test before any helper runs; `text` and `row` read it.
     */
    private PersonalInfoActivity info;

    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Clicks the row, runs the screen it starts through fill, and hands its result back. */
    private void row(int id, java.util.function.Consumer<Activity> fill) {
        info.findViewById(id).performClick();
        // The row has to start its screen for a result; otherwise this returns null and the next
        // line fails.
        ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
        Activity screen = AppRun.start(asked.intent);
        fill.accept(screen);
        // Reading the result code only after `isFinishing` is true means the screen has already
        // set its result; the wait gives up after 20 s.
        AppRun.waitFor("the screen to close", 20000, screen::isFinishing);
        // Passing back the same intent lets the shadow match the result to the request that
        // started the screen.
        shadowOf(info).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Puts `values[i]` into child `1 + i` of the form and clicks the form's last child. For
     * example, ("secret", "newsecret") fills children 1 and 2. A different child order fails with
     * a ClassCastException.
     */
    private static void form(Activity a, String... values) {
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(1 + i)).setText(values[i]);
        }
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    private static void image(File f) throws IOException {
        // The directory may not exist yet. The result of `mkdirs` is ignored, so a directory that
        // already exists is fine.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 20×20 PNG at quality 100 gives a non-empty file that can be decoded as an image.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void nameSexPhonePasswordAndAvatarAreChangedKeptAndShown() throws IOException {
        MeTab.home();
        // `u` is the server's record for reader6; later assertions check that each edit reached
        // it.
        DataSet.User u = MeTab.signIn("reader6");
        info = AppRun.start(new Intent(AppRun.app(), PersonalInfoActivity.class));
        // Before any edit, the name row shows the account's nickname.
        assertEquals("reader6 nick", text(R.id.text_view_personal_name));

        row(R.id.layout_personal_name, editor -> {
            ((EditText) editor.findViewById(R.id.edit_text_content)).setText("Sixth Reader");
            editor.findViewById(R.id.text_view_save).performClick();
        });
        // The new name appears some time after the editor closes, so the test polls for up to 20 s
        // instead of asserting at once.
        AppRun.waitFor("the new name", 20000, () -> text(R.id.text_view_personal_name).equals("Sixth Reader"));
        assertEquals("Sixth Reader", u.nickname);

        info.findViewById(R.id.layout_personal_sex).performClick();
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.layout_items);
        // Child 4 of the dialog's items is the option that shows `sex_female` and stores 2 on the
        // server.
        options.getChildAt(4).performClick();
        AppRun.waitFor("the new sex", 20000, () -> text(R.id.text_view_personal_sex).equals(info.getString(R.string.sex_female)));
        assertEquals(2, u.sex);

        row(R.id.layout_personal_phone, screen -> form(screen, "13800000000"));
        assertEquals("13800000000", text(R.id.text_view_personal_phone));
        assertEquals("13800000000", u.mobile);

        // A password change must issue a new token `t`. The account must keep it as its last token
        // and stay logged in.
        String oldT = u.t;
        row(R.id.layout_modify_pwd, screen -> form(screen, "secret", "newsecret"));
        assertTrue(!oldT.equals(u.t) && u.t.equals(MeTab.account().getLastT()) && MeTab.account().isLoggedIn());
        // The server keeps only the MD5 of the new password.
        assertEquals(DataSet.md5("newsecret"), u.passwordHash);

        info.findViewById(R.id.layout_personal_head).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_from_albums).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        // The album choice asks the gallery for a result with request code 100.
        assertEquals(100, gallery.requestCode);
        File picked = new File(info.getCacheDir(), "picked.png");
        image(picked);
        // Returning a file URI from the gallery makes the screen start a crop intent next.
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop's output, head.jpg in the pic path, is written before the crop result is
        // delivered, so the screen finds a file to read.
        image(new File(AppFileStorage.getInstance().getPicPath(), "head.jpg"));
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        File head = new File(AppFileStorage.getInstance().getPicPath(), "head_img.png");
        // A non-empty head_img.png shows the screen saved the avatar, and the account now points
        // to that file's URI.
        assertTrue(head.length() > 0);
        assertEquals(Uri.fromFile(head).toString(), MeTab.account().getHeadImg());
        assertEquals(View.VISIBLE, info.findViewById(R.id.img_view_personal_head).getVisibility());
    }
}
