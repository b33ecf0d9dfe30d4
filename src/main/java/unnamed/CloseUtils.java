/*
 * Closes streams and cursors for callers that don't want to handle close failures. Null is
 * skipped. An IOException from close is logged by close and dropped without a trace by
 * closeQuietly.
 */
package unnamed;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams and cursors, ignoring null and a second close.
 */
public class CloseUtils {
    private static final String TAG = "CloseUtils";

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.logException(TAG, e);
        }
    }

    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Cursor.close throws no checked exception, so the quiet variant just delegates to close.
     */
    public static void closeQuietly(Cursor cursor) {
        close(cursor);
    }
}
