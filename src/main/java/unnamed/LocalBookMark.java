/*
 * Maps one bookmark row of a local book. The bid column is indexed so a book's bookmarks can be
 * listed without scanning the table. mid is filled by the database on insert, which is why it has
 * only a getter. cidx picks the chapter and startOffset the position inside it, while content and
 * progress are stored copies of what held when the mark was added.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookmark in a LocalBook: chapter index, byte offset in the chapter, a text excerpt and the
 * reading progress at the time it was added.
 */
@DatabaseTable(tableName = "LocalBookMark")
public class LocalBookMark implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int mid;
    @DatabaseField(index = true)
    private int bid;
    @DatabaseField
    private int cidx;
    @DatabaseField
    private long startOffset;
    @DatabaseField
    private String content;
    @DatabaseField
    private Date addtimestamp;
    @DatabaseField
    private double progress;

    public LocalBookMark() {
    }

    public int getMid() {
        return mid;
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

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getAddtimestamp() {
        return addtimestamp;
    }

    public void setAddtimestamp(Date addtimestamp) {
        this.addtimestamp = addtimestamp;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
