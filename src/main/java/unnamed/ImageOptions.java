/*
 * Holds shared Universal Image Loader display settings and computes its memory cache keys. Both
 * option sets cache in memory and on disk and decode as RGB_565, at two bytes per pixel instead of
 * four; they differ only in their placeholder images.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.suku.book.R;

public class ImageOptions {
    public static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.loading_img)
            .showImageForEmptyUri(R.drawable.no_cover)
            .showImageOnFail(R.drawable.no_cover)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public static DisplayImageOptions defaultHeadOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_head)
            .showImageForEmptyUri(R.drawable.default_head)
            .showImageOnFail(R.drawable.default_head)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Rebuilds the loader's memory key for this view from the url and the target size. The size
     * comes from the view, falling back to the screen's short and long side when it has none yet,
     * so the same url in views of different sizes gives different keys.
     */
    public static String buildCacheKey(final ImageView imageView, final String url) {
        final String memoryCacheKey = MemoryCacheUtils.generateKey(url,
                ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(imageView) {
                }, new ImageSize(ScreenUtils.getShortSide(), ScreenUtils.getLongSide())));
        return memoryCacheKey;
    }
}
