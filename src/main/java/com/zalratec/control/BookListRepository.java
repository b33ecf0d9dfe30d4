/*
 * Loads paged book lists and top-list categories from URLs built by AppConfig, off the UI thread,
 * and hands the result to a caller's callback. Each public fetch method fills in defaults, builds
 * the URL and starts an AsyncTask that first consults one shared in-memory cache keyed by URL,
 * then the network. The tasks parse the response, store good responses back in the cache, and
 * report to the callback from onPostExecute. The URL is both the cache key and the request, so two
 * calls with equal URLs share cached data.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.BookDetail;
import unnamed.CacheData;
import unnamed.HttpClient;
import unnamed.LogUtil;
import unnamed.LruCache;
import unnamed.StringUtils;
import unnamed.TopListMessage.TopListCategory;

public class BookListRepository {
	
	private final static String TAG = "com.zalratec.control.BookListRepository";
	private static BookListRepository instance;
	/**
	 * Page size used whenever a caller passes a size of zero or less.
	 */
	private static int defaultPageSize = 6;   //&size默认长度
	
	private LruCache<String, CacheData> cache;
	

	public interface BookListCallback {
		void onSuccess(List<BookDetail> books, int totalCount);
		void onError(String message);
	}
	
	private BookListRepository() {
		// Weighs a string entry by its character count and a byte entry by its byte length; any
		// other cache type weighs zero.
		cache = new LruCache<String, CacheData>(10, 1) {
			@Override
			protected int sizeOf(CacheData data) {
				// 1 : string data
				// 2 : byte[] data
				if (data.getCacheType() == 1) {
					return data.data.length();
				} else if (data.getCacheType() == 2) {
					return data.byteData.length;
				} else {
					return 0;
				}
			}
		};
	}

	public static BookListRepository getInstance() {
		if (instance == null)
			instance = new BookListRepository();
		return instance;
	}
	
	/**
	 * 获取排行分类下的书籍列表
	 * @param gid 分类
	 * @param page 当前页
	 * @param size 每页显示的本书
	 * @param callback 回调
	 * @param cacheSec 缓存时间（秒），默认为1天
	 * @return AsyncTask对象，可用于取消任务
	 */
	public AsyncTask fetchTopList(String gid, int page, int size, BookListCallback callback, int cacheSec) {
		LogUtil.info(TAG, "asyncGet");
		// A cacheSec of 0 or below becomes 3600 * 24 = 86400 seconds, so a cached entry is reused
		// for up to one day.
		if (cacheSec <= 0) {
			cacheSec = 3600 * 24;   //设置了缓存解析时间 
		}
		if (size <= 0) {
			size = defaultPageSize;
		}

		AppConfig conf = AppConfig.getInstance();

		// fetchTopCategory formats this same key with the same arguments, so both methods read and
		// write the same cache entry for equal gid, page and size.
		String url =  conf.formatUrl("TOPLIST_CATEGORY_URL", gid, page, size);
		ListFetchTask task = new ListFetchTask(callback, cacheSec);
		task.execute(url);
		return task;
	}
	
	/**
	 * 获取分类下的书籍列表
	 */
	public AsyncTask fetchBookCategoryList(String gid, String cid, String sort, String filter,int page, int size,BookListCallback callback, int cacheSec) {
		LogUtil.info(TAG, "asyncGetBookCategoryList");
		if (cacheSec <= 0) {
			cacheSec = 3600 * 24;   //设置了缓存解析时间 
		}
		if (size <= 0) {
			size = defaultPageSize;
		}

		AppConfig conf = AppConfig.getInstance();

		String url =  conf.formatUrl("BOOKLIST_CATEGORY_URL", gid,cid,sort,filter, page, size);
		LogUtil.info(TAG, "url:"+url);
		ListFetchTask task = new ListFetchTask(callback, cacheSec);
		task.execute(url);
		return task;
	}

	
	
	/**
	 * errorMessage and totalCount are written in doInBackground and read in onPostExecute, so each
	 * task instance serves exactly one request.
	 */
	private class ListFetchTask extends AsyncTask<String, Void, List<BookDetail>> {
		
		private BookListCallback callback = null;
		private String errorMessage = "Unknown error";
		private int cacheSeconds = 0;
		private int totalCount = 0;
		
		public ListFetchTask(BookListCallback callback, int cacheSeconds) {
			this.callback = callback;
			this.cacheSeconds = cacheSeconds;
		}


		//  doInBackground/background 方法都是后台方法
		@Override 
		protected List<BookDetail> doInBackground(String... params) {
			LogUtil.info(TAG, "doInBackground:"+params[0]);
			return fetchBooks(params);
		}

		protected List<BookDetail> fetchBooks(String... params) {
			
			String url = params[0];
			CacheData cache = (CacheData) BookListRepository.this.cache.get(url);
			
			String cacheData = null;
			// A fresh entry is parsed without any network call. A missing or expired entry
			// triggers a GET; a failed or blank download falls back to the expired entry's data.
			if (cache == null || cache.isExpired(cacheSeconds)) {    //如果没有缓存或者已经失效，就拉去数据
				try {
					cacheData = HttpClient.get(url);
				} catch (Exception e) {
					LogUtil.error(TAG, "Get failed: " + e.getMessage());
					e.printStackTrace();
				}
				
				if (StringUtils.isBlank(cacheData)) {
					// With no download and nothing cached, null is returned and the callback gets
					// the default "Unknown error".
					if (cache == null) {
						return null;
					} else {
						cacheData = cache.data;
					}
				}  
			} else {   //如果有缓存就直接解析
				cacheData = cache.data;
			}
			
			try {
				JSONObject jsonObject = new JSONObject(cacheData);
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// The response must hold both a "data" array and an integer "total"; if either is
				// missing, the whole request fails with the JSON error text.
				totalCount = jsonObject.getInt("total");
				
				List<BookDetail> bookList = new ArrayList<BookDetail>();
				for (int i = 0; i < jsonArray.length(); i++) {
					BookDetail tmpBook = new BookDetail();
					try {
						tmpBook.loadJson(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						// A book that fails to load is dropped, so the list can be shorter than
						// the array it came from.
						continue;
					}
					bookList.add(tmpBook);
				}
				
				// An empty page is never cached, so the next call for that URL goes to the network
				// again.
				if (!bookList.isEmpty()) {
					BookListRepository.this.cache.put(url, new CacheData(cacheData));    //不为空就进行把此放入缓存中，利用CacheData类里面的方法
				}
				return bookList;
			} catch (JSONException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		
		//  postExecute/post 方法用ui线程中执行
		@Override
		protected void onPostExecute(List<BookDetail> books) {
			deliverResult(books);
		}

		/**
		 * A null list means failure and goes to onError; otherwise the books and the server's
		 * total go to onSuccess.
		 */
		protected void deliverResult(List<BookDetail> books) {
			if (books == null) {
				callback.onError(errorMessage);
			} else {
				LogUtil.info(TAG, "onPostExecute, resultSize:" + books.size() + ", totalCount:" + totalCount);
				callback.onSuccess(books, totalCount);
			}
		}
	}
	
	
	
	
	public interface TopCategoryCallback {
		void onSuccess(TopListCategory category);
		void onError(String message);
	};
	
	/**
	 * Applies the same defaults as fetchTopList (one-day cache, page size 6), but parses the
	 * response as a TopListCategory message from raw bytes.
	 */
	public AsyncTask fetchTopCategory(String gid, int page, int size, TopCategoryCallback callback, int cacheSec) {
		LogUtil.info(TAG, "asyncGetTopCategory");
		if (cacheSec <= 0) {
			cacheSec = 3600 * 24;
		}
		if (size <= 0) {
			size = defaultPageSize;
		}
		
		AppConfig conf = AppConfig.getInstance();

		String url =  conf.formatUrl("TOPLIST_CATEGORY_URL", gid, page, size);
		TopCategoryTask task = new TopCategoryTask(callback, cacheSec);
		task.execute(url);
		return task;
	}
	
	private class TopCategoryTask extends AsyncTask<String, Void, TopListCategory> {

		private TopCategoryCallback callback = null;
		private String errorMessage = "Unknown error";
		private int cacheSeconds = 0;
		
		public TopCategoryTask(TopCategoryCallback callback, int cacheSeconds) {
			this.callback = callback;
			this.cacheSeconds = cacheSeconds;
		}
		
		@Override
		protected TopListCategory doInBackground(String... params) {
			return fetchTopCategoryInBackground(params); 
		}
		
		protected TopListCategory fetchTopCategoryInBackground(String... params) {
			String url = params[0];
			CacheData cache = (CacheData) BookListRepository.this.cache.get(url);
			
			try {
				// Only a fresh entry of cache type 2 (byte data) is used here; an entry of any
				// other type falls through to the network.
				if (cache != null && !cache.isExpired(cacheSeconds) && cache.getCacheType() == 2) {
					byte[] cacheData = cache.byteData;
					if (cacheData == null) {
						return null;
					}
					TopListCategory category = TopListCategory.parseFrom(cacheData);
					// A cached message with rescode 0 ends the task with its msg as the error. A
					// cached message with at least one toplist is stored again and returned; one
					// with no toplists goes on to the network.
					if (category.getRescode() == 0) {
						errorMessage = category.getMsg();
						return null;
					}
					
					if (category.getToplistsCount() > 0) {    //服务器以proto格式返回的code+book_list
						BookListRepository.this.cache.put(url, new CacheData(cacheData));
						return category;
					}
				}

				// 缓存不可用时从网络拉取
				byte[] netData = HttpClient.getBytes(url);
				if (netData == null) {
					return null;
				}
				TopListCategory result = TopListCategory.parseFrom(netData);
				if (result.getRescode() == 0) {
					return result;
				}
				errorMessage = result.getMsg();
				return null;
			} catch (Exception e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(TopListCategory result) {
			deliverResult(result);
		}
		
		protected void deliverResult(TopListCategory result) {
			// With no callback the result is silently dropped.
			if (callback == null) {
				return;
			}
			
			if (result == null) {
				callback.onError(errorMessage);
			} else {
				callback.onSuccess(result);
			}
		}
	}
	
	
}
