/*
 * Provides a full-screen transparent menu over the local reader with three parts: a top bar (back,
 * title, bookmark), a bottom bar (chapter navigation, chapter list, settings, float mode) and a
 * content toolbar (font size, brightness, theme, read mode, rotation, font). Clicks, seek-bar
 * changes and radio checks are handed to the owning LocalBookReaderActivity, which is also asked
 * whether the current position is bookmarked. show slides the top and bottom bars in after a short
 * delay. hide animates the visible bars out, and the end of the top bar's slide triggers a delayed
 * dismiss. release dismisses at once and releases the helper objects.
 */
package com.zalratec.localreader;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.activity.readview.AutoSpeakController;
import com.zalratec.activity.readview.FontSwitcher;
import com.zalratec.activity.readview.ReadViewActionBinder;
import com.zalratec.activity.readview.ScreenRotationToggle;
import com.zalratec.view.IRadioGroup;
import com.suku.book.R;

import unnamed.BaseDialog;
import unnamed.ReadSettings;

public class ReadMenuDialog extends BaseDialog {
    /**
     * Built in initAnimations; the end of slideTopAnim is what dismisses the dialog after hide.
     */
    private Animation slideDownAnim;
    private Animation slideTopAnim;
    private Animation slideUpAnim;
    private Animation fadeOutAnim;

    View topBar;
    View bottomBar;
    View contentBar;

    private ImageView bookmarkButton;
    private TextView systemBrightnessButton = null;

    private ScreenRotationToggle rotationHelper;
    private ReadViewActionBinder autoRefreshHelper;
    private AutoSpeakController autoSpeakHelper;
    private FontSwitcher fontHelper;

    /**
     * Owner of the dialog and receiver of most of its UI events.
     */
    LocalBookReaderActivity activity;

    public ReadMenuDialog(LocalBookReaderActivity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.localbook_dialog_content_bar);

        initAnimations();
        initActionBars();

        // Stretches the window to full screen with no dimming and a transparent background, so the
        // reading view stays visible around the bars.
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.0f;
        this.onWindowAttributesChanged(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void show() {
        super.show();

        // The bars start hidden so they can slide in; hideMainBars also hides the content toolbar.
        topBar.setVisibility(View.GONE);
        hideMainBars();
        // After 200 ms, the bookmark icon is refreshed from whether activity.showClickGuide()
        // returns a non-null value, and then the top and bottom bars slide in.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean hasMark = activity.showClickGuide() != null;
                bookmarkButton.setImageResource(hasMark ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);

                topBar.startAnimation(slideDownAnim);
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(slideUpAnim);
            }
        }, 200);
    }

    @Override
    public void hide() {
        // Only bars that are still visible are animated out. Dismissal comes from the end of
        // slideTopAnim, so if the top bar is already gone this call hides the bars but leaves the
        // dialog showing.
        if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(fadeOutAnim);
        }
        if (contentBar != null && contentBar.getVisibility() != View.GONE) {
            contentBar.setVisibility(View.GONE);
            contentBar.startAnimation(fadeOutAnim);
        }
        if (topBar != null && topBar.getVisibility() != View.GONE) {
            topBar.setVisibility(View.GONE);
            topBar.startAnimation(slideTopAnim);
        }
    }

    private void initActionBars() {
        bottomBar = findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);

        ImageView imageView = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        imageView.setOnClickListener(activity);
        // The float mode icon reflects the night theme setting as read when the bars are built.
        imageView.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);
        // Returning true consumes every touch that lands on the bottom bar, so none is passed on
        // from it.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // top actionbar
        topBar = findViewById(R.id.layout_top_actionbar);
        bookmarkButton = (ImageView) findViewById(R.id.btn_bookmark);
        topBar.findViewById(R.id.btn_back_actionbar).setOnClickListener(activity);
        TextView titleView = (TextView) topBar.findViewById(R.id.text_view_title_on_actionbar);
        titleView.setText(activity.getBookName());
        bookmarkButton.setOnClickListener(activity);
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Each helper binds one view to the activity and is kept so release can free it.
        autoRefreshHelper = new ReadViewActionBinder();
        View view = findViewById(R.id.btn_auto_refresh);
        autoRefreshHelper.bind(view, activity);
        autoSpeakHelper = new AutoSpeakController();
        view = findViewById(R.id.btn_auto_speak);
        autoSpeakHelper.bind(view, activity);

        // A click on dialog_bars hides the menu while it is showing, which then leads to dismissal
        // through the top bar animation.
        findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    hide();
                }
            }
        });

        initContentToolbar();
    }

    /**
     * Lets the activity set the icon state directly; updateBookmarkIcon instead asks the activity.
     */
    public void setBookmarked(boolean isBookmarked) {
        bookmarkButton.setImageResource(isBookmarked ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    private void initAnimations() {
        // Starts 1.1 of its own height above its place and settles at its place, so the top bar
        // enters from fully off its position; each slide lasts 300 ms.
        slideDownAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.1f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideDownAnim.setDuration(300);

        // Moves the top bar up by its full height; when it ends, dismiss is called.
        slideTopAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        slideTopAnim.setDuration(300);
        slideTopAnim.setAnimationListener(new Animation.AnimationListener() {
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

        // Enters from one full height below its place; it is used for the bottom bar and the
        // content toolbar.
        slideUpAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideUpAnim.setDuration(300);

        fadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    }

    /**
     * Calls the base dismiss directly, skipping the delayed override, then releases each helper
     * that was created; helpers are null if onCreate never ran.
     */
    public void release() {
        super.dismiss();
        if (rotationHelper != null) {
            rotationHelper.unbind();
        }
        if (autoRefreshHelper != null) {
            autoRefreshHelper.unbind();
        }
        if (autoSpeakHelper != null) {
            autoSpeakHelper.release();
        }
        if (fontHelper != null) {
            fontHelper.release();
        }
    }

    @Override
    public void dismiss() {
        // The base dismiss runs 100 ms later; release uses the base method to close at once
        // instead.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReadMenuDialog.super.dismiss();
            }
        }, 100);
    }

    private void initContentToolbar() {
        contentBar = findViewById(R.id.layout_content_toolbar);
        contentBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.button_inc_font).setOnClickListener(activity);
        findViewById(R.id.button_dec_font).setOnClickListener(activity);
        findViewById(R.id.button_read_setting).setOnClickListener(activity);

        rotationHelper = new ScreenRotationToggle();
        View button = findViewById(R.id.button_rotation);
        rotationHelper.bind(button, activity);

        // seek bar
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        seekBar.setOnClickListener(activity);
        seekBar.setOnSeekBarChangeListener(activity);
        // The brightness range is 0 to 242, filled from the stored brightness setting.
        seekBar.setMax(242);
        seekBar.setProgress(ReadSettings.getInstance().getBrightness());

        // system brightness button
        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        systemBrightnessButton.setSelected(ReadSettings.getInstance().isSystemBrightness());

        // day/night button
        Button dayNightButton = (Button) findViewById(R.id.read_mode_theme);
        dayNightButton.setOnClickListener(activity);
        // The theme button shows the mode it would switch to: in night theme it reads day mode and
        // is selected.
        if (ReadSettings.getInstance().isNightTheme()) {
            dayNightButton.setText(activity.getString(R.string.day_mode));
            dayNightButton.setSelected(true);
        } else {
            dayNightButton.setText(activity.getString(R.string.night_mode));
            dayNightButton.setSelected(false);
        }

        // The stored brightness is applied again only when it is not negative.
        int index = ReadSettings.getInstance().getBrightness();
        if (index >= 0) {
            seekBar.setProgress(index);
        }

        // Checks the radio button whose id matches the stored read mode.
        IRadioGroup rg = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        rg.checkRadioButton(ReadSettings.getInstance().getReadMode().id);
        rg.setOnCheckedChangeListener(activity);
        rg.setSameCheckedEnable(true);

        fontHelper = new FontSwitcher();
        button = findViewById(R.id.read_font_radio_group);
        fontHelper.bind(button, activity);
    }

    private void hideMainBars() {
        bottomBar.setVisibility(View.GONE);
        contentBar.setVisibility(View.GONE);
    }

    /**
     * Swaps the bottom bar for the content toolbar and slides the toolbar up; it does nothing when
     * the dialog is not showing.
     */
    public void showContentBar() {
        if (!isShowing()) {
            return;
        }
        hideMainBars();
        contentBar.setVisibility(View.VISIBLE);
        contentBar.startAnimation(slideUpAnim);
    }

    public void updateBookmarkIcon() {
        bookmarkButton.setImageResource(activity.showClickGuide() != null ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    /**
     * Back presses go to the activity's onKeyDown, whose result is returned; other keys get the
     * dialog's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (activity != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return activity.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
