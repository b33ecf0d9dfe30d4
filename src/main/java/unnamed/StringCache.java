/*
 * A cache whose string values are kept as files. putValue writes the value's bytes, in the
 * platform default charset, to the file named by the key, and getValue reads them back, returning
 * null on any failure.
 */
package unnamed;

import java.io.Serializable;

public class StringCache<K> extends BaseCache<K, String> {
    @Override
    protected boolean putValue(String key, Serializable value) {
        return writeString(key, (String)value);
    }

    @Override
    protected Serializable getValue(String key)
    {
        return readString(key);
    }

    public StringCache(String cacheName, int capacity)
    {
        super(cacheName, capacity);
    }

    protected String readString(String name)
    {
        try
        {
            return new String(AppFileStorage.getInstance().readFile(name));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    protected boolean writeString(String name, String data)
    {
        return AppFileStorage.getInstance().writeFile(name, data.getBytes());
    }
}
