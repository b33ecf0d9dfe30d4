/*
 * Implements the reading menu as an animated dialog over WapContentActivity. initViews inflates
 * the layout and wires a top bar, a bottom bar and a content toolbar. It routes most buttons to
 * the activity and binds helper controllers for auto refresh, auto speak, rotation and fonts,
 * which release() tears down. The bottom area shows one panel at a time: each show method calls
 * hideAllBars before revealing its own panel, and the downloading and prepare panels are inflated
 * from ViewStubs on first use. show() and dismiss() both act after a Handler delay, while hide()
 * only animates the bars away and leaves the dialog up.
 */
package com.zalratec.activity.readview;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.activity.WapContentActivity;
import com.zalratec.view.IRadioGroup;
import com.suku.book.R;

import unnamed.AnimatedDialog;
import unnamed.Job;
import unnamed.ReadSettings;

public class WapReadMenu extends AnimatedDialog implements ReadMenu {
    private View topBar;
    View bottomBar;
    View contentToolbar;

    /**
     * Null until the matching show method inflates its ViewStub; every method that uses these
     * views checks for null first.
     */
    View prepareView;
    View downloadingView;
    private ImageView floatModeIcon;

    WapContentActivity activity;
    private TextView titleText;
    private String title;
    private ImageView backButton;
    private TextView systemBrightnessButton;
    /**
     * Remembers the last requested float-mode visibility, so initBottomBar can apply it when
     * setFloatModeVisible ran before the views existed.
     */
    private boolean floatModeVisible;

    private ReadViewActionBinder autoRefreshController;
    private ScreenRotationToggle rotationController;
    private AutoSpeakController autoSpeakController;
    private FontSwitcher fontController;

    /**
     * No views are created here; every field that points into the layout stays null until
     * initViews runs.
     */
    public WapReadMenu(WapContentActivity activity) {
        super(activity);
        downloadingView = null;
        prepareView = null;
        systemBrightnessButton = null;
        this.activity = activity;
    }

    @Override
    public void setTitle(String title) {
        // The field is kept because show() writes it to titleText again once the bars slide in.
        this.title = title;
        if (titleText != null) {
            titleText.setText(this.title);
        }
    }

    @Override
    public String getTitle() {
        // Reads the view rather than the field, so before initViews this returns "" even if
        // setTitle was called.
        if (titleText == null) {
            return "";
        }

        String title = titleText.getText().toString();
        if (TextUtils.isEmpty(title)) {
            return "";
        }

        return title;
    }

    @Override
    public void setSystemBrightnessSelected(boolean select) {
        // Skipped before the content toolbar is built and when the state does not change, so
        // ReadSettings is written only on a real change.
        if (systemBrightnessButton == null || select == systemBrightnessButton.isSelected()) {
            return;
        }

        systemBrightnessButton.setSelected(select);
        ReadSettings.getInstance().setSystemBrightness(select);
    }

    @Override
    public void initViews() {
        // initTopBar must run before initBottomBar, because initBottomBar sets the image of
        // backButton, which initTopBar assigns.
        setContentView(R.layout.wap_content_trans_toolbar);
        initTopBar();
        initBottomBar();

        initContentToolbar();
    }

    private void initTopBar() {
        topBar = (View) findViewById(R.id.layout_top_actionbar);
        titleText = (TextView) topBar.findViewById(R.id.text_view_title_on_actionbar);
        backButton = (ImageView) topBar.findViewById(R.id.btn_back_actionbar);
        backButton.setOnClickListener(activity);
        topBar.findViewById(R.id.btn_menu_actionbar).setOnClickListener(activity);

        // Both helpers bind to buttons inside the top bar and take over those buttons' click
        // handling.
        autoRefreshController = new ReadViewActionBinder();
        autoRefreshController.bind(topBar.findViewById(R.id.btn_auto_refresh), activity);
        autoSpeakController = new AutoSpeakController();
        autoSpeakController.bind(topBar.findViewById(R.id.btn_auto_speak), activity);

        // 屏蔽点击
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initBottomBar() {
        bottomBar = (View) findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);

        // The middle float-mode icon gets its day or night image here; its visibility comes from
        // the stored flag.
        floatModeIcon = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_mid);
        floatModeIcon.setOnClickListener(activity);
        floatModeIcon.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.ic_add_bookshelf_night : R.drawable.ic_add_bookshelf);
        setFloatModeVisible(floatModeVisible);

        ImageView floatModeButton = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        floatModeButton.setOnClickListener(activity);
        floatModeButton.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);
        ImageView floatModeLeftButton = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_left);
        floatModeLeftButton.setOnClickListener(activity);
        floatModeLeftButton.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.ic_mode_wap_night : R.drawable.ic_mode_wap);

        backButton.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.ic_trans_night : R.drawable.ic_trans);

        // 屏蔽点击
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The font radio group is looked up in the whole dialog, not inside the bottom bar.
        fontController = new FontSwitcher();
        fontController.bind(findViewById(R.id.read_font_radio_group), activity);
    }

    /**
     * Hides every bottom-area panel, including the bottom bar itself, but leaves topBar alone.
     */
    private void hideAllBars() {
        if (prepareView != null) {
            prepareView.setVisibility(View.GONE);
        }

        if (downloadingView != null) {
            downloadingView.setVisibility(View.GONE);
        }

        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        if (contentToolbar != null) {
            contentToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // Everything starts hidden. After 150 ms the top and bottom bars slide in and the stored
        // title is applied again, while the content toolbar and the download panels stay hidden
        // until their own show methods run.
        super.show();
        activity.applyHideBarsMode();
        topBar.setVisibility(View.GONE);
        hideAllBars();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topBar.setVisibility(View.VISIBLE);
                topBar.startAnimation(slideInFromTop);

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(slideInFromBottom);
                titleText.setText(title);
            }
        }, 150);
    }

    @Override
    public void showContentToolbar() {
        // 仅在菜单显示时才切换到内容工具栏
        if (isShowing()) {
            // Panels are swapped, not stacked: the current bottom panel, including the bottom bar,
            // is hidden first.
            hideAllBars();

            contentToolbar.setVisibility(View.VISIBLE);
            contentToolbar.startAnimation(slideInFromBottom);
        }
    }

    @Override
    public void release() {
        // Calls the inherited dismiss directly, so unlike dismiss() here the dialog closes without
        // the 100 ms delay, and only then are the helpers released.
        super.dismiss();

        if (rotationController != null) {
            rotationController.unbind();
        }

        if (autoRefreshController != null) {
            autoRefreshController.unbind();
        }

        if (autoSpeakController != null) {
            autoSpeakController.release();
        }

        if (fontController != null) {
            fontController.release();
        }
    }

    @Override
    public void dismiss() {
        // The close is posted 100 ms later on the calling thread's Looper. WapReadMenu.super
        // reaches the inherited dismiss from inside the anonymous Runnable, where plain super
        // would mean the anonymous class's own superclass, Object.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WapReadMenu.super.dismiss();
            }
        }, 100);
    }

    @Override
    public void showDownloadingView() {
        if (isShowing()) {
            hideAllBars();

            // A ViewStub can be inflated only once, after which it is replaced in the hierarchy.
            // The inflated view is therefore kept in the field, and later calls only make it
            // visible again.
            if (downloadingView == null) {
                downloadingView = ((ViewStub) findViewById(R.id.stub_downloading)).inflate();
            } else if (downloadingView.getVisibility() == View.GONE) {
                downloadingView.setVisibility(View.VISIBLE);
            }

            downloadingView.setAnimation(slideInFromBottom);
        }
    }

    @Override
    public void hideDownloadingView() {
        // Closes the bars through hide(), which also restores the activity's bars mode, but only
        // while the downloading panel is showing.
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            hide();
        }
    }

    @Override
    public void updateDownloadProgress(int progress, Job.JobState state) {
        // Does nothing until the panel has been inflated. The same value drives both the bar and
        // the text; for example, 42 gives a bar at 42 and the text "42%". The state label defaults
        // to the downloading text and is replaced only for WAITING and PAUSE.
        if (downloadingView != null) {
            ProgressBar bar = (ProgressBar) downloadingView.findViewById(R.id.progress_bar_book_downloading);
            bar.setProgress(progress);
            TextView text = (TextView) downloadingView.findViewById(R.id.text_view_downloading_percent);
            text.setText(progress + "%");

            String stateMsg = getContext().getString(R.string.book_downloading);
            switch (state) {
                case WAITING:
                    stateMsg = getContext().getString(R.string.book_waiting);
                    break;
                case PAUSE:
                    stateMsg = getContext().getString(R.string.book_paused);
                    break;
                default:
                    break;
            }

            TextView bookDownloading = (TextView) downloadingView.findViewById(R.id.text_view_book_downloading);
            bookDownloading.setText(stateMsg);
        }
    }

    @Override
    public void showPrepareDownloading() {
        if (isShowing()) {
            hideAllBars();

            // Uses the same stub handling as the downloading panel. The listeners and texts are
            // set again on every call, and both download buttons report to the activity.
            if (prepareView == null) {
                prepareView = ((ViewStub) findViewById(R.id.stub_prepare_downloading)).inflate();
            } else if (prepareView.getVisibility() == View.GONE) {
                prepareView.setVisibility(View.VISIBLE);
            }

            prepareView.startAnimation(slideInFromBottom);

            TextView downloadAll = (TextView) prepareView.findViewById(R.id.button_download_all);
            downloadAll.setOnClickListener(activity);
            downloadAll.setText(activity.getString(R.string.download_all_book));

            TextView downloadCurrent = (TextView) prepareView.findViewById(R.id.button_download_after);
            downloadCurrent.setText(activity.getString(R.string.download_book_from_this_chapter));
            downloadCurrent.setOnClickListener(activity);

            TextView tips = (TextView) prepareView.findViewById(R.id.text_view_tip);
            tips.setVisibility(View.VISIBLE);
            tips.setText(R.string.wap_cache_tips);
        }
    }

    @Override
    public void hide() {
        // Unlike dismiss, this keeps the dialog showing and only slides out the visible panels.
        // topBar is animated out whenever it exists, whatever its visibility.
        activity.applyShowBarsMode();

        if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(slideOutToBottom);
        }
        if (contentToolbar != null && contentToolbar.getVisibility() != View.GONE) {
            contentToolbar.setVisibility(View.GONE);
            contentToolbar.startAnimation(slideOutToBottom);
        }
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            downloadingView.startAnimation(slideOutToBottom);
        }
        if (prepareView != null && prepareView.getVisibility() != View.GONE) {
            prepareView.setVisibility(View.GONE);
            prepareView.startAnimation(slideOutToBottom);
        }
        if (topBar != null) {
            topBar.setVisibility(View.GONE);
            topBar.startAnimation(slideOutToTop);
        }
    }

    private void initContentToolbar() {
        contentToolbar = (View) findViewById(R.id.layout_content_toolbar);
        contentToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.button_inc_font).setOnClickListener(activity);
        findViewById(R.id.button_dec_font).setOnClickListener(activity);
        // The activity listener set here on the rotation button is replaced when the rotation
        // toggle is bound below, because its refreshLabel installs its own click listener.
        findViewById(R.id.button_rotation).setOnClickListener(activity);
        findViewById(R.id.button_read_setting).setOnClickListener(activity);

        rotationController = new ScreenRotationToggle();
        rotationController.bind(findViewById(R.id.button_rotation), activity);

        SeekBar brightnessBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        brightnessBar.setOnClickListener(activity);
        brightnessBar.setOnSeekBarChangeListener(activity);
        // The bar's range is 0 to 242. The stored brightness is applied once unconditionally, and
        // again below only when it is non-negative.
        brightnessBar.setMax(242);
        brightnessBar.setProgress(ReadSettings.getInstance().getBrightness());

        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        systemBrightnessButton.setSelected(ReadSettings.getInstance().isSystemBrightness());

        Button nightSwitch = (Button) findViewById(R.id.read_mode_theme);
        nightSwitch.setOnClickListener(activity);
        // The night switch names the other mode: under the night theme it shows the day mode label
        // and is selected.
        if (ReadSettings.getInstance().isNightTheme()) {
            nightSwitch.setText(activity.getString(R.string.day_mode));
            nightSwitch.setSelected(true);
        } else {
            nightSwitch.setText(activity.getString(R.string.night_mode));
            nightSwitch.setSelected(false);
        }

        int bright = ReadSettings.getInstance().getBrightness();
        if (bright >= 0) {
            brightnessBar.setProgress(bright);
        }

        IRadioGroup group = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        // The radio button matching the current read mode's id is checked before the activity
        // listener is attached.
        group.checkRadioButton(ReadSettings.getInstance().getReadMode().id);
        group.setOnCheckedChangeListener(activity);
        group.setSameCheckedEnable(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key goes to the activity only while the bottom bar is visible; otherwise, and
        // for every other key, the dialog's own handling applies.
        if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
                return activity.onKeyDown(keyCode, event);
            }

            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * This method and the next two have no effect for this menu.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void setFontMode(boolean fontMode) {

    }

    @Override
    public void bindContainer(ViewGroup container) {

    }

    @Override
    public void setFloatModeVisible(boolean visible) {
        // The flag is stored even when the icon does not exist yet, and initBottomBar applies it
        // once the icon is created.
        floatModeVisible = visible;
        if (floatModeIcon != null) {
            floatModeIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void hideFloatMode() {
        // Acts only while the icon is visible; going through setFloatModeVisible also clears the
        // stored flag.
        if (floatModeIcon != null && floatModeIcon.getVisibility() == View.VISIBLE) {
            setFloatModeVisible(false);
        }
    }

    @Override
    public int getMenuType() {
        return 1;
    }
}
