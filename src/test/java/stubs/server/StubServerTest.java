package stubs.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import unnamed.AdConfigProto;
import unnamed.ConfigProto;
import unnamed.MemberResult;
import unnamed.PacketProto;
import unnamed.TopListMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The stand-in server on a free port of 127.0.0.1, in a plain JVM (no Robolectric). */
public class StubServerTest {

    private StubServer server;
    private int status;
    private String contentType;

    @Before
    public void start() throws Exception {
        server = new StubServer(new File("stubs/data")).startHttp(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private byte[] fetch(String path, byte[] post, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + path).openConnection();
        return exchange(c, post, type);
    }

    private byte[] exchange(HttpURLConnection c, byte[] post, String type) throws Exception {
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            if (type != null) {
                c.setRequestProperty("Content-Type", type);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(post);
            }
        }
        status = c.getResponseCode();
        contentType = c.getContentType();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private Map<String, Object> json(String path) throws Exception {
        String body = new String(fetch(path, null, null), StandardCharsets.UTF_8);
        assertEquals(body, 200, status);
        assertEquals("application/json; charset=utf-8", contentType);
        return Json.parseObject(body);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void updateCheckComparesTheInstalledVersion() throws Exception {
        Map<String, Object> older = json("/app/index.php?c=Version&imei=c&versionName=1.0&sdk=35&uid=d&ver=1&src=napp");
        assertEquals(2L, older.get("versioncode"));
        assertEquals(2L, older.get("updatetype"));
        assertTrue(((String) older.get("link")).endsWith(".apk"));
        Map<String, Object> current = json("/app/index.php?c=Version&imei=c&versionName=1.1.0&sdk=35&uid=d&ver=2&src=napp");
        assertEquals(0L, current.get("updatetype"));
        fetch(new URL((String) older.get("link")).getPath(), null, null);
        assertEquals(200, status);
    }

    @Test
    public void configSyncSendsOnlyNewerConfigs() throws Exception {
        PacketProto.ReqPacket.Builder req = PacketProto.ReqPacket.newBuilder();
        req.addReqActions(PacketProto.Action.newBuilder().setName("UrlConfig").setVersion(3).build());
        req.addReqActions(PacketProto.Action.newBuilder().setName("BookCategoryConfig").setVersion(0).build());
        req.addReqActions(PacketProto.Action.newBuilder().setName("AdConfig").setVersion(1).build());
        PacketProto.ResPacket res = PacketProto.ResPacket.parseFrom(fetch("/app/index.php?c=Config&a=post",
                req.build().toByteArray(), null));
        assertEquals(0, res.getRescode());
        assertEquals(1, res.getResActionsCount());
        PacketProto.Action action = res.getResActionsList().get(0);
        assertEquals("BookCategoryConfig", action.getName());
        ConfigProto.ConfigSet set = ConfigProto.ConfigSet.parseFrom(action.getData());
        assertEquals(action.getVersion(), set.getConfigversion());
        assertEquals("男生", set.getCategoryconfigs(0).getName());
        assertEquals("东方玄幻", set.getCategoryconfigs(0).getSecondcategoryList().get(0).getCategoryitemsList().get(1).getItemname());

        PacketProto.ResPacket bad = PacketProto.ResPacket.parseFrom(fetch("/app/index.php?c=Config&a=post",
                new byte[]{(byte) 0xff, 1, 2}, null));
        assertEquals(1, bad.getRescode());
    }

    @Test
    public void siteRulesTurnTheSitePageIntoTheChapterText() throws Exception {
        PacketProto.ReqPacket req = PacketProto.ReqPacket.newBuilder()
                .addReqActions(PacketProto.Action.newBuilder().setName("SourceConfig").setVersion(0).build()).build();
        PacketProto.ResPacket res = PacketProto.ResPacket.parseFrom(fetch("/app/index.php?c=Config&a=post",
                req.toByteArray(), null));
        AdConfigProto.SourceConfigs rules = AdConfigProto.SourceConfigs.parseFrom(res.getResActionsList().get(0).getData());
        AdConfigProto.SourceConfig site = rules.getSourceconfigs(0);
        assertEquals("yunge.example", site.getHost());

        Map<String, Object> list = json("/index.php?m=app&c=ChapterList&bid=1005&req_newest=0&site=yunge.example");
        Map<String, Object> chapter = Json.maps(Json.map(list, "data"), "chapters").get(1);
        URL url = new URL((String) chapter.get("url"));
        assertEquals("yunge.example", url.getHost());
        String page = new String(fetch(url.getPath(), null, null), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(site.getRule(), java.util.regex.Pattern.DOTALL).matcher(page);
        assertTrue(m.find());
        String text = m.group(1);
        for (int i = 0; i + 1 < site.getReplaceCount(); i += 2) {
            text = text.replaceAll(site.getReplace(i), site.getReplace(i + 1));
        }
        Map<String, Object> content = json("/app/search/appNovelContentByCid?bid=1005&cid=" + chapter.get("id"));
        String expected = (String) Json.maps(Json.map(content, "data"), "chapter").get(0).get("content");
        assertEquals(expected.replace("\u3000", ""), text.trim());

        String missing = new String(fetch("/book/31005/99.html", null, null), StandardCharsets.UTF_8);
        assertEquals(404, status);
        assertTrue(missing.contains(site.getError()));
    }

    @Test
    public void crashReportsAreKept() throws Exception {
        fetch("/app/crash.htm?sdk=35&userid=u1&dates=" + enc("2026-12-14 10:00") + "&exception_message=" + enc("boom"),
                new byte[0], null);
        assertEquals(200, status);
        assertEquals(1, server.data().crashReports.size());
        assertEquals("boom", server.data().crashReports.get(0).get("exception_message"));
    }

    @Test
    public void searchFiltersByFieldAndPages() throws Exception {
        Map<String, Object> byAuthor = json("/index.php?m=app&c=Search&a=search&q=" + enc("author:(林听雨)") + "&start=0&n=1&from=search");
        assertEquals(0L, byAuthor.get("errno"));
        assertEquals(2L, byAuthor.get("total"));
        assertEquals(1, ((List<?>) byAuthor.get("data")).size());
        Map<String, Object> next = json("/index.php?m=app&c=Search&a=search&q=" + enc("author:(林听雨)") + "&start=1&n=1&from=search");
        Map<?, ?> second = (Map<?, ?>) ((List<?>) next.get("data")).get(0);
        assertEquals("林听雨", second.get("author"));
        Map<String, Object> none = json("/index.php?m=app&c=Search&a=search&q=" + enc("name:(不存在的书)") + "&start=0&n=10");
        assertEquals(0L, none.get("total"));
    }

    @Test
    public void chapterListAndContentAgree() throws Exception {
        Map<String, Object> list = json("/index.php?m=app&c=ChapterList&bid=1002&mycid=&mycidx=&mylastcidx=&req_newest=1&site=yunge.example&mysite=");
        Map<String, Object> data = Json.map(list, "data");
        assertEquals("yunge.example", data.get("site"));
        List<Map<String, Object>> chapters = Json.maps(data, "chapters");
        assertEquals(4, chapters.size());
        String cid = (String) chapters.get(2).get("id");
        Map<String, Object> content = json("/app/search/appNovelContentByCid?from=shelf&bid=1002&cid=" + cid);
        Map<String, Object> ch = Json.maps(Json.map(content, "data"), "chapter").get(0);
        assertEquals(chapters.get(2).get("title"), ch.get("title"));
        assertTrue(((String) ch.get("content")).length() > 5);

        Map<String, Object> newest = json("/index.php?m=app&c=ChapterList&bid=1002&mylastcidx=2&req_newest=1&site=yunge.example&mysite=yunge.example");
        assertEquals(1L, Json.map(newest, "data").get("newest"));
        assertEquals("2", Json.maps(Json.map(newest, "data"), "chapters").get(0).get("cidx"));

        String page = new String(fetch(new URL((String) chapters.get(2).get("url")).getPath(), null, null), StandardCharsets.UTF_8);
        assertEquals("text/html; charset=utf-8", contentType);
        assertTrue(page.contains((String) chapters.get(2).get("title")));
    }

    @Test
    public void topCategoryIsProtobufAndListsAreJson() throws Exception {
        TopListMessage.TopListCategory cat = TopListMessage.TopListCategory.parseFrom(
                fetch("/index.php?m=app&c=Top&a=category&type=nvshengxiang&start=0&n=6&from=test", null, null));
        assertEquals(0, cat.getRescode());
        assertTrue(cat.getToplistsCount() > 0);
        assertEquals("长安小食记", cat.getToplists(0).getBooks(0).getName());
        Map<String, Object> list = json("/index.php?m=app&c=Top&a=category&type=newbook&start=0&n=2&from=test");
        assertEquals(5L, list.get("total"));
        assertEquals("1003", Json.maps(list, "data").get(0).get("id"));
    }

    @Test
    public void accountsCheckPasswordsAndShelvesFollowTheUser() throws Exception {
        String hash = DataSet.md5("secret");
        Map<String, Object> reg = json("/app/user/register?password=" + hash + "&username=reader1&name=" + enc("读者")
                + "&device_type=0&device_id=dev1");
        assertEquals(1L, reg.get("status"));
        assertEquals(0L, json("/app/user/register?password=" + hash + "&username=reader1&name=x&device_type=0&device_id=dev1").get("status"));
        assertEquals(0L, json("/app/user/login?password=" + DataSet.md5("wrong") + "&username=reader1&device_type=0&device_id=dev1").get("status"));
        Map<String, Object> login = json("/app/user/login?password=" + hash + "&username=reader1&device_type=0&device_id=dev1");
        assertEquals(1L, login.get("status"));
        Map<String, Object> acc = Json.map(login, "data");
        String q = (String) acc.get("q");
        String t = (String) acc.get("t");
        String id = (String) acc.get("id");
        assertEquals("读者", acc.get("nickname"));

        MemberResult.Member m = MemberResult.Member.parseFrom(fetch("/index.php?m=Community&c=Member&a=appGetMemberInfo&q=" + q
                + "&t=" + t + "&exp=40&sex=3&modify_exp_time=" + (System.currentTimeMillis() / 1000 + 60) + "&task_info=" + enc("1@0:1:1;"), null, null));
        assertEquals(0, m.getRescode());
        assertEquals(40, m.getExp());
        assertEquals("1@0:1:1;", m.getTaskInfo());
        assertEquals(1, MemberResult.Member.parseFrom(fetch("/index.php?m=Community&c=Member&a=appModifySex&q=" + q
                + "&t=expired&sex=1", null, null)).getRescode());
        assertEquals(1, MemberResult.Member.parseFrom(fetch("/index.php?m=Community&c=Member&a=appModifySex&q=" + q
                + "&t=" + t + "&sex=1", null, null)).getSex());

        String shelf = "/app/search/appNovelSelf?t=" + t + "&q=" + q + "&device=dev1&read_mode=0&area_id=0&area_name=&from=search_app&expand=true&cursor=0&uid=" + id;
        json(shelf + "&bid=1003&op=2");
        String upload = "[{\"readerdate\":1765000000,\"readchapterid\":\"21001-2\",\"readchapteridx\":1,\"read_mode\":0,\"bid\":\"1001\",\"area_id\":0}]";
        fetch(shelf + "&bid=&op=6&force_upload=0", ("data=" + enc(upload)).getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded; charset=UTF-8");
        assertEquals(200, status);
        Map<String, Object> pulled = json(shelf + "&bid=&op=1");
        assertEquals("0", pulled.get("errno"));
        List<Map<String, Object>> records = Json.maps(pulled, "result");
        assertEquals(2, records.size());
        Map<String, Object> first = records.get(1);
        assertEquals("1001", first.get("gid"));
        assertEquals(1L, first.get("readchapterid"));
        assertEquals("21001-2", first.get("cid"));

        json(shelf + "&bid=1003&op=3");
        assertEquals(1, Json.maps(json(shelf + "&bid=&op=8"), "result").size());
        Map<String, Object> otherDevice = json("/app/search/appNovelSelf?t=&q=&device=dev2&bid=&read_mode=0&op=1&area_id=0&area_name=&cursor=0&uid=");
        assertEquals(0, Json.maps(otherDevice, "result").size());

        Map<String, Object> notify = json("/index.php?m=Community&c=Person&a=notification&postTs=0&msgTs=0&q=" + q + "&t=" + t);
        assertEquals(0L, notify.get("errno"));
        assertEquals(1L, Json.map(notify, "data").get("favorite"));
    }

    @Test
    public void ebooksDownloadAsText() throws Exception {
        Map<String, Object> res = json("/app/index.php?m=Api&c=Ebook&a=search&q=" + enc("茶") + "&s=0&n=10");
        Map<String, Object> book = Json.maps(res, "data").get(0);
        String txt = new String(fetch(new URL((String) book.get("durl1")).getPath(), null, null), StandardCharsets.UTF_8);
        assertTrue(txt.startsWith("花间一壶茶"));
        assertEquals(((Long) book.get("size")).intValue(), txt.getBytes(StandardCharsets.UTF_8).length);
    }

    @Test
    public void httpsWorksWithTheKeytoolCertificate() throws Exception {
        File ks = new File("target/test-stub-server.p12");
        ks.delete();
        StubServer.ensureKeystore(ks, "changeit");
        server.startHttps(0, ks, "changeit");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(ks)) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.httpsPort()
                + "/app/user/login?password=x&username=nobody&device_type=0&device_id=d").openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        Map<String, Object> res = Json.parseObject(new String(exchange(c, null, null), StandardCharsets.UTF_8));
        assertEquals(0L, res.get("status"));
        assertFalse(((String) res.get("info")).isEmpty());
        assertNotEquals(-1, server.httpsPort());
    }
}
