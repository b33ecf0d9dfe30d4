/*
 * Shows one book's detail screen. The book id from the launching intent drives a CachedFetcher
 * request for the intro JSON, which parseResponse turns into a BookContent holding metadata,
 * source sites (marks) and ebook entries (chapters). Only after that parse succeeds does onSuccess
 * fill the header views and the pager, and start the suggestion and review requests. Each of those
 * two requests runs at most once per activity instance. Ebook rows start, cancel and import
 * downloads through the system DownloadManager into one public folder. A content observer on the
 * downloads provider and a completion receiver call notifyDataSetChanged, so every row recomputes
 * its button from a fresh DownloadManager query. The shelf flag read in onCreate chooses between
 * the add-to-shelf button and the continue-reading layout, and decides whether switching source
 * needs a confirmation.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.app.DownloadManager;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.DownloadPluginHelper;
import com.zalratec.localreader.BookImporter;
import com.zalratec.localreader.BookStore;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.ExpandableListView;
import com.zalratec.widget.ExpandableTextView;
import com.zalratec.widget.FixedListView;
import com.zalratec.widget.MultiSelectDialog;
import com.zalratec.widget.NoScrollingGridView;
import com.zalratec.widget.ProgressButton;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;
import com.suku.book.R;
import com.utils.ImageLoader2;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.BookContent;
import unnamed.BookMeta;
import unnamed.BookSummary;
import unnamed.Comment;
import unnamed.CloseUtils;
import unnamed.CursorUtils;
import unnamed.DialogUtils;
import unnamed.GlobalConfig;
import unnamed.ImageOptions;
import unnamed.LocalBook;
import unnamed.LogUtil;
import unnamed.ReadMarkManager;
import unnamed.ReadRecord;
import unnamed.RecommendParser;
import unnamed.StringUtils;

/**
 * Implements View.OnClickListener so that one onClick, switching on the view id, serves the
 * add-to-shelf button, the continue-reading button, the author link and the ebook list's "more"
 * button.
 */
public class BookIntroPage extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BookIntroPage";
    /**
     * Observed with notifyForDescendants set to true, so a change to any single download row under
     * this URI also reaches DownloadObserver.onChange.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * Puts the book id under "id" and the entry point under "from". onCreate reads both back, and
     * fromSource ends up as the last argument of the intro URL. The launch goes through
     * TaskUtils.startActivity instead of calling startActivity directly.
     */
    public static void start(Activity fromActivity, String bookId, String from){
        Intent intent = new Intent(fromActivity, BookIntroPage.class);
        intent.putExtra("id", bookId);
        intent.putExtra("from", from);
        TaskUtils.startActivity(fromActivity,intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The waiting dialog is shown before any request starts. It is hidden by the intro
        // callback, or by the null-id branch below when there is nothing to load.
        setContentView(R.layout.activity_book_intro_page_v2);
        loadingDialog3 = new WaitingDialog(this);
        loadingDialog3.show();

        errorView = new ErrorView(this);
        // The refresh button on the error view calls loadBook again with the current bookId field.
        // That call builds a new RecommendParser and fetches the intro URL again; onError has
        // already removed that URL from the cache.
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBook(bookId);
            }
        });
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.actionbar_head);
        actionBar.setImageBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar image button switches MainActivity to its tab 0 instead of
                // finishing this page.
                MainActivity.openTab(BookIntroPage.this, 0);
            }
        });
        actionBar.setImageBtnResource(R.drawable.ic_bookshelf_white);
        // Both extras are optional. Without "id", bookId stays null, the toast branch runs, and
        // every click handler in onClick returns early.
        if(getIntent().hasExtra("id")){
            bookId = getIntent().getStringExtra("id");
        }
        if(getIntent().hasExtra("from")){
            fromSource = getIntent().getStringExtra("from");
        }
        if(bookId != null){
            loadBook(bookId);
        } else{
            Toast.makeText(BookIntroPage.this, getString(R.string.err_invalid_path), Toast.LENGTH_LONG).show();
            loadingDialog3.hide();
        }
        // inShelf is assigned only here and never changes later in this class. A book added to the
        // shelf while the page is open is therefore caught by the isOnShelf check in
        // updateShelfButton, not by this flag.
        inShelf = BookshelfController.getInstance().isOnShelf(bookId);
    }

    private TextView addShelfButton = null;
    private boolean inShelf = false;
    private AsyncTask introTask = null;
    private WaitingDialog loadingDialog3 = null;
    private ErrorView errorView = null;
    private String bookId = null;
    /**
     * Starts as an empty string rather than null, so it can go straight into formatUrl and be the
     * receiver of equals in onSuccess without a null check.
     */
    private String siteBookId = "";
    private String fromSource = "";

    /**
     * The observer exists only after showBookInfo has run once. Before the first successful intro,
     * nothing is registered here, and showBookInfo does that first registration itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadObserver != null){
            getContentResolver().registerContentObserver(DOWNLOADS_URI, true, downloadObserver);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Both objects are unregistered on every pause, but onResume re-registers only the observer.
     * If unregisterReceiver is called for a receiver that is not registered, Android throws; that
     * exception lands in the catch and is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (downloadObserver != null) {
                getContentResolver().unregisterContentObserver(downloadObserver);
            }
            if (downloadReceiver != null){
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
            LogUtil.debug (TAG, e.getMessage());
        }
    }

    /**
     * Cancels the handles of the three requests so their callbacks are not pending once the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        LogUtil.info(TAG, "destroy");
        super.onDestroy();
        TaskUtils.cancelTask(introTask);
        TaskUtils.cancelTask(reviewTask);
        TaskUtils.cancelTask(suggestTask);
        // dismiss, not hide, so the dialog window is released together with the activity.
        // Elsewhere the dialog is only hidden.
        if (loadingDialog3 != null) {
            loadingDialog3.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch below needs the book id, so a page opened without one ignores all clicks.
        if(bookId == null){
            return;
        }
        Intent intent;
        switch(v.getId()) {
            case R.id.btn_add_bookshelf:
                // Adds the book with flag 1 only if it is not already shelved. A false return from
                // addBookWithFlag is reported to the user as a full bookshelf.
                if(!BookshelfController.getInstance().isOnShelf(bookId)) {
                    if (BookshelfController.getInstance().addBookWithFlag(bookId, 1)) {
                        showToast(R.string.add_bookshelf_succ);
                        updateShelfButton();
                        // Stores the fetched metadata in BookGetter only when none is cached yet.
                        // loadBook later reads siteBookId from that cache for records in read mode
                        // 1.
                        if (bookIntro != null && bookIntro.bookMeta != null && BookGetter.getInstance().getBookMeta(bookId) == null){
                            BookGetter.getInstance().updateBookMeta(bookId, bookIntro.bookMeta);
                        }
                    } else {
                        showToast(R.string.err_bookshelf_is_full);
                    }
                }
                break;
            case R.id.btn_read_continue :
                // A missing record, or a record in read mode 1, opens the web reader with the
                // current siteBookId. Any other mode opens ContentActivity with the book id alone.
                ReadRecord rec = BookshelfController.getInstance().loadRecord(bookId);
                if(rec == null || rec.getReadMode() == 1){
                    WapContentActivity.start(this, bookId, siteBookId,false );
                } else{
                    ContentActivity.launch(this, bookId);
                }
                onEvent("xiangqing007");
                break;
            case R.id.textview_book_author:
                // The author search is skipped until the intro has loaded, because the author name
                // comes from bookIntro.
                if (bookIntro != null && bookIntro.bookMeta != null) {
                    String author = bookIntro.bookMeta.getAuthor();
                    intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("search_word", author);
                    intent.putExtra("search_type", 1);
                    startActivity(intent);
                    onEvent("shuji005");
                }
                break;
            // The list's "more" button and the download-txt button share this branch. Both open
            // DiscoverActivity on page 1 with search type 3, querying the book's name.
            case R.id.more_ebook:
            case R.id.btn_download_txt_file:
                if (bookIntro != null && bookIntro.bookMeta != null) {
                    intent = new Intent(this, DiscoverActivity.class);
                    intent.putExtra("discovery_from", BookIntroPage.class.getSimpleName());
                    intent.putExtra("discovery_page", 1);
                    intent.putExtra("discovery_search_type", 3);
                    intent.putExtra("discovery_query", bookIntro.bookMeta.getName());
                    openActivity(intent);
                }
                break;
            default:break;
        }
    }

    /**
     * bookIntro is set by the intro callback and read by both adapters. shelfBook is the shelf
     * record for this book, and readIndex is the read mode written back into it.
     */
    private BookContent bookIntro;
    private ReadRecord shelfBook;
    private int readIndex;

    /**
     * Called from onCreate and from the error view's refresh button.
     */
    private void loadBook(String bookId){
        // A fresh parser on each load keeps suggestions from an earlier load from being mixed with
        // new ones.
        suggestData = new RecommendParser();
        this.bookId = bookId;
        shelfBook = BookshelfController.getInstance().findRecord(this.bookId);
        // siteBookId is restored from the cached metadata only for records in read mode 1. For
        // other records it keeps its current value, which is "" on the first load.
        if (shelfBook != null && shelfBook.getReadMode() == 1){
            BookMeta bookMeta = BookGetter.getInstance().getBookMeta(this.bookId);
            if (bookMeta != null){
                siteBookId = bookMeta.getSiteBookId();
            }
        }
        requestBookInfo();
    }

    /**
     * Builds the intro URL from bookId, siteBookId, an empty string and fromSource. The same URL
     * string is the cache key that onError removes. parseResponse builds a BookContent or returns
     * null; onSuccess treats a null result as a failure and hands over to onError.
     */
    private void requestBookInfo(){
        final ReadRecord finalShelfBook = shelfBook;
        final String bookIntroUrl = AppConfig.getInstance().formatUrl("WAP_BOOK_INTRO_URL",
                bookId, siteBookId, "", fromSource);
        final CachedFetcher.Callback Callback = new CachedFetcher.Callback() {
            // Written by parseResponse and read by onError within the same callback instance. It
            // stays null when a failure gives no specific reason, and onError then falls back to
            // the generic network message.
            private String errorMessage = null;
            @Override
            public void onSuccess(Object result) {
                // No UI work is done once the activity is finishing or destroyed, because the
                // views may already be gone.
                if (isFinishing() || destroyed) {
                    return;
                }
                bookIntro = (BookContent) result;
                if (bookIntro == null || bookIntro.bookMeta == null) {
                    // parse failed
                    onError(null);
                    return;
                }

                if (!StringUtils.isBlank(bookId) && !siteBookId.equals(bookIntro.bookMeta.getSiteBookId())) {
                    LogUtil.error(TAG, "Net response site book id no current, maybe sid not existed, request="
                            + siteBookId + ", response=" + bookIntro.bookMeta.getSiteBookId());
                }
                siteBookId = bookIntro.bookMeta.getSiteBookId();
                // readIndex defaults to 1. If there was no record, one is loaded and the default
                // is kept. A type-one record keeps its own mode, with negatives raised to 0: mode
                // -1 becomes 0, mode 2 stays 2. A record that is neither missing nor type one gets
                // 1.
                readIndex = 1;
                if (shelfBook == null) {
                    shelfBook = BookshelfController.getInstance().loadRecord(bookId);
                } else if (shelfBook.isRecordTypeOne()) {
                    readIndex = shelfBook.getReadMode() >= 0 ? shelfBook.getReadMode() : 0;
                }

                shelfBook.setReadMode(readIndex);

                // Header and pager are filled first. Suggestions and reviews are requested only
                // from here, so they never load for a book whose intro failed.
                showBookInfo();
                loadSuggest(bookId);
                loadReviews(bookId);

                introTask = null;
                loadingDialog3.hide();
                errorView.hide();
            }

            @Override
            public void onError(String error) {
                // The cache entry is removed before the finishing check, so even an error that
                // arrives late leaves no bad response cached for the next attempt.
                CachedFetcher.getInstance().removeCached(bookIntroUrl);
                if (isFinishing() || destroyed) {
                    return;
                }

                introTask = null;
                loadingDialog3.hide();
                // A blank errorMessage means parseResponse gave no reason, or the failure came
                // from the fetch itself.
                if (StringUtils.isBlank(errorMessage)) {
                    errorView.setText(getString(R.string.network_error_and_refresh));
                } else {
                    errorView.setText(errorMessage);
                }
                errorView.show();
            }

            @Override
            public Object parseResponse(String rawJson) {
                BookGetter factory = BookGetter.getInstance();
                if (StringUtils.isBlank(rawJson)) {
                    errorMessage = getString(R.string.network_error_and_refresh);
                    return null;
                }
                try {
                    JSONObject jsonObj = new JSONObject(rawJson);
                    // A missing errno counts as -1 and is treated as an error. Values 1 to 10 map
                    // to err_no_filter and every other non-zero value maps to server_error: errno
                    // 5 gives err_no_filter, while 11 or -1 gives server_error.
                    int errno = jsonObj.optInt("errno", -1);
                    if (errno != 0) {
                        if (errno >= 1 && errno <= 10) {
                            errorMessage = getString(R.string.err_no_filter);
                        } else {
                            errorMessage = getString(R.string.server_error);
                        }
                        return null;
                    }
                    BookContent content = new BookContent();
                    try {
                        content.bookMeta = new BookMeta();
                        content.bookMeta.loadJson(jsonObj);
                        // A metadata read mode of 1 forces the shelf record into mode 1, except
                        // for type-one records, which keep their own mode. This happens while
                        // parsing, before onSuccess computes readIndex.
                        if (1 == content.bookMeta.getReadMode() && shelfBook != null &&!shelfBook.isRecordTypeOne()) {
                            shelfBook.setReadMode(1);
                        }
                        // An absent "sources" array leaves marks null. The novel adapter then has
                        // zero rows, and the ebook adapter also returns zero.
                        JSONArray markArray = jsonObj.optJSONArray("sources");
                        if (markArray != null) {
                            int length = markArray.length();
                            content.marks = new ArrayList<ChangeSourceDialog.SourceSite>();
                            for (int i = 0; i < length; ++i) {
                                ChangeSourceDialog.SourceSite site = new ChangeSourceDialog.SourceSite();
                                site.fromJson(markArray.getJSONObject(i));
                                content.marks.add(site);
                            }
                        }

                        // The "ebooks" object provides "total" and a "data" array. Entries whose
                        // parseJson returns false are skipped, so chapters can be shorter than
                        // "data".
                        JSONObject ebooks = jsonObj.optJSONObject("ebooks");
                        if (ebooks != null) {
                            content.index = ebooks.optInt("total", 0);
                            JSONArray bookArray = ebooks.optJSONArray("data");
                            if (bookArray != null) {
                                content.chapters = new ArrayList<BookSummary>();
                                for (int i = 0; i < bookArray.length(); ++i) {
                                    JSONObject bookObj = bookArray.getJSONObject(i);
                                    BookSummary ebook = new BookSummary();
                                    if (ebook.parseJson(bookObj)) {
                                        content.chapters.add(ebook);
                                    }
                                }
                            }
                        }
                        return content;
                    } catch (Exception e) {
                        errorMessage = getString(R.string.server_error);
                        LogUtil.logException(TAG, e);
                        return null;
                    }
                } catch (Exception e) {
                    errorMessage = getString(R.string.server_error);
                    LogUtil.logException(TAG, e);
                    return null;
                }
            }
        };

        // 3600 is the cache lifetime argument, the same as for reviews and longer than the 300
        // used for suggestions.
        CachedFetcher.getInstance().fetchAsync(bookIntroUrl, Callback, 3600);
    }

    private AsyncTask reviewTask = null;
    private boolean reviewsRequested = false;
    private LinearLayout reviewsLayout = null;
    private View moreReviewsView = null;
    private View reviewsPanel = null;
    private ArrayList<Comment> reviews = null;
    
    /**
     * reviewsRequested is never reset, so only the first call per activity instance fetches
     * anything, even if loadBook runs again after a refresh.
     */
    private void loadReviews(String bookId){
        if (!reviewsRequested) {
            reviewsRequested = true;
            String requestUrl = AppConfig.getInstance().formatUrl("BOOKREVIEW_TOP_URL", new Object[]{bookId});
            CachedFetcher.Callback listener = new CachedFetcher.Callback() {
                @Override
                public void onSuccess(Object result) {
                    // Only a non-empty list replaces reviews and redraws the panel. A null or
                    // empty parse result leaves the panel as it was.
                    ArrayList<Comment> result1 = (ArrayList<Comment>) result;
                    if (result1 != null && result1.size() > 0) {
                        reviews = result1;
                        showReviews();
                    }
                    reviewTask = null;
                }

                @Override
                public void onError(String error) {
                    // A failed request clears the list and calls showReviews, which then shows its
                    // single placeholder row.
                    reviews = null;
                    showReviews();
                    reviewTask = null;
                }

                // Returns null for a blank body, a non-zero or missing errno, or a missing or
                // empty "data" array. Entries rejected by parseBrief are dropped.
                @Override
                public Object parseResponse(String rawJson) {
                    if (StringUtils.isBlank(rawJson)) {
                        return null;
                    }

                    ArrayList<Comment> comments = new ArrayList<Comment>();
                    try {
                        JSONObject jsonObject = new JSONObject(rawJson);
                        if (jsonObject.optInt("errno", -1) != 0) {
                            return null;
                        }
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray == null || jsonArray.length() == 0){
                            return null;
                        }
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject commentJson = jsonArray.getJSONObject(i);
                            Comment comment = new Comment();
                            if (comment.parseBrief(commentJson)) {
                                comments.add(comment);
                            }
                        }
                        return comments;
                    } catch (Exception e) {
                        // After an exception the entries parsed so far are still returned. If the
                        // third entry throws, the first two make it through.
                        LogUtil.logException(TAG, e);
                    }
                    return comments;
                }
            };

            // The returned handle is kept so that onDestroy can cancel the request. Each callback
            // sets it back to null when it finishes.
            reviewTask = CachedFetcher.getInstance().fetchAsync(
                    requestUrl, listener, 3600);
        }
    }

        private AsyncTask suggestTask = null;
        private RecommendParser suggestData = null;
        private boolean suggestRequested = false;
        private NoScrollingGridView suggestGrid = null;
        private View suggestPanel = null;

    /**
     * Guarded like loadReviews, so only the first call per activity instance fetches anything. The
     * string callback receives the raw body and leaves all parsing to suggestData.
     */
    private void loadSuggest(final String bookId){
        if (!suggestRequested) {
            suggestRequested = true;
            CachedFetcher.StringCallback stringCallback = new CachedFetcher.StringCallback() {
                @Override
                public void onSuccess(String result) {
                    // If parse returns false, the suggestion panel is never shown and stays as the
                    // layout left it.
                    if (suggestData.parse(result)) {
                        showSuggestions();
                    }
                    suggestTask = null;
                }

                @Override
                public void onError(String error) {
                    // A failure is only logged. Nothing on the screen changes.
                    LogUtil.error(TAG, "callSuggest failure:" + error + ",bookId:" + bookId);
                    suggestTask = null;
                }
            };

            String suggestUrl = AppConfig.getInstance().formatUrl("BOOKSUGGESTURL", new Object[]{bookId});
            // 300 is a shorter cache lifetime argument than the 3600 used for the intro and the
            // reviews.
            suggestTask = CachedFetcher.getInstance().fetchAsync(
                    suggestUrl, stringCallback, 300);
        }
    }

    private TabIndicator tabIndicator;
    private ViewPager viewPager;
    /**
     * Created once in showBookInfo. Every ebook row applies this same span object to the author
     * part of its name.
     */
    ForegroundColorSpan greyColorSpan;
    /**
     * Requires bookIntro and its metadata, and returns without doing anything otherwise. The
     * download folder, manager, observer and receiver are set up before the adapters are created,
     * because ebook rows read downloadDir and downloadManager when they bind.
     */
    private void showBookInfo() {
        if (bookIntro == null || bookIntro.bookMeta == null) {
            return;
        }

        // Ends with a slash so a file name can be appended directly. startDownload saves into the
        // same public folder, and cancelDownload and getDownloadProgress find their rows by
        // comparing this prefix plus the file name with the local_filename column, so all of them
        // must name the same folder.
        String path = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath()+"/";
        downloadDir = path;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // The observer and receiver are created once and reused. Registering here covers the first
        // display; onResume re-registers the observer on later resumes.
        if (downloadObserver==null) {
            downloadObserver = new DownloadObserver(new Handler());
        }
        getContentResolver().registerContentObserver(DOWNLOADS_URI, true, downloadObserver);
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadCompleteReceiver();
        }
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        greyColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textview_book_name)).setText(bookIntro.bookMeta.getName());
        ((TextView) findViewById(R.id.textview_book_author)).setText(bookIntro.bookMeta.getAuthor());
        findViewById(R.id.textview_book_author).setOnClickListener(this);
        ((TextView) findViewById(R.id.textview_book_status)).setText(
                bookIntro.bookMeta.getStatus() == 0 ?
                        R.string.book_status_not_finished :
                        R.string.book_status_finished);
        ((TextView) findViewById(R.id.textview_book_info)).setText(
                String.format(
                        GlobalConfig.defaultLocale,
                        getString(R.string.intro_page_book_info),
                        TimeUtils.formatTime(bookIntro.bookMeta.getGlobalUpdatetime(), this),
                        bookIntro.bookMeta.getSiteSite()));
        ExpandableTextView bookIntroView = (ExpandableTextView) findViewById(R.id.textview_book_description);
        // A blank description is replaced by a placeholder string so the expandable view is never
        // empty.
        if (StringUtils.isBlank(bookIntro.bookMeta.getDesc())) {
            bookIntroView.setText(getString(R.string.intro_page_desc_none));
        } else {
            bookIntroView.setText(bookIntro.bookMeta.getDesc());
        }
        // The analytics event fires only when the text expands, not when it collapses.
        bookIntroView.setOnStateChangeListener(new ExpandableTextView.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean expanded) {
                if (expanded) {
                    Analytics.onEvent(BookIntroPage.this, "shuji007");
                }
            }
        });

        ImageLoader2.getInstance().displayImage(bookIntro.bookMeta.getCover(),
                (ImageView) findViewById(R.id.img_view_cover), ImageOptions.defaultOptions);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        // Both adapters must exist before the pages are set up, because the fragments receive them
        // below.
        createEbookAdapter();
        createNovelAdapter();

        final List<Fragment> pages;
        // Fewer than two fragments in the manager is treated as a fresh start, and new fragments
        // are built. Otherwise the fragments restored after a recreation are reused and given the
        // new adapters, since the pager would return those restored instances.
        if (getSupportFragmentManager() == null || getSupportFragmentManager().getFragments() == null ||
                getSupportFragmentManager().getFragments().size() < 2) {
            pages = new ArrayList<Fragment>();
            // The novel page gets the source adapter plus its two labels. It is the only fragment
            // put into pages in this branch.
            NovelResultList novelPage = new NovelResultList();
            novelPage.setData(
                    novelAdapter,
                    getString(R.string.intro_page_more_novel),
                    getString(R.string.intro_page_close_novel));

            pages.add(novelPage);

            EbookResultList ebookResultList = new EbookResultList();
            ebookResultList.setAdapter(ebookAdapter);
            ebookResultList.setMoreListener(this);
        } else {
            // Restored fragments are identified by their class, so their order in the manager does
            // not matter.
            pages = getSupportFragmentManager().getFragments();
            for (int i=0; i<pages.size(); i++) {
                Fragment page = pages.get(i);
                if (page instanceof NovelResultList) {
                    ((NovelResultList) page).setData(
                            novelAdapter,
                            getString(R.string.intro_page_more_novel),
                            getString(R.string.intro_page_close_novel));
                } else if (page instanceof EbookResultList) {
                    ((EbookResultList) page).setAdapter(ebookAdapter);
                    ((EbookResultList) page).setMoreListener(this);
                }
            }
        }
        // A single tab title at index 0, matching the one page the adapter exposes.
        final ArrayList<TabIndicator.TabItem> titles = new ArrayList<TabIndicator.TabItem>();
        titles.add(new TabIndicator.TabItem(
                getString(R.string.intro_page_novel), 0));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Returns 1 whenever pages is non-null, so the pager shows only pages.get(0).
                return pages == null ? 0 : 1;
            }

            @Override
            public Fragment getItem(int i) {
                // An out-of-range index yields null instead of throwing.
                if (i >= 0 && i < getCount()) {
                    return pages.get(i);
                }
                return null;
            }
        });
        // The indicator is tied to the pager and also registered as its page-change listener, so
        // taps on tabs and swipes stay in step.
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(titles);
        viewPager.setOnPageChangeListener(tabIndicator);
        viewPager.setCurrentItem(0);
        addShelfButton = (TextView) findViewById(R.id.btn_add_bookshelf);
        addShelfButton.setOnClickListener(this);
        // Runs last, after addShelfButton has been found, because updateShelfButton uses that
        // field.
        updateShelfButton();
    }

    /**
     * Three states. If the onCreate flag is set, the add button is hidden and the continue-reading
     * layout is shown. If the book was shelved since then, the button reads as the remove label
     * and is disabled. Otherwise it reads as the add label.
     */
    private void updateShelfButton() {
        if (inShelf){
            addShelfButton.setVisibility(View.GONE);
            // continueReadLayout and continueReadButton are the fields annotated with InjectView
            // at the end of the class.
            continueReadLayout.setVisibility(View.VISIBLE);
            continueReadButton.setOnClickListener(this);
        } else if(BookshelfController.getInstance().isOnShelf(bookId)) {
            addShelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
            addShelfButton.setEnabled(false);
        } else {
            addShelfButton.setText(getString(R.string.intro_page_add_bookshelf));
        }
    }

    /**
     * Returns before touching any view when there is nothing to show. The grid and panel are
     * looked up once and cached in fields.
     */
    private void showSuggestions() {
        if (suggestData == null || suggestData.size() == 0) {
            return;
        }
        if (suggestGrid == null) {
            suggestGrid = (NoScrollingGridView) findViewById(R.id.suggest_list_grid_view);
        }
        // The panel is hidden on its first lookup and shown again at the end, once the grid has an
        // adapter.
        if (suggestPanel == null) {
            suggestPanel = findViewById(R.id.pannel_suggest);
            suggestPanel.setVisibility(View.GONE);
        }
        // The adapter reads suggestData every time it is called instead of copying it, so counts
        // and items always come from the current parser.
        suggestGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return suggestData == null ? 0 : suggestData.size();
            }

            @Override
            public Object getItem(int i) {
                return suggestData == null ? null : suggestData.getBook(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Row views are reused. A new view gets a holder stored in its tag, and recycled
                // views fetch that holder back.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.listview_item_suggest, viewGroup, false);
                    SuggestHolder holder = new SuggestHolder();
                    holder.cover = (ImageView) view.findViewById(R.id.img_view_cover);
                    holder.name = (TextView) view.findViewById(R.id.text_view_name);
                    view.setTag(holder);
                }
                SuggestHolder holder = (SuggestHolder) view.getTag();
                RecommendParser.RecommendedBook suggest = (RecommendParser.RecommendedBook) getItem(i);
                // A null item leaves whatever text and cover the recycled view already had.
                if (suggest != null) {
                    holder.name.setText(suggest.getName());
                    ImageLoader2.getInstance().displayImage(suggest.getCover(), holder.cover, ImageOptions.defaultOptions);
                }
                return view;
            }

            class SuggestHolder {
                ImageView cover;
                TextView name;
            }
        });
        suggestGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (suggestData != null || i < suggestData.size()) {
                    // Opens another intro page for the suggested book. The "from" value is tagged
                    // with the current id: for bookId "123" it is "bookintro-suggest-123".
                    BookIntroPage.start(BookIntroPage.this,
                            suggestData.getBook(i).getId(),
                            "bookintro-suggest-" + bookId);
                    onEvent("xiangqing006");
                }
            }
        });
        suggestPanel.setVisibility(View.VISIBLE);
    }
    /**
     * Each call looks the three views up again and stops if the activity is finishing or
     * destroyed, or if the layout is missing. It then removes the old rows before adding new ones,
     * so repeated calls never stack rows.
     */
    private void showReviews() {
        if (reviews == null || reviews.size() == 0) {
            reviewsPanel = findViewById(R.id.pannel_reviews);
            reviewsLayout = (LinearLayout) findViewById(R.id.layout_reviews);
            moreReviewsView = findViewById(R.id.text_view_more_reviews);
            if (isFinishing() || destroyed || reviewsLayout == null) { //activity is dead
                return;
            }
            LayoutInflater inflater = getLayoutInflater();
            reviewsLayout.removeAllViews();
            // With no reviews, one placeholder row is built. Its title, favor count and reply
            // count are hidden, and tapping it opens the page for posting a new review of this
            // book.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.listview_item_intropage_review, reviewsLayout, false);
            TextView summaryTextView = (TextView) layout.findViewById(R.id.text_view_title);
            summaryTextView.setVisibility(View.GONE);
            TextView contentTextView = (TextView) layout.findViewById(R.id.text_view_content);
            contentTextView.setText("本书暂无评论,快来抢占第一条评论吧");
            TextView favorTextView = (TextView) layout.findViewById(R.id.text_view_favor);
            favorTextView.setVisibility(View.GONE);
            TextView replyTextView = (TextView) layout.findViewById(R.id.text_view_reply);
            replyTextView.setVisibility(View.GONE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.start(
                            BookIntroPage.this,
                            AppConfig.getInstance().formatUrl("BOOKREVIEW_NEWPOST_URL", new Object[]{bookId}));
                }
            });
            reviewsLayout.addView(layout);
            // Both branches point the "more" link at the sorted review page for this book and then
            // make the panel visible.
            moreReviewsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEvent("xiangqing005");
                    WebViewActivity.start(
                            BookIntroPage.this,
                            AppConfig.getInstance().formatUrl("BOOKREVIEW_SORTTOP_URL", new Object[]{bookId}));
                }
            });
            reviewsPanel.setVisibility(View.VISIBLE);

        }else{
            reviewsPanel = findViewById(R.id.pannel_reviews);
            reviewsLayout = (LinearLayout) findViewById(R.id.layout_reviews);
            moreReviewsView = findViewById(R.id.text_view_more_reviews);
            if (isFinishing() || destroyed || reviewsLayout == null) { //activity is dead
                return;
            }
            LayoutInflater inflater = getLayoutInflater();
            reviewsLayout.removeAllViews();
            // One row per comment, in the order parseResponse kept them. Tapping a row opens that
            // review's own page by its integer id.
            for (final Comment review : reviews) {
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.listview_item_intropage_review, reviewsLayout, false);
                TextView summaryTextView = (TextView) layout.findViewById(R.id.text_view_title);
                summaryTextView.setText(review.getSummary());
                TextView contentTextView = (TextView) layout.findViewById(R.id.text_view_content);
                // Blank review content is shown as "..." so the row keeps its height.
                if (StringUtils.isBlank(review.getContent())) {
                    contentTextView.setText("...");
                } else {
                    contentTextView.setText(review.getContent());
                }
                TextView favorTextView = (TextView) layout.findViewById(R.id.text_view_favor);
                favorTextView.setText(String.valueOf(review.getLikes()));
                TextView replyTextView = (TextView) layout.findViewById(R.id.text_view_reply);
                replyTextView.setText(String.valueOf(review.getReplyNum()));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onEvent("xiangqing003");
                        WebViewActivity.start(
                                BookIntroPage.this,
                                AppConfig.getInstance().formatUrl("BOOKREVIEW_PERSONAL_URL", new Object[]{Integer.valueOf(review.getId())}));
                    }
                });
                reviewsLayout.addView(layout);
            }
            moreReviewsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEvent("xiangqing005");
                    WebViewActivity.start(
                            BookIntroPage.this,
                            AppConfig.getInstance().formatUrl("BOOKREVIEW_SORTTOP_URL", new Object[]{bookId}));
                }
            });
            reviewsPanel.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A pager page that can get its adapter and its "more" listener either before or after its
     * view exists. The setters store the value and apply it when the view is already there, and
     * onCreateView applies whatever was stored. It is a public static class with a no-arg
     * constructor because Android recreates fragments by reflection.
     */
    public static class EbookResultList extends Fragment {
        private ListAdapter adapter = null;
        private FixedListView resultList;
        private View moreButton;
        private View.OnClickListener moreListener;
        public void setAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            if(resultList != null) {
                resultList.setAdapter(this.adapter);
            }
        }
        public EbookResultList() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_bookintro_ebook, container, false);
            resultList = (FixedListView) view.findViewById(R.id.ebook_results);
            resultList.setAdapter(adapter);
            moreButton = view.findViewById(R.id.more_ebook);
            moreButton.setOnClickListener(moreListener);
            return view;
        }

        public void setMoreListener(View.OnClickListener moreListener) {
            this.moreListener = moreListener;
            if (moreButton != null) {
                moreButton.setOnClickListener(this.moreListener);
            }
        }
    }

    /**
     * The source list page. It stores an adapter and two labels the same way EbookResultList does,
     * and swaps its label and icon whenever the expandable list reports a state change.
     */
    public static class NovelResultList extends Fragment {
        private ListAdapter adapter = null;
        private ExpandableListView listView;
        private TextView expandCollapseView;
        private String expandLabel;
        private String collapseLabel;
        /**
         * Resets the label to the expand state whenever new data arrives, if the view already
         * exists.
         */
        public void setData(ListAdapter adapter, String expandLabel, String collapseLabel) {
            this.adapter = adapter;
            this.expandLabel = expandLabel;
            this.collapseLabel = collapseLabel;
            if(listView != null) {
                listView.setAdapter(adapter);
            }
            if (expandCollapseView != null) {
                updateExpandLabel(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated root is itself the ExpandableListView. The label view is found inside
            // it, so both exist before the listener and the adapter are set.
            listView = (ExpandableListView) inflater.inflate(R.layout.fragment_bookintro_novel, container, false);
            expandCollapseView = (TextView) listView.findViewById(R.id.expand_collapse_view);
            updateExpandLabel(true);
            listView.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
                @Override
                public void onStateChanged(boolean isExpand) {
                    updateExpandLabel(isExpand);
                }
            });
            listView.setAdapter(adapter);
            return listView;
        }

        /**
         * True shows expandLabel with ic_expand. False shows collapseLabel with ic_collapse. Both
         * must already be set through setData, or the text is null.
         */
        private void updateExpandLabel(boolean isExpand) {
            if (isExpand) {
                expandCollapseView.setText(expandLabel);
                expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_expand), null);
            } else {
                expandCollapseView.setText(collapseLabel);
                expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_collapse), null);
            }
        }
    }

    private BaseAdapter novelAdapter;
    /**
     * The row count follows bookIntro.marks. getView reads marks directly by position instead of
     * going through getItem.
     */
    private void createNovelAdapter() {
        novelAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bookIntro == null || bookIntro.marks == null ? 0 : bookIntro.marks.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }
            class NovelViewHolder {
                TextView actionButton;
                TextView infoView;
                TextView nameView;
            }
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                final ChangeSourceDialog.SourceSite site = bookIntro.marks.get(i);
                if (site == null) {
                    return null;
                }
                NovelViewHolder holder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.listview_item_novel_bookintro, viewGroup, false);
                    holder = new NovelViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.textview_name);
                    holder.infoView = (TextView) view.findViewById(R.id.textview_info);
                    holder.actionButton = (TextView) view.findViewById(R.id.layout_btn);
                    view.setTag(holder);
                } else {
                    holder = (NovelViewHolder) view.getTag();
                }

                holder.nameView.setText(site.getSiteName());
                // The blue drop icon marks sites whose host ReadMarkManager lists. The else branch
                // clears the icon so a recycled row does not keep it.
                if (ReadMarkManager.getInstance().isHostInList(site.getSite())) {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_shuidi_blue), null);
                } else {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                holder.infoView.setText(String.format(
                        GlobalConfig.defaultLocale,
                        getString(R.string.intro_page_novel_info),
                        site.formatUpdateTime(BookIntroPage.this),
                        site.getLastChapterTitle()));
                // Opens the web reader on this site's sid, passing true. For a shelved book the
                // user must confirm first, because reading from another site switches the book's
                // source.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inShelf) {
                            DialogUtils.showConfirm(BookIntroPage.this,
                                    R.string.intro_page_notice_change_source,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            WapContentActivity.start(BookIntroPage.this, bookId, site.getSid(), true);
                                            onEvent("xiangqing004");
                                        }
                                    });
                        } else {
                            WapContentActivity.start(BookIntroPage.this, bookId, site.getSid(), true);
                            onEvent("xiangqing004");
                        }
                    }
                });
                // Only the first row of a book not on the shelf gets the suggested label and the
                // orange border. Both text and background are set in each branch so recycled rows
                // never keep the other style.
                if (i == 0 && !inShelf) {
                    holder.actionButton.setText(R.string.intro_page_begin_read_suggest);
                    holder.actionButton.setBackgroundResource(R.drawable.clickable_border_orange_btn);
                } else {
                    holder.actionButton.setText(R.string.intro_page_begin_read);
                    holder.actionButton.setBackgroundResource(R.drawable.clickable);
                }

                return view;
            }
        };
    }

    private BaseAdapter ebookAdapter;
    /**
     * The row count depends on both lists. With fewer than three sources and at least as many
     * ebooks as sources, it is the source count minus one: 2 sources and 5 ebooks give 1 row.
     * Otherwise it is the ebook count: 4 sources and 5 ebooks give 5 rows.
     */
    private void createEbookAdapter() {
        ebookAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                if (bookIntro == null || bookIntro.chapters == null
                        || bookIntro.marks == null) { return 0; }
                int count = bookIntro.marks.size();
                int count2 = bookIntro.chapters.size();
                if (count < 3 && count2 >= count) {
                    return count - 1;
                } else {
                    return count2;
                }
            }


            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                // Rows are built from bookIntro.chapters by position, so the count above must
                // never exceed the chapters size.
                final BookSummary book = bookIntro.chapters.get(i);
                if (book == null) { return null; }
                EbookViewHolder holder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.listview_item_ebook_bookintro, viewGroup, false);
                    holder = new EbookViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.textview_name);
                    holder.infoView = (TextView) view.findViewById(R.id.textview_info);
                    holder.actionButton = (TextView) view.findViewById(R.id.textview_btn);
                    holder.progressButton = (ProgressButton)view.findViewById(R.id.pb_btn);
                    view.setTag(holder);
                } else {
                    holder = (EbookViewHolder) view.getTag();
                }
                // The author part, " - " plus the author, is greyed from the end of the name
                // onward. Name "Abc" and author "X" give "Abc - X", with the span covering
                // positions 3 to 7.
                SpannableStringBuilder nameBuilder = new SpannableStringBuilder(book.name);
                int index = nameBuilder.length();

                nameBuilder.append(" - ");
                nameBuilder.append(book.author);

                nameBuilder.setSpan(greyColorSpan, index, nameBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(nameBuilder);
                // A size of 0 is shown as the unknown label. Any other size is formatted by
                // TaskUtils.formatSize.
                holder.infoView.setText(String.format(
                        GlobalConfig.defaultLocale,
                        getString(R.string.intro_page_ebook_info),
                        TimeUtils.formatTime(book.uptime, BookIntroPage.this),
                        book.size == 0 ? getString(R.string.intro_page_unknown) : TaskUtils.formatSize((long) book.size),
                        book.site));
                File file = new File(downloadDir + book.getFileName());
                // A book already imported from this file name always shows the read button.
                // Otherwise the state follows getDownloadProgress: 1 to 99 shows progress, a
                // negative value shows redownload, 0 or 100 with the file present shows import,
                // and 0 with no file shows download. For example, 45 gives a 45 percent bar, and
                // -1 gives a redownload button.
                if(BookStore.getInstance().hasBookFromSource(book.getFileName())) {
                    showReadButton(holder, book);
                } else {
                    boolean fileExisted = file.exists();
                    int percent = getDownloadProgress(book);
                    if (percent != 0 && percent < 100) {
                        if (percent > 0) {
                            showProgress(holder, book, percent);
                        } else {
                            // The negative percent is passed on as urlType. Because it matches
                            // neither 1 nor 2, startDownload falls back to downloadUrl1.
                            showRedownloadButton(holder, book, percent);
                        }
                    } else if (fileExisted) {
                        showImportButton(holder, book);
                    } else if (percent == 0) {
                        showDownloadButton(holder, book);
                    }
                }
                return view;
            }
        };
    }

    // urlType 1 and 2 pick an alternative download url when present
    private void startDownload(EbookViewHolder holder, BookSummary book, int urlType) {
        // Only the last directory level is created, with mkdir. A failure is just logged, and the
        // isDirectory check below decides whether to go on.
        File dir = new File(downloadDir);
        if (!dir.exists() && !dir.mkdir()) {
            LogUtil.info(TAG, "create download directory failed, path:" + dir.getPath());
        }
        if (!dir.isDirectory()) {
            showToast(R.string.err_download_unkown);
        } else if (new File(downloadDir + book.getFileName()).exists()) {
            showToast(R.string.discover_ebook_exist);
        } else if (DownloadPluginHelper.isEnabled(this)) {
            DownloadManager.Request request = null;
            // urlType 1 uses downloadUrl2 and urlType 2 uses downloadUrl3, each only when
            // non-blank. Every other case falls back to downloadUrl1, so urlType 2 with a blank
            // downloadUrl3 still downloads from downloadUrl1.
            if (urlType == 1 && !StringUtils.isBlank(book.downloadUrl2)) {
                request = new DownloadManager.Request(Uri.parse(book.downloadUrl2));
            } else if (urlType == 2 && !StringUtils.isBlank(book.downloadUrl3)) {
                request = new DownloadManager.Request(Uri.parse(book.downloadUrl3));
            }
            if (request == null) {
                request = new DownloadManager.Request(Uri.parse(book.downloadUrl1));
            }
            try {
                request.setAllowedNetworkTypes(3);
                request.setAllowedOverRoaming(false);
                // The destination folder and name match downloadDir plus the file name, which is
                // the path that getDownloadProgress and cancelDownload compare with
                // local_filename. The intro URL is sent as the referer header.
                request.setDestinationInExternalPublicDir("/hsreader-download", book.getFileName());
                request.setNotificationVisibility(2);
                request.setVisibleInDownloadsUi(false);
                request.setTitle(book.getFileName());
                request.addRequestHeader("referer", book.introUrl);
                // If enqueue throws, the error is only logged, and the lines below still switch
                // the row to its progress state.
                downloadManager.enqueue(request);
            } catch (Exception e) {
                LogUtil.logException("download manager", e);
            }
            // rank becomes the start time in seconds and flagged is cleared. getDownloadProgress
            // then reports 1 for any matching DownloadManager row last modified before this
            // moment, so an older finished or failed row for the same file cannot override the new
            // start.
            book.rank = TimeUtils.currentSeconds();
            book.flagged = false;
            showProgress(holder, book, 0);
        } else {
            showToast(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadPluginHelper.openSettings(this);
        }
    }

    /**
     * Scans all DownloadManager rows and takes the id of the first one whose local_filename equals
     * this book's path. An id of 0 means no row matched, and nothing is removed.
     */
    private void cancelDownload(BookSummary book) {
        String path = downloadDir + book.getFileName();
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        long downloadId = 0L;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (path.equals(CursorUtils.getString(cursor, "local_filename"))) {
                    downloadId = cursor.getLong(cursor.getColumnIndex("_id"));
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (downloadId != 0L) {
            downloadManager.remove(downloadId);
        }
        // rank 0 makes getDownloadProgress return 0 when no row matches, and flagged true makes it
        // skip percentage updates. Together they make the row read as not started.
        book.rank = 0;
        book.flagged = true;
        CloseUtils.closeQuietly(cursor);
    }

    // Returns the download percent, 100 when finished, 0 when not started,
    // -1 when failed and -100 when no download record is known.
    private int getDownloadProgress(BookSummary book) {
        // Looks at every row for this path and keeps the result from the one modified most
        // recently. Because the comparison is >=, a later row with the same time wins.
        String path = downloadDir + book.getFileName();
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        if (cursor != null && cursor.moveToFirst()) {
            int latestTime = 0;
            // -100 stays as a marker until some row matches this path.
            int progress = -100;
            do {
                if (path.equals(CursorUtils.getString(cursor, "local_filename"))) {
                    // DownloadManager reports milliseconds. They are cut to whole seconds here so
                    // they can be compared with rank, which startDownload sets from
                    // TimeUtils.currentSeconds().
                    int modifiedTime = (int) (cursor.getLong(cursor.getColumnIndex("last_modified_timestamp")) / 1000L);
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (modifiedTime >= latestTime) {
                        // A row last modified before the current start is stale. With rank 1000
                        // and a modified time of 990, the result is 1, the smallest in-progress
                        // value.
                        if (book.rank > 0 && book.rank > modifiedTime) {
                            latestTime = modifiedTime;
                            progress = 1;
                        } else if (status == 16) {
                            latestTime = modifiedTime;
                            progress = -1;
                        } else if (status == 8) {
                            if (new File(path).exists()) {
                                latestTime = modifiedTime;
                                progress = 100;
                            } else {
                                latestTime = modifiedTime;
                                progress = 0;
                            }
                        } else {
                            // For any other status, a cancelled book keeps the progress from
                            // earlier rows. Otherwise the percent is bytes_so_far times 100
                            // divided by the total.
                            if (!book.flagged) {
                                long total = cursor.getLong(cursor.getColumnIndex("total_size"));
                                // A negative total_size falls back to the book's own size when
                                // that is positive. A total of 0 gives 1 and avoids dividing by
                                // zero.
                                if (total < 0L && book.size > 0) {
                                    total = book.size;
                                }
                                if (total == 0L) {
                                    progress = 1;
                                } else {
                                    progress = (int) (cursor.getLong(cursor.getColumnIndex("bytes_so_far")) * 100L / total);
                                    // Raised to at least 1, so a running download never reads as
                                    // 0, which means not started. 50 bytes of 10000 gives 0, which
                                    // becomes 1; 2500 of 10000 gives 25.
                                    if (progress <= 1) {
                                        progress = 1;
                                    }
                                }
                            }
                            latestTime = modifiedTime;
                        }
                    }
                }
            } while (cursor.moveToNext());
            CloseUtils.closeQuietly(cursor);
            // When no row matched, a rank of 0 means never started or cancelled and returns 0. Any
            // other rank returns 1, for a download that was started but does not appear in the
            // query yet.
            if (progress != -100) {
                return progress;
            }
            // rank is 0 when no download was started, or after cancelDownload.
            if (book.rank == 0) {
                return 0;
            }
            return 1;
        }
        // An empty or null cursor returns -100, which getView shows as a redownload row.
        CloseUtils.closeQuietly(cursor);
        return -100;
    }

    /**
     * Imports the downloaded file from downloadDir. On success the first book found under this
     * file name opens in the local reader, and the row switches to the read button. An error hides
     * the loading dialog and shows the importer's message.
     */
    private void importBook(final EbookViewHolder holder, final BookSummary book) {
        File file = new File(downloadDir + book.getFileName());
        showLoadingWithMessage("\u5bfc\u5165\u4e2d\uff0c\u8bf7\u7a0d\u540e");
        new BookImporter().importFile(file, new BookImporter.ImportListener() {
            @Override
            public void onSuccess() {
                hideLoading();
                List<LocalBook> books = BookStore.getInstance().findBooksBySource(book.getFileName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.launch(BookIntroPage.this, books.get(0).getBid());
                    showReadButton(holder, book);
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
                if (!isFinishing() && !destroyed) {
                    hideLoading();
                    String[] names = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        names[i] = files[i].getName();
                    }
                    MultiSelectDialog dialog = new MultiSelectDialog(BookIntroPage.this);
                    dialog.setTitle(BookSummary.stripExtension(book.getFileName()));
                    dialog.setConfirmText(R.string.discover_ebook_import);
                    dialog.setItems(names);
                    dialog.setSelectionListener(new MultiSelectDialog.SelectionListener() {
                        @Override
                        public void onSelectionConfirmed(List<Integer> selected) {
                            // An empty selection does nothing. The confirmed indices point into
                            // the files array, and the chosen files are imported as one group
                            // under the download's file name.
                            if (selected != null && selected.size() != 0) {
                                ArrayList<File> selectedFiles = new ArrayList<File>();
                                for (Integer index : selected) {
                                    selectedFiles.add(files[index.intValue()]);
                                }
                                new BookImporter().importFilesAsGroup(selectedFiles, book.getFileName());
                                List<LocalBook> books = BookStore.getInstance().findBooksBySource(book.getFileName());
                                if (books != null && books.size() > 0) {
                                    LocalBookReaderActivity.launch(BookIntroPage.this, books.get(0).getBid());
                                    showReadButton(holder, book);
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Each of the show methods sets both buttons' visibility and the action button's text, color,
     * background and listener, because holder views are reused between rows and must not keep
     * another state's look. This one looks the imported book up again at tap time rather than when
     * the row is bound.
     */
    void showReadButton(EbookViewHolder holder, final BookSummary book) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText("\u9605\u8bfb");
        holder.actionButton.setTextColor(getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<LocalBook> books = BookStore.getInstance().findBooksBySource(book.getFileName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.launch(BookIntroPage.this, books.get(0).getBid());
                    onEvent("discover021");
                }
            }
        });
    }

    void showImportButton(final EbookViewHolder holder, final BookSummary book) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText("\u5bfc\u5165\u4e66\u67b6");
        holder.actionButton.setTextColor(getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importBook(holder, book);
                onEvent("discover020");
            }
        });
    }

    /**
     * Always starts with urlType 0, which means downloadUrl1.
     */
    void showDownloadButton(final EbookViewHolder holder, final BookSummary book) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(getString(R.string.intro_page_download_txt_file));
        holder.actionButton.setTextColor(getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(holder, book, 0);
            }
        });
    }

    /**
     * Hides the action button and shows the bar at the given percent. Tapping the bar asks for a
     * cancel confirmation.
     */
    void showProgress(final EbookViewHolder holder, final BookSummary book, int percent) {
        holder.actionButton.setVisibility(View.GONE);
        holder.progressButton.setVisibility(View.VISIBLE);
        holder.progressButton.setProgress(percent);
        holder.progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showErrorView(R.string.discover_ebook_download_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // The cancel goes through only if the row is still in its progress state.
                        // If a rebind has meanwhile switched the holder to a button, confirming
                        // does nothing.
                        if (holder.actionButton.getVisibility() == View.GONE) {
                            cancelDownload(book);
                            showDownloadButton(holder, book);
                            onEvent("discover019");
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the urlType it was given, so a repeated tap passes the same value to startDownload.
     */
    void showRedownloadButton(final EbookViewHolder holder, final BookSummary book, final int urlType) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText("\u91cd\u65b0\u4e0b\u8f7d");
        holder.actionButton.setTextColor(getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(holder, book, urlType);
                onEvent("discover022");
            }
        });
    }

    /**
     * Cached in each ebook row's tag by the ebook adapter's getView.
     */
    class EbookViewHolder {
        TextView nameView;
        TextView infoView;
        TextView actionButton;
        ProgressButton progressButton;
    }

    /**
     * Any download-complete broadcast refreshes every ebook row, and getView recomputes each state
     * from a new DownloadManager query.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ebookAdapter != null) {
                ebookAdapter.notifyDataSetChanged();
            }
        }
    }

    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes reported under DOWNLOADS_URI, including progress updates, redraw the ebook
            // rows so their bars move while a download runs.
            if (ebookAdapter != null) {
                ebookAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * These are assigned in showBookInfo, or in the case of the observer and receiver created
     * there. The ebook rows and the download methods use them, so those must not run before the
     * first successful intro.
     */
    DownloadManager downloadManager;
    DownloadCompleteReceiver downloadReceiver;
    DownloadObserver downloadObserver;
    String downloadDir;

    /**
     * Both are read only by updateShelfButton, which shows the layout and wires the button when
     * inShelf is true.
     */
    @BaseActivity.InjectView(viewId = R.id.layout_continue_read)
    private View continueReadLayout = null;

    @BaseActivity.InjectView(viewId = R.id.btn_read_continue)
    private View continueReadButton = null;
}
