/*
 * Opens a photo picker and returns the chosen images to the caller as a JSON array of Base64
 * strings in the "images" extra. onCreate configures and builds the picker, and the picker's
 * result arrives in onActivityResult keyed by request code; for code 10002 it carries a list of
 * file paths. The static encodeImages reads and encodes those files.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.zalratec.ReaderApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.PhotoLoader;
import unnamed.PhotoPickerConfig;

public class PhotoMultiSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.rain.library.b.a("com.suku.book.provider");
        com.rain.library.b.a(ReaderApplication.getAppContext());
        // Multiple-pick mode capped at 6 photos, with the camera, clipping and original-photo
        // options turned off.
        new PhotoPickerConfig.PhotoPickerBuilder(this)
                .setImageLoader(new PhotoLoader())
                .setPickMode(PhotoPickerConfig.PICK_MODE_MULTIPLE)
                .setSpanCount(PhotoPickerConfig.SPAN_COUNT)
                .setMaxPickSize(6)
                .setShowCamera(false)
                .setClipPhoto(false)
                .setOriginalPhoto(false)
                .build();

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns without setResult or finish, so this activity stays
        // open.
        if (resultCode != RESULT_OK){
            return;
        }
        switch (requestCode) {
            case 10001:
                data.getStringExtra("extra_single_photo");

                List<String> images = new ArrayList<>();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("images", encodeImages(images));
                setResult(RESULT_OK, resultIntent);
                finish();


                break;
            case 10002:
                List<String> photoPaths = data.getStringArrayListExtra("extra_string_array_list");

                // 返回的图片不为空时,把所有的图片base64编码
                if (photoPaths != null && !photoPaths.isEmpty()) {
                    Intent resultIntent1 = new Intent();
                    resultIntent1.putExtra("images", encodeImages(photoPaths));
                    setResult(RESULT_OK, resultIntent1);
                    finish();

                }

                break;
            case 10003:
                String clipPhoto = data.getStringExtra("extra_clip_photo");
                Uri bitmapUri = Uri.parse(clipPhoto);

                try {
                    InputStream inputStream = getContentResolver().openInputStream(bitmapUri);
                    int size = inputStream.available();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Each file is read into a buffer sized by available() and encoded at the same index with
     * Base64.DEFAULT, which inserts line breaks. A path that throws leaves its slot unfilled: with
     * paths a, b and c where b fails, put(2, ...) pads the gap and the result is [encA, null,
     * encC]. A null or empty list gives "[]".
     */
    public static String encodeImages(List<String> photoPaths) {
        JSONArray tokensArray = new JSONArray();
        if (photoPaths != null && photoPaths.size() > 0) {
            for (int i = 0; i < photoPaths.size(); i++) {
                String photoPath = photoPaths.get(i);
                try {
                    InputStream inputStream = new FileInputStream(photoPath);
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    tokensArray.put(i, Base64.encodeToString(buffer, Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tokensArray.toString();
    }
}
