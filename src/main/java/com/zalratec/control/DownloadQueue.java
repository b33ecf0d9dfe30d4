/*
 * Runs named batches of HTTP downloads on background threads and reports progress, per-item
 * results and completion to a listener on the main thread. startDownload registers a
 * DownloadThread under the queue name. The thread walks its items in order and posts TaskMessages
 * to a main-looper Handler, which calls the thread's on* methods, and those forward to the
 * listener. The finish message also removes the queue name, so a name can be started again only
 * after its batch ends or cancel is called.
 */
package com.zalratec.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import unnamed.HttpClient;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class DownloadQueue {
	private HashMap<String, DownloadTask> tasks = null;
	
	private static DownloadQueue instance;
	
	private DownloadQueue() {
		tasks = new HashMap<String, DownloadQueue.DownloadTask>();
	}
	
	public static DownloadQueue getInstance() {
		if (instance == null) {
			instance = new DownloadQueue();
		}
		return instance;
	}
	
	/**
	 * Returns null and starts nothing while a task with this name is registered.
	 */
	public DownloadTask startDownload(String queueName, List<DownloadItem> items, DownloadListener2 listener) {
		DownloadTask testTask = tasks.get(queueName);
		
		if (testTask != null) {
			return null;
		}
		
		DownloadThread thread = new DownloadThread(queueName, items, listener);
		DownloadTask task = new DownloadTask(thread);
		// The task is registered before start, so a second call with the same name is rejected
		// even before the thread runs.
		tasks.put(queueName, task);
		thread.start();
		
		return task;
	}
	
	public DownloadTask startDownload(String queueName, DownloadItem item, DownloadListener2 listener) {
		List<DownloadItem> items = new ArrayList<DownloadItem>(1);
		items.add(item);
		return startDownload(queueName, items, listener);
	}
	
	/**
	 * Drops only the name's entry, which lets a later startDownload reuse the name.
	 */
	public void cancel(String queueName) {
		tasks.remove(queueName);
	}
	
	static Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what selects the callback: 0 is progress, 1 item error, 2 item complete and 3
			// finished, matching the post* methods below.
			TaskMessage taskMsg = (TaskMessage) msg.obj;
			int what = msg.what;
			
			switch (what) {
			case 0:
				taskMsg.getOwner().onProgress((Integer) taskMsg.getArg(0));
				break;
			case 1:
				taskMsg.getOwner().onItemError((Integer) taskMsg.getArg(0), (Integer) taskMsg.getArg(1));
				break;
			case 2:
				taskMsg.getOwner().onItemComplete((Integer) taskMsg.getArg(0), (String) taskMsg.getArg(1));
				break;
			case 3:
				taskMsg.getOwner().onFinished((Boolean) taskMsg.getArg(1));
				// For finish messages, arg 0 is the queue name and arg 1 is the complete flag.
				DownloadQueue.getInstance().cancel((String) taskMsg.getArg(0));
				break;
			default:
				break;
			}
		};
	};
	
	private class TaskMessage {
		DownloadThread owner;
		Object[] args;
		
		public TaskMessage(DownloadThread owner, Object... args) {
			this.owner = owner;
			this.args = args;
		}
		
		public DownloadThread getOwner() {
			return owner;
		}
		
		public Object getArg(int pos) {
			return args[pos];
		}
	}
	
	private class DownloadThread extends Thread {
		private DownloadListener2 listener = null;
		
		private int progress = 0;
		private int lastProgress = 0;
		private int currentItem = 0;
		private int failCount = 0;
		private boolean cancelled = false;
		private boolean stoped = false;
		private String queueName = null;
		private List<DownloadItem> items = null;

		public DownloadThread(String queueName, List<DownloadItem> items, DownloadListener2 listener) {
			this.queueName = queueName;
			this.items = items;
			this.listener = listener;
		}
		
		@Override
		public void start() {
			// With no items the thread never runs and no finish message is posted, so the name
			// stays in tasks until cancel is called.
			if (items == null || items.size() == 0) {
				return;
			}
			super.start();
		}
		
		@Override
		public void run() {
			int itemTotal = items.size();
			
			while (currentItem < itemTotal && !stoped && !cancelled) {
				// Overall percent before this item; e.g. item 1 of 4 gives 25.
				progress = (int) (((float) currentItem) / itemTotal * 100);
				postProgress();
				
				DownloadItem item = items.get(currentItem);

				// Items with no URL are skipped and do not count as failures.
				if (item.url == null || item.url.length() == 0) {
					currentItem++;
					continue;
				}
				
				// Without a local path, the response body is read as text and passed to
				// onItemComplete in place of a path.
				if (item.localPath == null) {
					try {
						String content = HttpClient.get(item.url);
						postItemComplete(currentItem, content);
					} catch (Exception e) {
						postItemError(currentItem, 2);
						e.printStackTrace();
					}
				} else {
					InputStream stream = null;
					
					try {
						// 通过stream流的方式来下载
						HttpGet get = new HttpGet(item.url);
						if (!StringUtils.isBlank(item.referer)) {
							get.addHeader("referer", item.referer);
						}
						
						HttpResponse response = HttpClient.execute(item.url, get, 20000);
						if (response == null) {
							throw new Exception();
						}
						
						long fileSize = response.getEntity().getContentLength();
						byte[] buffer = new byte[512];
						int readedLenth = 0;
						int read = 0;
						
						stream = response.getEntity().getContent();
						// Data goes to a _temp file first, so in this code localPath is written
						// only by the rename after the checks below.
						File tmpFile = new File(item.localPath + "_temp");
						
						if (tmpFile.exists()) {
							tmpFile.delete();
						}
						
						FileOutputStream out = new FileOutputStream(tmpFile);
						
						while ((read = stream.read(buffer)) > 0) {
							readedLenth += read;
							// Adds this item's share; e.g. item 1 of 4 with half its bytes read
							// gives 25 + 12 = 37, and an unknown length of -1 adds nothing.
							progress = (int) (((float) currentItem) / itemTotal * 100) + (fileSize > 0 ? (int) (((float) readedLenth) / fileSize / itemTotal * 100) : 0);
							postProgress();
							out.write(buffer, 0, read);
							
							if (stoped) {
								break;
							}
						}
						
						out.close();
						
						// A negative content length means the size is unknown, so any run that was
						// not stopped counts as complete.
						if (readedLenth == fileSize || (fileSize < 0 && !stoped)) {
							// 下载完成
							File localFile = new File(item.localPath);
							if (tmpFile.renameTo(localFile)) {
								progress = 100;
								postProgress();
								postItemComplete(currentItem, localFile.getPath());
							} else {
								postItemError(currentItem, 2);
							}
						} else {
							LogUtil.debug("download manager", "read fail:" + String.valueOf(readedLenth) + " vs " + fileSize);
							// Error code 1 marks a stopped download and 2 marks any other failure.
							postItemError(currentItem, stoped ? 1 : 2);
						}
					} catch (Exception e) {
						postItemError(currentItem, 2);
						e.printStackTrace();
					} finally {
						HttpClient.closeQuietly(stream);
					}
				}
				
				currentItem++;
			}
			
			// The finish message is posted only when all items were visited or the thread was
			// stopped, and it reports success only if no item failed.
			if (stoped || currentItem == itemTotal) {
				postFinished(failCount == 0);
			}
		}
		
		private void postItemError(int item, int error) {
			if (listener != null) {
				messageHandler.sendMessage(messageHandler.obtainMessage(1, new TaskMessage(this, item, error)));
			}
			// The failure is counted even without a listener, so the final complete flag stays
			// correct.
			failCount++;
		}
		
		protected void onItemError(int item, int error) {
			if (listener != null) {
				listener.onItemError(item, error);
			}
		}
		
		private void postItemComplete(int item, String content) {
			if (listener != null) {
				messageHandler.sendMessage(messageHandler.obtainMessage(2, new TaskMessage(this, item, content)));
			}
		}
		
		protected void onItemComplete(int item, String content) {
			if (listener != null) {
				listener.onItemComplete(item, content);
			}
		}
		
		private void postFinished(boolean complete) {
			if (listener != null) {
				messageHandler.sendMessage(messageHandler.obtainMessage(3, new TaskMessage(this, queueName, complete)));
			}
		}
		
		protected void onFinished(boolean complete) {
			if (listener != null) {
				listener.onFinished(complete);
			}
		}
		
		private void postProgress() {
			// Sends only jumps of at least 2 points; because lastProgress starts at 0, a reading
			// of 1 is never sent.
			if (listener != null && progress - lastProgress > 1) {
				messageHandler.sendMessage(messageHandler.obtainMessage(0, new TaskMessage(this, progress)));
				lastProgress = progress;
			}
		}
		
		protected void onProgress(int progress) {
			if (listener != null) {
				listener.onProgress(progress);
			}
		}
	}
	
	public static class DownloadItem {
		private String url = null;
		private String localPath = null;
		private String referer = null;
		
		public DownloadItem(String url, String localPath) {
			this.url = url;
			this.localPath = localPath;
		}
	}
	
	public interface DownloadListener2 {
		public void onProgress(int progress);
		public void onItemError(int item, int error);
		public void onItemComplete(int item, String path);
		public void onFinished(boolean complete);
	}
	
	public static class DownloadTask {
		private DownloadThread thread = null;
		
		DownloadTask(DownloadThread thread) {
			this.thread = thread;
		}
	}
}
