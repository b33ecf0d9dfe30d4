/*
 * Stores a reader's position and cache state for one book as a row of the ReadRecord table, keyed
 * by id. Records arrive from server JSON through the JSON constructor and are reconciled with a
 * stored copy through mergeFrom. mergeFrom keeps the newer read position and chapter count and
 * recomputes the has-new flag. Plain setters write the changed column straight to the database
 * through updateField and updateFields. The Local setters, and several others such as setCidx and
 * setTotal, only change memory and rely on a later save.
 */
package unnamed;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "ReadRecord")
public class ReadRecord {
    private static final String TAG = "ig";
    @DatabaseField(defaultValue = "0")
    private int area_flag = 0;
    /**
     * areaName and status carry no DatabaseField, so they are not stored; status is filled from
     * JSON and is read by mergeFrom on the incoming record.
     */
    public String areaName = "";
    @DatabaseField(defaultValue = "")
    private String cid = "";
    /**
     * Read chapter index from readchapterid, -1 when unknown; getChapterIndex returns it.
     */
    @DatabaseField(defaultValue = "-1")
    private int cidx = -1;
    /**
     * Offset from readchapteroid; mergeFrom compares it against total to decide whether there is
     * something new.
     */
    @DatabaseField(defaultValue = "0")
    private int cido = 0;
    @DatabaseField(defaultValue = "")
    private String cname = "";
    @DatabaseField(defaultValue = "")
    private String mBookName = "";
    @DatabaseField(defaultValue = "0")
    private int mCacheChn = 0;
    @DatabaseField(defaultValue = "")
    private String mCacheLastTitle = "";
    @DatabaseField(defaultValue = "0")
    private int mCacheSize = 0;
    @DatabaseField(defaultValue = "0")
    private int mCacheStart = 0;
    @DatabaseField(defaultValue = "0")
    private int mCacheStatus = 0;
    @DatabaseField(defaultValue = "0")
    private int mDeleteFlag = 0;
    @DatabaseField(defaultValue = "false")
    private boolean mHasNew = false;
    @DatabaseField(defaultValue = "false")
    private boolean mIsAutoCache = false;
    @DatabaseField(defaultValue = "false")
    private boolean mIsAutoTrans = false;
    @DatabaseField(defaultValue = "false")
    private boolean mIsLocalMode = false;
    @DatabaseField(defaultValue = "1")
    private boolean mIsNoticeTrans = true;
    @DatabaseField(defaultValue = "false")
    private boolean mIsRecommended = false;
    @DatabaseField(defaultValue = "")
    private String mOperId = "";
    @DatabaseField(defaultValue = "1")
    private int mReadMode = 1;
    @DatabaseField(defaultValue = "0")
    private int mRecordType = 0;
    @DatabaseField(defaultValue = "")
    private String mSite = "";
    /**
     * -1 marks that no page index has been set yet.
     */
    @DatabaseField(defaultValue = "-1")
    private int pageIdx = -1;
    @DatabaseField(defaultValue = "0")
    private int readTimestamp = 0;
    @DatabaseField(defaultValue = "false")
    private boolean secret = false;
    private int status = 0;
    @DatabaseField(defaultValue = "0")
    private int total = 0;
    @DatabaseField(defaultValue = "0")
    private int updateTimestamp = 0;
    @DatabaseField(id = true)
    private String id;

    public ReadRecord() {}

    public ReadRecord(String id) {
        this.id = id;
    }

    /**
     * Fills fields only when gid is non-blank; otherwise the record keeps its defaults and isValid
     * stays false.
     */
    public ReadRecord(JSONObject obj) {
        this.id = obj.optString("gid");
        if (isValid()) {
            this.cidx = obj.optInt("readchapterid", -1);
            this.cido = obj.optInt("readchapteroid", 0);
            this.cid = obj.optString("cid", "");
            this.cname = obj.optString("cname", "");
            this.readTimestamp = obj.optInt("readerdate", 0);
            this.status = obj.optInt("status", 0);
            int now = TimeUtils.currentSeconds();
            // A read date later than now is clamped to now, so a future stamp cannot outrank every
            // later read when mergeFrom compares readTimestamp.
            if (this.readTimestamp > now) {
                this.readTimestamp = now;
            }
            this.updateTimestamp = obj.optInt("timestamp", 0);
            this.total = obj.optInt("total");
            this.mBookName = obj.optString("name", "");
            // Unlike the field default of 1, a missing read_mode gives -1 here, which mergeFrom
            // treats as giving no mode.
            this.mReadMode = obj.optInt("read_mode", -1);
            this.area_flag = obj.optInt("area_id", 0);
            // Negative area ids are clamped to 0.
            if (this.area_flag < 0) {
                this.area_flag = 0;
            }
            this.areaName = obj.optString("area_name");
            // force_read_mode 1 lifts mode 0 to 1; any other value leaves mode 0 as it is.
            if (this.mReadMode == 0 && obj.optInt("force_read_mode", -1) == 1) {
                LogUtil.error(TAG, "Read mode changed from 0 to 1");
                this.mReadMode = 1;
            }
        }
    }

    /**
     * Merges an incoming record into this one and returns whether anything changed. It starts from
     * the current mHasNew, so a record already flagged as new always reports a change.
     */
    public boolean mergeFrom(ReadRecord other) {
        boolean hasChange = this.mHasNew;
        if (other.readTimestamp > this.readTimestamp) {
            this.cidx = other.cidx;
            this.cido = other.cido;
            this.cid = other.cid;
            this.cname = other.cname;
            this.readTimestamp = other.readTimestamp;
            hasChange = true;
        }
        // The chapter count only grows: it needs both a newer update time and a larger total.
        if (other.updateTimestamp > this.updateTimestamp && this.total < other.total) {
            this.updateTimestamp = other.updateTimestamp;
            this.total = other.total;
            hasChange = true;
        }
        // Has-new is set only when the update is newer than the last read, the update time is
        // nonzero, cido is below total and the incoming status is 0. For example, update 200, read
        // 150, cido 10, total 12 and status 0 give true. Any update newer than the read counts as
        // a change.
        if (this.updateTimestamp > this.readTimestamp) {
            if (this.updateTimestamp == 0 || this.cido >= this.total || other.status != 0) {
                this.mHasNew = false;
            } else {
                this.mHasNew = true;
            }
            hasChange = true;
        } else {
            this.mHasNew = false;
        }
        if (this.mRecordType != other.mRecordType) {
            this.mRecordType = other.mRecordType;
            hasChange = true;
        }
        if (this.mDeleteFlag != other.mDeleteFlag) {
            this.mDeleteFlag = other.mDeleteFlag;
            hasChange = true;
        }
        // The read mode is taken from other unless other has -1, this record has 0, or the two
        // already match; a mode of 0 here is never replaced by a merge.
        if (other.mReadMode == -1 || this.mReadMode == 0 || this.mReadMode == other.mReadMode) {
            return hasChange;
        }
        this.mReadMode = other.mReadMode;
        return true;
    }

    public boolean isValid() {
        return !StringUtils.isBlank(this.id);
    }

    /**
     * Updates memory and writes all seven changed columns in one UPDATE; the read time becomes now
     * and has-new is cleared.
     */
    public void updateReadPosition(int cidx, int cido, String cid, String cname, String site) {
        Map<String, Object> values = new HashMap();
        this.cid = cid;
        this.cidx = cidx;
        this.cido = cido;
        this.cname = cname;
        this.readTimestamp = TimeUtils.currentSeconds();
        this.mHasNew = false;
        this.mSite = site;
        values.put("cid", this.cid);
        values.put("cidx", Integer.valueOf(this.cidx));
        values.put("cido", Integer.valueOf(this.cido));
        values.put("cname", this.cname);
        values.put("readTimestamp", Integer.valueOf(this.readTimestamp));
        values.put("mHasNew", Boolean.valueOf(this.mHasNew));
        values.put("mSite", this.mSite);
        // The cast holds because values was built as a HashMap.
        updateFields((HashMap) values);
    }

    public void setCidx(int cidx) {
        this.cidx = cidx;
    }

    public void setCido(int cido) {
        this.cido = cido;
    }

    /**
     * Writes the column at once, while setPageIdxLocal only changes memory; the other setter pairs
     * split the same way.
     */
    public void setPageIdx(int idx) {
        this.pageIdx = idx;
        updateField("pageIdx", Integer.valueOf(this.pageIdx));
    }

    public void setPageIdxLocal(int idx) {
        this.pageIdx = idx;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setAreaFlag(int flag) {
        this.area_flag = flag;
        updateField("area_flag", Integer.valueOf(this.area_flag));
    }

    public void setAreaFlagLocal(int flag) {
        this.area_flag = flag;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
        updateField("secret", Boolean.valueOf(this.secret));
    }

    public void setSecretLocal(boolean secret) {
        this.secret = secret;
    }

    public void setReadTimestamp(int timestamp) {
        this.readTimestamp = timestamp;
    }

    public void setUpdateTimestamp(int timestamp) {
        this.updateTimestamp = timestamp;
    }

    public void setHasNew(boolean hasnew) {
        this.mHasNew = hasnew;
    }

    public void setLocalMode(boolean isLocalMode) {
        this.mIsLocalMode = isLocalMode;
        updateField("mIsLocalMode", Boolean.valueOf(this.mIsLocalMode));
    }

    public void setLocalModeLocal(boolean isLocalMode) {
        this.mIsLocalMode = isLocalMode;
    }

    public void setRecommended(boolean isRecommended) {
        this.mIsRecommended = isRecommended;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setReadMode(int mode) {
        this.mReadMode = mode;
        updateField("mReadMode", Integer.valueOf(this.mReadMode));
    }

    public void setReadModeLocal(int mode) {
        this.mReadMode = mode;
    }

    public void setCacheStatus(int status) {
        this.mCacheStatus = status;
        updateField("mCacheStatus", Integer.valueOf(this.mCacheStatus));
    }

    public void setCacheSize(int size) {
        this.mCacheSize = size;
        updateField("mCacheSize", Integer.valueOf(this.mCacheSize));
    }

    public void setCacheStart(int start) {
        this.mCacheStart = start;
        updateField("mCacheStart", Integer.valueOf(this.mCacheStart));
    }

    public void setCacheChn(int chn) {
        this.mCacheChn = chn;
        updateField("mCacheChn", Integer.valueOf(this.mCacheChn));
    }

    /**
     * Blank titles are ignored, so this setter never clears a stored title.
     */
    public void setCacheLastTitle(String lastTitle) {
        if (!StringUtils.isBlank(lastTitle)) {
            this.mCacheLastTitle = lastTitle;
            updateField("mCacheLastTitle", lastTitle);
        }
    }

    public void setAutoCache(boolean autoCache) {
        this.mIsAutoCache = autoCache;
    }

    public void setAutoTrans(boolean autoTrans) {
        this.mIsAutoTrans = autoTrans;
        updateField("mIsAutoTrans", Boolean.valueOf(autoTrans));
    }

    public void setAutoTransLocal(boolean autoTrans) {
        this.mIsAutoTrans = autoTrans;
    }

    public void setNoticeTrans(boolean noticeTrans) {
        this.mIsNoticeTrans = noticeTrans;
        updateField("mIsNoticeTrans", Boolean.valueOf(noticeTrans));
    }

    /**
     * Changes memory only; the values are stored on the next save.
     */
    public void setDeleteFlagAndOper(int flag, String operId) {
        this.mDeleteFlag = flag;
        this.mOperId = operId;
    }

    /**
     * Clears the three cache fields in memory only, leaving mCacheChn and mCacheLastTitle as they
     * are; resetCacheAll also writes them.
     */
    public void resetCache() {
        this.mCacheStatus = 0;
        this.mCacheSize = 0;
        this.mCacheStart = 0;
    }

    public void resetCacheAll() {
        resetCache();
        Map<String, Object> values = new HashMap();
        values.put("mCacheStatus", Integer.valueOf(0));
        values.put("mCacheSize", Integer.valueOf(0));
        values.put("mCacheStart", Integer.valueOf(0));
        updateFields((HashMap) values);
    }

    public void setRecordType(int flag) {
        this.mRecordType = flag;
    }

    public void setBookName(String name) {
        this.mBookName = name;
    }

    public int getCidx() {
        return this.cidx;
    }

    public int getCido() {
        return this.cido;
    }

    public String getId() {
        return this.id;
    }

    public int getPageIdx() {
        return this.pageIdx;
    }

    public String getCid() {
        return this.cid;
    }

    public String getCname() {
        return this.cname;
    }

    public int getReadTimestamp() {
        return this.readTimestamp;
    }

    public int getUpdateTimestamp() {
        return this.updateTimestamp;
    }

    public int getAreaFlag() {
        return this.area_flag;
    }

    public boolean isSecret() {
        return this.secret;
    }

    public boolean isLocalMode() {
        return this.mIsLocalMode;
    }

    public int getReadMode() {
        return this.mReadMode;
    }

    public boolean isRecommended() {
        return this.mIsRecommended;
    }

    public boolean hasNew() {
        return this.mHasNew;
    }

    public String getBookName() {
        return this.mBookName;
    }

    public String getSite() {
        return this.mSite;
    }

    public String getCacheLastTitle() {
        return this.mCacheLastTitle;
    }

    public boolean isNoticeTrans() {
        return this.mIsNoticeTrans;
    }

    public boolean isDeleted() {
        return this.mDeleteFlag == 1;
    }

    /**
     * Only operator ids starting with qid are checked. A qid caller matches only a record holding
     * the same qid-prefixed id, and any other caller matches every record. For example, qid5
     * against a stored qid5 gives true, against a blank one false, and a blank caller gives true.
     */
    public boolean matchesOperId(String operId) {
        if (!StringUtils.isBlank(operId) && operId.startsWith("qid")) {
            if (!StringUtils.isBlank(this.mOperId) && this.mOperId.startsWith("qid")) {
                return this.mOperId.equals(operId);
            }
            return false;
        }
        return true;
    }

    public boolean isRecordTypeOne() {
        return this.mRecordType == 1;
    }

    public int getCacheSize() {
        return this.mCacheSize;
    }

    /**
     * Divides mCacheSize by 1024 and formats it with two decimals, so 2048 gives 2.00MB; zero
     * gives an empty string.
     */
    public String getCacheSizeText() {
        if (this.mCacheSize == 0) {
            return "";
        }
        return TaskUtils.format("%.2fMB", new Object[]{Float.valueOf(this.mCacheSize / 1024.0F)});
    }

    public int getCacheStatus() {
        return this.mCacheStatus;
    }

    public int getCacheStart() {
        return this.mCacheStart;
    }

    public boolean isAutoTrans() {
        return this.mIsAutoTrans;
    }

    // Other names the callers use for the members above.

    public String getBookId() {
        return getId();
    }

    /** Local books carry their file path in cid. */
    public String getFilePath() {
        return getCid();
    }

    /** 0 = native source, 1 = web page source. */
    public int getSourceType() {
        return getReadMode();
    }

    public int getFileType() {
        return getAreaFlag();
    }

    public void setFileType(int flag) {
        setAreaFlag(flag);
    }

    public void setLocalSecret(boolean secret) {
        setSecretLocal(secret);
    }

    public int getUpdateTime() {
        return getUpdateTimestamp();
    }

    public boolean hasUpdate() {
        return hasNew();
    }

    public int getChapterIndex() {
        return getCidx();
    }

    public void setChapterIndex(int cidx) {
        setCidx(cidx);
    }

    /**
     * Returns the cache status, not the status read from JSON.
     */
    public int getStatus() {
        return getCacheStatus();
    }

    public int getSize() {
        return getCacheSize();
    }

    /** Records keep no per-book mute flag, so update badges are never muted. */
    public boolean isUpdateMuted() {
        return false;
    }

    /**
     * createOrUpdate writes every DatabaseField column, including values changed only by the Local
     * setters.
     */
    public void save() {
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookshelfDao().createOrUpdate(this);
    }

    public void updateField(String field, Object value) {
        Map<String, Object> values = new HashMap();
        values.put(field, value);
        updateFields((HashMap) values);
    }

    /**
     * Builds one UPDATE from column names and values: {cidx=3, cname=A} gives update ReadRecord
     * set cidx = ? ,cname = ? WHERE id = ?; with the arguments 3, A and the id, though HashMap
     * order may vary. Keys are placed in the SQL text directly, so they must be column names. A
     * null or empty map does nothing, and database errors are logged, not thrown.
     */
    public void updateFields(HashMap<String, Object> values) {
        if (values != null && values.size() > 0) {
            String sql = "update ReadRecord set ";
            // column values are bound as statement arguments; booleans are stored as 1/0
            List<String> args = new ArrayList<>();
            boolean isFirst = true;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (!isFirst) {
                    sql = new StringBuilder(String.valueOf(sql)).append(",").toString();
                }
                Object obj = entry.getValue();
                sql = new StringBuilder(String.valueOf(sql)).append((String) entry.getKey()).append(" = ? ").toString();
                if (obj instanceof Boolean) {
                    if (((Boolean) obj).booleanValue()) {
                        args.add("1");
                    } else {
                        args.add("0");
                    }
                } else {
                    args.add(String.valueOf(entry.getValue()));
                }
                isFirst = false;
            }
            try {
                sql = new StringBuilder(String.valueOf(sql)).append("WHERE id = ?;").toString();
                // The id is bound last to match the WHERE placeholder; String.valueOf turns a null
                // id into the text null.
                args.add(String.valueOf(this.id));
                OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookshelfDao().executeRaw(sql, args.toArray(new String[0]));
            } catch (Exception e) {
                LogUtil.logException("sql", e);
            }
        }
    }
}
