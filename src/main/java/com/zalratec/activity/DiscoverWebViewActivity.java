/*
 * Hosts an in-app browser for the discover page: the SukuWebView keeps every navigation inside
 * itself, remembers the last real page URL and shows a progress bar for each load. A two-item
 * options menu saves or removes the current URL in SearchHistory and opens the download manager
 * screen. A page's download request goes to DownloadHandler, which names and sizes the file and
 * asks for confirmation. It then goes to confirmDownload, which picks a free name in the public
 * download folder, and finally to startDownload, which enqueues a system DownloadManager request.
 * The collected flag, currentUrl and the lazily built menu are shared by the page callbacks and
 * the menu listener.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalratec.control.DisposableFlags;
import com.zalratec.control.DownloadPluginHelper;
import com.zalratec.control.SearchHistory;
import com.zalratec.view.OptionMenuDialog;
import com.zalratec.view.SukuWebView;
import com.zalratec.widget.MessageDialog;
import com.suku.book.R;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import unnamed.CursorUtils;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * 发现页内置浏览器activity类。
 *
 */
public class DiscoverWebViewActivity extends BaseActivity {

	@InjectView(viewId = R.id.webview)
	private SukuWebView webView;

	@InjectView(viewId = R.id.progress_bar)
	private ProgressBar progressBar;

	@InjectView(viewId = R.id.button_back)
	private View backButton;

	@InjectView(viewId = R.id.button_more)
	private View moreButton;

	@InjectView(viewId = R.id.button_refresh)
	private View refreshButton;

	@InjectView(viewId = R.id.indicator)
	private View indicatorView;

	/**
	 * Order matters: index 0 is the collect toggle and index 1 opens downloads, and
	 * updateCollectState, setItemChecked and the menu listener address the items by these
	 * positions.
	 */
	private int menuItems[] = { R.string.discover_collect,
			R.string.discover_more_download };

	/**
	 * Stays null until showMoreMenu first runs, so label updates made before then are skipped and
	 * replayed when the menu is built.
	 */
	private OptionMenuDialog moreMenu = null;

	/**
	 * True when currentUrl is saved in SearchHistory; recomputed on every page start and flipped
	 * by the menu.
	 */
	private boolean collected;
	/**
	 * Last non-blank started URL other than the bundled 404 page; reused by the refresh button and
	 * the collect actions.
	 */
	private String currentUrl;

	private DownloadManager downloadManager;
	/**
	 * Mirrors the indicator's visibility so the menu can check item 1 the same way.
	 */
	private boolean showIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_discover_webview);
		
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		webView.setWebViewClient(new WebViewClient() {
			// Loads every non-blank URL other than about:blank in this same view and returns true,
			// so links stay in the app; blank targets fall back to the default handling.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// 空地址或空白页交给WebView默认处理
				if (StringUtils.isBlank((CharSequence) url) || url.equals("about:blank")) {
					return false;
				}

				view.loadUrl(url);
				return true;
			}

			// Only host-lookup and connection failures swap in the bundled 404 page; any other
			// error just hides the progress bar.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
					view.loadUrl("file:///android_asset/404.html");
				}
				hideProgress();
			}

			// Skipping the 404 page keeps currentUrl on the failed address, so refresh retries
			// that address instead of reloading the error page.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!StringUtils.isBlank((CharSequence) url) && !url.equals("file:///android_asset/404.html")) { // 不记录404页面的URL
					currentUrl = url;
				}
				
				// Rechecked on every start so the menu label follows navigation; for example,
				// going back to a saved page shows it as collected again.
				if (SearchHistory.getInstance().hasKey(currentUrl)) {
					updateCollectState(true);
				} else {
					updateCollectState(false);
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
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}
			
			// Rewrites the stored title of a saved page whenever the page reports its title.
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (collected) {
					SearchHistory.getInstance().update(currentUrl, title);
				}
			}
		});

		// 支持缩放
		webView.getSettings().setSupportZoom(true);

		// 设置Download响应
		webView.setDownloadListener(new DownloadHandler());

		// Optional start address; with a blank or missing extra nothing is loaded.
		String url = getIntent().getStringExtra("url");
		if (!StringUtils.isBlank((CharSequence) url)) {
			webView.loadUrl(url);
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});

		// Stops any load in progress, then reloads currentUrl rather than the view's own URL,
		// which may be the 404 page.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.stopLoading();
				webView.loadUrl(currentUrl);
				onEvent("discover012");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}

	/**
	 * Steps back through the page history before closing the activity.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	// 显示进度并归零
	private void initStatusBar() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
	}

	// 隐藏进度
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Stores the flag and, only when the menu exists, switches item 0 between the "collect" and
	 * "collected" labels.
	 */
	private void updateCollectState(boolean collected) {

		if (collected) {
			this.collected = true;
			if (moreMenu != null) {
				moreMenu.setItemText(0, getString(R.string.discover_collected));
			}
		} else {
			this.collected = false;
			if (moreMenu != null) {
				moreMenu.setItemText(0, getString(R.string.discover_collect));
			}
		}

	}

	/**
	 * Requires the download plugin: when it is disabled, the user is told, sent to its settings,
	 * and nothing is enqueued.
	 */
	private void startDownload(Uri uri, String filename, String mimetype) {

		boolean downloadEnabled = DownloadPluginHelper.isEnabled(this); // 检测下载插件是否正常
		if (!downloadEnabled) {
			showToast(R.string.more_setting_plugin_downloadmanager_enable); // 提示未启用下载管理插件
			DownloadPluginHelper.openSettings(this); // 跳转到下载插件启用页面
			return;
		}

		try {
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// Allows the transfer over mobile or Wi-Fi but not while roaming, into the same public
			// folder that confirmDownload checks for name clashes.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			request.setMimeType(mimetype);
			request.setDestinationInExternalPublicDir("/hsreader-download", filename);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);
			request.setTitle(filename);
			downloadManager.enqueue(request);
		} catch (Exception e) {
			// Errors from building or enqueueing the request are logged, not thrown.
			LogUtil.logException("download manager", e);
		}

		showToast(R.string.discover_download_toast);
		refreshIndicator();
	}

	/**
	 * Creates the public download folder if needed and quietly returns if that path is not a
	 * directory.
	 */
	private void confirmDownload(final Uri uri, String filename, String mimetype) {
		
		File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
		if (!dir.exists()) {
			dir.mkdir();
		}
		if (!dir.isDirectory()) {
			return;
		}
		
		String dirPath = dir.getAbsolutePath();
		String basename;
		String ext = "";
		int dot;
		// The last dot must come after the first character, so a name like ".nomedia" keeps its
		// whole text as basename and has no extension.
		if (CursorUtils.isValidFileName(filename) && (dot = filename.lastIndexOf(".")) > 0) {
			basename = filename.substring(0, dot);
			ext = filename.substring(dot);
		} else {
			basename = filename;
		}
		
		// 同名文件已存在时，依次尝试 "名称(n).扩展名"
		String newName = filename;
		File f = new File(dirPath + "/" + newName);
		int i = 1;
		boolean duplicated = false;
		// Example: with "book.txt" and "book(1).txt" present, the loop tries "book(1).txt" and
		// then settles on "book(2).txt".
		while (f.exists()) {
			duplicated = true;
			newName = basename + "(" + i + ")" + ext;
			f = new File(dirPath + "/" + newName);
			i++;
		}
		final String finalName = newName;
		
		// A clash asks first, showing both the original and the chosen name, and confirming
		// downloads under the new name; with no clash the download starts at once.
		if (duplicated) {
			final String finalMimetype = mimetype;
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(getString(R.string.alert_title));
			dialog.setMessage(String.format(getString(R.string.discover_download_file_existed), filename, finalName));
			dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDownload(uri, finalName, finalMimetype);
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.show();
		} else {
			startDownload(uri, filename, mimetype);
		}
	}

	/**
	 * Builds and positions the menu only once and reuses it on later taps.
	 */
	private void showMoreMenu() {
		if (moreMenu == null) {
			moreMenu = new OptionMenuDialog(this, menuItems);
			Window menuWindow = moreMenu.getWindow();
			WindowManager.LayoutParams layoutParams = menuWindow
					.getAttributes();

			// The menu is 150dp wide and anchored to the top end corner, just under the action bar
			// (bar height minus 4dp), with background dimming cleared so the page stays visible.
			layoutParams.width = TaskUtils.dpToPx(150.0F);
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.gravity = Gravity.TOP | Gravity.END;
			layoutParams.x = TaskUtils.dpToPx(0.0F);
			layoutParams.y = getResources().getDimensionPixelSize(
					R.dimen.actionbar_height)
					- TaskUtils.dpToPx(4.0F);
			layoutParams.flags = layoutParams.flags
					& ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

			moreMenu.setListener(new OptionMenuDialog.OnItemClickListener() {
				@Override
				public void onClick(int index) {
					// 菜单点击响应
					switch (index) {
					case 0:
						if (!StringUtils.isBlank((CharSequence) currentUrl)) {
							if (collected) {
								SearchHistory.getInstance().remove(currentUrl);
								updateCollectState(false);
								showToast(R.string.discover_uncollect_success);
								onEvent("discover014");
							} else {
								// FLAG_2 selects a one-time first-collect message; marking it
								// shown makes every later save use the normal toast.
								if (DisposableFlags.getInstance().isAvailable(DisposableFlags.FLAG_2)) {
									showToast(R.string.discover_collect_success_first);
									DisposableFlags.getInstance().markShown(DisposableFlags.FLAG_2);
								} else {
									showToast(R.string.discover_collect_success);
								}
								SearchHistory.getInstance().save(currentUrl, webView.getTitle());
								updateCollectState(true);
								onEvent("discover013");
							}
							
						}
						break;
					// Opens CacheManagerActivity with the "select" extra set to 1.
					case 1:
						Intent intent = new Intent(DiscoverWebViewActivity.this, CacheManagerActivity.class);
						intent.putExtra("select", 1);
						openActivity(intent);
						break;
					}
				}
			});

			// Replays the collected state so item 0 shows the right label, because earlier updates
			// ran while the menu was null.
			updateCollectState(collected);
		}
		moreMenu.show();
		// Checked after show, following showIndicator as last computed by refreshIndicator.
		moreMenu.setItemChecked(1, showIndicator);
	}

	/**
	 * Shows the indicator only while FLAG_5 is still available and the download folder holds
	 * something; runs on resume and after each download is started.
	 */
	private void refreshIndicator() {
		if (indicatorView != null) {
			showIndicator = DisposableFlags.getInstance().isAvailable(DisposableFlags.FLAG_5) && !CacheEbookManagerFragment.isDownloadDirEmpty();
			if (showIndicator) {
				indicatorView.setVisibility(View.VISIBLE);
			} else {
				indicatorView.setVisibility(View.GONE);
			}
		}
	}
	
	// 文件名中的路径分隔符替换为下划线，保证文件保存在下载目录内
	private static String toLocalFileName(String filename) {
		// Example: "a/b\c.txt" becomes "a_b_c.txt"; null is returned as null.
		if (filename == null) {
			return null;
		}
		return filename.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Turns a page's download request into a confirmation dialog showing the file name, size and
	 * current network name, and hands a confirmed request to confirmDownload.
	 */
	private class DownloadHandler implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent,
				String contentDisposition, final String mimetype, long contentLength) {

			String filename;
			// Prefers the name from Content-Disposition and falls back to one taken from the URL.
			filename = CursorUtils.getFileNameFromDisposition(contentDisposition);
			if (StringUtils.isBlank((CharSequence) filename)) {
				filename = CursorUtils.getFileNameFromUrl(url);
			}
			// Decodes as UTF-8 when isSpecialUrl accepts the name and as GBK otherwise; if
			// decoding throws, the name is kept undecoded.
			try {
				if (StringUtils.isSpecialUrl(filename)) {
					filename = URLDecoder.decode(filename, "UTF-8");
				} else {
					filename = URLDecoder.decode(filename, "GBK");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			filename = toLocalFileName(filename);

			String size;
			// Example: 1572864 bytes shows "1.50MB", 2048 shows "2.00KB", 500 shows "500B", and a
			// length of zero or less shows the unknown label.
			if (contentLength > 1024 * 1024) {
				size = String.format("%.2fMB", contentLength / 1024f / 1024);
			} else if (contentLength > 1024) {
				size = String.format("%.2fKB", contentLength / 1024f);
			} else if (contentLength > 0) {
				size = contentLength + "B";
			} else {
				size = "未知";
			}
			String network = NetworkUtils.getNetworkName();

			final String finalFilename = filename;

			MessageDialog dialog = new MessageDialog(
					DiscoverWebViewActivity.this);
			dialog.setTitle(getString(R.string.alert_title));
			dialog.setMessage(String.format(
					getString(R.string.discover_download_notify), filename,
					size, network));
			dialog.setConfirmButton(R.string.confirm,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDownload(Uri.parse(url), finalFilename, mimetype);
						}
					});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.show();
		}
	}
}
