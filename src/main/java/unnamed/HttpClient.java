/*
 * Runs GET and POST requests through Apache's DefaultHttpClient. Each call builds a fresh client
 * and shuts it down at once on failure; for a 200 response it shuts it down only when the caller
 * closes the body stream. get, getBytes, postEntity (and post through it) and postBytes go through
 * execute and on to executeWithRetry, while getString uses executeWithHeaders. executeWithHeaders
 * also adds caller headers, a user agent, a Referer and cookies from the per-host cookieStore.
 * Both executors register a TLS socket factory and gzip handling, and skip the network when
 * caching is on or no network is available.
 */
package unnamed;

import android.os.Build;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.utils.NetworkUtils;

public class HttpClient {

    /**
     * Built once by buildUserAgent and reused after that; written only under that method's class
     * lock.
     */
    private static String userAgent = null;
    /**
     * Keyed by host name, each entry mapping cookie names to values; executeWithHeaders sends one
     * Cookie header per pair for the request's host. Hashtable synchronizes each single access.
     */
    private static Hashtable<String, Hashtable<String, String>> cookieStore = new Hashtable();

    /**
     * GET with gzip on and a 5000 ms read timeout; throws on a missing or non-200 response.
     */
    public static String get(String paramString) {
        return get(paramString, true, 5000);
    }

    /**
     * Same request as get, but any Exception, including checked ones rethrown through sneakyThrow,
     * yields null instead.
     */
    public static String getOrNull(String paramString) {
        String str = null;
        try {
            str = get(paramString, true, 5000);
            return str;
        } catch (Exception localException) {
            return null;
        }
    }

    /**
     * paramBoolean turns gzip on and paramInt is the read timeout in ms.
     */
    public static String get(String paramString, boolean paramBoolean, int paramInt) {
        try {
            HttpGet localHttpGet = new HttpGet(paramString);
            HttpResponse localHttpResponse = execute(paramString, localHttpGet, paramInt, paramBoolean);
            // execute returns a response only for status 200, so a skipped request, a non-200
            // status or a swallowed client exception all arrive here as null and become an
            // exception.
            if (localHttpResponse == null) {
                throw new Exception("get http response error");
            }
            if (localHttpResponse.getStatusLine().getStatusCode() != 200) {
                throw new Exception(localHttpResponse.getStatusLine().toString());
            }
            // Reading the whole body closes its stream, which through releaseOnClose shuts the
            // client down; with no charset in Content-Type the library decodes as ISO-8859-1.
            String str = EntityUtils.toString(localHttpResponse.getEntity());
            logRequestEnd();
            return str;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Binary GET without gzip: read and connect timeouts of 5000 ms each, up to 3 retries.
     */
    public static byte[] getBytes(String url) {
        try {
            HttpGet localHttpGet = new HttpGet(url);
            HttpResponse localHttpResponse = execute(url, localHttpGet, 5000, false);
            if (localHttpResponse == null) {
                throw new Exception("get http response error");
            }
            if (localHttpResponse.getStatusLine().getStatusCode() != 200) {
                throw new Exception(localHttpResponse.getStatusLine().toString());
            }
            // toByteArray reads and closes the body stream, which releases the client.
            byte[] str = EntityUtils.toByteArray(localHttpResponse.getEntity());
            logRequestEnd();
            return str;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Defaults gzip to on.
     */
    public static HttpResponse execute(String url, HttpUriRequest httpRequest, int paramInt) {
        return execute(url, httpRequest, paramInt, true);
    }

    public static HttpResponse execute(String url, HttpUriRequest httpRequest, int paramInt, boolean gzip) {
        return executeForResult(url, httpRequest, paramInt, gzip).response;
    }

    /**
     * Fixes the connect timeout at 5000 ms and the retry count at 3; paramInt is the read timeout.
     */
    public static HttpResult executeForResult(String url, HttpUriRequest httpRequest, int paramInt, boolean gzip) {
        return executeWithRetry(url, httpRequest, paramInt, 5000, 3, gzip);
    }

    /**
     * Builds a client for this one request and runs it. statusCode is set only on the skip path,
     * where it gives the reason nothing was sent; after a real request it stays 0, and response is
     * non-null only for status 200.
     */
    public static HttpResult executeWithRetry(String url, HttpUriRequest httpRequest, int soTimeout, int connectTimeout, int max_retry, boolean gzip) {
        HttpResult result = new HttpResult();
        HttpResponse httpResponse = null;
        LogUtil.debug("http utils", "request:" + url + ". thread id: " + Thread.currentThread().getId());

        // Skip path, nothing is sent. The code says why: 203 when caching is on (this wins over
        // the network check), 302 when the network is up, so the url check matched, and 204 when
        // there is no network. The call is still counted with a null response.
        if (url == null || url == "" || GlobalConfig.cacheEnabled || !NetworkUtils.isNetworkAvailable()) {
            StatCounter.getInstance().recordRequest(url, null);
            if (GlobalConfig.cacheEnabled) {
                result.statusCode = HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION;
            } else if (NetworkUtils.isNetworkAvailable()){
                result.statusCode = HttpStatus.SC_MOVED_TEMPORARILY;
            } else {
                result.statusCode = HttpStatus.SC_NO_CONTENT;
            }
            return result;
        }
        DefaultHttpClient httpClient = null;
        try {
            // A new client per call, so no connection is shared between requests; it is shut down
            // in finally or when the body is closed.
            httpClient = new DefaultHttpClient();
            registerTls(httpClient);
            HttpParams params = httpClient.getParams();

            // This fixed agent applies to every request sent from here; executeWithHeaders uses
            // buildUserAgent instead.
            params.setParameter(CoreProtocolPNames.USER_AGENT, "Chrome;");
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, soTimeout);

            // With max_retry 0 or below, the library's own default retry handler stays in place.
            if (max_retry > 0) {
                httpClient.setHttpRequestRetryHandler(new RetryHandler(max_retry));
            }
            // The request side asks for gzip unless a header is already set; the response side
            // swaps in a decoding entity when Content-Encoding lists gzip, so callers read plain
            // bytes.
            if (gzip) {
                httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                    public void process(
                            final HttpRequest request,
                            final HttpContext context) {

                        if (!request.containsHeader("Accept-Encoding")) {
                            request.addHeader("Accept-Encoding", "gzip");
                        }
                    }
                });
                httpClient.addResponseInterceptor(new HttpResponseInterceptor()
                {
                    public void process(org.apache.http.HttpResponse response, HttpContext context) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            Header ceheader = entity.getContentEncoding();
                            if (ceheader != null) {
                                HeaderElement[] codecs = ceheader.getElements();
                                // Content-Encoding can list several codings, such as "deflate,
                                // gzip"; the first element named gzip, with case ignored, triggers
                                // the wrap, and the return stops the loop.
                                for (HeaderElement codec : codecs) {
                                    if (codec.getName().equalsIgnoreCase("gzip")) {
                                        response.setEntity(new GzipDecodingEntity(response.getEntity()));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                });
            }
            httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // The caller reads the body after this returns; closing it shuts the client down.
                releaseOnClose(httpResponse, httpClient);
                // Clearing the local keeps the finally block from shutting the connection down
                // while the caller still has the body to read.
                httpClient = null;
                result.response = httpResponse;
            } else {
                if (GlobalConfig.logEnabled) {
                    LogUtil.error("http utils", "getResponse Fail statusCode:" + statusCode + ",statusLine:" + httpResponse.getStatusLine().toString());
                }
            }
        }catch (Exception localException) {
            LogUtil.error("http utils", "getResponse Exception:"+localException.getMessage() + " Exception:" + localException);
        } finally {
            // Runs on every path past the skip check, with the response or null, so each call is
            // recorded once.
            StatCounter.getInstance().recordRequest(url, httpResponse);
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Form-encodes the map as UTF-8 url-encoded pairs and posts them, with timeout as the read
     * timeout. A null map throws NullPointerException before anything is sent.
     */
    public static String post(String url, Map<String, String> params, int timeout) {
        List<BasicNameValuePair> valuePairs = new ArrayList();
        for (Map.Entry<String, String> paramEntry : params.entrySet()) {
            valuePairs.add(new BasicNameValuePair(paramEntry.getKey(), paramEntry.getValue()));
        }
        try {
            // The charset constructor declares UnsupportedEncodingException, hence the catch that
            // rethrows it unchecked.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(valuePairs, "UTF-8");
            return postEntity(url, formEntity, timeout);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Posts any entity through execute, with gzip on and 3 retries, and returns the body decoded
     * with the library's default charset. It throws on a null or non-200 response.
     */
    public static String postEntity(String url, HttpEntity httpEntity, int timeout) {
        LogUtil.debug("http utils", "post:" + url + ". thread id: " + Thread.currentThread().getId());
        InputStream inputStream = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(httpEntity);
            HttpResponse response = execute(url, httpPost, timeout);
            if (response == null)
            {
                closeQuietly(inputStream);
                throw new Exception("response is null");
            }
            if (response.getStatusLine().getStatusCode() != 200)
            {
                closeQuietly(inputStream);
                throw new Exception(response.getStatusLine().toString());
            }
            LogUtil.debug("http utils", "post success:" + url + ". thread id: " + Thread.currentThread().getId());
            closeQuietly(inputStream);
            // toString closes the body stream and so shuts the client down.
            return EntityUtils.toString(response.getEntity());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Posts raw bytes and returns the response body as bytes; a null or non-200 response throws.
     */
    public static byte[] postBytes(String url, byte[] data, int timeout) {
        LogUtil.debug("http utils", "post:" + url + ". thread id: " + Thread.currentThread().getId());
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new ByteArrayEntity(data));
            HttpResponse response = execute(url, httpPost, timeout);
            if (response == null) {
                closeQuietly(null);
                throw new Exception("response is null");
            }
            if (response.getStatusLine().getStatusCode() != 200)
            {
                closeQuietly(null);
                throw new Exception(response.getStatusLine().toString());
            }
            LogUtil.debug("http utils", "post success:" + url + ". thread id: " + Thread.currentThread().getId());
            closeQuietly(null);
            return EntityUtils.toByteArray(response.getEntity());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Closes the stream if one is given, printing an I/O error rather than throwing it, then logs
     * the end of the request for the current thread.
     */
    public static void closeQuietly(InputStream paramInputStream) {
        if (paramInputStream != null) {
            try {
                paramInputStream.close();
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        logRequestEnd();
    }

    private static void logRequestEnd() {
        LogUtil.debug("http utils", "request end:" + Thread.currentThread().getId());
    }


    /**
     * GET with caller headers and a charset rule: "utf-8" or "gbk", with case ignored, forces that
     * decoding, and any other value lets the response decide. A null charset throws
     * NullPointerException.
     */
    public static String getString(String url, boolean gzip, int timeout,
                                   ArrayList<BasicHeader> headers, final String charset) {

        try {
            // The request goes to the re-encoded url, while the raw url goes to executeWithHeaders
            // for logging, statistics and the Referer header.
            HttpGet localHttpGet = new HttpGet(encodeUrl(url, "UTF-8"));
            HttpResponse localHttpResponse = executeWithHeaders(url, localHttpGet, timeout, gzip, headers);
            if (localHttpResponse == null) {
                throw new Exception("get http response error");
            }
            if (localHttpResponse.getStatusLine().getStatusCode() != 200) {
                throw new Exception(localHttpResponse.getStatusLine().toString());
            }
            HttpEntity entity = localHttpResponse.getEntity();
            String str = null;
            if (charset.toLowerCase().equals("utf-8")) {
                str = EntityUtils.toString(entity, "utf-8");
            } else if (charset.toLowerCase().equals("gbk")) {
                str = EntityUtils.toString(entity, "gbk");
            } else {
                // With no charset named in Content-Type, a missing Content-Type header ends the
                // call with null. Otherwise the header text is searched for utf-8 first, then for
                // gb.
                if (StringUtils.isBlank(EntityUtils.getContentCharSet(entity))) {
                    Header contentType = entity.getContentType();
                    if (contentType == null) {
                        // Consuming drains and closes the body stream, which also shuts the client
                        // down through releaseOnClose.
                        EntityUtils.consume(entity);
                        return null;
                    }
                    String c = contentType.getValue();
                    if (!StringUtils.isBlank(c) && c.toLowerCase().indexOf("utf-8")>=0) {
                        str = EntityUtils.toString(entity, "utf-8");
                    } else if (!StringUtils.isBlank(c) && c.toLowerCase().indexOf("gb")>=0) {
                        str = EntityUtils.toString(entity, "gbk");
                    } else {
                        // The body can only be read once, so keep the bytes to decode them again as utf-8 if needed.
                        byte[] body = EntityUtils.toByteArray(entity);
                        // Decoded as gbk first, because the meta tag is plain ASCII and reads the
                        // same either way. A tag like <meta content="text/html; charset=utf-8">
                        // found anywhere then switches the result to utf-8.
                        String content = new String(body, "gbk");
                        String pattern = "<meta[^<>]+charset\\s*=[\"'\\s]*utf-8[^<>]+>";
                        Pattern reg = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                        Matcher m=  reg.matcher(content);
                        if(m.find()) {
                            str = new String(body, "utf-8");
                        } else {
                            str = content;
                        }
                    }
                } else {
                    // Content-Type names a charset, so the library decodes with that one.
                    str = EntityUtils.toString(entity);
                }
            }
            logRequestEnd();
            return str;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Like executeWithRetry, but it returns the response directly, which is null unless the status
     * is 200, and it adds request headers. Connect timeout is 5000 ms, paramInt is the read
     * timeout, and up to 3 retries are made.
     */
    public static HttpResponse executeWithHeaders(final String url, final HttpUriRequest httpRequest,
                                                  int paramInt, boolean gzip, final ArrayList<BasicHeader> headers) {
        try {
            LogUtil.debug("http utils", "request:"+url+". thread id: "+Thread.currentThread().getId());
            HttpResponse httpResponse = null;
            // Skip path as in executeWithRetry, also counted with a null response, but the caller
            // gets no reason code.
            if (url == null || url == "" || GlobalConfig.cacheEnabled || !NetworkUtils.isNetworkAvailable()) {
                StatCounter.getInstance().recordRequest(url, null);
                return null;
            }
            DefaultHttpClient httpClient = null;
            try {
                // The parameters are handed to the constructor, so the client works from these two
                // timeouts rather than the library's default parameter set.
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, paramInt);
                httpClient = new DefaultHttpClient(params);
                registerTls(httpClient);
                httpClient.setHttpRequestRetryHandler(new RetryHandler(3));
                if (gzip) {
                    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                        public void process(
                                final HttpRequest request,
                                final HttpContext context) {

                            if (!request.containsHeader("Accept-Encoding")) {
                                request.addHeader("Accept-Encoding", "gzip");
                            }
                        }
                    });

                    httpClient.addResponseInterceptor(new HttpResponseInterceptor()
                    {
                        public void process(org.apache.http.HttpResponse response, HttpContext context) {
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                Header ceheader = entity.getContentEncoding();
                                if (ceheader != null) {
                                    HeaderElement[] codecs = ceheader.getElements();
                                    for (HeaderElement codec : codecs) {
                                        if (codec.getName().equalsIgnoreCase("gzip")) {
                                            response.setEntity(new GzipDecodingEntity(response.getEntity()));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                // Caller headers are added first, so a caller-supplied User-Agent or Referer wins
                // over the defaults below. Cookies are looked up by the host of the original
                // request's URI.
                httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                    @Override
                    public void process(HttpRequest request, HttpContext context) {
                        try {
                            if (headers != null && headers.size() > 0) {
                                for (int i=0;i<headers.size();i++) {
                                    request.addHeader(headers.get(i));
                                }
                            }
                            if (request.getFirstHeader("User-Agent") == null)
                                request.addHeader("User-Agent", buildUserAgent());
                            if (request.getFirstHeader("Referer") == null) {
                                request.addHeader("Referer", url);
                            }
                            URI ru = httpRequest.getURI();
                            String domain = ru.getHost();

                            if (cookieStore.containsKey(domain)) {
                                Hashtable<String, String> cookies = cookieStore.get(domain);
                                for (Map.Entry cookie : cookies.entrySet()) {
                                    // Each stored pair becomes its own header, so a host with
                                    // pairs a=1 and b=2 gets "Cookie: a=1" and "Cookie: b=2".
                                    request.addHeader(new BasicHeader("Cookie", (String) cookie.getKey() + "=" + (String) cookie.getValue()));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                httpResponse = httpClient.execute(httpRequest);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // As in executeWithRetry, a 200 response keeps the client alive until its body
                // stream is closed.
                if (statusCode == 200) {
                    releaseOnClose(httpResponse, httpClient);
                    httpClient = null;
                    return httpResponse;
                } else {
                    LogUtil.error("http utils", "getResponse Fail statusCode:" + statusCode + ",statusLine:" + httpResponse.getStatusLine().toString());
                }
            }catch (Exception localException) {
                LogUtil.error("http utils", "getResponse Exception:"+localException.getMessage() + " Exception:" + localException);
            } finally {
                StatCounter.getInstance().recordRequest(url, httpResponse);
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            // Reached after a non-200 status or a swallowed exception.
            return null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The body of a 200 response is read by the caller after the execute call returns (DownloadQueue
     * streams it to a file), so the client's connection manager is shut down when that body's
     * stream is closed: EntityUtils closes it after reading, DownloadQueue in its finally.
     */
    private static void releaseOnClose(HttpResponse response, final DefaultHttpClient httpClient) {
        HttpEntity entity = response.getEntity();
        // A response without an entity has nothing for the caller to close, so the client is shut
        // down at once.
        if (entity == null) {
            httpClient.getConnectionManager().shutdown();
            return;
        }
        // Each getContent call wraps the stream anew, and whichever wrapper is closed first shuts
        // the client down.
        response.setEntity(new HttpEntityWrapper(entity) {
            @Override
            public InputStream getContent() throws IOException {
                return new FilterInputStream(super.getContent()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            // In finally, so the client is shut down even when closing the stream
                            // throws.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }
                };
            }
        });
    }

    /**
     * https goes through the platform's TLS (javax.net.ssl defaults: trust store and host name
     * check), so it works wherever the runtime's own copy of Apache's SSLSocketFactory does not
     * fit this httpclient.
     */
    private static void registerTls(DefaultHttpClient httpClient) {
        // Replaces whatever https scheme the client had registered on port 443.
        httpClient.getConnectionManager().getSchemeRegistry().register(
                new org.apache.http.conn.scheme.Scheme("https", 443, new TlsSocketFactory()));
    }

    /**
     * Opens https sockets from the platform's default SSLSocketFactory and checks each peer with
     * the platform's default host name verifier right after the handshake. connectSocket serves
     * direct connections and createLayeredSocket serves sockets already connected, as through a
     * proxy tunnel.
     */
    static class TlsSocketFactory implements org.apache.http.conn.scheme.SchemeLayeredSocketFactory {

        /**
         * Looked up on each call, so a later change of the platform default applies to new
         * sockets.
         */
        private javax.net.ssl.SSLSocketFactory factory() {
            return javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        }

        /**
         * The handshake must finish before the session can be checked. A failed check closes the
         * socket and throws before any request data is written.
         */
        private java.net.Socket verify(java.net.Socket socket, String host) throws IOException {
            javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) socket;
            ssl.startHandshake();
            if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new javax.net.ssl.SSLPeerUnverifiedException("host name does not match: " + host);
            }
            return ssl;
        }

        @Override
        public java.net.Socket createSocket(HttpParams params) throws IOException {
            return factory().createSocket();
        }

        @Override
        public java.net.Socket connectSocket(java.net.Socket socket, java.net.InetSocketAddress remoteAddress,
                                             java.net.InetSocketAddress localAddress, HttpParams params) throws IOException {
            // The library may pass a socket from createSocket, or null, in which case one is made
            // here.
            java.net.Socket sock = socket != null ? socket : createSocket(params);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            // Both timeouts come from the client's params, such as 5000 ms each for getBytes.
            sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // The name checked is the request's target host when the library supplies it, rather
            // than a name looked up from the address.
            String host = remoteAddress instanceof org.apache.http.conn.HttpInetSocketAddress
                    ? ((org.apache.http.conn.HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
                    : remoteAddress.getHostName();
            return verify(sock, host);
        }

        @Override
        public java.net.Socket createLayeredSocket(java.net.Socket socket, String target, int port, HttpParams params)
                throws IOException {
            // autoClose true makes closing the TLS socket also close the connected socket beneath
            // it.
            return verify(factory().createSocket(socket, target, port, true), target);
        }

        @Override
        public boolean isSecure(java.net.Socket sock) {
            return sock instanceof javax.net.ssl.SSLSocket;
        }
    }

    /**
     * Retries a failed request up to the given count, also when the request was already sent
     * (the app's requests are GETs and idempotent POSTs).
     */
    static class RetryHandler extends org.apache.http.impl.client.DefaultHttpRequestRetryHandler {
        /**
         * retryCount counts extra attempts after the first, so 3 allows up to 4 runs; the base
         * class does not retry timeouts or unknown hosts.
         */
        RetryHandler(int retryCount) {
            super(retryCount, true);
        }
    }

    /**
     * statusCode is set only on executeWithRetry's skip path (203, 302 or 204), and response is
     * non-null only for status 200.
     */
    public static class HttpResult {
        int statusCode = 0;
        HttpResponse response = null;
    }

    public static String encodeUrl(String url, String encoding) throws UnsupportedEncodingException, URISyntaxException {
        // A blank encoding falls back to UTF-8.
        if (StringUtils.isBlank(encoding))
            encoding = "UTF-8";
        final int at = url.indexOf("?");
        if (at != -1) {
            String param = "";
            for (String str : split(url.substring(at + 1), "&")) {
                // Empty pieces from "&&" are dropped. A value runs from the first "=" to the end,
                // so "a=b=c" keeps "b=c". Values that are already encoded get encoded again, so
                // "%20" becomes "%2520".
                List<String> tmp = split(str, "=");
                // The '&' goes in front of every parameter after the first.
                if (!StringUtils.isBlank(param))
                    param += "&";
                if (tmp.size() > 1) {
                    param += URLEncoder.encode(tmp.get(0), encoding) + "=" + URLEncoder.encode(str.substring(str.indexOf('=') + 1), encoding);
                } else {
                    // A single token, as for "flag" or "a=", keeps the name with an empty value.
                    param += URLEncoder.encode(tmp.get(0), encoding) + "=";
                }
            }
            url = url.substring(0, at) + "?" + param;
        }
        // Parsing throws URISyntaxException for characters still unencoded before the '?', such as
        // a space in the path.
        URI uri = new URI(url);
        if(!uri.isAbsolute()){
            return "http://" + url;
        }
        return url;
    }

    /**
     * Splits on any character of s, not on s as a whole string, and drops empty tokens. null gives
     * an empty list, and split(" a&&b ", "&") gives [a, b].
     */
    public static List<String> split(String param, String s) {
        if (null == param) {
            return new ArrayList(0);
        }
        param = param.trim();
        List<String> result = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(param, s);
        while (st.hasMoreElements()) {
            result.add(st.nextToken());
        }
        return result;
    }

    /**
     * Built once and cached. It combines the Android release (or "1.0" when empty), the default
     * locale as lowercase language-country, the model on release builds and the build id. The
     * result reads like "Mozilla/5.0 (Linux; U; Android 5.1; en-us; MODEL Build/ID) ...". A locale
     * without a country gives "en-".
     */
    private static synchronized String buildUserAgent() {
        if (null != userAgent) {
            return userAgent;
        }
            userAgent = "Mozilla/5.0 (Linux; Android 5.1; MX5 Build/LMY47I) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/40.0.2214.127 Mobile Safari/537.36";
        Locale locale = Locale.getDefault();
        StringBuffer buffer = new StringBuffer();
        final String version = Build.VERSION.RELEASE;
        if (version.length() > 0) {
            buffer.append(version);
        } else {
            buffer.append("1.0");
        }
        buffer.append("; ");
        final String language = locale.getLanguage();
        if (language != null) {
            buffer.append(language.toLowerCase());
            final String country = locale.getCountry();
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            buffer.append("en");
        }
        // Release builds report the codename REL; other builds leave out the model.
        if ("REL".equals(Build.VERSION.CODENAME)) {
            final String model = Build.MODEL;
            if (model.length() > 0) {
                buffer.append("; ");
                buffer.append(model);
            }
        }
        final String id = Build.ID;
        if (id.length() > 0) {
            buffer.append(" Build/");
            buffer.append(id);
        }
        userAgent = String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1", buffer);
        return userAgent;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the cast does nothing at run time
        // and the original throwable propagates; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
