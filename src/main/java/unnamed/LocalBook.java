/*
 * Maps one imported local book to an ORMLite row, along with where its reader last stopped.
 * ORMLite fills the private fields of a no-argument instance when it reads rows, and assigns bid
 * when a new row is created. The accessors are plain field access, except that getCharset never
 * returns null. copyFrom overwrites every column of this instance with those of another.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A local text book imported from the device (table "LocalBook"). The file is not copied:
 * bookPath points at the original. Chapters are LocalBookChapter rows and bookmarks LocalBookMark
 * rows, both keyed by bid.
 */
@DatabaseTable(tableName = "LocalBook")
public class LocalBook implements Serializable {
    /**
     * Fixed, so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database when the row is created. It stays 0 on an object not yet stored,
     * and it is the value that chapter and bookmark rows hold in their bid column.
     */
    @DatabaseField(generatedId = true)
    private int bid;
    @DatabaseField
    private String bname;
    @DatabaseField
    private String bookPath;
    @DatabaseField
    private Date lastReadTime;
    /** Index of the chapter last read; -1 = never opened. */
    @DatabaseField(defaultValue = "-1")
    private int chapterIndex = -1;
    @DatabaseField
    private int pageIndex;
    @DatabaseField
    private double progress;
    @DatabaseField
    private boolean isSecret;
    @DatabaseField
    private int totalChapter;
    /** 0 = split into chapters, 1 = partly split, 2 = imported but not split yet. */
    @DatabaseField(defaultValue = "0")
    private int importStatus;
    /** 0 = real chapters, 1 = fixed-size pages. */
    @DatabaseField(defaultValue = "0")
    private int chapterType;
    /**
     * Both the column default and the field initializer give UTF-8. The first applies where the
     * database fills the column itself, the second to objects made in Java, and getCharset adds a
     * third fallback for a null value.
     */
    @DatabaseField(defaultValue = "UTF-8")
    private String charset = "UTF-8";
    /** The source the book was imported from (archive file name), "" for a plain file. */
    @DatabaseField(defaultValue = "")
    private String gsrc = "";

    public LocalBook() {
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public String getBname() {
        return bname;
    }

    public void setBname(String bname) {
        this.bname = bname;
    }

    public String getBookPath() {
        return bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public Date getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public boolean isSecret() {
        return isSecret;
    }

    public void setSecret(boolean secret) {
        this.isSecret = secret;
    }

    public int getTotalChapter() {
        return totalChapter;
    }

    public void setTotalChapter(int totalChapter) {
        this.totalChapter = totalChapter;
    }

    public int getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(int importStatus) {
        this.importStatus = importStatus;
    }

    public int getChapterType() {
        return chapterType;
    }

    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    /**
     * Falls back to UTF-8 when the stored value is null, for example after setCharset(null), so
     * callers always get a charset name.
     */
    public String getCharset() {
        return charset == null ? "UTF-8" : charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setGsrc(String gsrc) {
        this.gsrc = gsrc;
    }

    /** Copies every column of another row, the id included. */
    public void copyFrom(LocalBook other) {
        // A null source leaves this object unchanged instead of failing.
        if (other == null) {
            return;
        }
        // The id is copied too, so a later ORMLite update through this object writes to the
        // source's row, not to the row this object held before.
        this.bid = other.bid;
        this.bname = other.bname;
        this.bookPath = other.bookPath;
        this.lastReadTime = other.lastReadTime;
        this.chapterIndex = other.chapterIndex;
        this.pageIndex = other.pageIndex;
        this.progress = other.progress;
        this.isSecret = other.isSecret;
        this.totalChapter = other.totalChapter;
        this.importStatus = other.importStatus;
        this.chapterType = other.chapterType;
        this.charset = other.charset;
        this.gsrc = other.gsrc;
    }
}
