/*
 * Opens a locally stored plain-text book, either by id from the "bookid" extra or by importing a
 * .txt file handed over with ACTION_VIEW, and shows it page by page. After the intent is
 * validated, reloadReader builds a BookReader with this activity as its listener and asks it to
 * open the book. onBookInfoLoaded then checks the book's import status: it either starts a
 * BookImporter to split the text into chapters or resumes reading right away. onContentLoaded lays
 * out each delivered chapter into pages and jumps to one of them. The page it picks depends on the
 * shared `action` field, which click, page-turn and bookmark handlers set before they call the
 * controller.
 */
package com.zalratec.localreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalratec.activity.SettingActivity;
import com.zalratec.activity.WaitingDialog;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.control.ContentManager;
import com.zalratec.control.DisposableFlags;
import com.zalratec.control.ThemeManager;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.ReadView;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.io.File;
import java.util.List;

import unnamed.Analytics;
import unnamed.BookModels;
import unnamed.LocalBook;
import unnamed.LocalBookMark;
import unnamed.LogUtil;
import unnamed.PageLayouter;
import unnamed.PageLayouter.Line;
import unnamed.PageLayouter.Page;
import unnamed.PageLayouter.PageSection;
import unnamed.ReadSettings;

/**
 * Serves as the listener for its own buttons, the brightness seek bar, the controller's content
 * callbacks, the chapter/bookmark popup, the mode radio groups and page turns. These callbacks all
 * share the action, readController and chapterLoader fields, so any handler that triggers a
 * chapter load must set action first.
 */
public class LocalBookReaderActivity extends BaseReadViewActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ContentManager.ContentView, ChapterBookmarkWindow.ChapterBookmarkSelectListener
        , IRadioGroup.CheckedChangeListener, ReadView.PageTurnListener {
    private static final String TAG = LocalBookReaderActivity.class.getName();
    //抽屉布局
    private DrawerLayout drawerLayout = null;
    //动画
    private Animation slideInAnimation;
    /**
     * Set by isValidIntent, from the "bookid" extra or from the id of a freshly imported file, and
     * kept across instance-state saves; -1 from the extra means no id was given.
     */
    private int bookId;

    /**
     * The importer currently splitting the book into chapters, or null; each new import replaces
     * it, and onDestroy and the loading dialog's tap listener cancel it.
     */
    private BookImporter chapterLoader;

    private ChapterBookmarkWindow chapterPopup;
    private ReadMenuDialog bottomMenu;
    /**
     * A bookmark chosen in another chapter, held until onContentLoaded runs with GO_TO_BOOKMARK
     * and turns its start offset into a page index; it is not cleared afterwards.
     */
    private LocalBookMark pendingBookmark;
    //章节处理进度的回调
    private BookImporter.BookmarkListener chapterCallback = new BookImporter.BookmarkListener() {
        @Override
        public void onSuccess() {
            // The chapter list is refreshed and reading resumed before the dialog closes, so the
            // reader already shows content when the dialog goes away.
            readController.refreshChapters();
            readController.resumeReading();
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            // A first pass cut at the byte limit leaves import status 1, and a new importer
            // resumes it (it ends through onFirstPartSaved or onError). A pass that saved no
            // chapter stops here instead of starting again.
            if (readController.getBook().getImportStatus() == 1) {
                chapterLoader = new BookImporter();
                chapterLoader.generateBookmarks(readController.getBook(), chapterCallback);
            } else {
                chapterLoader = null;
            }
        }

        @Override
        public void onError(String msg) {

        }

        @Override
        public void onFirstPartSaved() {
            // Refreshing after each saved part lets the chapter list grow while the import is
            // still running.
            readController.refreshChapters();
        }

        @Override
        public void onChunkSaved() {
            readController.refreshChapters();
        }
    };
    //阅读器核心控制类
    private BookReader readController = null;
    /**
     * 为true时不弹出菜单
     */
    private boolean menuLocked = false;

    /**
     * Passes the id as the "bookid" extra, which isValidIntent reads only when the intent has no
     * action; an Activity context starts it through TaskUtils, any other context through
     * startActivity directly.
     */
    public static void launch(final Context context, int bookId) {
        final Intent intent = new Intent(context, LocalBookReaderActivity.class);
        intent.putExtra("bookid", bookId);
        if (context instanceof Activity) {
            TaskUtils.startActivity((Activity) context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.info(TAG, "onCreate():" + this);
        super.onCreate(savedInstanceState);
        // reloadReader depends on bookId, which isValidIntent has just set; a rejected intent
        // shows an error toast and closes the activity.
        if (isValidIntent(getIntent())) {
            reloadReader();
        } else {
            showToast(getString(R.string.message_localbook_open_error));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // super.onNewIntent runs only for a valid intent; an invalid one finishes the activity
        // even when a book is already open.
        if (isValidIntent(intent)) {
            super.onNewIntent(intent);
            reloadReader();
        } else {
            showToast(getString(R.string.message_localbook_open_error));
            finish();
        }
    }

    /**
     * Accepts two kinds of intent and sets bookId as a side effect. With no action, the id must be
     * non-negative, known to BookStore and point to a file that exists. With ACTION_VIEW, the URI
     * path must name a file ending in .txt (case-insensitive, so "Novel.TXT" passes), and
     * BookImporter.loadBook must return a book. Any other action, or any Throwable thrown along
     * the way, gives false; the Throwable is logged.
     */
    private boolean isValidIntent(Intent intent) {
        try {
            if (TextUtils.isEmpty(intent.getAction())) {
                bookId = intent.getIntExtra("bookid", -1);
                if (bookId < 0) {
                    return false;
                }
                BookStore bookStore = BookStore.getInstance();
                LocalBook refBook = bookStore.findBookById(bookId);
                if (refBook != null && new File(refBook.getBookPath()).exists()) {
                    return true;
                }
                // A stored record whose file is gone is removed from the store; if the record
                // existed, the toast names the book in angle brackets.
                bookStore.removeBook(refBook);
                if (refBook == null) {
                    return false;
                } else {
                    showToast("<" + refBook.getBname() + ">" + getString(R.string.message_file_not_exists));
                    return false;
                }
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri == null) {
                    return false;
                }
                File file = new File(uri.getPath());
                if (!file.isFile() || !file.getName().toLowerCase().endsWith(".txt")) {
                    return false;
                }
                BookImporter bookLoader = new BookImporter();
                LocalBook importedBook = bookLoader.loadBook(file);
                if (importedBook == null) {
                    return false;
                }
                bookId = importedBook.getBid();
                return true;
            }
            return false;
        } catch (Throwable e) {
            LogUtil.logException(TAG, e);
            return false;
        }
    }

    /**
     * Each call builds a new BookReader, so earlier controller state is dropped. The
     * FIRST_LOAD action makes onContentLoaded restore the saved page index.
     */
    public void reloadReader() {
        // The dialog stays up until onContentLoaded hides it.
        loadingDialog.show();
        action = PageAction.FIRST_LOAD;
        // The popup was built with the previous controller, so it is dropped and
        // ensureChapterPopup rebuilds it against the new one on next use.
        if (chapterPopup != null) {
            chapterPopup.dismiss();
            chapterPopup = null;
        }
        readController = new BookReader(this);
        readController.setListener(this);
        readController.openBook(bookId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The right-hand drawer stays locked closed whenever it is not already open.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Together with onRestoreInstanceState, keeps the book id across recreation; Android calls
        // the restore after onStart, so the saved value replaces the one onCreate took from the
        // intent.
        outState.putInt("bookid", bookId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        bookId = savedInstanceState.getInt("bookid");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any chapter import still running so it does not keep calling chapterCallback after
        // the activity is gone.
        if (chapterLoader != null) {
            chapterLoader.cancel();
        }
        if (chapterPopup != null) {
            chapterPopup.dismiss();
        }
        if (bottomMenu != null) {
            bottomMenu.release();
        }
    }

    @Override
    protected void initStatusBar() {
        // Does the whole view setup: content layout, views, slide animation, page layouter and
        // loading dialog. reloadReader, onBookInfoLoaded and onContentLoaded all use the
        // loadingDialog created at the end.
        setContentViewWithTint(R.layout.activity_content, false);
    
        initViews();
        initSlideAnimation();

        readSettingsHelper = PageLayouter.getInstance(this);
        // Title mode is turned on for the layouter, and reading aloud is switched off for each new
        // reader screen.
        readSettingsHelper.setTitleMode(true);
        ReadSettings.getInstance().setSpeaking(false);

        loadingDialog = new WaitingDialog(this);
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) this.findViewById(R.id.layout_parent);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        rootView = (ViewGroup) findViewById(R.id.layout_content);
        contentFrame = (FrameLayout) findViewById(R.id.view_reader);
        bottomMenu = new ReadMenuDialog(this);
        // At this point it only acts if a chapter popup already exists.
        updatePopupHeight();
    }

    /**
     * Created lazily at full width (-1 is the MATCH_PARENT value) and screen height, bound to the
     * current readController, with this activity as its select listener.
     */
    private void ensureChapterPopup() {
        if (chapterPopup == null) {
            chapterPopup = new ChapterBookmarkWindow(this,
                    rootView, -1, displayMetrics.heightPixels,
                    readController);
            chapterPopup.setOnSelectListener(this);
        }
    }

    /**
     * Re-applies the screen height; a popup that is showing is closed and shown again so the new
     * height takes effect.
     */
    private void updatePopupHeight() {
        if (chapterPopup != null) {
            chapterPopup.setHeight(displayMetrics.heightPixels);
            if (chapterPopup.isShowing()) {
                chapterPopup.dismiss();
                chapterPopup.showAt(false);
            }
        }
    }

    private void initSlideAnimation() {
        // Slides the view up from one full height of itself below its place to rest, over 300 ms.
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        slideInAnimation.setDuration(300);
    }

    @Override
    public void onClick(View v) {
        LogUtil.info(TAG, "onClick()");
        switch (v.getId()) {
            case R.id.button_system_brightness://使用系统的亮度
                //是否选中，起到开关作用
                if (v.isSelected()) {
                    v.setSelected(false);
                    int lastProgress = ReadSettings.getInstance().getBrightness();
                    ReadSettings.getInstance().setSystemBrightness(false);
                    TaskUtils.setBrightness(LocalBookReaderActivity.this,
                            lastProgress);
                } else {
                    v.setSelected(true);
                    ReadSettings.getInstance().setSystemBrightness(true);
                    TaskUtils.useSystemBrightness(LocalBookReaderActivity.this);
                }
                Analytics.onEvent(this, "shezhi002");
                break;

            case R.id.button_dec_font://减小字体
                changeFontSize(false);
                Analytics.onEvent(this, "shezhi008");
                break;

            case R.id.button_inc_font://增大字体
                changeFontSize(true);
                Analytics.onEvent(this, "shezhi009");
                break;

            case R.id.button_next_chapter://下一章
                // GO_TO_NEXT_CHAPTER has no case in onContentLoaded, so the chapter that arrives
                // opens at page 0 with a JUMP_PAGE action.
                action = PageAction.GO_TO_NEXT_CHAPTER;
                readController.nextPage();
                Analytics.onEvent(this, "yuedu002");
                break;

            case R.id.button_pre_chapter://上一张
                // As with the next-chapter button, the loaded chapter opens at page 0.
                action = PageAction.GO_TO_LAST_CHAPTER;
                readController.previousPage();
                Analytics.onEvent(this, "yuedu001");
                break;

            case R.id.btn_bookmark://书签
                toggleBookmark();
                break;

            case R.id.button_setting://设置的弹出框
                showSettingsPanel();
                Analytics.onEvent(this, "yuedu008");
                break;

            case R.id.btn_download:
                Analytics.onEvent(this, "yuedu007");
                break;

            case R.id.btn_back_actionbar:
                finish();
                break;

            case R.id.button_chapter_list://章节列表
                // The chapter list opens only once the import status is 0; onDataLoaded hides the
                // menu first so the popup is not drawn over it.
                if (readController.getBook() != null
                        && readController.getBook().getImportStatus() != 0) {
                    showToast(getString(R.string.message_handle_chapters_not_done));
                } else {
                    onDataLoaded();
                    action = PageAction.GO_TO_CHAPTER_LIST;
                    ensureChapterPopup();
                    chapterPopup.show();
                }
                Analytics.onEvent(this, "yuedu003");
                break;
            case R.id.read_mode_theme:
                // The label is read before the toggle, so it names the mode being switched to:
                // "todaymode" while night theme is on.
                Analytics.onEventWithLabel(this, "shezhi007", ReadSettings.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
                toggleNightMode();
                break;
            case R.id.button_read_setting:
                startActivity(new Intent(LocalBookReaderActivity.this, SettingActivity.class));
                Analytics.onEvent(this, "shezhi011");
                onDataLoaded();
                break;
            case R.id.float_mode_icon:
                toggleNightMode();
                // Here the label is read after the toggle, so the same starting state gives the
                // opposite label from read_mode_theme.
                Analytics.onEventWithLabel(this, "shezhi012", ReadSettings.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
            default:
                break;
        }
    }

    //阅读模式与背景的选择事件
    @Override
    public void onCheckedChanged(IRadioGroup group, int checkedId) {
        // SOFT and "shezhi003" stay the result for any id the switch does not list.
        String event = "shezhi003";
        ReadSettings.ReadMode selectedMode = ReadSettings.ReadMode.SOFT;
        ReadSettings.ReadMode currentMode = ReadSettings.getInstance().getReadMode();
        switch (checkedId) {
            case R.id.read_mode_soft:
                selectedMode = ReadSettings.ReadMode.SOFT;
                event = "shezhi003";
                break;

            case R.id.read_mode_clean:
                selectedMode = ReadSettings.ReadMode.CLEAN;
                event = "shezhi006";
                break;

            case R.id.read_mode_light:
                selectedMode = ReadSettings.ReadMode.LIGHT;
                event = "shezhi005";
                break;

            case R.id.read_mode_safe_eye:
                selectedMode = ReadSettings.ReadMode.SAFE_EYE;
                event = "shezhi004";
                break;

            case R.id.reader_set_bg_1:
                selectedMode = ReadSettings.ReadMode.BG1;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_2:
                selectedMode = ReadSettings.ReadMode.BG2;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_3:
                selectedMode = ReadSettings.ReadMode.BG3;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_4:
                selectedMode = ReadSettings.ReadMode.BG4;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_5:
                selectedMode = ReadSettings.ReadMode.BG5;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_6:
                selectedMode = ReadSettings.ReadMode.BG6;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_7:
                selectedMode = ReadSettings.ReadMode.BG7;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_8:
                selectedMode = ReadSettings.ReadMode.BG8;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_9:
                selectedMode = ReadSettings.ReadMode.BG9;
                event = "shezhi006";
                break;
            case R.id.reader_set_bg_10:
                selectedMode = ReadSettings.ReadMode.BG10;
                event = "shezhi006";
                break;
        }
        // Acts only if the mode changes or night theme is on. Example: current SOFT with night
        // off, choosing SOFT does nothing. Choosing any mode while in night theme stores the mode
        // and leaves night theme through toggleNightMode, which applies the theme again; otherwise
        // readerView.cancelTurn is called.
        if (currentMode != selectedMode || ReadSettings.getInstance().isNightTheme()) {
            Analytics.onEvent(this, event);
            ReadSettings.getInstance().setReadMode(selectedMode);
            if (ReadSettings.getInstance().isNightTheme()) {//退出夜间模式
                toggleNightMode();
            } else {
                readerView.cancelTurn();
            }
        }


    }

    //上一页
    @Override
    public void onPrePage() {
        LogUtil.debug(TAG, "prePage()");
        // Set before the controller call so that, if a new chapter loads, onContentLoaded opens
        // its last page and jumpToPage uses PRE_PAGE.
        action = PageAction.GO_TO_LAST_PAGE;
        if (readerView.isChapterLoaded()) {
            return;
        }
        readController.previousPage();
    }

    //下一页
    @Override
    public void onNextPage() {
        LogUtil.debug(TAG, "nextPage()");
        action = PageAction.GO_TO_NEXT_PAGE;
        // The next page is requested only when no turn is in progress; a false result from
        // nextPage calls restoreAutoMode.
        if (!readerView.isPageTurning() && !readController.nextPage()) {
            restoreAutoMode();
        }
    }

    /**
     * Maps the shared action to a ReadView action: GO_TO_LAST_PAGE gives PRE_PAGE, GO_TO_NEXT_PAGE
     * gives NEXT_PAGE, every other action gives JUMP_PAGE. startIndex is a page index within the
     * chapter the view currently holds.
     */
    public void jumpToPage(int startIndex) {
        ReadView.PageAction jumpMode = ReadView.PageAction.JUMP_PAGE;
        if (action == PageAction.GO_TO_LAST_PAGE) {
            jumpMode = ReadView.PageAction.PRE_PAGE;
        } else if (action == PageAction.GO_TO_NEXT_PAGE) {
            jumpMode = ReadView.PageAction.NEXT_PAGE;
        }
        //跳到当前章节中指定的页
        readerView.performAction(startIndex, jumpMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        LogUtil.info(TAG, "onKeyDown");
        // Every key press restarts the sleep timer; the menu key opens the menu unless menuLocked
        // is set, and is consumed.
        resetSleepTimer();
        if (keyCode == KeyEvent.KEYCODE_MENU && !menuLocked) {//控制菜单
            showMenu();
            onEventWithValue("yuedu009", "frommenu", 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only drags by the user change and store the brightness; changes made in code are
        // ignored.
        if (fromUser) {
            TaskUtils.setBrightness(LocalBookReaderActivity.this, progress);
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

    private void showSettingsPanel() {
        if (bottomMenu != null) {
            bottomMenu.showContentBar();
        }
    }


    // override from ContentManager.ContentView
    @Override
    public void showProgress(String msg) {
        // Only the exact message "error" gives feedback; all other progress messages are dropped.
        if ("error".equals(msg)) {
            showToast(getString(R.string.message_read_fail));
        }
    }

    @Override
    public void onViewsReady() {
    }

    @Override
    public void onChapterInfoReady(BookModels.ChapterMeta chapterBookmark) {

    }

    @Override
    public void onBookInfoLoaded(BookModels.BookData bookData, boolean sameBook) {
        // Chooses what to do from the import status. Status 0 with no chapters starts an import
        // behind a dialog that the user can tap to cancel and close. Status 0 with chapters
        // resumes reading. Status 1 resumes the unfinished import in the background while reading
        // resumes. Status 2 starts an import behind the dialog, and chapterCallback.onSuccess
        // resumes reading. Any other status does nothing.
        if (readController.getBook() != null) {
            switch (readController.getBook().getImportStatus()) {
                case 0:
                    if (readController.getBook().getTotalChapter() == 0) {
                        chapterLoader = new BookImporter();
                        chapterLoader.generateBookmarks(readController.getBook(), chapterCallback);
                        loadingDialog.setMessage(getString(R.string.message_handle_chapters));
                        // Tapping the dialog cancels the import and closes the reader.
                        loadingDialog.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (chapterLoader != null)
                                    chapterLoader.cancel();
                                finish();
                            }
                        });
                    } else {
                        readController.resumeReading();
                    }
                    break;

                case 1:
                    chapterLoader = new BookImporter();
                    chapterLoader.generateBookmarks(readController.getBook(), chapterCallback);
                    readController.resumeReading();
                    break;

                case 2:
                    chapterLoader = new BookImporter();
                    chapterLoader.generateBookmarks(readController.getBook(), chapterCallback);
                    loadingDialog.setMessage(getString(R.string.message_handle_chapters));
                    loadingDialog.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chapterLoader != null)
                                chapterLoader.cancel();
                            finish();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Called when a chapter is loaded
     *
     * @param chapter      the data to load, or null
     * @param requestedIdx the chapter that was requested
     */
    @Override
    public void onContentLoaded(BookModels.ChapterContent chapter, int requestedIdx) {
        // The dialog is hidden rather than dismissed so reloadReader can show it again.
        loadingDialog.hide();
        if (chapter == null) {
            return;
        }
        // The chapter is laid out into pages first; the view then gets those pages and the
        // controller's page count.
        Page chapterContent = readSettingsHelper.parseChapter2(chapter, readController.getCurrentPage());
        readerView.openChapter(chapterContent, readController.getPageCount());

        // FIRST_LOAD and GO_TO_ANOTHER_SOURCE use the book's saved page index when it is 0 or
        // more. GO_TO_LAST_PAGE uses the last page (12 pages gives 11). GO_TO_BOOKMARK maps the
        // pending bookmark's offset to a page. Any other action keeps page 0.
        int startIndex = 0;
        switch (action) {
            case FIRST_LOAD:
            case GO_TO_ANOTHER_SOURCE:
                int pageIdx = readController.getBook().getPageIndex();
                if (pageIdx >= 0)
                    startIndex = pageIdx;
                break;

            case GO_TO_LAST_PAGE://上一页
                startIndex = readerView.getTotalPageNum() - 1;//获取最后一页
                break;
            case GO_TO_NEXT_PAGE:
                break;
            case GO_TO_BOOKMARK:
                if (pendingBookmark == null) {
                    break;
                }
                startIndex = findChapterIndex(chapterContent, pendingBookmark.getStartOffset());
                break;

        }
        jumpToPage(startIndex);

        // The page has changed, so a visible menu updates its bookmark icon.
        if (bottomMenu != null && bottomMenu.isShowing()) {
            bottomMenu.updateBookmarkIcon();
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


    private void toggleNightMode() {
        // Flips the night flag, hides the menu and applies the theme ThemeManager now reports.
        ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());
        onDataLoaded();
        onReadStateChanged(ThemeManager.getInstance().getCurrentTheme());
    }

    /**
     * 切换阅读器书签显示
     */
    private void toggleBookmark() {
        // showClickGuide returns the bookmark on the current page, if there is one, so this method
        // toggles between removing and adding.
        LocalBookMark book = showClickGuide();// 判断是否包含书签
        if (book != null) {//移除书签
            readController.removeBookmark(book);
            bottomMenu.setBookmarked(false);
            showToast(getString(R.string.message_imported_deleted));
            Analytics.onEvent(this, "bendi014");
        } else {//添加书签
            Page chap = readerView.getCurChapter();
            if (chap == null || chap.content == null) {
                return;
            }
            // The new bookmark points at the start offset of the page's first line and uses that
            // line's trimmed text.
            PageLayouter.PageSection section = chap.getSection(readerView.getCurPageIdx());
            int offset = chap.lines[section.firstLine].startOffset;
            String bookmarkText = chap.content.subSequence(offset, chap.lines[section.firstLine].endOffset).toString().trim();
            // On a chapter's first page whose first line contains the chapter title, the second
            // line is used instead when the page has one, so the bookmark text is not just the
            // title.
            if (readerView.getCurPageIdx() == 0 && bookmarkText.contains(readController.getCurrentChapter().getTitle())
                    && (section.firstLine + 1) < section.endLine) {
                offset = chap.lines[section.firstLine + 1].startOffset;
                bookmarkText = chap.content.subSequence(offset, chap.lines[section.firstLine + 1].endOffset).toString().trim();
            }
            int start = chap.lines[0].startOffset;
            int end = chap.lines[chap.lines.length - 1].endOffset;
            // percentage is the offset's position within the chapter's text; read adds it to the
            // getCurrentPage value and divides by the chapter count. Example: value 3, halfway
            // through, 10 chapters gives (3 + 0.5) / 10 = 0.35.
            double percentage = ((double) offset - start) / (end - start);
            double read = (readController.getCurrentPage() + percentage) / (readController.getChapters().size());
            //把书签添加到controller中
            readController.addBookmark(offset, bookmarkText, read);
            bottomMenu.setBookmarked(true);

            // FLAG_3 gives a one-time message: the first bookmark added shows a different toast,
            // and the flag is then marked shown.
            if (!DisposableFlags.getInstance().isAvailable(DisposableFlags.FLAG_3)) {
                showToast(getString(R.string.message_bookmark_added));
            } else {
                showToast(getString(R.string.message_bookmark_added_first_time));
                DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_3);
            }
            Analytics.onEvent(this, "bendi013");
        }
        // Reached after a removal or a successful add; the early return for a page with no content
        // leaves the menu open.
        bottomMenu.hide();   // 消失菜单栏
    }


    // override from ChapterBookmarkWindow.ChapterBookmarkSelectListener
    //In ChapterBookMarkWindow selected
    @Override
    public void onChapterSelected(int chapterIndex) {
        // action is not changed here, so the page chosen in onContentLoaded follows the action set
        // earlier; opening the list sets GO_TO_CHAPTER_LIST, which gives page 0.
        readController.jumpToPage(chapterIndex);
    }

    // override from ChapterBookmarkWindow.ChapterBookmarkSelectListener
    @Override
    public void onBookmarkSelected(LocalBookMark bookmark) {

        // A bookmark in the current chapter only needs a page jump. A bookmark in another chapter
        // is stored and applied in onContentLoaded once that chapter arrives.
        if (bookmark.getCidx() == readController.getCurrentPage()) {//跳转页面
            // The bookmark's chapter is already shown, so its offset is mapped to a page index
            // directly.
            jumpToPage(findChapterIndex(readerView.getCurChapter(),
                    bookmark.getStartOffset()));
        } else {//跳转到别的页面
            action = PageAction.GO_TO_BOOKMARK;
            pendingBookmark = bookmark;
            readController.jumpToPage(bookmark.getCidx());
        }
    }

    private int findChapterIndex(Page chapter, long offset) {
        if (chapter == null || chapter.lines == null || chapter.sections == null) {
            return 0;
        }
        Line[] lines = chapter.lines;
        List<PageSection> sections = chapter.sections;
        int line = 0;//找的是行
        for (line = 0; line < lines.length; line++) {
            if (offset >= lines[line].startOffset && offset < lines[line].endOffset) {
                break;
            }
        }
        if (line >= lines.length) {
            line = 0;
        }
        int ret = 0;
        for (int i = 0; i < sections.size(); i++) {
            // Picks the page whose line range [firstLine, endLine) contains the found line; if
            // none matches, the first page (0) is returned.
            if (line >= sections.get(i).firstLine && line < sections.get(i).endLine) {
                ret = i;
                break;
            }
        }
        return ret;
    }


    /**
     * Returns the first bookmark whose getCidx equals the controller's getCurrentPage and whose
     * start offset lies in [first line start, last line end) of the page on screen, or null if
     * none matches or no chapter is loaded.
     */
    public LocalBookMark showClickGuide() {
        //当前页的的行与分段
        if (readerView.getCurChapter() == null) {
            return null;
        }
        Line[] pageLines = readerView.getCurChapter().lines;
        PageSection pageSec = readerView.getCurChapter().sections.get(readerView.getCurPageIdx());
        int bookMarkStartPos = pageLines[pageSec.firstLine].startOffset;
        int bookMarkEndPos = pageLines[pageSec.endLine - 1].endOffset;
        //获取BookMarkList
        List<LocalBookMark> bmList = readController.getBookmarks();
        LocalBookMark ret = null;
        for (LocalBookMark bookMark : bmList) {
            if (bookMark.getStartOffset() >= bookMarkStartPos
                    && bookMark.getStartOffset() < bookMarkEndPos
                    && bookMark.getCidx() == readController.getCurrentPage()) {
                ret = bookMark;
                break;
            }
        }
        return ret;
    }

    /**
     * Measures progress at the end of the current page: the chapter fraction is (page end −
     * chapter start) / (chapter end − chapter start), added to the getCurrentPage value and
     * divided by the chapter count. Example: last page with value 4 of 5 chapters gives (4 + 1) /
     * 5 = 1.0. A null chapter list gives 0.
     */
    private double computeReadProgress() {
        Page chapter = readerView.getCurChapter();
        int end = chapter.lines[chapter.getSection(readerView.getCurPageIdx()).endLine - 1].endOffset;
        int start = chapter.lines[0].startOffset;
        double localReadProgress = ((double) end - start) / (chapter.lines[chapter.lines.length - 1].endOffset - start);
        if (readController.getChapters() == null) {
            return 0;
        }
        return (readController.getCurrentPage() + localReadProgress) / (readController.getChapters().size());
    }

    public String getBookName() {
        if (readController.getBook() != null) {
            return readController.getBook().getBname();
        }
        return "";
    }

    /**
     * Each page-progress report is stored together with the overall progress, but only once a
     * controller exists.
     */
    @Override
    protected void onPageProgress(int pageIndex, int totalPage) {
        if (readController != null) {
            readController.saveProgress(pageIndex, totalPage, computeReadProgress());
        }
    }

    @Override
    protected void onConfigurationUpdated(Configuration newConfig) {
        // A rotation or size change alters displayMetrics.heightPixels, so the popup's height is
        // applied again.
        updatePopupHeight();
    }


    /**
     * Only the menu action is handled here; all others go to the base class. While menuLocked is
     * set, the touch is consumed without opening the menu.
     */
    @Override
    public boolean onClick(ReadView.MenuRequestListener.MenuAction action) {
        //controlMenu
        if (action != ReadView.MenuRequestListener.MenuAction.Menu) {
            return super.onClick(action);
        }
        if (menuLocked) {
            return true;
        }
        showMenu();
        //上报统计数据
        onEventWithValue("yuedu009", "fromtouch", 1);
        return true;
    }

    public void showMenu() {
        if (bottomMenu != null) {
            bottomMenu.show();
        }
    }

    @Override
    public void onDataLoaded() {
       // Several handlers use this to close the bottom menu before opening a popup, a settings
       // screen or a new theme.
       if(bottomMenu!=null)
           bottomMenu.hide();//隐藏菜单
    }


}
