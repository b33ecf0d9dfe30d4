/*
 * Static helpers that each take the calling WebView first; NovelWebView passes this class and its
 * simple name to its chrome client. They read app configuration and user state, forward close and
 * loaded events to a NovelWebView, and start other activities, a browser, an image picker or an
 * external app from the WebView's context. Several of them cast that context to WebViewActivity,
 * so the WebView must live in one. Most failures are caught and either printed or shown as a
 * toast.
 */
package com.zalratec.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalratec.activity.WebViewActivity;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.UserInfoManager;
import com.zalratec.control.WorkerThread;
import com.zalratec.uc.UCActivity;
import com.utils.TaskUtils;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Iterator;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.PhotoLoader;
import unnamed.PhotoPickerConfig;
import unnamed.UserAccount;
import unnamed.StringUtils;

public class WebViewInterface {


    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    public static final int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 2;

    public static void showToast(WebView webView, String msg) {
        Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static int getHeight(WebView w) {
        return w.getHeight();
    }

    public static int getPx(WebView webView, float dp) {
        return TaskUtils.dpToPx(dp);
    }

    /**
     * A blank config value comes back as an empty string.
     */
    public static String getConfig(WebView webView, String key) {
        //获取配置
        String value = AppConfig.getInstance().getUrl(key);
        return StringUtils.isBlank((CharSequence) value) ? "" : value;
    }

    /**
     * Returns 0 when no user is logged in, so 0 cannot tell a guest from a user at level 0.
     */
    public static int getLevel(WebView webView) {
        UserAccount user = UserInfoManager.getInstance().getUserInfo();
        if (user.isLoggedIn()) {
            int level = user.getLevel();
            return level;
        }
        return 0;
    }

    /**
     * Does nothing for a WebView that is not a NovelWebView. For a NovelWebView the close may be
     * animated, unlike forceClose.
     */
    public static void close(WebView w) {
        if (w instanceof NovelWebView) {
            ((NovelWebView) w).close();
        }
    }

    public static void forceClose(WebView w) {
        if (w instanceof NovelWebView) {
            ((NovelWebView) w).forceClose();
        }
    }

    public static void openBrowser(WebView webView, String url) {
        try {
            // Only URLs beginning with "http" are opened, through ACTION_VIEW. Other URLs are
            // dropped without notice, and any exception while launching is printed.
            if (url != null && url.length() > 0 && url.indexOf("http") == 0) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                webView.getContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the class by name and starts it only if it is an Activity subclass, so any other class
     * is ignored. Every JSON value is passed as a string extra through optString, so {"id":5}
     * arrives as the extra "id" with the value "5". A name that does not resolve is printed and
     * nothing starts.
     */
    public static void openActivity(WebView webView, String clazzPkg, JSONObject param) {
        try {
            Class clazz = Activity.class;
            Class subClazz = Class.forName(clazzPkg);
            if (clazz.isAssignableFrom(subClazz)) {
                Intent intent = new Intent(webView.getContext(), subClazz);
                //添加参数
                if (param != null) {
                    Iterator<String> iterator = param.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = param.optString(key);
                        intent.putExtra(key, value);
                    }
                }
                webView.getContext().startActivity(intent);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openLoginActivity(WebView webView) {
        Intent intent = new Intent(webView.getContext(), UCActivity.class);
        webView.getContext().startActivity(intent);
    }

    /**
     * The progress argument is ignored. A NovelWebView is shown and its listener is told the page
     * finished.
     */
    public static void onLoaded(WebView webView, double progress) {
        if (webView instanceof NovelWebView) {
            ((NovelWebView) webView).onPageLoaded();
        }
    }

    //检查是否附加到书架（返回true/false给前端）
    public static boolean isOnBookShelf(WebView webView, String bookId) {
        return BookshelfController.getInstance().isOnShelf(bookId);
    }

    //发送社群消息
    public static void sendCommunityMsg(WebView webView, int threadId) {
        // Both overloads post the same job, pairing the thread id with an extra message, which is
        // empty here.
        WorkerThread.getInstance().postTask(WorkerThread.Job.COMMUNITY_MSG, new AbstractMap.SimpleEntry<Integer, String>(threadId, ""));
    }


    public static void sendCommunityMsg(WebView webView, int threadId, String extraMsg) {
        WorkerThread.getInstance().postTask(WorkerThread.Job.COMMUNITY_MSG, new AbstractMap.SimpleEntry<Integer, String>(threadId, extraMsg));
    }

    /**
     * Camera, preview and crop are turned off, and at most selectSize images can be chosen. The
     * context must be a WebViewActivity.
     */
    public static void openImageChooser(WebView webView, int selectSize) {
        new PhotoPickerConfig.PhotoPickerBuilder((WebViewActivity) webView.getContext())
                .imageLoader(new PhotoLoader())
                .mode(PhotoPickerConfig.DEFAULT_MODE)
                .style(PhotoPickerConfig.DEFAULT_STYLE)
                .maxSelectCount(selectSize)
                .enableCamera(false)
                .enablePreview(false)
                .enableCrop(false)
                .start();
    }

    public static void openScanAliPay(WebView webView, String id) {

        try {
            URLEncoder.encode(id, "UTF-8");
            //跳转到特殊扫描界面
            Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=10000007");
            // Any exception while opening the fixed scan URI, such as no app being able to handle
            // it, ends in the failure toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ((WebViewActivity) webView.getContext()).startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(webView.getContext(), "打开失败，请检查是否安装了支付宝", Toast.LENGTH_SHORT).show();
        }

    }

    public static void openAliPay(WebView webView, String id) {


        try {
            // A non-empty id is first copied to the clipboard as plain text, then the app with the
            // named package is launched. Any exception along the way shows the same failure toast.
            if (id != null && id.length() > 0) {
                ClipboardManager myClipboard = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText(null, id);
                myClipboard.setPrimaryClip(myClip);
            }
            PackageManager packageManager = ((WebViewActivity) webView.getContext()).getApplicationContext().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone");
            ((WebViewActivity) webView.getContext()).startActivity(intent);

        } catch (Exception ex) {
            Toast.makeText(webView.getContext(), "打开失败，请检查是否安装了支付宝", Toast.LENGTH_SHORT).show();
        }

    }

}
