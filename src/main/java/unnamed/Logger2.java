/*
 * Wraps android.util.Log so that error, info and debug messages are written only while
 * GlobalConfig.logEnabled is set; when it is off, each method logs nothing and returns 0.
 */
package unnamed;

import android.util.Log;

/**
 * 日志封装类
 */

public class Logger2 {

    public static int logError(String tag, String msg, Throwable tr) {
        if (GlobalConfig.logEnabled) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    public static int logInfo(String tag, String msg) {
        if (GlobalConfig.logEnabled) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    public static int logDebug(String tag, String msg) {
        if (GlobalConfig.logEnabled) {
            return Log.d(tag, msg);
        }
        return 0;
    }
}
