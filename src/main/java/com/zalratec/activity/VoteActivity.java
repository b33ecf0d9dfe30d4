/*
 * Fills the webview container with a NovelWebView that loads the vote page URL from AppConfig, and
 * loads the bundled 404.html asset if loading fails.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zalratec.web.NovelWebView;
import com.suku.book.R;

import unnamed.AppConfig;

public class VoteActivity extends BaseActivity {

	private NovelWebView webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);
		
		initStatusBar();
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
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initStatusBar() {
		FrameLayout container = (FrameLayout) findViewById(R.id.webview);
		if (webView == null) {
			webView = NovelWebView.create(this);
			webView.setListener(new NovelWebView.WebViewListener() {
				@Override
				public void onLoadError(int errorCode, String description, String url) {
					webView.loadUrl("file:///android_asset/404.html");
				}
			});
		} else {
			// A view can have only one parent, so an existing web view's old parent is emptied
			// before it is added to the container.
			FrameLayout temp = (FrameLayout) webView.getParent();
			temp.removeAllViews();
		}
		container.addView(webView);
		webView.loadUrl(AppConfig.getInstance().formatUrl("VOTE_URL"));
	}
}
