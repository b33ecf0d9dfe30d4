/*
 * Loads image albums off the main thread. A new thread queries the media store with default
 * QueryParams, hands the cursor to AlbumBuilder, closes the cursor and passes the list to the
 * callback. The callback therefore runs on that worker thread, not the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;

import com.rain.library.bean.Album;

import java.util.List;

/**
 * 相册加载任务
 */
public class AlbumLoadTask {


    public interface AlbumCallback {
        void onAlbumsLoaded(List<Album> albums);
    }

    public static void loadAlbums(final Activity activity, final AlbumCallback albumLoadListener) {
        loadAlbums(activity, albumLoadListener, true);
    }

    public static void loadAlbums(final Activity activity, final AlbumCallback albumLoadListener, final boolean isSingle) {
        new Thread(() -> {
            QueryParams queryParams = new QueryParams();
            Cursor cursor = activity.getContentResolver().query(queryParams.getUri(), queryParams.getProjection(), queryParams.getSelection(), queryParams.getSelectionArgs(), queryParams.getSortOrder());
            // A null cursor ends the thread without ever calling the callback.
            if (cursor == null) return;
            List<Album> albums = AlbumBuilder.buildAlbums(activity, cursor, isSingle);
            cursor.close();
            if (albumLoadListener != null) {
                albumLoadListener.onAlbumsLoaded(albums);
            }
        }).start();
    }
}
