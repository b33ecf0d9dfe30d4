/*
 * A dialog offering two ways to get a picture: picking one from the gallery or taking a photo with
 * the camera. It also has a public cropping step that takes an image URI. Camera and crop both
 * write to head.jpg under the app's picture directory, shared through a FileProvider on API 24 and
 * later and as a file URI before that. Each request starts for a result with its own code (100
 * album, 101 camera, 103 crop), so whichever component launched it receives the outcome in
 * onActivityResult.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.zalratec.BuildInfo;
import com.suku.book.R;

import java.io.File;

import unnamed.AppFileStorage;

//从相册中选择图片，或用相机拍照
public class PhotoSelectorDialog extends Dialog implements android.view.View.OnClickListener {
    private TextView albumsButton = null;
    private TextView cameraButton = null;
    //上下文内容
    private Context context = null;
    /**
     * Expected to be a support Fragment or an Activity; the request is started from it instead of
     * from the dialog's context.
     */
    private Object target = null;

    public PhotoSelectorDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setTarget(Object target) {
        this.target = target;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.dialog_photo_selector);
        bindViews();

        if (BuildInfo.getSdkVersion() >= 8) {
            // The window fills the width and wraps its height.
            getWindow().setLayout(-1, -2);
        } else {
            getWindow().setLayout(-1, -2);
        }
        // Gravity 80 is Gravity.BOTTOM, which anchors the dialog to the bottom edge.
        getWindow().setGravity(80);
        getWindow().setWindowAnimations(R.style.BottomPopupAnimation);
        getWindow().setBackgroundDrawable(null);
    }

    protected void bindViews() {
        cameraButton = (TextView) findViewById(R.id.textview_from_camera);
        albumsButton = (TextView) findViewById(R.id.textview_from_albums);

        cameraButton.setOnClickListener(this);
        albumsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_from_camera:
                openCamera();
                break;
            case R.id.textview_from_albums:
                openAlbum();
                break;
        }
    }

    /**
     * Points to the same head.jpg file as the API 24+ branches, but as a file URI, which is used
     * only below API 24.
     */
    public Uri getPhotoUri(){
        File photoFile = new File(AppFileStorage.getInstance().getPicPath(), "/head.jpg");
        return Uri.fromFile(photoFile);
    }

    protected void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            // Android 7+ hands files out through the FileProvider (a MediaStore row with _data is
            // refused from Android 10 on); the picture still lands in pic/head.jpg.
            File photoFile = new File(AppFileStorage.getInstance().getPicPath(), "/head.jpg");
            photoFile.getParentFile().mkdirs();
            Uri photoUri = FileProvider.getUriForFile(getContext(), "com.suku.book.provider", photoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startPickerActivity(intent, 101);

        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
            startPickerActivity(intent, 101);
        }
    }

    protected void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startPickerActivity(intent, 100);
    }

    /**
     * The dialog is hidden first so the crop screen is not covered. The result comes back with
     * request code 103.
     */
    public void cropImage(Uri uri) {
        hide();
        Intent intent = new Intent("com.android.camera.action.CROP");
        // A file URI from the camera path is turned into a content URI on API 24 and later,
        // because file URIs cannot be handed to other apps there.
        if (Build.VERSION.SDK_INT >= 24 && uri != null && "file".equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(getContext(), "com.suku.book.provider", new File(uri.getPath()));
        }
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Asks for a square 150 by 150 crop. With return-data false, the image is written to the
        // output URI instead of being returned in the result intent.
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);

        if (Build.VERSION.SDK_INT >= 24) {
            // Android 7+ hands files out through the FileProvider (a MediaStore row with _data is
            // refused from Android 10 on); the picture still lands in pic/head.jpg.
            File photoFile = new File(AppFileStorage.getInstance().getPicPath(), "/head.jpg");
            photoFile.getParentFile().mkdirs();
            Uri photoUri = FileProvider.getUriForFile(getContext(), "com.suku.book.provider", photoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Putting the output URI in ClipData makes the read and write grant flags apply to it
            // as well as to the input data.
            intent.setClipData(ClipData.newRawUri("", photoUri));
            startPickerActivity(intent, 103);

        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
            startPickerActivity(intent, 103);
        }

    }

    /**
     * A Fragment target is tried first so its own onActivityResult gets the result. With no
     * target, an Activity context is used; a target of any other type starts nothing. If no app
     * can handle the intent, the ActivityNotFoundException is swallowed and nothing happens.
     */
    public void startPickerActivity(Intent intent, int requestCode) {
        try {
            if (target != null) {
                if (target instanceof Fragment) {
                    ((Fragment) target).startActivityForResult(intent, requestCode);
                } else if (target instanceof Activity) {
                    ((Activity) target).startActivityForResult(intent, requestCode);
                }
            } else if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {

        }

    }
}
