/*
 * Runs one background Looper thread that executes jobs in order. Each posted Job is a Message
 * whose what field is the Job ordinal and whose obj field is its parameter. run() prepares the
 * Looper, creates the handler, queues an initial personal-info sync, then loops. A post made
 * before run() has created the handler is silently dropped. Community commands map to task
 * refreshes, stat counters and analytics events.
 */
package com.zalratec.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.database.ReadingTask;
import com.suku.book.R;
import com.utils.TimeUtils;

import java.util.AbstractMap.SimpleEntry;

import unnamed.StatCounter;
import unnamed.StringUtils;
import unnamed.Analytics;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.UserAccount;

public class WorkerThread extends Thread {
	private final static String TAG = "y";

	// worker thread
	private static WorkerThread instance = new WorkerThread();
	/**
	 * Created inside run on this thread; it stays null until then, so earlier posts are lost.
	 */
	private Handler handler = null;

	public static WorkerThread getInstance() {
		return instance;
	}

	/**
	 * Messages carry ordinal(), so the order of these constants is what dispatchMessage decodes.
	 */
	public enum Job {
		TASK_FINISH,
		INIT_PERSONAL_INFO,
		COMMUNITY_MSG,
		CHECK_PERSONAL_INFO,
		RUNNABLE
	}

	private WorkerThread() {
		super(TAG);
	}

	public void postTask(Job what, Object param) {
		postTaskDelayed(what, param, 0);
	}

	/**
	 * A null param sends an empty message; the delay is in milliseconds.
	 */
	public void postTaskDelayed(Job what, Object param, int delay) {
		if (handler != null) {
			if (param == null)
				handler.sendEmptyMessageDelayed(what.ordinal(), delay);
			else {
				Message msg = Message.obtain();
				msg.what = what.ordinal();
				msg.obj = param;
				handler.sendMessageDelayed(msg, delay);
			}
		}
	}

	public void post(Runnable r) {
		postDelayed(r, 0);
	}

	public void postDelayed(Runnable r, int delay) {
		postTaskDelayed(Job.RUNNABLE, r, delay);
	}

	private void dispatchMessage(Message msg) {
		int ordinal = msg.what;

		LogUtil.debug(TAG, "handle msg:" + ordinal);
		// A what value outside the Job range is ignored.
		if (ordinal < 0 || ordinal >= Job.values().length)
			return;

		switch(Job.values()[ordinal]) {
			case INIT_PERSONAL_INFO: {
				UserInfoManager.ResultCode rc = UserInfoManager.getInstance().syncUserInfo();
				// 账号过期
				if (rc == UserInfoManager.ResultCode.OUTOFDATE) {
					// An expired account shows a toast and skips the task refresh that follows a
					// successful sync.
					showToast(R.string.err_outofdate);
					break;
				}

				// 主动更新一次成就
				postTask(Job.TASK_FINISH, 0);

				break;
			}

			// Expects an Integer task id in obj; INIT_PERSONAL_INFO posts 0.
			case TASK_FINISH: {
				if ((msg.obj != null) && (msg.obj instanceof Integer)) {
					TaskManager.getInstance().refreshTask((Integer)msg.obj);
				} else {
					LogUtil.warn(TAG, "err job finish msg:" + msg.what);
				}
				break;
			}

			case COMMUNITY_MSG: {
				// obj must be a SimpleEntry of command code and text; the cast is unchecked.
				if ((msg.obj != null) && (msg.obj instanceof SimpleEntry)) {
					SimpleEntry<Integer, String> pair = (SimpleEntry<Integer, String>)msg.obj;
					handleCommunityMsg(pair);
				} else {
					LogUtil.warn(TAG, "err community msg:" + msg.what);
				}
				break;
			}

			case CHECK_PERSONAL_INFO: {
				checkPersonalInfo();
				break;
			}

			// 框架收到该任务，执行之
			case RUNNABLE:
				// The runnable runs on this worker thread; control then falls through to default,
				// which only breaks.
				if ((msg.obj != null) && (msg.obj instanceof Runnable)) {
					((Runnable)msg.obj).run();
				} else {
					LogUtil.warn(TAG, "err job finish msg:" + msg.what);
				}
			default:
				break;
		}
	}

	@Override
	public void run() {
		if (null == Looper.myLooper()) {
			Looper.prepare();
		}

		if (null == handler) {
			// The no-argument Handler binds to the current thread's Looper, so it must be created
			// after Looper.prepare in run.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					WorkerThread.this.dispatchMessage(msg);
				}
			};
		}

		//个人中心信息
		postTask(Job.INIT_PERSONAL_INFO, null);

		// Blocks, processing messages until the Looper quits.
		Looper.loop();
	}

	private void showToast(int what) {
		// Toast.makeText needs a Looper on the calling thread, which this thread has.
		Toast.makeText(ReaderApplication.getAppContext(), what, Toast.LENGTH_SHORT).show();
	}

	private void handleCommunityMsg(SimpleEntry<Integer, String> entry) {
		// The text is used only by commands 7 to 9, which parse it as an integer.
		int cmd = entry.getKey();
		String flt = entry.getValue();

		String event = null;
		switch (cmd) {
			// 发布原贴（求书区）
			case 1:
				// Commands 1, 2, 3/4 and 5/6 refresh task ids 2, 4, 3 and 5 respectively.
				TaskManager.getInstance().refreshTask(2);
				StatCounter.getInstance().increase("static-item-publish");
				event = "community001";
				break;
			// 发布原贴（帖子区）
			case 2:
				TaskManager.getInstance().refreshTask(4);
				StatCounter.getInstance().increase("static-item-publish");
				event = "community002";
				break;
			// 回帖
			case 3:
			case 4:
				event = (cmd == 3) ? "community003" : "community004";
				TaskManager.getInstance().refreshTask(3);
				StatCounter.getInstance().increase("static-item-reply");
				break;
			// 点赞
			case 5:
			case 6:
				event = (cmd == 5) ? "community005" : "community006";
				TaskManager.getInstance().refreshTask(5);
				StatCounter.getInstance().increase("static-item-favor");
				break;
			// 社区动态 新消息
			case 7:
				// A parse or commit failure is swallowed and leaves event null, so no analytics
				// event is sent.
				try {
					UserInfoManager.getInstance().setPostNewState(0, Integer.parseInt(flt));
					UserInfoManager.getInstance().commitPrefs();
					event = "community009";
				} catch (Exception e) {
				}
				break;
			// 社区收藏 新消息
			case 8:
				try {
					UserInfoManager.getInstance().setCollectNewState(0, Integer.parseInt(flt));
					UserInfoManager.getInstance().commitPrefs();
					event = "community010";
				} catch (Exception e) {
				}
				break;
			// 社区私信 新消息
			case 9:
				try {
					UserInfoManager.getInstance().setPostMsgState(0, Integer.parseInt(flt));
					UserInfoManager.getInstance().commitPrefs();
					event = "community011";
				} catch (Exception e) {
				}
				break;
			case 100:
				event = "ad001";
				break;
			case 101:
				event = "ad002";
				break;
			case 102:
				event = "ad003";
				break;
			case 110:
				event = "ad004";
				break;
			case 111:
				event = "ad005";
				break;
			case 112:
				event = "ad006";
				break;
			case 120:
				event = "ad007";
				break;
			case 121:
				event = "ad008";
				break;
			case 122:
				event = "ad009";
				break;
		}

		// Unknown commands leave event null and log nothing.
		if (!StringUtils.isBlank(event)) {
			Analytics.logEvent(ReaderApplication.getAppContext(), event);
		}
	}

	private void checkPersonalInfo() {
		final UserAccount user = UserInfoManager.getInstance().getUserInfo();
		if (user.isLoggedIn()) {
			// 超过一天未订阅的话，重新需要向个人中心发起查询请求
			ReadingTask task = TaskManager.getInstance().getTask(0);
			// Any day count other than zero since the task's last completion queues a fresh sync,
			// which in turn posts TASK_FINISH.
			if ((task != null) && (TimeUtils.daysSince(task.getLastCompleteTimestamp()) != 0)) {
				postTask(Job.INIT_PERSONAL_INFO, null);
			}

			// Sets the global item limit from the logged-in user's level.
			GlobalConfig.maxItems = CreditLevels.getLevelThreshold(user.getLevel());
		}
	}
}
