/*
 * Turns local text files and .zip or .rar archives into stored LocalBook records, and splits a
 * book's text into chapter or page bookmarks saved through BookStore. Imports run on AsyncTask:
 * checking and unpacking happen in doInBackground, and books are built, saved and reported in
 * onPostExecute. generateBookmarks first runs buildBookmarks, which stops after the file pointer
 * passes about 200,000 bytes and then marks the book with import status 1. Later calls resume from
 * the end of the last saved bookmark through buildChapterBookmarks or buildPageBookmarks, chosen
 * by the book's chapter type. The cancel flag is shared by all three readers.
 */
package com.zalratec.localreader;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.suku.book.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.ArchiveExtractor;
import unnamed.BookSummary;
import unnamed.BufferedRandomAccessFile;
import unnamed.CharsetDetector;
import unnamed.CursorUtils;
import unnamed.LocalBook;
import unnamed.LocalBookChapter;
import unnamed.StringUtils;

public class BookImporter {

    /**
     * 字节数限制，总字节数大于200k的只保留前两百K
     */
    private final static int BYTE_LIMIT = 200000;

    /**
     * Regular expression taken from resources. isChapterTitle compiles it on every call and
     * accepts a line when the pattern is found anywhere in it, not only when the whole line
     * matches.
     */
    private final String chapterPattern = ReaderApplication.getAppContext().getString(R.string.chapter_title_pattern);
    private final String chapterPrefix = ReaderApplication.getAppContext().getString(R.string.chapter_title_prefix);

    /**
     * 从目标章节开始的最小行总和，少于这个行数不生成章节
     */
    private final int minLineGap = 3;

    /**
     * 每页行数
     */
    private final int linesPerPage = 130;

    /**
     * 章节平均字节数上限
     */
    private final int maxAverageSize = 20000;

    /**
     * Set by cancel() and polled once per line by the three bookmark readers. Nothing here resets
     * it, so after a cancel, every later reader run on this instance stops at the first line it
     * reads.
     */
    private Boolean cancelled = false;
    /**
     * Encoding used to decode lines. buildBookmarks fills it from detectCharset and stores it on
     * the book, and the resuming readers load it back from the book.
     */
    private String charset = "UTF-8";

    /**
     * Callbacks for importFile and importFileList, delivered from onPostExecute. onError may get
     * an empty message.
     */
    public interface ImportListener {
        void onSuccess();
        void onError(String errorMsg);
    }

    /**
     * When an archive yields more than one text file, importFile hands the extracted files here
     * instead of saving them, leaving the choice to the caller, for instance through
     * importFilesAsGroup.
     */
    public interface ParsedFilesListener {
        void onFilesParsed(File[] files);
    }

    /**
     * onChunkSaved is called from the worker thread each time five bookmarks are written.
     * onSuccess, onFirstPartSaved and onError come from onPostExecute through the result codes of
     * generateBookmarks.
     */
    public interface BookmarkListener {
        void onChunkSaved();
        void onSuccess();
        void onFirstPartSaved();
        void onError(String errorMsg);
    }

    public BookImporter() {
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * 查找已导入的书籍，不存在时建立元数据并保存
     */
    public LocalBook loadBook(File file) {

        BookStore bookStore = BookStore.getInstance();

        // A record already stored for this path is returned as is, without updating its last-read
        // time.
        LocalBook book = bookStore.findBookByPath(file);
        //这个文件已经导入这个app了
        if(book != null) {
            return book;
        }

        // The new record drops only the last extension from the name, uses chapter index -1 and
        // the current time, and the caller receives whatever addBook returns.
        book = new LocalBook();
        book.setBname(this.getNameWithoutExtension(file));
        book.setBookPath(file.getAbsolutePath());

        book.setLastReadTime(new Date(System.currentTimeMillis()));
        book.setChapterIndex(-1);

        return bookStore.addBook(book);
    }

    /**
     * 导入文件
     */
    public void importFile(final File srcFile, final ImportListener importListener, final ParsedFilesListener parseListener) {

        // srcFile is handed to the task. errorCode records why parseFiles returned null, so
        // onPostExecute can pick a message.
        new AsyncTask<File, String, File[]>() {
            private int errorCode = 0;
            @Override
            protected File[] doInBackground(File... files) {
                return parseFiles(files);
            }

            @Override
            protected void onPostExecute(File[] parsedFiles) {
                handleResult(parsedFiles);
            }

            // Runs on the worker thread. Checks come in this order: the suffix, then duplicates by
            // path or source name (-1), then whether it is a regular file (-2). Only zip and rar
            // are unpacked. A file whose extension CursorUtils reports as blank is returned
            // unchanged, and any other extension gets -3.
            protected File[] parseFiles(File... files) {
                File file = files[0];
                BookStore bookStore = BookStore.getInstance();

                String bookName = file.getName();
                //本app范围内去重
                String srcPath = file.getAbsolutePath();

                // The suffix test is case-sensitive and runs before the duplicate and existence
                // checks, so any other path reports -3 even if it does not exist.
                if(!srcPath.endsWith(".ebook") && !srcPath.endsWith(".zip") && !srcPath.endsWith(".rar")) {
                    errorCode = -3;
                    return null;
                }

                // hasBookFromSource is asked with the bare file name. This is the same value
                // handleResult stores as gsrc for books it saves.
                if(bookStore.findBookByPath(file) != null || bookStore.hasBookFromSource(bookName)) {
                    errorCode = -1;
                    return null;
                }

                if(file.isFile()) {
                    List<File> parsedFileList = new ArrayList<>();
                    String ext = CursorUtils.getFileExtension(srcPath);
                    if("zip".equals(ext) || "rar".equals(ext)) {
                        // Keeps only non-blank entries ending in ".txt" (case-sensitive) and
                        // flattens folders into one level. For example, entry "a/b.txt" extracted
                        // to "/sd/book" becomes "/sd/book/a-b.txt".
                        ArchiveExtractor.ExtractFilter filter = new ArchiveExtractor.ExtractFilter() {
                            @Override
                            public boolean shouldSkip(boolean isDirectory, String entryName) {
                                return isDirectory || StringUtils.isBlank(entryName) || !entryName.endsWith(".txt");
                            }

                            @Override
                            public String joinPath(String destPath, String relativePath) {
                                return destPath + "/" + relativePath.replace("/", "-");
                            }
                        };
                        // Drops the suffix (".ebook", ".zip" or ".rar"): the folder is named after the file.
                        String destPath = srcPath.substring(0, srcPath.lastIndexOf('.'));
                        if ("zip".equals(ext)) {
                            ArchiveExtractor.extractZip(file.getAbsolutePath(), destPath, filter);
                        } else {
                            ArchiveExtractor.extractRar(file.getAbsolutePath(), destPath, filter);
                        }

                        // Lists the .txt files now present in the destination folder. If the
                        // folder is missing, listFiles returns null, and a null or empty result
                        // gives -4.
                        File[] importedFiles = new File(destPath).listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String filename) {
                                return !StringUtils.isBlank(filename) && filename.endsWith(".txt");
                            }
                        });
                        if(importedFiles != null && importedFiles.length != 0) {
                            return importedFiles;
                        }
                        errorCode = -4;
                        return null;
                    } else if(StringUtils.isBlank(ext)) {
                        // A blank extension means the file is imported unchanged, without
                        // unpacking.
                        return new File[] {file};
                    } else {
                        errorCode = -3;
                        return null;
                    }

                } else {
                    errorCode = -2;
                    return null;
                }

            }

            // Maps errorCode to the text passed to onError: -1 already imported, -2 missing or not
            // a file, -3 unsupported type. -4 and any other value fall to the message that the
            // archive has no readable content.
            private String getErrorMessage() {
                switch (errorCode) {
                    case -1:
                        return "该文件已经导入过";
                    case -2:
                        return "导入的内容不存在或不是一个文件";
                    case -3:
                        return "暂时不支持这种文件类型";
                    default:
                        return "压缩文件中没有可读内容";
                }
            }

            //保存文件数据
            protected void handleResult(File[] parsedFiles) {
                // Runs on the main thread, so the BookStore writes below happen there. No files
                // reports the stored error. One file is saved as a single book. Several files go
                // to parseListener when one is given, or are otherwise saved as one group.
                if(parsedFiles == null || parsedFiles.length == 0) {
                    if(importListener != null) {
                        importListener.onError(getErrorMessage());
                    }
                } else if(parsedFiles.length == 1) {
                    //如果只有一个文件，保存并返回成功结果即可
                    File parsedFile = parsedFiles[0];
                    LocalBook book = new LocalBook();
                    // The name comes from the archive, not from the extracted text file. Import
                    // status 2 is not the resume value 1, so generateBookmarks later takes the
                    // first-pass branch while the book's total chapter count is 0.
                    book.setBname(BookSummary.stripExtension(srcFile.getName()));
                    book.setBookPath(parsedFile.getAbsolutePath());
                    book.setLastReadTime(new Date(System.currentTimeMillis()));
                    book.setChapterIndex(-1);
                    book.setImportStatus(2);
                    book.setGsrc(srcFile.getName());
                    BookStore.getInstance().addBook(book);
                    if(importListener != null) {
                        importListener.onSuccess();
                    }
                } else {
                    //有多个文件，看是否有指定的文件选择Listener，有的话将责任转交给外部，否则存一个分组书籍，并返回成功结果
                    if(parseListener != null) {
                        parseListener.onFilesParsed(parsedFiles);
                    } else {
                        // Each extracted file becomes its own book named after that file. All of
                        // them share the archive's name as gsrc and are written in one saveBooks
                        // call.
                        String group = srcFile.getName();
                        ArrayList<LocalBook> bookList = new ArrayList<>();
                        for(File parsedFile : parsedFiles) {
                            LocalBook book = new LocalBook();
                            book.setBname(getNameWithoutExtension(parsedFile));
                            book.setBookPath(parsedFile.getAbsolutePath());
                            book.setLastReadTime(new Date(System.currentTimeMillis()));
                            book.setChapterIndex(-1);
                            book.setImportStatus(2);
                            book.setGsrc(group);
                            bookList.add(book);
                        }

                        BookStore.getInstance().saveBooks(bookList);
                        if(importListener != null) importListener.onSuccess();
                    }
                }
            }
        }.execute(srcFile);
    }

    /**
     * Runs on the calling thread and, unlike importFile and importFileList, checks for no
     * duplicates. Every file becomes a book with import status 2 and gsrc set to groupName, saved
     * in one batch.
     */
    public void importFilesAsGroup(List<File> fileList, String groupName) {
        //以分组的形式，将书籍导入完毕
        ArrayList<LocalBook> bookList = new ArrayList<>();

        for(File file : fileList) {
            LocalBook book = new LocalBook();
            book.setBname(getNameWithoutExtension(file));
            book.setBookPath(file.getAbsolutePath());
            book.setLastReadTime(new Date(System.currentTimeMillis()));
            book.setChapterIndex(-1);
            book.setImportStatus(2);
            book.setGsrc(groupName);
            bookList.add(book);
        }

        BookStore.getInstance().saveBooks(bookList);
    }

    /**
     * 将指定文件列表导入，不进行任何分组
     */
    public void importFileList(List<File> fileList, ImportListener importListener) {
        // The worker returns 0 or -1, and notifyResult turns that into onSuccess or into onError
        // with an empty message.
        new AsyncTask<List<File>, String, Integer>() {
            @Override
            protected Integer doInBackground(List<File>... params) {
                return importAll(params);
            }

            @Override
            protected void onPostExecute(Integer errorCode) {
                notifyResult(errorCode);
            }

            protected Integer importAll(List<File>... params) {
                List<File> files = params[0];
                BookStore bookStore = BookStore.getInstance();
                ArrayList<LocalBook> bookList = new ArrayList<>();

                // The first file already stored by path aborts with -1 before saveBooks runs, so
                // nothing from the list is saved. Files that pass get no gsrc.
                for(File file : files) {
                    LocalBook b = bookStore.findBookByPath(file);
                    if(b != null) {
                        return -1;
                    }
                    LocalBook book = new LocalBook();
                    book.setBname(getNameWithoutExtension(file));
                    book.setBookPath(file.getAbsolutePath());
                    book.setLastReadTime(new Date(System.currentTimeMillis()));
                    book.setChapterIndex(-1);
                    book.setImportStatus(2);
                    bookList.add(book);
                }

                bookStore.saveBooks(bookList);
                return 0;
            }

            protected void notifyResult(Integer errorCode) {
                if(importListener == null) return;

                if(errorCode == 0) {
                    importListener.onSuccess();
                } else {
                    importListener.onError("");
                }
            }
        }.execute(fileList);
    }

    public void generateBookmarks(LocalBook book, final BookmarkListener listener) {

        // A null book returns here without calling the listener.
        if(book == null) return;

        new AsyncTask<LocalBook, String, Integer>() {
            @Override
            protected Integer doInBackground(LocalBook... books) {
                return generate(books);
            }

            @Override
            protected void onPostExecute(Integer result) {
                notifyResult(result);
            }

            // Chooses the work from the book's state. Import status 1 means the first pass stopped
            // at the byte limit, so reading resumes. A total chapter count of 0 means nothing is
            // built yet, so the first pass runs. Any other state returns 1003 at once.
            protected Integer generate(LocalBook... books) {
                LocalBook book = books[0];
                File file = new File(book.getBookPath());
                BookStore bookStore = BookStore.getInstance();

                if(book.getImportStatus() == 1) {
                    List<LocalBookChapter> chapters = bookStore.getChapters(book.getBid());
                    long startOffset = 0;

                    // The resume offset is the end of the last stored bookmark, its start plus its
                    // length. buildBookmarks drops the unfinished last entry before saving, so
                    // this is where the first unsaved line begins. With no stored chapters,
                    // reading starts at offset 0.
                    if(chapters != null && chapters.size() > 0) {
                        LocalBookChapter lastChapter = chapters.get(chapters.size() - 1);
                        startOffset = lastChapter.getStartOffset() + lastChapter.getLength();
                    }

                    // Chapter type 0 means the first pass kept title-based chapters, and any other
                    // value means fixed pages, so the same kind of bookmark continues.
                    if(book.getChapterType() != 0) {
                        return buildPageBookmarks(file, bookStore, book, listener, startOffset) ? 1003 : 1002;
                    } else {
                        return buildChapterBookmarks(file, bookStore, book, listener, startOffset) ? 1003 : 1002;
                    }
                } else if(book.getTotalChapter() == 0) {
                    return buildBookmarks(file, bookStore, book, listener) ? 1001 : 1002;
                }

                return 1003;
            }

            // 1001 means the first pass finished (onSuccess). 1002 means a reader returned false,
            // which happens only on cancel (onError with empty text). 1003 means a resumed pass or
            // nothing to do (onFirstPartSaved).
            protected void notifyResult(Integer resultCode) {
                if(listener == null) return;
                switch (resultCode) {
                    case 1001:
                        listener.onSuccess();
                        break;
                    case 1002:
                        listener.onError("");
                        break;
                    case 1003:
                        listener.onFirstPartSaved();
                    default:
                        break;
                }
            }

        }.execute(book);
    }

    /**
     * Continues title-based chapters from startOffset to the end of the file, numbering from the
     * book's total chapter count. Returns false only when cancelled. I/O errors are printed and
     * still return true.
     */
    private boolean buildChapterBookmarks(File file, BookStore bookStore, LocalBook book, BookmarkListener listener, long startOffset) {
        List<LocalBookChapter> chapterList = new ArrayList<>();
        String syncLineStr;
        try {
            BufferedRandomAccessFile fis = new BufferedRandomAccessFile(file, "r");

            fis.seek(startOffset);
            long current = fis.getFilePointer();
            // current stays at the start offset, so current == chapterStart holds only while the
            // first line is read. chapterStart moves to the next line's offset at the bottom of
            // every pass.
            long chapterStart = current;
            long lastLineNum = 0;
            long lineNum = 0;
            boolean chapterStarted = false;
            this.charset = book.getCharset();
            int cidx = book.getTotalChapter();

            while((syncLineStr = fis.readLine()) != null) {

                if(cancelled) {
                    return false;
                }
                // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes. This rebuilds the line's
                // raw bytes when readLine yields one char per byte, then decodes them with the
                // book's charset.
                String str = new String(syncLineStr.getBytes("ISO-8859-1"), this.charset);
                lineNum ++;

                // The first non-blank line opens a chapter at its own offset, with the trimmed
                // text as title, whether or not it matches the pattern. Leading blank lines are
                // skipped.
                if((current == chapterStart || !chapterStarted) && !TextUtils.isEmpty(str.trim())) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setStartOffset(chapterStart);
                    chapter.setTitle(str.trim());
                    chapter.setCidx(cidx ++);
                    chapterList.add(chapter);

                    chapterStarted = true;
                    lastLineNum = lineNum;
                }

                if(chapterStarted && current != chapterStart && isChapterTitle(str) && lineNum - lastLineNum > minLineGap) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setStartOffset(chapterStart);
                    chapter.setTitle(str.trim());
                    chapter.setCidx(cidx ++);
                    chapterList.add(chapter);
                    //将本次offset赋值给上一个chapter的length
                    if(chapterList.size() > 1) {
                        LocalBookChapter lastChapter = chapterList.get(chapterList.size() - 2);
                        lastChapter.setLength(chapterStart - lastChapter.getStartOffset());
                    }
                    lastLineNum = lineNum;
                }

                chapterStart = fis.getFilePointer();

                // Saves in chunks. When six entries exist, the first five, whose lengths are all
                // known, are written. The sixth is kept because its length is set only when the
                // next chapter appears.
                if(chapterList.size() == 6) {
                    bookStore.saveChapters(book, chapterList.subList(0, 5));
                    List<LocalBookChapter> cache = new ArrayList<>();
                    cache.add(chapterList.get(5));
                    listener.onChunkSaved();
                    chapterList = cache;
                }
            }

            // The entry still open runs to the end of the file.
            if(chapterList.size() > 0) {
                LocalBookChapter lastChapter = chapterList.get(chapterList.size() - 1);
                lastChapter.setLength(file.length() - lastChapter.getStartOffset());
            }

            // Status 0 ends resuming, so generateBookmarks no longer takes the status-1 branch for
            // this book.
            book.setImportStatus(0);
            bookStore.saveChapters(book, chapterList);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean buildPageBookmarks(File file, BookStore bookStore, LocalBook book, BookmarkListener listener, long startOffset) {

        List<LocalBookChapter> pageList = new ArrayList<>();
        String syncLineStr;
        try {

            BufferedRandomAccessFile fis = new BufferedRandomAccessFile(file, "r");
            fis.seek(startOffset);

            long current = fis.getFilePointer();
            long chapterStart = current;

            int lineNum = 0;
            this.charset = book.getCharset();
            int cidx = book.getTotalChapter();

            while((syncLineStr = fis.readLine()) != null) {

                if(cancelled) {
                    return false;
                }

                lineNum++;

                if(current == chapterStart) {
                    LocalBookChapter page = new LocalBookChapter();
                    page.setStartOffset(chapterStart);
                    // The title is the resource format filled with the one-based page number,
                    // continuing after the book's existing total.
                    String title = ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, cidx + 1);
                    page.setTitle(title);
                    page.setCidx(cidx ++);
                    pageList.add(page);
                }

                if(lineNum >= linesPerPage) {
                    LocalBookChapter page = new LocalBookChapter();
                    page.setStartOffset(chapterStart);
                    String title = ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, cidx + 1);
                    page.setTitle(title);
                    page.setCidx(cidx ++);
                    pageList.add(page);
                    if(pageList.size() > 1) {
                        LocalBookChapter lastPage = pageList.get(pageList.size() - 2);
                        lastPage.setLength(chapterStart - lastPage.getStartOffset());
                    }
                    lineNum = 0;
                }

                chapterStart = fis.getFilePointer();
                if(pageList.size() == 6) {
                    bookStore.saveChapters(book, pageList.subList(0, 5));
                    List<LocalBookChapter> cache = new ArrayList<>();
                    cache.add(pageList.get(5));
                    listener.onChunkSaved();
                    pageList = cache;
                }
            }

            if(pageList.size() > 0) {
                LocalBookChapter lastChapter = pageList.get(pageList.size() - 1);
                lastChapter.setLength(file.length() - lastChapter.getStartOffset());
            }

            book.setImportStatus(0);
            bookStore.saveChapters(book, pageList);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * First pass over a book. Reads from offset 0 and builds title-based chapters and 130-line
     * pages side by side. Stops once the file pointer reaches BYTE_LIMIT (200,000). Then saves
     * only one of the two lists and records chapter type, import status and charset on the book.
     * Returns false only on cancel.
     */
    private boolean buildBookmarks(File file, BookStore bookStore, LocalBook book, BookmarkListener listener) {
        List<LocalBookChapter> chapterList = new ArrayList<>();
        List<LocalBookChapter> pageList = new ArrayList<>();
        String syncLineStr;
        try {
            BufferedRandomAccessFile rnFis = new BufferedRandomAccessFile(file, "r");

            long current = rnFis.getFilePointer();
            long chapterStart = current;
            long pageStart = current;

            // The charset is detected once here and later stored on the book, so resumed passes
            // decode the same way.
            charset = detectCharset(file);
            long fileLength = file.length();
            int chapterLineNumSum = 0;
            int pageLineNumSum = 0;

            boolean chapterStarted = false;
            boolean byteLimited = false;

            rnFis.seek(0);
            while((syncLineStr = rnFis.readLine()) != null) {

                if(cancelled) {
                    listener.onError("");
                    return false;
                }

                if(byteLimited) break;

                String str = new String(syncLineStr.getBytes("ISO-8859-1"), charset);
                chapterLineNumSum ++;
                pageLineNumSum ++;

                // The first non-blank line opens both the first chapter and the first page at its
                // offset. The chapter line count restarts there, but the page count does not.
                if((current == chapterStart || !chapterStarted) && !TextUtils.isEmpty(str.trim())) {
                    LocalBookChapter chapter = new LocalBookChapter();
                    chapter.setStartOffset(chapterStart);
                    chapter.setTitle(str.trim());
                    chapter.setCidx(chapterList.size());
                    chapterList.add(chapter);
                    LocalBookChapter page = new LocalBookChapter();
                    page.setStartOffset(pageStart);

                    String title = ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, pageList.size() + 1);
                    page.setTitle(title);
                    page.setCidx(pageList.size());
                    pageList.add(page);

                    chapterStarted = true;
                    chapterLineNumSum = 0;
                }

                if(chapterStarted && current != chapterStart && isChapterTitle(str) && chapterLineNumSum > minLineGap) {
                    LocalBookChapter chapter = new LocalBookChapter();

                    chapter.setStartOffset(chapterStart);
                    chapter.setTitle(str.trim());
                    chapter.setCidx(chapterList.size());
                    chapterList.add(chapter);

                    //将本次offset赋值给上一个chapter的length
                    if(chapterList.size() > 1) {
                        LocalBookChapter lastChapter = chapterList.get(chapterList.size() - 2);
                        lastChapter.setLength(chapterStart - lastChapter.getStartOffset());
                    }
                    chapterLineNumSum = 0;
                }

                // Pages fall every 130 lines regardless of titles, and the line that brings the
                // count to 130 starts the new page at its own offset.
                if(pageLineNumSum >= linesPerPage) {

                    LocalBookChapter page = new LocalBookChapter();
                    page.setStartOffset(pageStart);
                    page.setTitle(ReaderApplication.getAppContext().getString(R.string.bookmark_auto_title, pageList.size() + 1));
                    page.setCidx(pageList.size());
                    pageList.add(page);
                    if(pageList.size() > 1) {
                        LocalBookChapter lastPage = pageList.get(pageList.size() - 2);
                        lastPage.setLength(pageStart - lastPage.getStartOffset());
                    }
                    pageLineNumSum = 0;
                }

                chapterStart = rnFis.getFilePointer();
                pageStart = chapterStart;

                // Once an offset reaches the limit, the flag is set. The next pass reads one more
                // line and breaks before using it, leaving chapterStart at the offset where
                // reading stopped.
                if(chapterStart >= BYTE_LIMIT) {
                    byteLimited = true;
                }
            }

            rnFis.close();

            LocalBookChapter chapter = null;

            // When stopped early, the last chapter and last page have no length yet, so they are
            // dropped and rebuilt when reading resumes from the end of the last kept entry. When
            // finished, both open entries run to the end of the file, and the full length is used
            // for the average below.
            if(byteLimited) {
                if(chapterList.size() > 0) {
                    chapterList.remove(chapterList.size() - 1);
                }
                if(pageList.size() > 0) {
                    pageList.remove(pageList.size() - 1);
                }
            } else {
                if(chapterList.size() > 0) {
                    chapter = chapterList.get(chapterList.size() - 1);
                    chapter.setLength(fileLength - chapter.getStartOffset());
                }

                if(pageList.size() > 0) {
                    chapter = pageList.get(pageList.size() - 1);
                    chapter.setLength(fileLength - chapter.getStartOffset());
                }
                chapterStart = fileLength;
            }

            // Chapters (type 0) are kept only if there is at least one and bytes read divided by
            // their count is under maxAverageSize (20,000). For example, 150,000 bytes over 10
            // chapters gives 15,000 and keeps chapters, while over 5 chapters it gives 30,000 and
            // pages are saved (type 1).
            boolean keepFullText = chapterList.size() > 0 && (chapterStart / chapterList.size() < maxAverageSize);
            book.setChapterType(keepFullText? 0 : 1);

            // Status 1 makes the next generateBookmarks call resume from the saved end, and 0
            // means done.
            int importStatus = byteLimited? 1 : 0;

            book.setImportStatus(importStatus);
            book.setCharset(charset);
            bookStore.saveChapters(book, keepFullText? chapterList : pageList);
            return true;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Null or empty lines are rejected before any matching.
     */
    private boolean isChapterTitle(String line) {
        return !TextUtils.isEmpty(line) && Pattern.compile(chapterPattern).matcher(line).find();
    }

    /**
     * Strips only the last extension, and pos > 0 keeps names with a leading dot whole. For
     * example, "a.b.txt" gives "a.b", while ".txt" stays ".txt".
     */
    private String getNameWithoutExtension(File file) {
        //显示文件名称
        int pos = file.getName().lastIndexOf(".");
        return pos > 0? file.getName().substring(0, pos) : file.getName();
    }

    /**
     * 探测字符编码，探测失败时返回UTF-8
     */
    public String detectCharset(File file) {
        // Uses only the first candidate the detector lists. Exceptions are printed and leave the
        // UTF-8 default.
        String charset = "UTF-8";

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            CharsetDetector detector = new CharsetDetector();
            String[] sets = detector.detectCharsetSafe(bis);
            if(sets != null && sets.length > 0) {
                charset = sets[0];
            }
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charset;

    }
}
