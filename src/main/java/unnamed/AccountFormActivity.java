/*
 * Shows a small form built in code and sends its input as query parameters through HttpClient.get
 * to the page the launcher passed in. It then reads the outcome from the returned HTML. onCreate
 * builds one or two fields according to the bind flag. send checks the input and runs the request
 * off the main thread, and onAnswer parses the page and either finishes with a result or keeps the
 * form open.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.suku.book.R;
import com.utils.TaskUtils;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account system's bind-phone and change-password screens (AccountActivityLauncher starts
 * them for a result). The form is sent to the account server's page, whose answer carries the
 * outcome in its result element: data-errno (0 = done), data-q/data-t (a new session) and the
 * message. Result code 1 with "Q"/"T" for success; a failed binding gives result code 2 with
 * "errno"/"errmsg"; a wrong old password is shown and the form stays.
 */
public class AccountFormActivity extends Activity {

    static final String EXTRA_PAGE = "page";
    static final String EXTRA_Q = "q";
    static final String EXTRA_T = "t";
    static final String EXTRA_USER = "username";
    static final String EXTRA_BIND = "bind";

    /**
     * Group 1 is the attribute text after the id, and group 2 is the text up to the next tag. The
     * id must come first, and only the first match counts.
     */
    private static final Pattern RESULT = Pattern.compile("<p id=\"result\"([^>]*)>([^<]*)</p>");

    private EditText first;
    private EditText second;
    private Button submit;
    /**
     * Set once in onCreate from the launcher's extra; second stays null whenever it is true.
     */
    private boolean bind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bind = getIntent().getBooleanExtra(EXTRA_BIND, false);
        setTitle(bind ? R.string.account_bind_phone : R.string.account_modify_password);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density-independent pixels to pixels; for example, 32 at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        first = new EditText(this);
        form.addView(first);
        if (bind) {
            first.setHint(R.string.account_phone_hint);
            first.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            first.setHint(R.string.account_old_password_hint);
            first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            second = new EditText(this);
            second.setHint(R.string.account_new_password_hint);
            second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(second);
        }
        submit = new Button(this);
        submit.setText(R.string.confirm);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        form.addView(submit);
        TextView title = new TextView(this);
        title.setText(getTitle());
        // Inserted at index 0 after the other views, so the heading sits above the fields.
        form.addView(title, 0);
        setContentView(form);
    }

    private void send() {
        String value = first.getText().toString().trim();
        // In bind mode there is no second field, so the new password is empty and the check below
        // ignores it.
        String newPassword = second == null ? "" : second.getText().toString().trim();
        if (value.length() == 0 || (!bind && newPassword.length() == 0)) {
            Toast.makeText(this, bind ? R.string.account_phone_hint : R.string.tip_password_can_not_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent in = getIntent();
        // The session values, user id and phone are URL-encoded, while the two passwords go
        // through TaskUtils.hashPassword instead of encode.
        final String url = in.getStringExtra(EXTRA_PAGE) + "?q=" + encode(in.getStringExtra(EXTRA_Q))
                + "&t=" + encode(in.getStringExtra(EXTRA_T)) + "&username=" + encode(in.getStringExtra(EXTRA_USER))
                + (bind ? "&mobile=" + encode(value)
                        : "&oldpwd=" + TaskUtils.hashPassword(value) + "&newpwd=" + TaskUtils.hashPassword(newPassword));
        // Blocks a second request while one is running. The button is enabled again before
        // onAnswer runs, so the user can retry after a failure.
        submit.setEnabled(false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                return HttpClient.get(url);
            }

            @Override
            protected void onPostExecute(String page) {
                submit.setEnabled(true);
                onAnswer(page);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onAnswer(String page) {
        // A null page, or one without the result element, is reported as a network error and
        // leaves the form open.
        Matcher m = page == null ? null : RESULT.matcher(page);
        if (m == null || !m.find()) {
            Toast.makeText(this, R.string.err_net, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing data-errno gives null, which is not "0", so it counts as a failure.
        String errno = attr(m.group(1), "data-errno");
        String message = m.group(2).trim();
        Intent data = new Intent();
        if ("0".equals(errno)) {
            // a new session when the server issued one, else the one the form was sent with
            String q = attr(m.group(1), "data-q");
            String t = attr(m.group(1), "data-t");
            data.putExtra("Q", q != null ? q : getIntent().getStringExtra(EXTRA_Q));
            data.putExtra("T", t != null ? t : getIntent().getStringExtra(EXTRA_T));
            if (bind) {
                data.putExtra("mobile", first.getText().toString().trim());
            }
            setResult(1, data);
            finish();
        } else if (bind) {
            data.putExtra("errno", errno);
            data.putExtra("errmsg", message);
            setResult(2, data);
            finish();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds name="value" in the captured attribute text and returns null when the name is absent.
     * For example, data-q in the text data-errno="0" data-q="ab" gives ab. The name is used as
     * regex text.
     */
    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    private static String encode(String value) {
        try {
            // A null extra becomes an empty parameter, and the catch also falls back to an empty
            // string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
