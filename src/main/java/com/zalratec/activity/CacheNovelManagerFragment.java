/*
 * Shows a two-section list: download jobs still in progress, taken from DownloadController, and
 * fully cached shelf books, taken from BookshelfController. reloadData fills cachingJobs and
 * cachedJobs, and CacheListAdapter maps flat list positions onto a header plus rows for each
 * non-empty section. A DownloadReceiver is registered in onCreate and unregistered in onDestroy.
 * Its progress and finish events either restyle the one visible job row or rebuild both lists. Row
 * buttons pause or resume single jobs, resume every paused job, queue update downloads for cached
 * books, or delete a cached book on a background task. Each bulk action first checks the network
 * type: with no network it shows a toast, and on mobile it asks for confirmation.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.DownloadController;
import com.zalratec.control.DownloadReceiver;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.BookMeta;
import unnamed.CacheJob;
import unnamed.DialogUtils;
import unnamed.ImageOptions;
import unnamed.Job;
import unnamed.StringUtils;

/**
 * 缓存小说管理
 */
public class CacheNovelManagerFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Created once by registerDownloadReceiver; while non-null it is registered on the activity
     * and must be unregistered in onDestroy.
     */
    private DownloadReceiver downloadReceiver;
    /**
     * Inflated once and reused by later onCreateView calls, so the list setup and the first data
     * load run only once.
     */
    private View rootView;
    private ListView listView;
    private View emptyView;
    /**
     * The host activity, cast in onCreate, so this fragment only works inside
     * CacheManagerActivity. It is used for dialogs, the loading indicator, toasts, events and
     * receiver registration.
     */
    private CacheManagerActivity activity;
    private CacheListAdapter adapter;
    /**
     * Rows of the first section. reloadData clears and refills the same instance. Job i sits at
     * list position i + 1 because position 0 is the section header.
     */
    private List<JobItem> cachingJobs;
    /**
     * Rows of the second section. Each reloadData call replaces this list, and confirmDeleteCache
     * removes entries by index.
     */
    private List<BookshelfController.BookshelfItem> cachedJobs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists so onResume and the receiver can use it. It reports zero
        // rows while both lists are still null.
        adapter = new CacheListAdapter();
        activity = (CacheManagerActivity) getActivity();

        // Registering here rather than in a view callback keeps events arriving while the view is
        // detached; onDestroy holds the matching unregister.
        registerDownloadReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // First creation inflates, wires the list and loads the data; later calls return the same
        // view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cache_novel_manager, container, false);

            emptyView = rootView.findViewById(R.id.textview_empty);
            listView = (ListView) rootView.findViewById(R.id.listview_cache_jobs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            reloadData();
        } else {
            // A reused view may still be attached to its previous container, and adding a view
            // that already has a parent throws IllegalStateException.
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible rows so job states that changed while the fragment was paused are
        // drawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * position is the index into cachedJobs captured when the row was bound, and bookId is the
     * record id. After confirmation the shelf removal runs off the main thread. The list update,
     * status bar refresh and empty-view check then run on the main thread in onPostExecute.
     */
    public void confirmDeleteCache(final int position, final String bookId) {
        DialogUtils.showConfirm(activity, R.string.cache_manager_clear, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showLoading();

                TaskUtils.execute(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        BookGetter.getInstance().removeBookFromShelf(bookId);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object o) {
                        activity.hideLoading();
                        // Assumes the index still points at the same book it pointed at when the
                        // row was bound.
                        cachedJobs.remove(position);
                        adapter.notifyDataSetChanged();

                        // Lets the activity redraw its status bar now that the cached list has
                        // shrunk.
                        activity.initStatusBar();

                        // The empty view is shown only when both sections are empty, which is the
                        // same rule reloadData uses.
                        if (cachedJobs.size() == 0 && cachingJobs.size() == 0) {
                            showEmptyView();
                        }

                        activity.onEvent("shujia013");
                    }
                });
            }
        });
    }

    /**
     * With no network only a toast is shown. Otherwise DownloadController handles any
     * confirmation, and the row switches to waiting only after a positive answer. The holder is
     * passed through so that the same row is updated.
     */
    public void startDownload(CachingJobViewHolder holder, final CacheJob job) {
        if (DownloadController.getInstance().getNetworkType() == Job.NetworkType.NONE) {
            activity.showToast(R.string.network_error_and_refresh);
        } else {
            DownloadController.getInstance().startDownloadWithConfirm(activity, job, new DownloadController.ConfirmCallback() {
                @Override
                public void onConfirmed(boolean confirmed) {
                    if (confirmed) {
                        showWaitingState(holder, job);
                    }
                }
            });
        }
    }

    /**
     * On mobile the confirmed path passes true so paused jobs may run without wifi. Other network
     * types resume without that flag.
     */
    public void startAllCaching() {
        Job.NetworkType network = DownloadController.getInstance().getNetworkType();

        if (network == Job.NetworkType.NONE) {
            activity.showToast(R.string.network_error_and_refresh);
        } else if (network == Job.NetworkType.MOBILE) {
            DialogUtils.showConfirm(activity, R.string.cache_manager_wifi_notify, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resumeCachingJobs(true);
                }
            });
        } else {
            resumeCachingJobs(false);
        }
    }

    /**
     * Only PAUSE and REFRESH jobs are resumed; jobs already running or waiting are left alone. A
     * null or empty list returns at once, and the adapter is notified only if at least one job was
     * resumed.
     */
    private void resumeCachingJobs(boolean ignoreNetwork) {
        if (cachingJobs == null || cachingJobs.size() == 0) {
            return;
        }
        boolean resumed = false;
        for (JobItem job : cachingJobs) {
            if (job.task.getState() == Job.JobState.PAUSE || job.task.getState() == Job.JobState.REFRESH) {
                if (ignoreNetwork) {
                    // The flag is set on the job before it is handed to resumeJob, so it travels
                    // with the resumed job.
                    job.task.setIgnoreNet(true);
                }
                DownloadController.getInstance().resumeJob(job.task);
                resumed = true;
            }
        }
        if (resumed) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same network gate as startAllCaching, but queues updates for the cached books
     * instead of resuming jobs.
     */
    public void refreshAllCache() {

        Job.NetworkType network = DownloadController.getInstance().getNetworkType();

        if (network == Job.NetworkType.NONE) {
            activity.showToast(R.string.network_error_and_refresh);
        } else if (network == Job.NetworkType.MOBILE) {
            DialogUtils.showConfirm(activity, R.string.cache_manager_wifi_notify, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshCachedBooks(true);
                }
            });
        } else {
            refreshCachedBooks(false);
        }
    }

    /**
     * Queues an update download for each cached book that is not shared with local storage. If
     * nothing was queued, a toast is shown instead. A null or empty list returns without any
     * toast.
     */
    private void refreshCachedBooks(boolean ignoreNetwork) {
        if (cachedJobs == null || cachedJobs.size() == 0) {
            return;
        }
        boolean refreshed = false;
        for (BookshelfController.BookshelfItem book : cachedJobs) {
            if (book.isSharedWithLocal()) {
                continue;
            }

            int cachePos;

            // Example: with getChn() 120 and a progress index of 20, cachePos is 100. A progress
            // index of 0 or less gives cachePos 1.
            if (book.getProgressIndex() > 0) {
                cachePos = book.meta.getChn() - book.getProgressIndex();
            } else {
                cachePos = 1;
            }

            // vendorType is 3 only when the record exists and its read mode is 1 (wap); in every
            // other case it is 1.
            int vendorType = book.record == null || book.record.getReadMode() != 1 ? 1 : 3;

            // The arguments are the record id, 0, the chapter count from meta, cachePos, the
            // network flag and vendorType.
            DownloadController.getInstance().enqueueBook(book.record.getId(), 0, book.meta.getChn(),
                    cachePos, ignoreNetwork, vendorType);
            refreshed = true;
        }
        if (refreshed) {
            // Reloading picks up the jobs the controller now holds, so they appear in the caching
            // section.
            reloadData();
            adapter.notifyDataSetChanged();
        } else {
            activity.showToast(R.string.cache_manager_no_need_refresh);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the adapter's range are ignored.
        if (adapter == null || adapter.getCount() == 0 || position < 0 || position >= adapter.getCount()) {
            return;
        }

        // Header rows match neither branch, so tapping a header does nothing.
        int type = adapter.getItemViewType(position);
        if (type == CacheListAdapter.ITEM_TYPE_CACHING_JOB) {
            // The ids come from the BookMeta looked up for this job in reloadData.
            WapContentActivity.start(activity, ((JobItem) adapter.getItem(position)).book.getId(),
                    ((JobItem) adapter.getItem(position)).book.getSiteBookId(), false);
        } else if (type == CacheListAdapter.ITEM_TYPE_CACHED_BOOK) {
            BookshelfController.BookshelfItem book = (BookshelfController.BookshelfItem) adapter.getItem(position);
            // Cached books take their id from the shelf record and their site id from meta.
            WapContentActivity.start(activity, book.record.getId(), book.meta.getSiteBookId(), false);
        }
    }

    private void registerDownloadReceiver() {
        // Prevents a second registration of the receiver.
        if (downloadReceiver != null) {
            return;
        }
        downloadReceiver = new DownloadReceiver() {
            @Override
            public void onProgress(String id, int progress) {
                // Events can arrive before the view is inflated or after the fragment is detached;
                // they are dropped then.
                if (!isAdded() || listView == null) {
                    return;
                }

                for (int i = 0; i < cachingJobs.size(); i++) {
                    // Job i is drawn at list position i + 1, so it is visible only when first - 1
                    // <= i <= last - 1. For example, with first 2 and last 6, jobs 1 to 5 are
                    // checked.
                    if (i < listView.getFirstVisiblePosition() - 1 || i > listView.getLastVisiblePosition() - 1) {
                        continue;
                    }

                    if (cachingJobs.get(i).task.getId().equals(id)) {
                        // Swaps in the controller's current job object so later rebinds show its
                        // latest counts.
                        CacheJob job = (CacheJob) DownloadController.getInstance().getJob(id);
                        if (job != null) {
                            cachingJobs.get(i).task = job;
                        }
                        // Converts the list position into a child index. Example: job 3 sits at
                        // position 4, and with first visible 2 that is child 2.
                        View view = listView.getChildAt(i - listView.getFirstVisiblePosition() + 1);
                        // A recycled child may be a header or a cached-book row; in that case
                        // nothing is drawn.
                        if (view == null || !(view.getTag() instanceof CachingJobViewHolder)) {
                            return;
                        }

                        CachingJobViewHolder holder = (CachingJobViewHolder) view.getTag();

                        if (job != null && job.getState() == Job.JobState.RUNNING) {
                            showRunningState(holder, job);
                        }

                        // The bar is updated even when the job is not in the running state.
                        holder.progressBar.setProgress(progress);
                        break;
                    }
                }
            }

            @Override
            public void onFinish(String id, boolean success, Job.JobState state) {
                if (!isAdded() || listView == null) {
                    return;
                }

                // A finished or deleted job changes which section it belongs to, so both lists are
                // rebuilt rather than one row restyled.
                if (success || state == Job.JobState.DELETED) {
                    reloadData();

                    adapter.notifyDataSetChanged();

                    return;
                }

                // Any other outcome restyles only the matching job row, and only if it is visible,
                // using the same index rules as onProgress.
                for (int i = 0; i < cachingJobs.size(); i++) {
                    if (i < listView.getFirstVisiblePosition() - 1 || i > listView.getLastVisiblePosition() - 1) {
                        continue;
                    }

                    if (cachingJobs.get(i).task.getId().equals(id)) {
                        CacheJob downloadJob = (CacheJob) DownloadController.getInstance().getJob(id);
                        if (downloadJob != null) {
                            cachingJobs.get(i).task = (CacheJob) DownloadController.getInstance().getJob(id);
                        } else {
                            // When the controller no longer returns the job, the old object is
                            // kept and its state is updated so later rebinds show it.
                            cachingJobs.get(i).task.setState(state);
                        }
                        View view = listView.getChildAt(i - listView.getFirstVisiblePosition() + 1);
                        if (view == null || !(view.getTag() instanceof CachingJobViewHolder)) {
                            return;
                        }

                        CachingJobViewHolder holder = (CachingJobViewHolder) view.getTag();

                        // Only these four states restyle the row; any other state leaves it as it
                        // was.
                        if (state == Job.JobState.PAUSE) {
                            showPausedState(holder, cachingJobs.get(i).task);
                        } else if (state == Job.JobState.RUNNING) {
                            showRunningState(holder, cachingJobs.get(i).task);
                        } else if (state == Job.JobState.WAITING) {
                            showWaitingState(holder, cachingJobs.get(i).task);
                        } else if (state == Job.JobState.REFRESH) {
                            showRefreshState(holder, cachingJobs.get(i).task);
                        }

                        break;
                    }
                }
            }
        };
        // The receiver is registered on the activity with the receiver class's own intent filter.
        activity.registerReceiver(downloadReceiver, DownloadReceiver.getFilter());
    }

    /**
     * Paused row: shows the chapter count, the pausing text and the start icon. Clicking it goes
     * through startDownload with its network check.
     */
    private void showPausedState(final CachingJobViewHolder holder, final CacheJob job) {
        holder.chapterProgressText.setText(getString(R.string.cache_manager_downloaded_chapter_count,
                job.getDownloaded(), job.getTotal()));
        holder.statusText.setText(getString(R.string.cache_manager_pausing));
        holder.opImage.setImageResource(R.drawable.ic_cache_start);
        holder.opImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(holder, job);

                activity.onEvent("shujia015");
            }
        });
    }

    /**
     * The same as the paused row, including the status text, but it shows the refresh icon.
     */
    private void showRefreshState(final CachingJobViewHolder holder, final CacheJob job) {
        holder.chapterProgressText.setText(getString(R.string.cache_manager_downloaded_chapter_count,
                job.getDownloaded(), job.getTotal()));
        holder.statusText.setText(getString(R.string.cache_manager_pausing));
        holder.opImage.setImageResource(R.drawable.ic_cache_refresh);
        holder.opImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(holder, job);

                activity.onEvent("shujia015");
            }
        });
    }

    /**
     * Waiting row: the no-wifi text is shown only on mobile when job.updateNetwork(MOBILE) returns
     * false. Clicking pauses the job and redraws the row at once, without waiting for a broadcast.
     */
    private void showWaitingState(final CachingJobViewHolder holder, final CacheJob job) {
        holder.chapterProgressText.setText(getString(R.string.cache_manager_downloaded_chapter_count,
                job.getDownloaded(), job.getTotal()));
        if (DownloadController.getInstance().getNetworkType() == Job.NetworkType.MOBILE && !job.updateNetwork(Job.NetworkType.MOBILE)) {
            holder.statusText.setText(getString(R.string.cache_manager_waiting_no_wifi));
        } else {
            holder.statusText.setText(getString(R.string.cache_manager_waiting));
        }
        holder.opImage.setImageResource(R.drawable.ic_cache_wait);
        holder.opImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadController.getInstance().pauseJob(job);
                showPausedState(holder, job);

                activity.onEvent("shujia015");
            }
        });
    }

    /**
     * Running row: clicking pauses the job and redraws the row as paused right away.
     */
    private void showRunningState(final CachingJobViewHolder holder, final CacheJob job) {
        holder.chapterProgressText.setText(getString(R.string.cache_manager_downloaded_chapter_count,
                job.getDownloaded(), job.getTotal()));
        // A size of 0 shows the in-progress text. Otherwise, for example, progress 50 and size
        // 2097152 give 50 × 2097152 / 104857600 = 1.00 of 2.00 MB.
        if (job.getSize() == 0) {
            holder.statusText.setText(getString(R.string.err_download_in_downloading));
        } else {
            // progress is a percentage; sizes are shown in MB
            holder.statusText.setText(TaskUtils.formatString("%.2f / %.2f MB",
                    (float) job.getProgress() * job.getSize() / 1.048576E08F, job.getSize() / 1.048576E06F));
        }
        holder.opImage.setImageResource(R.drawable.ic_cache_pause);
        holder.opImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadController.getInstance().pauseJob(job);
                showPausedState(holder, job);

                activity.onEvent("shujia015");
            }
        });
    }

    /**
     * Rebuilds the caching list from the controller's jobs, pairing each job with the BookMeta for
     * its id. That meta may be null, and JobItem's getters handle it. It then replaces the cached
     * list and refreshes the activity's status bar.
     */
    private void reloadData() {
        if (cachingJobs == null) {
            cachingJobs = new ArrayList<>();
        }
        // The list instance is kept and cleared because the adapter and receiver read this field
        // directly.
        cachingJobs.clear();

        List<CacheJob> tasks = DownloadController.getInstance().getJobs();
        if (tasks != null && tasks.size() != 0) {
            for (CacheJob task : tasks) {
                JobItem item = new JobItem();
                item.task = task;
                item.book = BookGetter.getInstance().getBookMeta(task.getId());

                cachingJobs.add(item);
            }
        }

        // The secret-hide setting is passed through, and the controller decides which books to
        // return.
        cachedJobs = BookshelfController.getInstance().getCachedItems(ConfigManager.isSecretHide());

        activity.initStatusBar();

        if (cachingJobs.size() == 0 && cachedJobs.size() == 0) {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Flattens both sections into one list. Example: with 3 jobs and 2 cached books, position 0 is
     * the caching header, positions 1 to 3 are jobs, position 4 is the cached header and positions
     * 5 and 6 are books, for a count of 7. An empty section has no header at all.
     */
    private class CacheListAdapter extends BaseAdapter {
        public static final int ITEM_TYPE_CACHE_HEADER = 0;
        public static final int ITEM_TYPE_CACHED_HEADER = 1;
        public static final int ITEM_TYPE_CACHING_JOB = 2;
        public static final int ITEM_TYPE_CACHED_BOOK = 3;

        @Override
        public int getCount() {
            return getCachingSectionSize() + getCachedSectionSize();
        }

        @Override
        public Object getItem(int i) {
            // Position 0 is always a header, so it returns null; the cached header also falls
            // through to null.
            if (i <= 0 || i >= getCount()) {
                return null;
            }

            int type = getItemViewType(i);
            if (type == ITEM_TYPE_CACHED_BOOK) {
                // Example: with a caching section of 4 rows, position 5 maps to cachedJobs index
                // 0.
                return cachedJobs.get(i - getCachingSectionSize() - 1);
            } else if (type == ITEM_TYPE_CACHING_JOB) {
                return cachingJobs.get(i - 1);
            }

            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover the four type constants, 0 to 3, so that ListView recycles each row
            // layout only for its own type.
            return 4;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            int type = getItemViewType(i);

            // ListView hands back a convertView only of the same view type, so the tag cast in
            // each branch matches.
            switch (type) {
                case ITEM_TYPE_CACHE_HEADER:
                case ITEM_TYPE_CACHED_HEADER: {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_cache_manager_header, viewGroup, false);
                        HeaderViewHolder holder = new HeaderViewHolder();
                        holder.headerText = (TextView) convertView.findViewById(R.id.textview_cache_manager_header);
                        holder.cacheAllText = (TextView) convertView.findViewById(R.id.textview_cache_manager_cache_all);
                        convertView.setTag(holder);
                    }

                    HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
                    // Both headers share one layout, so their text and click listener are set
                    // again on every bind.
                    if (type == ITEM_TYPE_CACHE_HEADER) {
                        holder.headerText.setText(R.string.cache_manager_caching);
                        holder.cacheAllText.setText("全部缓存");
                        holder.cacheAllText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startAllCaching();

                                activity.onEvent("shujia014");
                            }
                        });
                    } else {
                        holder.headerText.setText(R.string.cache_manager_cached);
                        holder.cacheAllText.setText("下载更新");
                        holder.cacheAllText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshAllCache();

                                activity.onEvent("shujia016");
                            }
                        });
                    }

                    return convertView;
                }
                case ITEM_TYPE_CACHING_JOB: {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_cache_manager_caching_job, viewGroup, false);
                        CachingJobViewHolder holder = new CachingJobViewHolder();
                        holder.bookName = (TextView) convertView.findViewById(R.id.text_view_book_name);
                        holder.statusText = (TextView) convertView.findViewById(R.id.text_view_status);
                        holder.chapterProgressText = (TextView) convertView.findViewById(R.id.text_view_chapter_progress);
                        holder.coverImage = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
                        holder.opImage = (ImageView) convertView.findViewById(R.id.image_view_cache_op);
                        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                        holder.divider = convertView.findViewById(R.id.divier);

                        convertView.setTag(holder);
                    }

                    CachingJobViewHolder holder = (CachingJobViewHolder) convertView.getTag();
                    if (i == getCount()) {
                        holder.divider.setVisibility(View.INVISIBLE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }

                    JobItem info = (JobItem) getItem(i);
                    final CacheJob job = info.task;

                    holder.bookName.setText(info.getBookName());

                    // States without a case leave the status text and button from the previous
                    // bind.
                    switch (job.getState()) {
                        case RUNNING:
                            showRunningState(holder, job);
                            break;
                        case PAUSE:
                            showPausedState(holder, job);
                            break;
                        case WAITING:
                            showWaitingState(holder, job);
                            break;
                        case REFRESH:
                            showRefreshState(holder, job);
                            break;
                        default:
                            break;
                    }

                    // The job's percentage progress drives the bar.
                    holder.progressBar.setProgress(job.getProgress());
                    ImageLoader.getInstance().displayImage(info.getCoverUrl(), holder.coverImage, ImageOptions.defaultOptions);

                    return convertView;
                }
                case ITEM_TYPE_CACHED_BOOK: {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_cache_manager_cached_job, viewGroup, false);
                        CachedJobViewHolder holder = new CachedJobViewHolder();
                        holder.nameText = (TextView) convertView.findViewById(R.id.text_view_book_name);
                        holder.authorText = (TextView) convertView.findViewById(R.id.text_view_book_author);
                        holder.sizeText = (TextView) convertView.findViewById(R.id.text_view_book_size);
                        holder.updateChnText = (TextView) convertView.findViewById(R.id.text_view_update_chn);
                        holder.coverImage = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
                        holder.deleteImage = (ImageView) convertView.findViewById(R.id.image_view_cache_delete);
                        holder.divider = convertView.findViewById(R.id.divier);
                        convertView.setTag(holder);
                    }

                    final CachedJobViewHolder holder = (CachedJobViewHolder) convertView.getTag();
                    if (i == getCount()) {
                        holder.divider.setVisibility(View.INVISIBLE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }

                    final BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) getItem(i);

                    holder.nameText.setText(item.meta.getName());
                    holder.sizeText.setText(item.record.getCacheSizeText());

                    String classify = item.meta.getClassify();
                    // The literal string "null" is treated like a blank classification, and only
                    // the author is shown.
                    if (StringUtils.isBlank(classify) || classify.equals("null")) {
                        holder.authorText.setText(item.meta.getAuthor());
                    } else {
                        holder.authorText.setText(getString(R.string.cache_manager_author_clazz, item.meta.getAuthor(), item.meta.getClassify()));
                    }

                    ImageLoader.getInstance().displayImage(item.meta.getCover(), holder.coverImage, ImageOptions.defaultOptions);
                    final String bookId = item.record.getId();
                    // The index into cachedJobs captured for the delete button. Example: with a
                    // caching section of 4 rows, position 6 gives index 1.
                    final int position = i - getCachingSectionSize() - 1;
                    holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDeleteCache(position, bookId);
                        }
                    });

                    // A non-zero position value is shown as the number of chapters that can be
                    // updated; zero hides the text.
                    if (item.position != 0) {
                        holder.updateChnText.setVisibility(View.VISIBLE);
                        holder.updateChnText.setText(getString(R.string.cache_manager_can_update_num, item.position));
                    } else {
                        holder.updateChnText.setVisibility(View.GONE);
                    }

                    return convertView;
                }
            }

            return null;
        }

        @Override
        public int getItemViewType(int i) {
            // Example: with no jobs, cachingSize is 0, so position 0 becomes the cached header.
            int cachingSize = getCachingSectionSize();
            if (i < cachingSize) {
                if (i == 0) {
                    return ITEM_TYPE_CACHE_HEADER;
                }
                return ITEM_TYPE_CACHING_JOB;
            } else if (i == cachingSize) {
                return ITEM_TYPE_CACHED_HEADER;
            } else {
                return ITEM_TYPE_CACHED_BOOK;
            }
        }

        /**
         * The header counts as one extra row; an empty or null list gives 0, which also hides its
         * header.
         */
        private int getCachingSectionSize() {
            if (cachingJobs == null || cachingJobs.size() == 0) {
                return 0;
            }
            return cachingJobs.size() + 1;
        }

        private int getCachedSectionSize() {
            if (cachedJobs == null || cachedJobs.size() == 0) {
                return 0;
            }
            return cachedJobs.size() + 1;
        }
    }

    /**
     * Holds the two text views of a section header row.
     */
    public class HeaderViewHolder {
        public TextView headerText;
        public TextView cacheAllText;
    }

    /**
     * Pairs a download job with the BookMeta found for its id; book may be null.
     */
    private class JobItem {
        public CacheJob task;
        public BookMeta book;

        /**
         * A missing or blank name yields an empty string, never null.
         */
        public String getBookName() {
            if (book == null || StringUtils.isBlank(book.getName())) {
                return "";
            }
            return book.getName();
        }

        /**
         * A missing or blank cover yields an empty string for the image loader.
         */
        public String getCoverUrl() {
            if (book == null || StringUtils.isBlank(book.getCover())) {
                return "";
            }
            return book.getCover();
        }
    }

    /**
     * Holds the views of a job row; row styling and the receiver's in-place updates use it.
     */
    public class CachingJobViewHolder {
        public ImageView coverImage;
        public TextView bookName;
        public TextView chapterProgressText;
        public TextView statusText;
        public ProgressBar progressBar;
        public ImageView opImage;
        public View divider;
    }

    /**
     * Holds the views of a cached-book row.
     */
    public class CachedJobViewHolder {
        public ImageView coverImage;
        public TextView nameText;
        public TextView authorText;
        public TextView sizeText;
        public TextView updateChnText;
        public ImageView deleteImage;
        public View divider;
    }
}
