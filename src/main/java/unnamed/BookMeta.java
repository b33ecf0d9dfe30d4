/*
 * Holds one book's catalogue metadata as an ORMLite row and fills it from server JSON. loadJson is
 * the entry point. It checks errno and the data.book object, then routes to parseGlobalJson or
 * parseSiteJson depending on the isglobal flag. Both of those call parseBasicInfo for the shared
 * fields and then fill their own global or per-site set. The mIsGlobal flag decides which set
 * getLastChapter, getChn and getSiteBookId return. save and delete go through the book-info DAO
 * keyed by mId, and the alias getters near the end only forward to the main getters.
 */
package unnamed;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.utils.TimeUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row type for the BookMeta table; because mId is the primary key, createOrUpdate replaces any
 * earlier row with the same book id.
 */
@DatabaseTable(tableName = "BookMeta")
public class BookMeta implements BookModels.BookMetaInfo, JsonCache.Persistable {
    /**
     * Book id taken from the bid key; it is the primary key and also the value getKey returns.
     */
    @DatabaseField(id = true)
    private String mId;
    @DatabaseField(defaultValue = "")
    private String mAuthor = "";
    @DatabaseField(defaultValue = "")
    private String mClassify = "";
    @DatabaseField(defaultValue = "")
    private String mCover = "";
    @DatabaseField(defaultValue = "")
    private String mDesc = "";
    /**
     * The mGlobal* fields come from a global response and the mSite* fields from a single-site
     * response; both sets are kept so mIsGlobal can switch between them without reparsing.
     */
    @DatabaseField(defaultValue = "0")
    private int mGlobalChn = 0;
    @DatabaseField(defaultValue = "")
    private String mGlobalLastChapter = "";
    @DatabaseField(defaultValue = "")
    private String mGlobalSite = "";
    @DatabaseField(defaultValue = "0")
    private int mGlobalUpdatetime = 0;
    /**
     * Selects which field set the combined getters return; it defaults to global, and loadJson
     * overwrites it only when the response carries isglobal.
     */
    @DatabaseField(defaultValue = "true")
    private boolean mIsGlobal = true;
    /**
     * Seconds stamp written by updateLastModifyTime and stored as a column.
     */
    @DatabaseField(defaultValue = "0")
    private int mLastModifyTime = 0;
    @DatabaseField(defaultValue = "")
    private String mName = "";
    /**
     * -1 means no read mode was supplied; parseBasicInfo replaces it only when the JSON holds a
     * read_mode other than -1.
     */
    @DatabaseField(defaultValue = "-1")
    private int mReadMode = -1;
    @DatabaseField(defaultValue = "")
    private String mSiteBookId = "";
    @DatabaseField(defaultValue = "0")
    private int mSiteChn = 0;
    @DatabaseField(defaultValue = "")
    private String mSiteLastChapter = "";
    @DatabaseField(defaultValue = "")
    private String mSiteSite = "";
    @DatabaseField(defaultValue = "0")
    private int mSiteUpdatetime = 0;
    @DatabaseField(defaultValue = "0")
    private int mStatus = 0;
    @DatabaseField(defaultValue = "0")
    private int mType = 0;

    /**
     * A row counts as usable only with a non-blank id and name; save skips anything else, and both
     * parse methods return this check as their result.
     */
    public boolean isValid() {
        return !StringUtils.isBlank(this.mId) && !StringUtils.isBlank(this.mName);
    }

    /**
     * Copies the fields shared by global and site responses. optString yields an empty string for
     * absent keys, so id, name, author, desc and cover are reset on every call, and a missing
     * status becomes 0. clazz and read_mode keep their previous values when absent.
     */
    private boolean parseBasicInfo(JSONObject book) {
        if (book == null) {
            return false;
        }
        this.mId = book.optString("bid");
        this.mName = book.optString("name");
        this.mAuthor = book.optString("author");
        this.mDesc = book.optString("desc");
        this.mCover = book.optString("cover");
        this.mStatus = book.optInt("status");
        if (book.has("clazz")) {
            this.mClassify = book.optString("clazz");
        }
        // Read with a -1 default so a missing key leaves mReadMode untouched; for example
        // read_mode 2 stores 2, while no read_mode keeps the earlier value.
        if (book.optInt("read_mode", -1) != -1) {
            this.mReadMode = book.optInt("read_mode");
        }
        return true;
    }

    /**
     * Fills the basic and global fields from a book object and returns isValid, which does not
     * show whether every optional field was present.
     */
    public boolean parseGlobalJson(JSONObject book) {
        if (book == null) {
            return false;
        }
        parseBasicInfo(book);
        this.mGlobalUpdatetime = book.optInt("timestamp");
        // Falls back to the current count when total is absent; loadJson then overwrites it with
        // the response-level total.
        this.mGlobalChn = book.optInt("total", this.mGlobalChn);
        if (book.has("sid")) {
            this.mSiteBookId = book.optString("sid");
        }
        if (book.has("site_name")) {
            this.mGlobalSite = book.optString("site_name");
        }
        if (book.has("site")) {
            this.mSiteSite = book.optString("site");
        }
        String url = book.optString("listurl");
        // With no site key, the host of an http listurl is used instead; a malformed URL is logged
        // and the site stays blank.
        if (StringUtils.isBlank(this.mSiteSite) && !StringUtils.isBlank(url) && url.startsWith("http")) {
            try {
                this.mSiteSite = new URL(url).getHost();
            } catch (MalformedURLException e) {
                LogUtil.logException("DBBookMeta", e);
            }
        }
        JSONObject ext = book.optJSONObject("ext");
        if (ext != null) {
            try {
                // ext.latestCh.title is read in one chain; if latestCh is absent, the call on null
                // throws and is caught, so the previous title is kept.
                this.mGlobalLastChapter = ext.optJSONObject("latestCh").optString("title");
            } catch (Exception e2) {
                LogUtil.logException("DBBookMeta", e2);
            }
        }
        return isValid();
    }

    /**
     * Takes the whole response rather than the book object: it walks down to data.book itself and
     * reads total from the top level. Unlike the global parser, it always overwrites site,
     * site_name and sid, and they become empty when absent.
     */
    boolean parseSiteJson(JSONObject json) {
        if (json == null) {
            return false;
        }
        JSONObject body = json.optJSONObject("data");
        if (body == null) {
            return false;
        }
        JSONObject book = body.optJSONObject("book");
        if (book == null) {
            return false;
        }
        parseBasicInfo(book);
        this.mSiteUpdatetime = book.optInt("timestamp");
        this.mSiteChn = json.optInt("total");
        this.mSiteSite = book.optString("site");
        this.mGlobalSite = book.optString("site_name");
        this.mSiteBookId = book.optString("sid");
        String listurl = book.optString("listurl");
        // Here listurl is used without the http prefix check that the global parser applies.
        if (StringUtils.isBlank(this.mSiteSite) && !StringUtils.isBlank(listurl)) {
            try {
                this.mSiteSite = new URL(listurl).getHost();
            } catch (MalformedURLException e) {
                LogUtil.logException("DBBookMeta", e);
            }
        }
        JSONObject ext = book.optJSONObject("ext");
        if (ext != null) {
            try {
                this.mSiteLastChapter = ext.optJSONObject("latestCh").optString("title");
            } catch (Exception e2) {
                LogUtil.logException("DBBookMeta", e2);
            }
        }
        return isValid();
    }

    public String getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public String getAuthor() {
        return this.mAuthor;
    }

    public String getDesc() {
        return this.mDesc;
    }

    public String getClassify() {
        return this.mClassify;
    }

    public int getStatus() {
        return this.mStatus;
    }

    public String getCover() {
        return this.mCover;
    }

    public int getGlobalUpdatetime() {
        return this.mGlobalUpdatetime;
    }

    public String getGlobalLastChapter() {
        return this.mGlobalLastChapter;
    }

    /**
     * Chooses the global or the site value by mIsGlobal; getChn follows the same pattern.
     */
    public String getLastChapter() {
        return this.mIsGlobal ? this.mGlobalLastChapter : this.mSiteLastChapter;
    }

    public int getGlobalChn() {
        return this.mGlobalChn;
    }

    public int getChn() {
        return this.mIsGlobal ? this.mGlobalChn : this.mSiteChn;
    }

    public void setGlobal(boolean isGlobal) {
        this.mIsGlobal = isGlobal;
    }

    public boolean isGlobal() {
        return this.mIsGlobal;
    }

    /**
     * Returns an empty string in global mode, so callers see a site book id only after switching
     * to site mode.
     */
    public String getSiteBookId() {
        return this.mIsGlobal ? "" : this.mSiteBookId;
    }

    public int getReadMode() {
        return this.mReadMode;
    }

    public String getSiteSite() {
        return this.mIsGlobal ? this.mSiteSite : this.mSiteSite;
    }

    public int getType() {
        return this.mType;
    }

    public void setType(int type) {
        // only 0 and 1 are accepted, anything else falls back to 1
        switch (type) {
            case 0:
            case 1:
                this.mType = type;
                return;
            default:
                this.mType = 1;
                return;
        }
    }

    @Override
    public void save() {
        if (isValid()) {
            OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookInfoDao().createOrUpdate(this);
        }
    }

    @Override
    public void loadJson(JSONObject response) throws JSONException {
        if (response == null || response.optInt("errno") != 0) {
            throw new JSONException("");
        }
        boolean isGlobal = true;
        // A non-boolean isglobal value falls back to the current mIsGlobal; without the key, the
        // local flag stays true and the global path is taken even if mIsGlobal is false.
        if (response.has("isglobal")) {
            isGlobal = response.optBoolean("isglobal", this.mIsGlobal);
            this.mIsGlobal = isGlobal;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            throw new JSONException("");
        }
        JSONObject book = data.optJSONObject("book");
        if (book == null) {
            throw new JSONException("");
        } else if (!isGlobal) {
            // Passes the full response, since parseSiteJson walks to data.book and reads total on
            // its own.
            parseSiteJson(response);
        } else if (parseGlobalJson(book)) {
            // The global chapter count is taken from the response's top-level total, replacing any
            // total read from the book object.
            this.mGlobalChn = response.optInt("total");
        } else {
            throw new JSONException("");
        }
    }

    @Override
    public void delete() {
        if (!StringUtils.isBlank(this.mId)) {
            OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookInfoDao().deleteById(this.mId);
        }
    }

    // Other names the callers use for the getters above.

    public String getBookId() {
        return getId();
    }

    public String getBookName() {
        return getName();
    }

    public String getTitle() {
        return getName();
    }

    public String getCoverUrl() {
        return getCover();
    }

    public String getLastChapterTitle() {
        return getLastChapter();
    }

    public String getLatestChapter() {
        return getLastChapter();
    }

    public String getLatestChapterName() {
        return getLastChapter();
    }

    public String getNewestChapter() {
        return getLastChapter();
    }

    /** The update time of the newest chapter, as text (shown when its title is unknown). */
    public String getLatestChapterInfo() {
        // Uses the global update time whatever mIsGlobal is. Multiplying by 1000L makes the
        // product a long, so 1000000000 seconds becomes 1000000000000 ms instead of overflowing
        // int.
        int time = getGlobalUpdatetime();
        return time == 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                .format(new java.util.Date(time * 1000L));
    }

    public String getSid() {
        return getSiteBookId();
    }

    public String getSourceUrl() {
        return getSiteBookId();
    }

    public String getSite() {
        return getSiteSite();
    }

    public int getBookState() {
        return getStatus();
    }

    public int getChannel() {
        return getChn();
    }

    public int getChapterCount() {
        return getChn();
    }

    /** Status 0 = still being written; any other status = finished. */
    public boolean isFinished() {
        return getStatus() != 0;
    }

    /** A finished book has no "newest chapter" line. */
    public boolean isNewestHidden() {
        return isFinished();
    }

    public int getUnsetCount() {
        return 0;
    }

    @Override
    public boolean isExpired(int second) {
        return false;
    }

    @Override
    public String getKey() {
        return this.mId;
    }

    @Override
    public void updateLastModifyTime() {
        // Sets the persisted mLastModifyTime column to the current time in seconds; it reaches the
        // table on the next save.
        this.mLastModifyTime = TimeUtils.currentSeconds();
    }

    /**
     * Builds a global-mode record from a BookInfo; site fields, read mode and type keep their
     * defaults. info must not be null.
     */
    public static BookMeta fromBookInfo(BookModels.BookInfo info) {
        BookMeta meta = new BookMeta();
        meta.mId = info.id;
        meta.mName = info.name;
        meta.mAuthor = info.author;
        meta.mClassify = info.classify;
        meta.mCover = info.cover;
        meta.mDesc = info.description;
        meta.mGlobalChn = info.chn;
        meta.mGlobalLastChapter = info.lastChapter;
        meta.mGlobalSite = info.site;
        meta.mGlobalUpdatetime = info.updatetime;
        meta.mIsGlobal = true;
        meta.mStatus = info.status;
        return meta;
    }
}
