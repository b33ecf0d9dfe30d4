/*
 * Keeps the signed-in account's profile in step with the server and stores community notification
 * counts. refreshUserInfo runs one UserInfoTask at a time and lets later callers join it, while
 * syncUserInfo does the same fetch on the calling thread. Both send local experience, sex, a
 * clamped timestamp and task JSON through fetchUserInfo and merge the reply in applyServerInfo.
 * modifySex and modifyUserInfo push single fields and update the local account only after the
 * server accepts. Notification counts and view timestamps live in prefs behind one shared editor
 * that commitPrefs flushes, and getUserId falls back to a hashed device identifier when nobody is
 * logged in.
 */
package com.zalratec.control;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalratec.ReaderApplication;
import com.zalratec.activity.MainActivity;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.HttpClient;
import unnamed.LogUtil;
import unnamed.MemberResult.Member;
import unnamed.StringUtils;
import unnamed.TaskHelper;
import unnamed.UserAccount;

@SuppressWarnings("deprecation")
public class UserInfoManager {
	private final static String TAG = "v";
	/**
	 * 刷新用户信息成功、网络错误、账号过期、服务器数据错误
	 */
	public enum ResultCode {
		SUCC(0), NET_ERR(1), OUTOFDATE(2), SERVER_ERR(3);
		int v;

		private ResultCode(int v) {
			this.v = v;
		}

		public int getValue() {
			return this.v;
		}

		/**
		 * Maps 0, 1 and 2 to their constants and every other value to NET_ERR.
		 */
		public static ResultCode valueOf(int v) {
			switch (v) {
			case 0:
				return SUCC;
			case 1:
				return NET_ERR;
			case 2:
				return OUTOFDATE;
			}
			return NET_ERR;
		}
	}

	public static interface UserInfoListener {
		public void onSuccess();

		public void onFailure(ResultCode statusCode);
	}

	private static UserInfoManager instance;

	/**
	 * Synchronized so concurrent first calls build a single instance.
	 */
	public synchronized static UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}

	private TaskHelper taskHelper = null;
	private UserInfoTask refreshTask = null;
	private UserAccount userInfo = null;
	/**
	 * One editor is shared by every setter below; its writes stay invisible to the prefs getters
	 * until commitPrefs runs.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	private SharedPreferences prefs = null;

	public UserAccount getUserInfo() {
		return userInfo;
	}

	private UserInfoManager() {
		userInfo = new UserAccount();
		prefs = ConfigManager.getPrefs();
		prefsEditor = prefs.edit();
	}
	/**
	 * While a refresh is in flight, its task collects further listeners instead of starting a
	 * second request; dispatchResult clears refreshTask so the next call starts a fresh one.
	 * Listeners are called from onPostExecute once the fetch ends.
	 */
	public void refreshUserInfo(UserInfoListener listener) {
		if (refreshTask != null) {
			refreshTask.addListener(listener);
		} else {
			refreshTask = new UserInfoTask();
			refreshTask.addListener(listener);
			TaskUtils.execute(refreshTask);
		}
	}

	/**
	 * 同步获取用户信息
	 */
	public ResultCode syncUserInfo() {
		// The HTTP request runs on the calling thread. Unlike the task path, a rescode of 1 also
		// logs the account out here.
		Member member = fetchUserInfo();
		if (member == null) {
			return ResultCode.NET_ERR;
		} else if (member.getRescode() == 1) {
			userInfo.logout();
			return ResultCode.OUTOFDATE;
		} else if (member.getRescode() != 0) {
			return ResultCode.SERVER_ERR;
		} else {
			applyServerInfo(member);
			return ResultCode.SUCC;
		}
	}

	/**
	 * A logged-out account fails at once with OUTOFDATE on the calling thread and gets null back.
	 * Otherwise the local sex changes only when the server answers rescode 0.
	 */
	public AsyncTask modifySex(final int sex, final UserInfoListener listener) {
		if (userInfo.isLoggedIn()) {
			AsyncTask task = new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] args) {
					return loadUserInfo(args);
				}

				@Override
				protected void onPostExecute(Object result) {
					dispatchResult((Member) result);
				}

				protected Member loadUserInfo(Object[] args) {
					Member member = null;
					try {
						byte[] src = HttpClient.getBytes(AppConfig.getInstance()
								.formatUrl("MODIFY_SEX_URL",
										userInfo.getQidParam(),
										userInfo.getTokenParam(), sex));
						// An empty body and any exception both leave member null, which
						// dispatchResult reports as NET_ERR.
						if (src.length == 0) {
							LogUtil.debug(TAG, "get user info fail.");
						} else
							member = Member.parseFrom(src);
					} catch (Exception e) {
						LogUtil.logException(TAG, e);
					}

					return member;
				}

				protected void dispatchResult(Member member) {
					if (member == null) {
						listener.onFailure(ResultCode.NET_ERR);
					} else if (member.getRescode() == 1) {
						listener.onFailure(ResultCode.OUTOFDATE);
					} else if (member.getRescode() != 0) {
						listener.onFailure(ResultCode.SERVER_ERR);
					} else {
						userInfo.setSex(sex);
						listener.onSuccess();
					}
					refreshTask = null;
				}
			};
			TaskUtils.execute(task);
			return task;
		} else {
			listener.onFailure(ResultCode.OUTOFDATE);
			return null;
		}
	}
	
	/**
	 * The value is URL-encoded into the val= slot (a name may hold spaces).
	 */
	public AsyncTask modifyUserInfo(final String key, final String value, final UserInfoListener listener) {
		if (userInfo.isLoggedIn()) {
			AsyncTask task = new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] args) {
					return loadUserInfo(args);
				}

				@Override
				protected void onPostExecute(Object result) {
					dispatchResult((Member) result);
				}

				protected Member loadUserInfo(Object[] args) {
					Member member = null;
					try {
						byte[] src = HttpClient.getBytes(AppConfig.getInstance()
								.formatUrl("MODIFY_USERINFO_URL",
										userInfo.getQidParam(),
										userInfo.getTokenParam(), key, java.net.URLEncoder.encode(value, "UTF-8")));
						if (src.length == 0) {
							LogUtil.debug(TAG, "get user info fail.");
						} else
							member = Member.parseFrom(src);
					} catch (Exception e) {
						LogUtil.logException(TAG, e);
					}

					return member;
				}

				protected void dispatchResult(Member member) {
					if (member == null) {
						listener.onFailure(ResultCode.NET_ERR);
					} else if (member.getRescode() == 1) {
						listener.onFailure(ResultCode.OUTOFDATE);
					} else if (member.getRescode() != 0) {
						listener.onFailure(ResultCode.SERVER_ERR);
					} else {
						// Only sex, mobile, email and name are mirrored locally; any other key
						// succeeds on the server without touching userInfo.
						if (key.equals("sex")) {
							userInfo.setSex(Integer.valueOf(value));
						} else if (key.equals("mobile")) {
							userInfo.setPhone(value);
						} else if (key.equals("email")) {
							userInfo.setEmail(value);
						} else if (key.equals("name")) {
							userInfo.setNickName(value);
						}
						listener.onSuccess();
					}
					refreshTask = null;
				}
			};
			TaskUtils.execute(task);
			return task;
		} else {
			listener.onFailure(ResultCode.OUTOFDATE);
			return null;
		}
	}

	private void applyServerInfo(Member member) {
		// 获取用户id和token
		String qid = member.getQ();
		String token = member.getT();
		// Credentials are replaced only when both are non-blank, so a reply missing either keeps
		// the current pair.
		if (!StringUtils.isBlank(qid) && !StringUtils.isBlank(token)) {
			userInfo.setLastQ(qid);
			userInfo.setLastT(token);
		}

		// 设置经验值
		int exp = member.getExp();
		int localExp = userInfo.getExp();
		LogUtil.debug(TAG, "server modify:" + member.getLastModifyTime()
				+ " local modify:" + userInfo.getModifyExpTimestamp());
		LogUtil.debug(TAG, "local exp:" + localExp + " server exp:" + exp);
		// 本地修改时间不晚于服务器，或本地经验值较小时，使用服务器的数据
		if (localExp == 0) {
			userInfo.setExp(exp);
			userInfo.setModifyExpTimestamp(member.getLastModifyTime());
			TaskManager.getInstance().importTasks(member.getTaskInfo());
		} else if (userInfo.getModifyExpTimestamp() <= member.getLastModifyTime()
				|| localExp < exp) {
			LogUtil.debug(TAG, "set exp:" + exp);
			userInfo.setExp(exp);
			userInfo.setModifyExpTimestamp(member.getLastModifyTime());
			// 设置任务信息
			TaskManager.getInstance().importTasks(member.getTaskInfo());
		} 
		// The server's figure is recorded separately whether or not the local exp was kept.
		userInfo.setServerExp(exp);
		
		// 设置性别
		userInfo.setSex(member.getSex());

		// 设置已刷新
		userInfo.setRefreshed(true);
	}

	/**
	 * 从服务器获取用户信息
	 */
	private Member fetchUserInfo() {
		Member member = null;
		// Without a qid and last token nothing is sent and null comes back, which callers report
		// as NET_ERR.
		if (StringUtils.isBlank(userInfo.getQid())
				|| StringUtils.isBlank(userInfo.getLastT())) {
			return member;
		}

		// 更新积分
		int timestamp = userInfo.getModifyExpTimestamp();
		int current = TimeUtils.now();
		// A local timestamp in the future is clamped to now: 2000 against a current 1500 sends
		// 1500.
		if (timestamp > current) {
			timestamp = current;
		}

		// 任务信息
		String taskJson = "";
		// Task JSON is sent only for a logged-in account; otherwise an empty string fills that
		// slot.
		if (userInfo.isLoggedIn()) {
			taskJson = TaskManager.getInstance().toString();
		}
		try {
			byte[] src = HttpClient.getBytes(AppConfig.getInstance().formatUrl("USER_INFO_URL",
					userInfo.getQidParam(), userInfo.getTokenParam(), userInfo.getExp(),
					userInfo.getSexValue(), timestamp, taskJson));
			if (src.length == 0) {
				LogUtil.debug(TAG, "get user info fail.");
			} else
				member = Member.parseFrom(src);
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
		return member;
	}

	class UserInfoTask extends AsyncTask {
		/**
		 * No duplicate check, so a listener added twice is notified twice.
		 */
		ArrayList<UserInfoListener> listeners = new ArrayList<UserInfoListener>();

		@Override
		protected Object doInBackground(Object[] args) {
			return loadUserInfo(args);
		}

		@Override
		protected void onPostExecute(Object result) {
			dispatchResult((Member) result);
		}

		protected Member loadUserInfo(Object[] args) {
			return fetchUserInfo();
		}

		/**
		 * Unlike syncUserInfo, a rescode of 1 is only reported, not acted on.
		 */
		protected void dispatchResult(Member member) {
			if (member == null) {
				notifyError(ResultCode.NET_ERR);
			} else if (member.getRescode() == 1) {
				notifyError(ResultCode.OUTOFDATE);
			} else if (member.getRescode() != 0) {
				notifyError(ResultCode.SERVER_ERR);
			} else {
				applyServerInfo(member);
				notifySuccess();
			}
			refreshTask = null;
		}

		private void notifyError(ResultCode statusCode) {
			for (UserInfoListener listener : listeners) {
				listener.onFailure(statusCode);
			}
		}

		private void notifySuccess() {
			for (UserInfoListener listener : listeners) {
				listener.onSuccess();
			}
		}

		public void addListener(UserInfoListener listener) {
			if (listener != null)
				listeners.add(listener);
		}
	}

	/**
	 * Built once per process from the IMEI, the android_id setting and the serial number, then
	 * hashed and cached in deviceId. The IMEI and serial readers return an empty string when they
	 * cannot read a value.
	 */
	public static String getDeviceId2() {
		if (deviceId == null || deviceId.length() == 0) {
			final String dependentString = readDeviceImei() + Settings.System.getString(
					ReaderApplication.getAppContext().getContentResolver(), "android_id") + readSerialNumber();
			deviceId = TaskUtils.hash(dependentString);
		}
		return deviceId;
	}

	public String getUserId() {
		String userId;
		// A logged-in user is identified by the qid with a literal qid prefix, anyone else by the
		// device hash.
		if (userInfo.isLoggedIn()) {
			userId = "qid" + userInfo.getQid();
		} else {
			userId = getDeviceId2();
		}
		return userId;
	}
	
	private static String deviceId;

	/**
	 * 获取设备id
	 */
	private static String readDeviceImei() {
		String device_id1 = "";
		try {
			// Any failure, such as a missing phone permission or no telephony service, is caught
			// and yields an empty string.
			TelephonyManager tm = (TelephonyManager) ReaderApplication.getAppContext().getSystemService(
					"phone");
			device_id1 = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (device_id1 == null) {
			return "";
		} else {
			return device_id1;
		}
	}

	/**
	 * 获取设备系列号
	 */
	static private String readSerialNumber() {
		String mSerialNumber = null;
		Class<?> serialMeth = null;
		try {
			// SystemProperties is a hidden platform class reached by reflection; its get(key,
			// default) is static, so the receiver passed to invoke is ignored, and the empty
			// default comes back when ro.serialno is unset.
			serialMeth = Class.forName("android.os.SystemProperties");
			if (serialMeth != null) {
				Method mh = serialMeth.getMethod("get", String.class,
						String.class);
				if (mh != null) {
					Object k = mh.invoke(serialMeth, "ro.serialno", "");
					if (k != null)
						mSerialNumber = (String) k;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mSerialNumber == null)
			return "";
		else
			return mSerialNumber;
	}

	public int getPostNewNum() {
		return prefs.getInt("post-new-num", 0);
	}

	/**
	 * Writes go to the shared editor only; commitPrefs persists them.
	 */
	public void setPostNewState(int num, int timestamp) {
		prefsEditor.putInt("post-new-num", num);
		prefsEditor.putInt("last-view-post-timestamp", timestamp);
	}

	public int getLastViewPostTimestamp() {
		return prefs.getInt("last-view-post-timestamp", 0);
	}

	public int getCollectNewNum() {
		return prefs.getInt("collect-new-num", 0);
	}

	public void setCollectNewState(int num, int timestamp) {
		prefsEditor.putInt("collect-new-num", num);
		prefsEditor.putInt("last-view-collect-timestamp", timestamp);
	}

	public int getLastViewCollectTimestamp() {
		return prefs.getInt("last-view-collect-timestamp", 0);
	}

	public int getPostMsgNum() {
		return prefs.getInt("post-msg-num", 0);
	}

	public void setPostMsgState(int num, int timestamp) {
		prefsEditor.putInt("post-msg-num", num);
		prefsEditor.putInt("last-view-msg-timestamp", timestamp);
	}

	public int getLastViewMsgTimestamp() {
		return prefs.getInt("last-view-msg-timestamp", 0);
	}

	public boolean isNeedIndicatorOnMainpage() {
		return prefs.getBoolean("need-indicator-on-mainpage", false);
	}

	public void setNeedIndicatorOnMainpage(boolean need) {
		prefsEditor.putBoolean("need-indicator-on-mainpage", need);
	}

	public void commitPrefs() {
		prefsEditor.commit();
	}

	public void checkNewNotifications() {
		if (prefs == null || prefsEditor == null || !userInfo.isLoggedIn())
			return;

		int collectNew1 = getCollectNewNum();
		int collectNew2 = getPostNewNum();
		int collectNew3 = getPostMsgNum();
		int lastUpdate = prefs.getInt("personal-msg-last-update-timestamp", 0);

		// The three reads are the favourite, post and message counts. The server is polled at most once every 30
		// seconds, measured against the last poll that succeeded.
		if ((collectNew1 == 0 || collectNew2 == 0 || collectNew3 == 0)
				&& (TimeUtils.now() - lastUpdate) >= 30) {
			// 可以检查新消息
			getLastViewCollectTimestamp();
			// Only the post and message view times go into the request, together with the account
			// credentials.
			int postViewTime = getLastViewPostTimestamp();
			int messageViewTime = getLastViewMsgTimestamp();

			final String url = AppConfig.getInstance().formatUrl("COMMUNITY_NOTIFY_URL",
					new Object[] { postViewTime, messageViewTime,
					userInfo.getQidParam(), userInfo.getTokenParam() });
			// The HTTP call runs in the background, and a reply is applied only when errno is 0
			// and data is present, with the prefs edits posted to WorkerThread. Any failure leaves
			// personal-msg-last-update-timestamp unchanged, so the 30 second window still counts
			// from the last applied reply.
			TaskUtils.runInBackground(new Runnable() {

				@Override
				public void run() {
					try {
						String result = HttpClient.get(url);

						if (!StringUtils.isBlank(result)) {
							JSONObject jsonObj = new JSONObject(result);
							int errno = jsonObj.optInt("errno", -1);
							if (errno == 0) {
								// success
								final JSONObject data = jsonObj
										.optJSONObject("data");
								if (data != null) {
									WorkerThread.getInstance().post(
											new Runnable() {

												@Override
												public void run() {
													boolean changed = false;
													int time = data.optInt(
															"time", 0);

													int number = data
															.optInt(
																	"favorite",
																	0);
													// Example: stored favourite count 2, last view 1000,
													// reply favorite 5 with time 1200 stores 5 and marks
													// a change; a reply count of 0, or a time not after
													// the last view, leaves the stored count alone.
													if (number != 0
															&& time > getLastViewCollectTimestamp()) {
														if (number > getCollectNewNum())
															changed = true;
														prefsEditor
																.putInt(
																		"collect-new-num",
																		number);
													}

													number = data.optInt(
															"mypost", 0);
													if (number != 0
															&& time > getLastViewPostTimestamp()) {
														if (number > getPostNewNum())
															changed = true;
														prefsEditor
																.putInt(
																		"post-new-num",
																		number);
													}
													number = data.optInt(
															"message", 0);
													if (number != 0
															&& time > getLastViewMsgTimestamp()) {
														if (number > getPostMsgNum())
															changed = true;
														prefsEditor
																.putInt(
																		"post-msg-num",
																		number);
													}

													// The indicator is raised only when some count grew,
													// not when it stayed the same or shrank.
													if (changed) {
														// 改变始状态
														setNeedIndicatorOnMainpage(true);

														MainActivity
																.initStatusBar();
													}

													prefsEditor
															.putInt(
																	"personal-msg-last-update-timestamp",
																	TimeUtils
																			.now());
													// This commit also flushes any set*State writes
													// still pending in the shared editor.
													commitPrefs();
												}

											});
								}
							}
						}
					} catch (Exception e) {
						LogUtil.logException(TAG, e);
					}
				}
			});
		}
	}
}
