package com.utils;

/**
 * Signs request URLs: appends "sign", the MD5 of the query string, for the server to check. The
 * MD5 has no key, so it catches a query that was damaged, not one that was changed on purpose. A
 * URL without a query is returned unchanged.
 */
public class Hasher {

    public static String hash(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        if (index < 0 || index == url.length() - 1) {
            return url;
        }
        String query = url.substring(index + 1);
        return url + "&sign=" + TaskUtils.hash(query);
    }
}
