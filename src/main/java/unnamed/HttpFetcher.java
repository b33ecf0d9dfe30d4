/*
 * Performs a blocking HTTP GET through HttpClient.executeForResult and turns the response into a
 * FetchResult holding the body as text plus an error code. fetch just applies an 8000 timeout.
 * fetchWithTimeout reads the whole entity and takes the charset from the response or, failing
 * that, from detectCharset, then decodes the bytes. Timing logs are written only when
 * GlobalConfig.debugMode is on.
 */
package unnamed;

import android.text.TextUtils;

import com.utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpFetcher {
    private final static String logTag = "";
    /**
     * Outcome of one fetch: content stays null unless a body was decoded. errorCode stays 0 on
     * success, or holds the client's status code, or 205 for a non-200 reply, an empty body or a
     * read failure.
     */
    public static class FetchResult{
        public String content = null;
        public int errorCode = 0;
    }

    public static FetchResult fetch(String url){
        return fetchWithTimeout(url,8000);
    }

    public static FetchResult fetchWithTimeout(String url,int timeout){
        FetchResult result = new FetchResult();

        // The start time is only read in debug mode, so the cost figures logged below are
        // meaningful only then.
        long startTime =  GlobalConfig.debugMode ? TimeUtils.currentTimeMillis() : 0;
        long connectedTime = 0;
        HttpClient.HttpResult r = HttpClient.executeForResult(url, new HttpGet(url), timeout, true);

        if(GlobalConfig.debugMode) {
            connectedTime = TimeUtils.currentTimeMillis();
            LogUtil.error(logTag, "connect url:" + url + " cost:" + (connectedTime - startTime));
        }

        if (r == null || r.response == null) {
            result.errorCode = r.statusCode;
            return result;
        }


        int statusCode = r.response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = r.response.getEntity();
            byte[] data = null;
            try {
                data = EntityUtils.toByteArray(entity);
                String charSet = EntityUtils.getContentCharSet(entity);

                if(GlobalConfig.debugMode)
                    LogUtil.error(logTag, "" + url + " cost:" + (TimeUtils.currentTimeMillis() - connectedTime));

                // An empty 200 body is reported as 205, the same as a failure, with content left
                // null.
                if (data == null || data.length == 0) {
                    result.errorCode = 205;
                    return result;
                }

                if (TextUtils.isEmpty(charSet)) {
                    charSet = detectCharset(data);

                    if(GlobalConfig.debugMode)
                        LogUtil.error(logTag,"get data:" + url + " cost:" +  (TimeUtils.currentTimeMillis() - connectedTime));
                }

                try {
                    result.content = new String(data, charSet);

                    if(GlobalConfig.debugMode)
                        LogUtil.error(logTag, "totol cost:" + (TimeUtils.currentTimeMillis() - startTime ) +". charset" + charSet);
                } catch (UnsupportedEncodingException e) {
                    LogUtil.logException(logTag, e);

                    // If the runtime does not know the charset name, the bytes are decoded with
                    // the platform default instead of failing.
                    result.content = new String(data);
                    if(GlobalConfig.debugMode)
                        LogUtil.error(logTag, "totol cost:" + (TimeUtils.currentTimeMillis() - startTime ) +". charset" + charSet);
                } catch (Throwable e) {
                    if(GlobalConfig.debugMode)
                        LogUtil.error(logTag, "totol cost:" + (TimeUtils.currentTimeMillis() - startTime ) +". charset" + charSet);
                }
            } catch (Exception e) {
                LogUtil.logException(logTag,e);

                result.errorCode = 205;
                return result;
            }
        } else {
            result.errorCode = 205;
        }

        return result;
    }

    /**
     * Guesses a charset name for raw bytes using CharsetDetector. It falls back to UTF-8 for empty
     * input, for no candidates or for a detector exception. Otherwise it returns the first
     * candidate, or the second one when the first is not accepted.
     */
    public static String detectCharset(byte[] buf) {
        if (buf == null || buf.length == 0)
            return "UTF-8";
        try {
            final CharsetDetector charsetDector = new CharsetDetector();
            String[] charsets = charsetDector.detectCharset(new ByteArrayInputStream(buf));
            String charset;

            if(charsets == null || charsets.length <= 0){
                return "UTF-8";
            }

            if (charsets[0] != "")
                charset = charsets[0];
            else if (charsets.length != 1)
                charset = charsets[1];
            else
                charset = "";

            return charset;
        } catch (Exception e) {
            LogUtil.logException(logTag, e);
        }
        return "UTF-8";
    }


}
