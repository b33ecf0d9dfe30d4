/*
 * Holds the arguments for a MediaStore image query: the external images URI, a fixed projection, a
 * MIME-type selection and a newest-first sort. The constructor sets imageOnly to true before
 * building the selection, so the selection gets a third placeholder that matches the three
 * arguments. setImageOnly replaces only selectionArgs and does not rebuild the selection string.
 */
package unnamed;

import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class QueryParams {
    /**
     * Includes bucket id and name, date added and size, which AlbumBuilder reads along with the id
     * and data path.
     */
    private final String[] columns = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.SIZE
    };
    @NonNull
    private Uri uri;
    @Nullable
    private String[] projection;
    @Nullable
    private String selection;
    @Nullable
    private String[] selectionArgs;
    @Nullable
    private String sortOrder;
    private boolean imageOnly;

    public QueryParams() {
        setImageOnly(true);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setProjection(columns);
        // With imageOnly true this has three "=?" placeholders joined by or; with false it would
        // have two, matching the two arguments setImageOnly stores.
        setSelection(MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                " " + (imageOnly ? "or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?" : ""));
        // Stores the array that setImageOnly already set, so the arguments stay unchanged.
        setSelectionArgs(selectionArgs);
        // Newest first, so the first row seen for each album is its most recent image.
        setSortOrder(MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    public void setUri(@NonNull Uri uri) {
        this.uri = uri;
    }

    @Nullable
    public String[] getProjection() {
        return projection;
    }

    public void setProjection(@Nullable String[] projection) {
        this.projection = projection;
    }

    @Nullable
    public String getSelection() {
        return selection;
    }

    public void setSelection(@Nullable String selection) {
        this.selection = selection;
    }

    @Nullable
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public void setSelectionArgs(@Nullable String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    @Nullable
    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(@Nullable String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isImageOnly() {
        return imageOnly;
    }

    /**
     * True gives jpeg, png and gif as arguments; false gives only jpeg and png.
     */
    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
        if (this.imageOnly) {
            selectionArgs = new String[]{"image/jpeg",
                    "image/png", "image/gif"};
        } else {
            selectionArgs = new String[]{"image/jpeg",
                    "image/png"};
        }
    }
}
