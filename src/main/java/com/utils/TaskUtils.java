/*
 * A static toolbox whose only state is the cached channel. Many methods are aliases for one core
 * method (isFinished, dpToPx, format, formatSize, hash, setWindowBrightness), so a change to the
 * core applies to every alias. The activity helpers ignore null arguments, the hashes are
 * lower-case MD5 hex, and the overlay and brightness helpers act on an activity's window.
 */
package com.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.suku.book.R;
import com.zalratec.ReaderApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import unnamed.FileSizeFormatter;
import unnamed.LogUtil;

/**
 * Helpers shared by the whole app: starting activities, the state of AsyncTasks, units, formats,
 * hashes, URLs, the channel, overlay views and the window brightness.
 */
public class TaskUtils {
    private static final String logTag = "TaskUtils";
    private static final String DEFAULT_CHANNEL = "napp";
    /**
     * Filled on the first getChannel() call and kept for the life of the process, whatever context
     * later calls pass.
     */
    private static String channel = null;

    // ===================================
    // Activities

    public static void launch(Activity activity, Class<?> cls) {
        // Goes through startActivity, so a null activity does nothing instead of throwing.
        startActivity(activity, new Intent(activity, cls));
    }

    public static void launchActivity(Activity activity, Intent intent) {
        startActivity(activity, intent);
    }

    public static void openActivity(Context context, Class<?> cls) {
        openActivity(context, new Intent(context, cls));
    }

    /**
     * A context that is not an activity can only start an activity in a new task.
     */
    public static void openActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            // This sets the flag on the caller's Intent object itself, so the flag stays if that
            // Intent is reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivity(Activity activity, Class<?> cls) {
        startActivity(activity, new Intent(activity, cls));
    }

    public static void startActivity(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        // Unlike startActivitySafely, this lets an ActivityNotFoundException reach the caller.
        activity.startActivity(intent);
    }

    /**
     * Like startActivity, but an intent that no activity handles only logs instead of throwing.
     */
    public static boolean startActivitySafely(Activity activity, Intent intent) {
        try {
            startActivity(activity, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Both failures are logged with the intent's description and end in false, so the
            // caller can react on its own.
            LogUtil.error(logTag, "no activity for " + intent);
        } catch (SecurityException e) {
            LogUtil.error(logTag, "not allowed to start " + intent);
        }
        return false;
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        if (activity == null || intent == null) {
            return;
        }
        // The result arrives in the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void finishActivity(Activity activity) {
        // Skips an activity that is already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    // ===================================
    // Background work

    /**
     * Runs the task on the shared thread pool, so tasks do not wait for each other.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AsyncTask> T execute(T task, Object... params) {
        if (task != null) {
            // An AsyncTask can run only once, so passing one that was already executed makes
            // executeOnExecutor throw IllegalStateException.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        // The same task is returned so the caller can keep it for later isFinished or cancel
        // checks.
        return task;
    }

    @SuppressWarnings("rawtypes")
    public static <T extends AsyncTask> T executeTask(T task, Object... params) {
        return execute(task, params);
    }

    public static void runInBackground(Runnable runnable) {
        if (runnable != null) {
            // The runnable shares the AsyncTask pool with execute(), but gives the caller no
            // result and no cancel handle.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
        }
    }

    /**
     * True when no task exists yet or the last one has finished, i.e. a new one may be started.
     */
    @SuppressWarnings("rawtypes")
    public static boolean canStart(AsyncTask task) {
        return isFinished(task);
    }

    /**
     * Cancels a task that exists and has not finished; a finished or null task is left alone.
     */
    @SuppressWarnings("rawtypes")
    public static boolean cancel(AsyncTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) also interrupts the worker thread if it is running; onCancelled then
            // runs instead of onPostExecute.
            return task.cancel(true);
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    public static boolean cancelTask(AsyncTask task) {
        return cancel(task);
    }

    /**
     * A null task counts as finished.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isFinished(AsyncTask task) {
        // Only the FINISHED status counts. A task that was created but never executed is PENDING,
        // so it counts as not finished and canStart() reports false for it.
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    @SuppressWarnings("rawtypes")
    public static boolean isDone(AsyncTask task) {
        // This and the aliases below only forward to isFinished, so all of them treat a PENDING
        // task as not finished.
        return isFinished(task);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isTaskDone(AsyncTask task) {
        return isFinished(task);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isTaskFinished(AsyncTask task) {
        return isFinished(task);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isTaskIdle(AsyncTask task) {
        return isFinished(task);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isIdle(AsyncTask task) {
        return isFinished(task);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isInactive(AsyncTask task) {
        return isFinished(task);
    }

    // ===================================
    // Units and formats

    public static int dpToPx(float dp) {
        // Uses the application context's density; 10dp at density 1.5 gives 15.
        return dipToPx(dp, ReaderApplication.getAppContext());
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds halves up: 3dp at density 1.5 is 4.5, which
        // becomes 5.
        return (int) (dp * density + 0.5F);
    }

    /**
     * String.format; a string given without arguments comes back as it is, so a '%' in
     * already formatted text is not read as a specifier.
     */
    public static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        // The default locale decides the digits and the decimal separator of the result.
        return String.format(Locale.getDefault(), format, args);
    }

    public static String formatString(String format, Object... args) {
        return format(format, args);
    }

    public static String formatSize(long size) {
        // The text comes from FileSizeFormatter; formatBytes and formatFileSize forward here.
        return FileSizeFormatter.formatSize(size);
    }

    public static String formatBytes(long size) {
        return formatSize(size);
    }

    public static String formatFileSize(long size) {
        return formatSize(size);
    }

    /**
     * Counts of ten thousand and more are shown in units of 万 with one decimal.
     */
    public static String formatCount(int count) {
        if (count >= 10000) {
            // 12345 gives 1.2345, which prints as "1.2万", and 99999 prints as "10.0万". 9999 and
            // all negative counts stay plain digits.
            return String.format(Locale.getDefault(), "%.1f万", count / 10000.0F);
        }
        return String.valueOf(count);
    }

    public static int parseInt(String value) {
        if (value == null) {
            // Gives -1 for null and for text that is not a whole number after trimming; " 12 "
            // gives 12.
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ===================================
    // Hashes

    /**
     * Lower-case hex MD5 of the UTF-8 bytes (32 characters).
     */
    public static String hash(String value) {
        if (value == null) {
            // Null is hashed as the empty string, so the result is still 32 characters.
            value = "";
        }
        MessageDigest digest = md5();
        try {
            digest.update(value.getBytes("UTF-8"));
        } catch (IOException e) {
            // getBytes("UTF-8") throws UnsupportedEncodingException, a subclass of IOException,
            // only when the charset name is unknown. This fallback then uses the platform charset.
            digest.update(value.getBytes());
        }
        return toHex(digest.digest());
    }

    public static String hashPassword(String password) {
        // The password goes through the same MD5 as hash().
        return hash(password);
    }

    /**
     * MD5 of a file from the given offset to its end; null when the file cannot be read.
     */
    public static String computeHash(String path, long offset) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            // A negative offset is treated as 0; an offset at or past the end hashes no bytes.
            file.seek(Math.max(0, offset));
            MessageDigest digest = md5();
            byte[] buffer = new byte[8192];
            int read;
            // Reads 8 KB at a time until read() returns -1, feeding the digest only the bytes
            // actually read.
            while ((read = file.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            // Any failure to open, seek or read gives null, whereas fileMd5 gives "" for the same
            // case.
            return null;
        } finally {
            if (file != null) {
                // close() runs whether hashing succeeded or not; a failure there does not change
                // the result.
                try {
                    file.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * MD5 of the whole file, or "" when it cannot be read.
     */
    public static String fileMd5(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            MessageDigest digest = md5();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return "";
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

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this branch is not expected to run; the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, so every byte gives
            // exactly two hex digits, here "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ===================================
    // URLs

    /**
     * The registrable part of a host: "m.book.example.com" gives "example.com", and a second level
     * such as com/net/org under a two-letter country code keeps three labels ("a.b.com.cn" gives
     * "b.com.cn"). An IP address comes back unchanged.
     */
    public static String getMainDomain(String host) {
        if (host == null) {
            return "";
        }
        host = host.toLowerCase(Locale.US);
        if (host.matches("[0-9.]+")) {
            return host;
        }
        String[] parts = host.split("\\.");
        // A host of one or two labels comes back whole, lowercased.
        if (parts.length <= 2) {
            return host;
        }
        int keep = 2;
        String second = parts[parts.length - 2];
        // The three-label rule needs a two-letter last label and one of the six listed second
        // labels. For "shop.example.co.uk", "uk" has two letters and "co" is listed, so three
        // labels are kept: "example.co.uk".
        if (parts[parts.length - 1].length() == 2
                && (second.equals("com") || second.equals("net") || second.equals("org")
                || second.equals("gov") || second.equals("edu") || second.equals("co"))) {
            keep = 3;
        }
        StringBuilder sb = new StringBuilder();
        // Joins the last keep labels with dots; a host with exactly keep labels comes back whole.
        for (int i = parts.length - keep; i < parts.length; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Makes sure the request URL names its operation ("op=..."); a URL whose template already
     * carries it is returned unchanged, so the result is also a stable cache key.
     */
    public static String buildRequestUrl(String url, String op, Object... args) {
        // "/api?id=3" with op "get" gives "/api?id=3&op=get", and "/api" gives "/api?op=get". A
        // null url or op returns the url as it is.
        if (url == null || op == null || url.contains("op=" + op)) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "op=" + op;
    }

    public static String buildUrl(String url, String op, String id) {
        return buildRequestUrl(url, op, id);
    }

    // ===================================
    // Platform

    /**
     * The distribution channel from the manifest meta-data "UMENG_CHANNEL", else "napp".
     */
    public static String getChannel(Context context) {
        if (channel == null) {
            String value = null;
            try {
                // GET_META_DATA is needed for info.metaData to be filled.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    Object v = metaData.get("UMENG_CHANNEL");
                    if (v != null) {
                        // String.valueOf also accepts a channel that the manifest stores as a
                        // number.
                        value = String.valueOf(v);
                    }
                }
            } catch (Exception e) {
                // fall back to the default
            }
            // Any lookup failure, including a null context, and an empty value both give
            // DEFAULT_CHANNEL, which is then cached like a real value.
            channel = (value == null || value.length() == 0) ? DEFAULT_CHANNEL : value;
        }
        return channel;
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    public static boolean isAbiSupported(String abi) {
        for (String s : getSupportedAbis()) {
            // equals is called on the list's entry, so a null abi gives false.
            if (s.equals(abi)) {
                return true;
            }
        }
        return false;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's "status_bar_height" dimen by name; returns 0 when that resource
        // is not found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    // ===================================
    // Overlay views

    /**
     * The night mask over the whole activity window: a view added to the WindowManager that lets
     * touches through. It starts hidden; the caller shows it for the night theme and removes it
     * from the WindowManager when the activity is destroyed. Null when it cannot be added.
     */
    public static View createStatusBarView(Context context) {
        View view = new View(context);
        view.setBackgroundResource(R.color.night_mask);
        view.setVisibility(View.INVISIBLE);
        // FLAG_NOT_TOUCHABLE passes touches to the window below, and FLAG_NOT_FOCUSABLE keeps key
        // input and the keyboard with the activity. FLAG_LAYOUT_IN_SCREEN lets the mask cover the
        // status bar area, and TRANSLUCENT keeps the colour's alpha.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // A TYPE_APPLICATION window needs an activity's window token. With another context,
            // addView throws and the method returns null.
            windowManager.addView(view, params);
        } catch (RuntimeException e) {
            LogUtil.error(logTag, "cannot add the mask view: " + e);
            return null;
        }
        return view;
    }

    /**
     * A transparent view over the activity's content that lets touches through; the caller
     * colours it for the night theme. It lives in the activity's own view tree, so it goes
     * with the activity. Null when the context is not an activity.
     */
    public static View createMaskView(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        // android.R.id.content is the FrameLayout that holds the setContentView layout; a view
        // added last there draws above that layout.
        ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        View view = new View(context);
        view.setBackgroundResource(R.color.transparent);
        // The view is neither clickable nor focusable, so touches and focus go on to the views
        // beneath it.
        view.setClickable(false);
        view.setFocusable(false);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    // ===================================
    // Brightness

    /**
     * Level 0..242 (the reader's seek bar) maps to 13/255..255/255, so the lowest level never
     * turns the screen black.
     */
    public static void setWindowBrightness(Activity activity, int level) {
        if (activity == null) {
            return;
        }
        // The level is clamped first, so -5 acts as 0 and 300 as 242.
        level = Math.max(0, Math.min(242, level));
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Level 100 gives 113/255, about 0.44; 0 gives 13/255, about 0.05; 242 gives exactly 1.0.
        lp.screenBrightness = (level + 13) / 255.0F;
        // The changed LayoutParams take effect only when written back with setAttributes.
        activity.getWindow().setAttributes(lp);
    }

    public static void setBrightness(Activity activity, int level) {
        setWindowBrightness(activity, level);
    }

    /**
     * The window follows the system brightness again.
     */
    public static void setWindowBrightnessAuto(Activity activity) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE is the window value that sets no brightness override.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
    }

    public static void useSystemBrightness(Activity activity) {
        setWindowBrightnessAuto(activity);
    }
}
