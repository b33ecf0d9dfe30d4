/*
 * Keeps book metadata in two LRU caches loaded from the BookMeta table: one for rows with mType 0
 * (permanent, up to 1000 entries) and one for mType 1 (temporary, up to 10). Beside them, four
 * size-bounded caches hold each book's chapter lists, offline chapter lists, chapter contents and
 * wap pages. Content for a book is accepted only while its id is in one of the metadata caches.
 * The eviction listeners of those caches clear the content caches when a book leaves or is
 * replaced by a different id, so content follows metadata. Writes that check membership and then
 * store run under the instance lock.
 */
package com.zalratec.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalratec.ReaderApplication;

import java.sql.SQLException;

import unnamed.BaseCache;
import unnamed.BookMeta;
import unnamed.BookModels.ChapterContent;
import unnamed.BookModels.ChapterList;
import unnamed.Cache;
import unnamed.ListenerLruCache;
import unnamed.LogUtil;
import unnamed.StringCache;
import unnamed.StringUtils;

/**
 * 图书缓存或索引
 */
public class BookInfoCache {

	private Cache<String, BookMeta> permanentBookInfoCache;
	private Cache<String, BookMeta> temporaryBookInfoCache;
	private static final String TAG = "com.zalratec.database.BookInfoCache";

	/**
	 * Chapter lists are keyed by book id with a null second key, and each entry is weighed by
	 * getChapterListMemSize against the limit given as the second constructor argument.
	 */
	private BaseCache<String, ChapterList> permanentListCache = new BaseCache<String, ChapterList>(
			"cache/bookinfo_permanently_cache/list/", 10) {
		@Override
		protected int sizeOf(ChapterList value) {
			return value.getChapterListMemSize();
		};
	};

	/**
	 * Chapter contents are keyed by chapter id with the book id as second key; the eviction
	 * listeners and the remove methods pass only the book id to removeAll to drop a book's
	 * chapters.
	 */
	private BaseCache<String, ChapterContent> chapterCache = new BaseCache<String, ChapterContent>(
			"cache/bookinfo_permanently_cache/chapters/", 30) {
		@Override
		protected int sizeOf(ChapterContent value) {
			return value.getChapterContentMemSize();
		};
	};
	private BaseCache<String, ChapterList> offlineListCache = new BaseCache<String, ChapterList>(
			"cache/bookinfo_permanently_cache/offline_list/", 10) {
		@Override
		protected int sizeOf(ChapterList value) {
			return value.getChapterListMemSize();
		};
	};

	/**
	 * Wap pages use the same chapter id and book id keys as chapterCache, and each is weighed by
	 * its string length.
	 */
	private StringCache<String> wapCache = new StringCache<String>(
			"cache/bookinfo_permanently_cache/wap/", 30) {
		@Override
		protected int sizeOf(String value) {
			return value.length();
		};
	};

	public BookInfoCache() {

		// Rows with mType 0 are loaded in ascending mLastModifyTime order; a SQLException while
		// building the clause is only logged and the cache is still built.
		QueryBuilder<BookMeta, String> permanentQuery = OpenHelperManager
				.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class)
				.getBookInfoDao().queryBuilder();
		try {
			permanentQuery.orderBy("mLastModifyTime", true).where()
					.eq("mType", 0);
		} catch (SQLException e) {
			LogUtil.logException(TAG, e);
		}
		permanentBookInfoCache = new ListenerLruCache<String, BookMeta>(permanentQuery,
				Cache.CachePolicy.LRUCache, 1000) {
			@Override
			protected void evict(String key, BookMeta oldValue, BookMeta newValue) {
				// Clears the book's lists, chapters and wap pages when the entry goes away with no
				// new value or is replaced by metadata with another id. A put that refreshes the
				// same book keeps them.
				if (newValue == null || !newValue.getId().equals(oldValue.getId())) {
					permanentListCache.remove(key, null);
					offlineListCache.remove(key, null);
					chapterCache.removeAll(key);
					wapCache.removeAll(key);
				}
			};
		};

		QueryBuilder<BookMeta, String> tmpQuery = OpenHelperManager
				.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class)
				.getBookInfoDao().queryBuilder();
		try {
			tmpQuery.orderBy("mLastModifyTime", true).where()
					.eq("mType", 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		temporaryBookInfoCache = new ListenerLruCache<String, BookMeta>(tmpQuery,
				Cache.CachePolicy.LRUCache, 10) {
			@Override
			protected void evict(String key, BookMeta oldValue, BookMeta newValue) {
				// A refresh of the same book keeps its content, and so does dropping a temporary
				// entry whose key is also in the permanent cache, whose entry still refers to that
				// content. Only in the remaining case is the content cleared.
				if (newValue != null && newValue.getId().equals(oldValue.getId())) {
					// do nothing
				} else if (isPermanent(key)) {
					// do nothing
				} else {
					permanentListCache.remove(key, null);
					offlineListCache.remove(key, null);
					chapterCache.removeAll(key);
					wapCache.removeAll(key);
				}
			};
		};
	}

	/**
	 * Takes book id then chapter id, but the cache key order is chapter id first; the add and
	 * store methods below take chapter id first.
	 */
	public ChapterContent getChapterContent(String bookId, String chapterId) {
		return chapterCache.get(chapterId, bookId);
	}

	public String getWapPage(String bookId, String chapterId) {
		return wapCache.get(chapterId, bookId);
	}

	/**
	 * The permanent cache is consulted first, so a book present in both returns its permanent
	 * metadata; the result is null when neither cache has the id.
	 */
	public BookMeta getBookInfo(String id) {
		BookMeta result = permanentBookInfoCache.get(id);
		if (result != null) {
			return result;
		}
		result = temporaryBookInfoCache.get(id);
		if (result != null) {
			return result;
		}
		return null;
	}

	public ChapterList getChapterList(String id) {
		return permanentListCache.get(id, null);
	}

	/* 获取离线的章节列表 */
	public ChapterList getOfflineChapterList(String id) {
		return offlineListCache.get(id, null);
	}

	/* 判断是否有离线章节列表 */
	public boolean hasOfflineList(String id) {
		return offlineListCache.contains(id, null);
	}

	/* 添加所有离线章节列表 */
	public void putOfflineChapterList(String id, ChapterList l) {
		// onlyNewest is cleared on every list before it is cached, here and in putChapterList.
		l.setOnlyNewest(false);
		offlineListCache.put(id, null, l);
	}

	public void putBookInfo(String id, BookMeta info) {
		synchronized (this) {
			// A book already in the permanent cache stays there with type 0, and any other book
			// goes to the temporary cache with type 1. This method never moves a book into the
			// permanent cache; only putPermanentBookInfo does.
			if (permanentBookInfoCache.containsKey(id)) {
				info.setType(0);
				permanentBookInfoCache.put(id, info);
			} else {
				info.setType(1);
				temporaryBookInfoCache.put(id, info);
			}
		}
	}

	public synchronized boolean hasChapterContent(String bookId, String chapterId) {
		return chapterCache.contains(chapterId, bookId);
	}

	public synchronized int chapterContentSize(String bookId, String chapterId) {
		return chapterCache.size(chapterId, bookId);
	}

	public synchronized boolean hasWapPage(String bookId, String chapterId) {
		return wapCache.contains(chapterId, bookId);
	}

	public synchronized int wapPageSize(String bookId, String chapterId) {
		return wapCache.size(chapterId, bookId);
	}

	public void putPermanentBookInfo(String id, BookMeta info) {
		synchronized (this) {
			// Type is forced to 0 whatever it was; an entry for the same id in the temporary cache
			// is left in place, and getBookInfo then returns the permanent one.
			info.setType(0);
			permanentBookInfoCache.put(id, info);
		}
	}

	public void putChapterList(String id, ChapterList l) {
		// Blank ids, null lists and empty lists are ignored without logging.
		if (StringUtils.isBlank(id) || l == null || l.size() == 0) {
			return;
		}
		synchronized (this) {
			l.setOnlyNewest(false);
			// The list is stored only for a book known to either metadata cache; otherwise it is
			// logged and dropped. The same check guards addWapPage, addChapterContent and both
			// store methods.
			if (permanentBookInfoCache.containsKey(id) || temporaryBookInfoCache.containsKey(id)) {
				permanentListCache.put(id, null, l);
			} else {
				LogUtil.error("BookDataBase", "add unknown book list");
			}
		}
	}

	public void addWapPage(String chapterId, String bookId, String value) {
		synchronized (this) {
			if (permanentBookInfoCache.containsKey(bookId) || temporaryBookInfoCache.containsKey(bookId)) {
				wapCache.put(chapterId, bookId, value);
			} else {
				LogUtil.error("BookDataBase", "add unknown content");
			}
		}
	}

	public void addChapterContent(String chapterId, String bookId, ChapterContent value) {
		synchronized (this) {
			if (permanentBookInfoCache.containsKey(bookId) || temporaryBookInfoCache.containsKey(bookId)) {
				chapterCache.put(chapterId, bookId, value);
			} else {
				LogUtil.error("BookDataBase", "add unknown content");
			}
		}
	}

	public void storeWapPage(String chapterId, String bookId, String value) {
		synchronized (this) {
			if (permanentBookInfoCache.containsKey(bookId) || temporaryBookInfoCache.containsKey(bookId)) {
				wapCache.store(chapterId, bookId, value);
			} else {
				LogUtil.error("BookDataBase", "add unknown content");
			}
		}
	}

	public void storeChapterContent(String chapterId, String bookId, ChapterContent value) {
		synchronized (this) {
			if (permanentBookInfoCache.containsKey(bookId) || temporaryBookInfoCache.containsKey(bookId)) {
				chapterCache.store(chapterId, bookId, value);
			} else {
				LogUtil.error("BookDataBase", "add unknown content");
			}
		}
	}

	/**
	 * Drops the online chapter list, chapters and wap pages, but keeps the offline list and the
	 * metadata.
	 */
	public void removeBook(String id) {
		permanentListCache.remove(id, null);
		chapterCache.removeAll(id);
		wapCache.removeAll(id);
	}

	/**
	 * Drops the offline list together with chapters and wap pages, but keeps the online list and
	 * the metadata.
	 */
	public void removeOfflineBook(String id) {
		offlineListCache.remove(id, null);
		chapterCache.removeAll(id);
		wapCache.removeAll(id);
	}

	/* 移出缓存到临时 */
	public void demoteBookInfo(String id) {
		// The entry is read before it is removed so it can be moved. It becomes type 1 and is
		// flagged global in the temporary cache; an id that was not permanent adds nothing.
		BookMeta info = permanentBookInfoCache.get(id);
		permanentBookInfoCache.remove(id);
		if (null != info) {
			info.setType(1);
			info.setGlobal(true);
			// 缓存到临时，采用的临时缓存
			temporaryBookInfoCache.put(id, info);
		}
	}

	public boolean isPermanent(String id) {
		return permanentBookInfoCache.containsKey(id);
	}

	public void release() {
	}
}
