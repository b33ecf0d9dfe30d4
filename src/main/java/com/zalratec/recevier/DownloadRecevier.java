/*
 * Listens for download-manager broadcasts and handles only downloads whose local file lies under
 * the app's public download directory. The directory is resolved once in the constructor.
 * onReceive looks up the finished download by its id. On success it sets the ebook-has-new flag in
 * ConfigManager; on failure it shows a toast with the file name relative to that directory,
 * followed by a localized failure text.
 */
package com.zalratec.recevier;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalratec.control.ConfigManager;
import com.suku.book.R;

import unnamed.CloseUtils;
import unnamed.CursorUtils;

/**
 * 下载广播通知
 */
public class DownloadRecevier extends BroadcastReceiver {

    //下载目录
    private String downloadDir = null;
    //失败提示消息
    private String failMessage = "";

    public DownloadRecevier() {
        try {
            // Any failure while resolving external storage leaves downloadDir null, and onReceive
            // then ignores every broadcast.
            downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.isEmpty(downloadDir)) {
            return;
        }

        if (context == null | intent == null) {
            return;
        }

        if (!intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (manager == null) {
            return;
        }

        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager.Query query = new DownloadManager.Query();
        // The query is filtered to this single id, so only the first row is read.
        query.setFilterById(id);
        Cursor cursor = manager.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String path = CursorUtils.getString(cursor, DownloadManager.COLUMN_LOCAL_FILENAME);
                    //非本软件下载的任务不处理
                    if (TextUtils.isEmpty(path) || !path.startsWith(downloadDir)) {
                        // The cursor is closed here because this early return skips the closing
                        // call at the end of the method.
                        CloseUtils.close(cursor);
                        return;
                    }
                    // Statuses other than successful or failed, such as running or paused, fall
                    // through with no action.
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    //任务成功
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        ConfigManager.setEbookDownloadHasNew(true);
                        //任务失败
                    } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                        if (TextUtils.isEmpty(failMessage)) {
                            failMessage = context.getString(R.string.community_dowload_finish_fail);
                        }
                        // The substring drops the directory and the separator after it. For
                        // example, a path of downloadDir + "/book.epub" shows "book.epub" followed
                        // by the failure text.
                        Toast.makeText(context, path.substring(downloadDir.length() + 1) + failMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Throwable ignored) {
                CloseUtils.close(cursor);
            }
        }
        CloseUtils.close(cursor);
    }
}
