/*
 * Keeps the signed-in user's profile and login tokens in memory and in the personal-info
 * SharedPreferences. The constructor loads every field from those preferences, setters update the
 * field and write it through one shared editor, and save commits that editor. Login counts only
 * when the stored flag, qid and the Q and T tokens are all present, and each login change pushes
 * the tokens, or blanks, as T and Q cookies for the community URL. The shown level uses local exp
 * unless it exceeds server exp by more than a per-day allowance.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.login.global.LoginAccount;
import com.zalratec.BuildInfo;
import com.zalratec.ReaderApplication;
import com.zalratec.control.TaskManager;
import com.zalratec.control.UserInfoManager;
import com.suku.accounts.AccountStore;
import com.suku.accounts.SukuAccount;
import com.suku.book.R;
import com.utils.TimeUtils;

public class UserAccount extends UserProfile {
	private static final String TAG = "ik";
	
	/**
	 * Preference keys; renaming one loses the value already stored under the old key.
	 */
	private static final String isLoginKey = "personal-is-login";
	private static final String qidKey = "personal-qid";
	private static final String userIdKey = "personal-user-id";
	private static final String userNameKey = "personal-user-name";
	private static final String nickNameKey = "personal-nick-name";
	private static final String headImgKey = "personal-head-img";
	private static final String sexKey = "personal-sex";
	private static final String emailKey = "personal-email";
	private static final String expKey = "personal-exp";
	private static final String serverExpKey = "personal-server-exp";
	private static final String phoneKey = "personal-phone";
	private static final String lastLoginTimestampKey = "personal-last-login-timestamp";
	private static final String lastQKey = "personal-last-q";
	private static final String lastTKey = "personal-last-t";
	private static final String modifyExpTimestampKey = "personal-last-modify-exp-timestamp";
	private static final String headImgDefaultKey = "personal-is-head-img-default";
	
	private String qid = null;
	private String userId = null;
	private String lastQ = "";
	private String lastT = "";
	private int lastLoginTimestamp = 0;
	private int modifyExpTimestamp = 0;
	private boolean headImgDefault = false;
	
	private boolean loggedIn = false;
	private boolean refreshed = false;
	protected int serverExp = 0;
	
	/**
	 * Every setter writes through this single editor, and save commits it.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * Reads every stored field, using empty strings, zeros or false when absent. It then syncs
	 * cookies so the web cookies match the stored login state from the start.
	 */
	public UserAccount() {
		prefs = ReaderApplication.getAppContext().getSharedPreferences("personal-info", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		loggedIn = prefs.getBoolean(isLoginKey, false);
		qid = prefs.getString(qidKey, "");
		userId = prefs.getString(userIdKey, "");
		userName = prefs.getString(userNameKey, "");
		nickName = prefs.getString(nickNameKey, "");
		headImg = prefs.getString(headImgKey, "");
		sex = prefs.getInt(sexKey, 0);
		email = prefs.getString(emailKey, "");
		phone = prefs.getString(phoneKey, "");
		exp = prefs.getInt(expKey, 0);
		lastLoginTimestamp = prefs.getInt(lastLoginTimestampKey, 0);
		lastQ = prefs.getString(lastQKey, "");
		lastT = prefs.getString(lastTKey, "");
		modifyExpTimestamp = prefs.getInt(modifyExpTimestampKey, 0);
		headImgDefault = prefs.getBoolean(headImgDefaultKey, false);
		serverExp = prefs.getInt(serverExpKey, 0);
		syncCookies();
	}
	
	/**
	 * Prefers the nickname, then the user name. With both blank, it returns the default-name
	 * string resource followed by the first five characters of UserInfoManager.getDeviceId2().
	 */
	@Override
	public String getDisplayName(){
		if(StringUtils.isBlank(nickName)==false)
			return nickName;
		else{
			if(StringUtils.isBlank(userName))
				return ReaderApplication.getAppContext().getString(R.string.default_user_name)+getDeviceIdPrefix();
			else
				return userName;
		}
	}
	public String getNickName(){
		return this.nickName;
	}
	@Override
	public void setUserName(String userName) {
		this.userName = userName;
		PrefsUtils.putValue(prefsEditor, userNameKey, this.userName);
	}

	@Override
	public void setNickName(String nickName) {
		this.nickName = nickName;
		PrefsUtils.putValue(prefsEditor, nickNameKey, this.nickName);
	}	
	
	/**
	 * The device id must have at least five characters, or substring throws.
	 */
	private String getDeviceIdPrefix(){
		return UserInfoManager.getDeviceId2().substring(0, 5);
	}

	/**
	 * A blank value is ignored, so the old image stays. A "/48_48_" segment found after index 0 is
	 * replaced once by "/100_100_" before the value is stored.
	 */
	@Override
	public void setHeadImg(String headImg) {
		if(StringUtils.isBlank(headImg))
			return;
		if(headImg.indexOf("/48_48_") > 0)
			headImg = headImg.replaceFirst("/48_48_", "/100_100_");
		this.headImg = headImg;
		PrefsUtils.putValue(prefsEditor, headImgKey, this.headImg);
	}

	@Override
	public void setSex(int sex) {
		this.sex = sex;
		PrefsUtils.putValue(prefsEditor, sexKey, this.sex);
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
		PrefsUtils.putValue(prefsEditor, emailKey, this.email);
	}

	@Override
	public void setPhone(String phone) {
		this.phone = phone;
		PrefsUtils.putValue(prefsEditor, phoneKey, this.phone);
	}

	@Override
	public void setExp(int exp) {
		this.exp = clampExp(exp);
		PrefsUtils.putValue(prefsEditor, expKey, this.exp);
	}
	
	/**
	 * Clamped to the same 0..10,000,000 range as exp and stored under its own key.
	 */
	public void setServerExp(int exp){
	    this.serverExp = clampExp(exp);
	    PrefsUtils.putValue(prefsEditor, serverExpKey, this.serverExp);
	}
	
	/**
	 * Local exp may exceed serverExp by 160 for each day from the last-login day to the last
	 * exp-change day, counting both ends and at least one day. For example, a login on day 100 and
	 * a change on day 102 allow 480. Within that margin the level comes from local exp; beyond it,
	 * from serverExp.
	 */
	public int getEffectiveLevel(){
	    // 本地经验比服务器经验多出的部分不超过每天160时，按本地经验计算等级
	    if(this.exp - this.serverExp <= Math.max(1, TimeUtils.toDay(this.modifyExpTimestamp) - TimeUtils.toDay(this.lastLoginTimestamp) + 1) * 160)
	        return this.getLevel();
	    // Computes the level from server exp with the same formula as getLevel.
	    return (int) (Math.sqrt((this.serverExp * 4 + 1125) / 500.0F) - 0.5);
	}

	/**
	 * A zero amount changes nothing, not even the timestamp. Otherwise the sum is clamped to
	 * 0..10,000,000 and the change time is stamped, which moves the end day that getEffectiveLevel
	 * counts to.
	 */
	public void addExp(int exp) {
		if(exp != 0) {
			this.exp = clampExp(this.exp + exp);
			PrefsUtils.putValue(prefsEditor, expKey, this.exp);
			setModifyExpTimestamp(TimeUtils.now());
		}
	}
	
	public void setModifyExpTimestamp(int now){
		LogUtil.debug("test", "set modify:" + now);
		this.modifyExpTimestamp = now;
		PrefsUtils.putValue(prefsEditor, modifyExpTimestampKey, now);
	}
	
	public int getModifyExpTimestamp(){
		return modifyExpTimestamp;
	}
	
	/**
	 * All four conditions must hold, so emptying either token makes this false even while the
	 * stored flag is still true.
	 */
	public boolean isLoggedIn() {
		return loggedIn 
			   && StringUtils.isBlank(qid)==false
			   && StringUtils.isBlank(lastQ)==false
			   && StringUtils.isBlank(lastT)==false;
	}
	
	/**
	 * Only a true value stamps the login time. syncCookies reads the current tokens, so set the
	 * tokens before calling this with true.
	 */
	public void setLogin(boolean loggedIn){
		if(loggedIn){
			lastLoginTimestamp = TimeUtils.now();
			PrefsUtils.putValue(prefsEditor, lastLoginTimestampKey, this.lastLoginTimestamp);
		}
		this.loggedIn = loggedIn;
		PrefsUtils.putValue(prefsEditor, isLoginKey, this.loggedIn);
		syncCookies();
	}
	
	/**
	 * setLogin(false) runs first. The cookies it writes are already blank because the flag is now
	 * false, and the tokens are emptied afterwards.
	 */
	public void logout(){
		setLogin(false);
		setLastQ("");
		setLastT("");
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
		PrefsUtils.putValue(prefsEditor, qidKey, this.qid);
	}
	
	public void setUserId(String userId){
		this.userId = userId;
		PrefsUtils.putValue(prefsEditor, userIdKey, this.userId);
	}

	public String getLastQ() {
		return lastQ;
	}
	
	public String getLastT() {
		return lastT;
	}
	
	/**
	 * An empty token gives an empty string; otherwise the token is passed through
	 * DesCryptUtils.encrypt.
	 */
	public String getLastQEncoded() {
		if(TextUtils.isEmpty(lastQ))
			return "";
		else
			return DesCryptUtils.encrypt(lastQ);
	}
	
	public String getLastTEncoded() {
		if(TextUtils.isEmpty(lastT))
			return "";
		else
			return DesCryptUtils.encrypt(lastT);
	}
	
	public void setLastQ(String lastQ) {
		this.lastQ = lastQ;
		PrefsUtils.putValue(prefsEditor, lastQKey, this.lastQ);
	}
	
	public void setLastT(String lastT) {
		this.lastT = lastT;
		PrefsUtils.putValue(prefsEditor, lastTKey, this.lastT);
	}

	public void setHeadImgDefault(boolean headImgDefault){
		this.headImgDefault = headImgDefault;
		PrefsUtils.putValue(prefsEditor, headImgDefaultKey, this.headImgDefault);
	}
	
	public boolean isHeadImgDefault(){
		return this.headImgDefault;
	}
	
	/**
	 * A blank qid returns with nothing changed. If a different non-blank qid was stored, exp, sex
	 * and the exp-change time are zeroed and all tasks are reset before the new values are
	 * written. The first login skips this because the stored qid is still empty. A blank head
	 * image from the account is ignored, and the default-image flag is true only for the string
	 * "1".
	 */
	public void applyLoginAccount(LoginAccount account) {
		if(StringUtils.isBlank(account.qid))
			return;
		
		if(!StringUtils.isBlank(qid) && !account.qid.equals(qid)){
            // 登录了另一个账号，重置经验、性别和任务
            setExp(0);
            setSex(0);
            setModifyExpTimestamp(0);
            TaskManager.getInstance().resetAllTasks();
        }
		setQid(account.qid);
		setUserId(account.userId);
		setSex(account.getSex());
		setExp(account.getExp());
		setEmail(account.getEmail());
		setModifyExpTimestamp(account.getModifyExpTimestamp());
		setHeadImg(account.getHeadImg());
		setLastQ(account.qToken);
		setLastT(account.tToken);
		setHeadImgDefault(account.getHeadImgFlag().equals("1"));
	}

	/**
	 * Below API 21, CookieSyncManager must be created before CookieManager is used and is synced
	 * at the end; from API 21 flush is used instead. Any exception is swallowed, so a cookie
	 * failure never reaches the caller.
	 */
	@SuppressLint("NewApi")
	private void syncCookies(){
        try{
	        if(BuildInfo.getSdkVersion()<21){
	            CookieSyncManager.createInstance(ReaderApplication.getAppContext());
	        }
	        CookieManager cookieManager = CookieManager.getInstance();
	        String url = AppConfig.getInstance().getUrl("NEW_COMMUNITY_URL");
	        if(isLoggedIn()){
	            cookieManager.setCookie(url, "T="+lastT);
	            cookieManager.setCookie(url, "Q="+lastQ);
	        }
            else {
                cookieManager.setCookie(url, "T=");
                cookieManager.setCookie(url, "Q=");
            }
	        cookieManager.setAcceptCookie(true);
	        if(BuildInfo.getSdkVersion()>=21){
	            cookieManager.flush();
	        }
	        else
	            CookieSyncManager.getInstance().sync();
        }catch(Exception e){}
    }
	
	/**
	 * Signs the account in: the login's ids, tokens and profile are stored, the names it carries
	 * replace the stored ones, and the logged-in flag is set.
	 */
	public void setAccount(LoginAccount account) {
		applyLoginAccount(account);
		// Blank names or mobile number in the login keep the stored values.
		if (!StringUtils.isBlank(account.getUserName()))
			setUserName(account.getUserName());
		if (!StringUtils.isBlank(account.getNickname()))
			setNickName(account.getNickname());
		if (!StringUtils.isBlank(account.getMobile()))
			setPhone(account.getMobile());
		// Runs after the tokens are applied, so syncCookies writes the new ones. A blank qid
		// leaves the user logged out.
		setLogin(!StringUtils.isBlank(account.qid));
		// offered again, with its profile extras, by the saved-account list (ShowAccountsActivity)
		AccountStore.save(ReaderApplication.getAppContext(), account);
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The Q token as it goes into a URL's q= parameter.
	 */
	public String getQidParam() {
		return encodeParam(lastQ);
	}

	/**
	 * The T token as it goes into a URL's t= parameter.
	 */
	public String getTokenParam() {
		return encodeParam(lastT);
	}

	/**
	 * Null or empty gives an empty string. Otherwise the value is URL-encoded as UTF-8; for
	 * example, "a b+c" becomes "a+b%2Bc". The catch returns the raw value.
	 */
	private static String encodeParam(String value) {
		if (TextUtils.isEmpty(value))
			return "";
		try {
			return java.net.URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Set once the profile has been merged from the server in this process.
	 */
	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	/**
	 * Signs out: the logged-in flag and the tokens are cleared.
	 */
	public void clear() {
		logout();
	}

	/**
	 * Writes any pending change to the preferences now.
	 */
	public boolean save() {
		return prefsEditor.commit();
	}

	/**
	 * Returns null unless userId, qid and both tokens are non-blank. An exception from the
	 * constructor is logged under TAG and also gives null.
	 */
	public SukuAccount toSukuAccount() {
		if(StringUtils.isBlank(userId) || StringUtils.isBlank(qid) || StringUtils.isBlank(lastQ) || StringUtils.isBlank(lastT))
			return null;
		try {
			return new SukuAccount(userId, qid, lastQ, lastT, true, null);
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
			return null;
		}
	}
}
