/*
 * Drives the read view's auto-speak button. On a supported ABI, a click starts auto-speak when the
 * plugin file of type 5001 is already complete; otherwise it leads the user through downloading
 * that file. The idle flag decides whether a click first shows the network-aware confirm dialog or
 * reopens the download directly. updateProgress is fed both by startDownload and by the registered
 * PluginDownloadListener; it renders each status into a bottom DownloadingDialog and sets idle
 * back to true on failure or completion. bind must run before any click, and release unregisters
 * the listener and closes the dialog.
 */
package com.zalratec.activity.readview;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.control.DownloadPluginHelper;
import com.zalratec.control.PluginManager;
import com.suku.book.R;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;

import unnamed.Job;
import unnamed.MessageDialog;

public class AutoSpeakController implements View.OnClickListener {
    private BaseReadViewActivity activity;
    private View anchorView;

    /**
     * True while no download has been started from here, or after the last one failed, finished or
     * was cancelled; onClick asks for confirmation only in this state.
     */
    private boolean idle = true;
    /**
     * Created by the first startDownload and reused by later ones, so one controller registers a
     * single observer object.
     */
    private PluginManager.PluginDownloadObserver downloadListener = null;

    /**
     * These three views are assigned by the DownloadingDialog constructor. Until ensureDialog has
     * run they stay null, and updateProgress writes nothing to them.
     */
    private View exitView;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Prefix placed before the downloaded and total sizes in the progress text; it is loaded once
     * in bind.
     */
    private String tipText;
    /**
     * A single gray span created in bind and reused by every progress update to color the "/total"
     * part.
     */
    private ForegroundColorSpan highlightSpan = null;
    private DownloadingDialog downloadingDialog;


    public AutoSpeakController() {
    }

    /**
     * Must run before the anchor can be clicked. It stores the activity that every other method
     * uses, caches the tip text and the gray span, and makes this controller the anchor's click
     * handler.
     */
    public void bind(View anchor, BaseReadViewActivity activity) {
        this.anchorView = anchor;
        this.activity = activity;
        tipText = activity.getResources().getString(R.string.more_setting_plugin_progress_tips_2);
        anchorView.setOnClickListener(this);
        highlightSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.gray));
    }

    /**
     * Each step is skipped when its object was never created, so release also works when no
     * download was ever started.
     */
    public void release() {
        if (downloadListener != null) {
            downloadListener.unregister();
        }

        if (downloadingDialog != null) {
            downloadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The ABI check comes first, so on an unsupported device neither auto-speak nor the
        // download is offered.
        if (!TaskUtils.isAbiSupported("armeabi")) {
            activity.showToast(R.string.cannt_speek_abi_not_support);
            return;
        }

        // A complete plugin file goes straight into auto-speak. Otherwise an idle controller asks
        // for confirmation, while a non-idle one calls startDownload again, which reuses the
        // observer and shows the progress dialog again.
        if (activity != null && isPluginLoaded()) {
            activity.enterAutoSpeak();
            activity.onDataLoaded();
        } else {
            if (idle) {
                showConfirmDialog();
            } else {
                startDownload();
            }
        }
    }

    private boolean isPluginLoaded() {
        return PluginManager.getInstance().isFileComplete(5001);
    }

    private void showConfirmDialog() {
        if (activity != null) {
            // With no network only a toast is shown and idle stays true, so the next click checks
            // the network again.
            Job.NetworkType type = NetworkUtils.getNetworkType();
            if (type == Job.NetworkType.NONE) {
                activity.showToast(R.string.auto_speak_notice_net_err);
            } else {
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setTitle(activity.getString(R.string.alert_title));
                dialog.setSkipWindowType(false);

                SpannableStringBuilder message;
                // Wi-Fi and other connections get different notice texts, and the same character
                // range of each is colored green or red respectively.
                if (type == Job.NetworkType.WIFI) {
                    message = new SpannableStringBuilder(activity.getString(R.string.auto_speak_notice_wifi));
                    message.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.green)),
                            27, 33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    message = new SpannableStringBuilder(activity.getString(R.string.auto_speak_notice_mob));
                    message.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.red)),
                            27, 33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                dialog.setMessage(message);
                // Only the confirm button starts the download; the cancel button has no listener
                // and leaves idle true.
                dialog.setConfirmButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload();
                    }
                });
                dialog.setNegativeButton(activity.getString(R.string.cancel), null);
                dialog.show();
            }
        }
    }

    private void startDownload() {
        // idle is cleared before the download-manager check. Even when that check fails and the
        // user is sent to its settings, the next click therefore skips the confirm dialog.
        idle = false;
        if (downloadListener == null) {
            downloadListener = new PluginDownloadListener(5001);
        }

        // The download needs the system download manager to be enabled; otherwise the user gets a
        // toast and is taken to its settings.
        if (DownloadPluginHelper.isDownloadManagerEnabled(activity)) {
            idle = false;
            PluginManager.getInstance().ensureDownload(5001, downloadListener);
            if (activity != null) {
                activity.onDataLoaded();
                // The dialog must exist before updateProgress runs, because its constructor
                // assigns progressText and progressBar. The current status is rendered at once, so
                // the dialog does not open empty while it waits for the first callback.
                ensureDialog();
                updateProgress(PluginManager.getInstance().getDownloadStatus(5001));
                downloadingDialog.show();
            }
        } else {
            activity.showToast(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadPluginHelper.openDownloadManagerSettings(activity);
        }
    }

    /**
     * Called from the dialog's exit view. Because idle is reset first, a failure status that later
     * arrives for the cancelled download is handled without the failure toast.
     */
    private void stopDownload() {
        idle = true;
        PluginManager.getInstance().cancelDownload(5001);
    }

    /**
     * Cases are tested in order: null status, then bytesDownloaded of -1 as failure, then
     * downloaded equal to total as finished, and otherwise in progress. Both end states dismiss
     * the dialog and set idle back to true.
     */
    private void updateProgress(PluginManager.DownloadStatus status) {
        // A null status leaves the dialog open, showing the failure text and an empty bar.
        if (status == null) {
            if (progressText != null) {
                progressText.setText(activity.getString(R.string.more_setting_plugin_download_fail));
            }
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
        } else if (status.bytesDownloaded == -1L) {
            if (!idle) {
                activity.showToast(R.string.more_setting_plugin_download_fail);
            }
            if (downloadingDialog != null && downloadingDialog.isShowing()) {
                downloadingDialog.dismiss();
            }
            idle = true;
        } else if (status.bytesDownloaded == status.totalBytes && activity != null) {
            activity.showToast(R.string.more_setting_plugin_finish);
            if (downloadingDialog != null && downloadingDialog.isShowing()) {
                downloadingDialog.dismiss();
            }
            idle = true;
        } else {
            if (progressText != null) {
                // The text is tipText, then the downloaded size, then "/" and the total size.
                // start records the length before the slash, so only the "/total" part is grayed.
                SpannableStringBuilder builder = new SpannableStringBuilder(tipText);
                builder.append(TaskUtils.formatSize(status.bytesDownloaded));

                int start = builder.length();
                builder.append("/");
                builder.append(TaskUtils.formatSize(status.totalBytes));
                builder.setSpan(highlightSpan, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                progressText.setText(builder);
            }

            if (progressBar != null) {
                // Example: 512 of 2048 bytes gives 512 * 100.0 / 2048 = 25.0, which is cast to a
                // bar value of 25.
                progressBar.setProgress((int) (status.bytesDownloaded * 100.0F / status.totalBytes));
            }
        }
    }

    /**
     * Creates the dialog once; later downloads reuse it along with the views it bound.
     */
    private void ensureDialog() {
        if (downloadingDialog == null) {
            downloadingDialog = new DownloadingDialog(activity);
        }
    }

    /**
     * A full-width, content-height dialog pinned to the bottom, with no background dim, a
     * transparent window and the bottom popup animation. Its constructor writes the outer
     * controller's view fields, which is how updateProgress reaches its views.
     */
    private class DownloadingDialog extends Dialog {

        public DownloadingDialog(Context context) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.layout_plugin_downloading);
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.0f;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            onWindowAttributesChanged(lp);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.BottomPopupAnimation);

            exitView = findViewById(R.id.text_view_exit);
            progressText = (TextView) findViewById(R.id.text_view_downloading);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_downloading);

            // The exit view both cancels the download, which resets idle, and closes the dialog.
            exitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AutoSpeakController.this.activity != null) {
                        stopDownload();
                        downloadingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Observer registered with PluginManager for one file type, and it forwards every status
     * change to updateProgress. It passes the activity to its superclass when constructed, so it
     * must be created after bind.
     */
    private class PluginDownloadListener extends PluginManager.PluginDownloadObserver {

        public PluginDownloadListener(int fileType) {
            super(AutoSpeakController.this.activity, fileType);
        }

        @Override
        public void onStatusChanged(PluginManager.DownloadStatus status) {
            updateProgress(status);
        }
    }

}
