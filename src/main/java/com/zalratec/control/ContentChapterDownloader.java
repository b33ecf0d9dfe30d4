/*
 * Variant of the chapter downloader in which each queue entry has the form "cid#address". One
 * entry is fetched per batch through HttpFetcher, its raw body is stored as that chapter's text,
 * and batchSize stays pinned to 1.
 */
package com.zalratec.control;

import android.text.TextUtils;

import java.util.ArrayList;

import unnamed.HttpFetcher;
import unnamed.LogUtil;

public class ContentChapterDownloader extends ChapterDownloader {
	/**
	 * Downloader class instance
	 */
	private static ContentChapterDownloader instance = null;
	
	/**
	 * Simulate singleton behaviour across all classes
	 */
	static class ContentDownloaderHolder {
        /**
         * A separate instance with its own queue, counters and handler, sharing only the static
         * thread pool with the base downloader's instance.
         */
        static ContentChapterDownloader instance = new ContentChapterDownloader();
    }
	
	private static final String TAG4 = "e";
	
	private ContentChapterDownloader() {
		batchSize = 1;
	}
	
	public static ContentChapterDownloader getContentInstance() {
		return ContentDownloaderHolder.instance;
	}
	
	@Override
	protected void adjustBatchSize(FetchResult result) {
		batchSize = 1;
	}
	
	/**
	 * Splits at the first '#': "c7#a#b" gives "c7" and "a#b", while an entry with no '#' or with a
	 * trailing '#' gives null.
	 */
	private String[] splitUrl(String url) {
		if (TextUtils.isEmpty(url)) return null;
		
		String[] strs = new String[2];
		int pos = url.indexOf("#");
		if (pos < 0 || pos + 1 == url.length()) return null;
		strs[0] = url.substring(0, pos);
		strs[1] = url.substring(pos + 1);
		return strs;
	}
	
	@Override
	protected boolean parseResult(FetchResult result, ArrayList<String> failcids) {
		if (job == null || !job.isRunningAbstract() || result == null)
			return false;
		
		if (TextUtils.isEmpty(result.body))
			return false;
		if (result.urls == null || result.urls.length == 0)
			return false;
		
		// Only the first entry is stored; any extra entries are reported as failed ids, so
		// handleResult re-queues them.
		String[] parts = splitUrl(result.urls[0]);
		if (parts == null)
			return false;
		String cid = parts[0];
		BookGetter.getInstance().saveChapterText(cid, job.getId(), result.body);
		for (int n = 1; n < result.urls.length; ++n)
			failcids.add(result.urls[n]);
		
		job.onChapterDownloadedAbstract();
		return true;
	}
	
	@Override
	protected FetchResult fetchBatch(String[] urls) {
		FetchResult result = new FetchResult();
		result.count = urls.length;
		
		String body = null;
		if (job == null || !job.isRunningAbstract() || urls.length == 0 || TextUtils.isEmpty(urls[0]))
			return result;
		
		String[] parts = splitUrl(urls[0]);
		if (parts == null)
			return result;
		
		try {
			// Only the part after '#' is requested; an exception leaves body null, so parseResult
			// returns false.
			body = HttpFetcher.fetch(parts[1]).content;
			result.body = body;
		} catch (Exception e) {
			LogUtil.logException(TAG4, e);
		}

		return result;
	}
}
