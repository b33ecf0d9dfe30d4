/*
 * Level-gated logging front end. Each method logs only when tag and message are non-null,
 * GlobalConfig.logEnabled is set and GlobalConfig.threadCount is below that level's limit. It then
 * queues the line with CrashHandler for file output and also writes it to logcat.
 */
package unnamed;

import android.util.Log;

import com.zalratec.ReaderApplication;

public class LogUtil {

    /**
     * Read once when the class loads; CrashHandler.writeLog checks this copy rather than
     * GlobalConfig.
     */
    public static boolean debugEnabled = GlobalConfig.logEnabled;

    private static boolean isLoggable(String tag, String msg) {
        return tag != null && msg != null && GlobalConfig.logEnabled;
    }

    /**
     * Prints the stack trace to standard error and returns 0.
     */
    public static int logException(String TAG, Throwable t) {
        int ret = 0;
        t.printStackTrace();
        return ret;
    }

    public static int info(String tag, String thr)
    {
        int ret = 0;
        // threadCount works as a minimum level: verbose needs below 2, debug below 3, info below
        // 4, warn below 5, error below 6. For example, 3 lets info, warn and error through but
        // drops debug and verbose.
        if (isLoggable(tag, thr) && GlobalConfig.threadCount < 4) {
            CrashHandler.getInstance(ReaderApplication.getAppContext()).writeLog(tag, thr, "i");
            // All levels except error go to logcat at warning priority.
            ret = Log.w(tag, thr);
        }
        return ret;
    }


    public static int debug(String tag, String msg)
	{
        int ret = 0;
        if (isLoggable(tag, msg) && GlobalConfig.threadCount < 3) {
                CrashHandler.getInstance(ReaderApplication.getAppContext()).writeLog(tag, msg, "d");
                ret = Log.w(tag, msg);
        }
		return ret;
	}
	
    public static int error(String tag, String msg)
	{
        int ret = 0;
        if (isLoggable(tag, msg) && GlobalConfig.threadCount < 6) {
            CrashHandler.getInstance(ReaderApplication.getAppContext()).writeLog(tag, msg, "e");
            ret = Log.e(tag, msg);
        }
		return ret;
	}
	
    public static int verbose(String tag, String msg)
	{
        int ret = 0;
        if (isLoggable(tag, msg) && GlobalConfig.threadCount < 2) {
            CrashHandler.getInstance(ReaderApplication.getAppContext()).writeLog(tag, msg, "v");
            ret = Log.w(tag, msg);
        }
		return ret;
	}
	
	public static int warn(String tag, String thr)
    {
        int ret = 0;
        if (isLoggable(tag, thr) && GlobalConfig.threadCount < 5) {
            CrashHandler.getInstance(ReaderApplication.getAppContext()).writeLog(tag, thr, "w");
            ret = Log.w(tag, thr);
        }
    	return ret;
    }
}
