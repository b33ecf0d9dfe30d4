package unnamed;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

/**
 * 图片加载器
 *
 */
public interface ImageLoader extends Serializable {
    /**
     * 加载图片
     *
     * @param context   上下文
     * @param url       图片路径
     * @param imageView 图片控件
     * @param isLoadGif 是否加载GIF图片
     */
    void displayImage(Context context, String url, ImageView imageView, boolean isLoadGif);

    /**
     * 清除缓存
     */
    void clearMemoryCache();

}
