/*
 * Stateless string helpers: joining, emptiness checks, trimming, prefix comparison, normalizing,
 * pattern checks for e-mail addresses, 11-digit mobile numbers and a percent-encoded URL shape,
 * and byte-to-hex conversion. The pattern checks compile their regular expression on every call.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    public static String join(String[] s, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        boolean firstPassed = false;
        // The delimiter goes before every element except the first: {"a","b","c"} with "," gives
        // "a,b,c"; an empty array gives "" and a null element appears as "null".
        for (String str : s) {
            if (firstPassed) {
                buffer.append(delimiter);
            } else {
                firstPassed = true;
            }
            buffer.append(str);
        }
        return buffer.toString();
    }

    public static boolean isBlank(CharSequence text) {
        // Whitespace-only text is not blank here.
        return text == null || text.length() <= 0;
    }

    public static CharSequence trim2(CharSequence text) {
        return trimRange(text, 0, text.length());
    }

    public static CharSequence trimRange(CharSequence text, int start, int end) {
        // Start moves right and end moves left past whitespace and U+3000 until they meet, so
        // all-space text returns an empty sequence.
        while ((start < end) && (Character.isWhitespace(text.charAt(start)) || text.charAt(start) == '\u3000')) {
            start += 1;
        }

        while ((end > start) && (Character.isWhitespace(text.charAt(end - 1)) || text.charAt(end - 1) == '\u3000')) {
            end -= 1;
        }

        return text.subSequence(start, end);
    }

    public static int commonPrefixLength(String s1, String s2) {
        int n;
        int len;

        // Compares only up to the shorter length: "abcd" and "abx" give 2.
        n = s1.length() > s2.length() ? s2.length() : s1.length();

        len = 0;
        while (len < n && s2.charAt(len) == s1.charAt(len)) {
            ++len;
        }

        return len;
    }

    public static String normalize(String s) {
        if (isBlank(s)) return null;
        // Lower-cases with the default locale and removes every ASCII space, so " A b " becomes
        // "ab".
        return s.toLowerCase(Locale.getDefault()).trim().replace(" ", "");
    }

    public static boolean isEmail(CharSequence text) {
        try {
            // Local part of letters, digits, '_', '-' and '.'; the domain is a bracketed
            // dotted-number prefix or dot-terminated labels, then a 2-4 letter or 1-3 digit
            // ending; a null text throws in matcher and is returned as false.
            String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isChinaMobile(CharSequence text) {
        try {
            // Eleven digits starting 13, 15 or 18, where the 15 group excludes 154; "13812345678"
            // matches.
            String regex = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            return matcher.matches();
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isSpecialUrl(String originUrl) {
        String lowerCase = originUrl.toLowerCase();
        int startIndex = lowerCase.indexOf("%");
        String t;
        // From the first '%' takes nine characters when more than nine remain; otherwise the whole
        // lower-cased URL is tested.
        if (startIndex != -1 && lowerCase.length() - startIndex > 9) {
            t = lowerCase.substring(startIndex, startIndex + 9);
        } else {
            t = lowerCase;
        }
        return matchesSpecialCode(t);
    }

    private static boolean matchesSpecialCode(String specialCode) {
        String result = "";
        int index = 0;
        if (specialCode.startsWith("%e")) {
            // Appends each found '%' position plus one, then -1 once none is left, so "147-1"
            // means '%' only at 0, 3 and 6 after a leading "%e": "%ea%bb%cc" builds "1", "14",
            // "147", "147-1".
            while (index != -1) {
                index = specialCode.indexOf("%", index);
                if (index != -1) {
                    index++;
                }
                result += index;
            }
        }
        return result.equals("147-1");
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder ret = new StringBuilder();
        // Null or empty input returns null, not "".
        if (data == null || data.length <= 0) {
            return null;
        }
        for (byte b : data) {
            // Masking to 0-255 stops negative bytes from sign-extending, and single digits get a
            // leading 0: -1 gives "FF" and 10 gives "0A".
            String hex = Integer.toHexString(b & 0xFF);
            hex = hex.toUpperCase();
            if (hex.length() < 2) {
                ret.append(0);
            }
            ret.append(hex);
        }
        return ret.toString();
    }
}
