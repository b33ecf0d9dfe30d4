/*
 * Acts as a single shared access point for the book, chapter and bookmark tables, built on ORMLite
 * RuntimeExceptionDao objects from the app's DataBaseHelper. Books are keyed by bid, and chapters
 * and bookmarks point back to their book through their own bid column, so lookups and deletions
 * filter on it. The query-builder methods catch SQLException, print it and return null or false.
 * Plain DAO calls such as create and update rethrow failures as runtime exceptions. getInstance
 * creates the instance on first use.
 */
package com.zalratec.localreader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.LocalBook;
import unnamed.LocalBookChapter;
import unnamed.LocalBookMark;

public class BookStore {
    private RuntimeExceptionDao<LocalBook, Integer> bookDao = null;
    private RuntimeExceptionDao<LocalBookChapter, Integer> chapterDao = null;
    private RuntimeExceptionDao<LocalBookMark, Integer> bookmarkDao = null;

    /**
     * All three DAOs come from the helper obtained through OpenHelperManager with the application
     * context.
     */
    private BookStore() {
        bookDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMetaDao();
        chapterDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getReadRecordDao();
        bookmarkDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getLocalBookDao();
    }

    private static BookStore instance;

    public static BookStore getInstance() {
        if (instance == null) {
            instance = new BookStore();
        }
        return instance;
    }

    /**
     * The book's chapter total grows by the number saved: 10 existing plus 5 new gives 15. The
     * book row is updated before the chapters are inserted. Each chapter is given the book's bid,
     * and the inserts run together through callBatchTasks.
     */
    public void saveChapters(final LocalBook book, final List<LocalBookChapter> chapters) {
        book.setTotalChapter(book.getTotalChapter() + chapters.size());
        bookDao.update(book);

        chapterDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (LocalBookChapter chapter : chapters) {
                    chapter.setBid(book.getBid());
                    chapterDao.create(chapter);
                }
                return null;
            }
        });
    }

    /**
     * createIfNotExists leaves an already stored book unchanged, so saving a list again only
     * inserts new entries.
     */
    public void saveBooks(final ArrayList<LocalBook> books) {
        bookDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (LocalBook book : books) {
                    bookDao.createIfNotExists(book);
                }
                return null;
            }
        });
    }

    public LocalBook addBook(LocalBook book) {
        return bookDao.createIfNotExists(book);
    }

    /**
     * Deletes the book row, then every chapter and bookmark whose bid matches. deleteBook and
     * removeBook do the same work, one from an id and the other from a book object.
     */
    public void deleteBook(int bookId) {
        try {
            bookDao.deleteById(bookId);

            DeleteBuilder<LocalBookChapter, Integer> deleteBuilder = chapterDao.deleteBuilder();
            deleteBuilder.where().eq("bid", bookId);
            deleteBuilder.delete();

            DeleteBuilder<LocalBookMark, Integer> deleteBuilder1 = bookmarkDao.deleteBuilder();
            deleteBuilder1.where().eq("bid", bookId);
            deleteBuilder1.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeBook(LocalBook book) {
        try {
            bookDao.deleteById(book.getBid());

            DeleteBuilder<LocalBookChapter, Integer> deleteBuilder = chapterDao.deleteBuilder();
            deleteBuilder.where().eq("bid", book.getBid());
            deleteBuilder.delete();

            DeleteBuilder<LocalBookMark, Integer> deleteBuilder1 = bookmarkDao.deleteBuilder();
            deleteBuilder1.where().eq("bid", book.getBid());
            deleteBuilder1.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the most recently read books first (lastReadTime descending). With ignoreSecret
     * true, books flagged secret are left out.
     */
    public List<LocalBook> getBooks(boolean ignoreSecret) {
        List<LocalBook> list = null;
        try {
            QueryBuilder<LocalBook, Integer> queryBuilder = bookDao.queryBuilder();
            queryBuilder.orderBy("lastReadTime", false);
            if (ignoreSecret) {
                queryBuilder.where().eq("isSecret", false);
            }
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<LocalBook> getSecretBooks() {
        List<LocalBook> list = null;
        try {
            QueryBuilder<LocalBook, Integer> queryBuilder = bookDao.queryBuilder();
            queryBuilder.where().eq("isSecret", true);
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Each secret book goes through removeBook, so its chapters and bookmarks go with it. If the
     * query fails, null comes back and nothing is deleted.
     */
    public void deleteSecretBooks() {
        List<LocalBook> localBooks = getSecretBooks();
        if (localBooks != null) {
            for (LocalBook book : localBooks) {
                removeBook(book);
            }
        }
    }

    /**
     * Ordered by cidx ascending, so list positions follow chapter order; BookReader indexes
     * chapters by position.
     */
    public List<LocalBookChapter> getChapters(int bookId) {
        List<LocalBookChapter> list = null;
        try {
            list = chapterDao.queryBuilder().orderBy("cidx", true).where().eq("bid", bookId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Matches on the absolute path. If several rows share it, the first one returned is used.
     */
    public LocalBook findBookByPath(File file) {
        try {
            List<LocalBook> list = bookDao.queryBuilder().where().eq("bookPath", file.getAbsolutePath()).query();
            if (list.size() > 0) {
                return list.get(0);
            } else return null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<LocalBook> findBooksBySource(String source) {
        List<LocalBook> list = null;
        try {
            list = bookDao.queryBuilder().where().eq("gsrc", source).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts matching rows instead of loading them; a query failure reads as no book.
     */
    public boolean hasBookFromSource(String source) {
        try {
            long count = bookDao.queryBuilder().where().eq("gsrc", source).countOf();
            return count > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public LocalBook findBookById(int bookId) {
        List<LocalBook> list = null;
        try {
            list = bookDao.queryBuilder().where().eq("bid", bookId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Writes the whole book object, whereas setSecretById changes only the isSecret column of the
     * row with that bid and never loads it.
     */
    public void setSecret(LocalBook book, boolean isSecret) {
        book.setSecret(isSecret);
        bookDao.update(book);
    }

    public void setSecretById(int bookId, boolean isSecret) {
        try {
            UpdateBuilder<LocalBook, Integer> updateBuilder = bookDao.updateBuilder();
            updateBuilder.updateColumnValue("isSecret", isSecret).where().eq("bid", bookId);
            bookDao.update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateBook(LocalBook book) {
        bookDao.update(book);
    }

    public List<LocalBookMark> getBookmarks(int bookId) {
        List<LocalBookMark> list = null;
        try {
            list = bookmarkDao.queryBuilder().where().eq("bid", bookId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void addBookmark(LocalBookMark mark) {
        bookmarkDao.create(mark);
    }

    /**
     * Deletes by the bookmark's mid, so the object needs its stored id set.
     */
    public void removeBookmark(LocalBookMark mark) {
        bookmarkDao.deleteById(mark.getMid());
    }
}
