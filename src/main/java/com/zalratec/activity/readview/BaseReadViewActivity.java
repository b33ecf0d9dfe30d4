/*
 * Hosts a book reader screen that keeps exactly one ReadView inside contentFrame and swaps its
 * implementation to match the page-turn animation setting or an active auto mode (auto-refresh or
 * auto-speak). Auto modes are entered by wrapping the current view and left by rebuilding the
 * plain view through setReaderMode with isRestore true. Lifecycle callbacks keep the sleep timer,
 * display metrics, drawer height, brightness and system bars in step with ReadSettings.
 * contentFrame, rootView and readSettingsHelper must be assigned before onCreate reaches
 * reloadReader and before onResume runs, because both dereference them without checks. Subclasses
 * supply the status bar, progress handling and configuration hooks.
 */
package com.zalratec.activity.readview;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.control.ThemeManager;
import com.zalratec.view.AutoRefreshDialog;
import com.zalratec.view.AutoRefreshReaderView;
import com.zalratec.view.AutoSpeakDialog;
import com.zalratec.view.AutoSpeakReaderView;
import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.NoneReaderView;
import com.zalratec.view.ReadView;
import com.zalratec.view.VerticalReaderView;
import com.zalratec.view.WapReaderView;
import com.zalratec.widget.ErrorView;
import com.suku.book.R;
import com.utils.SleepTimer;
import com.utils.TaskUtils;

import unnamed.LogUtil;
import unnamed.PageLayouter;
import unnamed.ReadSettings;
import unnamed.ReaderHost;
import unnamed.ScreenUtils;
import unnamed.SystemUiUtils;

/**
 * Implements the dialog, menu, page-turn and host callbacks so the dialogs and the reader view all
 * report back to this one activity.
 */
public abstract class BaseReadViewActivity extends BaseActivity implements
        AutoRefreshDialog.AutoRefreshListener,
        AutoSpeakDialog.AutoSpeakListener, ReadView.MenuRequestListener, ReadView.PageTurnListener, ReaderHost {

    /**
     * setReaderMode installs an implementation that resets the sleep timer before forwarding
     * chapter and percent to the abstract onPageProgress.
     */
    public interface PageChangedListener {
        void onPageProgress(int chapterIndex, int percent);
    }

    protected static final String TAG = "BaseReadViewActivity";


    /**
     * Created lazily in onClick and set to null by reloadReader and onReadStateChanged, so the
     * next menu request builds a fresh dialog; onDestroy dismisses whichever instance is still
     * held.
     */
    private AutoRefreshDialog autoRefreshDialog = null;

    private AutoSpeakDialog autoSpeakDialog = null;

    /**
     * Started through resetSleepTimer on resume, page progress and key release, and stopped in
     * onPause; it must exist before onResume, so onCreate builds it first.
     */
    private SleepTimer sleepTimer;


    /**
     * Shared rebuild path for onCreate, onNewIntent and theme changes: refreshes metrics and bars,
     * rebuilds the reader, reapplies brightness and may show the tap guide.
     */
    private void reloadReader() {
        displayMetrics = getResources().getDisplayMetrics();
        initStatusBar();
        applyDefaultNavBar();
        // isRestore true forces replacement even while an auto mode is active, so any auto-refresh
        // or auto-speak view is dropped here.
        setReaderMode(true, this.getReadMode());
        if (ReadSettings.getInstance().isSystemBrightness()) {
            TaskUtils.useSystemBrightness(this);
        } else {
            TaskUtils.setBrightness(this, ReadSettings.getInstance().getBrightness());
        }
        showClickGuide();
        autoRefreshDialog = null;
        autoSpeakDialog = null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        sleepTimer = new SleepTimer(getApplicationContext(), getClass().getName());

        reloadReader();

        // Watches the system auto-rotate setting so updateOrientation runs whenever the user
        // toggles it; onDestroy unregisters the same observer.
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
                accelerometerObserver);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // instanceof is false for null, so no null check is needed; onStop starts the foreground
        // service only while auto-speak is active and onStart stops it again.
        if (readerView instanceof AutoSpeakReaderView) {
            ((AutoSpeakReaderView) readerView).stopForegroundService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (readerView != null && readerView instanceof AutoSpeakReaderView) {
            ((AutoSpeakReaderView) readerView).startForegroundService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resetSleepTimer();

        // Metrics are re-read and passed to readSettingsHelper before setReaderMode and relayout,
        // so the layout uses the current screen size.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.displayMetrics = displayMetrics;

        readSettingsHelper.updateSize(this);

        // isRestore false leaves an active auto view in place; the view is still re-wired to
        // listeners and re-attached to contentFrame.
        setReaderMode(false, this.getReadMode());

        updateOrientation();

        if (readerView != null) {
            // onPause stops auto-refresh through onShow; here it restarts through onHide2 unless
            // the auto-refresh dialog is open, in which case scrolling stays stopped until the
            // dialog closes.
            if (readerView instanceof AutoRefreshReaderView) {
                boolean isShow = false;
                if (this.autoRefreshDialog != null && this.autoRefreshDialog.isShowing()) {
                    isShow = true;
                }
                if (!isShow) {
                    this.onHide2();
                }
            }
            readerView.relayout();
        }


        // Sets the drawer height to the y of ScreenUtils.getReadViewSize, creating full-width
        // params when none exist; the same block appears in onReadStateChanged, updateLayoutHeight
        // and onConfigurationChanged.
        if (drawerLayout != null) {
            ViewGroup.LayoutParams layoutParams = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getReadViewSize(this);
            if (layoutParams != null) {
                layoutParams.height = point.y;
            } else {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        point.y);
            }
            drawerLayout.setLayoutParams(layoutParams);
        }

        applySystemUi(shouldShowSystemUi());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity instance is reused for the new intent, so the reader is rebuilt as on first
        // creation.
        reloadReader();
    }


    @Override
    protected void onPause() {
        super.onPause();

        sleepTimer.stop();

        if (readerView != null && readerView instanceof AutoRefreshReaderView) {
            // Stops auto-refresh scrolling while the activity is not in the foreground.
            this.onShow();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (readerView != null) {

            readerView.refreshPage();
        }

        if (autoRefreshDialog != null) {
            autoRefreshDialog.dismiss();
        }

        if (autoSpeakDialog != null) {
            autoSpeakDialog.dismiss();
        }

        if (accelerometerObserver != null) {
            getContentResolver().unregisterContentObserver(accelerometerObserver);
        }
    }


    protected ViewGroup rootView;

    protected ReadView readerView;


    /**
     * Theme change handler: rebuilds the reader, re-shows the error view if it was visible, resets
     * the dialogs and the drawer height, and always reports the change as handled.
     */
    public boolean onReadStateChanged(ThemeManager.ThemeMode newMode) {
        reloadReader();
        if (isErrorViewShowing()) {
            showErrorView();
        }

        autoRefreshDialog = null;
        autoSpeakDialog = null;

        if (drawerLayout != null) {
            ViewGroup.LayoutParams layoutParams = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getReadViewSize(this);
            if (layoutParams != null) {
                layoutParams.height = point.y;
            } else {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        point.y);
            }
            drawerLayout.setLayoutParams(layoutParams);
        }

        return true;
    }



    protected PageAction action;

    /**
     * Kinds of navigation request that can be stored in action.
     */
    public enum PageAction {
        GO_TO_CHAPTER_LIST,
        GO_TO_ANOTHER_SOURCE,
        FIRST_LOAD,
        GO_TO_LAST_CHAPTER,
        GO_TO_NEXT_CHAPTER,
        GO_TO_LAST_PAGE,
        GO_TO_NEXT_PAGE,
        GO_TO_BOOKMARK
    }


    /**
     * Same drawer-height update as in onResume, exposed for subclasses.
     */
    protected void updateLayoutHeight() {
        if (drawerLayout != null) {
            ViewGroup.LayoutParams layoutParams = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getReadViewSize(this);
            if (layoutParams != null) {
                layoutParams.height = point.y;
            } else {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        point.y);
            }
            drawerLayout.setLayoutParams(layoutParams);
        }
    }



    protected PageLayouter readSettingsHelper;

    protected DrawerLayout drawerLayout;

    protected DisplayMetrics displayMetrics;

    protected ErrorView errorView;

    protected FrameLayout contentFrame;


    /**
     * Read fresh from ReadSettings on every call, so a changed animation type takes effect on the
     * next setReaderMode.
     */
    protected ReadSettings.AnimationType getReadMode() {
        return ReadSettings.getInstance().getAnimationType();
    }

    /**
     * With no reader, builds a fresh view for the animation type. With a reader and (isRestore or
     * no auto mode), swaps only when the type differs, passing the old view in, except
     * WapReaderView, which gets refreshPage on the old view and is built without it. Example: a
     * HorizontalReaderView with type Shangxia and isRestore false becomes new
     * VerticalReaderView(this, old); an AutoSpeakReaderView with isRestore false stays as it is.
     */
    protected void setReaderMode(boolean isRestore, ReadSettings.AnimationType animationType) {
        if (this.readerView != null) {
            if (isRestore || !isAutoMode()) {
                switch (animationType) {
                    case Shangxia:
                        if (!(this.readerView instanceof VerticalReaderView)) {
                            readerView = new VerticalReaderView(this, this.readerView);
                        }
                        break;

                    case None:
                        if (!(this.readerView instanceof NoneReaderView)) {
                            readerView = new NoneReaderView(this, readerView);
                        }
                        break;

                    case WebView:
                        if (!(this.readerView instanceof WapReaderView)) {
                            this.readerView.refreshPage();
                            readerView = new WapReaderView(this);
                        }
                        break;

                    default:
                        if (!(this.readerView instanceof HorizontalReaderView)) {
                            readerView = new HorizontalReaderView(this, this.readerView);
                        }
                        break;
                }
            }
        } else {
            switch (animationType) {
                case Shangxia:
                    readerView = new VerticalReaderView(this);
                    break;

                case None:
                    readerView = new NoneReaderView(this);
                    break;

                case WebView:
                    readerView = new WapReaderView(this);
                    break;

                default:
                    readerView = new HorizontalReaderView(this);
                    break;
            }
        }
        // Listeners and the page controller are set on every call because the view may have just
        // been replaced.
        readerView.setMenuRequestListener(this);
        readerView.setOnPageChangedListener(new PageChangedListener() {
            @Override
            public void onPageProgress(int chapterIndex, int percent) {
                resetSleepTimer();
                BaseReadViewActivity.this.onPageProgress(chapterIndex, percent);
            }
        });
        readerView.setPageController(this);

        // A view can belong to only one parent, so its current parent is emptied before it is
        // added to contentFrame; removeAllViews also drops any siblings in that parent.
        if (((View) readerView).getParent() != null) {
            ((ViewGroup) ((View) readerView).getParent()).removeAllViews();

        }

        contentFrame.removeAllViews();
        contentFrame.addView((View) readerView);
        // Clears any page turn left half-done on the view.
        readerView.cancelTurn();
    }

    /**
     * Leaves whichever auto mode is active through its exit callback; with a plain reader or no
     * reader it does nothing.
     */
    protected void restoreAutoMode() {
        if (readerView == null) {
            return;
        }
        if (readerView instanceof AutoRefreshReaderView) {
            onExit2();
        } else if (readerView instanceof AutoSpeakReaderView) {
            onExit();
        }
    }


    protected boolean isAutoMode() {
        return readerView != null
                && (readerView instanceof AutoRefreshReaderView || readerView instanceof AutoSpeakReaderView);
    }


    /**
     * Called through the listener installed in setReaderMode, after the sleep timer has been
     * reset.
     */
    protected abstract void onPageProgress(int chapterIndex, int percent);

    protected boolean clickGuideShown = false;

    public void onDataLoaded() {

    }


    @Override
    public boolean shouldApplyTheme(ThemeManager.ThemeMode themeMode) {
        return true;
    }

    /**
     * Dialog hidden: an auto-speak view picks up the settings chosen in the dialog.
     */
    @Override
    public void onHide() {
        if (readerView != null) {
            if (readerView instanceof AutoSpeakReaderView) {
                ((AutoSpeakReaderView) readerView).applySettings();
            }
        }
    }

    /**
     * Dialog shown: an auto-speak view pauses speech while the dialog is up.
     */
    @Override
    public void onShown() {
        if (readerView != null) {
            if (readerView instanceof AutoSpeakReaderView) {
                ((AutoSpeakReaderView) readerView).pause();
            }
        }
    }

    /**
     * Needs a current chapter. The old view is wrapped first, so the setReaderMode call that
     * follows sees an auto mode with isRestore false and only re-wires and re-attaches the
     * wrapper.
     */
    public void enterAutoSpeak() {
        if (readerView != null && !(readerView instanceof AutoSpeakReaderView)) {
            // 添加当前章节检查。
            if (readerView.getCurChapter() != null) {
                onEvent("yuedu020");
                this.readerView = new AutoSpeakReaderView(this, readerView);
                setReaderMode(false, this.getReadMode());
                showToast(R.string.enter_auto_speek);
            }
        }
    }

    /**
     * isRestore true replaces the auto-speak wrapper with the plain view for the current animation
     * type; any open dialog is closed and a toast shown.
     */
    @Override
    public void onExit() {
        if (readerView != null) {
            if (readerView instanceof AutoSpeakReaderView) {
                onEvent("yuedu024");
                this.setReaderMode(true, this.getReadMode());
                if (autoSpeakDialog != null && autoSpeakDialog.isShowing()) {
                    autoSpeakDialog.dismiss();
                }
                showToast(R.string.exit_auto_speek);
            }
        }
    }

    /**
     * Starts auto-refresh scrolling; onShow below stops it. onResume and onPause call these in
     * that pairing.
     */
    @Override
    public void onHide2() {
        if (readerView != null) {
            if (readerView instanceof AutoRefreshReaderView) {
                ((AutoRefreshReaderView) readerView).startRefresh();
            }
        }
    }

    @Override
    public void onShow() {
        if (readerView != null) {
            if (readerView instanceof AutoRefreshReaderView) {
                ((AutoRefreshReaderView) readerView).stopRefresh();
            }
        }
    }

    public void onLastChapter() {

    }

    protected void onReaderResume() {

    }

    protected abstract void onViewsReady();

    /**
     * Same wrapping sequence as enterAutoSpeak, but without the current-chapter check.
     */
    public void enterAutoRefresh() {
        if (readerView != null && !(readerView instanceof AutoRefreshReaderView)) {
            onEvent("yuedu015");
            this.readerView = new AutoRefreshReaderView(this, readerView);
            setReaderMode(false, this.getReadMode());
            showToast(R.string.enter_auto_refresh);
        }
    }

    /**
     * Mirror of onExit for auto-refresh: rebuilds the plain reader, closes the dialog if showing
     * and shows a toast.
     */
    @Override
    public void onExit2() {
        if (readerView != null) {
            if (readerView instanceof AutoRefreshReaderView) {
                onEvent("yuedu018");
                this.setReaderMode(true, this.getReadMode());
                if (autoRefreshDialog != null && autoRefreshDialog.isShowing()) {
                    autoRefreshDialog.dismiss();
                }
                showToast(R.string.exit_auto_refresh);
            }
        }
    }

    /**
     * Minutes become milliseconds: 5 gives 5 * 60000L = 300000. Zero or a negative value falls
     * back to the timer's default. The long literal keeps the product in long arithmetic.
     */
    protected void resetSleepTimer() {
        int minutes = ReadSettings.getInstance().getScreenOffMinutes();
        if (minutes > 0) {
            sleepTimer.start(minutes * 60000L);
        } else {
            sleepTimer.startDefault();
        }
    }

    // ===================================
    // Options
    // ===================================

    protected void changeFontSize(boolean increase) {
        // Font size levels run from 0 to 11; a step past either end returns without change.
        // Example: level 11 with increase returns at once, and level 3 with decrease stores 2.
        // readerView must be non-null because resetAnimation is called without a check.
        int level = ReadSettings.getInstance().getFontSizeLevel();
        if (increase && level == 11 || !increase && level == 0) {
            return;
        }

        level += increase ? 1 : -1;
        ReadSettings.getInstance().setFontSizeLevel(level);
        readerView.resetAnimation();
    }

    /**
     * Volume keys never turn pages during an auto mode, even when the setting is on.
     */
    protected boolean isVolumeKeyEnabled() {
        return (readerView == null || !isAutoMode()) && ReadSettings.getInstance().isUseVolumeKey();
    }

    // ===================================
    // 系统事件
    // ===================================

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        LogUtil.info(TAG, "onKeyDown");
        // Back key order: close the tap guide if present, else finish when no auto mode is active,
        // else leave the active auto mode. Every branch handled here returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.clickGuideView != null) {
                // 关闭点击导航
                rootView.removeView(this.clickGuideView);
                this.clickGuideView = null;
                this.clickGuideShown = false;
                onGuideDismissed();
            } else if (!isAutoMode()) {
                finish();
            } else if (readerView instanceof AutoRefreshReaderView) {
                onExit2();
            } else if (readerView instanceof AutoSpeakReaderView) {
                onExit();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isVolumeKeyEnabled()) {
            onNextPage();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isVolumeKeyEnabled()) {
            onPrePage();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Called after the tap guide is closed by back key or tap.
     */
    protected void onGuideDismissed()
    {
        //  子类可覆写
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Every key release resets the sleep timer. While isVolumeKeyEnabled is true, every key
        // release is consumed, whatever the key code.
        resetSleepTimer();
        // key releases are consumed while the volume keys turn pages
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isVolumeKeyEnabled()) {
        } else if (isVolumeKeyEnabled()) {
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LogUtil.info(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        if (drawerLayout != null) {
            ViewGroup.LayoutParams layoutParams = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getReadViewSize(this);
            if (layoutParams != null) {
                layoutParams.height = point.y;
            } else {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        point.y);
            }
            drawerLayout.setLayoutParams(layoutParams);
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.displayMetrics = displayMetrics;

        readSettingsHelper.updateSize(this);

        onConfigurationUpdated(newConfig);

        if (readerView instanceof VerticalReaderView
                || readerView instanceof WapReaderView) {
            readerView.relayout();
        } else {
            if (readerView instanceof AutoRefreshReaderView) {
                onExit2();
            } else if (readerView instanceof AutoSpeakReaderView) {
                onExit();
            }
        }


        // The current orientation is stored as the preferred one only while system auto-rotation
        // is on.
        if (ScreenUtils.isAutoRotationOn()) {
            ReadSettings.getInstance().setPortrait(ScreenUtils.isPortrait());
        }
    }

    protected abstract void onConfigurationUpdated(Configuration newConfig);

    private ImageView clickGuideView = null;

    /**
     * 是否要显示状态栏
     */
    public boolean shouldShowSystemUi() {
        return true;
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the activity, so onChange
     * and updateOrientation run on that thread.
     */
    private ContentObserver accelerometerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateOrientation();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On gaining focus the drawer's system bars are dimmed to low-profile on API 11 and later;
        // losing focus restores the default navigation bar.
        if (hasFocus && drawerLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            drawerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        if (!hasFocus) {
            applyDefaultNavBar();
        } else {
            applySystemUi(shouldShowSystemUi());
        }
    }

    /**
     * The status bar is hidden and immersive mode entered only when show is true and full screen
     * is enabled; every other case shows the status bar and leaves immersive mode.
     */
    protected void applySystemUi(boolean show) {
        setFullScreen(ReadSettings.getInstance().isFullScreen());

        if (show) {
            if (ReadSettings.getInstance().isFullScreen()) {
                SystemUiUtils.hideStatusBar(this);
                SystemUiUtils.enterImmersive(this);
            } else {
                SystemUiUtils.showStatusBar(this);
                SystemUiUtils.exitImmersive(this);
            }
        } else {
            SystemUiUtils.showStatusBar(this);
            SystemUiUtils.exitImmersive(this);
        }
    }

    /**
     * Hides only the navigation bar, and only when full screen is enabled.
     */
    public void applyHideBarsMode() {
        setFullScreen(ReadSettings.getInstance().isFullScreen());
        if (ReadSettings.getInstance().isFullScreen()) {
            SystemUiUtils.hideNavigationBar(this);
        }
    }

    public void applyShowBarsMode() {
        setFullScreen(ReadSettings.getInstance().isFullScreen());
        if (ReadSettings.getInstance().isFullScreen()) {
            SystemUiUtils.enterImmersive(this);
        }
    }

    @Override
    public void showToast(int id) {
        // One Toast is cached per resource id, so repeated calls reuse and show the same instance.
        Toast toast = toastCache.get(id);
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
            toastCache.put(id, toast);
        }
        toast.show();
    }

    @Override
    public void showToast(String text) {
        // Same caching as above, keyed by the text string.
        Toast toast = toastCache.get(text);
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toastCache.put(text, toast);
        }
        toast.show();
    }


    /**
     * Shown only when the guide setting is on and the screen is not landscape; the setting is then
     * cleared, so the guide appears once. A tap on the overlay or the back key removes it and
     * calls onGuideDismissed.
     */
    private void showClickGuide() {
        if (ReadSettings.getInstance().isShowReadGuide() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

            clickGuideShown = true;
            clickGuideView = new ImageView(this);
            clickGuideView.setImageResource(R.drawable.novel_click_guide);
            clickGuideView.setBackgroundColor(getResources().getColor(R.color.translucent));
            clickGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
            clickGuideView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    rootView.removeView(v);
                    clickGuideView = null;
                    clickGuideShown = false;
                    onGuideDismissed();
                }
            });
            rootView.addView(clickGuideView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT));
            ReadSettings.getInstance().setShowReadGuide(false);
        }
    }

    @Override
    public boolean onClick(ReadView.MenuRequestListener.MenuAction action) {
        switch (action) {
            case AUTO_REFRESH:
                if (autoRefreshDialog == null) {
                    autoRefreshDialog = new AutoRefreshDialog(this);
                    autoRefreshDialog.setListener(this);
                }
                if (autoRefreshDialog.isShowing()) {
                    autoRefreshDialog.dismiss();
                } else {
                    autoRefreshDialog.show();
                }
                return true;
            case AUTO_SPEEK:
                if (autoSpeakDialog == null) {
                    autoSpeakDialog = new AutoSpeakDialog(this);
                    autoSpeakDialog.setListener(this);
                }
                if (autoSpeakDialog.isShowing()) {
                    autoSpeakDialog.dismiss();
                } else {
                    autoSpeakDialog.show();
                }
                return true;
            case EXIT_AUTO_SPEEK:
                onExit();
                return true;
            default:
                return false;
        }
    }

    protected void showErrorView() {
        // Each error-view helper does nothing when no errorView has been assigned.
        if (errorView != null) {
            errorView.showError(View.VISIBLE);
        }
    }

    protected void hideErrorView() {
        if (errorView != null) {
            errorView.hideError();
        }
    }

    protected boolean isErrorViewShowing() {
        // Visible means exactly View.VISIBLE; INVISIBLE and GONE both count as not showing.
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs inside reloadReader, before the navigation bar and the reader are set up.
     */
    protected abstract void initStatusBar();

}
