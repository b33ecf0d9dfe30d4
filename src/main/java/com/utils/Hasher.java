/*
 * Appends a sign computed by TaskUtils.hash over everything after the first '?'. For "/a?x=1" the
 * result is "/a?x=1&sign=" followed by the 32-character MD5 hex of "x=1".
 */
package com.utils;

/**
 * Signs request URLs: appends "sign", the MD5 of the query string, so the server can tell a URL
 * the app built from one changed on the way. A URL without a query is returned unchanged.
 */
public class Hasher {

    public static String hash(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        // A URL that ends in '?' has an empty query and is also left unsigned.
        if (index < 0 || index == url.length() - 1) {
            return url;
        }
        String query = url.substring(index + 1);
        return url + "&sign=" + TaskUtils.hash(query);
    }
}
