/*
 * Static getters that collect install details, mostly by delegating. The channel comes from
 * TaskUtils.getChannel, the device id from UserInfoManager, and the app id from the application
 * context's package name.
 */
package com.utils;

import android.content.Context;
import android.os.Build;

import com.zalratec.ReaderApplication;
import com.zalratec.control.UserInfoManager;

/**
 * Identity of this install for reports: application, channel, device and system.
 */
public class ChannelUtils {

    public static String getChannel() {
        // Uses the application context, so it works without an activity. TaskUtils caches the
        // value after the first call.
        return getChannel(ReaderApplication.getAppContext());
    }

    public static String getChannel(Context context) {
        return TaskUtils.getChannel(context);
    }

    /**
     * The application id (package name).
     */
    public static String getAppId() {
        return ReaderApplication.getAppContext().getPackageName();
    }

    public static String getDeviceId() {
        return UserInfoManager.getDeviceId2();
    }

    public static String getDeviceModel() {
        // Build fields are read directly; a null becomes "" so callers can concatenate the values.
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }
}
