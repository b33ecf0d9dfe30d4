/*
 * Keeps download management running in the background. On start it launches the download
 * controller on its own thread, plus a second thread that persists configuration and the book
 * cache about once a minute. A connectivity receiver registered in onCreate forwards each network
 * change to the download controller and to the stat counter. On destroy the service sets a
 * volatile stop flag, waits for the saver thread to exit, saves one final time and unregisters the
 * receiver.
 */
package com.zalratec.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.zalratec.control.BookGetter;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.DownloadController;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;

import unnamed.LogUtil;
import unnamed.Job;
import unnamed.StatCounter;

/**
 * 对下载的图书资源进行管理
 */
public class MainService extends Service {
    private final static String logTag = "MainService";

    private boolean started = false;
    //下载管理线程
    private Thread managerThread = null;
    //定时保存数据的线程
    private CacheThread cacheThread = null;
    private int retryCount = 0;
    //最后一次写操作的时间
    private int lastDumpTime = 0;
    //网络状态监听
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity changes are acted on; the filter registered in onCreate admits no
            // other action.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.debug(logTag, "net changed");

                Job.NetworkType netStatus = NetworkUtils.getNetStatus();

                //切换下载队列状态
                DownloadController.getInstance().onNetworkChanged(netStatus);
                //统计器添加网络状态
                StatCounter.getInstance().recordNetStatus(netStatus);
            }
        }
    };
    //服务停止标志
    private volatile boolean stopRequested = false;

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        LogUtil.debug(logTag, "create service");
        //注册网络状态监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.info(logTag, "start service");
        //启动两个线程
        //开启cachethread
        if (cacheThread == null) {
            // Repeated start commands reuse the same thread objects and call start only while a
            // thread is not alive, so no duplicate threads are created.
            cacheThread = new CacheThread();
        }
        if (!cacheThread.isAlive()) {
            cacheThread.start();
        }
        //开启管理器线程
        if (managerThread == null) {
            // The controller instance itself is the Runnable, so its run method is the manager
            // loop.
            managerThread = new Thread(DownloadController.getInstance(), "cache manager");
        }
        if (!managerThread.isAlive()) {
            managerThread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.info(logTag, "destroy service");
        // The flag is set before join so that CacheThread's loop ends on its next check. The wait
        // is roughly one 300 ms sleep plus any save in progress.
        stopRequested = true;
        try {
            //等待cacheThread线程结束
            if (cacheThread != null) {
                cacheThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //保存数据
        dumpData();
        //注销网络状态监听
        unregisterReceiver(connectivityReceiver);
    }

    //数据持久化
    //config & bookcache保存数据
    private static void dumpData() {
        LogUtil.debug(logTag, "dump data");
        // Pending config edits are applied first, then the book getter is closed. Both the
        // periodic saver and onDestroy go through this method.
        ConfigManager.applyEdits();
        BookGetter.getInstance().close();
    }

    //binder本地类
    public class LocalBinder extends Binder {

    }

    //定时保存数据线程
    class CacheThread extends Thread {

        @Override
        public void run() {
            LogUtil.info(logTag, "start manage disk");
            // stopRequested is a volatile field, written on the main thread and read here.
            while (!stopRequested) {

                // now is compared with lastDumpTime in the units TimeUtils.now returns. The value
                // 0 forces a save on the first pass. For example, a first pass at 1000 saves, and
                // the next save comes once now exceeds 1060.
                int now = TimeUtils.now();
                //保存缓存列表
                if (lastDumpTime == 0 || now - lastDumpTime > 60) {
                    dumpData();
                    lastDumpTime = now;
                }

                try {
                    // This sleep bounds how long onDestroy's join waits after the stop flag is
                    // set.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.info(logTag, "stop manage disk");
        }
    }
}
