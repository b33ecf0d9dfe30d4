/*
 * Holds one cached value, either a String in data or a byte array in byteData, and records which
 * of the two was filled in cacheType.
 */
package unnamed;

public class CacheData extends ExpirableRecord {
    public static final int TYPE_STRING = 1;
    public static final int TYPE_BYTEARRAY = 2;
    private static final long serialVersionUID = -8879285075258021745L;
    public String data;
    public byte[] byteData;
    /**
     * Set only by the constructor that was called, so it tells which payload field holds the
     * value; the other field stays null.
     */
    private final int cacheType;

    public CacheData(String value) {
        super();
        cacheType = TYPE_STRING;
        data = value;
    }

    public CacheData(byte[] data) {
        super();
        cacheType = TYPE_BYTEARRAY;
        this.byteData = data;
    }

    public int getCacheType() {
        return cacheType;
    }
}
