/*
 * Stand-in server for the app's servers (test and start runs only, not part of the app).
 *
 * The app talks to novel-api.example, ebook-api.example, api.reader.example (http, port 80) and
 * api.bookapp.example (https, port 443). This one plain-JDK server (com.sun.net.httpserver)
 * answers all of them on 127.0.0.1 from the data set in stubs/data and from what the app sends
 * (registered users, uploaded shelves, crash reports). The JVM option
 * -Djdk.net.hosts.file=<file> maps those host names to 127.0.0.1.
 *
 * Ports are parameters: tests may run it on any free port (0 = pick one); the app's URLs carry
 * no port, so a full app run needs 80 and 443. For https, a certificate is made with keytool at
 * start (see ensureKeystore) and the app's JVM trusts it with -Djavax.net.ssl.trustStore.
 *
 * Use: new StubServer(new File("stubs/data")).startHttp(80).startHttps(443, keystore, "changeit")
 * or: java stubs.server.StubServer [--data DIR] [--http PORT] [--https PORT] [--keystore FILE]
 *
 * It has no android.* import; its JSON is org.json, Android's own from the android-all jar, so it
 * runs in a plain JVM with that jar on the class path as well as inside Robolectric tests.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    public static final String[] HOSTS = {
            "novel-api.example", "ebook-api.example", "api.reader.example", "api.bookapp.example",
            "rules.example", "dl.reader.example", "app.reader.example",
            "shuhai.example", "yunge.example"};

    private final DataSet data;
    private final NovelApi novel;
    private final UserApi user;
    private final AppApi appApi;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public StubServer(File dataDir) throws IOException, JSONException {
        this.data = new DataSet(dataDir);
        this.novel = new NovelApi(data);
        this.user = new UserApi(data);
        this.appApi = new AppApi(data);
    }

    public DataSet data() {
        return data;
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                private int n;

                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stub-server-" + (++n));
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return executor;
    }

    /**
     * The loopback address to listen on: 127.0.0.1, or the system property stubs.address (e.g.
     * 127.0.0.7, with a hosts file naming that address) so that runs side by side on one machine
     * each get their own ports 80 and 443.
     */
    public static String bindAddress() {
        return System.getProperty("stubs.address", "127.0.0.1");
    }

    /** Starts plain http on 127.0.0.1:port (0 = any free port, see httpPort()). */
    public StubServer startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(bindAddress(), port), 50);
        http.createContext("/", new Dispatcher("http"));
        http.setExecutor(executor());
        http.start();
        return this;
    }

    /** Starts https on 127.0.0.1:port with the key in a PKCS12 keystore (see ensureKeystore). */
    public StubServer startHttps(int port, File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(bindAddress(), port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new Dispatcher("https"));
        https.setExecutor(executor());
        https.start();
        return this;
    }

    /**
     * Everything an app run needs: http on httpPort, and https on httpsPort (when >= 0) with the
     * keystore made by keytool if missing (password "changeit"). The app's JVM must have been
     * started with -Djdk.net.hosts.file=stubs/data/hosts and, for https, the trust store options.
     */
    public static StubServer startForApp(File dataDir, int httpPort, int httpsPort, File keystore) throws Exception {
        StubServer server = new StubServer(dataDir).startHttp(httpPort);
        if (httpsPort >= 0) {
            server.startHttps(httpsPort, ensureKeystore(keystore, "changeit"), "changeit");
        }
        return server;
    }

    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Makes a PKCS12 keystore holding a self-signed certificate for the app's host names, with
     * the JDK's keytool, unless the file exists. The same file serves as the app JVM's trust store
     * (-Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=PASSWORD
     * -Djavax.net.ssl.trustStoreType=PKCS12).
     */
    public static File ensureKeystore(File keystore, String password) throws IOException, InterruptedException {
        if (keystore.isFile()) {
            return keystore;
        }
        File parent = keystore.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        StringBuilder san = new StringBuilder();
        for (String h : HOSTS) {
            san.append("dns:").append(h).append(',');
        }
        san.append("dns:localhost,ip:127.0.0.1");
        if (!"127.0.0.1".equals(bindAddress())) {
            san.append(",ip:").append(bindAddress());
        }
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub-server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.bookapp.example, O=Stand-in server", "-ext", "SAN=" + san,
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", password, "-keypass", password);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0 || !keystore.isFile()) {
            throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
        return keystore;
    }

    /**
     * For a JVM that runs the app in-process (tests, the start run) without the trust store
     * options: makes the keystore's certificate trusted by this JVM's default TLS context
     * (SSLContext.setDefault and HttpsURLConnection's default factory), and sets the
     * javax.net.ssl.trustStore properties, which Apache httpclient 4.5's default SSL context reads.
     * Call it before the app's first https request: factories keep the context they first see.
     */
    public static void trustKeystore(File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The trust managers come only from this keystore, so once this context is the default,
        // the JVM trusts this certificate and none of the JDK's usual CA certificates. Any https
        // request from this JVM to a host outside this server then fails its certificate check.
        SSLContext.setDefault(ssl);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static void main(String[] args) throws Exception {
        String dataDir = "stubs/data";
        int httpPort = 80;
        int httpsPort = -1;
        String keystore = "target/stub-server.p12";
        String password = "changeit";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data": dataDir = args[i + 1]; break;
                case "--http": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--https": httpsPort = Integer.parseInt(args[i + 1]); break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StubServer server = new StubServer(new File(dataDir));
        server.startHttp(httpPort);
        System.out.println("stub server: http on 127.0.0.1:" + server.httpPort());
        if (httpsPort >= 0) {
            server.startHttps(httpsPort, ensureKeystore(new File(keystore), password), password);
            System.out.println("stub server: https on 127.0.0.1:" + server.httpsPort() + " (keystore " + keystore + ")");
        }
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ requests

    /** One request: its host, path, decoded query and form parameters, and raw body. */
    public static final class Req {
        public final HttpExchange ex;
        public final String scheme;
        public final String host;
        public final String path;
        public final String method;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final byte[] body;

        Req(HttpExchange ex, String scheme) throws IOException {
            this.ex = ex;
            this.scheme = scheme;
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null) {
                h = "";
            }
            int colon = h.indexOf(':');
            this.host = (colon >= 0 ? h.substring(0, colon) : h).toLowerCase();
            this.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath());
            this.method = ex.getRequestMethod();
            parseQuery(ex.getRequestURI().getRawQuery());
            this.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseQuery(String q) {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String part : q.split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                String k = decode(eq < 0 ? part : part.substring(0, eq));
                String v = eq < 0 ? "" : decode(part.substring(eq + 1));
                if (!params.containsKey(k)) {
                    params.put(k, v);
                }
            }
        }

        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public int i(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public boolean is(String name, String value) {
            return value.equalsIgnoreCase(p(name));
        }

        /** The URL the app asked for, for logs and for pages that link back. */
        public String url() {
            return scheme + "://" + host + ex.getRequestURI().toString();
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ answers

    /** An answer: status, content type and body. */
    public static final class Resp {
        public final int status;
        public final String type;
        public final byte[] body;
        /** For large generated files: the size, with body null and filler bytes streamed. */
        public final long fillSize;

        Resp(int status, String type, byte[] body, long fillSize) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.fillSize = fillSize;
        }

        public static Resp json(JSONObject value) {
            return new Resp(200, "application/json; charset=utf-8",
                    value.toString().getBytes(StandardCharsets.UTF_8), -1);
        }

        public static Resp html(String html) {
            return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), -1);
        }

        public static Resp text(String text) {
            return new Resp(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), -1);
        }

        public static Resp protobuf(byte[] bytes) {
            return new Resp(200, "application/x-protobuf", bytes, -1);
        }

        public static Resp bytes(String type, byte[] bytes) {
            return new Resp(200, type, bytes, -1);
        }

        /** A file of the given size filled with zero bytes, streamed. */
        public static Resp filler(String type, long size) {
            return new Resp(200, type, null, size);
        }

        public static Resp notFound(String what) {
            return new Resp(404, "text/plain; charset=utf-8",
                    ("not found: " + what).getBytes(StandardCharsets.UTF_8), -1);
        }
    }

    private final class Dispatcher implements HttpHandler {
        private final String scheme;

        Dispatcher(String scheme) {
            this.scheme = scheme;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Resp resp;
            try {
                Req req = new Req(ex, scheme);
                data.requestLog.add(req.method + " " + req.url());
                resp = route(req);
            } catch (Exception e) {
                e.printStackTrace();
                resp = new Resp(500, "text/plain; charset=utf-8",
                        ("server error: " + e).getBytes(StandardCharsets.UTF_8), -1);
            }
            send(ex, resp);
        }
    }

    private static void send(HttpExchange ex, Resp resp) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (resp.body != null) {
                ex.sendResponseHeaders(resp.status, head ? -1 : (resp.body.length == 0 ? -1 : resp.body.length));
                if (!head && resp.body.length > 0) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(resp.body);
                    }
                }
            } else {
                ex.sendResponseHeaders(resp.status, head ? -1 : resp.fillSize);
                if (!head) {
                    try (OutputStream out = ex.getResponseBody()) {
                        byte[] zeros = new byte[64 * 1024];
                        long left = resp.fillSize;
                        while (left > 0) {
                            int n = (int) Math.min(zeros.length, left);
                            out.write(zeros, 0, n);
                            left -= n;
                        }
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** Picks the handler by host, path and the c/a/m/op parameters. */
    Resp route(Req r) throws Exception {
        String path = r.path;
        if (path.startsWith("/app/user/")) {
            return user.account(r, path.substring("/app/user/".length()));
        }
        if (path.startsWith("/public/app/plugin/")) {
            return appApi.plugin(r);
        }
        if (path.startsWith("/public/app/apk/")) {
            return appApi.apk(r);
        }
        if (path.startsWith("/public/")) {
            return appApi.publicFile(r);
        }
        if (path.startsWith("/book/")) {
            return novel.sourcePage(r);
        }
        if (path.startsWith("/ebook/")) {
            return appApi.ebookFile(r);
        }
        if (path.startsWith("/cover/")) {
            return appApi.cover(r);
        }
        switch (path) {
            case "/app/crash.htm":
                return appApi.crash(r);
            case "/app/search/appNovelSelf":
                return novel.shelf(r);
            case "/app/search/appNovelContentByCid":
                return novel.chapterContent(r);
            case "/app/search/appNovelRecommand":
                return novel.recommend(r);
            case "/app/search/appNovelList":
                return novel.novelList(r);
            case "/app/search/appNovelAuthorBooks":
                return novel.authorBooks(r);
            case "/app/suggest/novel":
                return novel.suggest(r);
            case "/app/suggest/mso":
                return appApi.discoverSuggest(r);
            case "/app/suggest/srcg":
                return appApi.discoverPage(r);
            case "/app/nearby.php":
                return user.nearby(r);
            case "/Community/":
            case "/Community":
                if (r.is("a", "topBookreview")) {
                    return novel.topReviews(r);
                }
                return appApi.page(r, "书评");
            default:
                break;
        }
        if (path.equals("/app/index.php") || path.equals("/index.php") || path.equals("/")) {
            String m = r.p("m");
            String c = r.p("c");
            String a = r.p("a");
            if ("Api".equalsIgnoreCase(m) && "Ebook".equalsIgnoreCase(c)) {
                return appApi.ebookSearch(r);
            }
            if ("Community".equalsIgnoreCase(m)) {
                if ("Person".equalsIgnoreCase(c) && "notification".equalsIgnoreCase(a)) {
                    return user.notification(r);
                }
                if ("Member".equalsIgnoreCase(c)) {
                    return user.member(r);
                }
                if ("Zone".equalsIgnoreCase(c) && "topBookreview".equalsIgnoreCase(a)) {
                    return novel.topReviews(r);
                }
                if ("NewPost".equalsIgnoreCase(c) && r.body.length > 0) {
                    return appApi.sharePage(r);
                }
                return appApi.page(r, "书友社区");
            }
            switch (c) {
                case "Version":
                    return appApi.version(r);
                case "Config":
                    return appApi.config(r);
                case "Search":
                    if ("hottags".equalsIgnoreCase(a)) {
                        return novel.hotTags(r);
                    }
                    if ("tags".equalsIgnoreCase(a)) {
                        return novel.tagList(r);
                    }
                    return novel.search(r);
                case "BookIntro":
                    return novel.bookIntro(r);
                case "ChapterList":
                    return novel.chapterList(r);
                case "ChangeSource":
                    return novel.changeSource(r);
                case "Top":
                    return novel.top(r);
                case "Ad":
                    return appApi.page(r, "活动");
                case "Vote":
                    return appApi.page(r, "书友投票");
                case "WapRule":
                    return appApi.wapRules(r);
                default:
                    break;
            }
        }
        return Resp.notFound(r.url());
    }

    // ------------------------------------------------------------------ JSON (org.json)

    /** A JSONObject of key, value pairs (JSONObject.wrap makes a List an array and null JSON null). */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int k = 0; k + 1 < kv.length; k += 2) {
                o.put((String) kv[k], JSONObject.wrap(kv[k + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The objects of an array (none when it is missing). */
    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int k = 0; a != null && k < a.length(); k++) {
            out.add(a.optJSONObject(k));
        }
        return out;
    }

    /** The strings of an array (none when it is missing). */
    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<String>();
        for (int k = 0; a != null && k < a.length(); k++) {
            out.add(a.optString(k));
        }
        return out;
    }
}
