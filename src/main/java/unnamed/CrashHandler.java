/*
 * Installs itself as the process-wide uncaught exception handler and also serves as the background
 * writer for log lines. On a crash it builds a text header and a Properties set, then, on the
 * crashing thread, writes them to a timestamped ".cr" file and to crash_log.txt. It then reports
 * the error through MobclickAgent and passes it to the handler that was installed before register.
 * Ordinary lines from LogUtil arrive through writeLog and are appended by a pool of "LogWriter"
 * threads. scheduleUpload later sends the newest ".cr" file to the exception URL and deletes all
 * of them. All files live in a "log" folder under the AppFileStorage root.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalratec.ReaderApplication;
import com.umeng.analytics.MobclickAgent;
import com.utils.ChannelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The logType value that marks crash entries; any other type goes to debug_log.txt.
     */
    private static String crashType = "crash";
    private static CrashHandler instance;
    private static String crashLogFileName = "crash_log.txt";
    private static String debugLogFileName = "debug_log.txt";
    private static String logDirName = "log";
    private Context appContext;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Filled by uncaughtException and completed with a date, then stored, by saveCrashProps. It is
     * cleared at the start of each crash record.
     */
    private Properties crashProps = new Properties();
    private ExecutorService writerExecutor = null;
    /**
     * Pool size; the constructor sets it to the processor count, and negative values are reset to
     * 1 before the pool is built.
     */
    private int threadCount = 1;

    private void ensureExecutor() {
        // The pool is rebuilt when it was never created or has been shut down, so submit always
        // has a live executor.
        if (null == writerExecutor || writerExecutor.isShutdown()) {
            if (threadCount < 0) {
                threadCount = 1;
            }
            writerExecutor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread t = new Thread(runnable);
                    // Priority 4 sits just below Thread.NORM_PRIORITY (5), so log writes run
                    // behind normal work.
                    t.setPriority(4);
                    t.setName("LogWriter");
                    return t;
                }
            });
        }
    }

    class LogWriteTask implements Runnable {
        private String tag;
        private String logType;
        private String message;

        public LogWriteTask(String tag, String message, String logType) {
            this.message = message;
            this.tag = tag;
            this.logType = logType;
        }

        @Override
        public void run() {
            // For crashes the property file is saved first. When logging is enabled, the text also
            // goes to crash_log.txt, and logType becomes "c" so the final write puts the same text
            // in debug_log.txt with a "c" marker. When logging is off, only crash_log.txt gets the
            // final write.
            if (logType.equals(crashType)) {
                saveCrashProps();
                if (GlobalConfig.logEnabled) {
                    writeLogFile(tag, message, logType);
                    logType = "c";
                }
            }
            writeLogFile(tag, message, logType);
        }
    }

    private CrashHandler(Context _appContext) {
        appContext = _appContext;
        // The pool size follows the core count, for example 4 threads on a four-core device.
        threadCount = Runtime.getRuntime().availableProcessors();
    }

    public static CrashHandler getInstance(Context _appContext) {
        if (null == instance) {
            // Only the first caller's context is kept; later arguments are ignored.
            instance = new CrashHandler(_appContext);
        }
        return instance;
    }

    public boolean writeLog(String tag, String message, String logType) {
        // Returns false and queues nothing while debugEnabled is off. Otherwise it returns true as
        // soon as the line is queued, before it is written.
        if (!LogUtil.debugEnabled) {
            return false;
        }
        submit(new LogWriteTask(tag, message, logType));
        return true;
    }

    private void submit(Runnable run) {
        ensureExecutor();
        writerExecutor.submit(run);
    }

    public void register() {
        // The previous handler is saved so uncaughtException can pass the crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void scheduleUpload() {
        if (!GlobalConfig.logEnabled) {
            // Runs only when logging is disabled. new Handler() binds to the calling thread's
            // Looper, so this must be called on a thread that has one. After 5000 ms the upload
            // moves onto the writer pool.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submit(new Runnable() {
                        @Override
                        public void run() {
                            uploadCrashLogs(appContext);
                        }
                    });
                }
            }, 5000);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The report starts with the message, then the trace, then each cause printed in turn.
            pw.append(exception.getMessage());
            exception.printStackTrace(pw);
            Log.getStackTraceString(exception);
            Throwable cause = exception.getCause();
            while (null != cause) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            // The header is a date line, a marker line, the trace and a closing "#end".
            String header = buildHeader(sw.toString());
            pw.close();
            crashProps.clear();
            crashProps.put("STACK_TRACE", sw.toString());
            // The version code is stored offset by 5000; for example, versionCode 120 is recorded
            // as 5120.
            crashProps.put("STACK_VERSION_CODE", String.valueOf(ReaderApplication.getPackageInfo2().versionCode + 5000));
            crashProps.put("STACK_VERSION_NAME", ReaderApplication.getPackageInfo2().versionName);
            crashProps.put("STACK_PROCESS_NAME", ReaderApplication.getProcessName());
            LogWriteTask task = new LogWriteTask("LogWriter", header, crashType);
            // Runs directly rather than through the pool, so the files are written before the
            // crash goes to the default handler, which may end the process.
            task.run();
        } catch (Exception e) {
        }

        // Any failure while recording was swallowed above, so reporting and chaining still happen.
        MobclickAgent.reportError(appContext, exception);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }

    private String buildHeader(String stackTrace) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(new Date().toString());
        sb.append("\n#-------AndroidRuntime-------");
        sb.append("\n").append(stackTrace);
        sb.append("\n#end");
        return sb.toString();
    }

    private void writeLogFile(String tag, String message, String logType) {
        // Nothing is written when no SD card is mounted, even though basePath may then be internal
        // storage.
        if (CursorUtils.isSdCardMounted()) {
            try {
                AppFileStorage.getInstance().makeDir(logDirName);
                File file = null;
                if (crashType.equals(logType)) {
                    file = new File(AppFileStorage.getInstance().getBasePath() + "/" + logDirName + "/" + crashLogFileName);
                } else {
                    file = new File(AppFileStorage.getInstance().getBasePath() + "/" + logDirName + "/" + debugLogFileName);
                }
                // A folder with the log's name is deleted and replaced by an empty file. Text is
                // then appended in UTF-8.
                if (!file.exists() || file.isDirectory()) {
                    file.delete();
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file, true);
                OutputStreamWriter writer = new OutputStreamWriter(fos, "utf-8");
                writer.write(formatLogLine(tag, message, logType));
                writer.flush();
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }
    }


    private void saveCrashProps() {
        // The file is named "crash-" plus fourteen digits from year down to second. Because it
        // opens with append false, two crashes in the same second share one file and the later one
        // wins.
        String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        crashProps.put("STACK_DATE", dateTime);
        try {
            AppFileStorage.getInstance().makeDir(logDirName);
            FileOutputStream fos = new FileOutputStream(new File(AppFileStorage.getInstance().getBasePath() + "/"
                    + logDirName + "/" + "crash-" + dateTime + ".cr"), false);
            crashProps.store(fos, "");
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
    }

    private void uploadCrashLogs(Context context) {
        String[] files = listCrashFiles(context);
        if (files != null && files.length > 0) {
            // Names sort as strings. With the fixed-width timestamp, last() is the newest crash.
            TreeSet<String> sortedFiles = new TreeSet<String>();
            try {
                sortedFiles.addAll(Arrays.asList(files));
            } catch (Exception e) {
                for (String f : files) {
                    sortedFiles.add(f);
                }
            }
            // Only the newest file is uploaded. Every ".cr" file, that one included, is then
            // deleted whatever the upload's outcome.
            uploadCrashFile(new File(AppFileStorage.getInstance().getBasePath() + "/" + logDirName, sortedFiles.last()));
            for (String f : sortedFiles) {
                File crashFile = new File(AppFileStorage.getInstance().getBasePath() + "/" + logDirName, f);
                crashFile.delete();
                CursorUtils.deleteFile(crashFile);
            }
        }
    }

    private void uploadCrashFile(File crashFile) {
        try {
            Properties prop = new Properties();
            FileInputStream fis = new FileInputStream(crashFile);
            prop.load(fis);
            String trace = prop.getProperty("STACK_TRACE");
            String date = prop.getProperty("STACK_DATE");
            String versionCode = prop.getProperty("STACK_VERSION_CODE");
            String versionName = prop.getProperty("STACK_VERSION_NAME");
            String processName = prop.getProperty("STACK_PROCESS_NAME");
            // All data travels in the URL built from the "EXCEPTION_URL" template, and the body is
            // empty. The array order must match the template's placeholders. The trace is
            // URL-encoded, and spaces in the device model become "+".
            HttpClient.postBytes(AppConfig.getInstance().formatUrl(
                    "EXCEPTION_URL",
                    new Object[]{ChannelUtils.getAppId(), date, ChannelUtils.getDeviceId(),
                            ChannelUtils.getOsVersion(), versionCode, versionName,
                            URLEncoder.encode(trace, "utf-8"),
                            ChannelUtils.getDeviceModel().replace(" ", "+"),
                            com.utils.NetworkUtils.getNetworkType(), processName, "READER_APP"
                    }
            ), new byte[0], GlobalConfig.timeoutMillis);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] listCrashFiles(Context _appContext) {
        AppFileStorage.getInstance().makeDir(logDirName);
        File file = new File(AppFileStorage.getInstance().getBasePath() + "/" + logDirName);
        // Keeps only names ending in ".cr". list returns null if the folder cannot be read, which
        // uploadCrashLogs checks for.
        return file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".cr");
            }
        });
    }


    /**
     * Each line reads: date, type letter, tag, message, newline.
     */
    private String formatLogLine(String tag, String message, String logType) {
        String datePart = new Date().toString();
        StringBuilder sb = new StringBuilder(datePart);
        sb.append(" ").append(logType).append(" ").append(tag);
        sb.append(" ").append(message).append("\n");
        return sb.toString();
    }

}
