/*
 * General-purpose WebView that sets up JavaScript, storage, caching and scrolling in every
 * constructor except inside a layout editor. It removes the searchBoxJavaBridge_ JavaScript
 * interface by name and through removeSearchBoxBridge. Scroll changes are forwarded to an optional
 * listener before the base handling runs. The draw overrides only delegate to super.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.utils.NetworkUtils;

import java.lang.reflect.Method;

public class SukuWebView extends WebView {

	Context context;
	OnScrollChangedListener onScrollChangedListener;


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	public SukuWebView(Context context) {
		super(context);
		this.context = context;
		if (!isInEditMode()) {
			initSettings();
		}

	}

	public SukuWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		if (!isInEditMode()) {
			initSettings();
		}
	}

	public SukuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			initSettings();
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled"})
	private void initSettings() {
		WebSettings webSettings = getSettings();
		// Unlike ReaderWebView, scripts here may open windows without a user gesture.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setUseWideViewPort(true);
		if (NetworkUtils.isNetworkAvailable()){
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setDomStorageEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setNeedInitialFocus(false);
		webSettings.setLoadWithOverviewMode(true);
		applySettings(webSettings);
		
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setMapTrackballToArrowKeys(false);
		// Removes the JavaScript interface registered under this name.
		removeJsInterface("searchBoxJavaBridge_");
		removeSearchBoxBridge();
	}

	private void applySettings(WebSettings webSettings) {
	}
@SuppressLint("NewApi")
public void removeJsInterface(String any)
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
        super.removeJavascriptInterface(any);
    }
    else
    {
        try
        {
            Class webviewClass = this.getClass();
            if (null != webviewClass)
            {
                Method method = webviewClass.getMethod("removeJavascriptInterface");
                if(null != method)
                {
                    method.invoke(this,any);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }
}
	
	   @SuppressLint("NewApi")
	protected boolean removeSearchBoxBridge() {
	        try {
	            if (!supportsJsInterfaceRemoval()
	                    || isApiLevel17OrAbove())
	            {
	                return false;
	            }

	            super.removeJavascriptInterface("searchBoxJavaBridge_");
	            return true;
	        } catch (Exception e) {
	            // ignore as couldn't remove it
	            return false;
	        }
	    }

	    public boolean supportsJsInterfaceRemoval() {
	        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	        // 11 is the HONEYCOMB level, where removeJavascriptInterface first exists.
	        return currentapiVersion >= 11;
	    }
	    
	    public static boolean isApiLevel17OrAbove() {
	        // Static, so it can be called without an instance.
	        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	        return currentapiVersion >= 17;
	    }

	    
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener sees the new and old scroll values before the base WebView handles the
		// change.
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged3(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.onScrollChangedListener = listener;
	}

	public interface OnScrollChangedListener {
		void onScrollChanged3(int l, int t, int oldl, int oldt);
	}
}
