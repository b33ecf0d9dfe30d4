/*
 * Checks whether the system download provider package is usable, and opens its settings so the
 * user can turn it back on. isEnabled reads the package's enabled setting from the PackageManager.
 * isInstalled, isDownloadManagerEnabled and isDownloadAllowed all build on isEnabled, and
 * isDownloadAllowed also requires a Wi-Fi connection. openSettings launches the package's details
 * screen and falls back to the application list; the other open and show methods only forward to
 * it.
 */
package com.zalratec.control;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.utils.NetworkUtils;

import unnamed.Job;
import unnamed.LogUtil;

/**
 * The system download manager, which every download of the app goes through: whether the user has
 * disabled it, and the way to its settings page to enable it again.
 */
public class DownloadPluginHelper {
    private static final String TAG = "DownloadPluginHelper";
    private static final String DOWNLOADS_PACKAGE = "com.android.providers.downloads";

    /**
     * False only when the download manager's package is disabled; a system that does not report
     * its state counts as enabled.
     */
    public static boolean isEnabled(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOADS_PACKAGE);
            // The default state and the explicitly enabled state both pass; any of the three
            // disabled states, including disabled-until-used, gives false.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public static boolean isInstalled(Context context) {
        return isEnabled(context);
    }

    public static boolean isDownloadManagerEnabled(Context context) {
        return isEnabled(context);
    }

    /**
     * Background downloads (splash and ad resources) run only on Wi-Fi with the download manager
     * enabled.
     */
    public static boolean isDownloadAllowed(Context context) {
        // The network type is checked first, so the package state is not read when the device is
        // off Wi-Fi; any other network type, or no network, blocks the download.
        return NetworkUtils.getNetworkType() == Job.NetworkType.WIFI && isEnabled(context);
    }

    /**
     * Opens the download manager's app settings page, where it can be enabled; the app list when
     * that page cannot be opened.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + DOWNLOADS_PACKAGE));
        // The context may not be an activity (for example the application context), and starting
        // an activity from outside an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the details screen for this package, the general application
            // list is tried next; if that is missing too, the failure is only logged and nothing
            // opens.
            try {
                Intent list = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(list);
            } catch (ActivityNotFoundException e2) {
                LogUtil.error(TAG, "no settings activity");
            }
        }
    }

    public static void showEnableSettings(Context context) {
        openSettings(context);
    }

    public static void openDownloadManager(Context context) {
        openSettings(context);
    }

    public static void openDownloadManagerSettings(Context context) {
        openSettings(context);
    }
}
