package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.rain.library.R;
import com.rain.library.bean.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册构建器
 */
public class AlbumBuilder {
    /**
     * 创建相册列表
     */
    public static List<Album> buildAlbums(Context context, Cursor cursor, boolean single) {
        // 相册动态集合
        List<Album> albums = new ArrayList<>();

        // 全部图片相册
        Album all = new Album();
        // 设置相册标题
        all.setName(context.getString(R.string.all_photo));
        // Fixed id for the combined album, kept apart from the bucket ids read from the cursor.
        all.setId("ALL");

        // Rows are only collected when single is true; otherwise the cursor is read through and
        // the list holds just the empty all-photos album.
        while (cursor.moveToNext()) {
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
            String dir_id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            String uri = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            if (single) {
                // ############# collect image albums bucket ######################
                // try to find this bucket in the albums list using equals comparison
                // of Album class
                Album album = new Album();
                album.setId(dir_id);
                album.setName(name);

                // Each row scans the whole list, so the cost grows with rows times buckets.
                if (!albums.contains(album)) {
                    // The first row seen for a bucket becomes its cover; with the newest-first
                    // order from QueryParams that is the latest image.
                    album.setCoverPath(uri);
                    album.addPhoto(_id, uri);
                    // new album, set date_added of the first image as album date
                    album.setDateAdded(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)));

                    albums.add(album);
                } else {
                    // this bucket is already exists in albums list
                    // get the exists bucket and add image path to its image collection as new image
                    albums.get(albums.indexOf(album)).addPhotoWithSize(_id, uri, size);
                }
                // always add the image to all images bucket
                all.addPhotoWithSize(_id, uri, size);
            }
        }

        // 给相册内图片标注封面
        if (all.getPhotoPaths().size() > 0) {
            // The combined cover is likewise the first row read.
            all.setCoverPath((String) all.getPhotoPaths().get(0));
        }
        // 第一个添加全部图片相册
        albums.add(0, all);

        // Never empty: the all-photos album always sits at index 0.
        return albums;
    }
}
