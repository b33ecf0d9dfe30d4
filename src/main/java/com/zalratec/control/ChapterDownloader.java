/*
 * Downloads a job's pending chapters in batches on a shared thread pool, with the state changes
 * driven by messages on one Handler. setJob posts a start, or re-checks every 300 ms while earlier
 * batches still run. startJob loads the pending queue, submits batches until the pool is full and
 * starts a 300 ms finish poll. Each worker posts its FetchResult back, where the response is
 * parsed and stored, failed ids are re-queued, the batch size is tuned, more batches go out and
 * finishJob decides whether the job is done. The pending queue, the failure count and the finished
 * flag change only while those messages are handled.
 */
package com.zalratec.control;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zalratec.ReaderApplication;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.BookModels;
import unnamed.HttpClient;
import unnamed.Job;
import unnamed.JobBase;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class ChapterDownloader {
	/**
	 * Handles the downloader's internal messages.
	 */
	class JobHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// For MSG_GET_RESULT the running count drops before dispatchBatches so the freed slot
			// can be refilled, and finishJob then ends the job only if no batch is still out or
			// the job has stopped running.
			switch (msg.what) {
			case MSG_START:
				startJob();
				break;
			case MSG_GET_RESULT:
				FetchResult result = (FetchResult) msg.obj;
				if (result != null)
					handleResult(result);
				runningCount.getAndDecrement();
				dispatchBatches();
				finishJob();
				break;
			case MSG_NEXT:
				scheduleDispatch();
				break;
			case MSG_STOP:
				finishJob();
				break;
			case MSG_NEXT_STATE_CHECK:
				scheduleFinishCheck();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * One batch's outcome; elapsedMs is filled in by the worker and drives adjustBatchSize, and
	 * body stays null when the request threw.
	 */
	class FetchResult {
		public int count;
		public int elapsedMs;
		public String body;
		public String[] urls;
	}

	/* Simulate singleton behaviour across all classes */
	static class DownloaderHolder {
		static ChapterDownloader instance = new ChapterDownloader();
	}

	private static final String TAG = "d";
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	/**
	 * Core and maximum sizes are equal, so the pool is fixed at 2 × CPUs + 1 threads, which is 9
	 * on four cores; dispatchBatches also caps running batches at this number.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(512);
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCounter = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BookDownloadJob #"
					+ threadCounter.getAndIncrement());
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		}
	};

	/**
	 * Static, so every downloader instance shares it; when 512 tasks already wait,
	 * DiscardOldestPolicy drops the oldest waiting task to admit the new one.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAX_POOL_SIZE, 5, TimeUnit.MICROSECONDS, workQueue,
			threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

	/**
	 * Internal message id for various actions.
	 */
	private static final int MSG_STOP = 100;
	private static final int MSG_GET_RESULT = 200;
	private static final int MSG_NEXT = 300;
	private static final int MSG_START = 400;
	private static final int MSG_NEXT_STATE_CHECK = 500;

	/**
	 * The book to load
	 */
	protected JobBase job = null;

	/**
	 * Pending remaining chapters to load.
	 */
	private LinkedList<String> pendingUrls = null;

	/**
	 * The number of chapters requested so far.
	 */
	private int requestedCount = 0;

	/**
	 * The number of failed chapter downloads.
	 */
	private int failedCount = 0;

	/**
	 * Set once finishJob has settled the current start; later results and checks do nothing until
	 * startJob resets it.
	 */
	private boolean finished = false;

	/**
	 * The max. number of chapters to load via one request. The actual number
	 * may be lower and gets adjusted when a request takes too long
	 */
	protected int batchSize = 16;

	private JobHandler handler = null;

	/**
	 * Number of batch requests currently running
	 */
	private final AtomicInteger runningCount = new AtomicInteger(0);

	protected ChapterDownloader() {
		handler = new JobHandler();
	}

	public static ChapterDownloader getInstance() {
		return DownloaderHolder.instance;
	}

	private void reset() {
		pendingUrls = null;
		failedCount = 0;
		finished = false;
	}

	private void broadcastState() {
		Intent intent = new Intent(DownloadReceiver.progressAction);
		intent.putExtra(DownloadReceiver.bookIdExtra, job.getId());
		intent.putExtra(DownloadReceiver.progressExtra, job.getProgress());
		ReaderApplication.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Schedule and load this book. One order at a time.
	 * 
	 * @param job
	 */
	public void setJob(JobBase job) {
		this.job = job;
		if (this.job != null) {
			broadcastState();
			scheduleDispatch();
		}
	}

	/**
	 * While batches are still out this retries via MSG_NEXT every 300 ms, so MSG_START, which
	 * replaces the pending queue, is only sent when none are running.
	 */
	private void scheduleDispatch() {
		if (runningCount.get() > 0) {
			handler.sendEmptyMessageDelayed(MSG_NEXT, 300);
		} else {
			handler.sendEmptyMessage(MSG_START);
		}
	}

	private void scheduleFinishCheck() {
		// Polls every 300 ms until finishJob reports done, which notices a job that stops running
		// while its batches are still out.
		if (!finished) {
			if (!finishJob()) {
				handler.sendEmptyMessageDelayed(MSG_NEXT_STATE_CHECK, 300);
			}
		}
	}

	private void startJob() {
		// Reset jobState
		reset();

		// Load remaining chapters from index
		if (job.loadChaptersAbstract()) {
			pendingUrls = job.getPendingQueueAbstract();
		} else {
			finishJob();
			return;
		}

		// An empty queue completes a RUNNING job; a null one, as after a failed index load, never
		// counts as completed.
		if (pendingUrls == null || pendingUrls.size() == 0) {
			finishJob();
			return;
		} else {
			broadcastState();
		}

		handler.sendEmptyMessageDelayed(MSG_NEXT_STATE_CHECK, 300);

		// Start job's first actions..
		dispatchNext();
	}

	/**
	 * Returns false only while batches are out and the job still runs. Otherwise it maps the job's
	 * state: RUNNING with an empty queue completes and deletes the record, and DELETED deletes it.
	 * PAUSE stays paused, and anything else becomes REFRESH if updateNetwork accepts the current
	 * network or WAITING if not. The outcome is broadcast, the listener is notified and finished
	 * is set, so later calls return true at once.
	 */
	private boolean finishJob() {
		if (finished)
			return true;

		LogUtil.debug(TAG, "check is job finish");

		// Check waiting to terminate..
		if (runningCount.get() > 0) {
			if (job.isRunningAbstract()) {
				return false;
			}
		}

		LogUtil.debug(TAG, "job finish");

		boolean completed = false;
		int statusCode = Job.JobState.DELETED.getValue();
		if (job.getState() == Job.JobState.RUNNING && pendingUrls != null
				&& pendingUrls.size() == 0) {
			job.deleteRecordAbstract();
			if (job.getType() == 0 || job.getType() == 1) {
				BookshelfController.getInstance().loadRecord(job.getId())
						.setLocalMode(true);
			}
			completed = true;
		} else if (job.getState() == Job.JobState.DELETED) {
			job.deleteRecordAbstract();
		} else if (job.getState() == Job.JobState.PAUSE) {
			job.setState(Job.JobState.PAUSE);
			statusCode = Job.JobState.PAUSE.getValue();
		} else {
			if (job.updateNetwork(NetworkUtils.currentNetworkType())) {
				job.setState(Job.JobState.REFRESH);
				statusCode = Job.JobState.REFRESH.getValue();
			} else {
				job.setState(Job.JobState.WAITING);
				statusCode = Job.JobState.WAITING.getValue();
			}
		}

		Intent intent = new Intent(DownloadReceiver.finishAction);
		intent.putExtra(DownloadReceiver.bookIdExtra, job.getId());
		intent.putExtra(DownloadReceiver.resultExtra, completed);
		intent.putExtra(DownloadReceiver.statusExtra, statusCode);
		ReaderApplication.getAppContext().sendBroadcast(intent);

		if (completed) {
			Analytics.onEvent(ReaderApplication.getAppContext(), "huancun009");
		} else if (statusCode == Job.JobState.REFRESH.getValue()) {
			Analytics.onEvent(ReaderApplication.getAppContext(), "huancun010");
		}

		job.notifyListenerAbstract();
		finished = true;
		return true;
	}

	/**
	 * A false parse with no reported ids, such as an unparsable body, a non-zero errno or a
	 * stopped job, puts the whole batch back; otherwise only the reported ids go back. Either way
	 * they count toward failedCount, and every result tunes the batch size.
	 */
	private void handleResult(FetchResult result) {
		if (finished)
			return;

		ArrayList<String> failcids = new ArrayList<String>();
		boolean successFinish = false;

		try {
			successFinish = parseResult(result, failcids);
		} catch (JSONException e) {
			LogUtil.logException(TAG, e);
		}

		if (successFinish) {
			broadcastState();
		} else {
			if (failcids.size() != 0) {
				for (String url : failcids)
					pendingUrls.offer(url);
				failedCount += failcids.size();
			} else { // all req fail
				for (String url : result.urls)
					pendingUrls.offer(url);
				failedCount += result.urls.length;
			}

			Analytics.onEvent(ReaderApplication.getAppContext(), "huancun008");
		}

		adjustBatchSize(result);
	}

	private void dispatchNext() {
		if (!dispatchBatches()) {
			finishJob();
		}
	}

	/**
	 * Fetches the given chapters on the thread pool.
	 * 
	 * @param batch chapter ids to request together
	 */
	private void submitBatch(final String[] batch) {
		Runnable r = new Runnable() {
			private String[] urls = batch;

			public void run() {
				long start = TimeUtils.nowMillis();
				FetchResult result = fetchBatch(urls);
				result.urls = urls;
				result.elapsedMs = (int) (TimeUtils.nowMillis() - start);

				Message msg = new Message();
				msg.what = MSG_GET_RESULT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// Both counters rise on the handler's thread before the task runs, so dispatchBatches
		// already sees this batch when it checks the pool limit; the worker only fetches and posts
		// MSG_GET_RESULT.
		runningCount.getAndIncrement();
		requestedCount += batch.length;
		executor.execute(r);
	}

	/**
	 * Send a new request if needed.
	 */
	private boolean dispatchBatches() {
		// Stops once more than 50 chapters have failed and the failures also exceed the job's max
		// progress: with a max of 40 the 51st failure stops it, while with a max of 200 it takes
		// 201.
		if (requestedCount != 0 && failedCount > 50
				&& failedCount > job.getMaxProgressAbstract()) {
			LogUtil.debug(TAG, "task finish fail:" + failedCount);
			return false;
		}

		boolean started = false;
		// Takes batches of at most batchSize ids from the front of the queue: 40 pending with
		// batchSize 16 go out as 16, 16 and 8, unless CORE_POOL_SIZE batches are already running.
		while (true) {
			if (finished || pendingUrls.size() <= 0 || !job.isRunningAbstract())
				break;
			int size = pendingUrls.size();
			if (size > batchSize) {
				size = batchSize;
			}

			String[] urls = new String[size];
			for (int i = 0; i < size; i++) {
				urls[i] = pendingUrls.pop();
			}

			if (urls.length != 0) {
				submitBatch(urls);
				started = true;
			}

			if (runningCount.get() >= CORE_POOL_SIZE)
				break;
		}

		return started;
	}

	/**
	 * Parses a chapter content response and stores the received chapters.
	 * 
	 * @param result the fetched batch
	 * @param failedChapters receives the ids of chapters returned without content
	 * @return true if the response was stored and no chapter came back empty
	 * @throws JSONException
	 */
	protected boolean parseResult(FetchResult result,
			ArrayList<String> failedChapters) throws JSONException {
		if (!job.isRunningAbstract())
			return false;
		if (result == null || result.body == null)
			return false;

		// Success needs a JSON body whose data object holds a chapter array, errno absent or "0",
		// and no chapter with an id but blank content; an exception is logged and success is
		// returned as it stood.
		boolean success = false;
		try {
			JSONObject jsonResult = new JSONObject(result.body);
			if (!jsonResult.has("data")) {
				success = false;
			} else if (jsonResult.has("errno")
					&& !jsonResult.getString("errno").equals("0")) {
				success = false;
			} else if (!job.isRunningAbstract()) {
				success = false;
			} else {
				JSONObject jsonObj = jsonResult.optJSONObject("data");
				if (jsonObj == null) {
					success = false;
				} else {
					int errCode = jsonObj.optInt("err_code");
					boolean chargeReq = false;
					// With err_code 19 or 12 every chapter is saved even when its content is
					// blank.
					if (errCode == 19 || errCode == 12)
						chargeReq = true;
					if (!job.isRunningAbstract())
						success = false;
					else {
						JSONArray jsonArray = jsonObj.optJSONArray("chapter");
						if (jsonArray == null) {
							success = false;
						} else {
							success = true;
							for (int index = 0; index < jsonArray.length(); index++) {
								BookModels.ChapterContent content = new BookModels.ChapterContent();
								JSONObject jso = jsonArray.getJSONObject(index);
								content.loadJson(jso);
								if (chargeReq
										|| !StringUtils.isBlank(content
												.getContent())) {
									BookGetter.getInstance()
											.saveChapterContent(content.mCid,
													job.getId(), content);
									job.onChapterDownloadedAbstract();
								} else {
									LogUtil.debug(TAG, "get content size 0");
									if (!StringUtils.isBlank(content.mCid)) {
										failedChapters.add(content.mCid);
										success = false;
										LogUtil.debug(TAG, "get content size 0 : " + content.mCid);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}

		return success;
	}

	/**
	 * Adjusts the batch size to the time the last request took.
	 * 
	 * @param result
	 */
	protected void adjustBatchSize(FetchResult result) {
		// Over 8 s halves the size to no less than 1, under 3 s doubles it to no more than 32, and
		// anything between keeps it: 16 becomes 8 after 9 s, and 32 after 2 s.
		if (result.elapsedMs > 8000)
			batchSize = batchSize / 2 > 1 ? batchSize / 2 : 1;
		else if (result.elapsedMs < 3000)
			batchSize = batchSize * 2 < 32 ? batchSize * 2 : 32;
	}

	/**
	 * Requests the content of the given chapters.
	 * 
	 * @param urls chapter ids to request
	 * @return the fetch result, without a body if the request failed
	 */
	protected FetchResult fetchBatch(String[] urls) {
		FetchResult result = new FetchResult();
		result.count = urls.length;
		String body = null;
		// Ids are joined with commas, so 12, 13 and 14 become "12,13,14", and then put with the
		// job id into the CHAPTERCONTENTURL template.
		String cids = StringUtils.join(urls, ",");
		String url = AppConfig.getInstance().formatUrl("CHAPTERCONTENTURL",
				new Object[] { job.getId(), cids });
		try {
			Analytics.onEvent(ReaderApplication.getAppContext(), "huancun005");
			body = HttpClient.get(url, true, 10000);
			// A blank body is still stored and fails later in parseResult; an exception leaves
			// body null.
			if (StringUtils.isBlank(body)) {
				Analytics.onEvent(ReaderApplication.getAppContext(),
						"huancun006");
			}
			result.body = body;
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
			Analytics.onEvent(ReaderApplication.getAppContext(), "huancun007",
					e.getMessage(), 1);
		}

		return result;
	}
}
