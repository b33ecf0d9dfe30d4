/*
 * Delivers a ready image URI with its offset and size, or the failure.
 */
package unnamed;

import android.net.Uri;
import android.support.annotation.NonNull;

public interface ImageUriCallback {

    void onUriReady(@NonNull Uri imageUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onError(@NonNull Throwable e);

}
