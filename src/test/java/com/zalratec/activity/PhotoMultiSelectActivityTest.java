/*
 * Checks that photos picked through the multi-select flow come back to the caller as a JSON array
 * of Base64 strings of the file bytes. The nested `Gallery` provider is registered under the
 * "media" authority and serves a cursor built from the static `photos` files. The test writes two
 * small files and starts PhotoMultiSelectActivity, which at once asks a picker for a result with
 * code 10002. The test then runs that picker, clicks both grid items and the confirm control, and
 * hands the picker's result back.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.GridView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Photos picked in the photo picker come back as Base64 texts. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMultiSelectActivityTest {

    /** The device's media store, holding two photos. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can fill it before the provider is queried; `query` throws a
         * NullPointerException if it is still null.
         */
        static File[] photos;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Row i gets id i+1, the file path, bucket "7"/"Camera", date_added 1000-i and the
            // file length. For example, photos[1] becomes id 2 with date_added 999, so the first
            // file is the newest.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "bucket_id", "bucket_display_name", "date_added", "_size"});
            for (int i = 0; i < photos.length; i++) {
                c.addRow(new Object[]{i + 1, photos[i].getPath(), "7", "Camera", 1000 - i, photos[i].length()});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void pickedPhotosAreReturnedAsBase64() throws Exception {
        Gallery.photos = new File[2];
        for (int i = 0; i < 2; i++) {
            Gallery.photos[i] = new File(AppRun.app().getCacheDir(), "p" + i + ".jpg");
            Files.write(Gallery.photos[i].toPath(), ("photo " + i).getBytes(StandardCharsets.UTF_8));
        }
        // Queries to the "media" authority are answered by `Gallery.query`.
        Robolectric.setupContentProvider(Gallery.class, "media");
        PhotoMultiSelectActivity select = AppRun.start(new Intent(AppRun.app(), PhotoMultiSelectActivity.class));
        ShadowActivity.IntentForResult asked = shadowOf(select).getNextStartedActivityForResult();
        // The activity asks for a picker as soon as it starts; no click is needed.
        assertEquals(10002, asked.requestCode);

        Activity picker = AppRun.start(asked.intent);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The grid is the first child of the root's second child. A different layout fails with a
        // ClassCastException.
        GridView grid = (GridView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        AppRun.waitFor("the photos", 20000, () -> grid.getAdapter().getCount() == 2);
        // Creates the item views so that `performItemClick` has views to click.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // The click above on the top bar's third child confirms the choice and sets the picker's
        // result, which is read here.
        shadowOf(select).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        JSONArray images = new JSONArray(shadowOf(select).getResultIntent().getStringExtra("images"));
        assertEquals(2, images.length());
        // The JSON keeps the order of the rows, so index 1 decodes to the second file's bytes.
        assertEquals("photo 1", new String(Base64.decode(images.getString(1), Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
