/*
 * Starts AccountFormActivity for a result. Both public entry points go through start, which packs
 * the page, the session values q and t, and the user id into extras, and works out the bind flag
 * from the page.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the account system's own screens for binding a phone number and changing the password
 * (AccountFormActivity, which sends its form to the account server's pages on the login's host),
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
        Intent intent = new Intent(activity, AccountFormActivity.class);
        intent.putExtra(AccountFormActivity.EXTRA_PAGE, page);
        intent.putExtra(AccountFormActivity.EXTRA_Q, q);
        intent.putExtra(AccountFormActivity.EXTRA_T, t);
        intent.putExtra(AccountFormActivity.EXTRA_USER, userId);
        // The form picks its fields and result codes from this flag, not from the page. The flag
        // is true only for the bind-phone page, so every other page gets the password form.
        intent.putExtra(AccountFormActivity.EXTRA_BIND, page.equals(BIND_PHONE_URL));
        activity.startActivityForResult(intent, requestCode);
    }
}
