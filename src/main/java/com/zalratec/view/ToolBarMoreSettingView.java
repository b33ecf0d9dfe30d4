/*
 * Shows a reader-toolbar panel with a rotation button, auto speak and auto refresh, and swaps it
 * for a plugin download panel when auto speak needs a plugin that is not yet on disk. initViews
 * inflates the menu layout, caches strings and wires the click listeners. startDownload asks
 * PluginManager for the plugin and slides the menu out with hideAnimation; that animation's end
 * callback swaps the two panels and slides the other one in with showAnimation. Status updates
 * reach setProgress through a DownloadProgressListener, which reuses hideAnimation to return to
 * the menu on failure or completion. While attached, a ContentObserver keeps the rotation button
 * in step with the system auto-rotate setting.
 */
package com.zalratec.view;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.control.PluginManager;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.ReadSettings;
import unnamed.ScreenUtils;

public class ToolBarMoreSettingView extends FrameLayout {

    /**
     * Set only when the inflating context is a BaseReadViewActivity, and every use is
     * null-checked, so in any other host the auto speak button can only start the download.
     */
    private BaseReadViewActivity activity;

    private TextView rotationTextView;
    private View moreLayout;
    private View downloadLayout;
    private View autoSpeakView;
    private TextView autoSpeakTipsView;
    private View autoRefreshView;

    /**
     * showAnimation slides a panel up from one own height below into place; hideAnimation slides
     * it down by one own height. Both take 150 ms, and the end of hideAnimation is where panels
     * are swapped.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    private String verticalRotationText;
    private String horizontalRotationText;
    private String lockRotationText;
    private String unlockRotationText;
    private String downloadTipsText;
    private String progressTipsText;
    private String downloadProgressPrefix;
    private View exitView;

    /**
     * Created on the first download and then reused, so repeated taps hand the same observer to
     * ensureDownload.
     */
    private PluginManager.PluginDownloadObserver pluginListener = null;
    private TextView downloadingTextView;
    private ProgressBar downloadProgressBar;

    /**
     * Gray colour applied to the "/total" part of the download progress text.
     */
    private ForegroundColorSpan progressColorSpan = null;

    public ToolBarMoreSettingView(Context context) {
        super(context);
        initViews(context);
    }

    public ToolBarMoreSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ToolBarMoreSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ToolBarMoreSettingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Must run from every constructor, because the fields it fills are used without null checks by
     * setVisibility and the listeners.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.toolbar_setting_more, this);
        if (context instanceof BaseReadViewActivity) {
            activity = (BaseReadViewActivity) context;
        }
        moreLayout = findViewById(R.id.layout_more);
        rotationTextView = (TextView)findViewById(R.id.textview_rotaion);
        autoSpeakView = findViewById(R.id.textview_auto_speak);
        autoSpeakTipsView = (TextView)findViewById(R.id.textview_auto_speak_tips);
        autoRefreshView = findViewById(R.id.textview_auto_refresh);
        verticalRotationText = context.getResources().getString(R.string.more_setting_rotation_vertical);
        horizontalRotationText = context.getResources().getString(R.string.more_setting_rotation_horizontal);
        lockRotationText = context.getResources().getString(R.string.more_setting_rotation_lock);
        unlockRotationText = context.getResources().getString(R.string.more_setting_rotation_unlock);
        downloadTipsText = context.getResources().getString(R.string.more_setting_plugin_download_tips);
        progressTipsText = context.getResources().getString(R.string.more_setting_plugin_progress_tips);
        downloadProgressPrefix = context.getResources().getString(R.string.more_setting_plugin_progress_tips_2);

        // With the plugin files complete and an activity present, auto speak starts at once; in
        // every other case the download begins and the menu slides away.
        autoSpeakView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    if (isPluginInstalled()) {
                        activity.enterAutoSpeak();
                        activity.onDataLoaded();
                        return;
                    }
                }
                startDownload();
            }
        });

        autoRefreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {

                    activity.enterAutoRefresh();
                    activity.onDataLoaded();
                }
            }
        });

        // Offsets are fractions of this view's own height: show runs from Y=1 to Y=0 and hide from
        // Y=0 to Y=1, with X fixed.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setDuration(150L);
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1);
        hideAnimation.setDuration(150L);
        // The end callback acts only while this view is still visible, and the panel currently
        // showing decides the direction: menu to download panel, or download panel back to menu.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (ToolBarMoreSettingView.this.getVisibility() == VISIBLE) {
                    if (moreLayout.getVisibility() == VISIBLE) {
                        // A null status means PluginManager has no record for the plugin; the
                        // toast warns about it, but the download panel still opens and
                        // setProgress(null) shows the failure text with an empty bar.
                        PluginManager.DownloadStatus status = PluginManager.getInstance().getDownloadStatus(5001);
                        if (status == null && activity != null) {
                            activity.showToast(R.string.more_setting_plugin_invalid);
                        }

                        moreLayout.setVisibility(GONE);
                        // The download panel is built on first use only.
                        if (downloadLayout == null) {
                            createDownloadView();
                        }

                        downloadLayout.setVisibility(VISIBLE);
                        downloadLayout.startAnimation(showAnimation);
                        setProgress(status);
                    } else if (downloadLayout != null) {
                        if (downloadLayout.getVisibility() == VISIBLE) {
                            downloadLayout.setVisibility(GONE);
                            moreLayout.setVisibility(VISIBLE);
                            moreLayout.startAnimation(showAnimation);

                            // Back on the menu, the tip is hidden while isDownloading() reports
                            // true; otherwise it shows the saved percentage, or the plain download
                            // hint when the percentage is 0.
                            if (activity != null && isDownloading()) {
                                autoSpeakTipsView.setVisibility(GONE);
                            } else {
                                // Example: 3,000,000 of 12,000,000 bytes gives 25, so the tip
                                // reads progressTipsText followed by "25%".
                                int progress = getProgress();
                                if (progress != 0) {
                                    autoSpeakTipsView.setText(progressTipsText + progress + "%");
                                } else {
                                    autoSpeakTipsView.setText(downloadTipsText);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
    }

    /**
     * Each time the view is shown, the tip text is rebuilt the same way as after the hide
     * animation, and the menu panel is forced back in front of the download panel. Other
     * visibility values are only passed to the superclass.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            if (activity != null && isDownloading()) {
                autoSpeakTipsView.setVisibility(GONE);
            } else {
                int progress = getProgress();
                if (progress != 0) {
                    autoSpeakTipsView.setText(progressTipsText + progress + "%");
                } else {
                    autoSpeakTipsView.setText(downloadTipsText);
                }
                autoSpeakTipsView.setVisibility(VISIBLE);
            }
            moreLayout.setVisibility(VISIBLE);
            if (downloadLayout != null) {
                downloadLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Registration is paired with unregistration in onDetachedFromWindow. The button is refreshed
     * right away because the system setting may have changed while the view was detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, rotationObserver);
        refreshRotationButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().getContentResolver().unregisterContentObserver(rotationObserver);
    }

    /**
     * The button has two modes. With system auto-rotate on, it toggles the reader's rotation lock
     * and its label names the action to take (unlock when locked). With auto-rotate off, it
     * toggles the portrait flag and the label names the orientation to switch to. The click
     * listener is replaced on every refresh, so clicks always follow the current mode, and
     * activity.updateOrientation applies the change.
     */
    private void refreshRotationButton() {
        if (rotationTextView != null) {
            if (ScreenUtils.isAutoRotationOn()) {
                if (ReadSettings.getInstance().isLockRotation()) {
                    rotationTextView.setText(unlockRotationText);
                } else {
                    rotationTextView.setText(lockRotationText);
                }

                rotationTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadSettings instance = ReadSettings.getInstance();
                        boolean lock = instance.isLockRotation();
                        instance.setLockRotation(!lock);
                        // lock holds the value before the toggle: if the view was locked it is now
                        // unlocked, so the label offers locking again.
                        if (lock) {
                            rotationTextView.setText(lockRotationText);
                        } else {
                            rotationTextView.setText(unlockRotationText);
                        }
                        if (activity != null) {
                            activity.updateOrientation();
                        }
                    }
                });

            } else {
                if (ReadSettings.getInstance().isPortrait()) {
                    rotationTextView.setText(horizontalRotationText);
                } else {
                    rotationTextView.setText(verticalRotationText);
                }

                rotationTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadSettings instance = ReadSettings.getInstance();
                        boolean portrait = instance.isPortrait();
                        instance.setPortrait(!portrait);
                        // As with the lock toggle, portrait is the old value: leaving portrait
                        // makes the label offer the vertical orientation.
                        if (portrait) {
                            rotationTextView.setText(verticalRotationText);
                        } else {
                            rotationTextView.setText(horizontalRotationText);
                        }
                        if (activity != null) {
                            activity.updateOrientation();
                        }
                    }
                });
            }
        }
    }

    /**
     * Both checks query PluginManager with the same plugin id that startDownload requests.
     */
    private boolean isDownloading() {
        return PluginManager.getInstance().isReady(5001);
    }

    private boolean isPluginInstalled() {
        return PluginManager.getInstance().isFileComplete(5001);
    }

    private void startDownload() {
        // 5001 is the id of the plugin needed for auto speak
        if (pluginListener == null) {
            pluginListener = new DownloadProgressListener(5001);
        }
        // The panel swap happens when hideAnimation ends, not here; if moreLayout were null, no
        // swap would follow.
        PluginManager.getInstance().ensureDownload(5001, pluginListener);

        if (moreLayout != null) {
            moreLayout.startAnimation(hideAnimation);
        }
    }

    private void cancelDownload() {
        PluginManager.getInstance().cancelDownload(5001);
    }

    /**
     * Returns a percentage from 0 to 100, truncated. No status, or a zero total, gives 0 so
     * nothing is divided by zero. Callers also read 0 as "nothing downloaded yet". Example: 1,023
     * of 2,048 bytes is 49.95, which gives 49.
     */
    private int getProgress() {

        PluginManager.DownloadStatus status = PluginManager.getInstance().getDownloadStatus(5001);
        if (status == null || status.totalBytes == 0) {
            return 0;
        }

        return (int) (status.bytesDownloaded * 100.0F / status.totalBytes);
    }

    /**
     * Called from the download observer and whenever the download panel opens. A bytesDownloaded
     * of -1 marks failure, and bytesDownloaded equal to totalBytes marks completion; the
     * completion toast needs an activity. In either case, if the download panel is showing,
     * hideAnimation starts and the method returns early, and its end callback brings the menu
     * back. Otherwise it falls through and redraws the text and the bar.
     */
    private void setProgress(PluginManager.DownloadStatus status) {
        if (status == null) {
            if (downloadingTextView != null) {
                downloadingTextView.setText(getContext().getString(R.string.more_setting_plugin_download_fail));
            }

            if (downloadProgressBar != null) {
                downloadProgressBar.setProgress(0);
            }

            return;
        }


        if (status.bytesDownloaded == -1) {
            if (activity != null) {
                activity.showToast(R.string.more_setting_plugin_download_fail);
            }
            if (getVisibility() == VISIBLE) {
                if (downloadLayout != null && downloadLayout.getVisibility() == VISIBLE) {
                    downloadLayout.startAnimation(hideAnimation);
                    return;
                }
            }
        } else if (status.bytesDownloaded == status.totalBytes) {
            if (activity != null) {
                activity.showToast(R.string.more_setting_plugin_finish);
                if (getVisibility() == VISIBLE) {
                    if (downloadLayout != null && downloadLayout.getVisibility() == VISIBLE) {
                        downloadLayout.startAnimation(hideAnimation);
                        return;
                    }
                }
            }
        }

        if (downloadingTextView != null) {
            // Builds prefix + downloaded + "/" + total and colours everything from the slash to
            // the end. For example "…1.2M/4.8M" has "/4.8M" in gray.
            SpannableStringBuilder builder = new SpannableStringBuilder(downloadProgressPrefix);
            builder.append(TaskUtils.formatSize(status.bytesDownloaded));
            int position = builder.length();
            builder.append("/");
            builder.append(TaskUtils.formatSize(status.totalBytes));
            builder.setSpan(progressColorSpan, position, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            downloadingTextView.setText(builder);
        }

        if (downloadProgressBar != null) {
            // Same percentage formula as getProgress: 512 of 1,024 bytes gives 50.
            downloadProgressBar.setProgress((int) (status.bytesDownloaded * 100.0F / status.totalBytes));
        }
    }

    /**
     * Forwards every status change from PluginManager to setProgress.
     */
    private class DownloadProgressListener extends PluginManager.PluginDownloadObserver {

        public DownloadProgressListener(int pluginId) {
            super(ToolBarMoreSettingView.this.getContext(), pluginId);
        }

        @Override
        public void onStatusChanged(PluginManager.DownloadStatus status) {
            setProgress(status);
        }
    }

    /**
     * The Handler is created during construction on the constructing thread's looper, so onChange
     * and the button refresh run on that thread.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            refreshRotationButton();
        }
    };


    /**
     * Reuses the download layout if the menu layout already contains it; otherwise it inflates
     * layout_plugin_downloading into this view. The panel starts out GONE, and the caller makes it
     * visible.
     */
    private void createDownloadView() {
        downloadLayout = findViewById(R.id.layout_plugin_download);
        if (downloadLayout == null) {
            inflate(getContext(), R.layout.layout_plugin_downloading, this);
            downloadLayout = findViewById(R.id.layout_plugin_download);
        }

        exitView = findViewById(R.id.text_view_exit);
        downloadingTextView = (TextView)findViewById(R.id.text_view_downloading);
        downloadProgressBar = (ProgressBar)findViewById(R.id.progress_bar_downloading);

        // Exit needs an activity: it cancels the download and then calls onDataLoaded on the
        // activity.
        exitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity != null) {
                    cancelDownload();
                    activity.onDataLoaded();
                }
            }
        });

        downloadLayout.setVisibility(GONE);
    }


}
