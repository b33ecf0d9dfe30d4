/*
 * Hosts a NovelWebView that loads either the URL from the "url" extra or, for an ACTION_SEND
 * intent, the community share URL, with the shared text sent as a UTF-8 POST body. Listener
 * callbacks drive the progress bar, a delayed loading dialog, the error view and analytics events.
 * pageFinished and currentUrl are kept in step with page starts and finishes. Images picked in
 * another activity come back through onActivityResult and are JPEG-compressed, Base64-encoded and
 * passed to the page's onImagePicked function.
 */
package com.zalratec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.ErrorView;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * The webview activity
 */
public class WebViewActivity extends BaseActivity {

	private static final String TAG = "WebViewActivity";

	private ErrorView errorView = null;
	private boolean pageFinished = false;
	private byte[] postData = null;
	private ProgressBar progressBar = null;
	private String currentUrl = "";
	private WaitingDialog loadingDialog8 = null;
	private NovelWebView webView = null;

	public static void start(Activity activity, String url){
		Intent i = new Intent(activity, com.zalratec.activity.WebViewActivity.class);
		i.putExtra("url", url);
		TaskUtils.startActivity(activity, i);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent before initViews, which reads the URL and share data from
		// getIntent(), so the page switches to the new request.
		setIntent(intent);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.debug(TAG, "create");
		setContentView(R.layout.activity_web_view);
		initViews();
	}

	private void initViews() {
		errorView = new ErrorView(this);
		errorView.setText("加载失败");
		errorView.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCurrentUrl();
			}
		});
		errorView.setBackButtonVisibility(true);
		errorView.setBackButtonLisntener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		webView = (NovelWebView) findViewById(R.id.web_view);
		webView.setListener(new NovelWebView.WebViewListener() {
			@Override
			public void onLoadError(int errorCode, String description, String url) {
				LogUtil.debug(TAG, "load fail:" + currentUrl + " description:" + description);
				// Code -1 is treated like a finished load. -2 and -6 show the network message, and
				// any other code shows the server error. Every branch then hides the loading
				// dialog.
				if ( errorCode == -1 ){
					setErrorVisible(false);
					progressBar.setProgress(100);
					pageFinished = true;
				}
				else if (errorCode == -2
						|| errorCode == -6) {
					errorView.setText(getString(R.string.network_error_and_refresh));
					Analytics.onEvent(ReaderApplication.getAppContext(),
							"community007");
					setErrorVisible(true);
				} else {
					errorView
							.setText(getString(R.string.server_error));
					Analytics.onEvent(ReaderApplication.getAppContext(),
							"community012");
					setErrorVisible(true);
				}
				hideLoading2();
			}

			@Override
			public void onLoadFinished() {
				setErrorVisible(false);
				progressBar.setProgress(100);
				hideLoading2();
				pageFinished = true;
			}

			@Override
			public void onProgress(int progress) {
				progressBar.setProgress(progress);
			}

			@Override
			public void onPageStarted2(String url, Bitmap favicon) {
				LogUtil.debug(TAG, "load url:" + url);
				currentUrl = url;
				showLoading2();
				Analytics.onEvent(ReaderApplication.getAppContext(),
						"community008");
				pageFinished = false;
			}

			@Override
			public void onClose() {
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

		Intent intent = getIntent();
		// Reset so a later intent without shared text never reuses an earlier POST body. Only the
		// first clip item is read, and a failed conversion leaves postData null.
		postData = null;
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			currentUrl = AppConfig.getInstance().formatUrl("COMMUNITY_SHARE_URL");
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				try {
					postData = clipData.getItemAt(0).coerceToText(this).toString().getBytes("UTF-8");
				} catch (Exception ignored) {
				}
			}
		} else {
			if (getIntent().hasExtra("url")) {
				currentUrl = getIntent().getStringExtra("url");
			}
		}
		loadCurrentUrl();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingDialog8 != null) {
			loadingDialog8.dismiss();
		}
		if (webView != null) {
			webView.destroy();
		}
	}

	private void loadCurrentUrl() {
		// A blank URL loads nothing. A non-empty postData switches the request to a POST.
		if (!StringUtils.isBlank(currentUrl)) {
			if (postData != null && postData.length > 0) {
				webView.postUrl(currentUrl, postData);
			} else {
				webView.loadUrl(currentUrl);
			}
		}
	}

	private void setErrorVisible(boolean isErrorVisible) {
		if (isErrorVisible) {
			webView.setVisibility(View.GONE);
			errorView.show(0);
		} else {
			webView.setVisibility(View.VISIBLE);
			errorView.hide();
		}
	}

	private void showLoading2() {
		if (loadingDialog8 == null) {
			loadingDialog8 = new WaitingDialog(this);
			// The dialog is created once and reused across page loads. hideLoading2 hides it, and
			// it is only dismissed in onDestroy.
			loadingDialog8.setShowDelay(1000);
		}
		loadingDialog8.show();
	}

	private void hideLoading2() {
		if (loadingDialog8 != null) {
			loadingDialog8.hide();
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		List<String> results = null;
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		// 10001 returns one photo path, and 10002 returns a list of paths that is ignored when
		// null or empty. Both are sent to the page.
		case 10001: // 回调的图片

			String path = data.getStringExtra("extra_single_photo");
			results = new ArrayList<String>();
			results.add(path);
			sendImagesToPage(results);
			break;
		case 10002:
			results = data
					.getStringArrayListExtra("extra_string_array_list");
			// 判断是否有效
			if (results == null || results.isEmpty()) {
				return;
			}
			sendImagesToPage(results);
			break;
		case 10003:
			String uriString = data.getStringExtra("extra_clip_photo");
			Uri uri = Uri.parse(uriString);
			try {
				getContentResolver().openInputStream(uri).available();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
	}

	public void callJavascript(String jsFunc, String value) {
		// Before KitKat the script runs through a javascript: URL, and from KitKat on through
		// evaluateJavascript. value is inserted as raw JavaScript, so it must already be a valid
		// expression. Example: onImagePicked with ["abc"] runs onImagePicked(["abc"]).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.loadUrl("javascript:" + jsFunc + "(" + value + ")");
		} else {
			webView.evaluateJavascript("javascript:" + jsFunc + "(" + value + ")", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		}
	}

	public String encodeImageBase64(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encodes at JPEG quality 80, and the limit applies to this compressed size. Example:
		// 1,200,000 bytes is over 1,048,576, so a toast is shown and null is returned.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		byte[] imageInBytes = baos.toByteArray();
		if (imageInBytes.length > 1 * 1024 * 1024) {
			Toast.makeText(this, "图片大小应小于1M", Toast.LENGTH_SHORT).show();
			return null;
		}
		// DEFAULT mode inserts line breaks, which JSONArray escapes when the string is wrapped for
		// the page.
		byte[] base64Image = Base64.encode(imageInBytes, Base64.DEFAULT);
		return new String(base64Image);
	}

	public void sendImagesToPage(List<String> results) {
		if (results != null && results.size() > 0) {
			int len = results.size();
			// Each image is sent in its own single-element array. A failure, such as a file
			// BitmapFactory cannot decode, shows the exception message and moves on to the next
			// path.
			for (int i = 0; i < len; i++) {
				try {
					String encodedImage = encodeImageBase64(results.get(i));
					if (encodedImage != null && encodedImage.length() > 0) {
						JSONArray jsonArray = new JSONArray();
						jsonArray.put(encodedImage);
						callJavascript("onImagePicked", jsonArray.toString());
					}
				} catch (Exception ex) {
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT)
							.show();
					ex.printStackTrace();
				}
			}
		}
	}
}
