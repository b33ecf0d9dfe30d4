/*
 * Applies the reading font chosen in a radio group, downloading the font's plugin first when it is
 * not yet installed. System fonts and installed plugin fonts are saved in ReadSettings at once and
 * the reader's animation is reset. For a plugin font that is missing, the radio selection is
 * reverted to the saved font and a network-aware confirmation leads to startDownload, which
 * registers a PluginDownloadTask whose status updates reach updateProgress. updateProgress fills a
 * bottom dialog and, on completion, applies the font only if it is still the latest one the user
 * picked. The ready flag marks whether a download is under way; bind must run first and release
 * drops the observer and dialog.
 */
package com.zalratec.activity.readview;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.control.DownloadPluginHelper;
import com.zalratec.control.PluginManager;
import com.zalratec.view.IRadioGroup;
import unnamed.MessageDialog;
import com.suku.book.R;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;

import unnamed.Analytics;
import unnamed.Job;
import unnamed.ReadSettings;
import unnamed.ReadSettings.ReadFont;

public class FontSwitcher implements IRadioGroup.CheckedChangeListener {

    private BaseReadViewActivity activity;
    private IRadioGroup radioGroup;

    private boolean downloading = false;
    /**
     * True when no download is under way; startDownload clears it, and it is set again on
     * completion, interruption, cancel, or when the download manager is unavailable.
     */
    private boolean ready = true;
    private DownloadingDialog downloadDialog;
    private TextView progressText;
    private ProgressBar progressBar;
    private View exitButton;
    /**
     * Prefix of the progress text in the download dialog.
     */
    private String fontName;
    /**
     * Reused to gray out the "/total" part of every progress update.
     */
    private ForegroundColorSpan grayColorSpan = null;
    /**
     * One observer at a time; a request for another plugin unregisters it and makes a new one.
     */
    private PluginDownloadTask downloadTask = null;
    private ReadFont dialogFont = null;

    public void bind(View view, BaseReadViewActivity activity) {
        radioGroup = (IRadioGroup) view;
        this.activity = activity;
        fontName = "下载字体";
        grayColorSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.gray));
        // The saved font is checked before the listener is attached, so this initial check does
        // not trigger onCheckedChanged.
        radioGroup.checkRadioButton(ReadSettings.getInstance().getReadFont().id);
        radioGroup.setOnCheckedChangeListener(this);
        radioGroup.setSameCheckedEnable(true);
    }

    public void release() {
        if (downloadTask!=null) {
            downloadTask.unregister();
        }
        if (downloadDialog!=null) {
            downloadDialog.dismiss();
        }
    }

    private boolean isPluginInstalled(ReadFont readFont) {
        // A plugin font counts as installed only when PluginManager reports its file complete.
        return PluginManager.getInstance().isFileComplete(readFont.PluginID);
    }
    /**
     * The last font the user picked, read under the same lock in updateProgress to decide whether
     * a finished download should be applied.
     */
    private ReadFont selectedFont = ReadFont.SYSTEM;
    private int selectedId = 0;
    /**
     * 首次下载弹出对话框，提示wifi流量信息
     * @param readFont 要下载的插件
     */
    private void confirmFontDownload(final ReadFont readFont) {
        if (activity!=null) {
            Job.NetworkType netType = NetworkUtils.getNetworkType();
            // With no network only a toast appears and no download is offered.
            if (netType == Job.NetworkType.NONE) {
                activity.showToast("首次使用需要下载字体，当前网络不可用，请检查网络并重试");
            } else {
                MessageDialog confirmDialog = new MessageDialog(activity);
                confirmDialog.setTitle(activity.getString(R.string.alert_title));
                SpannableStringBuilder stringBuilder;
                // Both messages color the characters at indices 19 to 24: green for Wi-Fi, red for
                // every other connected network type.
                if (netType== Job.NetworkType.WIFI) {
                    stringBuilder=new SpannableStringBuilder("下载字体，就可以使用新字体了。当前处于WIFI状态，可以任性下载，是否继续？");
                    stringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.green)), 19, 25, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    stringBuilder=new SpannableStringBuilder("下载字体，就可以使用新字体了。当前处于数据网络状态，是否继续？");
                    stringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.red)), 19, 25, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                confirmDialog.setMessage(stringBuilder);
                confirmDialog.setConfirmButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming starts the download; cancelling leaves the saved font
                        // unchanged.
                        startDownload(readFont);
                    }
                });
                confirmDialog.setNegativeButton(activity.getString(R.string.cancel), null);
                confirmDialog.show();
            }
        }
    }

    private void startDownload(ReadFont readFont) {
        // Another plugin is still downloading: only a toast is shown. Example: plugin A in flight
        // and the user picks plugin B. A repeat request for A falls through and reopens the
        // dialog.
        if (!ready && downloadTask != null && downloadTask.pluginId!=readFont.PluginID) {
            activity.showToast("下载中...");
        } else {
            ready = false;
            // The observer is kept when the same plugin is asked for again, otherwise the old one
            // is unregistered first.
            if (downloadTask==null || downloadTask.pluginId!=readFont.PluginID) {
                if (downloadTask!=null) {
                    downloadTask.unregister();
                }
                downloadTask = new PluginDownloadTask(readFont.PluginID);
            }
            // Without the system download manager the request is dropped: ready goes back to true
            // and the user is sent to enable it.
            if (DownloadPluginHelper.isInstalled(activity)) {
                ready = false;
                PluginManager.getInstance().ensureDownload(readFont.PluginID, downloadTask);
                if (activity!=null) {
                    activity.onDataLoaded();
                    ensureDownloadDialog(readFont);
                    // Pushes the current status straight away so the dialog shows progress before
                    // the first callback.
                    updateProgress(PluginManager.getInstance().getDownloadStatus(readFont.PluginID),readFont.PluginID);
                    downloadDialog.show();
                }
            } else {
                ready = true;
                activity.showToast(R.string.more_setting_plugin_downloadmanager_enable);
                DownloadPluginHelper.openDownloadManager(activity);
            }
        }
    }

    private void cancelDownload(ReadFont readFont) {
        // Marks no download in flight so the next pick goes through the confirmation again.
        ready = true;
        PluginManager.getInstance().cancelDownload(readFont.PluginID);
    }

    private void ensureDownloadDialog(final ReadFont readFont) {
        // The dialog is created once; its exit button cancels the font most recently passed here.
        dialogFont = readFont;
        if (downloadDialog==null) {
            downloadDialog = new DownloadingDialog(activity,readFont);
        }
    }

    private void updateProgress(PluginManager.DownloadStatus status, int pluginId) {
        // A null status means failure: the dialog shows the failure text and a zero bar, while
        // ready stays false.
        if (status==null) { // 下载失败
            if (progressText!=null) {
                progressText.setText(activity.getString(R.string.more_setting_plugin_download_fail));
            }
            if (progressBar!=null) {
                progressBar.setProgress(0);
            }
        } else if (status.bytesDownloaded==-1) { // 下载中断
            if (!ready) {
                activity.showToast(R.string.more_setting_plugin_download_fail);
            }
            if (downloadDialog!=null) {
                if (downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }
            ready = true;
        } else if (status.bytesDownloaded==status.totalBytes && activity != null){ // 下载完成
            activity.showToast(R.string.more_setting_plugin_finish_font);
            synchronized (this) {
                if (pluginId == selectedFont.PluginID) {
                    ReadSettings.getInstance().setReadFont(selectedFont);
                    radioGroup.checkRadioButton(ReadSettings.getInstance().getReadFont().id);
                    activity.readerView.resetAnimation();
                }
            }
            if (downloadDialog!=null) {
                if (downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }
            ready = true;
        } else { // 下载进度
            if (progressText!=null) {
                // Text becomes fontName, the downloaded size, then "/" and the total, with the
                // gray span starting at the slash.
                SpannableStringBuilder sb = new SpannableStringBuilder(fontName);
                sb.append(TaskUtils.formatBytes(status.bytesDownloaded));
                int i = sb.length();
                sb.append("/").append(TaskUtils.formatBytes(status.totalBytes));
                sb.setSpan(grayColorSpan,i,sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                progressText.setText(sb);
            }
            if (progressBar!=null) {
                // Percentage for the bar, e.g. 512 of 2048 bytes gives 25.
                progressBar.setProgress((int)((float)status.bytesDownloaded*100F/status.totalBytes));
            }
        }
    }

    @Override
    public void onCheckedChanged(IRadioGroup group, int checkedId) {
        ReadFont now = ReadSettings.getInstance().getReadFont();
        ReadFont readFont;
        String eventCode;
        // Maps the checked radio id to a font and an analytics event; any unknown id falls back to
        // the system font.
        switch (checkedId) {
            case R.id.read_font_mwt:
                readFont = ReadFont.MWT;
                eventCode = "shezhi003";
                break;
            case R.id.read_font_qkbys:
                readFont = ReadFont.QKBYS;
                eventCode = "shezhi004";
                break;
            case R.id.read_font_sxslkt:
                readFont = ReadFont.SXSLKT;
                eventCode = "shezhi005";
                break;
            case R.id.read_font_wryh:
                readFont = ReadFont.WRYH;
                eventCode = "shezhi006";
                break;
            case R.id.read_font_xjlt:
                readFont = ReadFont.XJLT;
                eventCode = "shezhi006";
                break;
            case R.id.read_font_yhzx:
                readFont = ReadFont.YHZX;
                eventCode = "shezhi006";
                break;
            default:
                readFont = ReadFont.SYSTEM;
                eventCode = "shezhi003";
                break;
        }
        // The pick is recorded even when it is about to be reverted, so a later completed download
        // can still apply it.
        synchronized (this) {
            selectedFont = readFont;
            selectedId = checkedId;
        }
        // Re-selecting the font already in use changes nothing.
        if (now != readFont) {
            // A font with a non-zero PluginID needs its plugin; without an activity it is also
            // treated as not installed.
            if (readFont.PluginID!=0 && (activity==null || !isPluginInstalled(readFont))) {
                if (ready) {
                    // The listener is detached while the radio reverts to the saved font so the
                    // revert does not re-enter this method; the requested font is only checked
                    // once its download completes.
                    radioGroup.setOnCheckedChangeListener(null);
                    radioGroup.checkRadioButton(ReadSettings.getInstance().getReadFont().id);
                    radioGroup.setOnCheckedChangeListener(this);
                    confirmFontDownload(readFont);
                } else {
                    radioGroup.setOnCheckedChangeListener(null);
                    radioGroup.checkRadioButton(ReadSettings.getInstance().getReadFont().id);
                    radioGroup.setOnCheckedChangeListener(this);
                    startDownload(readFont);
                }
            } else {
                Analytics.onEvent(activity,eventCode);
                ReadSettings.getInstance().setReadFont(readFont);
                activity.readerView.resetAnimation();
            }
        }
    }

    /**
     * Forwards every status change to updateProgress together with the plugin id it was created
     * for.
     */
    private class PluginDownloadTask extends PluginManager.PluginDownloadObserver{
        public PluginDownloadTask(int pluginId) {
            // Uses the outer activity field, so bind must have run before a download starts.
            super(activity,pluginId);
        }

        @Override
        public void onStatusChanged(PluginManager.DownloadStatus status) {
            updateProgress(status,pluginId);
        }
    }

    /**
     * Bottom-anchored, full-width dialog with no dim and a transparent background; it sets the
     * outer progressText, progressBar and exitButton fields, which stay null until the first
     * dialog is built, hence the null checks in updateProgress.
     */
    private class DownloadingDialog extends Dialog {
        public DownloadingDialog(Context context, final ReadFont readFont) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.layout_plugin_downloading);
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0f;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            onWindowAttributesChanged(params);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.BottomPopupAnimation);
            exitButton = findViewById(R.id.text_view_exit);
            progressText = (TextView) findViewById(R.id.text_view_downloading);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_downloading);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity!=null) {
                        cancelDownload(dialogFont);
                        downloadDialog.dismiss();
                    }
                }
            });
        }
    }
}
