/*
 * Runs at process start to set up shared services before any activity. It records the application
 * context for the static getters, loads settings, installs and schedules crash reporting,
 * configures the image loader, starts the worker thread, then loads update state. The crash
 * handler, image loader and worker steps each check whether they were already done, so a repeated
 * onCreate does not double-register or re-init them. The static helpers read appContext and return
 * false, null or a fallback while it is still unset.
 */
package com.zalratec;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UpdateManager;
import com.zalratec.control.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import unnamed.AppFileStorage;
import unnamed.CrashHandler;
import unnamed.ImageOptions;
import unnamed.LogUtil;

/**
 * The application: keeps the context for the static helpers and starts what every screen relies
 * on: the settings, crash capture and upload, the image loader and the worker thread.
 */
public class ReaderApplication extends Application {
    private static final String logTag = "ReaderApplication";
    private static Context appContext = null;
    private static PackageInfo packageInfo = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because getAppContext, getPackageInfo2, isServiceRunning and getProcessName's
        // fallback all depend on it.
        appContext = getApplicationContext();
        // Cleared so getPackageInfo2 reads the package info again for this context instead of
        // reusing an earlier one.
        packageInfo = null;

        ConfigManager.loadSettings();

        // The handler chains to the one it replaces, so it is not installed over itself (a
        // second onCreate in the same process, as in tests).
        CrashHandler crashHandler = CrashHandler.getInstance(appContext);
        if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
            crashHandler.register();
        }
        // Called on every start, whether or not the handler was registered just now.
        crashHandler.scheduleUpload();

        // The configuration is only built and applied on the first start; an initialised loader
        // keeps its existing setup.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(createImageLoaderConfig(appContext));
        }

        // The worker thread is a process-wide singleton; it is started once.
        WorkerThread worker = WorkerThread.getInstance();
        // A Thread can be started only once; calling start on a running or finished thread throws
        // IllegalThreadStateException, hence the state check.
        if (worker.getState() == Thread.State.NEW) {
            worker.start();
        }

        UpdateManager.getInstance(appContext).loadState();
    }

    /**
     * Images are cached in memory (1/8 of the heap) and on disk under AppFileStorage's cache
     * path; the app cache dir is used when there is no external cache dir.
     */
    public static ImageLoaderConfiguration createImageLoaderConfig(Context context) {
        File cacheDir = new File(AppFileStorage.getInstance().getCachePath());
        // A path beginning with the text "null" is treated as no usable cache path.
        if (cacheDir.getPath().startsWith("null")) {
            cacheDir = new File(context.getCacheDir(), "uil-images");
        }
        // A failed mkdirs is only logged; the configuration is still built with that directory.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            LogUtil.error(logTag, "cannot create " + cacheDir);
        }
        // For example, a 256 MB heap limit gives a 32 MB memory cache.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(ImageOptions.defaultOptions)
                .build();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * This package's PackageInfo (versionCode, versionName, packageName), read once; null when it
     * cannot be read.
     */
    public static PackageInfo getPackageInfo2() {
        // Kept after the first success; on failure it stays null and the lookup is tried again on
        // the next call.
        if (packageInfo == null && appContext != null) {
            try {
                packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logException(logTag, e);
            }
        }
        return packageInfo;
    }

    /**
     * The name of this process: the platform's answer, else /proc/self/cmdline, else the package
     * name.
     */
    public static String getProcessName() {
        String name = null;
        // Application.getProcessName exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        }
        if (name == null || name.length() == 0) {
            FileInputStream in = null;
            try {
                in = new FileInputStream("/proc/self/cmdline");
                // cmdline holds the process name followed by a zero byte; only the part before the
                // first zero is kept, and at most 256 bytes are read.
                byte[] buffer = new byte[256];
                int length = in.read(buffer);
                int end = 0;
                // An empty file makes read return -1, so the loop does not run, end stays 0 and
                // name becomes null.
                while (end < length && buffer[end] != 0) {
                    end++;
                }
                name = end > 0 ? new String(buffer, 0, end, "UTF-8").trim() : null;
            } catch (IOException e) {
                name = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        // Last resort; the result is null only when appContext is also unset.
        if ((name == null || name.length() == 0) && appContext != null) {
            name = appContext.getPackageName();
        }
        return name;
    }

    /**
     * Whether a service of this app with the given class name is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(String className) {
        if (appContext == null || className == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service rather than a capped number.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
