/*
 * Reports a finished crop with its bitmap, EXIF data, source URI and optional output path, or the
 * error that stopped it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface BitmapCropCallback {

    void onBitmapCropped(@NonNull Bitmap bitmap, @NonNull com.yalantis.ucrop.model.ExifInfo exifInfo, @NonNull String imageUri, @Nullable String outputFilePath);

    void onCropError(@NonNull Exception e);

}
