/*
 * Lists the files in the public "hsreader-download" directory, matched against DownloadManager
 * rows, and lets the user open, import, retry or delete them. reloadFiles scans the directory, and
 * buildItems splits the files into finishedItems (files with a paused, pending, running or failed
 * download row) and pendingItems (all other files). updateListVisibility then refreshes the
 * adapter and the empty view. The adapter flattens both lists into one, with a header before each
 * non-empty list. onResume reloads and registers a ContentObserver on the downloads table plus a
 * completion receiver, each of which reloads while the fragment is attached; onDestroy unregisters
 * them.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.suku.book.R;
import com.utils.TaskUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BookSummary;
import unnamed.CloseUtils;
import unnamed.CursorUtils;
import unnamed.DialogUtils;
import unnamed.GlobalConfig;
import unnamed.LocalBook;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class CacheEbookManagerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View rootView;
    /**
     * Cast in onCreate, so this fragment can only be hosted by a CacheManagerActivity.
     */
    CacheManagerActivity activity;
    private ListView listView;
    private View emptyView;

    /**
     * Resolved in onCreate from the same public path that isDownloadDirEmpty and the retry request
     * use.
     */
    private File downloadDir;
    private BaseAdapter adapter;
    private DownloadManager downloadManager;
    ContentChangeObserver contentObserver;
    DownloadCompleteReceiver downloadReceiver;

    /**
     * Files without a matching paused, pending, running or failed download row; they keep the
     * default successful status. Null when the directory holds no files.
     */
    private ArrayList<CacheItem> pendingItems;
    /**
     * Files whose absolute path matched a paused, pending, running or failed download row; null
     * when the directory holds no files.
     */
    private ArrayList<CacheItem> finishedItems;

    /**
     * Localized status labels are fetched once; runningText is a format string that is filled with
     * the progress percentage.
     */
    private String addedText;
    private String failedText;
    private String runningText;


    /**
     * Content URI of the app's own rows in the downloads provider, watched by contentObserver
     * including descendant URIs.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (CacheManagerActivity) getActivity();
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        addedText = getString(R.string.discover_txt_added);
        failedText = getString(R.string.discover_download_status_fail);
        runningText = getString(R.string.discover_download_status_running);

        downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");

        // The null checks keep existing observer and receiver instances if onCreate runs again on
        // the same fragment object.
        if (contentObserver == null) {
            contentObserver = new ContentChangeObserver(new Handler());
        }

        if (downloadReceiver == null) {
            downloadReceiver = new DownloadCompleteReceiver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root and its adapter are kept for the fragment's lifetime and reused when
        // the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cache_ebook_manager, container, false);
            emptyView = rootView.findViewById(R.id.textview_empty);
            listView = (ListView) rootView.findViewById(R.id.listview_cache_jobs);
            listView.setOnItemClickListener(this);

            adapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    return headerCount() + itemCount();
                }

                private int headerCount() {
                    // Size of a section including its header row: 0 when the list is null or
                    // empty, otherwise its size plus one. The first section's value is also the
                    // offset of the second section.
                    return !(finishedItems == null || finishedItems.size() == 0) ? finishedItems.size() + 1 : 0;
                }

                private int itemCount() {
                    return !(pendingItems == null || pendingItems.size() == 0) ? pendingItems.size() + 1 : 0;
                }

                @Override
                public Object getItem(int position) {
                    return getEntry(position);
                }

                @Override
                public long getItemId(int position) {
                    return 0L;
                }

                // Maps a flat position to an item; position 0, header positions and out-of-range
                // positions give null. Example with 2 finished and 3 pending items: headerCount is
                // 3 and the count is 7, positions 1-2 map to finishedItems[0..1], position 3 is
                // the second header, and positions 4-6 map to pendingItems[position - 3 - 1], i.e.
                // 0..2.
                public CacheItem getEntry(final int position) {
                    if (position <= 0 || position >= getCount()) {
                        return null;
                    }
                    int viewType = getItemViewType(position);
                    if (viewType == 3) {
                        return pendingItems.get(position - headerCount() - 1);
                    } else if (viewType == 2) {
                        return finishedItems.get(position - 1);
                    } else {
                        return null;
                    }
                }

                @Override
                public int getViewTypeCount() {
                    return 4;
                }

                @Override
                public int getItemViewType(int position) {
                    // header type 1
                    // header type 2
                    // finished item
                    // pending item
                    // 0, 1, 2, 3
                    int start = headerCount();
                    // Type 0 is the header at position 0, type 2 the finishedItems rows, type 1
                    // the header that starts the second section and type 3 the pendingItems rows.
                    // When finishedItems is empty, start is 0, so position 0 becomes type 1 and
                    // the list opens directly with the second section.
                    if (position < start) {
                        if (position == 0)
                            return 0;
                        else
                            return 2;
                    } else if (position == start) {
                        return 1;
                    } else {
                        return 3;
                    }
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    int viewType = getItemViewType(position);
                    HeaderHolder headerHolder;
                    ItemHolder itemHolder;
                    switch(viewType) {
                        case 0:
                        case 1:
                            if (convertView == null) {
                                convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_cache_manager_header, parent, false);
                                headerHolder = new HeaderHolder();
                                headerHolder.headerText = (TextView) convertView.findViewById(R.id.textview_cache_manager_header);
                                headerHolder.cacheAllButton = (TextView) convertView.findViewById(R.id.textview_cache_manager_cache_all);
                                convertView.setTag(headerHolder);
                            } else {
                                headerHolder = (HeaderHolder) convertView.getTag();
                            }
                            // A type 0 header hides the action button; a type 1 header turns it
                            // into a clear button that deletes every pendingItems entry after
                            // confirmation.
                            if (viewType == 0) {
                                headerHolder.headerText.setText(R.string.cache_manager_caching);
                                headerHolder.cacheAllButton.setVisibility(View.GONE);
                            } else {
                                headerHolder.headerText.setText(R.string.cache_manager_cached);
                                headerHolder.cacheAllButton.setText(R.string.discover_download_clear);
                                headerHolder.cacheAllButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.showErrorView(R.string.discover_download_clear_notify, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // This check runs when the confirmation is accepted,
                                                // not when the header is bound, so it sees the lists
                                                // from the latest reload.
                                                if (pendingItems == null || pendingItems.size() == 0) {
                                                    return;
                                                }
                                                activity.showLoading();
                                                activity.onEvent("discover011");

                                                // File and download-row deletions run off the UI
                                                // thread; the list is rebuilt in onPostExecute on
                                                // the UI thread, only after every deletion has
                                                // finished.
                                                TaskUtils.executeTask(new AsyncTask<Object, Object, Object>() {
                                                    @Override
                                                    protected Object doInBackground(Object... params) {
                                                        for (CacheItem item : pendingItems) {
                                                            deleteItem(item);
                                                        }
                                                        return null;
                                                    }

                                                    @Override
                                                    public void onPostExecute(Object o) {
                                                        activity.hideLoading();
                                                        reloadFiles();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                            return convertView;

                        case 2:
                        case 3:
                            // pending and finished items share the same layout
                            final CacheItem entry = getEntry(position);
                            if (entry == null) {
                                return null;
                            }

                            // The category string is used both in the subtitle and to choose the
                            // text-file icon below.
                            String format = CursorUtils.getFileCategory(entry.mimeType);
                            if (convertView == null) {
                                convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_discover, parent, false);
                                itemHolder = new ItemHolder();
                                itemHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                                itemHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                                itemHolder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                                itemHolder.deleteButton = convertView.findViewById(R.id.delete);
                                itemHolder.localStatusView = (TextView) convertView.findViewById(R.id.local);
                                convertView.setTag(itemHolder);
                            } else {
                                itemHolder = (ItemHolder) convertView.getTag();
                            }

                            itemHolder.subtitleView.setText(format + " / " + TaskUtils.formatFileSize(entry.file.length()));
                            // Reset first because rows are recycled; at most one of the three
                            // cases below shows the view again, and shelf membership takes
                            // precedence over download state.
                            itemHolder.localStatusView.setVisibility(View.GONE);
                            if (entry.onShelf) {
                                itemHolder.localStatusView.setText(addedText);
                                itemHolder.localStatusView.setVisibility(View.VISIBLE);
                            } else if (entry.status == DownloadManager.STATUS_RUNNING || entry.status == DownloadManager.STATUS_PAUSED || entry.status == DownloadManager.STATUS_PENDING) {
                                // Fills runningText with the percentage computed in buildItems,
                                // formatted with GlobalConfig.defaultLocale.
                                itemHolder.localStatusView.setText(String.format(GlobalConfig.defaultLocale, runningText, entry.progress));
                                itemHolder.localStatusView.setVisibility(View.VISIBLE);
                            } else if (entry.status == DownloadManager.STATUS_FAILED) {
                                itemHolder.localStatusView.setText(failedText);
                                itemHolder.localStatusView.setVisibility(View.VISIBLE);
                            }

                            // The "text" category gets the text icon; the "ebook" type shows its
                            // name without the extension; every other file shows its full name.
                            if (format.equals("text")) {
                                itemHolder.iconView.setImageResource(R.drawable.ic_file_txt);
                                itemHolder.titleView.setText(entry.file.getName());
                            } else if (entry.mimeType.equals("ebook")) {
                                itemHolder.iconView.setImageResource(R.drawable.ic_file_other);
                                itemHolder.titleView.setText(BookSummary.stripExtension(entry.file.getName()));
                            } else {
                                itemHolder.iconView.setImageResource(R.drawable.ic_file_other);
                                itemHolder.titleView.setText(entry.file.getName());
                            }

                            // Rebound on each bind so a click deletes the entry this row currently
                            // shows; the confirmation text differs when the file is already on the
                            // shelf.
                            itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    View.OnClickListener confirmListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Here the deletion runs on the UI thread, and the
                                            // list is then rebuilt from disk.
                                            deleteItem(entry);
                                            reloadFiles();
                                        }
                                    };

                                    if (entry.onShelf) {
                                        activity.showErrorView(String.format(getString(R.string.discover_download_delete_notify_onbookshelf), entry.file.getName()), confirmListener);
                                    } else {
                                        activity.showErrorView(String.format(getString(R.string.discover_download_delete_notify), entry.file.getName()), confirmListener);
                                    }
                                }
                            });
                    }
                    return convertView;
                }
            };
            listView.setAdapter(adapter);
        } else {
            // A view can have only one parent, so the cached root is detached from its previous
            // container before it is returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Runs on every view creation, including when the cached root is reused.
        activity.onEvent("discover010");
        DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_5);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from disk each time the fragment resumes, because downloads may have progressed
        // or finished in the meantime.
        reloadFiles();

        // observe database change
        if (contentObserver != null) {
            // The true flag also reports changes to individual download rows below this URI.
            activity.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, contentObserver);
        }

        if (downloadReceiver != null) {
            activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception while unregistering, such as for a receiver that is not registered, is
        // logged and swallowed so teardown continues.
        try {
            if (contentObserver != null) {
                activity.getContentResolver().unregisterContentObserver(contentObserver);
            }
            if (downloadReceiver != null) {
                activity.unregisterReceiver(downloadReceiver);
            }
        } catch (Exception ignored) {
            LogUtil.debug("cache", ignored.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks outside the adapter's range are ignored.
        if (adapter == null || adapter.getCount() == 0 || position < 0 || position >= adapter.getCount()) {
            return;
        }

        int viewType = adapter.getItemViewType(position);
        // Header rows (types 0 and 1) do nothing; only file rows react.
        if (viewType == 3 || viewType == 2) {
            final CacheItem entry = (CacheItem) adapter.getItem(position);
            // Retry is offered only for failed rows that carry a source URI. Files without a
            // download row keep a null URI and the successful default, so they fall through to the
            // open branch.
            if (entry.status == DownloadManager.STATUS_FAILED && !StringUtils.isBlank(entry.downloadUri)) {
                DialogUtils.showConfirm(activity, R.string.discover_download_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The failed row is removed before a new request is queued for the same
                        // URI, directory and file name.
                        downloadManager.remove(entry.downloadId);
                        try {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(entry.downloadUri));
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            request.setAllowedOverRoaming(false);
                            request.setMimeType(entry.mimeType);

                            request.setDestinationInExternalPublicDir("/hsreader-download", entry.file.getName());
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                            request.setVisibleInDownloadsUi(true);
                            request.setTitle(entry.file.getName());

                            downloadManager.enqueue(request);
                        } catch (Exception e) {
                            LogUtil.logException("download manager", e);
                        }
                        activity.showToast(R.string.discover_download_toast);
                        // The entry is marked pending with no id until the next reload reads the
                        // new row, so tapping it again before then does not offer the retry again.
                        entry.status = DownloadManager.STATUS_PENDING;
                        entry.downloadId = 0;
                    }
                });
            } else if (entry.status == DownloadManager.STATUS_SUCCESSFUL) {
                // Compares string contents, so mime types built at runtime match as well.
                if ("text/plain".equals(entry.mimeType)) {
                    // Plain text opens directly in the local reader; the toast appears only for
                    // files not yet on the shelf.
                    Intent intent = new Intent(activity, LocalBookReaderActivity.class);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(entry.file), entry.mimeType);
                    activity.openActivity(intent);

                    if (!entry.onShelf) {
                        activity.showToast(R.string.discover_txt_added);
                    }
                } else if ("ebook".equals(entry.mimeType)
                        || "application/zip".equals(entry.mimeType)
                        || "application/x-rar-compressed".equals(entry.mimeType)) {
                    // ebook, zip or rar file
                    if (entry.onShelf) {
                        // directly show
                        List<LocalBook> matches = BookStore.getInstance().findBooksBySource(entry.file.getName());
                        // Ebooks and archives are matched back to imported books by the downloaded
                        // file name. The first match is opened, and nothing happens when there is
                        // none.
                        if (matches != null && matches.size() > 0) {
                            LocalBookReaderActivity.launch(activity, matches.get(0).getBid());
                        }
                    } else {
                        // prompt for importing
                        activity.showLoadingWithMessage("导入中，请稍后");
                        // The import reports back through callbacks: onSuccess opens the first
                        // imported book, onError shows the message, and onFilesParsed receives
                        // parsed files for the user to choose from. Each callback first checks
                        // that the fragment is still attached and the activity alive, because it
                        // may arrive after the screen has gone.
                        new BookImporter().importFile(entry.file, new BookImporter.ImportListener() {

                            @Override
                            public void onSuccess() {
                                if (!CacheEbookManagerFragment.this.isAdded() || activity.destroyed) {
                                    return;
                                }
                                activity.hideLoading();
                                List<LocalBook> matches = BookStore.getInstance().findBooksBySource(entry.file.getName());
                                if (matches != null && matches.size() > 0) {
                                    LocalBookReaderActivity.launch(activity, matches.get(0).getBid());
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                if (!CacheEbookManagerFragment.this.isAdded() || activity.destroyed) {
                                    return;
                                }
                                activity.hideLoading();
                                activity.showToast(msg);
                            }
                        }, new BookImporter.ParsedFilesListener() {

                            @Override
                            public void onFilesParsed(final File[] files) {
                                if (!CacheEbookManagerFragment.this.isAdded() || activity.destroyed) {
                                    return;
                                }
                                // show multi-select dialog
                                activity.hideLoading();
                                // Dialog indexes line up with the files array, so each confirmed
                                // index selects files[i] directly.
                                String[] names = new String[files.length];
                                for (int i = 0; i < files.length; i++) {
                                    names[i] = files[i].getName();
                                }
                                MultiSelectDialog dialog = new MultiSelectDialog(activity);
                                dialog.setTitle(BookSummary.stripExtension(entry.file.getName()));
                                dialog.setItems(names);
                                dialog.setConfirmText(R.string.discover_ebook_import);
                                dialog.setSelectionListener(new MultiSelectDialog.SelectionListener() {

                                    @Override
                                    public void onSelectionConfirmed(List<Integer> indexes) {
                                        // An empty selection closes the dialog without importing
                                        // anything.
                                        if (indexes == null || indexes.size() == 0) {
                                            // do nothing
                                            return;
                                        }
                                        ArrayList<File> selected = new ArrayList<File>();
                                        for (Integer i : indexes) {
                                            selected.add(files[i]);
                                        }
                                        // import selected file, and place
                                        // them under the same group
                                        BookImporter importer = new BookImporter();
                                        // The selected files are imported together under the
                                        // archive's file name, which is also the source name that
                                        // findBooksBySource looks up next.
                                        importer.importFilesAsGroup(selected, entry.file.getName());
                                        List<LocalBook> matches = BookStore.getInstance().findBooksBySource(entry.file.getName());
                                        if (matches != null && matches.size() > 0) {
                                            LocalBookReaderActivity.launch(activity, matches.get(0).getBid());
                                        }
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                } else {
                    // Any other type is handed to an external viewer; when no app can handle it,
                    // the failure is only logged.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(entry.file), entry.mimeType);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogUtil.logException("cache", e);
                    }
                }
            }
        }
    }

    /**
     * Notifies through listView.getAdapter(), the same adapter set in onCreateView, then shows
     * either the list or the empty view depending on the row count.
     */
    private void updateListVisibility() {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

        if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void reloadFiles() {
        FileFilter nonDirFilter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        };
        // Only regular files are kept. listFiles returns null when the directory is missing or
        // unreadable, and buildItems treats that like an empty directory.
        File[] fl = downloadDir.listFiles(nonDirFilter);
        buildItems(fl);

        updateListVisibility();
    }

    /**
     * Starts with every file keyed by absolute path, then walks the download rows. A file whose
     * path equals a row's local file name takes that row's status, id and URI and moves to
     * finishedItems; the files left in the map go to pendingItems, in HashMap iteration order,
     * which is unspecified.
     */
    private void buildItems(File[] finished) {
        if (finished == null || finished.length == 0) {
            finishedItems = null;
            pendingItems = null;
        } else {
            pendingItems = new ArrayList<CacheItem>();
            finishedItems = new ArrayList<CacheItem>();

            HashMap<String, CacheItem> files = new HashMap<String, CacheItem>();
            // create entry list
            for (int i = 0; i < finished.length; i++) {
                files.put(finished[i].getAbsolutePath(), new CacheItem(this, finished[i]));
            }

            DownloadManager.Query query = new DownloadManager.Query();
            // Status values are bit flags, so OR-ing them asks for rows in any of these four
            // states; failed rows are needed for the retry offered in onItemClick.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                    | DownloadManager.STATUS_PENDING
                    | DownloadManager.STATUS_RUNNING
                    | DownloadManager.STATUS_FAILED);
            Cursor c = downloadManager.query(query);
            // With no cursor or no rows, every file lands in pendingItems.
            if (c == null || !c.moveToFirst()) {
                // no item
                CloseUtils.close(c);
                for (Map.Entry<String, CacheItem> entry : files.entrySet()) {
                    pendingItems.add(entry.getValue());
                }
            } else {
                do {
                    // Map keys are absolute paths, so a row matches only when the provider reports
                    // exactly the same path string.
                    String path = CursorUtils.getString(c, DownloadManager.COLUMN_LOCAL_FILENAME);
                    if (files.containsKey(path)) {
                        CacheItem item = files.get(path);
                        item.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        item.downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                        item.downloadUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        if (item.status == DownloadManager.STATUS_PAUSED
                                || item.status == DownloadManager.STATUS_RUNNING
                                || item.status == DownloadManager.STATUS_PENDING) {
                            long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long downloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Example: 1,500,000 of 3,000,000 bytes gives 50.
                            if (total > 0) {
                                item.progress = (int) (downloaded * 100 / total);
                            } else {
                                // total size unknown: estimate against 4MB
                                if (downloaded > 4 * 1024 * 1024) {
                                    // Beyond 4 MiB the estimate stays at 98 so the row never shows
                                    // as complete.
                                    item.progress = 98;
                                } else {
                                    // Example: 2,097,152 bytes against the 4,194,304-byte estimate
                                    // gives 50.
                                    item.progress = (int) (downloaded * 100 / (4 * 1024 * 1024));
                                }
                            }
                        }
                        finishedItems.add(item);
                        // Removing the path keeps a matched file out of pendingItems and makes a
                        // second row with the same path skip it.
                        files.remove(path);
                    }
                } while (c.moveToNext());
                CloseUtils.close(c);

                for (Map.Entry<String, CacheItem> entry : files.entrySet()) {
                    pendingItems.add(entry.getValue());
                }
            }
        }
    }
    
    /**
     * Deletes the file, the extracted folder of an ".ebook" file, and the download row when an id
     * is known. It leaves the in-memory lists untouched, so callers reload afterwards.
     */
    private void deleteItem(CacheItem item) {
        CursorUtils.deleteFile(item.file);
        
        if ("ebook".equals(item.mimeType)) {
            String path = item.file.getAbsolutePath();
            
            if (path.endsWith(".ebook")) {
                // Strips the six-character ".ebook" suffix; e.g. ".../novel.ebook" gives the
                // directory ".../novel".
                File contentDir = new File(path.substring(0, path.length() - 6));
                CursorUtils.deleteDirectory(contentDir);
            }
        }
        
        // An id of 0 means no download row is known, either because none matched or because a
        // retry has just reset it.
        if (item.downloadId != 0) {
            downloadManager.remove(item.downloadId);
        }
    }

    class ItemHolder {
        TextView subtitleView;
        TextView titleView;
        ImageView iconView;
        View deleteButton;
        TextView localStatusView;
    }

    public class HeaderHolder {
        public TextView headerText;
        public TextView cacheAllButton;
    }

    /**
     * Holds one file's display and download state. Status defaults to successful and the id to 0,
     * and buildItems overwrites these only for files with a matching download row.
     */
    private class CacheItem {
        final CacheEbookManagerFragment owner;
        File file;
        String mimeType;
        boolean onShelf = false;
        long downloadId = 0;
        int progress = 0;
        int status = DownloadManager.STATUS_SUCCESSFUL;
        String downloadUri = null;

        public CacheItem(CacheEbookManagerFragment owner, File file) {
            this.owner = owner;
            this.file = file;
            this.mimeType = CursorUtils.getMimeType(file);
            // For plain text, shelf membership is looked up by path; for ebooks and archives it is
            // looked up by source file name; other types stay off the shelf.
            if (mimeType.equals("text/plain")) {
                onShelf = BookStore.getInstance().findBookByPath(file) != null;
            } else if (mimeType.equals("ebook") 
                    || mimeType.equals("application/x-rar-compressed")
                    || mimeType.equals("application/zip")) {
                onShelf = BookStore.getInstance().hasBookFromSource(file.getName());
            }
        }
    }

    /**
     * Both this observer and the receiver below skip the reload once the fragment is detached or
     * the activity is destroyed.
     */
    class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (CacheEbookManagerFragment.this.isAdded() && !activity.destroyed) {
                reloadFiles();
            }
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CacheEbookManagerFragment.this.isAdded() && !activity.destroyed) {
                reloadFiles();
            }
        }
    }
    
    /**
     * Static check that needs no fragment instance: true when the path is not a directory or holds
     * no regular files; subdirectories are not counted.
     */
    public static boolean isDownloadDirEmpty() {
        File downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");

        return !downloadDir.isDirectory() || downloadDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return !pathname.isDirectory();
                }
            }).length == 0;
    }
}
