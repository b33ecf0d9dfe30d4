/*
 * Filters download broadcasts and passes progress and finish events for accepted books to subclass
 * callbacks. Register it with getFilter, and override isBookAccepted to follow a single book.
 * Intents without an action or a book id are dropped before any callback runs.
 */
package com.zalratec.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.Job.JobState;
import unnamed.StringUtils;

public abstract class DownloadReceiver extends BroadcastReceiver {
	public static String finishAction = "DOWNLOAD_FINISH";
	public static String bookIdExtra = "DOWNLOAD_BOOKID";
	
	public static String progressAction = "DOWNLOAD_PROGRESS";
	public static String progressExtra = "DOWNLOAD_PROGRESS";
	
	public static String resultExtra =  "DOWNLOAD_RESULT";
	public static String statusExtra =  "DOWNLOAD_STATUS";
	/**
	 * @return the filter
	 */
	public static IntentFilter getFilter() {
		// Built on first use and then shared by every receiver.
		if (filter == null) {
			filter = new IntentFilter();
			filter.addAction(progressAction);
			filter.addAction(finishAction);
		}
		return filter;
	}

	private static IntentFilter filter;
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (StringUtils.isBlank(action)) { return; }
		if (!intent.hasExtra(bookIdExtra)) { return; }
		
		String bookid = intent.getStringExtra(bookIdExtra);
		if (!isBookAccepted(bookid)) {
			return;
		}
		
		if (action.equals(progressAction)) {			
			int progress = intent.getIntExtra(progressExtra, 0);
			onProgress(bookid, progress);
		} else if (action.equals(finishAction)) {
			boolean result = intent.getBooleanExtra(resultExtra, false);
			// A missing status falls back to PAUSE and is turned back into a JobState through
			// valueOf.
			int status = intent.getIntExtra(statusExtra, JobState.PAUSE.getValue());
			onFinish(bookid, result, JobState.valueOf(status));
		}
	}
	
	/**
	 * Accepts every book by default.
	 */
	public boolean isBookAccepted(String bookid) {
		return true;
	}
	public abstract void onProgress(String bookid, int progress);

	public abstract void onFinish(String bookid, boolean result, JobState state);

}
