/*
 * Shows a web page in a NovelWebView: either the URL given to start(), or, for an ACTION_SEND
 * intent, a configured share URL posted with the shared text. The web view listener drives the
 * screen state. A page start shows the loading dialog; a finish or a -1 error shows the page;
 * other errors swap in an error view whose buttons reload or go back. A new intent rebuilds the
 * views and loads again, and back walks the web history before leaving the screen.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.zalratec.ReaderApplication;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.ErrorView;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * 广告窗口
 */
public class WebViewAdsActivity extends BaseActivity {
    private final static String TAG = "WebViewAdsActivity";

    private ErrorView errorView = null;     //错误提示窗口

    private boolean loadFinished = false;   //是否加载完成

    private byte[] postData = null;         //POST数据
    private ProgressBar progressBar = null; //加载进度条
    private String url = "";                //要打开的URL
    private WaitingDialog loadingDialog = null; //加载提示对话框
    private NovelWebView webView = null;    //小说网页操作对象

    //启动本窗口，url--本窗口要打开的目标URL
    public static void start(Activity caller, String url) {
        Intent intent = new Intent(caller, WebViewAdsActivity.class);
        intent.putExtra("url", url);
        TaskUtils.startActivity(caller, intent);
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // getIntent must return the new intent before setupViews reads the URL and shared data
        // from it.
        setIntent(intent);
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        setupViews();
    }


    private void setupViews() {
        // Each call builds a fresh error view and listener, so a new intent starts from a clean
        // error state.
        errorView = new ErrorView(this);
        errorView.setText("加载失败");
        errorView.setRefreshButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl();
            }
        });

        errorView.setBackButtonVisibility(true);
        errorView.setBackButtonLisntener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebViewAdsActivity.this.onBackPressed();
            }
        });

        webView = (NovelWebView) findViewById(R.id.web_view);
        webView.setListener(new NovelWebView.WebViewListener() {

            @Override
            public void onLoadError(int errorCode, String description, String failingUrl) {
                LogUtil.debug(TAG, "load fail:" + url + " description:" + description);
                // A -1 code is handled like a finished load, with the page shown and the progress
                // full. Codes -2 and -6 get the network-refresh message, and all others the
                // server-error message.
                if (errorCode == -1) {
                    setErrorVisible(false);
                    progressBar.setProgress(100);
                    loadFinished = true;
                } else if(errorCode == -2 || errorCode == -6){
                    errorView.setText(getString(R.string.network_error_and_refresh));
                    Analytics.onEvent(ReaderApplication.getAppContext(), "community007");    //统计，网络错误

                    setErrorVisible(true);
                } else {
                    errorView.setText(getString(R.string.server_error));
                    Analytics.onEvent(ReaderApplication.getAppContext(), "community012");    //统计，服务器错误

                    setErrorVisible(true);
                }
                hideLoadingDialog();
            }

            @Override
            public void onLoadFinished() {
                setErrorVisible(false);
                progressBar.setProgress(100);
                hideLoadingDialog();
                loadFinished = true;
            }

            @Override
            public void onProgress(int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onPageStarted2(String _url, Bitmap favicon) {
                LogUtil.debug(TAG, "load url:" + _url);
                // The URL is updated on every page start, so the error view's refresh reloads the
                // page that most recently began loading.
                url = _url;
                showLoadingDialog();

                Analytics.onEvent(ReaderApplication.getAppContext(), "community008");    //统计，开始加载

                loadFinished = false;
            }

            @Override
            public void onClose() {
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        Intent intent = getIntent();
        // For shared content, only the first ClipData item is read, coerced to text and encoded as
        // UTF-8 for the POST body. A failure there leaves postData as it was.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            url = AppConfig.getInstance().formatUrl("COMMUNITY_SHARE_URL");
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                try {
                    postData = clipData.getItemAt(0).coerceToText(this).toString().getBytes("utf-8");
                } catch (Exception ex) {
                }
            }
        } else if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }

        // Nothing loads when the URL is blank, for example when the intent carries neither
        // ACTION_SEND nor a url extra.
        loadUrl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and the web view destroyed so neither outlives the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (webView != null) {
            webView.destroy();
        }
    }

    private void loadUrl() {
        if (!StringUtils.isBlank(url)) {
            //有POST数据时以POST方式加载
            if (postData != null && postData.length > 0) {
                // A POST is used whenever postData is non-empty, including reloads from the error
                // view's refresh button.
                webView.postUrl(url, postData);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private void setErrorVisible(boolean errorVisible) {
        if (errorVisible) {
            webView.setVisibility(View.GONE);
            errorView.show(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            errorView.hide();
        }
    }

    private void showLoadingDialog() {
        // The dialog is created on the first page start. Until then, hideLoadingDialog does
        // nothing.
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.setShowDelay(1000);
        }

        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous web page first and leaves the activity only when there is no
        // history.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
