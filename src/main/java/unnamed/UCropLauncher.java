/*
 * Launches the UCrop screen to crop src into dst as PNG, tinted with the picker's theme color, and
 * UCrop returns the result to the activity's onActivityResult. isFixed chooses between two sets of
 * boolean calls on the options.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.rain.library.PhotoPicker;
import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * 裁剪图片
 */
public class UCropLauncher {
    public static void startCrop(Activity activity, File src, File dst, boolean isFixed) {
        UCrop crop = UCrop.of(Uri.fromFile(src), Uri.fromFile(dst));
        UCrop.Options options = new UCrop.Options();
        options.b();
        options.setAllowedGestures(1, 2, 3);   // 设置允许的手势

        options.a(100);
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);   // 设置裁剪后的图片格式
        options.d(true);

        if (isFixed) {
            options.a(true);
            options.b(false);
            options.c(false);
        } else {
            options.b(true);
            options.c(true);
        }

        options.b(PhotoPicker.getThemeColor());
        options.c(PhotoPicker.getThemeColor());
        crop.withOptions(options);

        crop.start(activity);
    }
}
