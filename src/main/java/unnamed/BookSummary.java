/*
 * Parses one book entry from a list response into public fields and derives a file name from it.
 * parseJson fills every field from fixed keys, removes bold tags from the name and dashes from the
 * site, and reports isValid. isValid needs name, author, gid, durl1 and link to be non-blank.
 * stripExtension removes a trailing .ebook, .zip or .rar part from a file name.
 */
package unnamed;

import org.json.JSONObject;

public class BookSummary {
    public String author;
    public String bookId;
    public String category;
    public String coverUrl;
    public String description;
    public String downloadUrl1;
    public String downloadUrl2;
    public String downloadUrl3;
    public String introUrl;
    public String link;
    public String name;
    public int rank;
    public int size;
    public String site;
    public int uptime;
    public int uv;
    public boolean flagged;

    public BookSummary() {
        this.flagged = false;
        this.rank = 0;
    }

    /**
     * optString returns empty text for missing keys, so absent fields become empty rather than
     * null; a name of <b>Foo</b> is stored as Foo.
     */
    public boolean parseJson(JSONObject obj) {
        if (obj == null) {
            return false;
        }
        this.link = obj.optString("link");
        this.name = obj.optString("name");
        if (!StringUtils.isBlank(this.name)) {
            this.name = this.name.replaceAll("<b>", "");
            this.name = this.name.replaceAll("</b>", "");
        }
        this.author = obj.optString("author");
        this.category = obj.optString("category");
        this.coverUrl = obj.optString("cover_url");
        this.description = obj.optString("descript");
        this.bookId = obj.optString("gid");
        this.introUrl = obj.optString("intro_url");
        this.uptime = obj.optInt("uptime");
        this.uv = obj.optInt("bookuv");
        this.downloadUrl1 = obj.optString("durl1");
        this.downloadUrl2 = obj.optString("durl2");
        this.downloadUrl3 = obj.optString("durl3");
        this.size = obj.optInt("size");
        this.site = obj.optString("site");
        // Dashes are removed, so a site of a-b-c is stored as abc.
        if (!StringUtils.isBlank(this.site)) {
            this.site = this.site.replaceAll("-", "");
        }
        return isValid();
    }

    public boolean isValid() {
        return (StringUtils.isBlank(this.name) || StringUtils.isBlank(this.author) || StringUtils.isBlank(this.bookId) || StringUtils.isBlank(this.downloadUrl1) || StringUtils.isBlank(this.link)) ? false : true;
    }

    /**
     * Fields are joined without null checks, so any field that has not been parsed appears as the
     * text null.
     */
    public String getFileName() {
        return this.name + "[" + this.site + "]" + "-" + this.link + ".ebook";
    }

    /**
     * For .ebook names longer than 23 characters, the last 23 characters are cut, so a
     * 30-character name keeps its first 7. .zip and .rar names lose only the 4-character
     * extension. Names too short to cut, and names with other endings, come back unchanged.
     */
    public static String stripExtension(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return fileName;
        }
        if (fileName.endsWith(".ebook")) {
            if (fileName.length() > 23) {
                return fileName.substring(0, fileName.length() - 23);
            }
            return fileName;
        } else if (!fileName.endsWith(".zip")) {
            if (!fileName.endsWith(".rar")) {
                return fileName;
            }
            if (fileName.length() > 4) {
                return fileName.substring(0, fileName.length() - 4);
            }
            return fileName;
        } else if (fileName.length() > 4) {
            return fileName.substring(0, fileName.length() - 4);
        } else {
            return fileName;
        }
    }
}
