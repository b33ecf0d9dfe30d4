/*
 * Plain holder with public fields and no logic; the code that parses the intro reply fills it.
 */
package unnamed;

import com.zalratec.view.ChangeSourceDialog;

import java.util.ArrayList;

/**
 * What the book intro page shows: the book's meta, the source sites that carry it and the
 * downloadable ebook editions (the "ebooks" part of the intro reply).
 */
public class BookContent {
    public BookMeta bookMeta;
    /** Source sites of the book; null when the reply has none. */
    public ArrayList<ChangeSourceDialog.SourceSite> marks;
    /** Total number of ebook editions the server knows (ebooks.total). */
    public int index;
    /** The ebook editions in this reply (ebooks.data); null when the reply has none. */
    public ArrayList<BookSummary> chapters;
}
