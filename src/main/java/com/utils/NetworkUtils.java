/*
 * Answers every question from a fresh getActiveNetworkInfo() read, so results follow network
 * changes but two calls may see different states. getNetworkType() is the core method. The other
 * getters are aliases of it, or map its WIFI, MOBILE or NONE result to a code or a name. For
 * mobile networks, mobileGeneration() turns the subtype into a generation.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalratec.ReaderApplication;

import unnamed.Job;

/**
 * The state of the active network, read from the ConnectivityManager at each call.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        Context context = ReaderApplication.getAppContext();
        // Before the application context exists, every query reports no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        try {
            // getActiveNetworkInfo needs the network-state permission. Without it, the
            // SecurityException is treated as no network.
            return cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * WIFI for Wi-Fi and Ethernet, MOBILE for any other connected network, NONE otherwise.
     */
    public static Job.NetworkType getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return Job.NetworkType.NONE;
        }
        int type = info.getType();
        // Ethernet is grouped with Wi-Fi; every other connected type counts as MOBILE.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return Job.NetworkType.WIFI;
        }
        return Job.NetworkType.MOBILE;
    }

    public static Job.NetworkType currentNetworkType() {
        return getNetworkType();
    }

    public static Job.NetworkType getNetStatus() {
        return getNetworkType();
    }

    /**
     * 1 for Wi-Fi, 0 for mobile data, -1 without a network.
     */
    public static int getNetworkTypeCode() {
        switch (getNetworkType()) {
            case WIFI:
                return 1;
            case MOBILE:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * "WIFI", the mobile generation ("2G", "3G", "4G", "5G"), or "none".
     */
    public static String getNetworkName() {
        NetworkInfo info = activeNetwork();
        switch (getNetworkType()) {
            case WIFI:
                return "WIFI";
            case MOBILE:
                return mobileGeneration(info.getSubtype());
            default:
                return "none";
        }
    }

    public static String getNetworkTypeName() {
        return getNetworkName();
    }

    /**
     * The network for the info row: its name, then the type and subtype the system reports.
     */
    public static String getNetInfo() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // On LTE the result starts with "4G", followed by the system's type and subtype names in
        // parentheses. The parentheses are left out when the type name is empty, and the subtype
        // is skipped when its name is empty.
        StringBuilder sb = new StringBuilder(getNetworkName());
        String type = info.getTypeName();
        String subtype = info.getSubtypeName();
        if (type != null && type.length() > 0) {
            sb.append(" (").append(type);
            if (subtype != null && subtype.length() > 0) {
                sb.append(' ').append(subtype);
            }
            sb.append(')');
        }
        return sb.toString();
    }

    private static String mobileGeneration(int subtype) {
        // Only the listed subtypes get 2G, 4G or 5G. UNKNOWN gives "mobile", and every other
        // subtype, such as UMTS or HSPA, falls to "3G".
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "mobile";
            default:
                return "3G";
        }
    }
}
