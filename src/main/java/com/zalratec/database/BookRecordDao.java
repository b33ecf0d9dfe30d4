/*
 * Wraps an ORMLite DAO for ReadRecord rows keyed by a string book id. Rows of record type 1
 * without the delete flag form the shelf, and type 0 rows form a reading history that
 * evictOldBooks trims, oldest first, when getOrCreateBook creates a record. Single-record methods
 * are synchronized on the instance, while the list and count queries are not.
 */
package com.zalratec.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.Where;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UserInfoManager;
import com.utils.TimeUtils;

import java.sql.SQLException;
import java.util.List;

import unnamed.Constants;
import unnamed.LogUtil;
import unnamed.ReadRecord;
import unnamed.ReadSettings;

public class BookRecordDao {
	private RuntimeExceptionDao<ReadRecord, String> dao = null;
	private static final String TAG = "c";

	public BookRecordDao() {
		DataBaseHelper helper = OpenHelperManager.getHelper(
				ReaderApplication.getAppContext(), DataBaseHelper.class);
		dao = helper.getBookshelfDao();
	}

	/**
	 * Filters shelf rows whose area_flag is greater than areaFlag, selecting only that column with
	 * distinct; returns null on failure.
	 */
	public List<ReadRecord> getBooksWithAreaAbove(int areaFlag) {
		try {
			Where<ReadRecord, String> where = dao.queryBuilder()
					.selectColumns("area_flag").distinct().where();
			where.eq("mRecordType", 1).and().ne("mDeleteFlag", 1).and()
					.gt("area_flag", areaFlag);
			return where.query();
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
			return null;
		}
	}

	/**
	 * An areaFlag of -1 counts the shelf across all areas, and any other value counts only that
	 * area; failures give 0.
	 */
	public int countBooks(int areaFlag) {
		try {
			Where<ReadRecord, String> where = dao.queryBuilder().where();
			where.eq("mRecordType", 1).and().ne("mDeleteFlag", 1);
			if (areaFlag != -1) {
				where.and().eq("area_flag", areaFlag);
			}
			return (int) where.countOf();
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
			return 0;
		}
	}

	public synchronized ReadRecord getBook(String bookId) {
		ReadRecord book = null;
		try {
			book = dao.queryForId(bookId);
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
		return book;
	}

	/**
	 * A missing id, or a failed lookup, first frees one history slot and then saves a new record
	 * stamped with the current time, so the result is not null.
	 */
	public synchronized ReadRecord getOrCreateBook(String bookId) {
		ReadRecord book = null;
		try {
			book = dao.queryForId(bookId);
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
		if (book == null) {
			evictOldBooks(1);
			book = new ReadRecord(bookId);
			book.setReadTimestamp(TimeUtils.getCurrentTimestamp());
			book.save();
		}
		return book;
	}

	/**
	 * An unknown id is ignored. markOffShelf does nothing when no row exists.
	 */
	public synchronized void removeFromShelf(String bookId) {
		ReadRecord book = dao.queryForId(bookId);
		markOffShelf(book);
	}

	public synchronized void removeFromShelf(ReadRecord record) {
		markOffShelf(record);
	}

	/**
	 * Sets record type 0 and delete flag 1, both of which remove the record from every shelf query
	 * in this class.
	 */
	private void markOffShelf(ReadRecord book) {
		if (book != null) {
			// Records the current user id as the one who set the delete flag.
			book.setDeleteFlagAndOper(1, UserInfoManager.getInstance()
					.getUserId());
			book.setRecordType(0);
			book.resetCache();
			book.save();
		}
	}

	/**
	 * Returns true with no changes for a record already of type 1, and returns false without
	 * saving once the whole shelf holds MAX_SHELF_BOOKS.
	 */
	public synchronized boolean addBook(String bookId, int byteType) {
		ReadRecord book = dao.queryForId(bookId);
		if (book == null) {
			book = new ReadRecord(bookId);
		} else if (book.isRecordTypeOne()) {
			return true;
		}
		if (countBooks(-1) >= Constants.MAX_SHELF_BOOKS) {
			return false;
		}
		// The setters below reset a new or revived record to a plain entry in area 0 with the
		// delete flag cleared, then save it once.
		book.setReadTimestamp(TimeUtils.getCurrentTimestamp());
		book.setRecordType(1);
		book.setAreaFlagLocal(0);
		book.setDeleteFlagAndOper(0, "");
		book.setAutoCache(false);
		book.setAutoTransLocal(ReadSettings.getInstance()
				.isCurrentBookCached());
		book.setLocalModeLocal(false);
		book.setSecretLocal(false);
		book.setRecommended(false);
		book.setReadModeLocal(byteType);
		book.save();
		return true;
	}

	/**
	 * Checks only the record type, not the delete flag.
	 */
	public boolean isAddedToShelf(String bookId) {
		ReadRecord book = dao.queryForId(bookId);
		if (book == null) {
			return false;
		}
		return book.isRecordTypeOne();
	}

	/**
	 * Requires a delete flag of exactly 0, where countBooks only excludes 1; -1 means every area,
	 * and failures give null.
	 */
	public List<ReadRecord> getShelfBooks(int areaFlag, boolean includeSecret) {
		List<ReadRecord> books = null;
		try {
			Where<ReadRecord, String> dao = this.dao.queryBuilder().where();
			dao.eq("mRecordType", 1).and().eq("mDeleteFlag", 0);
			if (areaFlag != -1) {
				dao.and().eq("area_flag", areaFlag);
			}
			if (includeSecret) {
				dao.and().eq("secret", false);
			}
			books = dao.query();
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
		return books;
	}

	public List<ReadRecord> getSecretBooks() {
		List<ReadRecord> books = null;
		try {
			books = dao.queryBuilder().where().eq("mRecordType", 1).and()
					.eq("mDeleteFlag", 0).and().eq("secret", true).query();
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
		return books;
	}

	/**
	 * Once the history count plus pending reaches 100, deletes the pending oldest history rows by
	 * readTimestamp. With 99 rows and pending 1 the sum is 100, so one row goes; at 98 rows
	 * nothing is deleted.
	 */
	private void evictOldBooks(int pending) {
		if (countHistoryBooks() + pending >= 100) {
			try {
				List<ReadRecord> books = dao.queryBuilder()
						.selectColumns("id").orderBy("readTimestamp", true)
						.limit((long) pending).where().eq("mRecordType", 0)
						.and().ne("mDeleteFlag", 1).query();
				dao.delete(books);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Failures give 0, so eviction is skipped.
	 */
	private int countHistoryBooks() {
		try {
			return (int) dao.queryBuilder().where().eq("mRecordType", 0)
					.and().ne("mDeleteFlag", 1).countOf();
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
			return 0;
		}
	}
}
