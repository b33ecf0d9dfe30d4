/*
 * Adapts the picker's image-loader interface to the shared Universal Image Loader singleton, so
 * the grid, previews and cache clearing all go through one instance.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image loader handed to the photo picker: shows local photos (and any URL) through the app's
 * image library with the default display options. GIFs show their first frame.
 */
public class PhotoLoader implements ImageLoader {

    /**
     * Fixed because the loader is serialized inside the config extra that starts the picker.
     */
    private static final long serialVersionUID = 1L;

    public PhotoLoader() {
    }

    @Override
    public void displayImage(Context context, String url, ImageView imageView, boolean isLoadGif) {
        // A bare path (as the media store gives it) becomes a file URI for the image library.
        String uri = url != null && url.startsWith("/") ? "file://" + url : url;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(uri, imageView, ImageOptions.defaultOptions);
    }

    @Override
    public void clearMemoryCache() {
        // Empties the whole shared memory cache, not only the images this loader showed.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
    }
}
