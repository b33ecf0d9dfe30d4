/*
 * A WebView that sets itself up on construction, tracks each page load as loading, failed or
 * title-flagged, and reports the result through an optional WebViewListener. Its WebViewClient
 * moves loadState through page start, error and finish, and the chrome client sets the title flag.
 * A page therefore counts as loaded only when it finishes with no error and a title that is null
 * or exactly "ok". close can shrink the view's height to zero with an animation before it signals
 * onClose. A long press on an image offers to save it: the download runs on a worker thread, and
 * the UI work is posted back to the hosting WebViewActivity.
 */
package com.zalratec.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalratec.activity.WebViewActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import unnamed.GlobalConfig;
import unnamed.LogUtil;

public class NovelWebView extends WebView {

    /**
     * The callback base has empty bodies, so a listener overrides only the events it needs. Every
     * notify path checks for a null listener first.
     */
    public static class WebViewListener {

        public void onLoadFinished() {
        }

        //当加载进度变化的时候会触发本回调（回调一些数字过去）
        public void onProgress(int progress) {
        }

        public void onLoadError(int errorCode, String description, String failingUrl) {
        }

        public void onPageStarted2(String url, Bitmap favicon) {
        }

        public void onClose() {
        }
    }

    private WebViewListener listener = null;
    /**
     * onPageStarted resets this to 0, onReceivedError sets 1 and onReceivedTitle sets 2.
     * onPageFinished reads it to choose between a loaded result and a failed one.
     */
    private int loadState = 0; //0 = 加载中, 1 = 加载错误, 2 = 标题异常

    //是否有动画
    private boolean animated = true;
    //是否是广告模式，附加了一次性url打开
    private boolean adMode = false;

    public NovelWebView(Context context) {
        super(context);
        // This is skipped in the layout editor preview, where isInEditMode is true, so the clients
        // and settings are only installed at run time.
        if (!this.isInEditMode()) {
            initWebView();
        }
    }

    public NovelWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            initWebView();
        }
    }

    public NovelWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!this.isInEditMode()) {
            initWebView();
        }
    }


    public static NovelWebView create(Context context) {
        NovelWebView webView = new NovelWebView(context);
        return webView;
    }

    /**
     * Overrides the JavaScript setting that initWebView turns on.
     */
    public void setJSEnable(boolean value) {
        WebSettings settings = getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(value);
        }
    }

    public void setIsAdview(boolean is) {
        this.adMode = is;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // A flagged title becomes an error with code -1 and an empty description. A page
                // still in state 0 is shown and reported as loaded. A page in state 1 was already
                // reported through onReceivedError and gets nothing more. For example, a page
                // titled "ok" with no error reaches onPageLoaded, while a page titled "404"
                // reaches notifyError.
                if (loadState == 2) {
                    onReceivedError(view, -1, "", url);
                } else if (loadState == 0) {
                    onPageLoaded();
                }

                LogUtil.debug("NovelWebView", "webview height:" + (NovelWebView.this.getMeasuredHeight()));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener is told first and the state is reset afterwards, so every new load
                // starts from 0 whatever the previous page ended in.
                NovelWebView.this.notifyPageStarted(url, favicon);
                loadState = 0;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                NovelWebView.this.notifyError(errorCode, description, failingUrl);
                loadState = 1;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.debug("chromium", "override url:" + url);
                // In ad mode, any URL starting with "http" (https included) is sent to an
                // ACTION_VIEW intent, and returning true keeps it out of this view. If starting
                // the activity throws, the exception is dropped and false lets the view load the
                // URL itself.
                if (adMode && url != null && url.length() > 0 && url.indexOf("http") == 0) {
                    //广告模式下交给系统浏览器打开
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        NovelWebView.this.getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }

                return false;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                LogUtil.debug("chromium", "onFormResubmission");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Delegates to the string overload, so both callback forms follow the same ad-mode
                // rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
                } else {
                    return false;
                }

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }
        });

        // The chrome client is given WebViewInterface's simple name and its class.
        setWebChromeClient(new JsBridgeChromeClient(WebViewInterface.class.getSimpleName(),WebViewInterface.class) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //进度改变的时候会调用
                super.onProgressChanged(view, newProgress);
                NovelWebView.this.notifyProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be dismissed by back or an outside touch, so the only way out
                // is the button that confirms the JsResult. Returning true tells the WebView the
                // alert is handled here.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext()).setTitle("").setMessage(message).
                        setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                });
                b.setCancelable(false);
                b.create();
                b.show();

                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Any non-null title other than "ok" marks the load as failed for onPageFinished.
                // A null title leaves the state unchanged.
                if (title != null && !title.equals("ok")) {
                    loadState = 2;
                }
            }
        });

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Every instance gets JavaScript, DOM storage and script-opened windows, and the app cache
        // uses the relative path "cache/web".
        WebSettings settings = this.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAppCacheEnabled(true);
            settings.setAppCachePath("cache/web");
        }


        // Removes any JavaScript interface registered under this name, so pages cannot call it.
        this.removeJavascriptInterface("searchBoxJavaBridge_");

        // Remote debugging of web contents is switched on only when logging is enabled and the API
        // level is at least 19, the first level that has setWebContentsDebuggingEnabled.
        if (GlobalConfig.logEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(true);
        }

        setOnLongListener();
    }

    public void setAnim(boolean animated) {
        this.animated = animated;
    }

    public void setListener(WebViewListener l) {
        this.listener = l;
    }

    public void show3() {
        this.setVisibility(VISIBLE);
    }


    protected void notifyPageStarted(String url, Bitmap favicon) {
        if (listener != null) {
            listener.onPageStarted2(url, favicon);
        }
    }

    protected void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    protected void notifyError(int errorCode, String description, String failingUrl) {
        if (listener != null) {
            listener.onLoadError(errorCode, description, failingUrl);
        }
    }

    /**
     * With animation on, onClose fires only when the height animation ends, 600 ms later. Without
     * animation, or through forceClose, it fires at once.
     */
    public void close() {
        if (animated) {
            playCloseAnimation();
        } else {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    public void forceClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    public void playCloseAnimation() {
        HeightAnimation anim = new HeightAnimation(this.getMeasuredHeight(), 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(600);
        this.startAnimation(anim);
    }

    public void onPageLoaded() {
        show3();
        if (listener != null) {
            listener.onLoadFinished();
        }
    }

    private class HeightAnimation extends Animation {
        private final float startHeight;
        private final float heightDelta;

        /**
         * Stores the total change rather than the end value, so a start of 400 gives a delta of
         * -400.
         */
        public HeightAnimation(float start, float end) {
            startHeight = start;
            heightDelta = end - start;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = NovelWebView.this.getLayoutParams();
            // Height is start plus delta times interpolated time: with 400 and -400, time 0.5
            // gives 200. setLayoutParams runs only for non-zero results, so the final 0 is written
            // into the params object but this step requests no new layout.
            lp.height = (int) (startHeight + heightDelta * interpolatedTime);
            if (lp.height != 0) {
                NovelWebView.this.setLayoutParams(lp);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }


    public void setOnLongListener() {
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits open the save dialog, but the listener returns true for every
                // long press, so it consumes the press either way.
                final HitTestResult hitTestResult = getHitTestResult();
                // 仅处理图片类型
                if (hitTestResult.getType() == HitTestResult.IMAGE_TYPE ) {
                    // 弹出保存图片的对话框
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setTitle("提示");
                    builder.setMessage("保存图片到本地");
                    // On confirm, the image URL from the hit test's extra is downloaded on a new
                    // thread, because network I/O is not allowed on the main thread.
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 获取图片的路径
                            final String saveImgUrl = hitTestResult.getExtra();
                            // 保存图片到sd卡
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadImage(saveImgUrl);
                                }
                            }).start();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // 显示dialog
                    builder.create().show();
                }
                return true;
            }
        });
    }

    public void downloadImage(String imageUrl) {
        URL url;
        try {
            String key = "src";
            Uri uri = Uri.parse(imageUrl);
            String queName = uri.getQueryParameter(key);
            url = new URL(imageUrl);
            if (null != queName) {
                String nextUrl = url.getProtocol() + "://" + url.getHost() + queName;
                url = new URL(nextUrl);
            }
            URLConnection ucon = url.openConnection();
            InputStream is = null;
            // The cast assumes an http or https URL. When the content length is unknown it is -1,
            // which selects the default buffer size below.
            HttpURLConnection httpConn = (HttpURLConnection) ucon;
            int length = httpConn.getContentLength();
            ucon.connect();
            is = ucon.getInputStream();
            // 长度未知时使用默认缓冲区大小
            BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
            // If the stream does not decode, the result is null, and nothing is saved and no toast
            // appears. Any exception instead shows the failure toast posted to the UI thread,
            // which requires the context to be a WebViewActivity.
            Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
            if (null != bm) {
                saveImage(imageUrl, bm);
            }
        } catch (Exception e) {
            ((WebViewActivity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }

    }

    private void saveImage(final String iconurl, Bitmap bm) {

        // Files go to the Download folder at the root of external storage, which is created with
        // any missing parents.
        String rootPath = Environment.getExternalStorageDirectory().toString();
        File pathFile = new File(rootPath + "/Download");
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        String[] s = iconurl.split("/");
        final String fileName = s[s.length - 1];
        File file = new File(rootPath + "/Download" + "/" + fileName);
        file.getPath();
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            //保存完图片后，利用Uri来更新图片库
            notifyMediaScan(file);
        } catch (IOException e) {
            ((WebViewActivity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
    }

    // 最后通知图库更新
    private void notifyMediaScan(final File file) {

        ((WebViewActivity) getContext()).runOnUiThread(new Runnable() {
            // This is posted to the UI thread because it is reached from the download thread. The
            // scan broadcast makes the saved file visible to gallery apps, and the success toast
            // follows it.
            @Override
            public void run() {
                ((WebViewActivity) getContext()).sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
