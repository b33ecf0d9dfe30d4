/*
 * Lists the files in the public "hsreader-download" folder and shows their type, size and download
 * or bookshelf state. It also lets the user delete, retry, open or import them. Each refresh goes
 * through reloadFiles: loadItems turns every plain file into a DownloadItem and overlays status,
 * id and URL from a DownloadManager query. initStatusBar then redraws the list. The adapter and
 * the click handler both read the shared items array, which is null when the folder is missing or
 * empty. Deleting and retrying change files or the item, then call reloadFiles or wait for
 * onResume to rebuild the array.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.DisposableFlags;
import com.zalratec.localreader.BookImporter;
import com.zalratec.localreader.BookStore;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.widget.MultiSelectDialog;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import unnamed.CloseUtils;
import unnamed.CursorUtils;
import unnamed.BookSummary;
import unnamed.LocalBook;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * 发现的下载管理页面
 *
 */
public class DiscoverDownloadManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @InjectView(viewId = R.id.actionbar_head)
    private SimpleActionBar actionBar;
    @InjectView(viewId = R.id.listview)
    private ListView listView;
    @InjectView(viewId = R.id.textview_empty)
    private View emptyView;

    /**
     * Obtained in onCreate; used to query, enqueue and remove downloads.
     */
    private DownloadManager downloadManager;
    /**
     * Also the folder name given to setDestinationInExternalPublicDir on retry, so retried files
     * land where reloadFiles looks.
     */
    private File downloadDir;
    /**
     * Rebuilt by loadItems on each reload; null rather than empty when there are no files, so
     * every reader checks for null first.
     */
    private DownloadItem items[];
    private String addedText, failedText, runningText;

    /**
     * One row per file, holding its bookshelf flag and the DownloadManager state matched to it by
     * local path.
     */
    private class DownloadItem {
        final DiscoverDownloadManagerActivity activity;
        File file;
        /**
         * Only text/plain and "ebook" files are ever looked up; any other type stays false.
         */
        boolean onBookshelf = false;
        String mimeType;
        /**
         * Zero means no unfinished or failed download matched this file; deleteItem then skips
         * DownloadManager.remove.
         */
        long downloadId = 0;
        /**
         * Defaults to successful, so a file with no matching DownloadManager row is treated as a
         * finished download that can be opened.
         */
        int status = DownloadManager.STATUS_SUCCESSFUL;
        String uri = null;

        public DownloadItem(DiscoverDownloadManagerActivity activity, File file) {
            this.activity = activity;
            this.file = file;
            // Plain text files are found on the shelf by their path, while ebooks are found by
            // their file name used as the book's source.
            mimeType = CursorUtils.getMimeType(file);
            if (mimeType.equals("text/plain")) {
                onBookshelf = BookStore.getInstance().findBookByPath(file) != null;
            } else if (mimeType.equals("ebook")) {
                onBookshelf = BookStore.getInstance().hasBookFromSource(file.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_download_manager);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        addedText = getString(R.string.discover_txt_added);
        failedText = getString(R.string.discover_download_status_fail);
        runningText = getString(R.string.discover_download_status_running);

        // The action bar's extra button clears everything: the listener passed to showErrorView
        // deletes every item off the main thread and then refreshes.
        actionBar.setMoreText(getString(R.string.discover_download_clear),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showErrorView(R.string.discover_download_clear_notify,
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Nothing to delete when the folder is empty, so the loading
                                // indicator is never shown.
                                if (items == null || items.length == 0) {
                                    return;
                                }
                                showLoading();
                                onEvent("discover011");
                                TaskUtils.execute(
                                            new AsyncTask<Object, Object, Object>() {
                                    @Override
                                    protected Object doInBackground(Object... arg0) {
                                        // deleteItem does file I/O and DownloadManager calls,
                                        // which is why the whole pass runs in doInBackground.
                                        for (DownloadItem item : items) {
                                            deleteItem(item);
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Object result) {
                                        // onPostExecute runs on the main thread, so it can hide
                                        // the indicator and rebuild the list there.
                                        hideLoading();
                                        reloadFiles();
                                    }
                                });
                            }
                        });
                    }
                });

        downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        listView.setOnItemClickListener(this);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Guards against positions outside the current array; getCount reports 0 while
                // items is null.
                if (position < 0 || position >= items.length) {
                    return null;
                }

                final DownloadItem item = items[position];
                String type = CursorUtils.getMimeCategory(item.mimeType);
                final View v;
                // Rows are recycled: a new row is inflated only when there is no convertView, and
                // its child views are cached in a ViewHolder tag.
                if (convertView == null) {
                    v = LayoutInflater.from(DiscoverDownloadManagerActivity.this)
                                .inflate(R.layout.listview_item_discover, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.icon = (ImageView) v.findViewById(R.id.icon);
                    holder.title = (TextView) v.findViewById(R.id.title);
                    holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
                    holder.deleteButton = v.findViewById(R.id.delete);
                    holder.localStatus = (TextView) v.findViewById(R.id.local);
                    v.setTag(holder);
                } else {
                    v = convertView;
                }
                ViewHolder holder = (ViewHolder) v.getTag();

                holder.subtitle.setText(type + " / " +
                                        TaskUtils.formatFileSize(item.file.length()));
                // Hidden first because a recycled row may still show the previous item's label.
                // The checks that follow give precedence to "added" over "failed" over "running".
                // For example, a failed download that is already on the shelf shows "added".
                holder.localStatus.setVisibility(View.GONE);
                if (item.onBookshelf) {
                    holder.localStatus.setText(addedText);
                    holder.localStatus.setVisibility(View.VISIBLE);
                } else if (item.status == DownloadManager.STATUS_FAILED) {
                    holder.localStatus.setText(failedText);
                    holder.localStatus.setVisibility(View.VISIBLE);
                } else if (item.status == DownloadManager.STATUS_PAUSED
                           || item.status == DownloadManager.STATUS_PENDING
                           || item.status == DownloadManager.STATUS_RUNNING) {
                    holder.localStatus.setText(runningText);
                    holder.localStatus.setVisibility(View.VISIBLE);
                }

                // Ebooks show their name with the extension stripped by
                // BookSummary.stripExtension; text and other files show the full file name.
                if (type.equals("text")) {
                    holder.icon.setImageResource(R.drawable.ic_file_txt);
                    holder.title.setText(item.file.getName());
                } else if (item.mimeType.equals("ebook")){
                    holder.icon.setImageResource(R.drawable.ic_file_other);
                    holder.title.setText(BookSummary.stripExtension(item.file.getName()));
                } else {
                    holder.icon.setImageResource(R.drawable.ic_file_other);
                    holder.title.setText(item.file.getName());
                }

                // The listener is set again on every bind, so a recycled row never deletes the
                // item it showed before.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Runs deleteItem on the main thread, unlike the clear-all path,
                                // and then rebuilds the list from disk.
                                deleteItem(item);
                                reloadFiles();
                            }
                        };

                        // Items already on the shelf get a different warning text; both texts have
                        // the file name substituted into them.
                        if (item.onBookshelf) {
                            showErrorView(String.format(
                                            getString(R.string.discover_download_delete_notify_onbookshelf),
                                            item.file.getName()), listener);
                        } else {
                            showErrorView(String.format(
                                            getString(R.string.discover_download_delete_notify),
                                            item.file.getName()), listener);
                        }
                    }
                });

                return v;
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public int getCount() {
                // Zero rows while items is null, so getView is not asked for positions in a
                // missing array.
                return items == null ? 0 : items.length;
            }
        });

        onEvent("discover010");
        DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_5);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so downloads that finished or files that changed while away are
        // picked up.
        reloadFiles();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        if (items == null || position < 0 || position > items.length) {
            return;
        }
        // A failed download that still has its URL offers a retry. Any other unfinished state
        // ignores the tap. Only successful items go on to be opened.
        final DownloadItem item = items[position];

        if (item.status == DownloadManager.STATUS_FAILED &&
            !StringUtils.isBlank((CharSequence) item.uri)) {
            showErrorView(R.string.discover_download_retry,
                        new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old failed entry is removed first so it does not linger next to the new
                    // request.
                    downloadManager.remove(item.downloadId);
                    try {
                        // The retry rebuilds the request from the stored URL and saves to the same
                        // file name, so the new download replaces this row's file.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.uri));
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                                                       DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        request.setMimeType(item.mimeType);
                        request.setDestinationInExternalPublicDir(
                                    "/hsreader-download", item.file.getName());
                        request.setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE);
                        request.setVisibleInDownloadsUi(true);
                        request.setTitle(item.file.getName());
                        downloadManager.enqueue(request);
                    } catch (Exception e) {
                        LogUtil.logException("download manager", e);
                    }
                    showToast(R.string.discover_download_toast);
                    // The id returned by enqueue is not kept, so the row shows "running" with a
                    // zero id until reloadFiles matches the new entry by path.
                    item.status = DownloadManager.STATUS_PENDING;
                    item.downloadId = 0;
                }
            });
            return;
        } else if (item.status != DownloadManager.STATUS_SUCCESSFUL) {
            return;
        }

        // Compares string contents, so mime types built at runtime match as well.
        if ("text/plain".equals(item.mimeType)) {
            // Text files open in the app's own reader through a file URI. The "added" toast is
            // shown only when the file was not already on the shelf.
            Intent intent = new Intent(this, LocalBookReaderActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(item.file), item.mimeType);
            openActivity(intent);
            if (!item.onBookshelf) {
                showToast(R.string.discover_txt_added);
            }
        } else if (!"ebook".equals(item.mimeType)) {
            // Other types go to any app that can view the MIME type. NEW_TASK starts it in its own
            // task, and a missing handler is only logged.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(item.file), item.mimeType);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.logException("download manager", e);
            }
        } else {
            if (item.onBookshelf) {
                // An ebook already imported is opened through the first book registered under its
                // file name as source.
                List<LocalBook> books = BookStore.getInstance()
                        .findBooksBySource(item.file.getName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.launch(this, books.get(0).getBid());
                }
            } else {
                // 直接导入
                showLoadingWithMessage("导入中，请稍后");
                // Importing reports back in one of three ways. onSuccess opens the first imported
                // book. onError shows the message. onFilesParsed lets the user choose which of
                // several parsed files to import together.
                new BookImporter().importFile(item.file, new BookImporter.ImportListener() {
                    @Override
                    public void onSuccess() {
                        hideLoading();
                        List<LocalBook> books = BookStore.getInstance()
                                .findBooksBySource(item.file.getName());
                        if (books != null && books.size() > 0) {
                            LocalBookReaderActivity.launch(
                                            DiscoverDownloadManagerActivity.this,
                                            books.get(0).getBid());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        hideLoading();
                        showToast(message);
                    }
                }, new BookImporter.ParsedFilesListener() {
                    @Override
                    public void onFilesParsed(final File[] files) {
                        // The callback may arrive after the activity is closing, when showing a
                        // dialog would fail, so it is dropped.
                        if (isFinishing() || destroyed) {
                            return;
                        }
                        hideLoading();

                        // This local items shadows the activity's items field; inside this
                        // callback it holds only the dialog labels.
                        String[] items = new String[files.length];
                        for (int i = 0; i < files.length; i++) {
                            items[i] = files[i].getName();
                        }

                        MultiSelectDialog dialog = new MultiSelectDialog(
                                    DiscoverDownloadManagerActivity.this);
                        dialog.setTitle(
                                    BookSummary.stripExtension(item.file.getName()));
                        dialog.setItems(items);
                        dialog.setConfirmText(R.string.discover_ebook_import);
                        dialog.setSelectionListener(
                                    new MultiSelectDialog.SelectionListener() {
                            @Override
                            public void onSelectionConfirmed(
                                        List<Integer> selectedItems) {
                                if (selectedItems == null ||
                                    selectedItems.size() == 0) {
                                    return;
                                }

                                // Selected positions index into files in the same order as the
                                // labels. For example, choosing positions 0 and 2 groups files[0]
                                // and files[2].
                                ArrayList<File> groupedFiles = new ArrayList<File>();
                                for (int index : selectedItems) {
                                    groupedFiles.add(files[index]);
                                }

                                // The group is recorded under the archive's file name, the same
                                // source key the following lookup uses to find the book to open.
                                new BookImporter().importFilesAsGroup(
                                            groupedFiles, item.file.getName());

                                List<LocalBook> books = BookStore.getInstance()
                                        .findBooksBySource(item.file.getName());
                                if (books != null && books.size() > 0) {
                                    LocalBookReaderActivity.launch(
                                                DiscoverDownloadManagerActivity.this,
                                                books.get(0).getBid());
                                }
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Refreshes the adapter and swaps between the list and the empty view depending on whether any
     * items were loaded.
     */
    private void initStatusBar() {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

        if (items == null || items.length == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void reloadFiles() {
        // Directories are excluded, so the folders extracted next to ".ebook" files never appear
        // as rows. listFiles returns null for a missing folder, which loadItems treats as empty.
        loadItems(downloadDir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        }));
        initStatusBar();
    }

    private void loadItems(File[] files) {
        if (files == null || files.length == 0) {
            items = null;
            return;
        }

        // Every file starts with default success status; the query below only overrides files that
        // have a matching unfinished or failed entry.
        items = new DownloadItem[files.length];
        for (int i = 0; i < files.length; i++) {
            items[i] = new DownloadItem(this, files[i]);
        }

        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them selects the three unfinished states
        // and the failed one (for the retry) in one query. Completed downloads are not looked up,
        // so their downloadId stays 0 and deleteItem does not remove them from DownloadManager.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                                DownloadManager.STATUS_PENDING |
                                DownloadManager.STATUS_RUNNING |
                                DownloadManager.STATUS_FAILED);
        Cursor cursor = downloadManager.query(query);
        // moveToFirst is false for an empty result, so the loop is skipped and the cursor is still
        // closed below.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = CursorUtils.getString(cursor, DownloadManager.COLUMN_LOCAL_FILENAME);
                // Matching is by exact absolute path against COLUMN_LOCAL_FILENAME. Rows without a
                // matching file are ignored, and if two rows match one file, the later row wins.
                for (DownloadItem item : items) {
                    if (item.file.getAbsolutePath().equals(path)) {
                        item.status = cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        item.downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        item.uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        CloseUtils.close(cursor);
    }

    private void deleteItem(DownloadItem item) {
        // Can run on the background thread during clear-all or on the main thread from a row's
        // delete button.
        CursorUtils.deleteFile(item.file);
        if ("ebook".equals(item.mimeType)) {
            String path = item.file.getAbsolutePath();
            if (path.endsWith(".ebook")) {
                // Removes the six-character ".ebook" suffix to reach the sibling folder. For
                // example, "/x/book.ebook" gives the folder "/x/book".
                File targetDir = new File(path.substring(0, path.length() - 6));
                CursorUtils.deleteDirectory(targetDir);
            }
        }
        // Only files matched to an unfinished or failed download have an id; completed ones are
        // deleted from disk only.
        if (item.downloadId != 0) {
            downloadManager.remove(item.downloadId);
        }
    }

    /**
     * Caches one row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    class ViewHolder {
        ImageView icon;
        TextView title, subtitle;
        View deleteButton;
        TextView localStatus;
    }
}
