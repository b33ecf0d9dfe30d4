/*
 * Runs book searches as AsyncTasks, one at a time: starting a search cancels any task still
 * running. For the first page of a name search, it also looks in the local bookshelf. The remote
 * query is built from the search type (0 name, 1 author, 2 tags), fetched over HTTP and parsed
 * from JSON into BookInfo objects. Results reach the caller's SearchCallback through
 * onPostExecute, and a cancelled task reports onError("cancelled") instead. Static fields remember
 * the last keyword, type and time and the current task across calls.
 */
package com.zalratec.control;

import android.os.AsyncTask;
import android.text.Html;

import com.zalratec.ReaderApplication;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.BookModels.BookInfo;
import unnamed.HttpClient;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class BookSearcher {

	private static String logTag = "BookSearcher";
	
	public static AsyncTask search(String keyword, SearchCallback callback, int offset, int size, int type) {
		int now = TimeUtils.currentSeconds();
		// keyword must not be null. A repeat of the same keyword and type for the first page
		// within 3 seconds triggers onError; for example, a call at second 101 after one at second
		// 99 does. Paged calls with an offset above 0 never trigger it.
		if (keyword.equals(lastKeyword) && type == lastType && TimeUtils.currentSeconds() - lastTime < 3 && offset == 0) {
			callback.onError("请不要重复请求");
		}
		// Updated on every call, including repeats, so the 3-second window restarts each time.
		lastTime = now;
		lastKeyword = keyword;
		lastType = type;
		
		// After cancel, the old task's onCancelled runs instead of onPostExecute and sends
		// "cancelled" to that task's own callback.
		if (!TaskUtils.isFinished(currentTask)) {
			currentTask.cancel(true);
		}
		
		currentTask = new SearchTask(callback, type, keyword, offset, size);		
		currentTask.execute();
		return currentTask;
	}
	private static SearchTask currentTask;
	
	private static String lastKeyword = "";
	private static int lastTime;
	private static int lastType;
	
	private static class SearchTask extends AsyncTask<Object, Void, SearchResult> {
		private SearchCallback listener = null;
		private String keyword;
		private int offset;
		private int limit;
		private int searchType;
		private String errorMessage = null;
		public SearchTask(SearchCallback listener, int searchType, String keyword, int offset, int size) {
			this.listener = listener;
			this.keyword = keyword;
			this.offset = offset;
			this.limit = size;
			this.searchType = searchType;
		}
		protected SearchResult fetchResults(Object... params) {
			SearchResult result = new SearchResult();
			//search in local bookshelf
			if (this.offset == 0 &&  searchType == 0) {
				List<BookshelfController.BookshelfItem> books = BookshelfController.getInstance().searchBooks(keyword, 0L, 2L, ConfigManager.isSecretHide());
            	if (books != null && books.size() != 0) {
            		result.localBook = books.get(0);
            		result.multipleLocal = (books.size() != 1);
            	}
			}
		    

            //search in remote service
			try {

				String paramValue = "";
                String url ="";
                // Any other type leaves url empty.
                switch (searchType) {
                case 0:
                	paramValue = "name:(" + keyword + ")";
                	url = AppConfig.getInstance().formatUrl("NOVEL_SEARCH_URL", paramValue, this.offset, this.limit);
                	break;
                case 1:
                	paramValue = "author:(" + keyword + ")";
                	url = AppConfig.getInstance().formatUrl("NOVEL_SEARCH_URL", paramValue, this.offset, this.limit);
                	break;
                case 2:
                	paramValue = "tags:(" + keyword + ")";
                	url = AppConfig.getInstance().formatUrl("NOVEL_SEARCH_URL", paramValue, this.offset, this.limit);
                	break;

				}

				
				String jsonString = HttpClient.get(url);
				if (jsonString != null) {
					JSONObject json = null;
					try {
						json = new JSONObject(jsonString);
						// A non-zero errno sets the server-error message and leaves the book list
						// empty.
						if (json.getInt("errno") != 0) {
							LogUtil.error(logTag, "get fail:" + params[0]);
							this.errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
						} else {
							// get data
							JSONArray array = json.getJSONArray("data");
							if (array.length() != 0) {
								// total is the server's count for paging; it is set only when data
								// is non-empty and otherwise stays 0.
								result.total = json.getInt("total");
								for (int i = 0; i < array.length(); i++) {
									JSONObject bookjson = array.getJSONObject(i);
									BookInfo bookInfo = new BookInfo();
									bookInfo.id = bookjson.optString("id");
									// Names are converted from HTML to plain text, so markup and
									// entities do not show in the list.
									bookInfo.name = Html.fromHtml(bookjson.optString("name")).toString();
									bookInfo.author = bookjson.optString("author", "");
									// Entries with a blank id or name are skipped, so books can be
									// shorter than the array while total still counts them.
									if (StringUtils.isBlank(bookInfo.id)
											|| StringUtils.isBlank(bookInfo.name)) {
										continue;
									}
									bookInfo.description = bookjson
											.optString("desc");
									bookInfo.classify = bookjson
											.optString("classify");
									bookInfo.cover = bookjson.optString("cover");
									bookInfo.lastChapter = bookjson.optString("newest_title", "");
									bookInfo.status = bookjson.optInt("status", 0);
									bookInfo.chn =  bookjson.optInt("nch", 0);
									result.books.add(bookInfo);
								}
							}
						}

					} catch (Exception e) {
						LogUtil.error(logTag, e.toString());
						this.errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
					}
				}
			} catch (Exception e) {
				LogUtil.error(logTag, e.toString());
				this.errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
			}
			return result;
		}
		
		@Override
		protected SearchResult doInBackground(Object... params) {
			return fetchResults(params);
		}
		
		protected void deliverResult(SearchResult result) {
            // books is always initialised, so a non-null result goes to onResults, and any server
            // error travels as errMsg together with a possibly empty list.
            if (result != null && (result.localBook != null || result.books != null)) {
            	listener.onResults(result.localBook, result.multipleLocal, result.books, result.total, this.errorMessage);
            } else {
            	if (StringUtils.isBlank(this.errorMessage)) {
            		listener.onError("net");
				} else {
					listener.onError(this.errorMessage);
				}           	
            }
		}

		@Override
		protected void onPostExecute(SearchResult result) {
			deliverResult(result);
		}

		@Override
	    protected void onCancelled() {
			listener.onError("cancelled");
	    }
	
	}
	public static  interface SearchCallback {
		
		public void onResults(BookshelfController.BookshelfItem localBook, boolean hasMoreLocals, List<BookInfo> netBooks, int totalCount, String errMsg);
		public void onError(String errorMsg);
		
	}
	/**
	 * The defaults describe an empty search: no local match, no books and a total of 0.
	 */
	private static class SearchResult {
		public BookshelfController.BookshelfItem localBook = null;
		public boolean multipleLocal = false;
		public List<BookInfo> books = new ArrayList<>();
		public int total = 0;
	}

}
