/*
 * Loads one locally stored book's metadata, chapter list and bookmarks from BookStore and serves
 * chapter text to a ContentManager.ContentView listener. openBook fills the book state on a
 * background task and then signals the listener. gotoPage and its wrappers start a PageLoadTask,
 * which memory-maps the chapter's byte range from the book file, decodes it with the book's
 * charset and hands the result to the listener on the UI thread. Pages here are chapters:
 * currentPage is a chapter index that changes only once a load gets that far. Reading position,
 * bookmarks and last-read time are written back through BookStore.
 */
package com.zalratec.localreader;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalratec.control.ContentManager;
import com.suku.book.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import unnamed.BookModels;
import unnamed.LocalBook;
import unnamed.LocalBookChapter;
import unnamed.LocalBookMark;

public class BookReader {
    private LocalBook currentBook;
    private int bookId;
    /**
     * Index into chapters of the chapter last loaded. It is set on the worker thread by
     * loadPageContent, not by gotoPage, so nextPage and previousPage step from the last finished
     * load.
     */
    private int currentPage = 0;
    private List<LocalBookChapter> chapters;
    private List<LocalBookMark> bookmarks;

    private BookStore store;
    private ContentManager.ContentView listener = null;

    private Context context;

    public BookReader(Context context) {
        this.context = context;
    }

    /**
     * Runs on the BookOpenTask worker thread. If no row has this id, currentBook becomes null and
     * chapters and bookmarks keep their previous values.
     */
    private void loadBook(int bookId) {
        this.bookId = bookId;
        store = BookStore.getInstance();
        currentBook = store.findBookById(this.bookId);
        if (currentBook != null) {
            chapters = store.getChapters(currentBook.getBid());
            bookmarks = store.getBookmarks(currentBook.getBid());
        }
    }

    public void resumeReading() {
        if (currentBook == null) {
            return;
        }

        // The chapter index saved by saveProgress; a negative value falls back to the first
        // chapter.
        int chapterIndex = currentBook.getChapterIndex();
        if (chapterIndex >= 0) {
            gotoPage(chapterIndex);
        } else {
            gotoPage(0);
        }
    }

    /**
     * Re-reads the chapter list and copies the fresh book row into the existing currentBook
     * object, so callers already holding that object see updated fields such as the import status.
     */
    public void refreshChapters() {
        if (currentBook != null) {
            chapters = store.getChapters(currentBook.getBid());
            LocalBook book = store.findBookById(currentBook.getBid());
            currentBook.copyFrom(book);
        }
    }

    /**
     * Validates the target chapter and, if it is in range, starts loading it asynchronously; true
     * means a load was started, not that it succeeded. Past the end, the toast depends on import
     * state: with 20 chapters and cid 20, status 0 reports no next page, and any other status
     * reports that later chapters are still being processed. When chapters is null, the upper
     * bound is not checked.
     */
    public boolean gotoPage(int cid) {
        if (cid < 0) {
            showToast(context.getString(R.string.message_no_more_previous_page));
            return false;
        } else if (chapters != null && cid >= chapters.size()) {
            // 0 means all chapters have been imported
            if (currentBook.getImportStatus() == 0) {
                showToast(context.getString(R.string.message_no_more_next_page));
                return false;
            }
            showToast(context.getString(R.string.message_handle_next_chapters_not_done));
            return false;
        }
        // params[0] in the task is this chapter index.
        new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{cid});
        return true;
    }

    public void setListener(ContentManager.ContentView listener) {
        this.listener = listener;
    }

    public boolean nextPage() {
        return gotoPage(currentPage + 1);
    }

    public boolean previousPage() {
        return gotoPage(currentPage - 1);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Counts chapters, since each page is one chapter; this needs a loaded chapter list.
     */
    public int getPageCount() {
        return chapters.size();
    }

    private void showToast(String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public List<LocalBookChapter> getChapters() {
        return chapters;
    }

    public LocalBookChapter getCurrentChapter() {
        return chapters.get(currentPage);
    }

    public List<LocalBookMark> getBookmarks() {
        return bookmarks;
    }

    /**
     * Skips the load when the index is already current, so re-selecting the open chapter does not
     * reload it.
     */
    public void jumpToPage(int index) {
        if (currentPage != index) {
            gotoPage(index);
        }
    }

    public void removeBookmark(LocalBookMark mark) {
        store.removeBookmark(mark);
        bookmarks = store.getBookmarks(currentBook.getBid());
    }

    /**
     * size is stored as the bookmark's start offset and currentPage as its chapter index. The list
     * is re-queried afterwards so getBookmarks includes the new row.
     */
    public void addBookmark(int size, String title, double progress) {
        LocalBookMark mark = new LocalBookMark();
        mark.setBid(currentBook.getBid());
        mark.setCidx(currentPage);
        mark.setStartOffset((long) size);
        mark.setContent(title);
        mark.setAddtimestamp(new Date());
        mark.setProgress(progress);
        store.addBookmark(mark);
        bookmarks = store.getBookmarks(currentBook.getBid());
    }

    public LocalBook getBook() {
        return currentBook;
    }

    /**
     * startOffset goes into the book's page index field, and the whole book row is then written.
     */
    public void saveProgress(int chapterIndex, int startOffset, double progress) {
        currentBook.setChapterIndex(chapterIndex);
        currentBook.setPageIndex(startOffset);
        currentBook.setProgress(progress);
        store.updateBook(currentBook);
    }

    public void updateLastReadTime() {
        currentBook.setLastReadTime(new Date(System.currentTimeMillis()));
        store.updateBook(currentBook);
    }

    /**
     * setListener must have been called before this task finishes, because onPostExecute calls the
     * listener without a null check.
     */
    public void openBook(int bookId) {
        this.bookId = bookId;
        new BookOpenTask().execute();
    }

    private class BookOpenTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            loadBook(BookReader.this.bookId);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            listener.onBookInfoLoaded(null, true);
        }
    }

    private class PageLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPageContent((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so the listener calls in showContent can touch views.
            showContent((BookModels.ChapterContent) result);
        }

        /**
         * Returns null when there is no book or chapter list, the file is missing, the index is
         * out of range, mapping throws an IOException, or no listener is set. The last-read time
         * is still updated for an out-of-range index or a missing listener, but not after an
         * IOException.
         */
        protected BookModels.ChapterContent loadPageContent(Integer[] params) {
            if (currentBook != null && chapters != null) {
                File file = new File(currentBook.getBookPath());
                if (!file.exists()) {
                    return null;
                }

                int cidx = params[0];
                MappedByteBuffer mappedByteBuffer = null;

                BookModels.ChapterContent result = null;
                try {
                    if (cidx < chapters.size()) {
                        long startOffset = chapters.get(cidx).getStartOffset();
                        long length = chapters.get(cidx).getLength();
                        // UTF-16 code units are two bytes, so an odd offset or length is rounded
                        // down to an even value: offset 101 and length 51 become 100 and 50, which
                        // keeps the decoder on unit boundaries.
                        if (currentBook.getCharset().contains("UTF-16")) {
                            if (startOffset % 2 != 0) {
                                startOffset -= 1;
                            }
                            if (length % 2 != 0) {
                                length -= 1;
                            }
                        }
                        RandomAccessFile raf = new RandomAccessFile(currentBook.getBookPath(), "r");
                        try {
                            FileChannel fileChannel = raf.getChannel();
                            // A mapped buffer stays valid after its channel is closed, so closing
                            // the file in finally does not affect the decode below.
                            mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, length);
                        } finally {
                            raf.close();
                        }

                        if (mappedByteBuffer != null) {
                            Charset charset = Charset.forName(currentBook.getCharset());
                            CharBuffer charBuffer = charset.decode(mappedByteBuffer);

                            // Set before the listener check, so the position advances even when no
                            // result is built.
                            currentPage = cidx;

                            if (listener != null) {
                                try {
                                    result = new BookModels.ChapterContent();
                                    result.mCid = String.valueOf(currentPage);
                                    result.mTitle = chapters.get(cidx).getTitle();
                                    result.mContent = charBuffer.toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return result;
                                }
                            }
                        }
                    }
                    // Runs on this worker thread and writes the whole book row through BookStore.
                    updateLastReadTime();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }
            return null;
        }

        protected void showContent(BookModels.ChapterContent content) {
            // A null result shows an error, but onContentLoaded is still called with null, so
            // listeners must accept null content.
            if (content == null) {
                listener.showProgress("error");
            }
            listener.onContentLoaded(content, 0);
        }
    }
}
