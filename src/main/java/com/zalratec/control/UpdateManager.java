/*
 * Checks a server for a newer app build and remembers the answer across launches. checkUpdate
 * decides whether a request is due, registers the caller and fetches asynchronously through
 * CachedFetcher. requestCallback parses the JSON reply into newestUpdateInfo, persists it with
 * saveState and notifies the registered UpdateListeners. The constructor leaves the saved flags,
 * type and request time at their defaults, so loadState must run to restore them from prefs. The
 * UI then reads shouldShowTab, shouldShowInSetting and isShowInUpdate for badges, and copies the
 * reply into an Intent with putUpdateExtras.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;
import com.suku.book.R;
import com.utils.ChannelUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ConfigUpdater;
import unnamed.GlobalConfig;
import unnamed.LogUtil;

/**
 * 控制升级相关的逻辑
 *
 */
public class UpdateManager {
    /**
     * Holds one parsed server reply; a fresh instance replaces newestUpdateInfo on every non-null
     * response, before parsing starts.
     */
    public class UpdateInfo {
        public String desc = null;
        public String link = null;
        public String date = null;
        public int updateType = 0;
        public int versionCode = 0;
        public String versionName = null;

        @Override
        public String toString() {
            return "mNewestVersionCode:" + versionCode + ",mNewestVersionName:" + versionName + ",mNewestUpdateType:" + updateType;
        }
    }

    /**
     * Each registered listener receives exactly one of these callbacks per server response, and
     * onError always carries the localized update_newest_fail text rather than the underlying
     * message.
     */
    public interface UpdateListener {
        void onNoUpdate();

        void onUpdateAvailable(UpdateInfo update);

        void onError(String msg);
    }

    private UpdateInfo newestUpdateInfo;    // 服务器返回的最新的版本信息
    private boolean showDialog = true;      // 是否显示升级弹框
    private static UpdateManager instance = null;
    /**
     * Evaluates to 600000 ms with logging enabled and 43200000 ms otherwise.
     */
    private static final long checkInterval = GlobalConfig.logEnabled ? 10 * 60 * 1000 : 12 * 60 * 60 * 1000;  // 升级检查频率，debug mode每10分钟检查一次，release mode每12个小时检查一次
    private int mLastType = 0;    // 之前存储的最新的版本的升级类型
    private int mLastNewestVersion = 0;     // 之前存储的最新的版本号
    /**
     * Used as an epoch time, this default makes System.currentTimeMillis() minus it far larger
     * than checkInterval, so the first check after a fresh install is always due.
     */
    private long mLastRequestTime = checkInterval;      // 之前请求的时间
    private boolean mShowInTab = false;     // 是否在首页tab中显示升级小圆点
    private boolean mShowInSetting = false; // 是否在更多页面中显示
    private boolean mShowInUpdate = false;  // 检查升级时直接显示升级弹出的dialog

    private Context context;
    private SharedPreferences prefs;
    /**
     * Every path ends in one notification per listener: a null body or a JSONException gives
     * onError, and a parsed reply gives onNoUpdate or onUpdateAvailable.
     */
    private CachedFetcher.StringCallback requestCallback = new CachedFetcher.StringCallback() {
        @Override
        public void onSuccess(String result) {
            if (result == null) {
                LogUtil.error("requestUpdate", "success failure: null == data");
                for (UpdateListener listener : listeners) {
                    listener.onError(context.getString(R.string.update_newest_fail));
                }
                return;
            } else {
                try {
                    newestUpdateInfo = new UpdateInfo();
                    JSONObject obj = new JSONObject(result);
                    newestUpdateInfo.versionCode = obj.optInt("versioncode", 0);
                    newestUpdateInfo.versionName = obj.optString("versionname", "1");
                    newestUpdateInfo.date = obj.optString("date", "null");
                    newestUpdateInfo.link = obj.optString("link", null);
                    newestUpdateInfo.desc = obj.optString("desc", "");
                    newestUpdateInfo.updateType = obj.optInt("updatetype", 0);
                    LogUtil.info("UpdateManager", "success:" + newestUpdateInfo);
                    // State is saved before the version comparison, so the request time and flags
                    // are persisted even when the reply offers nothing newer.
                    saveState();
                    // Example: versioncode 120 against an installed 120 goes to onNoUpdate, 121
                    // goes to onUpdateAvailable; a missing versioncode defaults to 0 and so counts
                    // as no update.
                    if (newestUpdateInfo.versionCode <= ReaderApplication.getPackageInfo2().versionCode) {
                        for (UpdateListener listener : listeners) {
                            listener.onNoUpdate();
                        }
                        return;
                    } else {
                        for (UpdateListener listener : listeners) {
                            listener.onUpdateAvailable(newestUpdateInfo);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    for (UpdateListener listener : listeners) {
                        listener.onError(context.getString(R.string.update_newest_fail));
                    }
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(String msg) {
            LogUtil.info("UpdateManager", "failure:" + msg);
            for (UpdateListener listener : listeners) {
                listener.onError(context.getString(R.string.update_newest_fail));
            }
        }
    };

    /**
     * Listeners added through checkUpdate stay registered until removeListener, so they also hear
     * later responses; addListener ignores null and duplicates.
     */
    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

    private UpdateManager(Context context) {
        this.context = context;
        prefs = ConfigManager.getPrefs();
    }

    /**
     * The first call's context is kept; later calls ignore their argument.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    /**
     * Saved badge flags count only while the stored newest version is above the installed one:
     * stored 120 with installed 120 clears all three, so an update already installed stops
     * showing. Missing package info counts as version 0.
     */
    public void loadState() {
        mLastNewestVersion = prefs.getInt("update_last_newest_version", 0);
        int versionCode = (ReaderApplication.getPackageInfo2() == null) ? 0
                : ReaderApplication.getPackageInfo2().versionCode;
        boolean isEffective = mLastNewestVersion > versionCode;
        mShowInTab = prefs.getBoolean("update_show_int_tab", false) && isEffective;
        mShowInSetting = prefs.getBoolean("update_show_in_setting", false) && isEffective;
        mShowInUpdate = prefs.getBoolean("update_show_in_update", false) && isEffective;
        mLastRequestTime = prefs.getLong("update_last_request_time", checkInterval);
        mLastType = prefs.getInt("update_last_type", 0);
    }

    public void addListener(UpdateListener listener) {
        if (listener == null)
            return;
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * A request goes out only when requestEnable is set and either the last reply had updateType 3
     * or more, the caller wants no dialog, or checkInterval has passed since the saved request
     * time. Example: release build, type 2, last request five hours ago, showDialog true gives no
     * request, no listener registration and no callback.
     */
    public void checkUpdate(final boolean showDialog, final UpdateListener listener, boolean requestEnable) {
        if(!requestEnable) {
            return;
        }
        if (mLastType >= 3
                || !showDialog
                || (System.currentTimeMillis() - mLastRequestTime) >= checkInterval) {
            // Recorded only when a request is issued; it then gates the badge getters.
            this.showDialog = showDialog;
            addListener(listener);
            CachedFetcher.getInstance().fetchAsync(
                    AppConfig.getInstance().formatUrl("UPDATE_VERSIONURL",
                            new Object[]{ChannelUtils
                                    .getChannel(this.context),
                                    ReaderApplication.getPackageInfo2().versionName}),
                    requestCallback, 1);

            // ConfigUpdater is started only for dialog-driven checks.
            if(showDialog){
                ConfigUpdater.getInstance().startUpdate();
            }
        }
    }

    /**
     * Reached only from a successful parse, so newestUpdateInfo is non-null here.
     */
    private void saveState() {
        mLastRequestTime = System.currentTimeMillis();

        // 涉及更新的用户，在mainpage和更多页面都显示一个小圆点提示用户
        if (newestUpdateInfo.updateType == 2) {
            mShowInTab = mShowInSetting = true;
        } else {
            mShowInTab = mShowInSetting = false;
        }

        // 需要更新的用户，在检查升级dialog弹框直接提示升级
        if (newestUpdateInfo.updateType != 0) {
            mShowInUpdate = true;
        } else {
            mShowInUpdate = false;
        }

        // mLastType feeds the bypass in checkUpdate. Example: updateType 1 leaves both dots off
        // but sets mShowInUpdate, while 0 clears all three flags.
        mLastType = newestUpdateInfo.updateType;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_show_int_tab", mShowInTab);
        editor.putBoolean("update_show_in_setting", mShowInSetting);
        editor.putBoolean("update_show_in_update", mShowInUpdate);
        editor.putLong("update_last_request_time", mLastRequestTime);
        editor.putInt("update_last_newest_version", newestUpdateInfo.versionCode);
        editor.putInt("update_last_type", newestUpdateInfo.updateType);
        // commit writes synchronously, so the flags are on disk before listeners are notified.
        editor.commit();
    }

    /**
     * The key must match the stored name exactly, including the spelling update_show_int_tab; any
     * other key still commits but changes nothing. mShowInUpdate cannot be cleared here.
     */
    public void dismissTip(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        if ("update_show_int_tab".equals(key)) {
            mShowInTab = false;
            editor.putBoolean("update_show_int_tab", mShowInTab);
        } else if ("update_show_in_setting".equals(key)) {
            mShowInSetting = false;
            editor.putBoolean("update_show_in_setting", mShowInSetting);
        }

        editor.commit();
    }

    /**
     * True only when the saved flag is set and the last issued check allowed a dialog; showDialog
     * starts true, so before any request only the flag counts.
     */
    public boolean shouldShowTab() {
        return mShowInTab && showDialog;
    }

    public boolean shouldShowInSetting() {
        return mShowInSetting && showDialog;
    }

    public boolean isShowInUpdate(){
        return mShowInUpdate;
    }

    /**
     * Extras are added only after a reply has been parsed in this process; otherwise the intent
     * comes back unchanged. The keys mirror the JSON field names.
     */
    public Intent putUpdateExtras(Intent intent){
        if(null != newestUpdateInfo) {
            intent.putExtra("versioncode", newestUpdateInfo.versionCode);
            intent.putExtra("versionname", newestUpdateInfo.versionName);
            intent.putExtra("date", newestUpdateInfo.date);
            intent.putExtra("link", newestUpdateInfo.link);
            intent.putExtra("desc", newestUpdateInfo.desc);
            intent.putExtra("updatetype", newestUpdateInfo.updateType);
        }
        return intent;
    }

}
