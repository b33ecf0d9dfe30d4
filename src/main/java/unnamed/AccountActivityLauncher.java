package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.zalratec.activity.WebViewActivity;

import java.net.URLEncoder;

/**
 * Opens the account system's own pages for binding a phone number and changing the password. They
 * are web pages of the account server (the same host as the login), shown in WebViewActivity and
 * started for a result under the caller's request code. The caller's contract: result code 1 with
 * extras "Q" and "T" for the new session, and for binding result code 2 with "errno" and "errmsg".
 */
public class AccountActivityLauncher {

    private static final String BIND_PHONE_URL = "https://api.bookapp.example/app/user/bindmobile";
    private static final String MODIFY_PASSWORD_URL = "https://api.bookapp.example/app/user/modifypwd";

    public static void startBindPhone(Activity activity, int requestCode, String q, String t, String userId) {
        start(activity, requestCode, BIND_PHONE_URL, q, t, userId);
    }

    public static void startModifyPassword(Activity activity, int requestCode, String q, String t, String userId) {
        start(activity, requestCode, MODIFY_PASSWORD_URL, q, t, userId);
    }

    private static void start(Activity activity, int requestCode, String page, String q, String t, String userId) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", page + "?q=" + encode(q) + "&t=" + encode(t) + "&username=" + encode(userId));
        activity.startActivityForResult(intent, requestCode);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
