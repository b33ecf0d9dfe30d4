// Stand-in for the Umeng social SDK (com.umeng.socialize.UMShareAPI). No platform SDK is reached:
// sign-in answers at once with an id made from the platform and this device, so the app's own
// third-party login can go on with it; the activity-result and state hooks have nothing to do.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /** Action codes given to UMAuthListener. */
    public static final int ACTION_AUTHORIZE = 0;
    public static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /** Signs in with the platform: the listener gets uid and token fields. */
    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Map<String, String> data = new HashMap<String, String>();
        String uid = userId(platform);
        data.put("uid", uid);
        data.put("openid", uid);
        data.put("access_token", "local-" + uid);
        data.put("access_key", "local-" + uid);
        // A fixed 30-day expiry in seconds, not one issued by the platform as in the SDK.
        data.put("expires_in", String.valueOf(30L * 24 * 3600));
        deliver(platform, ACTION_AUTHORIZE, data, listener);
    }

    /** The signed-in user's profile, under the keys each platform uses. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        String uid = userId(platform);
        String name = platform.name().toLowerCase() + "_" + uid.substring(uid.length() - 6);
        final Map<String, String> data = new HashMap<String, String>();
        if (platform == SHARE_MEDIA.WEIXIN) {
            data.put("openid", uid);
            data.put("nickname", name);
            // Avatar URLs are empty here, unlike the SDK, which returns the platform's profile
            // image URL.
            data.put("headimgurl", "");
        } else {
            data.put("uid", uid);
            data.put("screen_name", name);
            data.put("profile_image_url", "");
        }
        deliver(platform, ACTION_GET_PROFILE, data, listener);
    }

    private void deliver(final SHARE_MEDIA platform, final int action, final Map<String, String> data,
                         final UMAuthListener listener) {
        listener.onStart(platform);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, action, data);
            }
        });
    }

    /** A stable id for this platform on this device. */
    private String userId(SHARE_MEDIA platform) {
        String device = null;
        try {
            device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            device = null;
        }
        if (device == null || device.length() == 0) {
            device = "device";
        }
        String id = Integer.toHexString((platform.name() + ":" + device).hashCode());
        return platform.name().toLowerCase() + "_" + device + "_" + id;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No platform activity is ever started, so no result belongs here.
    }

    public void onSaveInstanceState(Bundle outState) {
        // No sign-in state lives outside the calls.
    }

    public void release() {
        // Nothing is held between calls.
    }
}
