/*
 * Parses server JSON into serializable models that are kept in the caches. BookData pairs a
 * BookMeta with a ChapterList. Loading a reply into BookData refreshes the meta only when the
 * reply has one, merges the chapters into the existing list and stamps the load time, which
 * isExpired compares with now(). ChapterList either replaces its chapters or, for only-newest
 * replies, splices the new chapters after a kept prefix. ChapterContent reads one chapter object,
 * and BookInfo merges a JSON object over its current values.
 */
package unnamed;

import com.utils.TimeUtils;
import com.zalratec.control.BookGetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The book models filled from the server's JSON and kept in the chapter caches (by Java
 * serialization): a book's data (meta plus chapter list), its chapter list, one chapter, one
 * chapter's content and a book as listed by search and top lists.
 *
 * Chapter-list replies (CHAPTERLISTURL, WAP_CHAPTER_LIST_URL):
 * <pre>
 * {"errno":0, "isglobal":true, "total":N,
 *  "data":{"book":{...BookMeta...},
 *          "sid":"..", "site":"..", "site_name":"..",
 *          "readchn":-1,          // chapter index the server wants the reader to open, -1 none
 *          "newest":0,            // 1 = "chapters" holds only the chapters after the client's last one
 *          "chapters":[{"id","cido","cidx","title","url","sid","site","size"}...]}}
 * </pre>
 * Chapter content (CHAPTERCONTENTURL, data.chapter[i]):
 * {"cid","title","content","sid","url","type"}.
 */
public class BookModels {

    private BookModels() {
    }

    /**
     * Something loaded from JSON that goes stale after a while.
     */
    public interface Expirable {
        /**
         * seconds is a maximum age; implementations compare it with the time of their last load or
         * creation.
         */
        boolean isExpired(int seconds);

        void loadJson(JSONObject json) throws JSONException;
    }

    /** Marker of the classes that describe a book (BookMeta). */
    public interface BookMetaInfo {
    }

    /** Now, in seconds. */
    static int now() {
        // Every create time in these models comes from this clock, so ages and expiry are all
        // measured in seconds.
        return TimeUtils.currentSeconds();
    }

    /**
     * A book's meta and chapter list, as one reply of the chapter-list URLs gives them.
     */
    public static class BookData implements Expirable, Serializable {
        private static final long serialVersionUID = 1L;
        public BookMeta mBookMeta;
        public ChapterList mChapterList;
        /**
         * The initializer stamps creation time. Java serialization keeps the field, so a BookData
         * restored from disk keeps its original age instead of starting fresh.
         */
        private long mCreateTime = now();

        public BookData() {
        }

        public boolean isChapterListEmpty() {
            return mChapterList == null || mChapterList.size() == 0;
        }

        public void setCreateTime(long createTime) {
            this.mCreateTime = createTime;
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        /** True once {@code seconds} have passed since the data was made or loaded. */
        @Override
        public boolean isExpired(int seconds) {
            // Example: with mCreateTime 1000, isExpired(600) is false at time 1599 and true from
            // 1600 on.
            return now() - mCreateTime >= seconds;
        }

        /**
         * Loads a whole reply. The meta is read when the reply carries "data.book"; the chapters
         * are merged into the current list (see ChapterList.loadJson).
         */
        @Override
        public void loadJson(JSONObject root) throws JSONException {
            loadJsonWithNewData(root);
        }

        /**
         * Same as loadJson; returns true when the chapter list changed (other length or other
         * last chapter).
         */
        public boolean loadJsonWithNewData(JSONObject root) throws JSONException {
            if (root == null) {
                throw new JSONException("no reply");
            }
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                throw new JSONException("no data");
            }
            if (data.optJSONObject("book") != null) {
                // An existing meta object is reused and reloaded in place, so references already
                // held to it see the new values. Note that it is given the whole root, not data.
                BookMeta meta = mBookMeta == null ? new BookMeta() : mBookMeta;
                meta.loadJson(root);
                mBookMeta = meta;
            }
            if (mChapterList == null) {
                mChapterList = new ChapterList();
            }
            // The old size and last chapter id are captured before the merge so the return value
            // can tell whether the list changed. Example: 100 chapters ending in id "c100", then
            // an only-newest reply adding two chapters, gives 102 and returns true; loading the
            // same list again returns false.
            int oldSize = mChapterList.size();
            String oldLast = mChapterList.getLastChapterURLId();
            mChapterList.loadJson(data);
            mCreateTime = now();
            // oldLast is never null, because getLastChapterURLId returns "" for an empty list.
            return oldSize != mChapterList.size() || !oldLast.equals(mChapterList.getLastChapterURLId());
        }

        /**
         * True when the book is read from its offline copy: its whole chapter list is kept offline
         * and its record is in local mode (a downloaded book read online is not).
         */
        public boolean isCached() {
            // With no meta or a blank id, no record lookup is made and the result is false.
            ReadRecord record = mBookMeta == null || StringUtils.isBlank(mBookMeta.getId()) ? null
                    : com.zalratec.control.BookshelfController.getInstance().findRecord(mBookMeta.getId());
            return record != null && record.isLocalMode()
                    && BookGetter.getInstance().isChapterListCached(mBookMeta.getId());
        }
    }

    /**
     * One chapter of a chapter list. cido is the chapter's number at its source site (a numeric
     * string), cidx its index in the list.
     */
    public static class ChapterMeta implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id = "";
        public String cido = "0";
        public String cidx = "";
        public String title = "";
        public String url = "";
        public String sid = "";
        public String site = "";
        /** Size of the chapter's text in bytes, 0 when unknown. */
        public int size;

        public ChapterMeta() {
        }

        public void loadJson(JSONObject json) {
            id = json.optString("id", "");
            cido = json.optString("cido", "0");
            // A blank cido falls back to "0", so it stays a numeric string.
            if (StringUtils.isBlank(cido)) {
                cido = "0";
            }
            cidx = json.optString("cidx", "");
            title = json.optString("title", "");
            url = json.optString("url", "");
            sid = json.optString("sid", "");
            site = json.optString("site", "");
            size = json.optInt("size", 0);
        }

        public String getSite() {
            return site;
        }

        public String getUrl() {
            return url;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        int memSize() {
            // Estimate: 48 bytes of fixed overhead plus two bytes per char of the strings. A
            // chapter whose strings total 40 chars gives 48 + 80 = 128.
            return 48 + 2 * (len(id) + len(cido) + len(cidx) + len(title) + len(url) + len(sid) + len(site));
        }
    }

    private static int len(String s) {
        return s == null ? 0 : s.length();
    }

    /**
     * A book's chapter list at one source site.
     */
    public static class ChapterList implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Estimated size of a chapter whose size the server did not send. */
        private static final int TYPICAL_CHAPTER_BYTES = 8 * 1024;
        public List<ChapterMeta> mChapters = new ArrayList<ChapterMeta>();
        private String mSid = "";
        private String mSite = "";
        private String mSiteName = "";
        private int mReadChn = -1;
        private boolean mOnlyNewest = false;
        private long mCreateTime = now();

        public ChapterList() {
        }

        /**
         * Reads the "data" object of a chapter-list reply. A full list replaces the chapters; an
         * only-newest list ("newest":1) replaces the chapters from its first index on and keeps
         * the ones before.
         */
        public void loadJson(JSONObject data) throws JSONException {
            if (data.has("sid")) {
                mSid = data.optString("sid", "");
            }
            if (data.has("site")) {
                mSite = data.optString("site", "");
            }
            if (data.has("site_name")) {
                mSiteName = data.optString("site_name", "");
            }
            mReadChn = data.optInt("readchn", -1);
            mOnlyNewest = data.optInt("newest", 0) == 1;
            JSONArray array = data.optJSONArray("chapters");
            List<ChapterMeta> parsed = new ArrayList<ChapterMeta>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject one = array.optJSONObject(i);
                    if (one == null) {
                        continue;
                    }
                    ChapterMeta chapter = new ChapterMeta();
                    chapter.loadJson(one);
                    if (StringUtils.isBlank(chapter.cidx)) {
                        // A missing cidx is filled in by position. A full list uses i; an
                        // only-newest list continues after the existing chapters, so with 100
                        // existing chapters the third new one gets "102". i also counts array
                        // entries skipped as non-objects.
                        chapter.cidx = String.valueOf(mOnlyNewest ? mChapters.size() + i : i);
                    }
                    parsed.add(chapter);
                }
            }
            // An only-newest reply on an empty list takes the else branch, so its chapters become
            // the whole list. An only-newest reply with no chapters keeps the list unchanged,
            // while a full reply with none empties it.
            if (mOnlyNewest && !mChapters.isEmpty()) {
                if (!parsed.isEmpty()) {
                    // The first new chapter's cidx marks the splice point; an unparsable or
                    // negative value falls back to the current size, which means append. Example:
                    // with 100 chapters and new ones starting at "98", chapters 0–97 are kept and
                    // the new ones follow. A start beyond the size is capped by min, so all old
                    // chapters are kept.
                    int from = parseIndex(parsed.get(0).cidx, mChapters.size());
                    // The subList view is copied into a new ArrayList, so the merged list does not
                    // depend on the old one.
                    List<ChapterMeta> merged = new ArrayList<ChapterMeta>(mChapters.subList(0, Math.min(from, mChapters.size())));
                    merged.addAll(parsed);
                    mChapters = merged;
                }
            } else {
                mChapters = parsed;
            }
            mCreateTime = now();
        }

        private static int parseIndex(String s, int fallback) {
            try {
                // A null s throws NullPointerException here, which the catch also turns into the
                // fallback.
                int i = Integer.parseInt(s.trim());
                return i < 0 ? fallback : i;
            } catch (Exception e) {
                return fallback;
            }
        }

        /** The chapter at index i, null when i is out of range. */
        public ChapterMeta getChapter(int i) {
            if (i < 0 || i >= mChapters.size()) {
                return null;
            }
            return mChapters.get(i);
        }

        public int size() {
            return mChapters.size();
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        /** The cidx of the last chapter, "" for an empty list. */
        public String getLastChapterIndex() {
            // For an empty list size() - 1 is -1, which getChapter turns into null.
            ChapterMeta last = getChapter(mChapters.size() - 1);
            return last == null ? "" : last.cidx;
        }

        /** The id of the last chapter, "" for an empty list. */
        public String getLastChapterURLId() {
            ChapterMeta last = getChapter(mChapters.size() - 1);
            return last == null ? "" : last.id;
        }

        public String lastChapterTitle() {
            ChapterMeta last = getChapter(mChapters.size() - 1);
            return last == null ? null : last.title;
        }

        /** Bytes of the whole book's text; chapters of unknown size count as a typical chapter. */
        public long getTotalChapterSize() {
            long total = 0;
            for (ChapterMeta chapter : mChapters) {
                // Example: three chapters of sizes 5000, 0 and 3000 give 5000 + 8192 + 3000 =
                // 16192.
                total += chapter.size > 0 ? chapter.size : TYPICAL_CHAPTER_BYTES;
            }
            return total;
        }

        /** The chapter the server asks the reader to open, -1 for none. */
        public int getReadingChn() {
            return mReadChn;
        }

        public void setReadChn(int readChn) {
            this.mReadChn = readChn;
        }

        public String getSid() {
            return mSid;
        }

        public String getSite() {
            return mSite;
        }

        public String getSiteName() {
            return mSiteName;
        }

        public boolean isOnlyNewest() {
            return mOnlyNewest;
        }

        public void setOnlyNewest(boolean onlyNewest) {
            this.mOnlyNewest = onlyNewest;
        }

        /** Approximate memory taken by the list, in bytes. */
        public int getChapterListMemSize() {
            // 64 bytes of overhead for the list and its site strings, plus each chapter's memSize
            // estimate.
            int total = 64 + 2 * (len(mSid) + len(mSite) + len(mSiteName));
            for (ChapterMeta chapter : mChapters) {
                total += chapter.memSize();
            }
            return total;
        }
    }

    /**
     * One chapter's text. mType 0 = the raw source web page (HTML), 1 = processed text.
     */
    public static class ChapterContent implements Expirable, Serializable {
        private static final long serialVersionUID = 1L;
        public String mCid = "";
        public String mContent = "";
        public String mSid = "";
        public String mTitle = "";
        public String mUrl = "";
        /**
         * Defaults to 1, matching the default loadJson uses when "type" is absent.
         */
        public int mType = 1;
        private int mCreateTime = now();

        public ChapterContent() {
        }

        /** Never null. */
        public String getContent() {
            // Returns "" even if a caller has set the public mContent to null.
            return mContent == null ? "" : mContent;
        }

        @Override
        public void loadJson(JSONObject oneChapter) throws JSONException {
            if (oneChapter == null) {
                throw new JSONException("no chapter");
            }
            mCid = oneChapter.optString("cid", "");
            mTitle = oneChapter.optString("title", "");
            mContent = oneChapter.optString("content", "");
            mSid = oneChapter.optString("sid", "");
            mUrl = oneChapter.optString("url", "");
            mType = oneChapter.optInt("type", 1);
            mCreateTime = now();
        }

        @Override
        public boolean isExpired(int seconds) {
            return now() - mCreateTime >= seconds;
        }

        /** Approximate memory taken by the content, in bytes. */
        public int getChapterContentMemSize() {
            return 48 + 2 * (len(mCid) + len(mContent) + len(mSid) + len(mTitle) + len(mUrl));
        }
    }

    /**
     * A book as listed by search, top lists and shelves of other readers.
     */
    public static class BookInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id = "";
        public String name = "";
        public String author = "";
        public String classify = "";
        public String cover = "";
        public String description = "";
        public String lastChapter = "";
        public String site = "";
        public int chn;
        public int status;
        public int updatetime;

        public BookInfo() {
        }

        public String getId() {
            return id;
        }

        /**
         * Fills the fields present in the JSON ({id|bid, name, author, classify|clazz, cover, desc,
         * status, nch|total, uptime|timestamp, newest_title, site}) and keeps the others. Returns
         * true when the book then has an id and a name.
         */
        public boolean mergeFrom(JSONObject json) {
            if (json == null) {
                return false;
            }
            // pick takes the first key that is present and not JSON null, so "id" wins over "bid".
            // Example: {"bid":"7","name":"X"} on a new BookInfo sets id "7" and name "X", so the
            // method returns true.
            id = pick(json, id, "id", "bid");
            name = pick(json, name, "name");
            author = pick(json, author, "author");
            classify = pick(json, classify, "classify", "clazz");
            cover = pick(json, cover, "cover");
            description = pick(json, description, "desc");
            lastChapter = pick(json, lastChapter, "newest_title");
            site = pick(json, site, "site", "site_name");
            if (json.has("status")) {
                status = json.optInt("status", status);
            }
            // "nch" takes precedence over "total", and "uptime" over "timestamp". When neither key
            // is present, the current value is kept.
            if (json.has("nch")) {
                chn = json.optInt("nch", chn);
            } else if (json.has("total")) {
                chn = json.optInt("total", chn);
            }
            if (json.has("uptime")) {
                updatetime = json.optInt("uptime", updatetime);
            } else if (json.has("timestamp")) {
                updatetime = json.optInt("timestamp", updatetime);
            }
            return !StringUtils.isBlank(id) && !StringUtils.isBlank(name);
        }

        private static String pick(JSONObject json, String current, String... keys) {
            for (String key : keys) {
                // A key whose value is explicit JSON null is skipped in favour of the next key.
                // optString converts numbers to their string form.
                if (json.has(key) && !json.isNull(key)) {
                    return json.optString(key, current);
                }
            }
            return current;
        }

        public void loadJson(JSONObject json) throws JSONException {
            // Fields merged before the check stay set even when the exception is thrown.
            if (!mergeFrom(json)) {
                throw new JSONException("book without id or name");
            }
        }
    }
}
