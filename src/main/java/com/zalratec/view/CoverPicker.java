/*
 * Lets the user pick a new avatar: onClick opens a PhotoSelectorDialog, and the host must forward
 * its onActivityResult here so gallery or camera results go on to cropping and the cropped result
 * is saved and shown. The saved image goes to a fixed file under the app's picture path, and the
 * user's account is pointed at that file's URL. displayCover then draws the account's current head
 * image into the view given to setCoverView. If no view has been set when a result arrives, the
 * image is still stored but not shown.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalratec.activity.PhotoSelectorDialog;
import com.zalratec.control.UserInfoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppFileStorage;
import unnamed.ImageOptions;
import unnamed.UserAccount;

public class CoverPicker {
	private Context context;
	private PhotoSelectorDialog chooser;
	private Looper mainLooper;
	
	private static final String TAG = "h";	
	private ImageView coverView = null;
	
	/**
	 * The second argument is passed to the dialog as its result target. It must be an Activity or
	 * a support Fragment for mainLooper to be set, and a Fragment must already be attached, since
	 * its getActivity() is dereferenced.
	 */
	public CoverPicker(Context ctx, Object activityOrFragment) {
		context = ctx;
		chooser = new PhotoSelectorDialog(ctx);
		chooser.setTarget(activityOrFragment);
		if (activityOrFragment instanceof Activity) {
			mainLooper = ((Activity)activityOrFragment).getMainLooper();
		} else if (activityOrFragment instanceof Fragment) {
			mainLooper = ((Fragment)activityOrFragment).getActivity().getMainLooper();
		}
	}
	
	public void setCoverView(ImageView view) {
		coverView = view;
	}
	
	public void onClick()
	{
		chooser.show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK, such as a cancelled pick, are ignored, and so are request
		// codes other than 100, 101 and 103.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch (requestCode) 
			{			
				// image picked from the gallery
				case 100:
					if (data != null) {
						chooser.cropImage(data.getData());									
					}
					break;
				// photo taken with the camera
				case 101:
					chooser.cropImage(chooser.getPhotoUri());
					break;
				// cropped image is ready
				case 103:
					// The cropped bitmap is read back from the dialog's photo URI.
					handleSelectedImage(chooser.getPhotoUri());
				
				default:
					break;
			}
		}
	}
	
	private void handleSelectedImage(Uri pickedImage) {
		try {
			Bitmap photo = null;
			if (pickedImage != null) {
				photo = MediaStore.Images.Media.getBitmap(
						context.getContentResolver(), pickedImage);				
			}
			if (photo != null) {	
				UserAccount account = UserInfoManager.getInstance().getUserInfo();
				// The cropped avatar is kept as pic/head_img.png (the file the login's upload step
				// looks for) and shown from there.
				File head = new File(AppFileStorage.getInstance().getPicPath(), "head_img.png");
				head.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(head);
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				String url = Uri.fromFile(head).toString();
				// The file URL is the same on every save, so the bitmap cached under it is dropped
				// first; otherwise the loader would keep showing the old avatar.
				MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
				account.setHeadImg(url);
				account.setHeadImgDefault(false);
				displayCover();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void displayCover() {
		if (coverView != null) {
			ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getUserInfo().getHeadImg(), 
							coverView, ImageOptions.defaultHeadOptions);
		}
	}
}
