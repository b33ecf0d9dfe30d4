/*
 * Stand-in server for the app's servers (test and start runs only, not part of the app):
 * app-level answers — update check, config sync (protobuf PacketProto), crash upload, plugin
 * and APK downloads, covers and icons, ebook search and downloads (ebook-api.example), the
 * discovery suggestions, and the web pages the app shows in its WebViews.
 */
package stubs.server;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.DataSet.Book;
import stubs.server.DataSet.Chapter;
import stubs.server.DataSet.Ebook;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;
import unnamed.AdConfigProto;
import unnamed.ConfigProto;
import unnamed.PacketProto;
import unnamed.UrlConfigProtos;

import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.objects;
import static stubs.server.StubServer.strings;

public final class AppApi {

    static final String EBOOK_HOST = "http://ebook-api.example";

    private final DataSet data;

    AppApi(DataSet data) {
        this.data = data;
    }

    // ------------------------------------------------------------------ update check

    /** UPDATE_VERSIONURL: the newest release; updatetype 0 when the app (ver=) already has it. */
    Resp version(Req r) {
        JSONObject rel = data.app.optJSONObject("release");
        long newest = rel.optLong("versioncode", 1);
        int installed = r.i("ver", 0);
        return Resp.json(obj("versioncode", newest, "versionname", rel.optString("versionname"),
                "date", rel.optString("date"),
                "link", NovelApi.HOST + "/public/app/apk/" + rel.optString("apk", "app.apk"),
                "desc", rel.optString("desc"),
                "updatetype", newest > installed ? rel.optLong("updatetype", 4) : 0));
    }

    /** The APK of the newest release (Content-Length equal to its size, as DownloadQueue needs). */
    Resp apk(Req r) {
        JSONObject rel = data.app.optJSONObject("release");
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!name.equals(rel.optString("apk"))) {
            return Resp.notFound(r.path);
        }
        return Resp.filler("application/vnd.android.package-archive", rel.optLong("apk_size", 65536));
    }

    // ------------------------------------------------------------------ config sync

    /**
     * URL_CONFIG_URL: reads the app's PacketProto.ReqPacket and answers a ResPacket holding, for
     * each config the app named, the data set's config when its version is newer than the app's.
     */
    Resp config(Req r) {
        PacketProto.ReqPacket req;
        try {
            req = PacketProto.ReqPacket.parseFrom(r.body);
        } catch (Exception e) {
            return Resp.protobuf(PacketProto.ResPacket.newBuilder().setRescode(1).build().toByteArray());
        }
        JSONObject configs = data.app.optJSONObject("configs");
        PacketProto.ResPacket.Builder res = PacketProto.ResPacket.newBuilder().setRescode(0);
        for (PacketProto.Action asked : req.getReqActionsList()) {
            String name = asked.getName();
            JSONObject cfg = configs.optJSONObject(name);
            if (cfg == null) {
                continue;
            }
            int version = cfg.optInt("version");
            if (version <= asked.getVersion()) {
                continue;
            }
            ByteString bytes = configData(name, version, cfg);
            if (bytes == null) {
                continue;
            }
            res.addResActions(PacketProto.Action.newBuilder().setName(name).setVersion(version).setData(bytes));
        }
        return Resp.protobuf(res.build().toByteArray());
    }

    private ByteString configData(String name, int version, JSONObject cfg) {
        switch (name) {
            case "BookCategoryConfig": {
                ConfigProto.ConfigSet.Builder set = ConfigProto.ConfigSet.newBuilder().setConfigversion(version);
                for (JSONObject c : objects(cfg.optJSONArray("categories"))) {
                    ConfigProto.Category.Builder cat = ConfigProto.Category.newBuilder().setName(c.optString("name"));
                    for (JSONObject g : objects(c.optJSONArray("groups"))) {
                        ConfigProto.Category2.Builder group = ConfigProto.Category2.newBuilder()
                                .setName(g.optString("name"));
                        for (String tag : strings(g.optJSONArray("tags"))) {
                            group.addCategoryitems(ConfigProto.BookListItemInfo.newBuilder().setItemname(tag));
                        }
                        cat.addSecondcategory(group);
                    }
                    set.addCategoryconfigs(cat);
                }
                return set.build().toByteString();
            }
            case "AdConfig": {
                ConfigProto.AdConfigs.Builder ads = ConfigProto.AdConfigs.newBuilder().setConfigversion(version)
                        .setMoreurl(cfg.optString("moreurl"));
                for (JSONObject it : objects(cfg.optJSONArray("items"))) {
                    ConfigProto.CategoryTag.Builder tag = ConfigProto.CategoryTag.newBuilder()
                            .setItemname(it.optString("itemname")).setIteminfo(it.optString("iteminfo"))
                            .setItemurl(it.optString("itemurl"));
                    if (!it.optString("itemico").isEmpty()) {
                        tag.setItemico(it.optString("itemico"));
                    }
                    ads.addAdconfigs(tag);
                }
                return ads.build().toByteString();
            }
            case "LoadingConfig": {
                ConfigProto.Config.Builder c = ConfigProto.Config.newBuilder().setConfigversion(version)
                        .setStart(cfg.optInt("start")).setEnd(cfg.optInt("end"))
                        .setShow(cfg.optInt("show", 1500));
                for (JSONObject res : objects(cfg.optJSONArray("resources"))) {
                    String file = res.optString("file");
                    File f = new File(new File(data.dir, "loading"), file);
                    c.addResources(ConfigProto.LoadingResource.newBuilder()
                            .setUri(NovelApi.HOST + "/public/app/loading/" + file)
                            .setMd5(f.isFile() ? md5(f) : "")
                            .setIsmain(res.optInt("main") == 1));
                }
                return c.build().toByteString();
            }
            case "UrlConfig": {
                UrlConfigProtos.ConfigSet2.ConfigSetBuilder set = UrlConfigProtos.ConfigSet2.newBuilder()
                        .setConfigversion(version);
                JSONObject urls = cfg.optJSONObject("urls");
                for (Iterator<String> k = urls.keys(); k.hasNext(); ) {
                    String key = k.next();
                    set.addUrlconfigs(UrlConfigProtos.Link.newBuilder().setName(key).setUrl(urls.optString(key)));
                }
                return set.build().toByteString();
            }
            default: {
                // A set of site transcoding rules (AdConfigProto.SourceConfigs) under any other name.
                if (!cfg.has("sources")) {
                    return null;
                }
                AdConfigProto.SourceConfigs.Builder set = AdConfigProto.SourceConfigs.newBuilder()
                        .setConfigversion(version);
                for (JSONObject s : objects(cfg.optJSONArray("sources"))) {
                    set.addSourceconfigs(AdConfigProto.SourceConfig.newBuilder().setHost(s.optString("host"))
                            .setError(s.optString("error")).setRule(s.optString("rule"))
                            .addAllContentreplace(strings(s.optJSONArray("contentreplace")))
                            .addAllReplace(strings(s.optJSONArray("replace"))));
                }
                return set.build().toByteString();
            }
        }
    }

    private static String md5(File f) {
        try {
            java.security.MessageDigest d = java.security.MessageDigest.getInstance("MD5");
            byte[] sum = d.digest(Files.readAllBytes(f.toPath()));
            StringBuilder b = new StringBuilder();
            for (byte x : sum) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ crash upload

    /** EXCEPTION_URL: keeps each report (its parameters and body); answers "ok". */
    Resp crash(Req r) {
        Map<String, String> report = new LinkedHashMap<String, String>(r.params);
        if (r.body.length > 0) {
            report.put("body", new String(r.body, StandardCharsets.UTF_8));
        }
        report.put("received", String.valueOf(System.currentTimeMillis() / 1000));
        data.crashReports.add(report);
        return Resp.json(obj("errno", 0, "count", data.crashReports.size()));
    }

    // ------------------------------------------------------------------ files

    /** Plugin files (voice, fonts) of the sizes the app checks. */
    Resp plugin(Req r) throws IOException {
        String name = r.path.substring("/public/app/plugin/".length());
        long size = data.app.optJSONObject("plugins").optLong(name, -1);
        if (size < 0) {
            return Resp.notFound(r.path);
        }
        byte[] ttf = name.endsWith(".ttf") ? machineFont() : null;
        if (ttf != null && ttf.length <= size) {
            // a font the machine has, padded with zero bytes to the size the app checks
            byte[] body = new byte[(int) size];
            System.arraycopy(ttf, 0, body, 0, ttf.length);
            return Resp.bytes("font/ttf", body);
        }
        return Resp.filler(name.endsWith(".ttf") ? "font/ttf" : "application/octet-stream", size);
    }

    /**
     * A TrueType font of this machine: -Dstubs.font, else the first under /usr/share/fonts, else the
     * Android font Robolectric's native runtime carries on the class path; null when none is found.
     */
    static byte[] machineFont() throws IOException {
        String given = System.getProperty("stubs.font");
        if (given != null && new File(given).isFile()) {
            return Files.readAllBytes(new File(given).toPath());
        }
        List<File> dirs = new ArrayList<File>();
        dirs.add(new File("/usr/share/fonts"));
        while (!dirs.isEmpty()) {
            File[] files = dirs.remove(0).listFiles();
            if (files == null) {
                continue;
            }
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (f.getName().toLowerCase().endsWith(".ttf")) {
                    return Files.readAllBytes(f.toPath());
                }
            }
        }
        try (java.io.InputStream in = AppApi.class.getResourceAsStream("/fonts/DroidSans.ttf")) {
            return in == null ? null : StubServer.readAll(in);
        }
    }

    /** /public/...: web pages, the statistics report, images and splash files. */
    Resp publicFile(Req r) throws IOException {
        String path = r.path;
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/public/app/loading/")) {
            File f = new File(new File(data.dir, "loading"), name);
            if (!f.isFile() || name.contains("..")) {
                return Resp.notFound(path);
            }
            String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            return Resp.bytes(type, Files.readAllBytes(f.toPath()));
        }
        if (name.endsWith(".png")) {
            return Resp.bytes("image/png", png(48, 48, name.hashCode()));
        }
        if (name.endsWith(".json")) {
            return Resp.json(obj("errno", 0, "type", r.p("type")));
        }
        if (name.startsWith("feedback")) {
            return page(r, "意见反馈");
        }
        if (name.startsWith("jubao")) {
            return page(r, "举报");
        }
        return page(r, name);
    }

    /** /cover/<bid>.png: a cover in a colour of its own. */
    Resp cover(Req r) {
        String bid = r.path.substring("/cover/".length()).replace(".png", "");
        Book b = data.book(bid);
        if (b == null) {
            return Resp.notFound(r.path);
        }
        return Resp.bytes("image/png", png(90, 120, b.name.hashCode()));
    }

    /** A solid-colour RGB PNG (no AWT needed). */
    static byte[] png(int w, int h, int seed) {
        int rgb = 0x404040 | (seed & 0xbfbfbf);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater def = new Deflater();
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!def.finished()) {
                z.write(buf, 0, def.deflate(buf));
            }
            def.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeInt(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        writeInt(out, body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    // ------------------------------------------------------------------ ebooks

    static JSONObject ebookJson(Ebook e) {
        String base = EBOOK_HOST + "/ebook/" + e.gid;
        return obj("link", e.gid, "name", e.name, "author", e.author, "category", e.category,
                "cover_url", NovelApi.HOST + "/cover/" + e.bid + ".png", "descript", e.descript, "gid", e.gid,
                "intro_url", base + ".html", "uptime", e.uptime, "bookuv", e.bookuv,
                "durl1", base + ".txt", "durl2", base + ".zip", "durl3", base + ".txt?mirror=2",
                "size", 0, "site", e.site);
    }

    private static boolean has(String text, String kw) {
        return kw.isEmpty() || (text != null && text.toLowerCase().contains(kw.toLowerCase()));
    }

    /** DISCOVER_EBOOK_SEARCH_URL (ebook-api.example): q, s (start), n. */
    Resp ebookSearch(Req r) throws JSONException {
        String q = r.p("q").trim();
        if (q.toLowerCase().endsWith(" txt")) {
            q = q.substring(0, q.length() - 4).trim();
        }
        List<Ebook> hits = new ArrayList<Ebook>();
        for (Ebook e : data.ebooks) {
            if (has(e.name, q) || has(e.author, q) || has(e.category, q)) {
                hits.add(e);
            }
        }
        int start = Math.max(0, r.i("s", 0));
        int n = r.i("n", 10);
        List<Object> out = new ArrayList<Object>();
        for (int i = start; i < hits.size() && i < start + n; i++) {
            JSONObject j = ebookJson(hits.get(i));
            j.put("size", text(hits.get(i)).length);
            if (!q.isEmpty()) {
                j.put("name", hits.get(i).name.replace(q, "<b>" + q + "</b>"));
            }
            out.add(j);
        }
        return Resp.json(obj("errno", 0, "total", hits.size(), "data", out));
    }

    /** The whole text of an ebook, UTF-8: title, author and chapters. */
    private byte[] text(Ebook e) {
        Book b = data.book(e.bid);
        StringBuilder t = new StringBuilder();
        t.append(e.name).append("\n作者：").append(e.author).append("\n\n");
        if (b != null) {
            for (Chapter c : b.chapters) {
                t.append(c.title).append("\n\n").append(NovelApi.content(c)).append("\n\n");
            }
        }
        return t.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** /ebook/<gid>.txt | .zip | .html on ebook-api.example. */
    Resp ebookFile(Req r) throws IOException {
        String name = r.path.substring("/ebook/".length());
        int dot = name.lastIndexOf('.');
        Ebook e = data.ebook(dot < 0 ? name : name.substring(0, dot));
        if (e == null) {
            return Resp.notFound(r.path);
        }
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        switch (ext) {
            case "txt":
                return Resp.bytes("text/plain; charset=utf-8", text(e));
            case "zip": {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                    zip.putNextEntry(new ZipEntry(e.name + ".txt"));
                    zip.write(text(e));
                    zip.closeEntry();
                }
                return Resp.bytes("application/zip", bytes.toByteArray());
            }
            default:
                return Resp.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + NovelApi.esc(e.name)
                        + "</title></head><body>\n<h1>" + NovelApi.esc(e.name) + "</h1>\n<p>作者：" + NovelApi.esc(e.author)
                        + "</p>\n<p>" + NovelApi.esc(e.descript) + "</p>\n<p><a href=\"" + EBOOK_HOST + "/ebook/" + e.gid
                        + ".txt\">下载TXT</a></p>\n</body></html>\n");
        }
    }

    /** DISCOVER_SUGGEST_URL: words of ebook and book titles and authors containing kw. */
    Resp discoverSuggest(Req r) {
        String kw = r.p("kw").trim();
        Set<String> words = new LinkedHashSet<String>();
        for (Ebook e : data.ebooks) {
            if (!kw.isEmpty() && has(e.name, kw)) {
                words.add(e.name);
            }
            if (!kw.isEmpty() && has(e.author, kw)) {
                words.add(e.author);
            }
        }
        for (Book b : data.sorted("pvnum")) {
            if (!kw.isEmpty() && has(b.name, kw)) {
                words.add(b.name);
            }
        }
        List<Object> sug = new ArrayList<Object>();
        for (String w : words) {
            sug.add(obj("word", w));
        }
        return Resp.json(obj("errno", 0, "data", obj("sug", sug)));
    }

    /** DISCOVER_URL: a result page for q, linking the ebooks and the books that match. */
    Resp discoverPage(Req r) {
        String q = r.p("q").trim();
        String kw = q.toLowerCase().endsWith(" txt") ? q.substring(0, q.length() - 4).trim() : q;
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(NovelApi.esc(q))
                .append("</title></head><body>\n<h1>").append(NovelApi.esc(q)).append("</h1>\n<ul>\n");
        int n = 0;
        for (Ebook e : data.ebooks) {
            if (has(e.name, kw) || has(e.author, kw)) {
                h.append("<li><a href=\"").append(EBOOK_HOST).append("/ebook/").append(e.gid).append(".html\">")
                        .append(NovelApi.esc(e.name)).append("</a> ").append(NovelApi.esc(e.author)).append("</li>\n");
                n++;
            }
        }
        for (Book b : data.sorted("pvnum")) {
            if (has(b.name, kw) || has(b.author, kw)) {
                h.append("<li><a href=\"javascript:void(0)\" onclick=\"console.log('$web_app?bid=").append(b.bid)
                        .append("')\">").append(NovelApi.esc(b.name)).append("</a> ").append(NovelApi.esc(b.author))
                        .append("</li>\n");
                n++;
            }
        }
        h.append("</ul>\n<p class=\"count\">").append(n).append(" 条结果</p>\n</body></html>\n");
        return Resp.html(h.toString());
    }

    // ------------------------------------------------------------------ web pages

    /**
     * The pages the app shows in WebViews (community, zones, reviews, vote, ad, feedback): a
     * titled page listing what the data set has for it (reviews of the zone's book, books by
     * votes, the query's fields).
     */
    Resp page(Req r, String title) {
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(NovelApi.esc(title)).append("</title></head><body>\n<h1>").append(NovelApi.esc(title)).append("</h1>\n");
        String zone = r.p("zone");
        Book zoneBook = data.book(zone.startsWith("100") ? zone.substring(3) : zone);
        if (zoneBook != null) {
            h.append("<h2>").append(NovelApi.esc(zoneBook.name)).append("</h2>\n<ul class=\"reviews\">\n");
            for (JSONObject rv : data.reviews) {
                if (zoneBook.bid.equals(rv.optString("bid"))) {
                    h.append("<li><b>").append(NovelApi.esc(rv.optString("title"))).append("</b> ")
                            .append(NovelApi.esc(rv.optString("content"))).append(" —")
                            .append(NovelApi.esc(rv.optString("name"))).append("</li>\n");
                }
            }
            h.append("</ul>\n");
        } else if ("Vote".equalsIgnoreCase(r.p("c")) || "Community".equalsIgnoreCase(r.p("m"))
                || r.path.startsWith("/Community")) {
            h.append("<ol class=\"books\">\n");
            for (Book b : data.sorted("collect")) {
                h.append("<li>").append(NovelApi.esc(b.name)).append(" <span class=\"votes\">").append(b.collect)
                        .append("</span></li>\n");
            }
            h.append("</ol>\n");
            if ("Community".equalsIgnoreCase(r.p("m")) || r.path.startsWith("/Community")) {
                // shared resources: each opens the app's resource browser through the page bridge
                h.append("<ul class=\"resources\">\n");
                for (Ebook e : data.ebooks) {
                    h.append("<li><a href=\"javascript:WebViewInterface.openActivity('com.zalratec.activity.CommunityWebViewActivity',"
                            + "{url:'").append(EBOOK_HOST).append("/ebook/").append(e.gid).append(".html',code:'")
                            .append(e.gid.substring(1)).append("'})\">").append(NovelApi.esc(e.name)).append("</a></li>\n");
                }
                h.append("</ul>\n");
            }
        } else if (!r.params.isEmpty()) {
            h.append("<dl class=\"params\">\n");
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                h.append("<dt>").append(NovelApi.esc(e.getKey())).append("</dt><dd>").append(NovelApi.esc(e.getValue()))
                        .append("</dd>\n");
            }
            h.append("</dl>\n");
        }
        h.append("</body></html>\n");
        return Resp.html(h.toString());
    }

    /**
     * COMMUNITY_SHARE_URL posted with a shared text (the app's share target): the new-post page of
     * the zone, its text field holding what was shared.
     */
    Resp sharePage(Req r) {
        String text = new String(r.body, StandardCharsets.UTF_8);
        return Resp.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>发帖</title></head><body>\n"
                + "<h1>发帖</h1>\n<form method=\"post\"><input type=\"hidden\" name=\"zone\" value=\""
                + NovelApi.esc(r.p("zone")) + "\">\n<textarea name=\"content\">" + NovelApi.esc(text)
                + "</textarea>\n<button type=\"submit\">发布</button></form>\n</body></html>\n");
    }

    /** rules.example WapRule: each site's mobile pages (m.<site>) are read at the site itself. */
    Resp wapRules(Req r) {
        List<Object> hosts = new ArrayList<Object>();
        for (DataSet.Site s : data.sites) {
            hosts.add(obj("host", "m." + s.site, "version", 1, "pattern", "^http://m\\." + s.site.replace(".", "\\.") + "/book/(.*)$",
                    "dest_pattern", "http://" + s.site + "/book/$1"));
        }
        return Resp.json(obj("version", 1, "force", 0, "hosts", hosts));
    }
}
