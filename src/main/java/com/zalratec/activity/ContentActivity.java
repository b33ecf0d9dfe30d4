/*
 * Runs the reading screen for one book, whose id arrives in the "id" extra. It builds a
 * ContentManager that loads the chapter list and content and calls back into this activity. Here
 * the chapter is laid out and opened in the read view. Taps from the menu bars, settings panel,
 * chapter list popup, source dialog, end-page drawer and chapter-source banner are routed to the
 * controller or to ReadSettings. The field action records which navigation started the pending
 * load, and onContentLoaded reads it to choose the page to open. The session shared through
 * BuildInfo.sdkHelper holds the book's record, meta and chapter list.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.BuildInfo;
import com.zalratec.ReaderApplication;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.activity.readview.EndPage;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ContentManager;
import com.zalratec.control.DownloadController;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.control.ThemeManager;
import com.zalratec.control.UserInfoManager;
import com.zalratec.control.WorkerThread;
import com.zalratec.view.ContentBarDialog;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.ReadView;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.widget.ErrorView;
import com.suku.book.R;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;

import java.util.ArrayList;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.BookMeta;
import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterMeta;
import unnamed.BookModels.ChapterContent;
import unnamed.CacheJob;
import unnamed.Job;
import unnamed.LogUtil;
import unnamed.MessageDialog;
import unnamed.PageLayouter;
import unnamed.ReadRecord;
import unnamed.ReadSettings;
import unnamed.ReaderSession;
import unnamed.StringUtils;

/**
 * 阅读页
 */
public class ContentActivity extends BaseReadViewActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, ChapterListPopupWindow.ChapterJumpListener, ContentManager.ContentView,
        IRadioGroup.CheckedChangeListener {

    private static final String TAG2 = ContentActivity.class.getName();

    /**
     * Menu bars and settings panel, created in initViews; the handlers below show, hide and lock
     * it and feed it download progress.
     */
    public ContentBarDialog readerMenu = null;

    /**
     * Id of the book being read, taken from the "id" extra in onCreate and onNewIntent and saved
     * under the same key in onSaveInstanceState.
     */
    private String bookId = null;

    /**
     * Banner showing the chapter's source; stays null until the first showChapterSource inflates
     * it from its ViewStub, and initViews sets it back to null.
     */
    private View chapterSourceView = null;
    private ImageView sourceChangeIcon = null;
    /**
     * Built lazily by ensureChapterListPopup and set to null whenever it must be rebuilt, after a
     * new book or a theme change.
     */
    private ChapterListPopupWindow chapterListPopup;

    private ContentManager readController = null;
    private DownloadReceiver downloadReceiver = null;
    private DrawerLayout drawerLayout2 = null;
    private EndPage endPage = null;
    private ErrorView errorView2 = null;
    /**
     * True while the source banner is visible; onKeyDown and the Menu touch action check it so
     * that the banner is closed or left alone before the menu opens.
     */
    private boolean chapterSourceShown = false;
    /**
     * Built lazily in onJump; reloadBook and initViews set it to null so the next one is bound to
     * the current controller.
     */
    private ChangeSourceDialog sourceSelector = null;
    private Animation sourceShowAnimation;
    private Animation sourceHideAnimation;
    private TextView chapterSourceText = null;
    /**
     * Points at the shared session object in BuildInfo.sdkHelper; reloadBook and
     * onRestoreInstanceState reassign it so it follows that static field if it has been replaced.
     */
    private ReaderSession readState = BuildInfo.sdkHelper;
    /**
     * Last url given to showChapterSource; the banner's OK button opens it with an ACTION_VIEW
     * intent.
     */
    private String sourceUrl;

    /**
     * An Activity context goes through TaskUtils.startActivitySafely; any other context is started
     * with a plain startActivity call.
     */
    public static void launch(Context context, String bookId) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("id", bookId);

        if (context instanceof Activity)
            TaskUtils.startActivitySafely((Activity) context, intent);
        else
            context.startActivity(intent);
    }

    @Override
    protected void initStatusBar() {
        // Layout must be set before initViews, because initViews looks its views up with
        // findViewById.
        setContentViewWithTint(R.layout.activity_content, false);
        initViews();
        initAnimations();
        // Layout helper singleton used later by onContentLoaded to turn chapter content into
        // pages; title mode is turned off for this screen.
        readSettingsHelper = PageLayouter.getInstance(ContentActivity.this);
        readSettingsHelper.setTitleMode(false);

        // Reading aloud is reset to off whenever the screen is built.
        ReadSettings.getInstance().setSpeaking(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG2, "onCreate()");
        bookId = getIntent().getStringExtra("id");

        // Records this book in the last-read list before loading starts.
        ReadSettings.getInstance().addLastReadBookId(bookId);
        reloadBook();
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // A new intent for a running instance replaces the book completely; the controller, popup
        // and selector of the old book are dropped by reloadBook.
        bookId = data.getStringExtra("id");

        ReadSettings.getInstance().addLastReadBookId(bookId);
        reloadBook();
    }

    /**
     * Starts loading from scratch. FIRST_LOAD makes onContentLoaded reopen the page saved in the
     * read record. readState is rebound to the shared session and given the current id.
     */
    public void reloadBook() {
        showLoading();

        action = PageAction.FIRST_LOAD;

        readState = BuildInfo.sdkHelper;
        readState.setBookId(bookId);

        // The old controller's pending work is cancelled before a new controller replaces it.
        if (readController != null)
            readController.cancelAll();

        readController = new ContentManager(this);
        readController.setListener(this);
        readController.loadChapterList(bookId);
        // The selector and the popup were given the old controller as listener when built, so both
        // are dropped and rebuilt on demand for the new one.
        sourceSelector = null;

        chapterListPopup = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the book id is saved; everything else is rebuilt from the shared session or
        // reloaded.
        outState.putString("id", this.bookId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        bookId = savedInstanceState.getString("id");

        if (bookId != null) {
            // 如果界面被切换而回收时,缓存被清空
            if (BuildInfo.sdkHelper == null) {
                BuildInfo.sdkHelper = new ReaderSession();
                BuildInfo.sdkHelper.setBookId(bookId);
            }

            // Unless the end-page drawer is open, the drawer is locked closed again, so it cannot
            // be swiped open.
            if (null != drawerLayout2) {
                if (!drawerLayout2.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout2.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

            // A visible end page is bound again to the current controller, and its sources are
            // reloaded from index 0 only while the drawer is open.
            if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
                endPage.setOnChapterSourceChangedListener(readController);

                if (drawerLayout2 != null) {
                    if (drawerLayout2.isDrawerOpen(Gravity.RIGHT)) {
                        endPage.loadSources(0);
                    }
                }
            }

            readState = BuildInfo.sdkHelper;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The current read record is uploaded to the bookshelf as a one-item list. When the
        // session has no record, nothing is uploaded.
        ReadRecord readerRecord = readState.getReaderRecord();
        if (null != readerRecord) {
            ArrayList<ReadRecord> readHistory = new ArrayList<ReadRecord>();
            readHistory.add(readerRecord);
            BookshelfController.getInstance().uploadBookshelf(readHistory, 1);
        }
        // Stops the controller's work before the windows it reports to are torn down.
        readController.cancelAll();
        if (readerMenu != null) {
            readerMenu.dismissBars();
        }
        if (chapterListPopup != null) {
            chapterListPopup.dismiss();
        }
        // The receiver exists only once beginDownload has registered it, so it is unregistered
        // only in that case.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (endPage != null) {
            endPage.cancelTasks();
        }
    }

    @Override
    protected void onViewsReady() {
        // The refresh button retries through reloadChapter, and the back button closes the screen.
        errorView2 = new ErrorView(this);
        errorView2.setBackButtonVisibility(true);
        errorView2.setRefreshButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadChapter();
            }
        });
        errorView2.setBackButtonLisntener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Any touch on the error view opens the menu and consumes the event, so the reader
        // underneath does not receive it.
        errorView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showMenu();
                return true;
            }
        });
    }

    /**
     * Inflates the source banner and wires its two buttons to onClick; showChapterSource calls it
     * only while chapterSourceView is null, since a ViewStub can be inflated once.
     */
    private void showClickGuide() {
        chapterSourceView = ((ViewStub) findViewById(R.id.stub_chapter_source)).inflate();
        View ok = chapterSourceView.findViewById(R.id.button_ok_copyright_dialog);
        ok.setOnClickListener(this);

        View cancel = chapterSourceView.findViewById(R.id.button_cancel_copyright_dialog);
        cancel.setOnClickListener(this);

        // mask下层点击
        chapterSourceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch so the reader under the banner cannot be
                // tapped.
                return true;
            }
        });

        chapterSourceText = (TextView) chapterSourceView.findViewById(R.id.text_view_chapter_source);
    }

    private void initViews() {
        drawerLayout2 = (DrawerLayout) findViewById(R.id.layout_parent);
        // The end-page drawer starts locked closed and can only be opened in code by
        // onLastChapter; the listener unlocks it while open and locks it again once it closes.
        drawerLayout2.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout2.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                drawerLayout2.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                drawerLayout2.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        // rootView and contentFrame are inherited fields, filled here from this layout.
        rootView = (ViewGroup) findViewById(R.id.layout_content);
        contentFrame = (FrameLayout) findViewById(R.id.view_reader);
        endPage = (EndPage) findViewById(R.id.end_page);
        readerMenu = new ContentBarDialog(this);

        chapterSourceView = null;
        sourceSelector = null;

        // The icon is created once, even if initViews runs again.
        if (sourceChangeIcon == null) {
            sourceChangeIcon = new ImageView(this);
            sourceChangeIcon.setImageResource(R.drawable.content_source_change);
        }

        updatePopupHeight();
    }

    /**
     * Builds the chapter list popup on first use with the screen's full width and height;
     * readController is cast to both chapter listener interfaces, so it must already exist.
     */
    private void ensureChapterListPopup() {
        if (chapterListPopup == null) {
            chapterListPopup = new ChapterListPopupWindow(this, rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                    displayMetrics.heightPixels, 1);
            chapterListPopup.setChapterClickListener((ChapterListPopupWindow.ChapterClickListener) readController);
            chapterListPopup.setChapterListener((ChapterListPopupWindow.ChapterReadListener) readController);
            chapterListPopup.setJumpListener(this);
        }
    }

    /**
     * Applies the current screen height to an existing popup; a popup that is showing is dismissed
     * and shown again so the new height takes effect.
     */
    private void updatePopupHeight() {
        if (chapterListPopup != null) {
            chapterListPopup.setHeight(displayMetrics.heightPixels);
            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismissPopup(false);
                chapterListPopup.showAnimated(false);
            }
        }
    }

    private void initAnimations() {
        // Slides the banner up from one full own height below its place to its final position over
        // 300 ms; hiding uses the fade_out resource.
        sourceShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        sourceShowAnimation.setDuration(300);

        sourceHideAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        LogUtil.info(TAG2, "onClick()");

        // Each navigation case sets action before calling the controller, because onContentLoaded
        // reads action to decide which page of the new chapter to open.
        switch (v.getId()) {
            case R.id.btn_download:
                prepareDownload(null);
                Analytics.onEvent(this, "yuedu007");
                break;
            case R.id.button_download_all:
            case R.id.button_download_after:
                // Both download buttons share one path; only "download all" passes true, and
                // "download after" starts from the current chapter.
                checkChapterUpdate(v.getId() == R.id.button_download_all);
                break;
            case R.id.button_change_source:
                // Marks the next load as a source change so onContentLoaded restores the saved
                // page, then opens the selector with -1 as the index.
                action = PageAction.GO_TO_ANOTHER_SOURCE;
                onJump(-1);
                Analytics.onEvent(this, "yuedu004");
                break;
            case R.id.button_setting:
                showSettings();
                Analytics.onEvent(this, "yuedu008");
                break;
            case R.id.button_read_setting:
                startActivity(new Intent(this, SettingActivity.class));
                Analytics.onEvent(this, "shezhi011");
                // 隐藏菜单
                onDataLoaded();
                break;
            case R.id.button_dec_font:
                changeFontSize(false);
                Analytics.onEvent(this, "shezhi008");
                break;
            case R.id.button_inc_font:
                changeFontSize(true);
                Analytics.onEvent(this, "shezhi009");
                break;
            case R.id.button_pre_chapter:
                action = PageAction.GO_TO_LAST_CHAPTER;
                readController.goPrevious();
                Analytics.onEvent(this, "yuedu001");
                break;
            case R.id.button_next_chapter:
                action = PageAction.GO_TO_NEXT_CHAPTER;
                readController.goNext();
                Analytics.onEvent(this, "yuedu002");
                break;

            case R.id.button_chapter_list: {
                // The menu is hidden first so the popup shows without the bars over it.
                onDataLoaded();
                action = PageAction.GO_TO_CHAPTER_LIST;
                ensureChapterListPopup();
                chapterListPopup.show();
                Analytics.onEvent(this, "yuedu003");
                break;
            }
            case R.id.button_ok_copyright_dialog: {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    // 无法打开来源链接时忽略
                }

                break;
            }
            case R.id.button_cancel_copyright_dialog:
                hideChapterSource();
                break;
            case R.id.button_system_brightness: {
                // 如果已经选中
                if (v.isSelected()) {
                    v.setSelected(false);
                    // Turning system brightness off puts back the saved manual level; turning it
                    // on hands brightness back to the system.
                    int brightnessLevel = ReadSettings.getInstance().getBrightness();
                    ReadSettings.getInstance().setSystemBrightness(false);
                    TaskUtils.setWindowBrightness(ContentActivity.this, brightnessLevel);
                } else {
                    v.setSelected(true);
                    ReadSettings.getInstance().setSystemBrightness(true);
                    TaskUtils.setWindowBrightnessAuto(ContentActivity.this);
                }
                Analytics.onEvent(this, "shezhi002");
                break;
            }

            case R.id.read_mode_theme:
                // The label is read before the switch, so it describes the theme being switched
                // to: with night on it is "todaymode".
                Analytics.onEvent(this, "shezhi007",
                        ReadSettings.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
                // 昼夜切换时值,取反
                toggleNightMode();

                break;
            case R.id.float_mode_icon_left:
                finish();
                break;

            case R.id.float_mode_icon:
                // 夜间模式的开关
                toggleNightMode();
                // Here the label is read after the switch, so it describes the theme now in
                // effect.
                Analytics.onEvent(this, "shezhi012",
                        ReadSettings.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when the session has no book meta or there is no controller. Otherwise it fills
     * the FEEDBACK_URL template with twelve values in this order: device id, book name, author,
     * chapter index, chapter title, app version, network type, device model with spaces removed,
     * 0, chapter url, book id and cover. With no current chapter, its title and url are empty
     * strings.
     */
    public String getFeedbackUrl() {
        // 反馈地址
        if (readState.getBookMeta() == null || readController == null) {
            return null;
        }

        BookMeta bookData = readState.getBookMeta();
        ChapterMeta chapter = readController.getCurrentChapter();
        String chapterTitle = chapter != null ? chapter.title : "";
        String chapterUrl = chapter != null ? chapter.url : "";

        return AppConfig.getInstance().formatUrl(
                "FEEDBACK_URL",
                new Object[]{UserInfoManager.getDeviceId2(), bookData.getName(), bookData.getAuthor(),
                        readController.getChapterIndex(), chapterTitle,
                        ReaderApplication.getPackageInfo2().versionName, NetworkUtils.getNetworkType(),
                        Build.MODEL.replace(" ", ""), 0, chapterUrl, bookId,
                        bookData.getCover()});
    }

    @Override
    public void onCheckedChanged(IRadioGroup group, int checkedId) {
        // An id not listed below leaves the mode at SOFT with its event id.
        ReadSettings.ReadMode oldReadMode = ReadSettings.getInstance().getReadMode();
        ReadSettings.ReadMode newReadMode = ReadSettings.ReadMode.SOFT;
        String eventId = "shezhi003";

        switch (checkedId) {
            case R.id.reader_set_bg_1:
                newReadMode = ReadSettings.ReadMode.BG1;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_2:
                newReadMode = ReadSettings.ReadMode.BG2;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_3:
                newReadMode = ReadSettings.ReadMode.BG3;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_4:
                newReadMode = ReadSettings.ReadMode.BG4;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_5:
                newReadMode = ReadSettings.ReadMode.BG5;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_6:
                newReadMode = ReadSettings.ReadMode.BG6;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_7:
                newReadMode = ReadSettings.ReadMode.BG7;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_8:
                newReadMode = ReadSettings.ReadMode.BG8;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_9:
                newReadMode = ReadSettings.ReadMode.BG9;
                eventId = "shezhi006";
                break;
            case R.id.reader_set_bg_10:
                newReadMode = ReadSettings.ReadMode.BG10;
                eventId = "shezhi006";
                break;
            case R.id.read_mode_safe_eye:
                newReadMode = ReadSettings.ReadMode.SAFE_EYE;
                eventId = "shezhi004";
                break;
            case R.id.read_mode_soft:
                newReadMode = ReadSettings.ReadMode.SOFT;
                eventId = "shezhi003";
                break;
            case R.id.read_mode_light:
                newReadMode = ReadSettings.ReadMode.LIGHT;
                eventId = "shezhi005";
                break;
            case R.id.read_mode_clean:
                newReadMode = ReadSettings.ReadMode.CLEAN;
                eventId = "shezhi006";
                break;
            default:
                break;
        }

        // A change applies when the mode differs or night theme is on. Picking the current mode in
        // day theme does nothing. Picking it at night still saves it and switches night off
        // through toggleNightMode. Otherwise the bars are shown again and any page turn in
        // progress is cancelled.
        if (oldReadMode != newReadMode || ReadSettings.getInstance().isNightTheme()) {
            Analytics.onEvent(this, eventId);

            ReadSettings.getInstance().setReadMode(newReadMode);
            if (ReadSettings.getInstance().isNightTheme()) {
                toggleNightMode();
            } else {
                readerMenu.showBars();
                readerView.cancelTurn();
            }
        }
    }

    /**
     * Marks the load as going backwards so a newly loaded chapter opens on its last page; the
     * controller is asked for the previous chapter only when readerView.isChapterLoaded() returns
     * false.
     */
    @Override
    public void onPrePage() {
        LogUtil.debug(TAG2, "prePage()");

        action = PageAction.GO_TO_LAST_PAGE;
        if (!readerView.isChapterLoaded()) {
            readController.goPrevious();
        }
    }

    @Override
    public void onNextPage() {
        LogUtil.debug(TAG2, "nextPage()");
        action = PageAction.GO_TO_NEXT_PAGE;

        // Ignored while a page turn is running; when goNext returns false, restoreAutoMode is
        // called.
        if (!readerView.isPageTurning()) {
            if (!readController.goNext()) {
                restoreAutoMode();
            }
        }
    }

    /**
     * Turns the activity's action into a read view action: GO_TO_LAST_PAGE gives PRE_PAGE,
     * GO_TO_NEXT_PAGE gives NEXT_PAGE, and anything else jumps straight to the index.
     */
    public void gotoPage(int index) {
        ReadView.PageAction mapped = ReadView.PageAction.JUMP_PAGE;

        if (action == PageAction.GO_TO_LAST_PAGE)
            mapped = ReadView.PageAction.PRE_PAGE;
        else if (action == PageAction.GO_TO_NEXT_PAGE)
            mapped = ReadView.PageAction.NEXT_PAGE;

        readerView.performAction(index, mapped);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        LogUtil.info(TAG2, "onKeyDown");
        // Every key press resets the sleep timer, including keys that go to super.
        resetSleepTimer();

        // 如果按下了菜单键, 且来源提示未显示
        if (keyCode == KeyEvent.KEYCODE_MENU && !chapterSourceShown) {
            // 则显示菜单
            showMenu();
            onEventWithValue("yuedu009", "frommenu", 1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any progress change keeps the bars visible. Only a drag by the user switches off system
        // brightness, applies the level to the window and saves it, so progress set in code
        // changes no setting.
        readerMenu.showBars();

        if (fromUser) {
            readerMenu.setSystemBrightness(false);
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

    public void showMenu() {
        if (null != readerMenu) {
            readerMenu.show();
        }
    }

    /**
     * Only hides the menu; several handlers call it for that alone.
     */
    @Override
    public void onDataLoaded() {
        if (null != this.readerMenu) {
            this.readerMenu.hide();
        }
    }

    private void showSettings() {
        if (null != this.readerMenu) {
            this.readerMenu.showToolbar();
        }
    }

    /**
     * Stores the url, then inflates the banner or makes it visible again, replays the slide-in and
     * replaces the text. A call while the banner is already visible just replays the animation
     * with the new url.
     */
    public void showChapterSource(String url) {
        sourceUrl = url;
        if (null == chapterSourceView) {
            showClickGuide();
        } else if (chapterSourceView.getVisibility() == View.GONE) {
            chapterSourceView.setVisibility(View.VISIBLE);
        }
        chapterSourceView.startAnimation(sourceShowAnimation);
        chapterSourceText.setText(getString(R.string.content_source) + url);
        chapterSourceShown = true;
    }

    /**
     * Does nothing if the banner was never inflated or is already gone; the view is set GONE first
     * and the fade-out then runs on it.
     */
    private void hideChapterSource() {
        if (chapterSourceView != null && chapterSourceView.getVisibility() != View.GONE) {
            chapterSourceView.setVisibility(View.GONE);
            chapterSourceView.startAnimation(sourceHideAnimation);
            chapterSourceShown = false;
        }
    }

    /**
     * Fills remainSize[0] with an estimate for the whole book and remainSize[1] with one from the
     * current chapter to the end, both built on the same average chapter size.
     */
    private void computeProgress(long[] remainSize) {
        // 计算已缓存章节字节数
        if (null == readState.getChapterList() || readState.getChapterList().size() == 0) {
            return;
        }

        long total = readState.getChapterList().getTotalChapterSize();

        int totalChapterNum = readState.getChapterList().size();

        // Size is estimated per chapter as a whole average: total 1000 over 3 chapters gives 333
        // each, so remainSize[0] is 999, not 1000. An empty chapter list returns early above.
        long average = total / (long) totalChapterNum;
        remainSize[0] = average * totalChapterNum;
        if (remainSize[0] < 0) {
            remainSize[0] = 0;
        }
        int currentReadChapter = readController.getChapterIndex();
        // With 1200 bytes over 4 chapters and chapter index 1, the average is 300 and
        // remainSize[1] is 300 * 3 = 900; an index past the last chapter gives a negative product,
        // clamped to 0 below.
        remainSize[1] = average * (totalChapterNum - currentReadChapter);
        if (remainSize[1] < 0) {
            remainSize[1] = 0;
        }
    }

    /**
     * 处理本地数据的下载问题
     *
     * @param chapterTips 章节提示文案
     */
    public void prepareDownload(String chapterTips) {
        // 先获取下载模块的关键数据,来检查当前是否有预缓存任务存在
        if (DownloadController.getInstance().hasJob(bookId)) {
            // 如存在,则进入继续下载操作
            final Job job = DownloadController.getInstance().getJob(bookId);
            // An existing job for this book is resumed after the controller's confirmation, and
            // the download view then opens with the job's own progress and state; the
            // confirmation's flag is not used.
            if (job != null) {
                DownloadController.getInstance().startDownloadWithConfirm(ContentActivity.this, (CacheJob) job,
                        new DownloadController.ConfirmCallback() {
                            @Override
                            public void onConfirmed(boolean request) {
                                // 进入下载界面
                                beginDownload(job.getProgress(), job.getState());
                            }
                        });
            }
        } else {
            // 计算缓存进度,阅读进度
            long[] remainSize = new long[]{0, 0};
            // With no job, sizes are estimated from the chapter list and shown on the
            // prepare-download panel, together with any update hint.
            computeProgress(remainSize);

            ReadRecord readRecord = readState.getReaderRecord();
            // 书架中有该书且缓存起点有效
            if (BookshelfController.getInstance().hasValidRecord(bookId)
                    && readRecord.getCacheStart() >= 0) {
                // In local mode the book comes from the session; otherwise BookGetter supplies it.
                BookData book = null;
                if (readState.getReaderRecord().isLocalMode()) {
                    book = readState.getBookData();
                } else {
                    book = BookGetter.getInstance().getBookInfo(bookId, false);
                }

                if (book != null) {
                    // For global meta with a matching last chapter title, the remainder is the
                    // chapters left before the cache start times the average size. With cache
                    // start 10, index 4 and 50000 bytes over 100 chapters, that is 6 * 500 = 3000.
                    // It is 0 once the reader is past the cache start.
                    if (BuildInfo.sdkHelper.hasBookMeta() && BuildInfo.sdkHelper.getBookMeta().isGlobal()
                            && readState.isLastChapterTitleMatched()) {
                        if (readController.getChapterIndex() > readRecord.getCacheStart()) {
                            remainSize[1] = 0;
                        } else {
                            remainSize[1] = (readRecord.getCacheStart() - readController.getChapterIndex())
                                    * (book.mChapterList.getTotalChapterSize() / book.mChapterList.size());
                        }
                    } else {
                        // Otherwise the meta chapter count is compared with the list size. With a
                        // meta count of 120, a list of 100, index 4 and cache start 10, newCount
                        // is 20 and uncached is 6. That gives 26 times the average size and the
                        // hint "有20章更新".
                        int remoteChapterNum = book.mChapterList.size();
                        int localChapterNum = book.mBookMeta.getChn();

                        int uncached = 0;
                        if (readController.getChapterIndex() < readRecord.getCacheStart()) {
                            uncached = readRecord.getCacheStart() - readController.getChapterIndex();
                        }

                        if (localChapterNum > remoteChapterNum) {
                            int newCount = localChapterNum - remoteChapterNum;
                            remainSize[1] = (uncached + newCount)
                                    * (book.mChapterList.getTotalChapterSize() / remoteChapterNum);
                            chapterTips = "有" + newCount + "章更新";
                        }

                        // A zero estimate is raised to 1 so this branch never passes 0 to the
                        // panel.
                        if (remainSize[1] == 0) {
                            remainSize[1] = 1;
                        }
                    }
                }
            }

            // 进入下载界面
            readerMenu.showPrepareDownload(remainSize, chapterTips);
        }
    }

    /**
     * Registers a receiver once per activity that accepts only broadcasts for this book id;
     * onDestroy unregisters it. Every call then shows the downloading view with the given progress
     * and state.
     */
    private void beginDownload(int progress, Job.JobState state) {
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver() {
                @Override
                public boolean isBookAccepted(String book) {
                    return (!StringUtils.isBlank(book)) && book.equals(bookId);
                }

                @Override
                public void onProgress(String book, int progress) {
                    readerMenu.updateDownloadProgress(progress, Job.JobState.RUNNING);
                }

                @Override
                public void onFinish(String bid, boolean success, Job.JobState state) {
                    readerMenu.hideDownloading();
                    if (success) {
                        readerMenu.updateDownloadProgress(100, Job.JobState.RUNNING);
                        showToast(R.string.download_book_finished_then_in_local_mode);
                        // A finished download reloads the book from scratch, so reading continues
                        // from the downloaded data.
                        reloadBook();
                    } else {
                        showToast(R.string.download_book_failed);
                    }
                }
            };
            registerReceiver(downloadReceiver, DownloadReceiver.getFilter());
        }

        readerMenu.showDownloading();
        readerMenu.updateDownloadProgress(progress, state);
    }

    /**
     * Offers three choices: recache every chapter, recache from the current chapter on (false), or
     * cancel, which does nothing.
     */
    private void showRecacheDialog(final BookData book) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(this.getString(R.string.alert_title));
        dialog.setMessage(this.getString(R.string.need_to_recache));

        dialog.setConfirmButton(R.string.recache_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recacheBook(book, true);
            }
        });

        dialog.setNeutralButton(R.string.goforward, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recacheBook(book, false);
            }
        });

        dialog.setNegativeButton(this.getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Saves the freshly fetched chapter list, resets the record's cache status to 0, then requests
     * the download; all means starting from chapter 0.
     */
    private void recacheBook(BookData book, boolean all) {
        // 更新书籍信息,更新阅读记录,重下章节对象,刷新阅读记录
        BookGetter.getInstance().saveChapterList(book.mBookMeta.getId(), book.mChapterList);
        readState.getReaderRecord().setCacheStatus(0);
        requestDownload(all);
    }

    // 检查章节是否有更新,是否需要刷新缓存
    private void checkChapterUpdate(final boolean all) {
        // Without a book id nothing happens.
        if (StringUtils.isBlank(bookId)) {
            return;
        }

        // A book on the shelf with a valid record first fetches the newest chapter list; any other
        // book is downloaded directly.
        if (BookshelfController.getInstance().hasValidRecord(bookId)) {
            BookData book = null;
            if (readState.getReaderRecord().isLocalMode()) {
                book = readState.getBookData();
            } else {
                book = BookGetter.getInstance().getBookInfo(bookId, false);
            }

            // 如果本地章节角标异常,则必须下载
            final boolean mustDownload = book == null || book.isChapterListEmpty()
                    || StringUtils.isBlank(book.mChapterList.getLastChapterURLId());

            // Null data or a null list ends with a toast. A cached result, a list flagged as
            // newest only, a request for all chapters, or mustDownload recaches without asking,
            // and mustDownload always forces every chapter. Every other case asks through the
            // recache dialog.
            BookGetter.LoadCallback<BookData> callback = new BookGetter.LoadCallback<BookData>() {
                @Override
                public void onSuccess(BookData data, boolean fromCache, int errorCode) {
                    hideLoading();

                    // 如果果然出错了,则报错并不进入下一步操作
                    if (data == null || data.mChapterList == null) {
                        showToast("获取最新目录失败，请稍后重试");
                        return;
                    }

                    if (fromCache || data.mChapterList.isOnlyNewest() || all || mustDownload) {
                        if (mustDownload) {
                            LogUtil.debug(TAG2, "can't split chapter but is first!");
                            recacheBook(data, true);
                        } else {
                            LogUtil.debug(TAG2, "split success");
                            recacheBook(data, all);
                        }
                    } else {
                        showRecacheDialog(data);
                    }
                }

                public void onError(int status) {
                    hideLoading();
                    showToast("获取最新目录失败，请稍后重试");
                }
            };

            // Loading is shown before the fetch, and both callback paths hide it again.
            showLoading();
            showProgress("正在获取最新目录");
            BookGetter.getInstance().asyncFetchChapterList(readState.getReaderRecord(), readState.getBookData(),
                    callback);
        } else {
            requestDownload(all);
        }
    }

    /**
     * Downloads from chapter 0 when all is true, else from the current chapter, up to the chapter
     * count in the book meta; each state change is passed to beginDownload.
     */
    private void requestDownload(boolean all) {
        DownloadController.getInstance().startDownload(this, bookId, all ? 0 : readController.getChapterIndex(),
                readState.getBookMeta().getChn(), 0, new DownloadController.JobStateListener() {
                    @Override
                    public void onStateChanged(int progress, Job.JobState state) {
                        beginDownload(progress, state);
                    }
                });
    }

    /**
     * Hides the menu whenever a chapter list exists, but loads sources only when there is also a
     * current chapter; the site book id is "" when the session has no meta.
     */
    @Override
    public void onJump(int index) {
        // The selector is made once per loaded book and listens to the controller of that load.
        if (sourceSelector == null) {
            sourceSelector = new ChangeSourceDialog(this);
            sourceSelector.setSelectListener(readController);
        }

        if (readState.getChapterList() != null) {
            ChapterMeta chapter = readController.getCurrentChapter();
            if (chapter != null) {
                String source = readState.getBookMeta() != null ? readState.getBookMeta().getSiteBookId() : "";
                sourceSelector.loadSources(readState.bookId, source, chapter, index);
            }
            onDataLoaded();
        }
    }

    /**
     * Only changes the text of an existing loading dialog; with none, the message is dropped.
     */
    @Override
    public void showProgress(String message) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(message);
        }
    }

    @Override
    public void onChapterInfoReady(ChapterMeta chapter) {
        // Loading stays visible and the layout is refreshed until onContentLoaded arrives with the
        // text.
        showLoading();
        readerView.refreshLayout();
    }

    /**
     * Null content with error code 1, 2, 4 or 8 shows the error view and opens no chapter. Null
     * content with any other code is replaced by an empty chapter with a blank title and opened
     * like normal content.
     */
    @Override
    public void onContentLoaded(ChapterContent content, int errorCode) {
        hideLoading();
        int restorePage = 0;

        if (content == null) {
            if (errorCode == 1 || errorCode == 4 || errorCode == 2 || errorCode == 8) {
                // The error view is built lazily when an error arrives before onViewsReady has
                // run.
                if (errorView2 == null) {
                    onViewsReady();
                }
                errorView2.show(0);

                // First load and source change keep the saved progress; every other navigation
                // resets the chapter progress to 0.
                if (action == PageAction.FIRST_LOAD || action == PageAction.GO_TO_ANOTHER_SOURCE) {
                } else {
                    // 重置进度
                    readController.setReadingChapter(0);
                }

                // Code 1 gets the network text, 8 the crypt text, 4 the client text, and 2 falls
                // through to the server text.
                if (errorCode == 1) {
                    errorView2.setText(getString(R.string.network_error_and_refresh));
                } else if (errorCode == 8) {
                    errorView2.setText(getString(R.string.crypt_error));
                } else if (errorCode == 4) {
                    errorView2.setText(getString(R.string.client_error));
                } else {
                    errorView2.setText(getString(R.string.server_error));
                }

                readerView.openChapter(null, readController.getChapterCount());
                return;
            } else {
                content = new ChapterContent();
                content.mTitle = "";
            }
        }

        if (null != errorView2) {
            errorView2.hide();
        }

        readerView.openChapter(
                readSettingsHelper.parseChapter2(content, readController.getChapterIndex()),
                readController.getChapterCount());

        // Chooses the page to open. A first load or source change restores the record's page
        // index. Going back opens the last page, so a 12-page chapter opens at index 11. Any other
        // action opens page 0.
        switch (action) {
            case FIRST_LOAD:
            case GO_TO_ANOTHER_SOURCE:
                // 恢复阅读记录中的页码
                int index = readState.getReaderRecord().getPageIdx();
                restorePage = index;
                break;
            case GO_TO_LAST_PAGE:
                int position = readerView.getTotalPageNum() - 1;
                restorePage = position;
                break;
            default:
                restorePage = 0;
                break;
        }

        gotoPage(restorePage);

        // Every successful open ends by posting TASK_FINISH with 1 to the worker thread.
        WorkerThread.getInstance().postTask(WorkerThread.Job.TASK_FINISH, 1);
    }

    /**
     * Locks the menu only in local mode, with book meta present and a non-empty list, when the
     * meta's chapter count exceeds the list size by more than 50. A list of 100 with a count of
     * 151 locks it; a count of 150 does not. Every other path unlocks it.
     */
    @Override
    public void onBookInfoLoaded(BookData book, boolean fromCache) {
        // 章节列表更新,检查版本
        if (book == null || !readState.getReaderRecord().isLocalMode()) {
            readerMenu.setLocked(false);
            return;
        }

        BookMeta mutable = readState.getBookMeta();
        if (mutable == null || book.isChapterListEmpty()) {
            readerMenu.setLocked(false);
            return;
        }

        int local = book.mChapterList.size();
        int remote = mutable.getChn();

        if ((local + 50) < remote) {
            readerMenu.setLocked(true);
            return;
        }

        readerMenu.setLocked(false);
    }

    /**
     * Used by the error view's refresh button. With no chapter list, it asks for the list again;
     * otherwise it reloads the current chapter.
     */
    private void reloadChapter() {
        LogUtil.info(TAG2, "reloadChapterRequest()");
        if (readState.getChapterList() == null) {
            readController.loadChapterList(bookId);
        } else {
            readController.reloadChapter();
        }
    }

    /**
     * Flips the saved theme, hides the menu, then applies the current theme through
     * onReadStateChanged.
     */
    private void toggleNightMode() {
        ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());

        onDataLoaded();
        onReadStateChanged(ThemeManager.getInstance().getCurrentTheme());
    }

    public ContentManager getReadController() {
        return readController;
    }

    @Override
    public boolean onReadStateChanged(ThemeManager.ThemeMode mode) {
        super.onReadStateChanged(mode);

        // A showing popup is dismissed, built again and shown; a hidden one is only dropped, and
        // ensureChapterListPopup rebuilds it on next use.
        if (null != chapterListPopup) {
            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismiss();
                chapterListPopup = null;

                ensureChapterListPopup();
                chapterListPopup.show();
            } else {
                chapterListPopup = null;
            }
        }
        return true;
    }

    @Override
    protected void onConfigurationUpdated(Configuration newConfig) {
        // Only the popup's height follows a configuration change here.
        updatePopupHeight();
    }

    @Override
    public boolean onClick(ReadView.MenuRequestListener.MenuAction menuAction) {
        // The base class handles the action first; the switch runs only when it returns false.
        if (super.onClick(menuAction)) {
            return true;
        }

        switch (menuAction) {
            case Menu:
                // A tap while the source banner is visible closes it instead of opening the menu.
                if (chapterSourceShown) {
                    hideChapterSource();
                    return true;
                }

                showMenu();
                Analytics.onEvent(this, "yuedu009", "fromtouch", 1);
                break;
            case CHANGE_SOURCE:
                // Same as the change-source button: it marks a source change and opens the
                // selector with -1.
                action = PageAction.GO_TO_ANOTHER_SOURCE;
                onJump(-1);
                Analytics.onEvent(this, "yuedu014");
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Progress is recorded only for the controller's current chapter; reports for any other
     * chapter are ignored.
     */
    @Override
    public void onPageProgress(int chapter, int progress) {
        if (null != readController && chapter == readController.getChapterIndex()) {
            readController.setReadingChapter(progress);
        }
    }

    /**
     * Binds the end page to the current controller, opens the locked drawer in code, which the
     * drawer listener then unlocks, and loads sources from index 0.
     */
    @Override
    public void onLastChapter() {
        endPage.setOnChapterSourceChangedListener(readController);
        drawerLayout2.openDrawer(Gravity.RIGHT);

        endPage.loadSources(0);
    }

    @Override
    public void onReaderResume() {
        // Closing the drawers lets the drawer listener lock it closed again.
        drawerLayout2.closeDrawers();
    }

}
