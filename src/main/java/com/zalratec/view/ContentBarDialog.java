/*
 * Shows the reading screen's overlay as a full-screen, transparent dialog over ContentActivity.
 * The overlay holds a top action bar, a bottom action bar, a settings toolbar and two download
 * panels that are inflated only when first needed. Every show method for a bottom-area panel first
 * calls hideAllPanels, so at most one of them is visible at a time. Most controls send their
 * clicks to the owning activity; the inner TopBar handles its own buttons and the local/update
 * mode switch, reading and writing session state in BookCache. hide() fades the panels out and
 * slides the top bar away, and the end of that slide calls the delayed dismiss(); dismissBars() is
 * the immediate teardown that also releases the bound helpers.
 */
package com.zalratec.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.ReaderWebActivity;
import com.zalratec.activity.WebViewActivity;
import com.zalratec.activity.readview.AutoSpeakController;
import com.zalratec.activity.readview.FontSwitcher;
import com.zalratec.activity.readview.ReadViewActionBinder;
import com.zalratec.activity.readview.ScreenRotationToggle;
import com.zalratec.BookCache;
import com.zalratec.control.BookGetter;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.BaseDialog;
import unnamed.BookModels;
import unnamed.Job;
import unnamed.MessageDialog;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;
import unnamed.StringUtils;

public class ContentBarDialog extends BaseDialog {
    /**
     * Owning activity; it also serves as the click, seek-bar and checked-change listener for most
     * controls wired below.
     */
    ContentActivity activity;
    TopBar topBar;
    View bottomBar;
    View toolbarLayout;
    /**
     * Cache guide overlay; refreshTopBar shows it, and tapping it hides it and turns the guide
     * setting off.
     */
    View guideView = null;
    /**
     * Stays null until showDownloading first inflates its ViewStub, so every other use checks for
     * null.
     */
    View downloadingView = null;
    /**
     * Created on the first showBars call and reused, so pending dim-restore messages can be
     * cancelled.
     */
    HideBarHandler menuHandler = null;
    /**
     * slideUp brings bottom panels in; slideIn and slideOut move the top bar, and the end of
     * slideOut dismisses the dialog.
     */
    private Animation slideUpAnim;
    private Animation slideOutAnim;
    private Animation slideInAnim;
    private Animation fadeOutAnim;
    /**
     * Read only in refreshTopBar, where it decides whether pointIndicator is shown.
     */
    private boolean locked = false;
    /**
     * Inflated on the first showPrepareDownload call; null until then.
     */
    View prepareView = null;
    private View pointIndicator;
    private TextView brightnessButton = null;
    /**
     * The helpers are created in initToolbar and in the TopBar constructor and are released in
     * dismissBars; they are null if the dialog was never created.
     */
    private ScreenRotationToggle rotationHelper;
    private ReadViewActionBinder autoRefreshHelper;
    private AutoSpeakController autoSpeakHelper;
    private FontSwitcher fontHelper;

    /**
     * Only stores the activity; views and helpers are built in onCreate, so topBar and the panels
     * are null until the dialog is first shown.
     */
    public ContentBarDialog(ContentActivity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
    }

    /**
     * requestWindowFeature must come before setContentView, or Android rejects the feature
     * request. The window is then stretched to fill the screen, with no dimming and a transparent
     * background, so the page underneath stays visible around the bars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_content_bar);
        initAnimations();
        initBottomBar();
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.dimAmount = 0.0f;
        onWindowAttributesChanged(attributes);
        window.setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * Clears FLAG_DIM_BEHIND at once and queues message 50, which sets it again after 800 ms.
     * Removing pending messages first means repeated calls restart the delay instead of stacking
     * it: calls at 0 ms and 500 ms give a single restore at 1300 ms.
     */
    public void showBars() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        onWindowAttributesChanged(attributes);
        if (menuHandler == null) {
            menuHandler = new HideBarHandler();
        }
        menuHandler.removeMessages(50);
        menuHandler.sendEmptyMessageDelayed(50, 800);
    }

    /**
     * Writes the setting only when the value differs from the button's selected state, so repeated
     * calls with the same value do nothing. Before initToolbar has run, brightnessButton is null
     * and the call is ignored.
     */
    public void setSystemBrightness(boolean value) {
        if (brightnessButton != null && value != brightnessButton.isSelected()) {
            brightnessButton.setSelected(value);
            ReadSettings.getInstance().setSystemBrightness(value);
        }
    }

    /**
     * Wires the bottom-bar buttons to the activity, then builds the top bar, the toolbar and the
     * guide. All of them are looked up in the layout set by onCreate.
     */
    private void initBottomBar() {
        bottomBar = findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);
        pointIndicator = bottomBar.findViewById(R.id.point_indicator);
        ImageView float_icon =  (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        float_icon.setOnClickListener(activity);
        // Both float-mode icons take their day or night drawable from the theme at the moment this
        // runs.
        float_icon.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);
        ImageView float_icon_left =  (ImageView) bottomBar.findViewById(R.id.float_mode_icon_left);
        float_icon_left.setOnClickListener(activity);
        float_icon_left.setImageResource(ReadSettings.getInstance().isNightTheme() ?R.drawable.ic_mode_wap_night:R.drawable.ic_mode_wap);

        // Consuming every touch stops taps on the bar from reaching the full-screen dialog_bars
        // view beneath it, whose click would hide the overlay.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });// 取消穿透
        View topBarView = findViewById(R.id.layout_top_actionbar);
        topBar = new TopBar(topBarView);
        topBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });// 取消穿透

        // A tap on any empty area of the overlay, meaning any area not covered by a bar that
        // consumes touches, hides the panels.
        findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    hide();
                }
            }
        });

        initToolbar();

        // Tapping the guide turns the guide setting off, so refreshTopBar will not show it again.
        guideView = findViewById(R.id.guide_view);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);
                ReadSettings.getInstance().setShowCacheGuide(false);
            }
        });
    }

    /**
     * Offsets are fractions of each view's own size. slideIn moves the view from 1.1 heights above
     * its place down to its place. slideOut moves it up by one height. slideUp moves it from one
     * height below up to its place. Each lasts 150 ms.
     */
    private void initAnimations() {
        slideInAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.1f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideInAnim.setDuration(150);

        slideOutAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        slideOutAnim.setDuration(150);
        // The top bar's exit animation ends the dialog: hideTopBar starts it, and onAnimationEnd
        // calls the overridden dismiss(), which waits another 100 ms.
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideUpAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideUpAnim.setDuration(150);

        fadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    }


    /**
     * super.show() runs first so that, on the first show, onCreate has built topBar before it is
     * used. The top bar and every bottom panel are hidden at once. After 150 ms the top bar is
     * refreshed and slides in, and the bottom bar slides up.
     */
    @Override
    public void show() {
        super.show();
        topBar.rootView.setVisibility(View.GONE);
        hideAllPanels();

        // The no-argument Handler binds to the calling thread's Looper, so show must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topBar.refreshTopBar();

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(slideUpAnim);

                // After refreshTopBar has picked the mode from the session, the radio selection is
                // set again from the current book's cached flag when BookCache has a book.
                if (BookCache.isAvailable()) {
                    if (topBar != null) {
                        topBar.selectMode(BookCache.getBookInfo().isCached());
                    }
                }
            }
        }, 150);
    }

    /**
     * Hides the bottom-area panels at once, without animation. The top bar is left as it is.
     */
    private void hideAllPanels() {
        if (prepareView != null) {
            prepareView.setVisibility(View.GONE);
        }
        if (downloadingView != null) {
            downloadingView.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        if (toolbarLayout != null) {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only acts while the dialog is showing, which also means onCreate has set toolbarLayout. Any
     * other bottom panel is replaced by the toolbar.
     */
    public void showToolbar() {
        if (isShowing()) {
            hideAllPanels();
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.startAnimation(slideUpAnim);
        }
    }

    /**
     * On the first call, inflating the stub both creates the panel and makes it visible. Later
     * calls only make it visible again if it was gone.
     */
    public void showDownloading() {
        if (isShowing()) {
            hideAllPanels();

            if (downloadingView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.stub_downloading);
                downloadingView = stub.inflate(); // 首次初始化，包含了显示的动作
            } else if (downloadingView.getVisibility() == View.GONE) {
                downloadingView.setVisibility(View.VISIBLE);
            }

            downloadingView.setAnimation(slideUpAnim);
        }
    }

    /**
     * Hides the whole overlay, but only when the download panel is currently visible.
     */
    public void hideDownloading() {
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            hide();
        }
    }

    /**
     * Does nothing until the download panel has been inflated. For example, percent 45 sets the
     * bar to 45 and the label to "45%". The status text is the "downloading" string unless the
     * state is WAITING or PAUSE; any other state keeps the default.
     */
    public void updateDownloadProgress(int percent, Job.JobState state) {
        if (downloadingView != null) {
            ((ProgressBar) downloadingView.findViewById(R.id.progress_bar_book_downloading))
                    .setProgress(percent);
            ((TextView) downloadingView.findViewById(R.id.text_view_downloading_percent))
                    .setText(percent + "%");

            String str = getContext().getString(R.string.book_downloading);
            switch (state) {
                case WAITING:
                    str = getContext().getString(R.string.book_waiting);
                    break;
                case PAUSE:
                    str = getContext().getString(R.string.book_paused);
                    break;
            }
            ((TextView) downloadingView.findViewById(R.id.text_view_book_downloading))
                    .setText(str);
        }
    }

    /**
     * 显示开始下载的提示界面
     *
     * @param remainSize  剩余下载书籍大小
     * @param tip         提示信息
     */
    public void showPrepareDownload(long[] remainSize, String tip) {
        // Only acts while the dialog is showing. remainSize must hold at least two entries. Entry
        // 0 labels the download-all button. Entry 1 labels the download-from-this-chapter button,
        // and when it is 0 that button only shows a "cached" toast instead of calling the
        // activity.
        if (isShowing()) {
            hideAllPanels();

            if (prepareView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.stub_prepare_downloading);
                prepareView = stub.inflate(); // 首次初始化，包含了显示的动作
            } else if (prepareView.getVisibility() == View.GONE) {
                prepareView.setVisibility(View.VISIBLE);
            }

            prepareView.startAnimation(slideUpAnim);
            TextView button = (TextView) prepareView.findViewById(R.id.button_download_all);
            button.setOnClickListener(activity);
            // The label is built as the item text followed by, in parentheses, the "total" string
            // joined with TaskUtils' formatted size.
            button.setText(String.format("%s(%s)", activity.getString(R.string.download_all_book),
                    activity.getString(R.string.total) + TaskUtils.formatSize(remainSize[0])));

            button = (TextView) prepareView.findViewById(R.id.button_download_after);
            if (remainSize[1] != 0) {
                button.setText(String.format("%s(%s)", activity.getString(R.string.download_book_from_this_chapter),
                        activity.getString(R.string.total) + TaskUtils.formatSize(remainSize[1])));
                button.setOnClickListener(activity);
            } else {
                button.setText(String.format("%s(%s)", activity.getString(R.string.download_book_from_this_chapter),
                        activity.getString(R.string.book_has_cached)));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showToast(activity.getString(R.string.book_has_cached));
                    }
                });
            }

            TextView textView = (TextView) prepareView.findViewById(R.id.text_view_tip);
            // With a null tip the tip line is hidden, so an older tip does not stay on screen from
            // a previous call.
            if (tip == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(tip);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The immediate teardown path: it calls BaseDialog's dismiss directly, skipping the 100 ms
     * delay of the override, then releases each helper that was created.
     */
    public void dismissBars() {
        super.dismiss();
        if (rotationHelper != null) rotationHelper.unbind();
        if (autoRefreshHelper != null) autoRefreshHelper.unbind();
        if (autoSpeakHelper != null) autoSpeakHelper.release();
        if (fontHelper != null) fontHelper.release();
    }

    /**
     * Dismissal is put off by 100 ms, and BaseDialog's dismiss is reached through
     * ContentBarDialog.super. A show() made inside that window is still followed by the dismissal.
     */
    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ContentBarDialog.super.dismiss();
            }
        }, 100);
    }

    /**
     * Does not call Dialog.hide, so the window stays up while the panels animate. Each visible
     * panel is set to GONE and then plays the fade-out. Hiding the top bar starts slideOut, whose
     * end dismisses the dialog.
     */
    @Override
    public void hide() {
        if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(fadeOutAnim);
        }

        if (toolbarLayout != null && toolbarLayout.getVisibility() != View.GONE) {
            toolbarLayout.setVisibility(View.GONE);
            toolbarLayout.startAnimation(fadeOutAnim);
        }

        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            downloadingView.startAnimation(fadeOutAnim);
        }

        if (prepareView != null && prepareView.getVisibility() != View.GONE) {
            prepareView.setVisibility(View.GONE);
            prepareView.startAnimation(fadeOutAnim);
        }

        if (topBar != null) {
            topBar.hideTopBar();
        }
    }

    /**
     * Builds the settings toolbar. It blocks touches from passing through, sends the font,
     * rotation, brightness, theme and read-mode controls to the activity, and binds the rotation
     * and font helpers that dismissBars later releases.
     */
    private void initToolbar() {
        toolbarLayout = findViewById(R.id.layout_content_toolbar);
        toolbarLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });// 取消穿透
        findViewById(R.id.button_inc_font).setOnClickListener(activity);
        findViewById(R.id.button_dec_font).setOnClickListener(activity);
        findViewById(R.id.button_rotation).setOnClickListener(activity);
        findViewById(R.id.button_read_setting).setOnClickListener(activity);

        rotationHelper = new ScreenRotationToggle();
        rotationHelper.bind(findViewById(R.id.button_rotation), activity);

        SeekBar brightness = (SeekBar) findViewById(R.id.seek_bar_brightness);
        brightness.setOnClickListener(activity);
        brightness.setOnSeekBarChangeListener(activity);
        // The brightness slider runs from 0 to 242. Its changes go to the activity as the seek-bar
        // listener.
        brightness.setMax(242);
        brightness.setProgress(ReadSettings.getInstance().getBrightness());

        brightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        brightnessButton.setOnClickListener(activity);
        brightnessButton.setSelected(ReadSettings.getInstance().isSystemBrightness());

        Button theme = (Button) findViewById(R.id.read_mode_theme);
        theme.setOnClickListener(activity);
        // The theme button is labelled with the mode it would switch to: in night theme it reads
        // "day mode" and is selected.
        if (ReadSettings.getInstance().isNightTheme()) {
            theme.setText(activity.getString(R.string.day_mode));
            theme.setSelected(true);
        } else {
            theme.setText(activity.getString(R.string.night_mode));
            theme.setSelected(false);
        }
        int value = ReadSettings.getInstance().getBrightness();
        if (value >= 0) {
            brightness.setProgress(value);
        }
        // The read-mode group starts checked on the id of the current read mode, and changes are
        // reported to the activity.
        IRadioGroup readMode = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        readMode.checkRadioButton(ReadSettings.getInstance().getReadMode().id);
        readMode.setOnCheckedChangeListener(activity);
        readMode.setSameCheckedEnable(true);

        fontHelper = new FontSwitcher();
        fontHelper.bind(findViewById(R.id.read_font_radio_group), activity);
    }

    /**
     * Controls the top action bar: the title with its mode drop-down, the local/update mode radio
     * group, the overflow menu, and the clear-cache and re-cache buttons. titleIds gives the menu
     * items in order, and indexes 0 to 3 match the cases in showMenu's listener.
     */
    class TopBar implements View.OnClickListener, IRadioGroup.CheckedChangeListener {
        private View rootView;
        private ImageView backIcon;
        private TextView titleView;
        private IRadioGroup modeGroup;
        private OptionMenuDialog menuDialog;
        private int[] titleIds = new int[]{
                R.string.intro_page_name,
                R.string.source,
                R.string.feedback,
                R.string.community};

        /**
         * Besides wiring its own buttons, it creates the outer dialog's auto-refresh and
         * auto-speak helpers, so those exist once initBottomBar has run. The overflow menu is
         * built on its first use.
         */
        public TopBar(View view) {
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.text_view_title_on_actionbar);
            modeGroup = (IRadioGroup) view.findViewById(R.id.local_mode_radio_group);
            modeGroup.setOnCheckedChangeListener(this);

            view.findViewById(R.id.btn_back_actionbar).setOnClickListener(this);
            view.findViewById(R.id.btn_menu_actionbar).setOnClickListener(this);
            view.findViewById(R.id.btn_clean_cached_data).setOnClickListener(this);
            view.findViewById(R.id.btn_recache_book).setOnClickListener(this);
            // 自动刷新
            autoRefreshHelper = new ReadViewActionBinder();
            autoRefreshHelper.bind(view.findViewById(R.id.btn_auto_refresh), activity);
            autoSpeakHelper = new AutoSpeakController();
            autoSpeakHelper.bind(view.findViewById(R.id.btn_auto_speak), activity);
            backIcon = (ImageView) view.findViewById(R.id.btn_back_actionbar);

            menuDialog = null;
        }

        /**
         * Selects the radio button that matches the session's mode and slides the bar in. When the
         * current book's chapter list is cached, the title gets a down arrow and opens the mode
         * group on tap, and the guide appears if its setting is on and the screen is in portrait.
         * Otherwise the arrow and the click handler are removed.
         */
        public void refreshTopBar() {
            selectMode(BookCache.getSession().isLocalMode());

            rootView.startAnimation(slideInAnim);

            if (BookGetter.getInstance().isChapterListCached(
                    BookCache.bookId)) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        activity.getResources().getDrawable(R.drawable.actionbar_down),
                        null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0f));
                titleView.setOnClickListener(this);

                if (ReadSettings.getInstance().isShowCacheGuide() &&
                        getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    guideView.setVisibility(View.VISIBLE);
                }
            } else {
                titleView.setCompoundDrawables(null, null, null, null);
                titleView.setOnClickListener(null);
            }
            if (locked) {
                pointIndicator.setVisibility(View.VISIBLE);
            } else {
                pointIndicator.setVisibility(View.GONE);
            }
            backIcon.setImageResource(ReadSettings.getInstance().isNightTheme()?R.drawable.ic_trans_night:R.drawable.ic_trans);
            rootView.setVisibility(View.VISIBLE);
        }

        /**
         * Starts slideOut, whose end dismisses the dialog. An expanded mode group is collapsed, so
         * the next show starts with it closed and the down arrow back on the title.
         */
        public void hideTopBar() {
            rootView.setVisibility(View.GONE);
            rootView.startAnimation(slideOutAnim);
            if (modeGroup.getVisibility() == View.VISIBLE) {
                toggleModeGroup();
            }
        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        /**
         * Checks the local-mode radio button when localMode is true, and the update-mode button
         * otherwise.
         */
        public void selectMode(boolean localMode) {
            RadioButton view = (RadioButton) modeGroup
                    .findViewById(localMode ? R.id.rb_local_mode
                            : R.id.rb_update_mode);
            view.setChecked(true);
        }

        @Override
        public void onClick(View v) {
            if (v == rootView) {
                toggleModeGroup();
                return;
            }
            // The back button in this bar only shows a toast. The title toggles the mode group.
            // Clear-cache and re-cache each log their own analytics event.
            switch (v.getId()) {
                case R.id.btn_back_actionbar:
                    activity.showToast("当前模式不支持查看源网页");
                    break;
                case R.id.btn_menu_actionbar:
                    showMenu();
                    break;
                case R.id.text_view_title_on_actionbar:
                    toggleModeGroup();
                    break;
                case R.id.btn_clean_cached_data:
                    confirmClearCache();
                    Analytics.onEvent(getContext(),"yuedu012");
                    break;
                case R.id.btn_recache_book:
                    recacheBook();
                    Analytics.onEvent(getContext(),"yuedu013");
                    break;
            }
        }

        /**
         * Selecting the mode that is already active does nothing. Going to local mode needs a
         * cached chapter list: with one, the session switches and the book reloads; without one,
         * the overlay hides and the activity is asked to prepare a download with an explanatory
         * message. The event is logged in both cases. Going to update mode switches only if the
         * session is currently local.
         */
        @Override
        public void onCheckedChanged(IRadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_local_mode:
                    if (!BookCache.getSession().isLocalMode()) {
                        if (BookGetter.getInstance().isChapterListCached(
                                BookCache.bookId)) {
                            BookCache.getSession().setLocalMode(true);

                            activity.showToast(activity
                                    .getString(R.string.in_local_mode));
                            activity.reloadBook();
                            hide();
                        } else {
                            hide();
                            activity.prepareDownload(activity
                                    .getString(R.string.download_before_go_to_local_mode));
                        }

                        Analytics.onEventWithValue(getContext(),"yuedu011",
                                "tooffline", 1);
                    }

                    break;
                case R.id.rb_update_mode:
                    if (BookCache.getSession().isLocalMode()) {
                        BookCache.getSession().setLocalMode(false);

                        activity.showToast(activity
                                .getString(R.string.in_update_mode));
                        activity.reloadBook();
                        hide();

                        Analytics.onEventWithValue(getContext(),"yuedu011",
                                "toonline", 1);
                    }

                    break;
            }
        }

        /**
         * Flips the mode group's visibility and swaps the title arrow to match, pointing up when
         * the group is open. Every call logs an event, including calls from hideTopBar and from
         * the clear-cache confirmation.
         */
        private void toggleModeGroup() {
            if (modeGroup.getVisibility() == View.GONE) {
                titleView
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                activity.getResources().getDrawable(
                                        R.drawable.actionbar_up),
                                null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0f));
                modeGroup.setVisibility(View.VISIBLE);
            } else {
                titleView
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                activity.getResources().getDrawable(
                                        R.drawable.actionbar_down),
                                null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0f));
                modeGroup.setVisibility(View.GONE);
            }
            Analytics.onEvent(getContext(),"yuedu010");
        }

        /**
         * The menu is built once and reused. It is 130 dp wide, anchored to the top end, inset 15
         * dp from the end edge, and placed the action-bar height minus 2 dp down, so it overlaps
         * the bar by 2 dp. Dimming is turned off.
         */
        private void showMenu() {
            if (menuDialog == null) {
                menuDialog = new OptionMenuDialog(activity, titleIds);
                menuDialog.setSkipWindowType(true);
                WindowManager.LayoutParams attributes = menuDialog.getWindow().getAttributes();
                attributes.width = TaskUtils.dpToPx(130.0f);
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                attributes.gravity = Gravity.TOP | Gravity.END;
                attributes.x = TaskUtils.dpToPx(15.0f);
                attributes.y = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height) - TaskUtils.dpToPx(2.0f);
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                menuDialog.setListener(new OptionMenuDialog.OnItemClickListener() {
                    @Override
                    public void onClick(int index) {
                        // The overlay hides before any item runs, and the index chooses the action
                        // in titleIds order.
                        hide();
                        switch (index) {
                            case 0:
                                //阅读页简介
                                BookIntroPage.start(activity, BookCache.bookId, "content");
                                break;
                            case 1:
                                //查看源网页
                                BookModels.ChapterMeta chapter = activity.getReadController().getCurrentChapter();
                                // The source page opens only when the read controller has a
                                // current chapter.
                                if (chapter != null) {
                                    activity.showChapterSource(chapter.url);
                                }
                                break;
                            case 2:
                                //意见反馈
                                String feedbackUrl = activity.getFeedbackUrl();
                                // The feedback page opens only when the URL is not blank, but the
                                // event is logged either way.
                                if (!StringUtils.isBlank((CharSequence) feedbackUrl)) {
                                    activity.startActivity(new Intent(activity, ReaderWebActivity.class)
                                            .putExtra("title", activity.getString(titleIds[index]))
                                            .putExtra("url", feedbackUrl));
                                }
                                activity.onEvent("shezhi010");
                                break;
                            case 3:
                                //进入书评区
                                WebViewActivity.start(activity,
                                        AppConfig.getInstance().formatUrl(
                                                "BOOKREVIEW_URL", BookCache.bookId));
                                activity.onEvent("yuedu006");
                                break;
                        }
                    }
                });
            }
            menuDialog.show();
        }

        /**
         * Asks for confirmation first. On confirm it flips the mode group. If the book's chapter
         * list is cached, it removes the book from the shelf, resets the cache record's start and
         * chapter markers to -1, and selects update mode. It always shows the "cleaned" toast and
         * hides the overlay.
         */
        private void confirmClearCache() {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(R.string.alert_title));
            dialog.setMessage(activity
                    .getString(R.string.clean_cache_check_message));
            dialog.setConfirmButton(activity.getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleModeGroup();

                            if (BookGetter.getInstance()
                                    .isChapterListCached(
                                            BookCache.bookId)) {
                                BookGetter.getInstance().removeBookFromShelf(
                                        BookCache.bookId
                                );
                                BookCache.getCachedRecord().setCacheStart(-1);
                                BookCache.getCachedRecord().setCacheChn(-1);
                                selectMode(false);
                            }
                            activity.showToast(activity
                                    .getString(R.string.cache_has_cleaned));
                            hide();
                        }
                    });
            dialog.setNegativeButton(activity.getString(R.string.cancel),
                    null);
            dialog.show();
        }

        /**
         * Shows a loading state while the book is refreshed from the current chapter source. An
         * error, null data or an empty chapter list each end with the network-failure toast and
         * hide the overlay. On success the book replaces the current one, the session leaves local
         * mode, update mode is selected, and the activity is asked to prepare a download with no
         * tip.
         */
        private void recacheBook() {
            activity.showLoading();
            BookGetter.getInstance().asyncRefreshBookDefault(BookCache.getSession(),
                    BookCache.getChapterSource(),
                    new BookGetter.LoadCallback<BookModels.BookData>() {
                        @Override
                        public void onError(int error) {
                            activity.hideLoading();
                            activity.showToast(activity
                                    .getString(R.string.recached_failed_as_network));
                            hide();
                        }

                        @Override
                        public void onSuccess(BookModels.BookData data, boolean complete, int count) {
                            activity.hideLoading();
                            if (data == null || data.isChapterListEmpty()) {
                                activity.showToast(activity
                                        .getString(R.string.recached_failed_as_network));
                                hide();
                            } else {
                                BookCache.setCurrentBook(data);
                                BookCache.getSession().setLocalMode(false);
                                selectMode(false);
                                activity.prepareDownload(null);
                            }
                        }
                    });
        }
    }

    /**
     * The new value shows only on the next refreshTopBar, which runs when show() is called.
     */
    public void setLocked(boolean value) {
        this.locked = value;
    }

    /**
     * The back key goes to the activity, so the overlay does not close itself by default. Other
     * keys, or a null activity, use the dialog's usual handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            return activity.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handles message 50 from showBars by setting FLAG_DIM_BEHIND again. It runs on the thread
     * that created it in showBars.
     */
    private class HideBarHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 50:
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    onWindowAttributesChanged(attributes);
                    break;
            }
        }
    }
}
