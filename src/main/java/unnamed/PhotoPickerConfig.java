/*
 * Holds the picker options and implements the picker screen itself. A caller fills a
 * PhotoPickerBuilder, whose build() puts the config into an intent and starts PhotoPickerActivity
 * for a result under the code from getRequestCode(). The activity reads the config back, loads
 * albums and shows the first album's photos in a grid that reads the shared photos list. Taps
 * change the selected list, which both the grid marks and the Done label read. Camera and crop
 * screens are started for results, their target files survive recreation through the saved state,
 * and onActivityResult turns them into the same result extras as a tap.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rain.library.PhotoPicker;
import com.rain.library.bean.Album;
import com.suku.book.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Options of the photo picker and the picker screen itself. The builder starts the picker for a
 * result in the calling activity; the request code and the result extras follow the picker
 * library's contract:
 * <ul>
 * <li>10001, one photo: "extra_single_photo" holds its path;</li>
 * <li>10002, several photos: "extra_string_array_list" holds their paths;</li>
 * <li>10003, one photo cut to a square: "extra_clip_photo" holds the URI of the cut image.</li>
 * </ul>
 */
public class PhotoPickerConfig implements Serializable {

    /**
     * The config travels as a Serializable intent extra, so all of its fields, imageLoader
     * included, must serialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Single mode ends the screen after one tap or one crop and hides Done; multiple mode collects
     * taps until Done.
     */
    public static final int PICK_MODE_SINGLE = 1;
    public static final int PICK_MODE_MULTIPLE = 2;
    /** Mode used when the caller names none: several photos. */
    public static final int DEFAULT_MODE = PICK_MODE_MULTIPLE;
    /** Style 0: the bars take the picker's theme colour. */
    public static final int DEFAULT_STYLE = 0;
    /** Photos per grid row. */
    public static final int SPAN_COUNT = 4;
    /**
     * setMaxPickSize keeps this at 1 or more; multiple mode refuses taps beyond it, and the Done
     * label shows it as the total.
     */
    public static final int DEFAULT_MAX_PICK_SIZE = 9;

    /**
     * In the shown code only getRequestCode uses these three; the screen's own camera and crop
     * requests use separate private codes.
     */
    public static final int REQUEST_CODE_SINGLE = 10001;
    public static final int REQUEST_CODE_MULTIPLE = 10002;
    public static final int REQUEST_CODE_CLIP = 10003;

    public static final String EXTRA_SINGLE_PHOTO = "extra_single_photo";
    public static final String EXTRA_STRING_ARRAY_LIST = "extra_string_array_list";
    public static final String EXTRA_CLIP_PHOTO = "extra_clip_photo";
    /**
     * Every photo result carries this flag with the originalPhoto option, while the clip result
     * never does.
     */
    public static final String EXTRA_ORIGINAL_PHOTO = "extra_original_photo";
    /**
     * Key under which build() stores the config and onCreate reads it back.
     */
    static final String EXTRA_CONFIG = "extra_pick_config";

    /** FileProvider authority of the app (declared in the manifest) for camera and crop files. */
    static final String PROVIDER_AUTHORITY = "com.suku.book.provider";

    /**
     * Stays null until build() or onCreate fills in a PhotoLoader; it draws every grid cell and
     * preview, and its memory cache is cleared in onDestroy.
     */
    ImageLoader imageLoader;
    int pickMode = DEFAULT_MODE;
    int style = DEFAULT_STYLE;
    /**
     * Serves both as the grid's column count and as the divisor of the screen width for the cell
     * size, so it must stay above zero.
     */
    int spanCount = SPAN_COUNT;
    int maxPickSize = DEFAULT_MAX_PICK_SIZE;
    /**
     * Adds a camera cell in front of the photos and keeps the empty message hidden even when the
     * album has no photos.
     */
    boolean showCamera = false;
    /**
     * Acts only in single mode: it switches the request code to REQUEST_CODE_CLIP and sends the
     * chosen photo through the crop screen.
     */
    boolean clipPhoto = false;
    boolean originalPhoto = false;
    /**
     * Lets a long press open the photo full screen; without it the long press is not consumed.
     */
    boolean showPreview = false;

    /** Request code the picker is started with; it tells the caller which extra to read. */
    int getRequestCode() {
        // For example, single mode with clipPhoto gives 10003 and single mode without it gives
        // 10001, while multiple mode gives 10002 whatever clipPhoto holds.
        if (pickMode == PICK_MODE_SINGLE) {
            return clipPhoto ? REQUEST_CODE_CLIP : REQUEST_CODE_SINGLE;
        }
        return REQUEST_CODE_MULTIPLE;
    }

    /**
     * Collects the options and starts the picker from the given activity. The setXxx names and the
     * short names are the same options.
     */
    public static class PhotoPickerBuilder {
        private final Activity activity;
        /**
         * One config per builder; build() returns this same object, and each call of build()
         * starts the screen again.
         */
        private final PhotoPickerConfig config = new PhotoPickerConfig();

        public PhotoPickerBuilder(Activity activity) {
            this.activity = activity;
        }

        public PhotoPickerBuilder setImageLoader(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
            return this;
        }

        public PhotoPickerBuilder setPickMode(int pickMode) {
            // Any value other than PICK_MODE_SINGLE becomes PICK_MODE_MULTIPLE, so the screen only
            // ever sees these two modes.
            config.pickMode = pickMode == PICK_MODE_SINGLE ? PICK_MODE_SINGLE : PICK_MODE_MULTIPLE;
            return this;
        }

        public PhotoPickerBuilder setStyle(int style) {
            config.style = style;
            return this;
        }

        public PhotoPickerBuilder setSpanCount(int spanCount) {
            // Zero or a negative count falls back to 4, which protects the width division in
            // onCreate.
            config.spanCount = spanCount > 0 ? spanCount : SPAN_COUNT;
            return this;
        }

        public PhotoPickerBuilder setMaxPickSize(int maxPickSize) {
            // Zero or a negative size becomes 1, not the default, so setMaxPickSize(0) allows
            // exactly one photo.
            config.maxPickSize = maxPickSize > 0 ? maxPickSize : 1;
            return this;
        }

        public PhotoPickerBuilder setShowCamera(boolean showCamera) {
            config.showCamera = showCamera;
            return this;
        }

        public PhotoPickerBuilder setClipPhoto(boolean clipPhoto) {
            config.clipPhoto = clipPhoto;
            return this;
        }

        public PhotoPickerBuilder setOriginalPhoto(boolean originalPhoto) {
            config.originalPhoto = originalPhoto;
            return this;
        }

        public PhotoPickerBuilder setShowPreview(boolean showPreview) {
            config.showPreview = showPreview;
            return this;
        }

        /**
         * The short names below only forward to the setters, so both naming styles set the same
         * fields.
         */
        public PhotoPickerBuilder imageLoader(ImageLoader imageLoader) {
            return setImageLoader(imageLoader);
        }

        public PhotoPickerBuilder mode(int pickMode) {
            return setPickMode(pickMode);
        }

        public PhotoPickerBuilder style(int style) {
            return setStyle(style);
        }

        public PhotoPickerBuilder maxSelectCount(int maxSelectCount) {
            return setMaxPickSize(maxSelectCount);
        }

        public PhotoPickerBuilder enableCamera(boolean enable) {
            return setShowCamera(enable);
        }

        public PhotoPickerBuilder enablePreview(boolean enable) {
            return setShowPreview(enable);
        }

        public PhotoPickerBuilder enableCrop(boolean enable) {
            return setClipPhoto(enable);
        }

        /** Starts the picker for a result in the activity given to the builder. */
        public PhotoPickerConfig build() {
            // Filled in before serialization so the screen receives a loader; onCreate repeats the
            // fallback for intents built without the builder.
            if (config.imageLoader == null) {
                config.imageLoader = new PhotoLoader();
            }
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtra(EXTRA_CONFIG, config);
            // The result returns to the calling activity under this code, which tells it which
            // extra to read.
            activity.startActivityForResult(intent, config.getRequestCode());
            return config;
        }

        /**
         * Same as build(); calling both starts the screen twice.
         */
        public PhotoPickerConfig start() {
            return build();
        }
    }

    /**
     * The picker screen: all photos of the device, newest first (the first album the app's album
     * loader builds). One tap picks in single mode; in multiple mode taps toggle up to the limit
     * and "Done" returns them.
     */
    public static class PhotoPickerActivity extends Activity {

        /**
         * Private request codes for the camera and crop screens, kept apart from the 10001 to
         * 10003 codes the caller sees.
         */
        private static final int REQUEST_CAMERA = 1;
        private static final int REQUEST_CROP = 2;

        private PhotoPickerConfig config;
        /**
         * Filled on the UI thread by loadAlbums; only the first entry is ever shown.
         */
        private final List<Album> albums = new ArrayList<Album>();
        /**
         * Paths of the shown album; showAlbum refills it in place, so the adapter keeps reading
         * the same list.
         */
        private final List<String> photos = new ArrayList<String>();
        /**
         * Paths in tap order: the index gives the number drawn on each cell, and Done returns the
         * list in that order.
         */
        private final ArrayList<String> selected = new ArrayList<String>();
        private PhotoAdapter adapter;
        private TextView doneView;
        private TextView emptyView;
        /**
         * Targets of a running capture or crop, saved in onSaveInstanceState so a result that
         * arrives after recreation still finds them.
         */
        private File cameraFile;
        private File clipFile;
        /**
         * Side of each square cell in pixels, fixed at creation from the screen width.
         */
        private int cellSize;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A missing extra falls back to default options, so the screen still opens.
            config = (PhotoPickerConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
            if (config == null) {
                config = new PhotoPickerConfig();
            }
            if (config.imageLoader == null) {
                config.imageLoader = new PhotoLoader();
            }
            if (savedInstanceState != null) {
                cameraFile = (File) savedInstanceState.getSerializable("camera_file");
                clipFile = (File) savedInstanceState.getSerializable("clip_file");
            }
            // For example, a 1080-pixel-wide screen with 4 columns gives 270-pixel cells.
            cellSize = getResources().getDisplayMetrics().widthPixels / config.spanCount;
            // The views must exist before loadAlbums, because its callback uses emptyView and the
            // adapter.
            setContentView(buildContentView());
            loadAlbums();
        }

        /**
         * Converts density-independent units to whole pixels, dropping any fraction; for example
         * 48 at density 2.0 gives 96.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        private View buildContentView() {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            // The bar takes the picker library's theme colour, the same colour used for selected
            // marks.
            bar.setBackgroundColor(PhotoPicker.getThemeColor());
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

            TextView cancelView = barText(getString(R.string.picker_cancel));
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            bar.addView(cancelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView titleView = barText(getString(R.string.all_photo));
            bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            // Starts with no text and gets its label from refreshDoneText; it is hidden in single
            // mode, where one tap ends the screen.
            doneView = barText("");
            doneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done with nothing selected does nothing, so an empty list is never returned.
                    if (!selected.isEmpty()) {
                        returnPhotos(selected);
                    }
                }
            });
            doneView.setVisibility(config.pickMode == PICK_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            bar.addView(doneView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            refreshDoneText();

            FrameLayout content = new FrameLayout(this);
            GridView gridView = new GridView(this);
            gridView.setNumColumns(config.spanCount);
            adapter = new PhotoAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onCellClicked(position);
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    String path = adapter.getItem(position);
                    if (config.showPreview && path != null) {
                        showPreview(path);
                        return true;
                    }
                    // Not consuming the press leaves it to the grid; the camera cell, whose path
                    // is null, never opens a preview.
                    return false;
                }
            });
            content.addView(gridView);

            emptyView = new TextView(this);
            emptyView.setText(R.string.picker_empty);
            emptyView.setTextColor(Color.GRAY);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(View.GONE);
            content.addView(emptyView);
            // Weight 1 with zero height lets the content fill the space the 48dp bar leaves.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return root;
        }

        private TextView barText(String text) {
            TextView view = new TextView(this);
            view.setText(text);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            view.setGravity(Gravity.CENTER);
            view.setPadding(dp(14), 0, dp(14), 0);
            return view;
        }

        private void refreshDoneText() {
            // The format string takes the count and then the limit, for example 3 and 9.
            doneView.setText(getString(R.string.picker_done, selected.size(), config.maxPickSize));
        }

        private void loadAlbums() {
            // The callback is moved to the UI thread before it touches the lists and views, and it
            // is dropped when the screen is already finishing.
            AlbumLoadTask.loadAlbums(this, new AlbumLoadTask.AlbumCallback() {
                @Override
                public void onAlbumsLoaded(final List<Album> loaded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            albums.clear();
                            albums.addAll(loaded);
                            // Always the first album; if no album loaded, the grid stays empty.
                            showAlbum(0);
                        }
                    });
                }
            });
        }

        @SuppressWarnings("unchecked")
        private void showAlbum(int index) {
            photos.clear();
            if (index >= 0 && index < albums.size()) {
                photos.addAll((List<String>) albums.get(index).getPhotoPaths());
            }
            emptyView.setVisibility(photos.isEmpty() && !config.showCamera ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }

        private void onCellClicked(int position) {
            // A null path marks the camera cell.
            String path = adapter.getItem(position);
            if (path == null) {
                openCamera();
                return;
            }
            if (config.pickMode == PICK_MODE_SINGLE) {
                pickOne(path);
                return;
            }
            // A second tap on a path removes it and renumbers the later ones; at the limit a new
            // tap only shows a toast, for example the tenth tap with a limit of 9.
            if (selected.contains(path)) {
                selected.remove(path);
            } else if (selected.size() >= config.maxPickSize) {
                Toast.makeText(this, getString(R.string.picker_max, config.maxPickSize), Toast.LENGTH_SHORT).show();
            } else {
                selected.add(path);
            }
            // The label and every visible mark are redrawn, because a removal renumbers other
            // cells.
            refreshDoneText();
            adapter.notifyDataSetChanged();
        }

        private void pickOne(String path) {
            // Cropping replaces the direct return; the crop result arrives in onActivityResult as
            // REQUEST_CROP.
            if (config.clipPhoto) {
                startCrop(path);
            } else {
                ArrayList<String> one = new ArrayList<String>();
                one.add(path);
                returnPhotos(one);
            }
        }

        /**
         * The list always has at least one path here: single mode passes a one-item list, and Done
         * and the camera path only call this with entries.
         */
        private void returnPhotos(ArrayList<String> paths) {
            Intent data = new Intent();
            data.putExtra(EXTRA_ORIGINAL_PHOTO, config.originalPhoto);
            if (config.pickMode == PICK_MODE_SINGLE) {
                data.putExtra(EXTRA_SINGLE_PHOTO, paths.get(0));
            } else {
                data.putStringArrayListExtra(EXTRA_STRING_ARRAY_LIST, new ArrayList<String>(paths));
            }
            setResult(RESULT_OK, data);
            finish();
        }

        private File newCacheFile(String prefix) {
            // The external cache is used when present and the app cache otherwise; each name is
            // the prefix plus the current milliseconds, as in photo_<millis>.jpg.
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        }

        private void openCamera() {
            cameraFile = newCacheFile("photo_");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes through a FileProvider content URI, so the intent grants write
            // and read access to it.
            Uri output = FileProvider.getUriForFile(this, PROVIDER_AUTHORITY, cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                // Without a camera app the tap is only logged, and no result follows.
                LogUtil.logException("PhotoPicker", e);
            }
        }

        /** Cuts the photo to a square with the system crop screen; without one the photo is returned whole. */
        private void startCrop(String path) {
            File source = new File(path);
            clipFile = newCacheFile("clip_");
            Intent intent = new Intent("com.android.camera.action.CROP");
            // The source goes out through the FileProvider with read access, while the output
            // target is a plain file URI of clipFile.
            intent.setDataAndType(FileProvider.getUriForFile(this, PROVIDER_AUTHORITY, source), "image/*");
            intent.putExtra("crop", "true");
            // A 1:1 aspect asks for a square cut, and return-data false asks for the image in
            // EXTRA_OUTPUT instead of in the result intent.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(clipFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(intent, REQUEST_CROP);
            } catch (ActivityNotFoundException e) {
                // Without a crop screen the uncut photo's file URI is returned under the clip
                // extra.
                returnClip(Uri.fromFile(source));
            }
        }

        private void returnClip(Uri uri) {
            Intent data = new Intent();
            data.putExtra(EXTRA_CLIP_PHOTO, uri.toString());
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled camera or crop leaves the grid open with the selection unchanged.
            if (resultCode != RESULT_OK) {
                return;
            }
            // A capture counts only if its file exists; in single mode it goes through pickOne, so
            // it may still be cropped.
            if (requestCode == REQUEST_CAMERA && cameraFile != null && cameraFile.exists()) {
                if (config.pickMode == PICK_MODE_SINGLE) {
                    pickOne(cameraFile.getAbsolutePath());
                } else if (selected.size() < config.maxPickSize) {
                    selected.add(cameraFile.getAbsolutePath());
                    returnPhotos(selected);
                }
            } else if (requestCode == REQUEST_CROP && clipFile != null) {
                // The crop result is read from clipFile; the returned intent is not used.
                returnClip(Uri.fromFile(clipFile));
            }
        }

        private void showPreview(String path) {
            // Full-screen dialog with a single image view, drawn by the same loader as the grid.
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            config.imageLoader.displayImage(this, path, imageView, false);
            dialog.setContentView(imageView);
            dialog.show();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Null is stored when no capture or crop has run, and onCreate restores it as null.
            outState.putSerializable("camera_file", cameraFile);
            outState.putSerializable("clip_file", clipFile);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Frees the decoded images once the screen is gone.
            config.imageLoader.clearMemoryCache();
        }

        /** The grid: an optional camera cell first (item null), then the album's photos. */
        private class PhotoAdapter extends BaseAdapter {

            /**
             * 1 when a camera cell leads the grid; every photo position is shifted by it.
             */
            private int offset() {
                return config.showCamera ? 1 : 0;
            }

            @Override
            public int getCount() {
                return photos.size() + offset();
            }

            @Override
            public String getItem(int position) {
                int index = position - offset();
                // For example, with the camera shown, position 0 gives null and position 3 gives
                // the third photo.
                return index < 0 ? null : photos.get(index);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Context context = PhotoPickerActivity.this;
                // Every cell keeps its children in a fixed order: 0 the image, 1 the mark, and 2
                // the camera label only while present.
                FrameLayout cell = (FrameLayout) convertView;
                if (cell == null) {
                    cell = new FrameLayout(context);
                    cell.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
                    cell.setPadding(dp(1), dp(1), dp(1), dp(1));
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundColor(0xFFEEEEEE);
                    cell.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    TextView mark = new TextView(context);
                    mark.setGravity(Gravity.CENTER);
                    mark.setTextColor(Color.WHITE);
                    FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.RIGHT);
                    markParams.setMargins(0, dp(4), dp(4), 0);
                    cell.addView(mark, markParams);
                }
                ImageView imageView = (ImageView) cell.getChildAt(0);
                TextView mark = (TextView) cell.getChildAt(1);
                String path = getItem(position);
                // The camera cell clears the image and the mark, then gets its label.
                if (path == null) {
                    imageView.setImageDrawable(null);
                    mark.setVisibility(View.GONE);
                    imageView.setContentDescription(getString(R.string.picker_camera));
                    return withCameraLabel(cell);
                }
                // A recycled camera cell loses its label before it shows a photo.
                removeCameraLabel(cell);
                config.imageLoader.displayImage(context, path, imageView, false);
                if (config.pickMode == PICK_MODE_MULTIPLE) {
                    int index = selected.indexOf(path);
                    mark.setVisibility(View.VISIBLE);
                    // The mark shows the 1-based selection order, so the second selected path
                    // shows 2; unselected cells get an empty, translucent dark square.
                    mark.setText(index >= 0 ? String.valueOf(index + 1) : "");
                    mark.setBackgroundColor(index >= 0 ? PhotoPicker.getThemeColor() : 0x66000000);
                } else {
                    mark.setVisibility(View.GONE);
                }
                return cell;
            }

            private View withCameraLabel(FrameLayout cell) {
                // Adds the label only once, since a recycled camera cell already has three
                // children.
                if (cell.getChildCount() < 3) {
                    TextView label = new TextView(PhotoPickerActivity.this);
                    label.setText(R.string.picker_camera);
                    label.setGravity(Gravity.CENTER);
                    label.setTextColor(Color.DKGRAY);
                    cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return cell;
            }

            private void removeCameraLabel(FrameLayout cell) {
                // Child 2 exists only on a cell last used for the camera, so only that label is
                // removed.
                if (cell.getChildCount() > 2) {
                    cell.removeViewAt(2);
                }
            }
        }
    }
}
