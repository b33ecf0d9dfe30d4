/*
 * Collects registration fields, checks them locally, then sends the registration request in an
 * AsyncTask. A successful reply becomes a Bundle that includes key_name, key_id, key_q and key_t,
 * and the Bundle is returned to LoginActivity as the result with code 1. LoginActivity then builds
 * its LoginAccount from that Bundle. The name and hashed password are also saved with savePassWord
 * true, so the login screen prefills them next time. messageHandler is the single place where the
 * UI reacts: what 1 restores the create button and what 0 schedules the return.
 */
package com.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.login.global.PrefsStore;
import com.login.views.CleanEditText;
import com.zalratec.control.UserInfoManager;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtils;
import unnamed.HttpClient;

public class SignUpActivity extends Activity implements View.OnClickListener {
    /**
     * createAccountButton is disabled and relabelled while the request runs; only a what 1 message
     * or an early exception restores it.
     */
    private Button sendCodeButton,createAccountButton;
    private CleanEditText phoneInput,passwordInput,repasswordInput,verifyCodeInput,nicknameInput,usernameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        initViews();
    }

    /**
     * 按id查找View并转换为所需类型
     */
    public final <E extends View> E findViewTyped(int id) {
        // Only an unchecked cast to the type expected by the caller; a ClassCastException that
        // reaches this catch is logged and then thrown again.
        try {
            return (E) findViewById(id);
        }
        catch (ClassCastException ex) {
            Log.e("SignUpActivity", "Could not cast View to concrete class.", ex);
            throw ex;
        }
    }

    /**
     * The phone and verification-code fields are looked up and given IME options, but
     * submitRegistration never passes the code on.
     */
    private void  initViews(){
        sendCodeButton = findViewTyped(R.id.btn_send_verifi_code);
        sendCodeButton.setOnClickListener(this);
        createAccountButton = findViewTyped(R.id.btn_create_account);
        createAccountButton.setOnClickListener(this);
        phoneInput = findViewTyped(R.id.et_phone);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        verifyCodeInput = findViewTyped(R.id.et_verifiCode);
        verifyCodeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        nicknameInput = findViewTyped(R.id.et_nickname);
        nicknameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        usernameInput = findViewTyped(R.id.et_username);
        usernameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        passwordInput = findViewTyped(R.id.et_password);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        repasswordInput = findViewTyped(R.id.et_repassword);
        repasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        repasswordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        repasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // The keyboard action on the confirm-password field runs the same submit as the
                // create button.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    try {
                        submitRegistration();
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    /**
     * All values are trimmed first, so surrounding spaces count neither toward the length limits
     * nor toward the comparison of the two passwords.
     */
    private void submitRegistration() throws IOException, JSONException {
        String phone = phoneInput.getText().toString().trim();
        String username = usernameInput.getText().toString().trim();
        String nickname = nicknameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String repassword = repasswordInput.getText().toString().trim();

        //通过前端验证
        if (validateForm(phone,username,nickname,password,repassword)) {
            registerAccount(username,password,nickname);
        }
    }
    /**
     * Checks the fields in order and stops at the first failure with one toast. A return of true
     * means every check passed; any other exit returns false.
     */
    private boolean validateForm(String phone, String username,String nickname, String password,String repassword) {
        if(TextUtils.isEmpty(username)){
            ToastUtils.showToast(this, R.string.tip_phone_can_not_be_empty);
            return false;
        }
        try {
            // Username and nickname limits are counted in UTF-8 bytes, not characters. Example:
            // "abcde" is 5 bytes and fails, while three CJK characters take 3 bytes each, 9 bytes,
            // and pass. The nickname check also rejects an empty value.
            if(username.getBytes("utf-8").length<6||username.getBytes("utf-8").length>32){
                Toast.makeText(SignUpActivity.this, "请输入6 - 32 位用户名",  Toast.LENGTH_LONG).show();
                return false;
            }
            /*"昵称":长度6-32字节*/
            if(TextUtils.isEmpty(nickname)||nickname.getBytes("utf-8").length<6||nickname.getBytes("utf-8").length>32){
                Toast.makeText(SignUpActivity.this, "请输入6 - 32 位昵称",  Toast.LENGTH_LONG).show();
                return false;
            }


            // The password must be 6 to 31 characters, since 32 is rejected. A typed password can
            // therefore never be 32 characters long, and registerAccount always hashes it.
            if (password == null || password.trim().equals("")) {
                Toast.makeText(SignUpActivity.this, R.string.tip_password_can_not_be_empty,  Toast.LENGTH_LONG).show();
                return false;

            } else  if(password.length()<6||password.length()>=32||TextUtils.isEmpty(password)){
                ToastUtils.showToast(this, R.string.tip_please_input_6_32_password);
                return false;
            }else if (repassword == null || !repassword.equals(password)) {
                ToastUtils.showToast(this, R.string.tip_repassword_err);
                return false;
            }

            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 is reported as unsupported; the form is then treated as invalid.
        return false;
    }

    String placeholder="";

    /**
     * What 1 carries an error string and what 0 carries the Bundle built from the server's reply.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ToastUtils.showToast(SignUpActivity.this, (String) msg.obj);
                createAccountButton.setText("创建账号");
                createAccountButton.setEnabled(true);
            } else if (msg.what == 0) {
                ToastUtils.showToast(SignUpActivity.this,  "注册成功......");
                // The return is delayed by 1000 ms so that the success toast can be seen; the
                // TimerTask runs on the Timer's own thread.
                Timer timer = new Timer(); // 设置定时器
                final Bundle bundle=(Bundle) msg.obj;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        // The result code 1 and the key_name, key_id, key_q and key_t extras are
                        // what LoginActivity.onActivityResult needs to build the logged-in
                        // account.
                        setResult(1, intent);
                        finish();
                    }
                }, 1000);

            }
        }
    };

    /**
     * Returns true only if something throws before the task is started, after restoring the
     * button; otherwise it returns false at once, and the outcome arrives through messageHandler.
     */
    public Boolean registerAccount(String username, String password, String nickname) {
        try {
            // The 32-character rule matches LoginActivity.loginWithPassword, so the saved value
            // can be sent back later without being hashed a second time.
            if (password.length() != 32) {
                password = TaskUtils.hashPassword(password);
            }
            createAccountButton.setEnabled(false);
            createAccountButton.setText("注册中...");
            String pwd = URLEncoder.encode(password, "UTF-8");
            String user = URLEncoder.encode(username,"UTF-8");
            String name = URLEncoder.encode(nickname,"UTF-8");

            UserInfoManager.getInstance();
            String url = "https://api.bookapp.example/app/user/register?password=" + pwd + "&username=" + user + "&name="+name+"&device_type=0&device_id="+ UserInfoManager.getDeviceId2()+"";
            // Final copy of the hashed password, because the anonymous task cannot capture the
            // reassigned parameter.
            final String password_ = password;
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    String json = "";
                    try {
                        json = HttpClient.get(url);
                        if (json != null) {
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            // Any status other than 1 shows the server's "info" text; a null body
                            // or any exception shows the fixed "注册失败" message.
                            if (status == 1) {
                                JSONObject data = object.getJSONObject("data");
                                Bundle bundle = new Bundle();
                                bundle.putString("key_avatorurl", data.getString("avatar"));
                                bundle.putString("key_avatorflag", "0");
                                bundle.putString("key_username", data.getString("name"));
                                bundle.putString("key_nickname", data.getString("nickname"));
                                bundle.putString("key_secmobile", data.getString("mobile"));
                                bundle.putString("key_loginemail", data.getString("email"));
                                bundle.putString("key_name", data.getString("name"));
                                bundle.putString("key_id", data.getString("id"));
                                bundle.putString("key_q", data.getString("q"));
                                bundle.putString("key_t", data.getString("t"));

                                // The saved credentials are written before the handler is
                                // notified, so they are in place when LoginActivity receives the
                                // result.
                                PrefsStore prefs = new PrefsStore(SignUpActivity.this);
                                prefs.put("user_name", username);
                                prefs.put("password", password_);
                                prefs.put("savePassWord", true);
                                messageHandler.obtainMessage(0, bundle).sendToTarget();

                            } else {
                                messageHandler.obtainMessage(1, object.getString("info")).sendToTarget();
                            }
                        } else {
                            messageHandler.obtainMessage(1, "注册失败").sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.obtainMessage(1, "注册失败").sendToTarget();
                    }
                    return null;
                }
            };
            task.execute(url);
        }
        catch (Exception ex)

        {
            createAccountButton.setText("创建账号");
            createAccountButton.setEnabled(true);
            // Reached if hashing or URL encoding throws; the button is restored here because no
            // handler message will follow.
            return true;
        }
        return false;
    }


    @Override
    public void onClick(View v)
    {
        // The checked exceptions thrown by submitRegistration are only logged here, so a failure
        // leaves the screen as it was.
        switch(v.getId())
        {
            case R.id.btn_create_account:
                try {
                    submitRegistration();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.iv_cancel:
                finish();
                break;
            case R.id.btn_send_verifi_code:
                break;
            default:
                break;
        }
    }
}
