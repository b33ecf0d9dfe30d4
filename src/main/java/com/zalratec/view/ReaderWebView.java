/*
 * WebView used for reader pages. Every constructor applies one fixed set of settings, except
 * inside a layout editor. JavaScript, DOM storage and database are enabled, cached content is
 * preferred over the network, and network images are blocked. Reader tokens are appended to the
 * default user agent. Scroll changes are forwarded to an optional listener before the normal
 * handling runs.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ReaderWebView extends WebView {

	private static final String TAG = ReaderWebView.class.getSimpleName();
	Context context;
	public interface OnScrollChangedListener {
		void onScrollChanged2(int l, int t, int oldl, int oldt);
	}
	public OnScrollChangedListener onScrollChangedListener;

	public ReaderWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		// Skips WebSettings setup when the view is rendered by a layout editor.
		if (!isInEditMode()) {
			initSettings();
		}
	}

	public ReaderWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		if (!isInEditMode()) {
			initSettings();
		}

	}

	public ReaderWebView(Context context) {
		super(context);
		this.context=context;
		if (!isInEditMode()) {
			initSettings();
		}

	}

	@SuppressLint({ "SetJavaScriptEnabled"})
	private void initSettings() {
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setUseWideViewPort(true);
		// Serves cached content whenever it exists, even if it is stale, and uses the network only
		// on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setDomStorageEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setLoadWithOverviewMode(true);
		setUserAgent(webSettings);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setMapTrackballToArrowKeys(false);
		// Pages load without any images fetched over the network until this flag is cleared.
		webSettings.setBlockNetworkImage(true);
	}
	
	private void setUserAgent(WebSettings ws) {
		// The tokens are appended to the platform's default user agent string, which stays
		// unchanged ahead of them, so servers can recognise this reader.
		final String addedInfo = " mso_reader" + " mso_reader_hasMyShelf" + " mso_reader_hasTab";
		StringBuffer buffer = new StringBuffer(ws.getUserAgentString());
		buffer.append(addedInfo);
		final String ua = buffer.toString();
		ws.setUserAgentString(ua);		
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener sees the new and old scroll values before the base WebView handles the
		// change.
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged2(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.onScrollChangedListener = listener;
	}

}
