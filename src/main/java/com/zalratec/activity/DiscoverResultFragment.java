/*
 * Shows discovery search results in one of two modes: a web view that loads a remote discovery
 * page, or a native list of text ebooks fetched as paged JSON. The current query is kept as
 * space-separated words and shown as removable tags. Removing a tag rebuilds the query and runs
 * the search again. In ebook mode, each row's button is worked out from the bookshelf, the
 * download folder and the system DownloadManager, so rows are redrawn whenever the downloads
 * provider changes or a download completes. The observer and receiver that trigger these redraws
 * are registered in onResume and unregistered in onPause.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.DownloadPluginHelper;
import com.zalratec.localreader.BookImporter;
import com.zalratec.localreader.BookStore;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.view.SukuWebView;
import com.zalratec.widget.CloseableText;
import com.zalratec.widget.MultiSelectDialog;
import com.zalratec.widget.ProgressButton;
import com.zalratec.widget.UpdateListView;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.BookSummary;
import unnamed.CloseUtils;
import unnamed.CursorUtils;
import unnamed.ImageOptions;
import unnamed.LocalBook;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * Acts as click listener for the back button, the submit button and the tag strip, and as the
 * load-more listener of the ebook list.
 */
public class DiscoverResultFragment extends Fragment implements View.OnClickListener, UpdateListView.OnRefreshListener {

    private static final String TAG = "DiscoverResultFragment";

    // search
    private DiscoverActivity activity;
    /**
     * Cached so that onCreateView inflates and wires the views only once; later calls return the
     * same hierarchy with its page, tags and list intact.
     */
    private View rootView;
    /**
     * Container of the native ebook list; its visibility is how onResume tells whether ebook mode
     * is active.
     */
    private View txtLayout;
    private ProgressBar progressBar;
    private View backButton;
    private View submitButton;
    private LinearLayout tagContainer;
    /**
     * Left margin in pixels placed before every tag except the first, computed once from 5dp in
     * onCreate.
     */
    private int tagMargin;
    private HorizontalScrollView tagScrollView;

    /**
     * The whole query last passed to showKeywordTags; submit, tag removal and the input dialog all
     * start from it.
     */
    private String query;

    private TextView countView;

    private SukuWebView webView;

    /**
     * Set once a book link has opened its intro page, so repeated console messages for the same
     * link are ignored; cleared in onResume.
     */
    private boolean bookOpened;

    // ebook
    private UpdateListView listView;
    /**
     * The page request in flight; starting a new one cancels it if it has not finished.
     */
    AsyncTask searchTask;
    /**
     * Offset of the next page to request; grows by 10 per successful response and returns to 0
     * when the keyword changes.
     */
    int loadedCount;
    /**
     * Total reported by the server; 0 means unknown, and paging stops only once a nonzero total
     * has been reached.
     */
    int totalCount;
    /**
     * Keyword in the form returned by activity.formatInput; a different value resets the paging
     * state and the results.
     */
    String keyword;

    /**
     * Created lazily by setKeyword, so it stays null until the first ebook search; the adapter
     * treats null as an empty list.
     */
    ArrayList<BookSummary> results;

    ResultAdapter adapter;

    // download
    DownloadObserver downloadObserver;
    DownloadCompleteReceiver receiver;
    DownloadManager downloadManager;
    /**
     * Absolute path ending in a slash, so a file name can be appended directly; lookups compare it
     * with the local file name DownloadManager reports.
     */
    String downloadDir;
    /**
     * Created with the fragment on the main thread; used to defer work until after the next layout
     * pass.
     */
    Handler handler = new Handler();

    /**
     * Observed with descendants included, so a change to any of this app's downloads redraws the
     * list.
     */
    public static final Uri downloadsUri = Uri.parse("content://downloads/my_downloads");

    /**
     * Cached child views of one row; the show*Button methods keep exactly one of actionButton and
     * progressButton visible.
     */
    class ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView infoView;
        TextView sourceView;
        TextView sizeView;
        TextView actionButton;
        ProgressButton progressButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagMargin = TaskUtils.dpToPx(5.0F);
        // Uses the same folder name that startDownload passes to
        // setDestinationInExternalPublicDir, so downloaded files land where downloadDir points.
        downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath() + "/";
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment can get onCreateView again after returning from the back stack; reusing
        // rootView keeps the current state instead of rebuilding it.
        if (rootView == null) {
            activity = (DiscoverActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_discover_result, container, false);
            txtLayout = rootView.findViewById(R.id.layout_txt);
            countView = (TextView) rootView.findViewById(R.id.textview_ebook_count);
            webView = (SukuWebView) rootView.findViewById(R.id.webview);
            backButton = rootView.findViewById(R.id.button_back);
            submitButton = rootView.findViewById(R.id.button_submit);
            tagContainer = (LinearLayout) rootView.findViewById(R.id.searchView);
            tagScrollView = (HorizontalScrollView) rootView.findViewById(R.id.scrollView);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

            backButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            // Taps on the tag strip fall to the default branch of onClick, which reopens the input
            // with the current query.
            tagScrollView.setOnClickListener(this);
            tagContainer.setOnClickListener(this);

            WebSettings settings = webView.getSettings();
            // Appends an app marker to the default user agent so the served pages can recognise
            // the app.
            settings.setUserAgentString(settings.getUserAgentString()
                    + "gaia_app(1.1.1)");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView handle blank URLs itself.
                    if (StringUtils.isBlank(url)) {
                        return false;
                    }
                    // Pages on the discovery host stay in this web view, except its jump path;
                    // every other link opens in a separate web view activity. The query of a kept
                    // page is mirrored into the tags.
                    if (url.startsWith("http://discovery.haosou.com/")
                            && !url.startsWith("http://discovery.haosou.com/jump")) {
                        // search
                        int index = url.indexOf("q=");
                        if (index >= 0) {
                            index += 2;
                            int index2 = url.indexOf("&", index);
                            if (index2 < 0) {
                                index2 = url.length();
                            }
                            try {
                                String word = URLDecoder.decode(url.substring(index, index2),
                                        "UTF-8");
                                // Only updates the tags and query; the page itself is loaded just
                                // below, so no second search is started.
                                showKeywordTags(word);
                            } catch (UnsupportedEncodingException e) {
                                LogUtil.error(TAG, e.getMessage());
                            }
                        }
                        // The URL is loaded explicitly and true is returned, so the load happens
                        // in this view under this client.
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(activity, DiscoverWebViewActivity.class);
                        intent.putExtra("url", url);
                        activity.openActivity(intent);
                    }
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    // Replaces the failing page with a bundled error page, and hides the progress
                    // bar because no finish may follow the error.
                    view.loadUrl("file:///android_asset/404.html");
                    hideProgress();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // the bare discovery root is replaced by a local hint page
                    if (!StringUtils.isBlank(url) &&
                            url.equals("http://discovery.haosou.com/")) {
                        view.stopLoading();
                        view.loadUrl("file:///android_asset/discover_invalid.html");
                    }
                    // Runs for every page start, including the local replacement pages;
                    // onPageFinished or onReceivedError hides it again.
                    showProgress();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // After each finished page, defines a global plugin-list variable that the
                    // page's scripts can read.
                    view.loadUrl("javascript:var openinapp_plugin_list={\"cn.qihoo.reader\":{\"version_code\":110,\"version_name\":\"1.1.0\"}}");
                    hideProgress();
                }

            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // The page reports book links as console messages; returning true consumes a
                    // message only when openBookFromUrl opened a book from it.
                    return openBookFromUrl(consoleMessage.message());
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Mirrors page load progress; showProgress resets it to 0 at each page start.
                    progressBar.setProgress(newProgress);
                }
            });

            listView = (UpdateListView) rootView.findViewById(R.id.listview);
            adapter = new ResultAdapter();
            listView.setAdapter(adapter);
            // Pulling for more runs onRefresh, which asks for the next page.
            listView.setOnRefreshListener(this);

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from an intro page, so the next book link may open again.
        bookOpened = false;
        // Ebook rows are redrawn only when that list is showing, since downloads or imports may
        // have changed while the fragment was paused.
        if (adapter != null && txtLayout != null && txtLayout.getVisibility() == View.VISIBLE) {
            adapter.notifyDataSetChanged();
        }
        if (downloadObserver == null) {
            // Created once and reused across resumes; the Handler built on the main thread
            // delivers onChange there, where the adapter may be touched.
            downloadObserver = new DownloadObserver(new Handler());
        }
        // Paired with the unregister in onPause, so row refreshes happen only while the fragment
        // is resumed.
        activity.getContentResolver().registerContentObserver(DiscoverResultFragment.downloadsUri, true,
                downloadObserver);
        if (receiver == null) {
            receiver = new DownloadCompleteReceiver();
        }
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Clears each book's start stamp and cancel flag, so after resuming, row state comes only
        // from DownloadManager records; with rank 0, a book with no matching record reads as state
        // 0 and shows the download button.
        if (results != null) {
            for (BookSummary result : results) {
                result.rank = 0;
                result.flagged = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering can throw if the registration never happened; the error is logged so
        // onPause still completes.
        try {
            if (downloadObserver != null) {
                activity.getContentResolver().unregisterContentObserver(downloadObserver);
            }
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_back:
                activity.onBackPressed();
                break;
            case R.id.button_submit:
                // Submit reruns the current query as it stands; a blank query only shows a toast.
                if (StringUtils.isBlank(query)) {
                    activity.showToast(R.string.err_input_empty);
                } else {
                    loadResults(query);
                }
                break;
            default:
                // Any other view using this listener, such as a tag body or the tag strip, reopens
                // the input prefilled with the query.
                activity.showInput(query);
                break;
        }
    }

    public void showInput() {
        activity.showInput(query);
    }

    /**
     * Public entry point; a blank query sends the user back to an empty input instead of
     * searching.
     */
    public void search(CharSequence query) {
        if (StringUtils.isBlank(query)) {
            activity.showInput("");
        } else {
            showKeywordTags(query);
            loadResults(query);
        }
    }

    private void loadResults(CharSequence query) {
        // Before onCreateView has run there is nothing to load into; showKeywordTags has still
        // stored the query.
        if (webView == null) {
            return;
        }
        // The activity's input text decides the mode: "txt" uses the native list, anything else
        // loads the web page with " txt" appended, so the query "abc" requests DISCOVER_URL
        // formatted with "abc txt".
        if (activity.getInputText().equals("txt")) {
            webView.setVisibility(View.GONE);
            txtLayout.setVisibility(View.VISIBLE);
            // setKeyword clears the list only when the formatted keyword differs; the same keyword
            // keeps the loaded rows and the fetch asks for the page at the current offset.
            setKeyword(query.toString());
            showProgress();
            // Initial visible progress. parseResponse raises it to 90 once data arrives, and success
            // or error hides the bar.
            progressBar.setProgress(20);
            // Sets totalCount back to 0 as well, which turns off the loadedCount >= totalCount
            // stop, so a repeat submit of the same keyword still fetches the next page.
            showTotalCount(0);
            // When no request is made (blank keyword), nothing else would hide the bar.
            if (!startEbookSearch()) {
                hideProgress();
            }
        } else {
            txtLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(AppConfig.getInstance().formatUrl("DISCOVER_URL", query + " txt"));
        }
    }

    /**
     * Splits on single spaces; empty pieces from repeated spaces are skipped and do not advance
     * index, so tag positions count only visible tags.
     */
    private void showKeywordTags(CharSequence query) {
        final String q = query.toString();
        String[] tags = q.split(" ");
        // Stored before the view check, so a query given before the views exist is kept for submit
        // and tag removal.
        this.query = q;
        if (tagContainer == null) {
            return;
        }
        tagContainer.removeAllViews();
        int index = 0;
        for (int i = 0; i < tags.length; i++) {
            if (StringUtils.isBlank(tags[i])) {
                continue;
            }
            CloseableText text = new CloseableText(activity);
            text.setText(tags[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(text.getLayoutParams());
            if (index != 0) {
                params.leftMargin = tagMargin;
            }
            // Each close handler captures its own position, which removeKeyword uses to drop that
            // word from the query.
            final int j = index;
            text.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeKeyword(j);
                }
            });
            // The fragment itself handles taps on a tag body, which reach the default branch of
            // onClick.
            text.setOnClickListener(this);
            tagContainer.addView(text, params);
            index++;
        }
        // Posted so scrolling runs after the new tags are laid out, keeping the last tag visible
        // at the right edge.
        handler.post(new Runnable() {
            public void run() {
                tagScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Rebuilds the query without the word at index, joined by single spaces, and searches again;
     * for "a b txt" and index 2 it searches "a b". Removing the word that equals the activity's
     * input text first resets the search type to 0.
     */
    private void removeKeyword(int index) {
        String[] tags = query.split(" ");
        if (index >= 0 && index < tags.length) {
            String tag = tags[index];
            if (!StringUtils.isBlank(tag) && tag.equals(activity.getInputText())) {
                activity.setSearchType(0);
            }
        }
        String newQuery = "";
        boolean first = true;
        for (int i = 0; i < tags.length; i++) {
            if (i == index) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                newQuery += " ";
            }
            newQuery += tags[i];
        }
        // Trimmed so a query left with only spaces counts as blank and search returns to the
        // input.
        search(newQuery.trim());
    }

    /**
     * Expects a message starting with "$web_app" that carries "bid=<id>"; for
     * "$web_app?bid=123&x=1" it opens the intro page of "123" and returns true, otherwise false.
     */
    private boolean openBookFromUrl(String url) {
        if (bookOpened) { // 避免多次触发回调
            return false;
        }
        try {
            if (!url.startsWith("$web_app")) {
                return false;
            }
            final String numKey = "bid=";
            int index = url.indexOf(numKey);
            if (index < 0) {
                return false;
            }
            index += numKey.length();
            int index2 = url.indexOf("&", index);
            if (index2 < 0) {
                index2 = url.length();
            }
            // An empty value, as in "bid=&", is rejected.
            if (index2 - index <= 0) {
                return false;
            }
            String bookId = url.substring(index, index2);
            BookIntroPage.start(activity, bookId, "discovery");
            bookOpened = true;
            return true;
        } catch (Exception e) {
            LogUtil.logException(TAG, e);
        }
        return false;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opens the first shelf book imported from this download's file name; nothing happens if no
     * such book is found.
     */
    void showReadButton(final ViewHolder holder, final BookSummary book) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_read));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<LocalBook> list = BookStore.getInstance().findBooksBySource(book.getFileName());
                if (list != null && list.size() > 0) {
                    LocalBookReaderActivity.launch(activity, list.get(0).getBid());
                    activity.onEvent("discover021");
                }
            }
        });
    }

    /**
     * The import runs on tap; its success handler swaps this row to the read button.
     */
    void showImportButton(final ViewHolder holder, final BookSummary book) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_import_bookshelf));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importLocalBook(holder, book);
                activity.onEvent("discover020");
            }
        });
    }

    /**
     * Code 0 tells startDownload to use the primary URL.
     */
    void showDownloadButton(final ViewHolder holder, final BookSummary book) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_download));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, book, 0);
            }
        });
    }

    /**
     * A tap asks for confirmation through the activity; the cancel runs only if the row still
     * shows progress, that is actionButton is GONE, so a row that has meanwhile changed state is
     * left alone.
     */
    void showDownloadProgress(final ViewHolder holder, final BookSummary book, int progress) {
        holder.actionButton.setVisibility(View.GONE);
        holder.progressButton.setVisibility(View.VISIBLE);
        holder.progressButton.setProgress(progress);
        holder.progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showErrorView(R.string.discover_ebook_download_cancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (holder.actionButton.getVisibility() == View.GONE) {
                                    cancelDownload(book);
                                    showDownloadButton(holder, book);
                                    activity.onEvent("discover019");
                                }
                            }
                        });
            }
        });
    }

    /**
     * The code passed in is the negative state from queryDownloadState; startDownload uses the
     * alternate URLs only for 1 or 2, so these codes fall back to the primary URL.
     */
    void showRedownloadButton(final ViewHolder holder, final BookSummary book, final int code) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_redownload));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, book, code);
                activity.onEvent("discover022");

            }
        });
    }

    /**
     * Load-more callback; when there is nothing to fetch the footer is hidden at once, because no
     * response will hide it.
     */
    @Override
    public void onRefresh() {
        if (!startEbookSearch()) {
            listView.hideMoreView();
        }
    }

    /**
     * Returns false without a request when the keyword is blank or all pages are loaded. Otherwise
     * it cancels any unfinished request, fetches 10 results starting at loadedCount and returns
     * true. Each callback first checks isAdded so a detached fragment's views are not touched.
     */
    private boolean startEbookSearch() {
        if (StringUtils.isBlank(keyword)) {
            activity.showToast(R.string.err_input_empty);
            return false;
        }
        // With totalCount 25 and loadedCount 30, no more pages are requested; while totalCount is
        // 0 the limit is unknown and fetching continues.
        if (totalCount != 0 && loadedCount >= totalCount) {
            return false;
        }
        CachedFetcher.Callback<String> callback = new CachedFetcher.Callback<String>() {
            @Override
            public void onSuccess(String data) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing errno counts as 1, so a reply without it is reported as a server
                    // error.
                    int errno = jsonObject.optInt("errno", 1);
                    if (errno != 0) {
                        this.onError(getString(R.string.server_error));
                        return;
                    }
                    // This local shadows the field; showTotalCount below stores it into the field.
                    int totalCount = jsonObject.optInt("total", 0);
                    JSONArray booksArray = jsonObject.optJSONArray("data");
                    if (booksArray == null || booksArray.length() == 0) {
                        // Shows the empty-list message; onError has already hidden the footer and
                        // the bar.
                        this.onError(getString(R.string.empty_book_list));
                        listView.hideMoreView();
                        hideProgress();
                        return;
                    }
                    showTotalCount(totalCount);
                    for (int i = 0; i < booksArray.length(); i++) {
                        BookSummary result = new BookSummary();
                        // Entries that parseJson rejects are dropped without an error.
                        if (result.parseJson(booksArray.getJSONObject(i))) {
                            results.add(result);
                        }
                    }
                    // The offset grows by the requested page size, not by the number of entries
                    // parsed, so the next request starts after this page.
                    loadedCount += 10;
                    adapter.notifyDataSetChanged();
                    // Only the first page reaches this point with loadedCount at 10 or less, so
                    // the event fires once per keyword.
                    if (loadedCount <= 10) {
                        activity.onEvent("discover023");
                    }
                } catch (Exception e) {
                    // Any parse failure is shown as a server error; the finally block hides the
                    // footer and bar on every path, including the returns above.
                    this.onError(getString(R.string.server_error));
                } finally {
                    listView.hideMoreView();
                    hideProgress();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (!isAdded()) {
                    return;
                }
                activity.showToast(errorMessage);
                listView.hideMoreView();
                hideProgress();
            }

            @Override
            public String parseResponse(String originData) {
                if (isAdded()) {
                    progressBar.setProgress(90);
                }
                // The data is passed through unchanged; this hook is used only to move the
                // progress bar.
                return originData;
            }
        };
        if (!TaskUtils.isFinished(searchTask)) {
            searchTask.cancel(true);
        }
        // The URL is filled with the encoded keyword, the offset and the page size 10, matching
        // the step used for loadedCount.
        searchTask = CachedFetcher.getInstance().fetchAsync(AppConfig.getInstance().formatUrl(
                "DISCOVER_EBOOK_SEARCH_URL",
                Uri.encode(keyword),
                loadedCount,
                10
        ), callback, 60 * 60);
        return true;
    }

    /**
     * 显示搜索总数
     */
    private void showTotalCount(int count) {
        // The only place totalCount is assigned apart from the keyword reset, so the paging stop
        // follows whatever was last displayed.
        totalCount = count;
        if (countView != null) {
            String text = String.format(
                    getString(R.string.discover_ebook_search_count),
                    count);
            countView.setText(text);
        }
    }

    /**
     * 设置关键字，如果关键字为空或者与之前不一样，重置listview
     */
    private void setKeyword(String keyword) {
        // The parameter is replaced by its formatted form, and that form is what gets compared and
        // stored; a blank keyword always resets.
        keyword = activity.formatInput(keyword);
        if (StringUtils.isBlank(keyword) || !keyword.equals(this.keyword)) {
            totalCount = 0;
            loadedCount = 0;
            this.keyword = keyword;
            // The list is created on first use and then cleared in place, so the adapter always
            // reads the same object.
            if (results == null) {
                results = new ArrayList<>();
            }
            results.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 开始下载书籍
     */
    private void startDownload(final ViewHolder holder, final BookSummary book, int code) {
        // Creates only the last folder level; if the path is still not a directory, the download
        // stops with a toast.
        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdir();
        }
        if (!file.isDirectory()) {
            activity.showToast(R.string.err_download_unkown);
            return;
        }
        final File bookFile = new File(downloadDir + book.getFileName());
        // An existing file is not downloaded again; the row's import button handles it.
        if (bookFile.exists()) {
            activity.showToast(R.string.discover_ebook_exist);
            return;
        }
        boolean downloadSetting = DownloadPluginHelper.isEnabled(activity);
        // With the system download component disabled, the user is sent to its settings and the
        // row stays as it was.
        if (!downloadSetting) {
            activity.showToast(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadPluginHelper.showEnableSettings(activity);
        } else {
            DownloadManager.Request request = null;
            // Code 1 picks downloadUrl2 and code 2 picks downloadUrl3 when they are set; every
            // other case uses downloadUrl1.
            if (code == 1 && !StringUtils.isBlank(book.downloadUrl2)) {
                request = new DownloadManager.Request(Uri.parse(book.downloadUrl2));
            } else if (code == 2 && !StringUtils.isBlank(book.downloadUrl3)) {
                request = new DownloadManager.Request(Uri.parse(book.downloadUrl3));
            }
            if (request == null) {
                request = new DownloadManager.Request(Uri.parse(book.downloadUrl1));
            }
            // Enqueue failures are only logged; the row still switches to the progress state
            // below.
            try {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                // Uses the same folder as downloadDir, so the reported local file name equals
                // downloadDir plus the file name, which the queries look up.
                request.setDestinationInExternalPublicDir("/hsreader-download", book.getFileName());
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setTitle(book.getFileName());
                // Sends the book's intro page as the referer of the download request.
                request.addRequestHeader("referer", book.introUrl);
                downloadManager.enqueue(request);
            } catch (Exception e) {
                LogUtil.logException("download manager", e);
            }
            // Stamps the request time in seconds; queryDownloadState treats records older than
            // this as stale and reports 1 until a newer record appears.
            book.rank = TimeUtils.currentTimeSeconds();
            book.flagged = false;
            showDownloadProgress(holder, book, 0);
            activity.onEvent("discover017");
        }
    }

    /**
     * Finds the first download whose local file matches this book and removes it by id; an id of 0
     * is read as not found. Setting flagged stops queryDownloadState from computing a percentage
     * for a record still running.
     */
    private void cancelDownload(BookSummary book) {
        String fileName = downloadDir + book.getFileName();
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        long downloadId = 0L;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String filePath = CursorUtils.getString(cursor, "local_filename");
                if (fileName.equals(filePath)) {
                    int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    downloadId = cursor.getLong(idIndex);
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (downloadId != 0L) {
            downloadManager.remove(downloadId);
        }
        book.rank = 0;
        book.flagged = true;
        CloseUtils.closeQuietly(cursor);
    }

    /**
     * Result codes: -100 when the query returns no records, -1 for a failed download, 0 when
     * nothing has started or a successful file is gone, 1 to 99 for progress (never below 1), and
     * 100 for a success whose file exists. For a running download of 2000 bytes with 500 received,
     * the result is 500 * 100 / 2000 = 25.
     */
    private int queryDownloadState(BookSummary book) {
        String fileName = downloadDir + book.getFileName();
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        int lastModified = 0;
        int percent = -100;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String filePath = CursorUtils.getString(cursor, "local_filename");
                if (fileName.equals(filePath)) {
                    int lastModifiedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
                    // Milliseconds become whole seconds, the unit used for book.rank.
                    int time = (int) (cursor.getLong(lastModifiedIndex) / 1000L);
                    // An older record for the same file is skipped, so the latest record decides
                    // the state.
                    if (time < lastModified) {
                        continue;
                    }
                    lastModified = time;
                    // A record older than the current request's start stamp belongs to an earlier
                    // download; reporting 1 keeps the row in progress instead of showing that old
                    // status.
                    if (book.rank > 0 && book.rank > lastModified) {
                        percent = 1;
                        continue;
                    }
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusIndex);
                    switch(status) {
                        case DownloadManager.STATUS_FAILED:
                            percent = -1;
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            File bookFile = new File(fileName);
                            percent = bookFile.exists() ? 100 : 0;
                            break;
                        default:
                            // A cancelled book leaves percent unchanged here, so a still-running
                            // record does not bring back a progress value.
                            if (!book.flagged) {
                                int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                long total = cursor.getLong(totalIndex);
                                // A negative total means the size is unknown; the size from the
                                // search result is used instead when it is positive.
                                if (total < 0 && book.size > 0) {
                                    total = book.size;
                                }
                                // A total of 0 gives 1 instead of dividing by zero.
                                if (total == 0) {
                                    percent = 1;
                                } else {
                                    int currentIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                    long current = cursor.getLong(currentIndex);
                                    long value = current * 100 / total;
                                    percent = (int) value;
                                    // Raised to at least 1 so that a running download is never
                                    // read as 0, which means not started; 5 of 1000 bytes gives 0,
                                    // reported as 1.
                                    if (percent <= 1) {
                                        percent = 1;
                                    }
                                }
                            }
                            break;
                    }
                }
            } while (cursor.moveToNext());
        } else {
            CloseUtils.closeQuietly(cursor);
            // With no records at all, the scan is skipped and -100 is returned.
            return -100;
        }
        CloseUtils.closeQuietly(cursor);
        if (percent != -100) {
            return percent;
        }
        // No record matched: 0 if no download was started, 1 if one was just enqueued and has no
        // record yet.
        return book.rank == 0 ? 0 : 1;
    }

    /**
     * Imports the downloaded file into the bookshelf. On success it opens the reader for the first
     * matching shelf book and switches the row to the read button. If the importer reports several
     * parsed files, a dialog lets the user choose which to import together under the download's
     * file name.
     */
    private void importLocalBook(final ViewHolder holder, final BookSummary book) {
        final File bookFile = new File(downloadDir + book.getFileName());
        activity.showLoadingWithMessage(activity.getString(
                R.string.discover_txt_waiting_import_message));
        new BookImporter().
                importFile(bookFile,
                        new BookImporter.ImportListener() {
                            @Override
                            public void onSuccess() {
                                activity.hideLoading();
                                List<LocalBook> list =
                                        BookStore.getInstance().findBooksBySource(book.getFileName());
                                if (list != null && list.size() > 0) {
                                    LocalBookReaderActivity.launch(activity, list.get(0).getBid());
                                    showReadButton(holder, book);
                                }
                            }
                            @Override
                            public void onError(String message) {
                                activity.hideLoading();
                                activity.showToast(message);
                            }
                        },
                        new BookImporter.ParsedFilesListener() {
                            @Override
                            public void onFilesParsed(final File[] files) {
                                activity.hideLoading();
                                String[] names = new String[files.length];
                                for (int i = 0; i < files.length; i++) {
                                    names[i] = files[i].getName();
                                }
                                MultiSelectDialog dialog = new MultiSelectDialog(activity);
                                dialog.setTitle(BookSummary.stripExtension(book.getFileName()));
                                dialog.setConfirmText(R.string.discover_ebook_import);
                                dialog.setItems(names);
                                dialog.setSelectionListener(
                                        new MultiSelectDialog.SelectionListener() {
                                            @Override
                                            public void onSelectionConfirmed(List<Integer> items) {
                                                // Confirming with nothing selected imports nothing.
                                                if (items == null || items.size() == 0) {
                                                    return;
                                                }
                                                List<File> toImport = new ArrayList<>();
                                                for (Integer i : items) {
                                                    // The selected values are positions in the names
                                                    // array, which was built in the same order as files.
                                                    toImport.add(files[i]);
                                                }
                                                new BookImporter().importFilesAsGroup(
                                                        toImport,
                                                        book.getFileName()
                                                );
                                                List<LocalBook> list =
                                                        BookStore.getInstance().findBooksBySource(book.getFileName());
                                                if (list != null && list.size() > 0) {
                                                    LocalBookReaderActivity.launch(activity, list.get(0).getBid());
                                                    showReadButton(holder, book);
                                                }
                                            }
                                        });
                                dialog.show();
                            }
                        });
    }

    /**
     * Reads the fragment's results list directly, so notifyDataSetChanged is enough to show new
     * pages or a cleared list.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results == null ? 0 : results.size();
        }

        @Override
        public Object getItem(int position) {
            return getBook(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since results carry no separate key here.
            return position;
        }

        /**
         * 获取搜索结果
         */
        public BookSummary getBook(int position) {
            if (results == null || position < 0 || position >= results.size()) {
                return null;
            }
            return results.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           final BookSummary book = getBook(position);
           if (book == null) {
                return null;
            }
            // New rows are inflated with a holder; recycled rows reuse their holder and have every
            // field and listener set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.listview_item_ebook_search, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.textview_info);
                holder.sizeView = (TextView) convertView.findViewById(R.id.textview_size);
                holder.sourceView = (TextView) convertView.findViewById(R.id.textview_src);
                holder.actionButton = (TextView) convertView.findViewById(R.id.textview_btn);
                holder.progressButton = (ProgressButton) convertView.findViewById(R.id.pb_btn);
                holder.coverView = (ImageView) convertView.findViewById(R.id.imageView_book_cover);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.nameView.setText(book.name);
            // Shows "author/category", or the author alone when there is no category.
            if (StringUtils.isBlank(book.category)) {
                holder.infoView.setText(book.author);
            } else {
                holder.infoView.setText(book.author + "/" + book.category);
            }
            holder.sourceView.setText(activity.getString(R.string.source_from) + book.site);
            holder.sourceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DiscoverWebViewActivity.class);
                    intent.putExtra("url", book.introUrl);
                    activity.openActivity(intent);
                    activity.onEvent("discover018");
                }
            });
            // Shows the formatted update time, then the size, or the unknown label when the size
            // is 0.
            holder.sizeView.setText(TimeUtils.formatDate(book.uptime)
                                            + "/"
                                            + (book.size == 0 ? activity.getString(R.string.intro_page_unknown) :
                                                TaskUtils.formatSize((long) book.size)));
            final File bookFile = new File(downloadDir + book.getFileName());
            // A book already on the shelf from this file always shows the read button, whatever
            // its download state.
            if (BookStore.getInstance().hasBookFromSource(book.getFileName())) {
                showReadButton(holder, book);
            } else {
                boolean bookExists = bookFile.exists();
                int state = queryDownloadState(book);
                // States 0 and 100 or more show import when the file exists; state 0 without the
                // file shows download. Positive states below 100 show progress, and negative ones
                // (failed, or no download records) show redownload with that code.
                if (state == 0 || state >= 100) {
                    if (bookExists) {
                        showImportButton(holder, book);
                    } else if (state == 0) {
                        showDownloadButton(holder, book);
                    }
                } else {
                    if (state > 0) {
                        showDownloadProgress(holder, book, state);
                    } else {
                        showRedownloadButton(holder, book, state);
                    }
                }
            }
            // The cover is loaded asynchronously into the recycled image view with the shared
            // default options.
            ImageLoader.getInstance().displayImage(book.coverUrl, holder.coverView, ImageOptions.defaultOptions);
            return convertView;
        }
    }

    /**
     * Redraws the whole list on any change to the downloads provider; each row then gets its state
     * again through queryDownloadState in getView.
     */
    class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered for DownloadManager's completion broadcast, so a finished download switches its
     * row, such as to the import button.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
