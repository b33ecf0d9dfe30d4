/*
 * Hosts a community web page in an in-app WebView and lets the user save its downloads through the
 * system DownloadManager. A download the page starts goes first to DownloadStartListener, which
 * works out a file name and size and asks for confirmation. It then goes to confirmDownload, which
 * keeps the name inside the download folder and picks a free name, and then to startDownload,
 * which enqueues the request and plays a fly-to-button animation. The id and name of the last
 * enqueued request are kept in fields so that DownloadCompleteReceiver, registered in onCreate and
 * unregistered in onDestroy, can offer to open the finished file.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.control.DownloadPluginHelper;
import com.zalratec.view.SukuWebView;
import com.suku.book.R;
import com.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import unnamed.CloseUtils;
import unnamed.CursorUtils;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.MessageDialog;
import unnamed.StringUtils;

public class CommunityWebViewActivity extends BaseActivity {

	@InjectView(viewId = R.id.actionbar_imagebutton_left)
	private View backButton;
	@InjectView(viewId = R.id.button_browser)
	private View browserButton;
	@InjectView(viewId = R.id.button_download)
	private View downloadButton;
	@InjectView(viewId = R.id.webview)
	private SukuWebView webView;
	@InjectView(viewId = R.id.progress_bar)
	private ProgressBar progressBar;
	@InjectView(viewId = R.id.imgview_anim)
	private View animView;
	@InjectView(viewId = R.id.tv_title)
	private TextView titleView;

	/**
	 * Last real page address, opened by the browser button; the local 404 page is never stored
	 * here, so the button keeps pointing at the page that failed.
	 */
	private String currentUrl;

	// 标识动画是否正在进行,如果正在进行,则不再重复播放动画
	private boolean animating = false;
	/**
	 * Created once in onCreate and reused by every download animation; playDownloadAnimation
	 * relies on it being set before any download starts.
	 */
	private ScaleAnimation zoomAnimation;
	private DownloadManager downloadManager;
	private DownloadCompleteReceiver downloadReceiver;
	/**
	 * Id of the most recently enqueued request; each new download overwrites it, so the completion
	 * receiver reacts only to the latest one.
	 */
	private long downloadId;
	/**
	 * Name the latest download was saved under, used in the completion dialog text.
	 */
	private String fileName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_webview);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		// Registered here for every download-complete broadcast; the receiver itself filters by
		// downloadId, and onDestroy unregisters it.
		downloadReceiver = new DownloadCompleteReceiver();
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every path returns true, so the WebView never handles navigation on its own:
				// blank, about:blank and non-http links are ignored, links ending in .apk are
				// swallowed, and other http(s) links are loaded into this same view.
				if (!StringUtils.isBlank(url) && !url.equals("about:blank") && url.startsWith("http")) {
					if(url.endsWith(".apk")) {
						return true;
					} else {
						view.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, final int errorCode, String description, final String failingUrl) {
				// Only error code -6 swaps in the bundled 404 page; any error still hides the
				// progress bar.
				if (errorCode == -6) {
					view.loadUrl("file:///android_asset/404.html");
				}
				hideProgress();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Skipping the 404 page here keeps currentUrl on the address that failed to load.
				if (!StringUtils.isBlank(url) && !url.equals("file:///android_asset/404.html")) {
					currentUrl = url;
				}
				initStatusBar();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgress();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);// 设置进度值
			}

		});
		webView.getSettings().setSupportZoom(true);
		webView.setDownloadListener(new DownloadStartListener());

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String dowloadCode = intent.getStringExtra("code");
		if (!StringUtils.isBlank(url)) {
			if (url.indexOf("://") <= 0) {
				url = "http://" + url;
			}
			currentUrl = url;
			webView.loadUrl(url);
		}
		// The code extra only changes the title text, formatted into the community_dowload_code
		// string.
		if (!StringUtils.isBlank(dowloadCode)) {
			titleView.setText(String.format(GlobalConfig.defaultLocale, getString(R.string.community_dowload_code),
					dowloadCode));
		}
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommunityWebViewActivity.this, CacheManagerActivity.class);
				intent.putExtra("select", 1);
				openActivity(intent);
				onEvent("ziyaun001");
			}
		});
		browserButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The outer catch shows the invalid-url toast for any exception from parsing or
				// starting the intent other than ActivityNotFoundException, which gets its own
				// toast and still logs the event.
				try {
					Uri.parse(currentUrl);
					try {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						showToast(R.string.webview_not_found);
					}

					onEvent("ziyuan002");
				} catch (Exception exception) {
					showToast("url不合法");
				}
			}
		});
		// Shrinks to 40% in both directions around the view's own center; it is combined with a
		// translation in playDownloadAnimation.
		zoomAnimation = new ScaleAnimation(1, 0.4f, 1, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the WebView and the receiver are released here; the null check covers the case
		// where onCreate did not reach registration.
		webView.destroy();
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history and only closes the screen once there is no earlier
		// page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	private void initStatusBar() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * 开始下载操作
	 */
	private void startDownload(Uri uri, String fileName, String mimeString) {
		// If the download plugin is off, nothing is enqueued; the user is told and sent to the
		// setting that enables it.
		if (DownloadPluginHelper.isEnabled(this)) {
			try {
				Request request = new Request(uri);
				// 默认下载类型，在wifi网络和手机网络都会下载
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE);
				// 设置在使用漫游的时候不会进行下载
				request.setAllowedOverRoaming(false);
				request.setMimeType(mimeString);
				// The same folder name is used by confirmDownload when it checks for name clashes,
				// so the two must stay in step.
				request.setDestinationInExternalPublicDir("/hsreader-download", fileName);
				request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
				request.setVisibleInDownloadsUi(true);
				request.setTitle(fileName);
				// Any failure while building or enqueueing the request is only logged, and in that
				// case downloadId, fileName and the animation are left untouched.
				downloadId = downloadManager.enqueue(request);
				this.fileName = fileName;
				playDownloadAnimation();
			} catch (Exception e) {
				LogUtil.logException("download manager", e);
			}
			showToast(R.string.discover_download_toast);
		} else {
			showToast(R.string.more_setting_plugin_downloadmanager_enable);
			DownloadPluginHelper.showEnableSettings(this);
		}
	}

	private void playDownloadAnimation() {
		if (!animating) {
			// Screen positions of the download button and the animated view give the offset the
			// view travels, so it appears to fly into the button.
			int position1[] = new int[2];
			int position2[] = new int[2];
			downloadButton.getLocationOnScreen(position1);
			animView.getLocationOnScreen(position2);

			AnimationSet set = new AnimationSet(true);
			set.addAnimation(zoomAnimation);
			// Moves from the view's own position by the difference of the two on-screen origins;
			// for example a button at (600, 40) and a view at (300, 900) gives a move of (300,
			// -860).
			set.addAnimation(new TranslateAnimation(0, position1[0] - position2[0], 0, position1[1] - position2[1]));
			set.setInterpolator(new AnticipateOvershootInterpolator());
			set.setDuration(1000);
			set.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The flag is set on start and cleared on end, so a second download during the
					// one-second animation skips the animation instead of restarting it.
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
					// The inherited destroyed flag and the null check keep the end callback from
					// touching the view after the screen is gone.
					if (!destroyed && animView != null) {
						animView.setVisibility(View.GONE);
					}
				}
			});
			animView.setVisibility(View.VISIBLE);
			animView.startAnimation(set);
		}
	}

	/**
	 * 检查下载的参数,并做处理
	 * 
	 * @param uri
	 * @param fullName
	 * @param mimeString
	 */
	private void confirmDownload(final Uri uri, String fullName, final String mimeString) {
		// The folder is created on first use; if it still is not a directory afterwards, the
		// method does nothing.
		File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
		if (!dir.exists()) {
			dir.mkdir();
		}
		if (dir.isDirectory()) {
			// Names that would resolve outside the folder, such as "../a.apk" or "sub/a.apk", are
			// dropped without a message.
			if (!isInsideDirectory(dir, fullName)) {
				return;
			}
			String absPath = dir.getAbsolutePath();
			// 获取同名前缀
			String name = fullName;
			String ext = "";
			int index = 0;
			// Splits at the last dot only when it is past position 0, so "book.tar.gz" becomes
			// "book.tar" plus ".gz", while ".txt" stays whole and gets no separate extension.
			if (CursorUtils.hasExtension(fullName)) {
				index = fullName.lastIndexOf(".");
				if (index > 0) {
					name = fullName.substring(0, index);
					ext = fullName.substring(index);
				}
			}
			// 获取不重名的文件名
			String exists = fullName;
			boolean changed = false;
			int suffixNumber = 1;
			// Counts up until a free name is found: if "book.txt" exists the loop tries
			// "book(1).txt", then "book(2).txt", and so on.
			while (new File(absPath + "/" + exists).exists()) {
				changed = true;
				exists = name + "(" + suffixNumber + ")" + ext;
				suffixNumber++;
			}
			final String target = exists;
			// When the name had to change, the user must confirm saving under the new name;
			// otherwise the download starts with the original name right away.
			if (changed) {
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(getString(R.string.alert_title));
				dialog.setMessage(String.format(getString(R.string.discover_download_file_existed), fullName, exists));
				dialog.setConfirmButton(R.string.confirm, new OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload(uri, target, mimeString);
					}
				});
				dialog.setNegativeButton(getString(R.string.cancel), null);
				dialog.show();
			} else {
				startDownload(uri, fullName, mimeString);
			}
		}
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first;
	 * the target's parent must equal the folder itself, which also rejects names in sub-folders.
	 * Any IOException counts as outside.
	 */
	private boolean isInsideDirectory(File dir, String name) {
		try {
			File base = dir.getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 下载开始监听器
	 * 
	 */
	private class DownloadStartListener implements DownloadListener {

		@Override
		public void onDownloadStart(final String url, String userAgent, String disposition, final String mimeString,
				long contentLength) {
			// 解析获取文件的名称
			String fileName = CursorUtils.getFileNameFromDisposition(disposition);
			if (StringUtils.isBlank(fileName)) {
				// 如果获取不到文件名称
				fileName = CursorUtils.getFileNameFromUrl(url);
			}

			try {
				// UTF-8 decoding is used when StringUtils.isSpecialUrl accepts the name, and GBK
				// otherwise; if decoding throws, the undecoded name is kept.
				if (StringUtils.isSpecialUrl(fileName)) {
					fileName = URLDecoder.decode(fileName, "UTF-8");
				} else {
					fileName = URLDecoder.decode(fileName, "GBK");
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (fileName != null) {
				// Keeps only the last path segment, so a decoded "a/b/c.pdf" becomes "c.pdf".
				fileName = new File(fileName).getName();
			}

			String fileSize = "未知";
			// Thresholds are strict: 1536 gives "1.50KB", 3145728 gives "3.00MB", exactly 1024
			// gives "1024B", and 0 or a negative length stays "未知".
			if (contentLength > 1024 * 1024) {
				fileSize = String.format("%.2fMB", contentLength / 1024f / 1024f);
			} else if (contentLength > 1024) {
				fileSize = String.format("%.2fKB", contentLength / 1024f);
			} else if (contentLength > 0) {
				fileSize = contentLength + "B";
			}
			String networkName = NetworkUtils.getNetworkTypeName();
			final String name = fileName;
			MessageDialog dialog = new MessageDialog(CommunityWebViewActivity.this);
			dialog.setTitle(getString(R.string.alert_title));
			dialog.setMessage(String.format(getString(R.string.discover_download_notify), fileName, fileSize, networkName));
			dialog.setConfirmButton(R.string.confirm, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only confirming passes the request on; cancelling drops it.
					confirmDownload(Uri.parse(url), name, mimeString);
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.show();
		}
	}

	// 下载完成的广播
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts that arrive after the screen is destroyed or that carry no
			// download id.
			if (destroyed || intent == null || !intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
				return;
			}
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Downloads other than the latest one finish without any dialog.
			if (id == downloadId) {
				Query query = new Query();
				query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
				Cursor cursor = downloadManager.query(query);
				// Only a successful status shows the dialog; a failed or missing row shows
				// nothing, and the cursor is closed in both cases.
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int downloadStatus = cursor.getInt(columnIndex);
					if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
						MessageDialog dialog = new MessageDialog(CommunityWebViewActivity.this);
						// Uses the fileName field, which holds the name the latest request was
						// saved under, possibly with a "(n)" suffix.
						dialog.setMessage(fileName + getString(R.string.community_dowload_finish_tips));
						dialog.setConfirmButton(R.string.community_dowload_finish_read, new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(CommunityWebViewActivity.this,
										CacheManagerActivity.class);
								intent.putExtra("select", 1);
								openActivity(intent);
							}
						});
						dialog.setNegativeButton(R.string.community_dowload_finish_cancel, null);
						dialog.show();
					}
				}
				CloseUtils.close(cursor);
			}
		}

	}

}
