/*
 * Fills a book's detail record from a JSON object: the shared book fields plus three counters that
 * only this subclass holds.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetail extends BookModels.BookInfo {
    private static final long serialVersionUID = 8625209880731585221L;
    
    public int collect;
    public int pvnum;
    public int future;
    
    
    /**
     * Keys id through nch use getString and getInt, so a missing one throws JSONException and
     * leaves the record half filled. The five optional keys are assigned only when present;
     * otherwise the field keeps its earlier value.
     */
    @Override
    public void loadJson(JSONObject jso) throws JSONException {
        id = jso.getString("id");
        name = jso.getString("name");
        author = jso.getString("author");
        description = jso.getString("desc");
        classify = jso.getString("classify");
        cover = jso.getString("cover");
        status = jso.getInt("status");
        chn = jso.getInt("nch");
        if(jso.has("uptime"))
            updatetime = jso.getInt("uptime");
        if(jso.has("newest_title"))
            lastChapter = jso.getString("newest_title");
        if(jso.has("collect"))
            collect = jso.getInt("collect");
        if(jso.has("pvnum"))
            pvnum = jso.getInt("pvnum");
        if(jso.has("future"))
            future = jso.getInt("future");
    }
}
