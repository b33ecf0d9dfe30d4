/*
 * Shows a chapter as a web page in a WebView with a thin progress bar on top, and treats the whole
 * chapter as one scrollable page for the ReadView interface. openChapter loads the chapter's HTML
 * using its title as the base URL. A WebViewClient then filters subresource requests by the page's
 * main domain and a fixed host whitelist. A WebChromeClient drives the progress bar and injects or
 * removes a night-theme style block once per load. Reaching the bottom of the page asks the menu
 * listener to hide the menu, and scrolling back up asks it to show it.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalratec.BuildInfo;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.net.URL;
import java.util.HashSet;

import unnamed.LogUtil;
import unnamed.PageLayouter;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;

public class WapReaderView extends FrameLayout implements ReadView {

    private final static String TAG = WapReaderView.class.getSimpleName();
    private SukuWebView webView;
    private ProgressBar progressBar;
    /**
     * The chapter's title field holds the page URL. It is used both as the base URL and as the
     * domain that subresource filtering compares against.
     */
    private PageLayouter.Page currentChapter;
    private ReadView.MenuRequestListener menuRequestListener;

    /**
     * Holds the time the current page load started, or 0 once it has finished. Requests are
     * filtered by host only within the first second of a load or after the load finishes.
     */
    private long lastPageStartTime = 0;
    /**
     * True once the theme script has run for the current load. onPageStarted resets it, and so
     * does any progress report under 20.
     */
    boolean styleApplied = false;
    private int totalChapterNum = 0;

    /**
     * Results of TaskUtils.getMainDomain that are allowed to load any resource while a chapter
     * with a title is open.
     */
    private static HashSet<String> WHITELIST_HOSTS = new HashSet<String>();

    static {
        WHITELIST_HOSTS.add("qhimg");
        WHITELIST_HOSTS.add("360");
        WHITELIST_HOSTS.add("zongheng");
        WHITELIST_HOSTS.add("17k");
    }

    public WapReaderView(Context context) {
        super(context);

        // isInEditMode skips creating the web view when the view is rendered by a layout editor.
        if(!this.isInEditMode()) {
            this.initWebView(context);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean initWebView(Context context) {
        // On the first call webView is still null, so this does nothing.
        this.refreshPage();

        this.webView = new SukuWebView(context);
        this.addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_url_loading));
        this.progressBar.setIndeterminateDrawable(context.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        // The bar is 2 dp tall and is added after the WebView, so it draws over the top edge of
        // the page.
        this.addView(this.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, TaskUtils.dipToPx(2f, context)));

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar starts at 15 so progress shows at once. onProgressChanged only moves it
                // for values above 15.
                progressBar.setProgress(15);
                progressBar.setVisibility(View.VISIBLE);
                styleApplied = false;
                lastPageStartTime = TimeUtils.currentTimeMillis();
                LogUtil.debug("WapReadview", "page start:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Zero marks the load as finished, and shouldInterceptRequest then filters
                // requests by host instead of blocking them by time.
                lastPageStartTime = 0;
                LogUtil.debug("WapReadview", "page finish:" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                LogUtil.debug("WapReadview", "on load rs:" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps every in-page navigation from loading, so links inside a
                // chapter do nothing here.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch a resource normally, while an empty
                // WebResourceResponse blocks it. Empty URLs and favicon requests are always
                // blocked. Requests made 1000 ms or more after a still-running load started are
                // blocked as well.
                if (!TextUtils.isEmpty(url) && !url.contains("favicon.ico")) {
                    if ((lastPageStartTime == 0)
                            || (TimeUtils.currentTimeMillis() - lastPageStartTime < 1000)) {
                        try {
                            // Hosts in the whitelist may load anything. If the request and the
                            // chapter URL share a main domain, only scripts and stylesheets load:
                            // /app.js and /style.css?v=2 pass, but /logo.png is blocked. Anything
                            // else falls through to the discard below, including a chapter with no
                            // title or a URL that fails to parse.
                            String host = TaskUtils.getMainDomain(new URL(url).getHost());
                            //允许waphost
                            if (currentChapter != null && !TextUtils.isEmpty(currentChapter.title)) {
                                String waphost = TaskUtils.getMainDomain(new URL(currentChapter.title.toString()).getHost());
                                if (WHITELIST_HOSTS.contains(host)) {
                                    return null;
                                } else if (waphost.equals(host)) {
                                    //only allow js and css
                                    if (!url.matches("(?i).+\\.(js|css)$")
                                            && !url.matches("(?i).+\\.(js|css)\\?.*")) {
                                        LogUtil.debug("WapReadview", "load rs:" + url);
                                        return new WebResourceResponse(null, null, null);
                                    } else {
                                        return null;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                        LogUtil.debug("WapReadview", "discard rs:" + url);
                        return new WebResourceResponse(null, null, null);
                    }
                }

                return new WebResourceResponse(null, null, null);
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values up to 15 are skipped, so the bar never drops below the 15 set in
                // onPageStarted.
                if (newProgress > 15) progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The theme script runs once per load, at the first progress report of 20 or more.
                // Night mode inserts a style block with id novel_adjust_mode as the body's first
                // child, and day mode removes that block.
                if(newProgress < 20) {
                    styleApplied = false;
                } else if(!styleApplied) {
                    styleApplied = true;
                    if(ReadSettings.getInstance().isNightTheme()) {
                        evaluateScript("javascript: (function () { var css = '* {color: #4C4C4C !important; background: transparent !important }',"+
                                "head = document.getElementsByTagName('body')[0],"+
                                "style = document.getElementById('novel_adjust_mode');" +
                                "if (!style) {" +
                                "style = document.createElement('style');"+
                                "}" +
                                "style.type = 'text/css';" +
                                "style.id = 'novel_adjust_mode';" +
                                "if (style.styleSheet){"+
                                "style.styleSheet.cssText = css;"+
                                "} else {"+
                                "style.appendChild(document.createTextNode(css));"+
                                "}"+
                                "head.insertBefore(style, head.childNodes[0]);"+
                                "}());");
                    } else {
                        evaluateScript("javascript: (function() {" +
                                "style = document.getElementById('novel_adjust_mode');"+
                                "if (style) {" +
                                "style.parentNode.removeChild(style);" +
                                "}" +
                                "}());");
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts and prompts are cancelled and reported as handled, so pages cannot show
                // these dialogs.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }
        });

        webView.setOnScrollChangedListener(new SukuWebView.OnScrollChangedListener() {
            private boolean hidden = false;
            private float lastScrollY = 0;
            @Override
            public void onScrollChanged3(int l, int t, int oldl, int oldt) {
                // getContentHeight is in CSS pixels. Multiplying it by the scale gives view pixels
                // that can be compared with scroll offsets.
                float contentHeight = WapReaderView.this.webView.getContentHeight() * WapReaderView.this.webView.getScale();
                float lastY = WapReaderView.this.webView.getScrollY();
                float curY = WapReaderView.this.webView.getHeight() + lastY;
                // Pages no more than 20 px taller than the view are ignored. Scrolling down while
                // the menu is hidden, or up while it is shown, changes nothing. Otherwise a hidden
                // menu is shown when more than 20 px of content remain below the view, and a shown
                // menu is hidden within 20 px of the bottom. Example: with a 1000 px view and 3000
                // px of content, scrollY 1990 gives curY 2990; 3000 is not more than 3010, so the
                // menu is hidden.
                if (contentHeight <= WapReaderView.this.webView.getHeight() + 20) {//内容过短不监听滚动
                } else if (hidden && lastY > lastScrollY) {
                } else if (!hidden && lastY < lastScrollY) {
                } else if (contentHeight > curY + 20) {
                    if (hidden) {
                        lastScrollY = lastY;
                        hidden = false;
                            // menuRequestListener is called here without a null check, so it must
                            // be set before scroll events arrive.
                            WapReaderView.this.menuRequestListener.onClick(MenuRequestListener.MenuAction.MENU_SHOW);
                    }
                } else {//欲隐藏信息栏
                    if (!hidden) {
                        lastScrollY = lastY;
                        hidden = true;
                            WapReaderView.this.menuRequestListener.onClick(MenuRequestListener.MenuAction.MENU_HIDE);
                    }
                }
            }
        });

        this.updateTextSize();
        return true;
    }


    @Override
    public void refreshLayout() {

    }

    @Override
    public void openChapter(PageLayouter.Page chapter, int total) {
        // A null chapter is ignored, which leaves the previous chapter and count in place.
        if (chapter != null) {
            this.currentChapter = chapter;
            this.totalChapterNum = total;
            LogUtil.debug(TAG, "go new chapter:" + chapter.pageIndex);
            // chapter.title is the base URL, so relative resources and the host filter resolve
            // against it.
            this.webView.loadDataWithBaseURL(chapter.title.toString(), chapter.content.toString(), "text/html", "utf-8", "");
        }
    }

    @Override
    public PageLayouter.Page getCurChapter() {
        return this.currentChapter;
    }

    @Override
    public int getCurPageIdx() {
        // The whole chapter is one scrollable page, so the page index is always 0 and the page
        // count is always 1.
        return 0;
    }

    @Override
    public int getTotalChapterNum() {
        return this.totalChapterNum;
    }

    @Override
    public int getTotalPageNum() {
        return 1;
    }

    @Override
    public void performAction(int action, PageAction listener) {
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener listener) {

    }

    @Override
    public void refreshPage() {
        // Detaches the WebView from its parent, stops any load and destroys the instance.
        if (this.webView != null) {
            ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            this.webView.stopLoading();
            this.webView.removeAllViews();
            this.webView.destroy();
        }
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuRequestListener = listener;
    }

    @Override
    public void setPageController(PageTurnListener controller) {

    }

    @Override
    public void cancelTurn() {
        // Applies the current theme to the loaded page and to the WebView background. Night mode
        // injects the style block and uses the night background color; day mode removes the block
        // and uses ui_brown.
        if(ReadSettings.getInstance().isNightTheme()) {
            this.evaluateScript("javascript: (function () { var css = '* {color: #4C4C4C !important; background: transparent !important }',"+
                    "head = document.getElementsByTagName('body')[0],"+
                    "style = document.getElementById('novel_adjust_mode');" +
                    "if (!style) {" +
                    "style = document.createElement('style');"+
                    "}" +
                    "style.type = 'text/css';" +
                    "style.id = 'novel_adjust_mode';" +
                    "if (style.styleSheet){"+
                    "style.styleSheet.cssText = css;"+
                    "} else {"+
                    "style.appendChild(document.createTextNode(css));"+
                    "}"+
                    "head.insertBefore(style, head.childNodes[0]);"+
                    "}());");
            this.webView.setBackgroundColor(ReadSettings.ReadMode.NIGHT.BgColor);
        } else {
            this.evaluateScript("javascript: (function() {" +
                    "style = document.getElementById('novel_adjust_mode');"+
                    "if (style) {" +
                    "style.parentNode.removeChild(style);" +
                    "}" +
                    "}());");
            this.webView.setBackgroundColor(getResources().getColor(R.color.ui_brown));
        }
    }

    @Override
    public void resetAnimation() {
        // Text size is only reapplied once a chapter has been opened.
        if (null != this.currentChapter) {
            this.updateTextSize();
        }
    }

    @Override
    public boolean isPageTurning() {
        return false;
    }

    @Override
    public boolean isChapterLoaded() {
        return false;
    }

    @Override
    public void relayout() {

    }

    private void updateTextSize() {
        WebSettings settings = this.webView.getSettings();
        if (null != settings) {
            int textSizeValue = ReadSettings.getInstance().getFontSizeLevel();
            // Level 4 maps to 100%, and each level above or below adds or removes 10 points. For
            // example, level 6 gives 120% and level 0 gives 60%.
            int percentSize = 100 + (textSizeValue - 4) * 10;
            if (Build.VERSION.SDK_INT >= 14) {
                settings.setTextZoom(percentSize);
            } else {
                // Below API 14 setTextZoom is unavailable, so levels are bucketed: 0 to 2
                // smallest, 3 smaller, 4 normal, 5 larger, and anything else largest.
                WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;
                switch (textSizeValue) {
                    case 0:
                    case 1:
                    case 2:
                        textSize = WebSettings.TextSize.SMALLEST;
                        break;
                    case 3:
                        textSize = WebSettings.TextSize.SMALLER;
                        break;
                    case 4:
                        textSize = WebSettings.TextSize.NORMAL;
                        break;
                    case 5:
                        textSize = WebSettings.TextSize.LARGER;
                        break;
                    default:
                        textSize = WebSettings.TextSize.LARGEST;
                        break;
                }
                settings.setTextSize(textSize);
            }
        }
    }

    private void evaluateScript(String str) {
        // evaluateJavascript exists from API 19 on. On older versions, or if that call throws, the
        // script is loaded as a javascript: URL instead.
        if (BuildInfo.getSdkVersion() >= 19) {
            try {
                this.webView.evaluateJavascript(str, null);
            } catch (Exception e) {
                this.webView.loadUrl(str);
            }
        } else {
            this.webView.loadUrl(str);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.e(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        // The new size passed in is only logged; the layout is sized from
        // ScreenUtils.getReadViewSize instead.
        Point point = ScreenUtils.getReadViewSize(getContext());
        int viewWidth = point.x;
        int viewHeight = point.y;

        LayoutParams defaultParams = (LayoutParams) getLayoutParams();
        if (defaultParams == null) {
            defaultParams = new LayoutParams(viewWidth, viewHeight);
        }
        // The height is the read view height less TaskUtils.dipToPx(125f), and the width is the
        // full read view width.
        defaultParams.height = viewHeight - TaskUtils.dipToPx(125f, getContext());
        defaultParams.width = viewWidth;
        setLayoutParams(defaultParams);
        // Reapplies the theme script and background after the resize.
        cancelTurn();
    }
}
