/*
 * Holds one book's shelf entry: the last read chapter and page, read and update times, the shelf
 * area, and several display flags. updateChapter and updatePage move the reading position, setters
 * change the flags, and toV10 copies most of the entry into a new ReadRecord.
 */
package unnamed;

public class BookshelfItem extends ExpirableRecord {
    /**
     * toV10 stores the area as its ordinal, so reordering or inserting constants changes the
     * number written for existing areas.
     */
    public enum BookshelfArea{
        E_BOOKSHELF_AREA_BASE, // 普通区
        E_BOOKSHELF_AREA_FAT,
        E_BOOKSHELF_AREA_FAVORITES // 收藏专区
    }

    private static final long serialVersionUID = 505573378824622608L;

    /**
     * Passed to the ReadRecord constructor by toV10; reset empties it.
     */
    private String id = "";

    /// CHAPTER INFO
    // 最后阅读章节的index
    private int cidx = -1;
    // 最后阅读章节的offset
    private int cido = 0;
    // 最后阅读的页码
    private int pageIdx = -1;
    // 最近阅读时间
    private int readTimestamp = 0;
    // 更新时间
    private int updateTimestamp = 0;
    // cid, 即章节Id
    private String cid = "";
    // 章节名字
    private String cname = "";
    private BookshelfArea area_flag = BookshelfArea.E_BOOKSHELF_AREA_BASE;
    private boolean mHasNew = false;
    // 上次记录的章节总数
    private int lastTotal = 0;
    // 总的章节数量
    private int total = 0;

    /// END CHAPTER INFO

    private boolean secret = false; // 是否隐藏

    private boolean mIsLocalMode = false; // 是否为本地模式阅读
    private boolean mIsRecommended = false; // 是否为推荐书籍

    private boolean mIsAutoCache = false; //离线下载


    public BookshelfItem(String id){
        this.id = id;

    }

    /**
     * Returns the id, chapter position, timestamps, area, has-new flag, totals and auto-cache flag
     * to their initial values. secret, local mode and recommended keep their current values.
     */
    public void reset() {
        this.id = "";

        cidx = -1; // 最后阅读的章节的index
        cido = 0; // 最后阅读的章节偏移量(最后阅读页的开始位置)
        pageIdx = -1;
        readTimestamp = 0;
        updateTimestamp = 0;
        // CHAPTER INFO
        cid = "";

        cname = ""; // 章节名称
        area_flag = BookshelfArea.E_BOOKSHELF_AREA_BASE; // 所在区域
        mHasNew = false;

        lastTotal = 0;
        total = 0;
        mIsAutoCache = false;
    }

    public void updateBook(String id){
        this.id = id;

    }

    /**
     * Stamps readTimestamp with the current epoch time in seconds, which fits an int, and clears
     * the has-new flag because the book is being read. pageIdx and cido are left unchanged.
     */
    public void updateChapter(int cidx, String cid, String cname){
        this.cid = cid;
        this.cidx = cidx;
        this.cname = cname;
        this.readTimestamp = (int) (System.currentTimeMillis()/1000);
        mHasNew = false;
        notifyChanged();

    }

    public void setReadTimestamp(int timestamp){
        this.readTimestamp = timestamp;
    }

    public void setUpdateTimestamp(int timestamp){
        this.updateTimestamp = timestamp;
    }

    /**
     * Changes only the page index; the chapter and read time stay as they were.
     */
    public void updatePage(int pageIdx){
        this.pageIdx = pageIdx;

        notifyChanged();

    }

    public void setBookshelfArea(BookshelfArea area){
        area_flag = area;
        notifyChanged();
    }
    public void setHasNew(boolean flag){
        mHasNew = flag;
    }
    public int getCidx(){
        return this.cidx;
    }

    public String getId(){
        return this.id;
    }

    public int getPageIdx(){
        return this.pageIdx;
    }

    public String getCid(){
        return this.cid;
    }

    public String getCname(){
        return this.cname;
    }

    public int getReadTimestamp(){
        return this.readTimestamp;
    }

    public int getUpdateTimestamp(){
        return this.updateTimestamp;
    }

    public BookshelfArea getBookshelfArea(){
        return this.area_flag;
    }

    // secret
    public boolean getSecret(){
        return this.secret;
    }

    public void setSecret(boolean secret){
        this.secret = secret;
        notifyChanged();
    }

    public boolean isLocalMode() {
        return mIsLocalMode;
    }

    public void setLocalMode(boolean mIsLocalMode) {
        this.mIsLocalMode = mIsLocalMode;
    }

    public boolean isRecommended() {
        return mIsRecommended;
    }

    public void setRecommended(boolean mIsRecommended) {
        this.mIsRecommended = mIsRecommended;
    }

    public boolean isHasNew() {
        return mHasNew;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLastTotal() {
        return lastTotal;
    }

    public void setLastTotal(int lastTotal) {
        this.lastTotal = lastTotal;
    }

    public void setIsAutoCache(boolean mIsAutoCache) {
        this.mIsAutoCache = mIsAutoCache;
    }
    public boolean isAutoCache(){
        return this.mIsAutoCache;
    }

    /**
     * The record gets the position, offset, total, chapter name, both timestamps, the area
     * ordinal, and the secret, local-mode and auto-cache flags. Its record type is 1, and
     * setDeleteFlagAndOper receives 0 and an empty string. cid, lastTotal, the has-new flag and
     * the recommended flag are not copied.
     */
    public ReadRecord toV10(){
        ReadRecord v10 = new ReadRecord(id);
        v10.setCidx(this.cidx);
        v10.setCido(this.cido);
        v10.setPageIdxLocal(this.pageIdx);
        v10.setTotal(this.total);
        v10.setCname(this.cname);
        v10.setReadTimestamp(this.readTimestamp);
        v10.setUpdateTimestamp(this.updateTimestamp);
        v10.setAreaFlagLocal(this.area_flag.ordinal());
        v10.setSecretLocal(this.secret);
        v10.setLocalModeLocal(this.mIsLocalMode);
        v10.setAutoCache(this.mIsAutoCache);
        v10.setRecordType(1);
        v10.setDeleteFlagAndOper(0, "");
        return v10;
    }

    private void notifyChanged(){
    }

}
