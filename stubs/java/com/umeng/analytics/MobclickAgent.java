// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no registry the
// build uses serves. Only the member the app calls is here; reports go to the device log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /** Records an error the app caught or a crash it is about to die of. */
    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "reportError", error);
    }
}
