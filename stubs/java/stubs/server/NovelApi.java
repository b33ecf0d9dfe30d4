/*
 * Stand-in server for the app's servers (test and start runs only, not part of the app):
 * the novel answers of novel-api.example (search, book intro, chapter lists and contents,
 * change source, top lists, tag lists, recommendations, reviews, the reader's shelf) and the
 * source sites' chapter pages. All computed from the data set and what the app sent.
 */
package stubs.server;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.DataSet.Book;
import stubs.server.DataSet.Chapter;
import stubs.server.DataSet.ShelfEntry;
import stubs.server.DataSet.Source;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;
import unnamed.TopListMessage;

import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.strings;

public final class NovelApi {

    static final String HOST = "http://novel-api.example";

    private final DataSet data;

    NovelApi(DataSet data) {
        this.data = data;
    }

    // ------------------------------------------------------------------ shared shapes

    static String cover(Book b) {
        return HOST + "/cover/" + b.bid + ".png";
    }

    static String cid(Source s, int n) {
        return s.sid + "-" + n;
    }

    /** A chapter's page at its source site (a host of its own, mapped to this server). */
    static String chapterUrl(Source s, int n) {
        return "http://" + s.site.site + "/book/" + s.sid + "/" + n + ".html";
    }

    static String listUrl(Source s) {
        return "http://" + s.site.site + "/book/" + s.sid + "/";
    }

    /** The chapter text as the reader shows it: indented paragraphs. */
    static String content(Chapter c) {
        StringBuilder b = new StringBuilder();
        for (String para : c.text.split("\n")) {
            if (para.trim().isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append("\u3000\u3000").append(para.trim());
        }
        return b.toString();
    }

    /** A book as the lists read it (BookDetail / search results). */
    static JSONObject detail(Book b) {
        return obj("id", b.bid, "name", b.name, "author", b.author, "desc", b.desc,
                "classify", b.classify, "cover", cover(b), "status", b.status, "nch", b.chapters.size(),
                "uptime", b.timestamp, "newest_title", b.lastTitle(), "collect", b.collect,
                "pvnum", b.pvnum, "future", 0);
    }

    /** A book's record at one source (BookMeta.parseGlobalJson). */
    static JSONObject meta(Book b, Source s) {
        return obj("bid", b.bid, "name", b.name, "author", b.author, "desc", b.desc, "cover", cover(b),
                "status", b.status, "clazz", b.classify, "read_mode", b.readMode, "timestamp", s.updateTime,
                "total", b.chapters.size(), "sid", s.sid, "site_name", s.site.siteName, "site", s.site.site,
                "listurl", listUrl(s), "ext", obj("latestCh", obj("title", b.lastTitle())));
    }

    static JSONObject sourceJson(Book b, Source s) {
        return obj("site_name", s.site.siteName, "sid", s.sid, "site", s.site.site,
                "last_chapter_title", b.lastTitle(), "latest", b.lastTitle(),
                "chapter_count", b.chapters.size(), "update_time", s.updateTime);
    }

    static JSONObject chapterJson(Book b, Source s, int index) {
        Chapter c = b.chapters.get(index);
        int n = index + 1;
        return obj("id", cid(s, n), "cido", String.valueOf(n), "cidx", String.valueOf(index), "title", c.title,
                "url", chapterUrl(s, n), "sid", s.sid, "site", s.site.site,
                "size", content(c).getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
    }

    private static JSONObject page(List<Book> books, int start, int n) {
        List<Object> out = new ArrayList<Object>();
        if (start < 0) {
            start = 0;
        }
        if (n <= 0) {
            n = 10;
        }
        for (int i = start; i < books.size() && i < start + n; i++) {
            out.add(detail(books.get(i)));
        }
        return obj("errno", 0, "total", books.size(), "data", out);
    }

    private static boolean contains(String text, String kw) {
        return text != null && kw != null && !kw.isEmpty() && text.toLowerCase().contains(kw.toLowerCase());
    }

    /** Books matching a query: "name:(kw)", "author:(kw)", "tags:(kw)" or plain words. */
    List<Book> find(String query) {
        String q = query == null ? "" : query.trim();
        String field = "";
        int colon = q.indexOf(':');
        if (colon > 0 && q.substring(0, colon).matches("[a-z]+")) {
            field = q.substring(0, colon);
            q = q.substring(colon + 1).trim();
        }
        if (q.startsWith("(") && q.endsWith(")")) {
            q = q.substring(1, q.length() - 1).trim();
        }
        List<Book> out = new ArrayList<Book>();
        for (Book b : data.sorted("pvnum")) {
            boolean hit;
            switch (field) {
                case "name":
                    hit = contains(b.name, q);
                    break;
                case "author":
                    hit = contains(b.author, q);
                    break;
                case "tags":
                case "tag":
                    hit = hasTag(b, q);
                    break;
                default:
                    hit = contains(b.name, q) || contains(b.author, q) || hasTag(b, q) || contains(b.desc, q);
            }
            if (hit) {
                out.add(b);
            }
        }
        return out;
    }

    private static boolean hasTag(Book b, String tag) {
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        if (tag.equalsIgnoreCase(b.classify)) {
            return true;
        }
        for (String t : b.tags) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ search and lists

    /** NOVEL_SEARCH_URL: q=name:(kw)|author:(kw)|tags:(kw), start, n. */
    Resp search(Req r) throws JSONException {
        String q = r.p("q");
        List<Book> hits = find(q);
        String kw = q.replaceAll("^[a-z]+:", "").replaceAll("^\\((.*)\\)$", "$1").trim();
        JSONObject res = page(hits, r.i("start", 0), r.i("n", 10));
        JSONArray rows = res.getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            String name = m.getString("name");
            if (!kw.isEmpty() && name.contains(kw)) {
                m.put("name", name.replace(kw, "<em>" + kw + "</em>"));
            }
        }
        return Resp.json(res);
    }

    /** SEARCH_TAG_URL: the tags and titles readers look for most (by the books' page views). */
    Resp hotTags(Req r) {
        Map<String, Long> weight = new LinkedHashMap<String, Long>();
        for (Book b : data.books.values()) {
            for (String t : b.tags) {
                Long w = weight.get(t);
                weight.put(t, (w == null ? 0 : w) + b.pvnum);
            }
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(weight.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        Set<String> words = new LinkedHashSet<String>();
        for (Book b : data.sorted("pvnum")) {
            words.add(b.name);
        }
        for (Map.Entry<String, Long> e : entries) {
            words.add(e.getKey());
        }
        int max = data.app.optInt("hotwords_max", 16);
        List<Object> out = new ArrayList<Object>();
        for (String w : words) {
            if (out.size() >= max) {
                break;
            }
            out.add(w);
        }
        return Resp.json(obj("errno", 0, "data", out));
    }

    /** SEARCH_SUGGEST_URL: kw -> words of titles, authors and tags. */
    Resp suggest(Req r) {
        String kw = r.p("kw").trim();
        List<Object> out = new ArrayList<Object>();
        Set<String> seen = new LinkedHashSet<String>();
        for (Book b : data.sorted("pvnum")) {
            if (contains(b.name, kw) && seen.add("name:" + b.name)) {
                out.add(obj("word", b.name, "id", b.bid, "category", "name"));
            }
        }
        for (Book b : data.sorted("pvnum")) {
            if (contains(b.author, kw) && seen.add("author:" + b.author)) {
                out.add(obj("word", b.author, "id", b.author, "category", "author"));
            }
            for (String t : b.tags) {
                if (contains(t, kw) && seen.add("tag:" + t)) {
                    out.add(obj("word", t, "id", t, "category", "tag"));
                }
            }
        }
        return Resp.json(obj("errno", 0, "result", out.size() > 10 ? out.subList(0, 10) : out));
    }

    /** TOPLISTURL / HOTQUERYSURL / SEARCHURL (appNovelList): a named list or a search. */
    Resp novelList(Req r) {
        String q = r.p("q");
        JSONObject rule = data.app.optJSONObject("toplists").optJSONObject("lists").optJSONObject(q);
        List<Book> books = rule == null ? find(q) : ranked(rule, "");
        return Resp.json(page(books, r.i("start", 0), r.i("n", 30)));
    }

    /** AUTHOR_BOOKS_URL: an author's books. */
    Resp authorBooks(Req r) {
        String author = r.p("q").trim();
        List<Book> out = new ArrayList<Book>();
        for (Book b : data.sorted("pvnum")) {
            if (b.author.equals(author)) {
                out.add(b);
            }
        }
        return Resp.json(page(out, r.i("start", 0), r.i("n", 100)));
    }

    /** BOOKLIST_CATEGORY_URL: books of a tag, optionally by status, sorted. */
    Resp tagList(Req r) {
        String tag = r.p("tags[]");
        if (tag.isEmpty()) {
            tag = r.p("tags");
        }
        String q = r.p("q");
        String sort = r.p("sort").toLowerCase();
        String key = sort.contains("new") || sort.contains("time") || sort.contains("up") ? "timestamp"
                : sort.contains("collect") || sort.contains("mark") ? "collect" : "pvnum";
        String status = r.p("status").trim();
        List<Book> out = new ArrayList<Book>();
        for (Book b : data.sorted(key)) {
            boolean hit = tag.isEmpty() ? (q.isEmpty() || hasTag(b, q) || contains(b.name, q)) : hasTag(b, tag);
            if (hit && (status.isEmpty() || !status.matches("\\d+") || Integer.parseInt(status) == b.status)) {
                out.add(b);
            }
        }
        return Resp.json(page(out, r.i("start", 0), r.i("n", 10)));
    }

    /** The books of a list rule ({sort, status}) within a channel ("" = all). */
    List<Book> ranked(JSONObject rule, String channel) {
        String sort = rule.optString("sort", "pvnum");
        long status = rule.optLong("status", -1);
        List<Book> out = new ArrayList<Book>();
        for (Book b : data.sorted(sort)) {
            if (status >= 0 && b.status != status) {
                continue;
            }
            if (!channel.isEmpty() && !channel.equals(b.channel)) {
                continue;
            }
            out.add(b);
        }
        return out;
    }

    /**
     * TOPLIST_CATEGORY_URL: a category label (nanshengxiang ...) answers a protobuf
     * TopListMessage.TopListCategory; any other type is a list query answered as JSON.
     */
    Resp top(Req r) throws JSONException {
        String type = r.p("type");
        JSONObject toplists = data.app.optJSONObject("toplists");
        JSONObject categories = toplists.optJSONObject("categories");
        JSONObject lists = toplists.optJSONObject("lists");
        int start = r.i("start", 0);
        int n = r.i("n", 6);
        if (categories.has(type)) {
            return Resp.protobuf(topCategory(categories.optJSONObject(type), lists, start, n).toByteArray());
        }
        List<Book> books;
        if (lists.has(type)) {
            books = ranked(lists.optJSONObject(type), "");
            if ("1".equals(lists.optJSONObject(type).optString("listtype"))) {
                return Resp.json(authorPage(books, start, n));
            }
        } else {
            books = find("tags:(" + type + ")");
            if (books.isEmpty()) {
                books = find(type);
            }
        }
        return Resp.json(page(books, start, n));
    }

    /** An author list as JSON: one row per author (name = the author, desc = the best-known book), by the rule's order. */
    private static JSONObject authorPage(List<Book> books, int start, int n) throws JSONException {
        List<Book> firsts = new ArrayList<Book>();
        Set<String> seen = new LinkedHashSet<String>();
        for (Book b : books) {
            if (seen.add(b.author)) {
                firsts.add(b);
            }
        }
        JSONObject res = page(firsts, start, n);
        JSONArray rows = res.getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            m.put("desc", "代表作《" + m.getString("name") + "》");
            m.put("name", m.getString("author"));
        }
        return res;
    }

    private DynamicMessage topCategory(JSONObject category, JSONObject lists, int start, int n) {
        Descriptors.Descriptor bookType = TopListMessage.getDescriptor().findMessageTypeByName("BookInfo");
        Descriptors.Descriptor listType = TopListMessage.getDescriptor().findMessageTypeByName("TopList");
        Descriptors.Descriptor catType = TopListMessage.getDescriptor().findMessageTypeByName("TopListCategory");
        String channel = category.optString("channel");
        DynamicMessage.Builder cat = DynamicMessage.newBuilder(catType);
        cat.setField(catType.findFieldByName("rescode"), 0);
        cat.setField(catType.findFieldByName("msg"), "ok");
        if (n <= 0) {
            n = 6;
        }
        for (String id : strings(category.optJSONArray("lists"))) {
            JSONObject rule = lists.optJSONObject(id);
            if (rule == null) {
                continue;
            }
            boolean authors = "1".equals(rule.optString("listtype"));
            DynamicMessage.Builder list = DynamicMessage.newBuilder(listType);
            list.setField(listType.findFieldByName("listname"), rule.optString("name", id));
            list.setField(listType.findFieldByName("listid"), id);
            list.setField(listType.findFieldByName("listtype"), authors ? "1" : "0");
            Set<String> authorsSeen = new LinkedHashSet<String>();
            List<Book> books = ranked(rule, channel);
            int shown = 0;
            for (int i = Math.max(0, start); i < books.size() && shown < n; i++) {
                Book b = books.get(i);
                if (authors && !authorsSeen.add(b.author)) {
                    continue;
                }
                DynamicMessage.Builder info = DynamicMessage.newBuilder(bookType);
                info.setField(bookType.findFieldByName("name"), authors ? b.author : b.name);
                info.setField(bookType.findFieldByName("author"), b.author);
                info.setField(bookType.findFieldByName("classify"), b.classify);
                info.setField(bookType.findFieldByName("desc"), authors ? "代表作《" + b.name + "》" : b.desc);
                info.setField(bookType.findFieldByName("nch"), String.valueOf(b.chapters.size()));
                info.setField(bookType.findFieldByName("status"), String.valueOf(b.status));
                info.setField(bookType.findFieldByName("cover"), cover(b));
                info.setField(bookType.findFieldByName("id"), b.bid);
                list.addRepeatedField(listType.findFieldByName("books"), info.build());
                shown++;
            }
            cat.addRepeatedField(catType.findFieldByName("toplists"), list.build());
        }
        return cat.build();
    }

    /** BOOKSUGGESTURL / BOOK_PR_URL: books sharing tags with the given ones (bid may list several). */
    Resp recommend(Req r) {
        Set<String> given = new LinkedHashSet<String>();
        for (String id : r.p("bid").split(",")) {
            if (!id.trim().isEmpty()) {
                given.add(id.trim());
            }
        }
        Set<String> tags = new LinkedHashSet<String>();
        for (String id : given) {
            Book b = data.book(id);
            if (b != null) {
                tags.addAll(b.tags);
                tags.add(b.classify);
            }
        }
        List<Book> candidates = new ArrayList<Book>();
        for (Book b : data.sorted("pvnum")) {
            if (!given.contains(b.bid)) {
                candidates.add(b);
            }
        }
        final Set<String> wanted = tags;
        candidates.sort((a, b) -> Integer.compare(shared(b, wanted), shared(a, wanted)));
        int max = r.i("max", 6);
        List<Object> recc = new ArrayList<Object>();
        for (Book b : candidates) {
            if (recc.size() >= max) {
                break;
            }
            recc.add(obj("name", b.name, "bid", b.bid, "classify", b.classify, "cover", cover(b),
                    "desc", b.desc, "status", b.status, "author", b.author));
        }
        return Resp.json(obj("errno", "0", "data", obj("err_code", 0, "recc", recc)));
    }

    private static int shared(Book b, Set<String> tags) {
        int n = tags.contains(b.classify) ? 1 : 0;
        for (String t : b.tags) {
            if (tags.contains(t)) {
                n++;
            }
        }
        return n;
    }

    /** BOOKREVIEW_TOP_URL: the most liked reviews of a book (zone = bid, maybe with "100" before it). */
    Resp topReviews(Req r) {
        String zone = r.p("zone");
        Book b = data.book(zone);
        if (b == null && zone.startsWith("100")) {
            b = data.book(zone.substring(3));
        }
        List<JSONObject> hits = new ArrayList<JSONObject>();
        if (b != null) {
            for (JSONObject rv : data.reviews) {
                if (b.bid.equals(rv.optString("bid"))) {
                    hits.add(rv);
                }
            }
        }
        hits.sort((x, y) -> Long.compare(y.optLong("likes"), x.optLong("likes")));
        int limit = r.i("limit", 3);
        List<Object> out = new ArrayList<Object>();
        for (JSONObject rv : hits) {
            if (out.size() >= limit) {
                break;
            }
            out.add(obj("id", rv.optLong("id"), "title", rv.optString("title"),
                    "content", rv.optString("content"), "likes", rv.optLong("likes"),
                    "replies", rv.optLong("replies"), "name", rv.optString("name")));
        }
        return Resp.json(obj("errno", 0, "total", hits.size(), "data", out));
    }

    // ------------------------------------------------------------------ one book

    private Source pickSource(Book b, String... wanted) {
        for (String w : wanted) {
            if (w != null && !w.trim().isEmpty()) {
                Source s = b.source(w.trim());
                if (s != null) {
                    return s;
                }
            }
        }
        return b.defaultSource();
    }

    /** WAP_BOOK_INTRO_URL / BOOKINTROURL: meta, sources and ebook editions. */
    Resp bookIntro(Req r) {
        Book b = data.book(r.p("bid"));
        if (b == null) {
            return Resp.json(obj("errno", 11, "msg", "no such book"));
        }
        Source s = pickSource(b, r.p("did"), r.p("mysite"));
        List<Object> sources = new ArrayList<Object>();
        for (Source x : b.sources) {
            sources.add(sourceJson(b, x));
        }
        List<Object> ebooks = new ArrayList<Object>();
        for (DataSet.Ebook e : data.ebooks) {
            if (e.bid.equals(b.bid)) {
                ebooks.add(AppApi.ebookJson(e));
            }
        }
        return Resp.json(obj("errno", 0, "isglobal", true, "total", b.chapters.size(),
                "data", obj("book", meta(b, s)), "sources", sources,
                "ebooks", obj("total", ebooks.size(), "data", ebooks)));
    }

    /**
     * WAP_CHAPTER_LIST_URL / CHAPTERLISTURL: the chapter list at the asked site. With
     * req_newest=1 and the app's last chapter index at that same site, only the chapters from
     * that index on are sent ("newest":1).
     */
    Resp chapterList(Req r) {
        Book b = data.book(r.p("bid"));
        if (b == null) {
            return Resp.json(obj("errno", 0, "err_code", 14, "data", obj()));
        }
        Source s = pickSource(b, r.p("did"), r.p("site"), r.p("mysite")); // did: the source the app switches to
        int from = 0;
        boolean newest = false;
        int last = r.i("mylastcidx", -1);
        if (r.i("req_newest", 0) == 1 && last >= 0 && last < b.chapters.size()
                && s.site.site.equals(r.p("mysite").trim())) {
            from = last;
            newest = true;
        }
        List<Object> chapters = new ArrayList<Object>();
        for (int i = from; i < b.chapters.size(); i++) {
            chapters.add(chapterJson(b, s, i));
        }
        int readChn = -1;
        String mycid = r.p("mycid");
        if (!mycid.isEmpty()) {
            for (int i = 0; i < b.chapters.size(); i++) {
                if (cid(s, i + 1).equals(mycid)) {
                    readChn = i;
                }
            }
        }
        JSONObject dataObj = obj("book", meta(b, s), "sid", s.sid, "site", s.site.site,
                "site_name", s.site.siteName, "readchn", readChn, "newest", newest ? 1 : 0, "chapters", chapters);
        return Resp.json(obj("errno", 0, "isglobal", true, "total", b.chapters.size(), "data", dataObj));
    }

    /** The book, source and chapter index of a chapter id "sid-n", or null. */
    private Object[] chapterOf(String cid) {
        int dash = cid.lastIndexOf('-');
        if (dash <= 0) {
            return null;
        }
        Object[] bs = data.bySid(cid.substring(0, dash));
        if (bs == null) {
            return null;
        }
        try {
            int n = Integer.parseInt(cid.substring(dash + 1));
            Book b = (Book) bs[0];
            if (n < 1 || n > b.chapters.size()) {
                return null;
            }
            return new Object[]{b, bs[1], n - 1};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** CHAPTERCONTENTURL: bid and one or more comma-joined chapter ids. */
    Resp chapterContent(Req r) {
        List<Object> out = new ArrayList<Object>();
        Book asked = data.book(r.p("bid"));
        for (String cid : r.p("cid").split(",")) {
            cid = cid.trim();
            Object[] c = chapterOf(cid);
            if (c == null) {
                continue;
            }
            Book b = (Book) c[0];
            if (asked != null && asked != b) {
                continue;
            }
            Source s = (Source) c[1];
            int index = (Integer) c[2];
            Chapter ch = b.chapters.get(index);
            out.add(obj("cid", cid, "title", ch.title, "content", content(ch), "sid", s.sid,
                    "url", chapterUrl(s, index + 1), "type", 1));
        }
        return Resp.json(obj("errno", 0, "data", obj("err_code", out.isEmpty() ? 14 : 0, "chapter", out)));
    }

    /**
     * CHANGE_SOURCE_URL: type 7 = the current chapter at each site ("sites"), 8 = the book's
     * sources ("sources"), 9 = both.
     */
    Resp changeSource(Req r) throws JSONException {
        Book b = data.book(r.p("bid"));
        if (b == null) {
            return Resp.json(obj("errno", 11, "msg", "no such book"));
        }
        int type = r.i("type", 9);
        JSONObject res = obj("errno", 0);
        if (type == 7 || type == 9) {
            int index = r.i("mycidx", -1);
            String title = r.p("mytitle").trim();
            if (!title.isEmpty()) {
                for (int i = 0; i < b.chapters.size(); i++) {
                    if (b.chapters.get(i).title.equals(title)) {
                        index = i;
                    }
                }
            }
            JSONArray sites = new JSONArray();
            if (index >= 0 && index < b.chapters.size()) {
                for (Source s : b.sources) {
                    sites.put(obj("cid", cid(s, index + 1), "cidx", String.valueOf(index), "site", s.site.site,
                            "sid", Long.parseLong(s.sid), "title", b.chapters.get(index).title,
                            "url", chapterUrl(s, index + 1)));
                }
            }
            res.put("sites", sites);
        }
        if (type == 8 || type == 9) {
            JSONArray sources = new JSONArray();
            for (Source s : b.sources) {
                sources.put(sourceJson(b, s));
            }
            res.put("sources", sources);
        }
        return Resp.json(res);
    }

    /**
     * A source site's chapter page, http://<site>/book/<sid>/<n>.html, or its index
     * http://<site>/book/<sid>/. A page asked of another site than the book's is not there.
     */
    Resp sourcePage(Req r) {
        String[] parts = r.path.substring("/book/".length()).split("/");
        Object[] bs = parts.length < 1 ? null : data.bySid(parts[0]);
        if (bs == null) {
            return missingPage(r);
        }
        Book b = (Book) bs[0];
        Source s = (Source) bs[1];
        if (isSiteHost(r.host) && !r.host.equals(s.site.site)) {
            return missingPage(r);
        }
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
        if (parts.length < 2) {
            h.append(esc(b.name)).append(" - ").append(esc(s.site.siteName)).append("</title></head><body>\n");
            h.append("<h1>").append(esc(b.name)).append("</h1>\n<ul class=\"chapters\">\n");
            for (int i = 0; i < b.chapters.size(); i++) {
                h.append("<li><a href=\"").append(chapterUrl(s, i + 1)).append("\">")
                        .append(esc(b.chapters.get(i).title)).append("</a></li>\n");
            }
            h.append("</ul></body></html>\n");
            return Resp.html(h.toString());
        }
        int n;
        try {
            n = Integer.parseInt(parts[1].replace(".html", ""));
        } catch (NumberFormatException e) {
            return missingPage(r);
        }
        if (n < 1 || n > b.chapters.size()) {
            return missingPage(r);
        }
        Chapter c = b.chapters.get(n - 1);
        h.append(esc(c.title)).append(" - ").append(esc(b.name)).append(" - ").append(esc(s.site.siteName))
                .append("</title></head><body>\n<h1>").append(esc(c.title)).append("</h1>\n<div id=\"content\">\n");
        for (String para : c.text.split("\n")) {
            if (!para.trim().isEmpty()) {
                h.append("<p>").append(esc(para.trim())).append("</p>\n");
            }
        }
        h.append("</div>\n<div class=\"nav\">");
        if (n > 1) {
            h.append("<a href=\"").append(chapterUrl(s, n - 1)).append("\">上一章</a> ");
        }
        h.append("<a href=\"").append(listUrl(s)).append("\">目录</a>");
        if (n < b.chapters.size()) {
            h.append(" <a href=\"").append(chapterUrl(s, n + 1)).append("\">下一章</a>");
        }
        h.append("</div>\n</body></html>\n");
        return Resp.html(h.toString());
    }

    private boolean isSiteHost(String host) {
        for (DataSet.Site site : data.sites) {
            if (site.site.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /** The sites' error page (its text is the "error" marker of the site rules). */
    private static Resp missingPage(Req r) {
        return new Resp(404, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>404</title></head><body><p class=\"error\">章节不存在</p></body></html>\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8), -1);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ the reader's shelf

    /** Whose shelf: the user whose token is t or q, else the uid parameter, else the device. */
    String shelfOwner(Req r) {
        for (String key : new String[]{"t", "q"}) {
            DataSet.User u = data.userByToken(r.p(key).trim());
            if (u != null) {
                return "user:" + u.id;
            }
        }
        String uid = r.p("uid").trim();
        if (!uid.isEmpty() && !"0".equals(uid) && !"null".equals(uid)) {
            DataSet.User byId = data.userById(uid);
            return byId != null ? "user:" + byId.id : "uid:" + uid;
        }
        return "device:" + r.p("device").trim();
    }

    private JSONObject shelfRecord(ShelfEntry e) throws JSONException {
        JSONObject rec;
        Book b = data.book(e.bid);
        if (b != null) {
            Source s = b.defaultSource();
            rec = meta(b, s);
            rec.put("force_read_mode", -1);
            if (e.cidx >= 0 && e.cidx < b.chapters.size()) {
                rec.put("cname", b.chapters.get(e.cidx).title);
                rec.put("readchapteroid", e.cidx + 1);
            } else {
                rec.put("cname", "");
                rec.put("readchapteroid", 0);
            }
        } else {
            rec = obj("bid", e.bid, "cname", "", "readchapteroid", 0);
        }
        rec.put("gid", e.bid);
        rec.put("read_mode", e.readMode);
        rec.put("readchapterid", e.cidx);
        rec.put("cid", e.cid);
        rec.put("readerdate", e.readerdate);
        rec.put("area_id", e.areaId);
        rec.put("area_name", e.areaName);
        return rec;
    }

    /**
     * BOOK_SHELF_URL: op 1 = the whole shelf, 8 = one page of it (cursor), 2 = add bid,
     * 3 = remove bid, 6 = upload (POST data=[...], force_upload=1 replaces the shelf).
     * lastupdate (seconds) limits a pull to the records changed since.
     */
    Resp shelf(Req r) throws JSONException {
        String owner = shelfOwner(r);
        Map<String, ShelfEntry> shelf = data.shelf(owner);
        String op = r.p("op").trim();
        long now = System.currentTimeMillis() / 1000;
        switch (op) {
            case "2": {
                String bid = r.p("bid").trim();
                if (bid.isEmpty()) {
                    return Resp.json(obj("errno", "1", "msg", "no bid"));
                }
                ShelfEntry e = shelf.get(bid);
                if (e == null) {
                    e = new ShelfEntry();
                    e.bid = bid;
                    e.readerdate = (int) now;
                    shelf.put(bid, e);
                }
                e.readMode = Math.max(0, r.i("read_mode", e.readMode));
                e.modified = now;
                List<Object> one = new ArrayList<Object>();
                one.add(shelfRecord(e));
                return Resp.json(obj("errno", "0", "result", one));
            }
            case "3": {
                ShelfEntry removed = shelf.remove(r.p("bid").trim());
                return Resp.json(obj("errno", "0", "removed", removed == null ? 0 : 1));
            }
            case "6": {
                JSONArray uploaded;
                try {
                    uploaded = new JSONArray(r.p("data"));
                } catch (JSONException ex) {
                    return Resp.json(obj("errno", "1", "msg", "bad data"));
                }
                Map<String, ShelfEntry> incoming = new LinkedHashMap<String, ShelfEntry>();
                for (int i = 0; i < uploaded.length(); i++) {
                    JSONObject m = uploaded.optJSONObject(i);
                    if (m == null) {
                        continue;
                    }
                    ShelfEntry e = new ShelfEntry();
                    e.bid = m.optString("bid");
                    if (e.bid.isEmpty()) {
                        continue;
                    }
                    e.readerdate = m.optInt("readerdate");
                    e.cid = m.optString("readchapterid");
                    e.cidx = m.optInt("readchapteridx", -1);
                    e.readMode = m.optInt("read_mode");
                    e.areaId = m.optInt("area_id");
                    e.areaName = m.optString("area_name");
                    e.modified = now;
                    incoming.put(e.bid, e);
                }
                synchronized (shelf) {
                    if ("1".equals(r.p("force_upload"))) {
                        shelf.clear();
                        shelf.putAll(incoming);
                    } else {
                        for (ShelfEntry e : incoming.values()) {
                            ShelfEntry old = shelf.get(e.bid);
                            if (old == null || old.readerdate <= e.readerdate) {
                                shelf.put(e.bid, e);
                            }
                        }
                    }
                }
                return Resp.json(obj("errno", "0", "count", shelf.size()));
            }
            case "1":
            case "8":
            default: {
                long since = r.i("lastupdate", 0);
                List<ShelfEntry> entries = new ArrayList<ShelfEntry>();
                synchronized (shelf) {
                    for (ShelfEntry e : shelf.values()) {
                        if (since <= 0 || e.modified >= since) {
                            entries.add(e);
                        }
                    }
                }
                int start = 0;
                int size = entries.size();
                int next = 0;
                if ("8".equals(op)) {
                    start = Math.max(0, r.i("cursor", 0));
                    size = 10;
                    next = start + size < entries.size() ? start + size : 0;
                }
                List<Object> result = new ArrayList<Object>();
                for (int i = start; i < entries.size() && i < start + size; i++) {
                    result.add(shelfRecord(entries.get(i)));
                }
                return Resp.json(obj("errno", "0", "result", result, "cursor", next, "total", entries.size()));
            }
        }
    }
}
