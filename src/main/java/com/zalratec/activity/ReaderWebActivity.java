/*
 * Hosts a web page whose address and heading come from the launching intent's "url" and "title"
 * extras. onCreate sets up the progress bar, the error view and a WebViewClient, then calls
 * onNewIntent with the launch intent to read the extras, sets the action bar text and loads
 * pageUrl. The client keeps navigation inside the view, shows the progress bar while a page loads
 * and replaces the page with the error view on failure; the error view's refresh button reloads
 * pageUrl.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalratec.view.SukuWebView;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;

import unnamed.LogUtil;

/**
 * 功能说明：通用网络web页面 Activity。包含进度条、错误提示。
 *
 */
public class ReaderWebActivity extends BaseActivity {

    private static final String TAG = ReaderWebActivity.class.getName();

    /**
     * Set only in onNewIntent; a later intent updates them, but nothing reloads the page or resets
     * the action bar text.
     */
    private String pageTitle, pageUrl;
    private SukuWebView webView;
    private ErrorView errorView;
    private SimpleActionBar actionBar;
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses a branch by whether the "title" extra equals the R.string.feedback text; both
        // branches set up the layout, views and client in the same way.
        if(getIntent()!= null &&!getResources().getString(R.string.feedback).equals(getIntent().getStringExtra("title"))) {
            setContentView(R.layout.activity_reader_web);
            progressBar = (ProgressBar) findViewById(R.id.loading_view);
            errorView = new ErrorView(this);
            errorView.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads pageUrl, the launch address, not the address that failed.
                    webView.loadUrl(pageUrl);
                }
            });
            webView = (SukuWebView) findViewById(R.id.search_web);
            // A fully transparent background lets the layout behind the WebView show through.
            webView.setBackgroundColor(Color.parseColor("#00000000"));
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (errorView != null) {
                        errorView.hideError();
                    }
                    super.onPageStarted(view, url, facIcon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Makes the page visible again, because onReceivedError sets it to INVISIBLE.
                    webView.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (errorView != null) {
                        errorView.showError();
                        webView.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }else{
            setContentView(R.layout.activity_reader_web);
            progressBar = (ProgressBar) findViewById(R.id.loading_view);
            errorView = new ErrorView(this);
            errorView.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl(pageUrl);
                }
            });
            webView = (SukuWebView) findViewById(R.id.search_web);
            webView.setBackgroundColor(Color.parseColor("#00000000"));
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (errorView != null) {
                        errorView.hideError();
                    }
                    super.onPageStarted(view, url, facIcon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    webView.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (errorView != null) {
                        errorView.showError();
                        webView.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
        // Reads the extras into pageUrl and pageTitle, so it must run before setText and loadUrl,
        // which use them.
        onNewIntent(getIntent());
        actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setText(pageTitle);

        LogUtil.info(TAG, "Loading url:" + pageUrl);
        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A null intent keeps the earlier url and title.
        if (intent != null) {
            pageUrl = intent.getStringExtra("url");
            pageTitle = intent.getStringExtra("title");
        }
    }
}
