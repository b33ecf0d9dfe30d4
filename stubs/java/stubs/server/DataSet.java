/*
 * Stand-in server for the app's servers (test and start runs only, not part of the app):
 * the data set it answers from (stubs/data/books.json and app.json), and what the app has sent
 * it during the run (registered users, uploaded shelves, crash reports).
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import static stubs.server.StubServer.objects;
import static stubs.server.StubServer.strings;

public final class DataSet {

    /** A source site of books. */
    public static final class Site {
        public final String site;
        public final String siteName;

        Site(String site, String siteName) {
            this.site = site;
            this.siteName = siteName;
        }
    }

    /** One chapter, the same text at every source. */
    public static final class Chapter {
        public final String title;
        public final String text;

        Chapter(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /** A book at one source site: its id there (sid) and its update time. */
    public static final class Source {
        public final String sid;
        public final Site site;
        public final long updateTime;

        Source(String sid, Site site, long updateTime) {
            this.sid = sid;
            this.site = site;
            this.updateTime = updateTime;
        }
    }

    public static final class Book {
        public String bid;
        public String name;
        public String author;
        public String channel;
        public String classify;
        public List<String> tags = new ArrayList<String>();
        public String desc;
        public int status;
        public long timestamp;
        public long pvnum;
        public long collect;
        public int readMode;
        public List<Source> sources = new ArrayList<Source>();
        public List<Chapter> chapters = new ArrayList<Chapter>();

        public Source source(String sidOrSite) {
            for (Source s : sources) {
                if (s.sid.equals(sidOrSite) || s.site.site.equals(sidOrSite)) {
                    return s;
                }
            }
            return null;
        }

        public Source defaultSource() {
            return sources.get(0);
        }

        public String lastTitle() {
            return chapters.isEmpty() ? "" : chapters.get(chapters.size() - 1).title;
        }
    }

    /** A downloadable ebook made of a data-set book's text. */
    public static final class Ebook {
        public String gid;
        public String bid;
        public String name;
        public String author;
        public String category;
        public String descript;
        public String site;
        public long uptime;
        public long bookuv;
    }

    /** A registered reader. */
    public static final class User {
        public String id;
        public String username;
        public String nickname;
        public String passwordHash;
        public String mobile = "";
        public String email = "";
        public String avatar = "";
        public String q;
        public String t;
        public int exp;
        public int sex;
        public int lastModifyTime;
        public String taskInfo = "";
        public int registered;
        public String platform = "";
    }

    /** One book on a reader's shelf, as the app uploaded it. */
    public static final class ShelfEntry {
        public String bid;
        public int readerdate;
        public String cid = "";
        public int cidx = -1;
        public int readMode = 0;
        public int areaId = 0;
        public String areaName = "";
        public long modified;
    }

    public final List<Site> sites = new ArrayList<Site>();
    public final Map<String, Book> books = new LinkedHashMap<String, Book>();
    public final List<Ebook> ebooks = new ArrayList<Ebook>();
    public final List<JSONObject> reviews = new ArrayList<JSONObject>();
    public final JSONObject app;
    public final File dir;

    // ---- what the app sends during a run
    public final Map<String, User> usersByName = new ConcurrentHashMap<String, User>();
    public final Map<String, Map<String, ShelfEntry>> shelves = new ConcurrentHashMap<String, Map<String, ShelfEntry>>();
    public final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<String> requestLog = new CopyOnWriteArrayList<String>();
    private final AtomicInteger nextUserId = new AtomicInteger(50001);

    public DataSet(File dir) throws IOException, JSONException {
        this.dir = dir;
        JSONObject root = new JSONObject(read(new File(dir, "books.json")));
        for (JSONObject s : objects(root.optJSONArray("sites"))) {
            sites.add(new Site(s.optString("site"), s.optString("site_name")));
        }
        for (JSONObject b : objects(root.optJSONArray("books"))) {
            Book book = new Book();
            book.bid = b.optString("bid");
            book.name = b.optString("name");
            book.author = b.optString("author");
            book.channel = b.optString("channel");
            book.classify = b.optString("classify");
            book.tags = strings(b.optJSONArray("tags"));
            book.desc = b.optString("desc");
            book.status = b.optInt("status");
            book.timestamp = b.optLong("timestamp");
            book.pvnum = b.optLong("pvnum");
            book.collect = b.optLong("collect");
            book.readMode = b.optInt("read_mode");
            for (JSONObject s : objects(b.optJSONArray("sources"))) {
                Site site = site(s.optString("site"));
                book.sources.add(new Source(s.optString("sid"), site, s.optLong("update_time", book.timestamp)));
            }
            for (JSONObject c : objects(b.optJSONArray("chapters"))) {
                book.chapters.add(new Chapter(c.optString("title"), c.optString("text")));
            }
            books.put(book.bid, book);
        }
        for (JSONObject e : objects(root.optJSONArray("ebooks"))) {
            Ebook eb = new Ebook();
            eb.gid = e.optString("gid");
            eb.bid = e.optString("bid");
            eb.name = e.optString("name");
            eb.author = e.optString("author");
            eb.category = e.optString("category");
            eb.descript = e.optString("descript");
            eb.site = e.optString("site");
            eb.uptime = e.optLong("uptime");
            eb.bookuv = e.optLong("bookuv");
            ebooks.add(eb);
        }
        reviews.addAll(objects(root.optJSONArray("reviews")));
        app = new JSONObject(read(new File(dir, "app.json")));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public Site site(String site) {
        for (Site s : sites) {
            if (s.site.equals(site)) {
                return s;
            }
        }
        Site s = new Site(site, site);
        sites.add(s);
        return s;
    }

    public Book book(String bid) {
        return bid == null ? null : books.get(bid.trim());
    }

    /** The book and source of a site book id (sid), or null. */
    public Object[] bySid(String sid) {
        for (Book b : books.values()) {
            for (Source s : b.sources) {
                if (s.sid.equals(sid)) {
                    return new Object[]{b, s};
                }
            }
        }
        return null;
    }

    public Ebook ebook(String gid) {
        for (Ebook e : ebooks) {
            if (e.gid.equals(gid)) {
                return e;
            }
        }
        return null;
    }

    /** Books ordered by a key: pvnum, collect or timestamp (highest first). */
    public List<Book> sorted(final String key) {
        List<Book> list = new ArrayList<Book>(books.values());
        Collections.sort(list, (a, b) -> Long.compare(sortValue(b, key), sortValue(a, key)));
        return list;
    }

    private static long sortValue(Book b, String key) {
        if ("collect".equals(key)) {
            return b.collect;
        }
        if ("timestamp".equals(key)) {
            return b.timestamp;
        }
        return b.pvnum;
    }

    // ---- users

    public User userByToken(String t) {
        if (t == null || t.isEmpty()) {
            return null;
        }
        for (User u : usersByName.values()) {
            if (t.equals(u.t)) {
                return u;
            }
        }
        return null;
    }

    public User userById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (User u : usersByName.values()) {
            if (id.equals(u.id)) {
                return u;
            }
        }
        return null;
    }

    public User newUser(String username, String passwordHash, String nickname) {
        User u = new User();
        u.id = String.valueOf(nextUserId.getAndIncrement());
        u.username = username;
        u.nickname = nickname == null || nickname.isEmpty() ? username : nickname;
        u.passwordHash = passwordHash;
        u.registered = (int) (System.currentTimeMillis() / 1000);
        u.lastModifyTime = u.registered;
        issueToken(u);
        usersByName.put(username, u);
        return u;
    }

    /** Gives the user a fresh q (the user's key) and t (this login's token). */
    public void issueToken(User u) {
        u.q = "Q" + u.id;
        u.t = md5(u.id + ":" + System.nanoTime() + ":" + Math.random());
    }

    public Map<String, ShelfEntry> shelf(String owner) {
        Map<String, ShelfEntry> s = shelves.get(owner);
        if (s == null) {
            s = Collections.synchronizedMap(new LinkedHashMap<String, ShelfEntry>());
            shelves.put(owner, s);
        }
        return s;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
