/*
 * Defines, in a holder that cannot be instantiated, the Persistable contract that ListenerLruCache
 * relies on for keying, saving and deleting its entries.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contracts of objects that are filled from server JSON and kept in a cache.
 */
public final class JsonCache {

    private JsonCache() {
    }

    /**
     * An object kept in a database-backed cache (ListenerLruCache): it loads itself from JSON,
     * knows its key and writes or deletes its own row.
     */
    public interface Persistable extends BookModels.Expirable {
        void loadJson(JSONObject json) throws JSONException;

        boolean isExpired(int seconds);

        String getKey();

        void save();

        void delete();

        /**
         * ListenerLruCache.put calls this on each value just before storing and saving it.
         */
        void updateLastModifyTime();
    }
}
