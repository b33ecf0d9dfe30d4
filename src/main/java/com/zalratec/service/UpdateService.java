/*
 * Installs an app update. onStartCommand reads the download URL and the target version code from
 * the intent. If a new.apk already in the download directory has at least that version, and the
 * same package name and signatures as the installed app, it is installed at once. Otherwise a
 * download is queued through DownloadQueue. The download callback re-checks the file, reports
 * success or failure to a listener set through UpdateBinder, and posts a message to the handler,
 * which shows a toast and, on success, launches the installer. The service stops itself after
 * either outcome.
 */
package com.zalratec.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.control.DownloadQueue;
import com.suku.book.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import unnamed.AppFileStorage;
import unnamed.LogUtil;

/**
 * 版本升级服务
 */
public class UpdateService extends Service {

    /**
     * Set through UpdateBinder.setListener and may stay null, so each callback checks it before
     * use.
     */
    private UpdateCallback listener = null;
    private DownloadQueue.DownloadListener2 downloadCallback = new DownloadQueue.DownloadListener2() {
        //下载过程回调
        @Override
        public void onProgress(int progress) {
            if (listener != null) {
                listener.onDownloadProgress(progress);
            }
        }

        @Override
        public void onItemError(int code, int err) {

        }

        @Override
        public void onItemComplete(int code, String path) {

        }

        //下载完毕回调
        @Override
        public void onFinished(boolean isSuccess) {
            Message msg = handler.obtainMessage();
            // The downloaded file must pass the same existence, version and signature checks as a
            // pre-existing file in onStartCommand before it is accepted.
            if (!isSuccess
                    || !apkFile.exists()
                    || !apkFile.isFile()
                    || !isApkVersionAtLeast(apkFile.getPath(), newestVersion)
                    || !isSignedAsThisApp(apkFile.getPath())) {
                msg.what = -1;
                if (listener != null) {
                    listener.onUpdateFailed();
                }
            } else {
                msg.what = 0;
                if (listener != null) {
                    listener.onUpdateSucceeded();
                }
            }

            // The message goes through the handler, which was created on the service's main
            // thread, so the toast and the installer launch run there rather than on the download
            // callback's thread.
            handler.sendMessage(msg);
            UpdateService.this.stopSelf();
        }
    };
    //当前版本
    private int currentVersion = 0;
    //新版本文件
    private File apkFile = null;
    //下载url
    private String downloadUrl = null;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 means the downloaded file passed every check and is installed; -1 means the
            // download or one of the checks failed.
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), R.string.download_success, Toast.LENGTH_LONG).show();
                    installApk(apkFile);
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), R.string.download_fail_apk_file, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    //新版本version code
    private int newestVersion = 0;

    public UpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UpdateBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //获取当前版本号
        currentVersion = ReaderApplication.getPackageInfo2().versionCode;
        downloadUrl = intent.getStringExtra("downloadUrl");
        //获取新版本号码
        newestVersion = intent.getIntExtra("newestVersion", currentVersion);
        // Every update uses this same fixed name, so a file left by an earlier download is found
        // here and checked.
        apkFile = new File(AppFileStorage.getInstance().getDownloadPath(), "new.apk");

        //判断已存在apk文件版本是否>=新版本
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && apkFile.exists()
                && apkFile.isFile()
                && isApkVersionAtLeast(apkFile.getPath(), newestVersion)
                && isSignedAsThisApp(apkFile.getPath())) {

            installApk(apkFile);
            this.stopSelf();
            // After installing the existing file the service stops itself. The download path below
            // instead returns START_NOT_STICKY, so the system does not recreate the service after
            // killing it.
            return super.onStartCommand(intent, flags, startId);
        }

        //开启apk下载
        DownloadQueue.getInstance().startDownload("package update",
                new DownloadQueue.DownloadItem(downloadUrl, apkFile.getAbsolutePath()), downloadCallback);
        return START_NOT_STICKY;
    }

    /**
     * 判断apk文件版本是否不低于指定版本
     */
    public boolean isApkVersionAtLeast(String apkPath, int requestVersion) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            LogUtil.debug("update service", "exist" + info.versionName + ":" + info.versionCode + "vs" + requestVersion);
            // Returns false when the archive cannot be parsed or its version code is lower, for
            // example versionCode 41 against requestVersion 42. Any exception also yields false.
            return info != null && info.versionCode >= requestVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断apk文件与当前应用包名及签名是否一致
     */
    private boolean isSignedAsThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // The file is rejected if either side has no signatures or if the archive declares
            // another package name.
            if (archive == null || installed == null
                    || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Signatures are compared as sets, so their order does not matter, but every signer
            // must match on both sides.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 安装apk
     */
    public void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N on, the file is exposed as a FileProvider content URI with a temporary
        // read grant, because a plain file URI may not be passed to another app there. Older
        // versions use the file URI directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.suku.book.provider", apkFile);

            // NEW_TASK is required because the activity is started from a service context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //授权临时读取文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        }

        startActivity(intent);
    }

    //binder
    public class UpdateBinder extends Binder {
        public void setListener(UpdateCallback callback) {
            // Replaces any earlier listener, so only one listener receives progress and result
            // callbacks.
            listener = callback;
        }
    }

    //apk下载回调监听接口
    public interface UpdateCallback {
        //下载完毕
        void onUpdateSucceeded();

        //下载进度
        void onDownloadProgress(int progress);

        //更新失败
        void onUpdateFailed();
    }
}
