/*
 * Runs an account login screen with two ways to sign in: a username and password sent to the
 * server, or an OAuth grant from a social platform followed by a server-side third-party login.
 * Both paths do the network call in an AsyncTask and report back through messageHandler. That
 * handler is the only place the UI reacts: what 0 carries a LoginAccount to the abstract
 * onLoginSuccess, and what 1 carries an error string and restores the login button. Saved
 * credentials and the auto-login flag live in PrefsStore, which is read when the views are set up
 * and written after a successful password login. The result of the sign-up screen also comes back
 * as a ready LoginAccount through the same handler.
 */
package com.login.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.login.global.LoginAccount;
import com.login.global.PrefsStore;
import com.login.views.CleanEditText;
import com.zalratec.control.UserInfoManager;
import com.suku.book.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.SocializeUtils;
import com.utils.TaskUtils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

import unnamed.LogUtil;
import unnamed.PreferenceUtils;
import unnamed.ToastUtils;
import unnamed.AppInstallChecker;
import unnamed.HttpClient;

public abstract  class  LoginActivity  extends Activity  implements View.OnClickListener {
    /**
     * Disabled with the text "登录中..." while a request is in flight, and re-enabled only by an
     * early failure in loginWithPassword or by a what 1 message.
     */
    private Button   login_bn;
    private CleanEditText mAccountEt ;   //用户名编辑框
    private CleanEditText mPasswordEt ;  //密码编辑框
    private CheckBox savePassWord;       //保存密码选择框
    private CheckBox autoLogin;
    /**
     * Holds "user_name", "password" (the hashed value), "savePassWord" and "AUTOLOGIN"; created in
     * initViews, so any use of it before onCreate would see null.
     */
    private PrefsStore prefs;
    /**
     * Filled from the OAuth grant in authListener.onComplete; access_token is read from
     * "access_key" for SHARE_MEDIA.SINA and from "access_token" for every other platform.
     */
    private String expires_in;
    private String access_token;
    private String uid;
    /**
     * Platform code sent as the "platform" query parameter; fetchPlatformInfo sets it to "sina",
     * "qzone" or "wxsession" before calling loginWithThirdParty.
     */
    private String plotModel;


    /**
     * Shown when OAuth starts and closed by every end of the third-party flow, whether error,
     * cancel, empty uid or the finish of the server call.
     */
    private ProgressDialog progressDialog;    //功能描述：第三方登录信息获取dialog


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView, because it looks up views in that layout and
        // may start an auto-login straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_main);
        initViews();

        /**
         * 第三方登录Dialog初始化
         */
        progressDialog = new ProgressDialog(LoginActivity.this);

    }

    /**
     * 初始化View
     */
    private void  initViews(){

        // Only the buttons are hidden; autoLogin stays attached, so its checked state is still
        // read and saved by loginWithPassword.
        findViewById(R.id.iv_wechat).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_sina).setVisibility(View.INVISIBLE);
        findViewById(R.id.autoLogin).setVisibility(View.INVISIBLE);
        //登录按钮
        login_bn =(Button) findViewById(R.id.btn_login);
        // Only the login button is wired to onClick here, and its case in the switch leads to
        // attemptLogin.
        login_bn.setOnClickListener(this);

        mAccountEt = (CleanEditText)findViewById(R.id.et_email_phone);//用户名编辑框
        mAccountEt .setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mAccountEt .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        mPasswordEt = (CleanEditText)findViewById(R.id.et_password);
        mPasswordEt .setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPasswordEt.setImeOptions(EditorInfo.IME_ACTION_GO);
        mPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Pressing the keyboard action on the password field starts the same validated login as
        // the button.
        mPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the login starts.
                return false;
            }
        });
        savePassWord=(CheckBox)findViewById(R.id.savePassword);//保存密码选择按钮
        autoLogin=(CheckBox) findViewById(R.id.autoLogin);
        //登录用户名
        prefs=new PrefsStore(this);
        // The name is prefilled even when savePassWord is off; in that case a successful login has
        // stored an empty string here.
        mAccountEt.setText(prefs.getString("user_name"));
        //登录的密码
        if (prefs.getBoolean("savePassWord"))
        {
            savePassWord.setChecked(true);
            mPasswordEt.setText(prefs.getString("password"));
            // Auto-login needs both flags: "savePassWord" must be true before "AUTOLOGIN" is
            // looked at at all.
            if (prefs.getBoolean("AUTOLOGIN"))
            {
                autoLogin.setChecked(true);
                String user_name=prefs.getString("user_name");
                String password = prefs.getString("password");
                // Blank saved values skip the automatic request, so the screen just waits for
                // input. A password saved by a checked login is the hashed value, and it goes back
                // into loginWithPassword unchanged.
                if(user_name!=null&&!user_name.trim().equals("")&&password!=null&&!password.trim().equals(""))
                    loginWithPassword(user_name, password);
            }
        }
    }
    // 尝试登录用户应用程序

    private void attemptLogin() {

        String username = mAccountEt.getText().toString();


        String password = mPasswordEt.getText().toString();
        // Empty or whitespace-only input stops here with a toast, so no request is sent and the
        // button is never disabled.
        if ((boolean) validateCredentials(username, password)) {
            loginWithPassword(mAccountEt.getText().toString(), mPasswordEt.getText().toString());
        }
    }

    /**
     * Starts the password login without blocking. It returns true only when something throws
     * before the task is started, and in that case the button has already been restored. It
     * returns false once the task has been handed off, and the real outcome then arrives through
     * messageHandler.
     */
    public Boolean loginWithPassword(String username, String password)
    {
        try
        {
            // 长度为32的视为已加密的密码
            final String hashedPassword = password.length() != 32 ? TaskUtils.hashPassword(password) : password;
            // The UI changes and the checkbox reads happen on the calling thread, before any work
            // moves to the background.
            login_bn.setEnabled(false);
            login_bn.setText("登录中...");
            // Captured now because the background code decides what to persist from the state the
            // boxes had when the login was started.
            boolean isCheck = savePassWord.isChecked();
            boolean isAutoLogin = autoLogin.isChecked();
            // Both values are URL-encoded because they are put straight into the query string; an
            // encoding failure falls into the catch below.
            String pwd = URLEncoder.encode(hashedPassword, "UTF-8");
            String user = URLEncoder.encode(username,"UTF-8");//密码和用户名
            UserInfoManager.getInstance();

            String url = "https://api.bookapp.example/app/user/login?password=" + pwd + "&username=" + user + "&device_type=0&device_id="+UserInfoManager.getDeviceId2()+"";
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    String json = "";
                    try {
                        // A null response body is treated as a failure and sends the generic
                        // R.string.tip_login_fail message.
                        json = HttpClient.get(url);
                        if (json != null) {
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            // Any status other than 1 is a server-side refusal, and its "info"
                            // text is shown to the user as it stands.
                            if (status == 1) {
                                JSONObject data = object.getJSONObject("data");
                                Bundle bundle = new Bundle();
                                bundle.putString("key_avatorurl", data.getString("avatar"));
                                bundle.putString("key_avatorflag", "0");
                                bundle.putString("key_username", data.getString("name"));
                                bundle.putString("key_nickname", data.getString("nickname"));
                                bundle.putString("key_secmobile", data.getString("mobile"));
                                bundle.putString("key_loginemail", data.getString("email"));
                                // A missing field in "data" throws a JSONException, which the
                                // outer catch turns into the generic failure message.
                                LoginAccount account = new LoginAccount(data.getString("name"), data.getString("id"), data.getString("q"), data.getString("t"),false,bundle);
                                account.thirdPartyLogin =false;
                                // A checked box stores the hashed password. An unchecked box
                                // overwrites any earlier saved name and password with empty
                                // strings and clears the flag, so the next start shows empty
                                // fields.
                                if (isCheck) {
                                    prefs.put("user_name", username);
                                    prefs.put("password", hashedPassword);
                                    prefs.put("savePassWord", true);
                                } else {
                                    prefs.put("user_name", "");
                                    prefs.put("password", "");
                                    prefs.put("savePassWord", false);
                                }
                                // "AUTOLOGIN" is only ever set to true in this code and is never
                                // written back to false.
                                if(isAutoLogin){
                                    prefs.put("AUTOLOGIN", true);
                                }

                                // The result is passed to the handler, so onLoginSuccess runs on
                                // the thread the handler was created on rather than on the
                                // AsyncTask worker.
                                messageHandler.obtainMessage(0, account).sendToTarget();
                            } else {
                                messageHandler.obtainMessage(1, object.getString("info")).sendToTarget();
                            }
                        } else {
                            messageHandler.obtainMessage(1, getString(R.string.tip_login_fail)).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.obtainMessage(1, getString(R.string.tip_login_fail)).sendToTarget();
                    }
                    return null;
                }
            };
            // The url is passed as the task argument, but doInBackground reads the captured local
            // variable instead.
            task.execute(url);
        }
        catch (Exception ex)
        {
            // Reached only if hashing, encoding, URL building or starting the task throws; no
            // handler message is sent in that case.
            login_bn.setText("登录");
            login_bn.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first blank field, showing a toast for the account first and the
     * password second. Example: "  " for the username fails at the first check whatever the
     * password holds.
     */
    public boolean validateCredentials(String username, String password)
    {
        if(username==null||username.trim().equals(""))
        {
            Toast.makeText(LoginActivity.this, R.string.tip_account_empty,  Toast.LENGTH_LONG).show();
            return false;
        }
        else if(password==null||password.trim().equals(""))
        {
            Toast.makeText(LoginActivity.this, R.string.tip_password_can_not_be_empty,  Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // Cases for views that this class does not wire up only take effect if those views send
        // their clicks to this listener some other way.
        switch (v.getId())
        {
            case R.id.tv_create_account://注册
                openSignUp();
                break;
            case R.id.tv_forget_password://忘记密码
                showComingSoon();
                break;
            case R.id.btn_login: // 登录
                attemptLogin();
                break;

            case R.id.iv_cancel: // finish
                finish();
                break;

            case R.id.iv_qq://QQ登录
                startQqLogin();

                break;

            case R.id.iv_sina:
                startOauth(SHARE_MEDIA.SINA);
                break;
            case R.id.iv_wechat:
                startWechatLogin();
                break;


        }
    }

    /**
     * The OAuth flow starts only when the check reports the app as installed; otherwise a toast is
     * shown and nothing else happens.
     */
    private void startQqLogin() {
        //判断QQ是否安装，未安装则不继续跳转并提示
        if (!AppInstallChecker.isQqInstalled(LoginActivity.this)) {
            ToastUtils.showToast(LoginActivity.this, getString(R.string.no_install_qq));
        } else {
            startOauth(SHARE_MEDIA.QQ);
        }
    }

    private void startWechatLogin() {
        if(!AppInstallChecker.isWechatInstalled(LoginActivity.this)){
            ToastUtils.showToast(LoginActivity.this, getString(R.string.no_install_wechat));
        }else{
            startOauth(SHARE_MEDIA.WEIXIN);
        }
    }

    /**
     * 显示提示
     */
    private  void showComingSoon(){
        ToastUtils.showToast(LoginActivity.this, "功能增加中...");
    }

    /**
     * Called on the handler's thread with a LoginAccount from the password login, the third-party
     * login or the sign-up result. Its thirdPartyLogin flag tells which path produced it.
     */
    public abstract void onLoginSuccess(LoginAccount account);

    protected void onLoginResult(String account, String password) {
    }

    private void openSignUp(){
        Intent intent = new Intent(this, SignUpActivity.class);
        // Request code 1; the result is recognised by its resultCode of 1, which SignUpActivity
        // sets when registration succeeds.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 1 is what SignUpActivity passes to setResult along with the server's fields,
        // so the new account is treated as logged in without another request. Here data must not
        // be null.
        if (resultCode == 1)
        {

            login_bn.setEnabled(false);
            login_bn.setText("登录中...");
            Bundle bundle = data.getExtras();
            LoginAccount account = new LoginAccount(bundle.getString("key_name"),
                    bundle.getString("key_id"), bundle.getString("key_q"), bundle.getString("key_t"),false,bundle);
            account.thirdPartyLogin = false;
            messageHandler.obtainMessage(0, account).sendToTarget();
        }
        else{
            // Every other result, including a cancelled sign-up, goes to the social SDK so that
            // its pending OAuth callbacks can complete.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }

    }

    String placeholder="";
    /**
     * What 0 carries a LoginAccount and what 1 carries a String. The default Handler constructor
     * binds to the looper of the thread that creates the activity, so these callbacks run on the
     * main thread.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The error text is shown through two toast calls; the button is reset afterwards
                // so another attempt can be made.
                Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                ToastUtils.showToast(LoginActivity.this, (String) msg.obj);
                login_bn.setText("登录");
                login_bn.setEnabled(true);
            } else if (msg.what == 0) {
                onLoginSuccess((LoginAccount) msg.obj);
            }
        }
    };


    /**
     * Receives the result of doOauthVerify. A non-empty uid is the only condition for going on to
     * fetch the profile.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            //授权开始的回调
            SocializeUtils.safeShowDialog(progressDialog);
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // SHARE_MEDIA.SINA returns its token under a different key from the other platforms.
            if (platform == SHARE_MEDIA.SINA) {//新浪使用access_key
                access_token = data.get("access_key");
            } else {
                access_token = data.get("access_token");
            }

            expires_in = data.get("expires_in");
            uid = data.get("uid");

            // An empty or null uid is treated as a failed grant, and the dialog is closed here
            // because no later step will run.
            if (!TextUtils.isEmpty(uid)) {
                // 授权成功后获取用户信息
                fetchPlatformInfo(platform);
            } else {
                ToastUtils.showToast(LoginActivity.this, getString(R.string.oauth_fail));
                SocializeUtils.safeCloseDialog(progressDialog);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(getApplicationContext(), "Authorize fail", Toast.LENGTH_SHORT).show();
            SocializeUtils.safeCloseDialog(progressDialog);

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(getApplicationContext(), "Authorize cancel", Toast.LENGTH_SHORT).show();
            SocializeUtils.safeCloseDialog(progressDialog);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK's hold on this activity.
        UMShareAPI.get(this).release();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the SDK save its own pending-authorisation state together with the activity's
        // state.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }
    private void startOauth(SHARE_MEDIA platform) {
        // Results arrive first through onActivityResult, which forwards them to the SDK, and then
        // in authListener.
        UMShareAPI.get(this).doOauthVerify(LoginActivity.this, platform, authListener);
    }

    /**
     * 友盟SDK功能实现，回调函数中根据不同类型获取相应参数信息
     *
     * @param plat
     */
    private void fetchPlatformInfo(SHARE_MEDIA plat) {
        // Fetches the user's profile for the platform that was just authorised and maps its fields
        // to a common id, avatar and name before the server login.
        UMShareAPI.get(this).getPlatformInfo(LoginActivity.this, plat, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                try {
                    String snsId = "";
                    String snsAvatar = "";
                    String snsUserName = "";
                    // A null or empty profile map ends the flow without calling the server.
                    if (data != null && data.size() != 0) {
                        LogUtil.debug("third login",data.toString());
                        if (platform == SHARE_MEDIA.SINA) {//新浪微博
                            plotModel = "sina";

                            // For SHARE_MEDIA.SINA a missing key becomes an empty string instead
                            // of throwing.
                            snsId = data.get("uid")==null?"":data.get("uid").toString();
                            snsAvatar =data.get("profile_image_url")==null?"": data.get("profile_image_url").toString();
                            snsUserName =data.get("screen_name")==null?"": data.get("screen_name").toString();

                        } else if (platform == SHARE_MEDIA.QQ) {//QQ
                            plotModel = "qzone";
                            // For SHARE_MEDIA.QQ a missing "uid" stops the flow with a toast; a
                            // missing avatar or name later throws and reaches the catch below.
                            if(data.get("uid")==null){
                                ToastUtils.showToast(LoginActivity.this,getString(R.string.oauth_fail));
                                return;
                            }

                            snsId = data.get("uid").toString();
                            snsAvatar = data.get("profile_image_url").toString();
                            snsUserName = data.get("screen_name").toString();
                        } else if (platform == SHARE_MEDIA.WEIXIN) {//微信
                            plotModel = "wxsession";

                            // SHARE_MEDIA.WEIXIN uses "openid", "headimgurl" and "nickname"; any
                            // missing key throws a NullPointerException, which the catch turns
                            // into closing the dialog.
                            snsId = data.get("openid").toString();
                            snsAvatar = data.get("headimgurl").toString();
                            snsUserName = data.get("nickname").toString();
                        }

                        // The flag is stored before the server has replied, so it is already true
                        // even if loginWithThirdParty then fails.
                        PreferenceUtils.saveBoolean(LoginActivity.this, "third_login",true);
                        LogUtil.info("info",plotModel+","+snsId+","+snsUserName);
                        loginWithThirdParty(plotModel,snsId,snsUserName,snsAvatar);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SocializeUtils.safeCloseDialog(progressDialog);
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                ToastUtils.showToast(LoginActivity.this,getString(R.string.tip_login_fail));
                SocializeUtils.safeCloseDialog(progressDialog);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                SocializeUtils.safeCloseDialog(progressDialog);
            }
        });
    }

    /**
     * 第三方登录
     *
     * @param model         填充第三方登录的模式1，qzone、2，sina、3、wxsession
     * @param snsid         第三方登录后，用户返回的id
     * @param loginname    第三方返回的登录id
     * @param sns_avatar 第三方返回的用户头像url
     */

    public void loginWithThirdParty(String model,String snsid,String loginname,String sns_avatar){
        // The avatar URL and the login name are URL-encoded, while model and snsid go into the
        // query as they are. cardid is always sent empty.
        try {
            String avatar = URLEncoder.encode(sns_avatar, "UTF-8");
            UserInfoManager.getInstance();
            String url = "https://api.bookapp.example/app/user/thridlogin?platform=" + model +
                    "&sns_id="+snsid+"&sns_loginname="+URLEncoder.encode(loginname, "UTF-8")+"&sns_avatar="+avatar+"&cardid="+"" +
                    "&device_type=0&device_id="+UserInfoManager.getDeviceId2()+"";
            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    String json = "";
                    try {
                        json = HttpClient.get(url);
                        if (json != null) {
                            JSONObject object = new JSONObject(json);
                            int status = object.getInt("status");
                            if (status == 1) {
                                JSONObject data = object.getJSONObject("data");
                                Bundle bundle = new Bundle();
                                bundle.putString("key_avatorurl", data.getString("avatar"));
                                bundle.putString("key_avatorflag", "0");
                                bundle.putString("key_username", data.getString("name"));
                                bundle.putString("key_nickname", data.getString("nickname"));
                                bundle.putString("key_secmobile", data.getString("mobile"));
                                bundle.putString("key_loginemail", data.getString("email"));
                                LoginAccount account = new LoginAccount(data.getString("name"), data.getString("id"), data.getString("q"), data.getString("t"),false,bundle);
                                // This is the only difference from the password path's success
                                // branch: no credentials are written to prefs, and the account is
                                // marked as a third-party login.
                                account.thirdPartyLogin = true;
                                messageHandler.obtainMessage(0, account).sendToTarget();
                            } else {
                                messageHandler.obtainMessage(1, object.getString("info")).sendToTarget();
                            }
                        } else {
                            messageHandler.obtainMessage(1, getString(R.string.tip_login_fail)).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.obtainMessage(1, getString(R.string.tip_login_fail)).sendToTarget();
                    }finally {
                        // The finally block closes the progress dialog on success, server refusal
                        // and exception alike, because doInBackground always gets here.
                        SocializeUtils.safeCloseDialog(progressDialog);
                    }
                    return null;
                }
            };
            task.execute(url);
        } catch (Exception e) {
            // Covers failures while encoding or building the URL; no handler message is sent, so
            // only the dialog is closed.
            e.printStackTrace();
            SocializeUtils.safeCloseDialog(progressDialog);
        }

    }
}
