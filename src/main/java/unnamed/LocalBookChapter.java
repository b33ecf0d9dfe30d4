/*
 * Maps one chapter row of a local book and locates its text as a byte range of the book's file
 * instead of storing the text. Rows are tied to their book by bid, which is indexed so that all
 * chapters of one book can be fetched without a table scan; cidx gives the chapter's position in
 * the book.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One chapter of a LocalBook: a byte range [startOffset, startOffset + length) of the book file.
 */
@DatabaseTable(tableName = "LocalBookChapter")
public class LocalBookChapter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the database on insert. There is no setter because ORMLite writes the field directly.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(index = true)
    private int bid;
    @DatabaseField
    private int cidx;
    @DatabaseField
    private String title;
    @DatabaseField
    private long startOffset;
    @DatabaseField
    private long length;

    public LocalBookChapter() {
    }

    public int getId() {
        return id;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getCidx() {
        return cidx;
    }

    public void setCidx(int cidx) {
        this.cidx = cidx;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
