/*
 * Fetches a URL on an AsyncTask, keeping response strings in one LRU cache held by the shared
 * instance and keyed by the URL cut before its &encode_id part. The background step uses a fresh
 * cached string, or else downloads and caches a new one, and then runs the callback's
 * parseResponse. On the UI thread a parsed value goes to onSuccess, and a null one goes to onError
 * with an error type. StringCallback passes the raw string through unchanged.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import unnamed.CacheData;
import unnamed.HttpClient;
import unnamed.LogUtil;
import unnamed.LruCache;

public class CachedFetcher {
  private static final String TAG = "com.zalratec.control.CachedFetcher";
  private static CachedFetcher instance;

  private LruCache<String, CacheData> cache = new LruCache<String, CacheData>(20, 1) {
    @Override protected int sizeOf(CacheData data) {
      return data.data.length();
    }
  };

  public abstract static class StringCallback implements Callback<String> {
    public abstract void onSuccess(String data);

    @Override final public String parseResponse(String data) {
      return data;
    }
  }

  public interface Callback<E> {
    public void onSuccess(E data);

    public void onError(String errorType);

    public E parseResponse(String data);
  }

  private CachedFetcher() {
  }

  public static CachedFetcher getInstance() {
    if (instance == null) {
      instance = new CachedFetcher();
    }

    return instance;
  }

  public void removeCached(String url) {
    if (cache != null)
      cache.remove(normalizeUrl(url));
  }

  /**
   * @param requestUrl
   * @param callback
   * @param cacheSecond cache lifetime in seconds, 0 for one day
   */
  public <E> AsyncTask fetchAsync(String requestUrl, final Callback<E> callback, int cacheSecond) {
    LogUtil.info(TAG, "asyncGet: " + requestUrl);
    // Zero means one day, 60 * 60 * 24 = 86400 seconds; any other value is used as given.
    final int maxLifeSeconds = cacheSecond == 0 ? 60 * 60 * 24 : cacheSecond;
    AsyncTask task = new AsyncTask<String, Object, E>() {
      protected String errorType = "unknown";

      @Override protected E doInBackground(String... params) {
        String url = params[0];
        String response = null;
        E data = null;
        try {
          CacheData cacheData = cache.get(normalizeUrl(url));
          if (cacheData == null || cacheData.isExpired(maxLifeSeconds)) {
            response = HttpClient.getOrNull(url);
            // A failed download ends the task with null and caches nothing, so the callback gets
            // neterr; an exception anywhere in this step gives servererr instead.
            if (response == null) {
              errorType = "neterr";
              return null;
            }
            cache.put(normalizeUrl(url), new CacheData(response));
          } else {
            response = cacheData.data;
          }
          LogUtil.info(TAG, "asyncGet net finish");
          data = callback.parseResponse(response);
        } catch (Exception e) {
          errorType = "servererr";
		}

        return data;
      }

      // A null result always goes to onError, with "unknown" as the type when parseResponse itself
      // returned null.
      @Override protected void onPostExecute(E data) {
        if (data == null)
          callback.onError(errorType);
        else
          callback.onSuccess((E) data);
      }
    };

    task.execute(new String[]{requestUrl});
    return task;
  }

  /**
   * 去掉 url 中 &encode_id 及其後的部分，作為緩存鍵
   */
  private String normalizeUrl(String url) {
    // p > 0 leaves a URL that starts with the marker whole; "list?page=2&encode_id=5" becomes
    // "list?page=2", so URLs differing only after the marker share one cache entry.
    int p = url.indexOf("&encode_id");
    if (p > 0) {
      url = url.substring(0, p);
    }

    return url;
  }
}
