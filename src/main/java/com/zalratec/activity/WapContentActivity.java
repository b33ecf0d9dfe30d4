/*
 * An Android reading screen for one book that shows each chapter in one of two layouts and
 * switches between them. The reader record's isAutoTrans flag picks the layout. start() packs the
 * book id, source id and change flag into an intent. onCreate or onNewIntent reads them, points
 * the shared BuildInfo.sdkHelper session at the book, and builds a ChapterController. That
 * controller calls back into onChapterInfoReady, onContentLoaded, onBookInfoLoaded and
 * onLastChapter. onContentLoaded either shows the error view, hands unconverted content to a
 * background task that rewrites it through ReadMarkManager, or shows the chapter directly. The
 * action field records why a chapter is opening, so showContent and jumpToPage can choose the
 * start page and the turn animation. readView always points at whichever of the two cached menus
 * matches the flag.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.zalratec.BuildInfo;
import com.zalratec.ReaderApplication;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.activity.readview.EndPage;
import com.zalratec.activity.readview.ReadMenu;
import com.zalratec.activity.readview.ReadMenuView;
import com.zalratec.activity.readview.WapReadMenu;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ChapterController;
import com.zalratec.control.ContentManager;
import com.zalratec.control.DisposableFlags;
import com.zalratec.control.DownloadController;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.control.ThemeManager;
import com.zalratec.control.UserInfoManager;
import com.zalratec.control.WorkerThread;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.OptionMenuDialog;
import com.zalratec.view.ReadView;
import com.zalratec.widget.CustomToast;
import com.zalratec.widget.ErrorView;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;
import com.suku.book.R;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.BookMeta;
import unnamed.BookModels;
import unnamed.CacheJob;
import unnamed.ErrorMessages;
import unnamed.Job;
import unnamed.LogUtil;
import unnamed.MessageDialog;
import unnamed.PageLayouter;
import unnamed.ReadMarkManager;
import unnamed.ReadRecord;
import unnamed.ReadSettings;
import unnamed.ReaderSession;
import unnamed.ScreenUtils;
import unnamed.StringUtils;
import unnamed.TranslateResult;

public class WapContentActivity extends BaseReadViewActivity implements
        OnClickListener, OnSeekBarChangeListener, ChapterListPopupWindow2.NewestListener,
        ContentManager.ContentView, IRadioGroup.CheckedChangeListener {
    /**
     * Log tag passed to LogUtil by onClick, onPrePage and onNextPage.
     */
    private static final String TAG3 = "WapContentActivity";
    /**
     * Built lazily by ensureChapterList and registered with the current loader as its chapter
     * listener. loadContent and toggleNightMode set it back to null, so the next open builds a new
     * popup against the current loader and theme.
     */
    private ChapterListPopupWindow2 chapterListDialog;
    /**
     * The change-source dialog, built once in onNewestSelected and reused. initStatusBar nulls it
     * whenever the content layout is set, so it is rebuilt after that.
     */
    private ChangeSourceDialog pageView;
    /**
     * The active menu. setupReadView points it at either wapReader or transReader, depending on
     * shouldShowSystemUi at that moment.
     */
    private ReadMenu readView;
    private String bookId;
    private ChapterController contentLoader;
    /**
     * Always the same object as BuildInfo.sdkHelper. It is reassigned in onCreate, onNewIntent and
     * onRestoreInstanceState.
     */
    private ReaderSession bookSession;
    private OptionMenuDialog moreMenu;
    private ImageView guideImage;
    private View guideBackground;
    private DownloadReceiver downloadReceiver = null;
    private Handler handler = null;
    private String sourceId;
    private boolean changeSource;
    /**
     * Menu used while the isAutoTrans flag is on; it is cached so switching back to this layout
     * reuses it.
     */
    private WapReadMenu transReader;
    /**
     * Menu used while the isAutoTrans flag is off; it is cached the same way.
     */
    private ReadMenuView wapReader;
    /**
     * Set by showGuide once a chapter has been displayed. onGuideDismissed re-shows the guide only
     * after that point.
     */
    private boolean contentShown = false;
    private EndPage endPage;
    /**
     * The order of these ids matters: the index reported by the more-menu listener selects the
     * action. 0 opens the intro page, 1 opens the chapter URL externally, 2 opens feedback and 3
     * opens reviews. Index 2 also reads its page title from this array.
     */
    private int[] moreMenuTitles = new int[]{R.string.wap_content_more_menu_intro
            , R.string.wap_content_more_menu_jump, R.string.wap_content_more_menu_feedback,
            R.string.wap_content_more_menu_review};
    /**
     * One-shot switch for the conversion hint. It is cleared after the hint dialog is shown and
     * after any background conversion finishes, so the hint appears at most once per activity
     * instance.
     */
    private boolean transHintEnabled = true;
    private CustomToast loadingTip = null;
    /**
     * The in-flight conversion task; loadTransContent cancels an unfinished one before starting
     * another.
     */
    private AsyncTask transTask = null;

    /**
     * Extras go in under the keys "id", "sid" and "change", which onCreate, onNewIntent and the
     * saved-state methods also use. Activity contexts go through TaskUtils.launchActivity; any
     * other context calls startActivity directly.
     */
    public static void start(Context context, String bookId, String sid,
            boolean change) {
        Intent intent = new Intent(context, WapContentActivity.class);
        intent.putExtra("id", bookId);
        intent.putExtra("sid", sid);
        intent.putExtra("change", change);
        if (context instanceof Activity) {
            TaskUtils.launchActivity((Activity) context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns the reader record's isAutoTrans flag, or false when the session or record is
     * missing. This one flag decides the layout, the read mode, the error-view offsets and several
     * menu behaviours throughout the class.
     */
    @Override
    public boolean shouldShowSystemUi() {
        if (BuildInfo.sdkHelper != null && BuildInfo.sdkHelper.getReaderRecord() != null) {
            return BuildInfo.sdkHelper.getReaderRecord().isAutoTrans();
        }
        return false;
    }

    /**
     * With the flag on, the user's page animation from ReadSettings is used; with it off, the mode
     * is always WebView.
     */
    @Override
    protected ReadSettings.AnimationType getReadMode() {
        return shouldShowSystemUi() ? ReadSettings.getInstance().getAnimationType() : ReadSettings.AnimationType.WebView;
    }

    @Override
    protected void onPageProgress(int chapter, int page) {
        if (contentLoader != null && chapter == contentLoader.getChapterIndex()) {
            contentLoader.setReadingMode(page);
        }
    }

    @Override
    protected void onConfigurationUpdated(Configuration newConfig) {
        updateChapterListHeight();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        // The extras are read and the shared session is pointed at this book before super.onCreate
        // runs. loadContent runs after it, so the loader only exists once base setup is done.
        bookId = getIntent().getStringExtra("id");
        sourceId = getIntent().getStringExtra("sid");
        changeSource = getIntent().getBooleanExtra("change", false);
        bookSession = BuildInfo.sdkHelper;
        bookSession.setBookId(bookId);
        ReadSettings.getInstance().addLastReadBookId(bookId);
        super.onCreate(arg0);
        loadContent();
        // showClickGuide and cancelPendingTasks post to and clear this handler.
        handler = new Handler();
        ReadRecord record = BuildInfo.sdkHelper.getReaderRecord();
        // When a reader record exists, its read mode is set to 1.
        if (record != null) {
            record.setReadMode(1);
        }
    }

    @Override
    protected void onResume() {
        // The screen size may have changed while paused. The error view is therefore resized to
        // the current read-view height, and its bar offsets are re-applied if it is visible.
        super.onResume();
        if (readView != null) {
            readView.refresh();
        }
        if (errorView != null) {
            errorView.setHeight(ScreenUtils.getReadViewSize(this).y);
            if (errorView.getVisibility() == View.VISIBLE) {
                showErrorView();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        bookId = intent.getStringExtra("id");
        sourceId = intent.getStringExtra("sid");
        changeSource = intent.getBooleanExtra("change", false);
        bookSession = BuildInfo.sdkHelper;
        bookSession.setBookId(bookId);
        ReadSettings.getInstance().addLastReadBookId(bookId);
        super.onNewIntent(intent);
        loadContent();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: release the loader, close popups, cancel end-page source tasks, and
        // unregister the download receiver only if bindDownloadProgress registered one. Finally
        // all pending handler callbacks are dropped.
        super.onDestroy();
        contentLoader.release();
        if (chapterListDialog != null) {
            chapterListDialog.dismiss();
        }
        if (endPage != null) {
            endPage.cancelTasks();
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (readView != null) {
            readView.release();
        }
        if (transReader != null) {
            transReader.dismiss();
        }
        cancelPendingTasks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("id", bookId);
        outState.putString("sid", sourceId);
        outState.putBoolean("change", changeSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        bookId = savedInstanceState.getString("id");
        sourceId = savedInstanceState.getString("sid");
        changeSource = savedInstanceState.getBoolean("change", false);
        if (bookId != null) {
            if (BuildInfo.sdkHelper == null) {
                BuildInfo.sdkHelper = new ReaderSession();
                BuildInfo.sdkHelper.setBookId(bookId);
            }
            if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
                endPage.setOnChapterSourceChangedListener(contentLoader);
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    endPage.loadSources(1);
                }
            }
            bookSession = BuildInfo.sdkHelper;
        }
    }

    private void loadContent() {
        // Shows the loading state and releases any previous loader before replacing it. The loader
        // reports back through this activity's ContentView callbacks.
        showLoading();
        if (contentLoader != null) {
            contentLoader.release();
        }
        contentLoader = new ChapterController(this);
        contentLoader.setCallback(this);
        contentLoader.loadBook(bookId, sourceId, changeSource);
        // The old popup was registered as a listener of the previous loader, so it is dropped
        // here; ensureChapterList then rebuilds it against the new one.
        chapterListDialog = null;
    }

    @Override
    public boolean onReadStateChanged(ThemeManager.ThemeMode mode) {
        moreMenu = null;
        cancelPendingTasks();
        return super.onReadStateChanged(mode);
    }

    @Override
    protected void initStatusBar() {
        setContentViewWithTint(R.layout.activity_wap_content, false);
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        endPage = (EndPage) findViewById(R.id.layout_end_page);
        // These objects belong to the previous layout; nulling them makes setupReadView and
        // onNewestSelected build new ones against the views just inflated.
        pageView = null;
        updateChapterListHeight();
        transReader = null;
        wapReader = null;
        setupReadView();
        // FIRST_LOAD makes the first showContent open at the page index saved in the reader
        // record.
        action = PageAction.FIRST_LOAD;
        readSettingsHelper = PageLayouter.getInstance(this);
        readSettingsHelper.setTitleMode(false);
        ReadSettings.getInstance().setSpeaking(true);
        if (contentLoader != null && contentLoader.getCurrentChapter() != null) {
            readView.setTitle(contentLoader.getCurrentChapter().url);
        }
    }

    private void setupReadView() {
        // Exactly one of the two containers is visible. rootView is the translated container
        // itself when the flag is on, and the wap container's inner layout_content otherwise.
        // onViewsReady then builds the error view once, and the floating mode buttons start
        // hidden.
        ViewGroup wapView = (ViewGroup) findViewById(R.id.view_wap);
        ViewGroup transView = (ViewGroup) findViewById(R.id.view_trans);
        if (shouldShowSystemUi()) {
            wapView.setVisibility(View.GONE);
            transView.setVisibility(View.VISIBLE);
            setupTransView(transView);
            rootView = transView;
        } else {
            transView.setVisibility(View.GONE);
            wapView.setVisibility(View.VISIBLE);
            setupWapView(wapView);
            rootView = (ViewGroup) wapView.findViewById(R.id.layout_content);
        }
        onViewsReady();
        readView.setFloatModeVisible(false);
    }

    private void setupWapView(ViewGroup wapView) {
        // The cached ReadMenuView is reused if present, then bound to the newly found container;
        // contentFrame is taken from the same container.
        contentFrame = (FrameLayout) wapView.findViewById(R.id.view_reader);
        if (wapReader == null) {
            wapReader = new ReadMenuView(this);
        }
        readView = wapReader;
        readView.bindContainer(wapView);
    }

    private void setupTransView(ViewGroup transView) {
        // Same as setupWapView, but with the WapReadMenu used while the flag is on.
        contentFrame = (FrameLayout) transView.findViewById(R.id.view_reader);
        if (transReader == null) {
            transReader = new WapReadMenu(this);
        }
        readView = transReader;
        readView.bindContainer(transView);
    }

    @Override
    protected void onViewsReady() {
        if (errorView == null) {
            errorView = new ErrorView(this);
            errorView.setBackButtonVisibility(true);
            errorView.setBackButtonLisntener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            setErrorMode(0);
            errorView.resetState();
            errorView.setHeight(ScreenUtils.getReadViewSize(this).y);
        }
    }

    private void setErrorMode(int mode) {
        // Configures the two error-view buttons. Mode 0 enables Refresh, which calls
        // reloadContent. Modes 1 and 2 relabel the refresh button with change_to_wap and disable
        // it, although its listener still flips the flag and reloads the chapter. In all modes the
        // other button opens the source dialog: mode 1 passes position 1 with the single-chapter
        // label, and modes 0 and 2 pass position 0.
        OnClickListener listener;
        switch (mode) {
            case 1:
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (switchToTransMode() && contentLoader != null) {
                            contentLoader.reloadChapter(false);
                        }
                    }
                };
                errorView.setRefreshButtonListener(listener);
                errorView.setRefreshButtonEnable(false);
                errorView.setRefreshButtonText(R.string.change_to_wap);
                errorView.setOtherButtonVisiable(View.VISIBLE);
                errorView.setOtherButtonText(R.string.other_web_single_chapter);
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNewestSelected(1);
                    }
                };
                errorView.setOtherButtonOnClickListener(listener);
                break;
            case 2:
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (switchToTransMode() && contentLoader != null) {
                            contentLoader.reloadChapter(false);
                        }
                    }
                };
                errorView.setRefreshButtonListener(listener);
                errorView.setRefreshButtonEnable(false);
                errorView.setRefreshButtonText(R.string.change_to_wap);
                errorView.setOtherButtonVisiable(View.VISIBLE);
                errorView.setOtherButtonText(R.string.other_web);
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNewestSelected(0);
                    }
                };
                errorView.setOtherButtonOnClickListener(listener);
                break;
            case 0:
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadContent();
                    }
                };
                errorView.setRefreshButtonListener(listener);
                errorView.setRefreshButtonEnable(true);
                errorView.setRefreshButtonText(R.string.refresh);
                errorView.setOtherButtonVisiable(View.VISIBLE);
                errorView.setOtherButtonText(R.string.other_web);
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNewestSelected(0);
                    }
                };
                errorView.setOtherButtonOnClickListener(listener);
                break;
        }
    }

    private void ensureChapterList() {
        // The popup spans the full width and the screen height. Chapter picks go to the current
        // loader, and "newest" picks come back to onNewestSelected.
        if (chapterListDialog == null) {
            chapterListDialog = new ChapterListPopupWindow2(this, drawerLayout,
                    ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels, 1);
            chapterListDialog.setChapterListener(contentLoader);
            chapterListDialog.setNewestListener(this);
        }
    }

    private void updateChapterListHeight() {
        // The popup is given the new height; a popup that is showing is dismissed and shown again
        // so the new size takes effect.
        if (chapterListDialog != null) {
            chapterListDialog.onChapterChanged(displayMetrics.heightPixels);
            if (chapterListDialog.isShowing()) {
                chapterListDialog.dismissPopup(false);
                chapterListDialog.showPopup(false);
            }
        }
    }

    private void reloadContent() {
        // Without a chapter list the whole book is loaded again. Otherwise only the current
        // chapter is reloaded, with reloadChapter(true).
        if (bookSession.getChapterList() == null) {
            contentLoader.loadBook(bookId, sourceId, changeSource);
        } else {
            contentLoader.reloadChapter(true);
        }
    }

    @Override
    public void onClick(View v) {
        LogUtil.info(TAG3, "onClick()");
        switch (v.getId()) {
            case R.id.btn_menu_actionbar:
                showMoreMenu();
                return;
            case R.id.btn_refresh_or_stop:
                reloadContent();
                onEvent("wap009");
                break;
            case R.id.btn_back_actionbar:
                // With the flag on, this button only logs and then drops to the switch below,
                // turning the flag off. With the flag off and no error view showing, the first
                // press (while FLAG_7 is available) shows a notice whose button marks the flag as
                // shown and then switches. Later presses switch directly. With the flag off and
                // the error view showing, the press does nothing.
                if (shouldShowSystemUi()) {
                    onEvent("zhuanma001");
                } else if (!isErrorViewShowing()) {
                    onEvent("wangye001");
                    if (DisposableFlags.getInstance().isAvailable(DisposableFlags.FLAG_7)) {
                        showErrorView(R.string.wap_trans_notice, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_7);
                                if (switchToTransMode() && contentLoader != null) {
                                    contentLoader.reloadChapter(false);
                                }
                            }
                        });
                        return;
                    }
                } else {
                    return;
                }
                if (switchToTransMode() && contentLoader != null) {
                    contentLoader.reloadChapter(false);
                    return;
                }
                return;
            case R.id.btn_download:
                reloadReader();
                return;
            case R.id.button_change_source:
                // Setting this action makes showContent restore the saved page once the new
                // source's chapter arrives. Position -1 opens the dialog with no specific entry.
                action = PageAction.GO_TO_ANOTHER_SOURCE;
                onNewestSelected(-1);
                onEvent("wap007");
                return;
            case R.id.button_chapter_list:
                // The popup is created on demand. The menu is hidden before the list is shown, and
                // applyShowBarsMode then updates the bars.
                ensureChapterList();
                action = PageAction.GO_TO_CHAPTER_LIST;
                readView.hide();
                chapterListDialog.show();
                applyShowBarsMode();
                Analytics.onEvent(this, "wap006");
                return;
            case R.id.button_dec_font:
                changeFontSize(false);
                onEvent("shezhi008");
                return;
            case R.id.button_download_after:
                // false downloads from the current chapter onward; true downloads the whole book
                // from chapter 0.
                downloadChapters(false);
                return;
            case R.id.button_download_all:
                downloadChapters(true);
                return;
            case R.id.button_inc_font:
                changeFontSize(true);
                onEvent("shezhi009");
                return;
            case R.id.button_next_chapter:
                // Each action here is read later by showContent and jumpToPage to choose the start
                // page and the turn animation.
                action = PageAction.GO_TO_NEXT_CHAPTER;
                contentLoader.nextChapter();
                onEvent("wap005");
                return;
            case R.id.button_pre_chapter:
                action = PageAction.GO_TO_LAST_CHAPTER;
                contentLoader.previousChapter();
                onEvent("wap004");
                return;
            case R.id.button_read_setting:
                startActivity(new Intent(this, SettingActivity.class));
                onEvent("shezhi011");
                // onDataLoaded is called right after the settings screen is started; it hides the
                // menu only when the flag is on.
                onDataLoaded();
                return;
            case R.id.button_setting:
                readView.showContentToolbar();
                onEvent("wap008");
                return;
            case R.id.button_system_brightness:
                // A selected button means system brightness is in use. Tapping it goes back to the
                // brightness stored in ReadSettings, and tapping again hands control back to the
                // system.
                if (v.isSelected()) { // use pref system brightness
                    v.setSelected(false);
                    int brightness = ReadSettings.getInstance().getBrightness();
                    ReadSettings.getInstance().setSystemBrightness(false);
                    TaskUtils.setWindowBrightness(this, brightness);
                } else { // use system definition brightness
                    v.setSelected(true);
                    ReadSettings.getInstance().setSystemBrightness(true);
                    TaskUtils.useSystemBrightness(this);
                }
                onEvent("shezhi002");
                return;
            case R.id.float_mode_icon:
            case R.id.img_button_night:
                // The night mode is toggled before the event value is read, so the value reflects
                // the new mode. The read_mode_theme case below reads the value before toggling.
                toggleNightMode();
                Analytics.onEventWithValue(this, "shezhi012",
                        ReadSettings.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
                return;
            case R.id.float_mode_icon_left:
            case R.id.img_button_trans:
                finish();
                return;
            case R.id.float_mode_icon_mid:
            case R.id.img_button_bookshelf:
                // Nothing happens without a book id. A false return from addBookWithFlag is
                // reported as a full bookshelf; on success the floating buttons are hidden.
                if (!TextUtils.isEmpty(bookId)) {
                    if (BookshelfController.getInstance().addBookWithFlag(bookId, 1)) {
                        showToast(R.string.add_bookshelf_succ);
                        readView.hideFloatMode();
                    } else {
                        showToast(R.string.err_bookshelf_is_full);
                    }
                }
                return;
            case R.id.read_mode_theme:
                onEventWithValue("shezhi007", ReadSettings.getInstance().isNightTheme()
                        ? "todaymode" : "tonightmode", 0);
                toggleNightMode();
                return;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are applied. The system-brightness button is unselected, the
        // value goes straight to the window, and it is stored so the button in
        // button_system_brightness can restore it.
        if (fromUser) {
            setReadViewVisible(false);
            TaskUtils.setWindowBrightness(this, progress);
            ReadSettings.getInstance().setBrightness(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Analytics.onEvent(this, "shezhi001");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onNewestSelected(int position) {
        // The source dialog is created once and reused; each call points it at the current loader
        // and reloads its sources for the current chapter.
        if (pageView == null) {
            ChangeSourceDialog.Options options = new ChangeSourceDialog.Options();
            options.showSourceTab = true;
            options.showSiteIcon = true;
            options.showChapterTab = true;
            pageView = new ChangeSourceDialog(this, options);
            pageView.setSkipWindowType(true);
        }
        pageView.setOnSelectListener(contentLoader);
        BookModels.ChapterMeta chapterMeta = contentLoader.getCurrentChapter();
        // Stays empty when the session has no book metadata yet.
        String siteBookId = "";
        if (bookSession.getBookMeta() != null) {
            siteBookId = bookSession.getBookMeta().getSiteBookId();
        }
        pageView.loadSources(bookId, siteBookId, chapterMeta, position, 1);
    }

    @Override
    public void onContentLoaded(BookModels.ChapterContent content, int resultCode) {
        hideLoading();
        if (content == null || TextUtils.isEmpty(content.mContent)) {
            hideErrorView();
            // Code 0 carries no error message, so it becomes 6 before ErrorMessages looks up the
            // text.
            if (resultCode == 0) {
                resultCode = 6;
            }
            errorView.setText(getString(ErrorMessages.getStringRes(resultCode)));
            if (contentLoader != null && contentLoader.getCurrentChapter() != null) {
                readView.setTitle(contentLoader.getCurrentChapter().getUrl());
            }
            refreshReadView();
            // Codes 400 and 401 are the ones loadTransContent reports, for a host not in the list
            // and a failed conversion. They use button mode 1; every other code uses mode 0.
            if (resultCode == 401) {
                setErrorMode(1);
            } else if (resultCode == 400) {
                setErrorMode(1);
            } else {
                setErrorMode(0);
            }
            showErrorView();
        } else if (isTransCached() && content.mType != 1) {
            loadTransContent(content, resultCode);
            onEvent("zhuanma002");
        } else {
            showContent(content, 0);
            onEvent("wangye002");
            if (content.mType != 1) {
                showTransHint(content.mUrl);
            }
        }
    }

    private void showContent(BookModels.ChapterContent content, int resultCode) {
        hideErrorView();
        // Raw content (mType 0) becomes a single page built from the URL and the text. Any other
        // type is laid out by parseChapter2 for the current chapter index.
        PageLayouter.Page page = content.mType == 0
                ? new PageLayouter.Page(content.mUrl, content.getContent(), 0)
                : readSettingsHelper.parseChapter2(content, contentLoader.getChapterIndex());
        // The flag must match the content. With the flag on and raw content, or the flag off and
        // converted content, the flag is flipped; the second case also shows the old-cache toast.
        // refreshReadView then swaps to the matching menu.
        if (shouldShowSystemUi() == (content.mType == 0)) {
            if (!shouldShowSystemUi()) {
                showToast(R.string.wap_trans_err_is_old_cache);
            }
            switchTransMode(true);
        }
        refreshReadView();
        if (readView != null) {
            readView.setTitle(content.mUrl);
        }
        readerView.openChapter(page, contentLoader.getChapterCount());
        int jumpPage = 0;
        // FIRST_LOAD and GO_TO_ANOTHER_SOURCE restore the record's saved page. GO_TO_LAST_PAGE
        // opens on the final page, so 12 pages gives index 11. Every other action starts at 0,
        // including the GO_TO_CHAPTER_LIST that switchTransMode sets after a flip.
        switch (action) {
            case FIRST_LOAD:
            case GO_TO_ANOTHER_SOURCE:
                ReadRecord readRecord = bookSession.getReaderRecord();
                jumpPage = readRecord.getPageIdx();
                break;
            case GO_TO_LAST_PAGE:
                jumpPage = readerView.getTotalPageNum() - 1;
                break;
        }
        jumpToPage(jumpPage);
        // A TASK_FINISH job carrying 1 is queued on the worker thread after each chapter is shown.
        WorkerThread.getInstance().postTask(WorkerThread.Job.TASK_FINISH, Integer.valueOf(1));
        showGuide();
    }

    @Override
    protected void showErrorView() {
        if (errorView != null) {
            if (shouldShowSystemUi()) {
                errorView.setTopOffset(0);
            } else if (wapReader != null) {
                errorView.setOffsets(wapReader.getTopBarHeight(), wapReader.getBottomBarHeight());
            }
        }
    }

    @Override
    public void onChapterInfoReady(BookModels.ChapterMeta chapterMeta) {
        // A chapter is about to be fetched, so loading is shown and the reader layout is
        // refreshed.
        showLoading();
        readerView.refreshLayout();
    }

    @Override
    public void showProgress(String msg) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(msg);
        }
    }

    @Override
    public void onBookInfoLoaded(BookModels.BookData bookData, boolean opened) {
        if (chapterListDialog != null) {
            chapterListDialog.updateChapterList(bookData, opened);
        }
    }

    @Override
    public void onLastChapter() {
        if (errorView == null || !errorView.isShown()) {
            endPage.setOnChapterSourceChangedListener(contentLoader);
            drawerLayout.openDrawer(Gravity.END);
            endPage.loadSources(1);
            if (readView != null) {
                readView.hide();
            }
        } else {
            showToast(R.string.message_no_more_next_page);
        }
    }

    public void setReadViewVisible(boolean show) {
        // Despite its name, this only sets the selected state of the system-brightness button.
        readView.setSystemBrightnessSelected(show);
    }

    private void toggleNightMode() {
        // The chapter popup is tied to the old theme. It is rebuilt and shown again if it was
        // visible, or simply dropped so the next open rebuilds it. The menu is then hidden and the
        // base class re-themes through onReadStateChanged.
        ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());
        if (chapterListDialog != null) {
            if (chapterListDialog.isShowing()) {
                chapterListDialog.dismiss();
                chapterListDialog = null;
                ensureChapterList();
                chapterListDialog.show();
            } else {
                chapterListDialog = null;
            }
        }
        readView.hide();
        onReadStateChanged(ThemeManager.getInstance().getCurrentTheme());
    }

    @Override
    public void onReaderResume() {
        drawerLayout.closeDrawers();
    }

    public void jumpToPage(int page) {
        // The animation follows the action: GO_TO_LAST_PAGE plays a backward turn, GO_TO_NEXT_PAGE
        // a forward turn, and anything else a plain jump.
        ReadView.PageAction refreshAction = ReadView.PageAction.JUMP_PAGE;
        if (action == PageAction.GO_TO_LAST_PAGE) {
            refreshAction = ReadView.PageAction.PRE_PAGE;
        } else if (action == PageAction.GO_TO_NEXT_PAGE) {
            refreshAction = ReadView.PageAction.NEXT_PAGE;
        }
        readerView.performAction(page, refreshAction);
    }

    @Override
    public void onPrePage() {
        LogUtil.debug(TAG3, "prePage()");
        // The action is set first, so if the previous chapter has to be loaded, showContent opens
        // it on its last page. The loader is only asked when the reader reports its chapter as not
        // loaded.
        action = PageAction.GO_TO_LAST_PAGE;
        if (!readerView.isChapterLoaded()) {
            contentLoader.previousChapter();
        }
    }

    @Override
    public void onNextPage() {
        LogUtil.debug(TAG3, "nextPage()");
        // The next chapter is requested only when no page turn is in progress. If nextChapter
        // returns false, restoreAutoMode is called.
        action = PageAction.GO_TO_NEXT_PAGE;
        if (!readerView.isPageTurning() && !contentLoader.nextChapter()) {
            restoreAutoMode();
        }
    }

    @Override
    public boolean onClick(ReadView.MenuRequestListener.MenuAction action) {
        // The base class handles the action first. Here Menu clears pending callbacks before
        // showing the menu, and MENU_SHOW or MENU_HIDE toggles the font bar through
        // setBottomBarVisible.
        if (super.onClick(action)) {
            return true;
        } else {
            switch (action) {
                case Menu:
                    cancelPendingTasks();
                    readView.show();
                    return true;
                case MENU_SHOW:
                    setBottomBarVisible(true);
                    return true;
                case MENU_HIDE:
                    setBottomBarVisible(false);
                    return true;
                default:
                    return false;
            }
        }
    }

    private void showMoreMenu() {
        // The dialog is built once and kept until onReadStateChanged clears it. It is 130dp wide
        // and anchored to the top end, 15dp in from the edge and 2dp above the bottom of the
        // action bar, with background dimming turned off.
        if (moreMenu == null) {
            moreMenu = new OptionMenuDialog(this, moreMenuTitles);
            moreMenu.setSkipWindowType(true);
            WindowManager.LayoutParams params = moreMenu.getWindow().getAttributes();
            params.width = TaskUtils.dp2px(130.0F);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP | Gravity.END;
            params.x = TaskUtils.dp2px(15.0F);
            params.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height)
                    - TaskUtils.dp2px(2.0F);
            params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            moreMenu.setListener(new OptionMenuDialog.OnItemClickListener() {
                @Override
                public void onClick(int which) {
                    // With the flag on, the menu is hidden before any item runs.
                    if (shouldShowSystemUi()) {
                        readView.hide();
                    }
                    switch (which) {
                        case 3:
                            WebViewActivity.start(WapContentActivity.this,
                                    AppConfig.getInstance().formatUrl("BOOKREVIEW_URL", BuildInfo.sdkHelper.bookId));
                            onEvent("yuedu006");
                            break;
                        case 1:
                            BookModels.ChapterMeta chapterMeta = contentLoader.getCurrentChapter();
                            // Items with no current chapter or no URL do nothing. Otherwise the
                            // URL goes to an external VIEW intent, with a toast if no app can open
                            // it.
                            if (chapterMeta == null || TextUtils.isEmpty(chapterMeta.url)) {
                                break;
                            }
                            try {
                                startActivity(new Intent("android.intent.action.VIEW",
                                        Uri.parse(chapterMeta.url)));
                            } catch (ActivityNotFoundException e) {
                                showToast(R.string.webview_not_found);
                            }
                            break;
                        case 2:
                            String url = buildFeedbackUrl();
                            // buildFeedbackUrl returns null when metadata or the loader is
                            // missing, and then no page opens; the event is still logged.
                            if (!StringUtils.isBlank(url)) {
                                startActivity(new Intent(WapContentActivity.this, ReaderWebActivity.class)
                                        .putExtra("title", getString(moreMenuTitles[which]))
                                        .putExtra("url", url));
                            }
                            onEvent("shezhi010");
                            break;
                        case 0:
                            BookIntroPage.start(WapContentActivity.this,
                                    BuildInfo.sdkHelper.bookId, "wapcontent");
                            break;
                    }
                }
            });
        }
        moreMenu.show();
    }

    private String buildFeedbackUrl() {
        // Fills the FEEDBACK_URL template with device, book, chapter, version, network and model
        // data. Title and URL stay empty when there is no current chapter, and spaces are stripped
        // from the model name.
        if (bookSession.getBookMeta() == null || contentLoader == null) {
            return null;
        }
        BookMeta bookMeta = bookSession.getBookMeta();
        String chapterTitle = "";
        String chapterUrl = "";
        if (contentLoader.getCurrentChapter() != null) {
            chapterTitle = contentLoader.getCurrentChapter().title;
            chapterUrl = contentLoader.getCurrentChapter().url;
        }
        return AppConfig.getInstance().formatUrl("FEEDBACK_URL", UserInfoManager.getDeviceId2(),
                bookMeta.getName(), bookMeta.getAuthor(),
                contentLoader.getChapterIndex(),
                chapterTitle,
                ReaderApplication.getPackageInfo2().versionName,
                NetworkUtils.getNetworkType(), Build.MODEL.replace(" ", ""),
                0,
                chapterUrl,
                bookId, bookMeta.getCover());
    }

    @Override
    public void onCheckedChanged(IRadioGroup group, int checkedId) {
        ReadSettings.ReadMode mode = ReadSettings.getInstance().getReadMode();
        ReadSettings.ReadMode invoke = ReadSettings.ReadMode.SOFT;
        String event = "shezhi003";
        switch (checkedId) {
            case R.id.read_mode_clean:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.CLEAN;
                break;
            case R.id.read_mode_light:
                event = "shezhi005";
                invoke = ReadSettings.ReadMode.LIGHT;
                break;
            case R.id.read_mode_safe_eye:
                event = "shezhi004";
                invoke = ReadSettings.ReadMode.SAFE_EYE;
                break;
            case R.id.read_mode_soft:
                event = "shezhi003";
                invoke = ReadSettings.ReadMode.SOFT;
                break;
            case R.id.reader_set_bg_1:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG1;
                break;
            case R.id.reader_set_bg_2:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG2;
                break;
            case R.id.reader_set_bg_3:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG3;
                break;
            case R.id.reader_set_bg_4:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG4;
                break;
            case R.id.reader_set_bg_5:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG5;
                break;
            case R.id.reader_set_bg_6:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG6;
                break;
            case R.id.reader_set_bg_7:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG7;
                break;
            case R.id.reader_set_bg_8:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG8;
                break;
            case R.id.reader_set_bg_9:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG9;
                break;
            case R.id.reader_set_bg_10:
                event = "shezhi006";
                invoke = ReadSettings.ReadMode.BG10;
                break;
        }
        if (mode != invoke || ReadSettings.getInstance().isNightTheme()) {
            onEvent(event);
            ReadSettings.getInstance().setReadMode(invoke);
            if (ReadSettings.getInstance().isNightTheme()) {
                toggleNightMode();
            } else {
                readerView.cancelTurn();
            }
        }
    }

    @Override
    public void onDataLoaded() {
        if (shouldShowSystemUi()) {
            readView.hide();
        }
    }

    private boolean switchToTransMode() {
        // Turns the flag off when it is on and on when it is off; the boolean argument plays no
        // part in that. GO_TO_CHAPTER_LIST makes the next showContent open at page 0. Returns
        // false only when the session or reader record is missing, in which case callers skip the
        // reload.
        return switchTransMode(false);
    }

    private boolean switchTransMode(boolean newNightMode) {
        if (BuildInfo.sdkHelper != null && BuildInfo.sdkHelper.getReaderRecord() != null) {
            boolean oldNightMode = BuildInfo.sdkHelper.getReaderRecord().isAutoTrans();
            BuildInfo.sdkHelper.getReaderRecord().setAutoTrans(!oldNightMode);
            action = PageAction.GO_TO_CHAPTER_LIST;
            return true;
        }
        return false;
    }

    private void refreshReadView() {
        // The menu is rebuilt only when it disagrees with the flag: flag on with no menu or menu
        // type 0, or flag off with menu type 1. The old menu's title is carried over and the
        // reader mode and layout height are re-applied. When switching to the wap layout, the old
        // reader view refreshes its page and readerView is cleared before setReaderMode runs. The
        // font bar is set visible in every case.
        ReadMenu oldMenu;
        if (shouldShowSystemUi() && (readView == null || readView.getMenuType() == 0)) {
            oldMenu = readView;
            setupReadView();
            if (oldMenu != null) {
                oldMenu.hide();
                readView.setTitle(oldMenu.getTitle());
            }
            setReaderMode(true, getReadMode());
            updateLayoutHeight();
            applySystemUi(shouldShowSystemUi());
        } else if (!shouldShowSystemUi() && readView != null && readView.getMenuType() == 1) {
            oldMenu = readView;
            setupReadView();
            if (oldMenu != null) {
                oldMenu.hide();
                readView.setTitle(oldMenu.getTitle());
            }
            if (readerView != null) {
                readerView.refreshPage();
            }
            readerView = null;
            setReaderMode(true, getReadMode());
            updateLayoutHeight();
            applySystemUi(shouldShowSystemUi());
        }
        readView.setFontMode(true);
    }

    public void reloadReader() {
        // A queued job of type 2 or 3 is started after the user confirms, then its progress is
        // bound to the menu. A job of any other type is deleted, and a toast asks the user to
        // retry later. With no job, the menu shows its download-preparation view.
        if (DownloadController.getInstance().hasJob(bookId)) {
            final Job job = DownloadController.getInstance().getJob(bookId);
            if (job == null) {
                return;
            }
            if (job.getType() == 3 || job.getType() == 2) {
                DownloadController.getInstance().startDownloadWithConfirm(this, (CacheJob) job,
                        new DownloadController.ConfirmCallback() {
                            @Override
                            public void onConfirmed(boolean networkSettingChanged) {
                                bindDownloadProgress(job.getProgress(), job.getState());
                            }
                        });
            } else {
                job.delete();
                showToast("该书正在执行其它类型任务，请稍后再试");
            }
        } else if (readView != null) {
            readView.showPrepareDownloading();
        }
    }

    private void downloadChapters(boolean downloadAll) {
        // Needs a book id, a loader and a non-empty chapter list in the session. The download
        // starts at the current chapter index, or at 0 for the whole book, and is queued as job
        // type 2.
        if (StringUtils.isBlank(bookId) || contentLoader == null) {
            return;
        }
        if (BuildInfo.sdkHelper == null || BuildInfo.sdkHelper.getChapterList() == null
                || BuildInfo.sdkHelper.getChapterList().size() == 0) {
            showToast(R.string.err_download_unkown);
            return;
        }
        int start = !downloadAll ? contentLoader.getChapterIndex() : 0;
        DownloadController.getInstance().startDownload(this, bookId, start,
                bookSession.getBookMeta().getChn(), 2, new DownloadController.JobStateListener() {
                    @Override
                    public void onStateChanged(int progress, Job.JobState jobState) {
                        bindDownloadProgress(progress, jobState);
                    }
                });
    }

    private void bindDownloadProgress(int progress, Job.JobState state) {
        // The receiver is registered once, on first use, and unregistered in onDestroy. It accepts
        // broadcasts only for this activity's current bookId, so progress for other books is
        // ignored.
        if (isFinishing()) {
            return;
        }
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver() {
                @Override
                public boolean isBookAccepted(String bookId) {
                    return !StringUtils.isBlank(bookId) && bookId.equals(WapContentActivity.this.bookId);
                }

                @Override
                public void onProgress(String bookId, int progress) {
                    if (readView != null) {
                        readView.updateDownloadProgress(progress, Job.JobState.RUNNING);
                    }
                }

                @Override
                public void onFinish(String bookId, boolean success, Job.JobState state) {
                    if (readView == null || isFinishing()) {
                        return;
                    }
                    readView.hideDownloadingView();
                    if (success) {
                        readView.updateDownloadProgress(100, Job.JobState.RUNNING);
                        showToast(R.string.download_book_finished);
                    } else {
                        showToast(R.string.download_book_failed);
                    }
                }
            };
            registerReceiver(downloadReceiver, DownloadReceiver.getFilter());
        }
        if (readView != null) {
            readView.showDownloadingView();
            readView.updateDownloadProgress(progress, state);
        }
    }

    private void loadTransContent(final BookModels.ChapterContent content, final int resultCode) {
        // Converts a chapter off the main thread. prepareContent returns false with code 0 for
        // empty content, and true at once for content already converted (mType 1). It sets 400
        // when the URL's host is not in ReadMarkManager's list and 401 when the conversion fails.
        // On success it replaces the text and marks the content as type 1. Both onPostExecute and
        // onCancelled run finishTask on the main thread.
        if (!TaskUtils.isTaskFinished(transTask)) {
            TaskUtils.cancelTask(transTask);
        }
        transTask = new AsyncTask<Object, Object, Boolean>() {
            private int resultCode = 0;

            @Override
            protected Boolean doInBackground(Object[] params) {
                return prepareContent(params);
            }

            @Override
            protected void onCancelled(Boolean isSuccess) {
                onTaskCancelled(isSuccess);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                onTaskSuccess(isSuccess);
            }

            protected Boolean prepareContent(Object[] params) {
                if (content == null || TextUtils.isEmpty(content.mContent)) {
                    return false;
                }
                if (content.mType == 1) {
                    return true;
                }
                ReadMarkManager manager = ReadMarkManager.getInstance();
                if (!manager.isHostInList(content.mUrl)) {
                    resultCode = 400;
                    return false;
                }
                TranslateResult readMarkObj = manager.translate(content.mUrl, content.mContent);
                if (readMarkObj == null || !readMarkObj.success) {
                    resultCode = 401;
                    return false;
                }
                content.mContent = readMarkObj.text;
                content.mType = 1;
                return true;
            }

            protected void onTaskSuccess(Boolean value) {
                if (!isFinishing()) {
                    finishTask();
                    boolean isSuccess = value;
                    if (isSuccess) {
                        showClickGuide();
                    }
                }
            }

            protected void onTaskCancelled(Boolean value) {
                if (!isFinishing()) {
                    finishTask();
                }
            }

            private void finishTask() {
                if (!isFinishing()) {
                    // If the content is still raw or a code was set, it is sent back through
                    // onContentLoaded as null, which shows the error view; for example, 400 leads
                    // to error button mode 1. Otherwise the converted content is shown. Either way
                    // the conversion hint is switched off.
                    if ((content != null && content.mType == 0) || resultCode != 0) {
                        onContentLoaded(null, resultCode);
                    } else {
                        showContent(content, resultCode);
                    }
                    transHintEnabled = false;
                }
            }
        };
        TaskUtils.executeTask(transTask);
    }

    private void setBottomBarVisible(boolean visible) {
        // Applies only with the flag off and a menu whose type is not 1.
        if (!shouldShowSystemUi() && readView != null && readView.getMenuType() != 1) {
            readView.setFontMode(visible);
        }
    }

    private void showGuide() {
        // A one-time guide controlled by FLAG_6, shown only with the flag off. clickGuideShown
        // stops a second copy from being shown while the first is up.
        contentShown = true;
        if (shouldShowSystemUi() || clickGuideShown
                || !DisposableFlags.getInstance().isAvailable(DisposableFlags.FLAG_6)) {
            return;
        }
        clickGuideShown = true;
        guideBackground = findViewById(R.id.view_guide_trans_background);
        guideImage = (ImageView) findViewById(R.id.img_view_guide_trans);
        guideBackground.setVisibility(View.VISIBLE);
        guideImage.setVisibility(View.VISIBLE);
        OnClickListener guideDismissListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissGuide();
            }
        };
        guideBackground.setOnClickListener(guideDismissListener);
        guideImage.setOnClickListener(guideDismissListener);
    }

    private void dismissGuide() {
        // Hides both guide views, marks FLAG_6 as shown so the guide does not return, and nulls
        // the views. onKeyDown treats non-null views as the guide still showing.
        clickGuideShown = false;
        if (guideImage != null && guideBackground != null) {
            guideBackground.setVisibility(View.GONE);
            guideImage.setVisibility(View.GONE);
            DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_6);
            guideImage = null;
            guideBackground = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // While the guide is up, any key just dismisses it. With the flag on, the menu key opens
        // readView; every other case goes to the base class.
        if (guideBackground != null || guideImage != null) {
            dismissGuide();
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_MENU || !shouldShowSystemUi() || readView == null) {
            return super.onKeyDown(keyCode, event);
        } else {
            readView.show();
            return true;
        }
    }

    @Override
    public void onGuideDismissed() {
        // Re-shows the guide only after a chapter has been displayed; showGuide then applies its
        // own checks.
        if (contentShown) {
            showGuide();
        }
    }

    private boolean isTransCached() {
        // Same flag as shouldShowSystemUi, but without the null check on BuildInfo.sdkHelper.
        return BuildInfo.sdkHelper.getReaderRecord() != null
                && BuildInfo.sdkHelper.getReaderRecord().isAutoTrans();
    }

    private boolean shouldShowTransHint() {
        return transHintEnabled && BuildInfo.sdkHelper.getReaderRecord() != null
                && BuildInfo.sdkHelper.getReaderRecord().isNoticeTrans();
    }

    private void showTransHint(String url) {
        // Shown only while transHintEnabled is set, the record's notice flag is on and the URL's
        // host is in ReadMarkManager's list. Confirm flips the flag and reloads the chapter, while
        // the negative button turns the record's notice flag off for later chapters.
        if (shouldShowTransHint() && ReadMarkManager.getInstance().isHostInList(url)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.alert_title);
            dialog.setMessage(R.string.guid_to_trans);
            dialog.setConfirmButton(R.string.confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (switchToTransMode() && contentLoader != null) {
                        contentLoader.reloadChapter(false);
                    }
                    onEvent("zhuanma004");
                }
            });
            dialog.applyNegativeButtonStyle();
            dialog.setNegativeButton(R.string.not_show_again, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReadRecord readRecord = BuildInfo.sdkHelper.getReaderRecord();
                    if (readRecord != null) {
                        readRecord.setNoticeTrans(false);
                    }
                    onEvent("zhuanma005");
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setSkipWindowType(true);
            dialog.show();
            transHintEnabled = false;
        }
    }

    public void showClickGuide() {
        // Runs one second later and returns early if a loading tip exists or the activity is
        // destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingTip != null || destroyed) {
                    return;
                }
                // the config is built but no tip is shown
                CustomToast.ToastConfig config = new CustomToast.ToastConfig();
                config.gravity = CustomToast.ToastGravity.Top;
                config.touchable = true;
            }
        }, 1000L);
    }

    public void cancelPendingTasks() {
        // Passing null removes every pending callback and message on this handler, including a
        // delayed showClickGuide.
        handler.removeCallbacksAndMessages(null);
        if (loadingTip != null) {
            loadingTip.cancel();
        }
    }
}
