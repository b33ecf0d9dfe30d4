/*
 * Tracks a fixed catalogue of downloadable plugin files by integer id, fetches them into the
 * plugin directory with the system DownloadManager, and checks whether the copy on disk is
 * complete. The DownloadManager id for each plugin is saved in private preferences, so
 * ensureDownload, cancelDownload and status queries can find an earlier download after a restart.
 * getDownloadStatus merges that download's live byte counts with what is on disk.
 * PluginDownloadObserver listens for download changes and completion broadcasts and pushes
 * DownloadStatus updates to its subclass.
 */
package com.zalratec.control;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import com.zalratec.ReaderApplication;
import com.utils.TaskUtils;

import java.io.File;

import unnamed.AppFileStorage;
import unnamed.CloseUtils;
import unnamed.PrefsUtils;
import unnamed.StringUtils;

public class PluginManager {
	/**
	 * Filled by the static block at the end of the class; static initializers run in source order,
	 * so this map exists before it is populated.
	 */
	private static SparseArray<PluginInfo> plugins = new SparseArray<PluginManager.PluginInfo>();
	private static PluginManager instance;
	
	public static final String TAG = "o";
	
	private DownloadManager downloadManager = null;
	private AppFileStorage fileHelper = null;
	private SharedPreferences preferences = null;
	
	private PluginManager() {
		downloadManager = (DownloadManager) ReaderApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
		fileHelper = AppFileStorage.getInstance();
		preferences = ReaderApplication.getAppContext().getSharedPreferences("plugin-manager", Context.MODE_PRIVATE);
	}
	
	public static PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}
	
	public PluginInfo getPlugin(int pluginId) {
		PluginInfo info = plugins.get(pluginId);
		
		// Returns null for unknown or invalid entries and when storage is unavailable, so callers
		// must check the result before using its fields.
		if (info == null || !info.isValid() || fileHelper == null) {
			return null;
		}

		return info;
	}
	
	public boolean isReady(int pluginId) {
		PluginInfo info = plugins.get(pluginId);
		
		if (info == null || !info.isValid() || fileHelper == null) {
			return false;
		}
		
		// Files of 4096 bytes or less are judged by length alone.
		if (info.size <= 4096) {
			return isFileComplete(pluginId);
		}
		
		// 最后4k作校验
		int size = fileHelper.fileSize(fileHelper.pluginDirName() + "/" + info.fileName);
		// The on-disk size must equal the catalogue size exactly before any hashing is done.
		if (size != info.size) {
			return false;
		}
		
		// Passes size - 4096 as the second argument, e.g. 12045218 - 4096 = 12041122 for
		// CDE_SPEAK_V1_0, and compares the result with fileHash.
		return info.fileHash.equals(TaskUtils.computeHash(fileHelper.getPluginPath() + info.fileName, size - 4096));
	}
	
	public boolean isFileComplete(int pluginId) {
		PluginInfo info = plugins.get(pluginId);
		
		if (info == null || !info.isValid() || fileHelper == null) {
			return false;
		}
		
		File file = new File(fileHelper.getPluginPath() + info.fileName);
		
		if (!file.isFile()) {
			return false;
		}
		
		// A matching length is the only completeness test; the content is not checked here.
		return info.size == file.length();
	}
	
	public DownloadStatus getDownloadStatus(int pluginId) {
		PluginInfo info = plugins.get(pluginId);
		
		if (info == null || !info.isValid()) {
			return null;
		}
		
		DownloadStatus status = queryDownload(getDownloadId(pluginId));
		
		// With no active download, or one whose counts are equal, the status falls back to the
		// disk: full size if the file is complete, otherwise 0 of size.
		if (status == null || status.bytesDownloaded == status.totalBytes) {
			// 如果磁盘上的文件长度已经等于书记载的长度，加载进度
			if (status == null) {
				status = new DownloadStatus();
			}
			
			if (isFileComplete(pluginId)) {
				status.totalBytes = info.size;
				status.bytesDownloaded = info.size;
			} else {
				status.totalBytes = info.size;
				status.bytesDownloaded = 0;
			}
		} else if (status.totalBytes <= 0) {
			status.totalBytes = info.size;
		}
		
		return status;
	}
	
	private DownloadStatus queryDownload(long downloadId) {
		// -1 is the stored value when there is no download or the enqueue failed.
		if (downloadId == -1) {
			return null;
		}
		
		DownloadStatus result = null;
		Query query = new Query().setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		
		try {
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				
				// Only unfinished downloads yield a status; successful or failed ones return null,
				// so getDownloadStatus falls back to the file on disk.
				if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
					result = new DownloadStatus();
					result.totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					result.bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				}
			}
		} finally {
			CloseUtils.closeQuietly(cursor);
		}
		
		return result;
	}
	
	public String getFilePath(int pluginId) {
		PluginInfo info = plugins.get(pluginId);
		
		if (info == null || !info.isValid()) {
			return null;
		}
		
		return fileHelper.getPluginPath() + info.fileName;
	}
	
	public void ensureDownload(int pluginId, PluginDownloadObserver observer) {
		if (downloadManager == null) {
			return;
		}
		
		// When the file is complete, nothing is downloaded and the observer is neither updated nor
		// registered.
		if (isFileComplete(pluginId)) {
			return;
		}
		
		long downloadId = getDownloadId(pluginId);
		boolean need = false;
		
		if (downloadId < 0) {
			need = true;
		} else {
			Query query = new Query().setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			
			try {
				// A stored id that the DownloadManager no longer knows also starts a fresh
				// download.
				if (!cursor.moveToFirst() || cursor.isAfterLast()) {
					need = true;
				} else {
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					
					// Paused, pending and running downloads are left alone and reused.
					if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						// 下载已结束但文件不完整，需要重新下一次
						downloadManager.remove(downloadId);
						need = true;
					}
				}
			} finally {
				CloseUtils.closeQuietly(cursor);
			}
		}
		
		if (need) {
			startDownload(pluginId);
		}
		
		if (observer != null) {
			// The id is read again so the observer gets the one startDownload just saved, which
			// may be -1 if the enqueue failed.
			observer.setDownloadId(getDownloadId(pluginId));
			
			if (!observer.isRegistered()) {
				observer.register();
			}
		}
	}
	
	public void cancelDownload(int pluginId) {
		if (downloadManager == null) {
			return;
		}
		
		if (isFileComplete(pluginId)) {
			return;
		}
		
		long downloadId = getDownloadId(pluginId);
		// The stored id stays in preferences; ensureDownload treats an id the manager no longer
		// knows as needing a new download.
		if (downloadId >= 0) {
			downloadManager.remove(downloadId);
		}
	}
	
	private long getDownloadId(int pluginId) {
		long downloadId = -1;
		
		if (preferences != null) {
			try {
				// getLong throws ClassCastException if the key holds a different type, and that
				// case also yields -1.
				downloadId = preferences.getLong("dowload-" + pluginId, -1);
			} catch (Exception e) {
			}
			
			
		}
		
		return downloadId;
	}
	
	private void startDownload(int pluginId) {
		PluginInfo info = plugins.get(pluginId);
		
		if (info == null || !info.isValid() || fileHelper == null || downloadManager == null) {
			return;
		}
		
		// 先把残留的文件删除
		if (fileHelper.fileExists(fileHelper.pluginDirName() + "/" + info.fileName)) {
			fileHelper.deleteFile(fileHelper.pluginDirName() + "/" + info.fileName);
		}
		
		long testId = -1;
		
		try {
			Request request = new Request(Uri.parse(info.url));
			// Allows mobile and Wi-Fi but not roaming, shows no notification, and writes straight
			// to the plugin path under fileName.
			request.setAllowedNetworkTypes(Request.NETWORK_MOBILE|Request.NETWORK_WIFI);
	        request.setAllowedOverRoaming(false);
			request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(new File(fileHelper.getPluginPath())), info.fileName));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			
			try {
				// If enqueue throws, testId stays -1 and -1 is saved, so the next ensureDownload
				// starts over.
				testId = downloadManager.enqueue(request);
			} catch (Exception e) {
			}
			
			saveDownloadId(pluginId, testId);
		} catch (Throwable e) {
			// On any other failure, testId is stored, which is -1 unless the enqueue had already
			// succeeded.
			saveDownloadId(pluginId, testId);
		}
	}
	
	private void saveDownloadId(int pluginId, long downloadId) {
		if (preferences != null) {
			PrefsUtils.putValue(preferences.edit(), "dowload-" + pluginId, downloadId);
		}
	}
	
	/**
	 * Subclasses get onStatusChanged calls on the main thread for the download id set by
	 * ensureDownload. register must come before any updates, and unregister releases both the
	 * observer and the receiver.
	 */
	public static abstract class PluginDownloadObserver {
		private Context context = null;
		private DownloadChangeObserver observer = null;
		private long downloadId = -1;
		private boolean registered = false;
		private DownloadCompleteReceiver receiver = null;

		public int pluginId;
		
		public PluginDownloadObserver(Context context, int pluginId) {
			this.context = context;
			this.pluginId = pluginId;
		}

		public boolean register() {
			synchronized (this) {
				if (registered || context == null) {
					return false;
				}
				
				if (observer == null) {
					observer = new DownloadChangeObserver(new Handler(context.getMainLooper()));
					// Watches every change under the downloads provider URI, including
					// descendants; the id is matched later in the callbacks.
					context.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, observer);
				}
				
				if (receiver == null) {
					receiver = new DownloadCompleteReceiver();
					// Completion broadcasts carry the finished download's id, which the receiver
					// compares with downloadId.
					context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				
				registered = true;
				return true;
			}
		}
		
		public boolean isRegistered() {
			return this.registered;
		}

		protected void setDownloadId(long downloadId) {
			this.downloadId = downloadId;
		}

		public abstract void onStatusChanged(DownloadStatus status);

		public synchronized void unregister() {
			if (registered) {
				try {
					if (observer != null) {
						context.getContentResolver().unregisterContentObserver(observer);
					}
					
					if (receiver != null) {
						context.unregisterReceiver(receiver);
					}
				} catch (Exception e) {
				}

				// After downloadId is reset, a late callback ignores events until setDownloadId is
				// called again.
				downloadId = -1;
				observer = null;
				receiver = null;
				registered = false;
			}
		}

		class DownloadChangeObserver extends ContentObserver {

			public DownloadChangeObserver(Handler handler) {
				super(handler);
			}

			@Override
			public void onChange(boolean selfChange) {
				// Without an id there is nothing to report, so changes are ignored.
				if (downloadId != -1) {
					refreshStatus();
				}
			}
		}
		
		class DownloadCompleteReceiver extends BroadcastReceiver {
	
			@Override
			public void onReceive(Context context, Intent intent) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				
				// Broadcasts for other downloads, or ones that arrive while no id is set, are
				// dropped.
				if (downloadId != -1 && downloadId == Long.valueOf(id)) {
					DownloadStatus status = PluginManager.getInstance().queryDownload(downloadId);
					
					// A finished download is no longer active, so queryDownload returns null and
					// the status is built from the disk.
					if (status == null) {
						status = new DownloadStatus();
						
						if (PluginManager.getInstance().isFileComplete(pluginId)) {
							// isFileComplete and getPlugin apply the same checks, so info is
							// non-null here.
							PluginInfo info = PluginManager.getInstance().getPlugin(pluginId);
							
							status.bytesDownloaded = info.size;
							status.totalBytes = info.size;
						} else {
							// A bytesDownloaded of -1 signals that the download ended without a
							// complete file.
							status.bytesDownloaded = -1;
						}
					}
					
					PluginDownloadObserver.this.onStatusChanged(status);
				}
			}
		}
		
		private void refreshStatus() {
			DownloadStatus status = PluginManager.getInstance().getDownloadStatus(this.pluginId);
			onStatusChanged(status);
		}
		
		public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
	}
	
	public static class DownloadStatus {
		public long bytesDownloaded;
		public long totalBytes;
	}
	
	public static class PluginInfo {
		public String fileName = null;
		public String keyHash = null;
		public String fileHash = null;
		public String url = null;
		public long size = 0;
		
		protected PluginInfo(String fileName, String url, String keyHash, String fileHash, long size) {
			this.keyHash = keyHash;
			this.fileHash = fileHash;
			this.fileName = fileName;
			this.url = url;
			this.size = size;
			
			// A size of zero or less is stored as 1, so an empty file is never counted as
			// complete.
			if (this.size <= 0) {
				this.size = 1;
			}
		}
		
		protected boolean isValid() {
			// All four strings must be non-blank; every lookup above treats entries that fail this
			// check as absent.
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(keyHash) || StringUtils.isBlank(url) || StringUtils.isBlank(fileHash)) {
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Plugin ids used as keys into plugins.
	 */
	public static final int CDE_SPEAK_V1_0 = 5001;

	public static final int FONT_FZ_MWT = 8001;
	public static final int FONT_FZ_XJLT = 8004;
	public static final int FONT_FZ_YHZX = 8005;
	public static final int FONT_FZ_QKBYS = 8002;
	public static final int FONT_FZ_SXSLKT = 8003;
	public static final int FONT_WR_YH = 8006;
	
	static {
		plugins.put(CDE_SPEAK_V1_0, new PluginInfo("speakV1.irf", "http://api.reader.example/public/app/plugin/speakV1.irf", "f799d233098e6ba40756e4e43f511af4", "89371c0087bae1c60050cd7e370d713c", 12045218));
		
		plugins.put(FONT_FZ_MWT, new PluginInfo("mwt.irf", "http://api.reader.example/public/app/plugin/fonts/fz-mwt.ttf", "edc59915200d6e73feead665130fe4bd", "89371c0087bae1c60050cd7e370d713c", 14595568));
		plugins.put(FONT_FZ_QKBYS, new PluginInfo("qkbys.irf", "http://api.reader.example/public/app/plugin/fonts/fz-qkbys.ttf", "baa09b2e313f50d1d77e5672c01ace57", "89371c0087bae1c60050cd7e370d713c", 3332144));
		plugins.put(FONT_FZ_SXSLKT, new PluginInfo("sxslkt.irf", "http://api.reader.example/public/app/plugin/fonts/fz-sxslkt.ttf", "0a27d89bfe1d75899ffcfca2679f3d42", "89371c0087bae1c60050cd7e370d713c", 5229352));
		plugins.put(FONT_FZ_XJLT, new PluginInfo("xjlt.irf", "http://api.reader.example/public/app/plugin/fonts/fz-xjlt.ttf", "26c989ac8e596e4550c4d4b883358030", "89371c0087bae1c60050cd7e370d713c", 5110460));
		plugins.put(FONT_FZ_YHZX, new PluginInfo("yhzx.irf", "http://api.reader.example/public/app/plugin/fonts/fz-yhzx.ttf", "849a358231e86a493e184fd7b628583f", "89371c0087bae1c60050cd7e370d713c", 2340296));
		plugins.put(FONT_WR_YH, new PluginInfo("wryh.irf", "http://api.reader.example/public/app/plugin/fonts/wr-yh.ttf", "f80465e9d8cea2b48da01f5aba236b59", "89371c0087bae1c60050cd7e370d713c", 15043584));
	}
}
