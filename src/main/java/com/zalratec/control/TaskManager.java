/*
 * Reads and writes reading-task rows through an ORMLite DAO and attaches the fixed per-task
 * settings held in static arrays indexed by task id. Ids outside 0..5 are ignored. Task progress
 * can be serialized with toString and restored with importTasks. That text format is
 * "timestamp@id:completeTime:days;" with one group per task.
 */
package com.zalratec.control;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.database.ReadingTask;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.LogUtil;
import unnamed.StringUtils;
import unnamed.UserAccount;

// 任务的数据库管理器
public class TaskManager {

	private static final String TAG = "s";
	private RuntimeExceptionDao<ReadingTask, Integer> dao = null;

	private static TaskManager instance;
	
	// 各任务的单位、配置值和名称
	// [天，章，篇，条，篇，次]
	public final static String[] rewardUnits = new String[] {"/\u5929", "/\u7ae0", "/\u7bc7", "/\u6761", "/\u7bc7", "/\u6b21"};
	public final static int[][] rewardValues = new int[][] {
		new int[] { 1, 20 },
		new int[] { 50, 1 },
		new int[] { 2, 10 },
		new int[] { 10, 2 },
		new int[] { 2, 10 },
		new int[] { 10, 1 }
	};
	public final static String[] taskLabels = new String[] {"\u6bcf\u65e5\u767b\u9646", "\u9605\u8bfb\u4e66\u7c4d", "\u53d1\u5e16", "\u56de\u5e16", "\u53d1\u4e66\u8bc4", "\u70b9\u8d5e"};
	
	private TaskManager() {
		dao = OpenHelperManager
		    .getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getTaskDao();
	}

	public static TaskManager getInstance() {
		if (instance == null)
			instance = new TaskManager();
		return instance;
	}

	// 获取所有的任务
	public List<ReadingTask> getAllTasks() {
		// Only rows whose id indexes rewardValues are returned, each configured with its pair of
		// values. A row with id 6 or -1 is left out.
		List<ReadingTask> all = dao.queryForAll();
		List<ReadingTask> valid = new ArrayList<ReadingTask>();
		for (ReadingTask task : all) {
			int id = task.getId();
			if (id >= 0 && id < rewardValues.length) {
				task.configure(rewardValues[id][0], rewardValues[id][1]);
				valid.add(task);
			}
		}
		return valid;
	}

	// 刷新任务
	public void refreshTask(int id) {
		if (id < 0 || id >= rewardValues.length) {
			return;
		}

		// Logged-out users get no progress. The task is configured before advance so it works with
		// current settings.
		UserAccount mUserInfo = UserInfoManager.getInstance().getUserInfo();
		if (!mUserInfo.isLoggedIn()) {
			return;
		}
		ReadingTask task = dao.queryForId(id);
		if (task != null) {
			task.configure(rewardValues[id][0], rewardValues[id][1]);
			task.advance(mUserInfo);
		}
	}
	
	public void saveTask(ReadingTask mTask) {
		try {
			// Update errors are logged and swallowed, so callers cannot tell whether the row was
			// saved.
			dao.update(mTask);
		} catch (Exception e) {
			LogUtil.logException("task", e); 
		}
	}
	
	// 获取任务
	public ReadingTask getTask(int id) {
		return dao.queryForId(id);
	}

	// 重置所有任务
	public void resetAllTasks() {
		// Only tasks returned by getAllTasks are reset, so rows with out-of-range ids keep their
		// values.
		List<ReadingTask> list = getAllTasks();
		for (ReadingTask task : list) {
			task.setCompleteTime(0);
			task.setLastCompleteTimestamp(0);
			task.setDays(0);
			saveTask(task);
		}
	}
	
	@Override
	public String toString() {
		// Example output for tasks 0 and 1: "T@0:3:2;1:5:1;", where T is the current timestamp.
		int timestamp = TimeUtils.getTimestamp();
		List<ReadingTask> list = getAllTasks();
		StringBuilder sb = new StringBuilder(String.valueOf(timestamp));
		sb.append("@");
		for (ReadingTask task : list) {
			sb.append(task.getId());
			sb.append(":");
			sb.append(task.getCompleteTime());
			sb.append(":");
			sb.append(task.getDays());
			sb.append(";");
		}
		return sb.toString();
	}
	
	// 解析 toString() 生成的格式: 时间戳@id:完成次数:天数;...
	public void importTasks(String data) { 
		if (StringUtils.isBlank(data)) {
			return;
		}
		int index = data.indexOf("@");
		if (index < 0 || index >= data.length()) {
			return;
		}
		
		try {
			int timestamp = Integer.parseInt(data.substring(0, index));
			// Anything other than 0 from checkTimestamp rejects the whole import before any task
			// is changed.
			if (TimeUtils.checkTimestamp(timestamp) != 0) {
				return;
			}
			index += 1;
			// Tracing "T@0:3:2;": the id is read up to the first colon, completeTime up to the
			// next colon, and days up to the semicolon, then index moves past the semicolon. A
			// missing separator makes indexOf return -1 and substring throw. That is caught below,
			// but groups parsed before the bad one stay saved.
			while (index < data.length()) {
				int cursor = data.indexOf(":", index);
				int id = Integer.parseInt(data.substring(index, cursor));
				cursor += 1;  // 将冒号的位置跳过
				index = data.indexOf(":", cursor);
				int completeTime = Integer.parseInt(data.substring(cursor, index));
				cursor = index + 1;
				index = data.indexOf(";", cursor);
				int days = Integer.parseInt(data.substring(cursor, index));
				
				index += 1;  // 将分号的位置跳过
				
				ReadingTask task = getTask(id);
				if (task != null) {
					task.setCompleteTime(completeTime);
					// Every imported task gets the header timestamp as its last completion time.
					task.setLastCompleteTimestamp(timestamp);
					task.setDays(days);
					
					saveTask(task);
				}
			}
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
	}
}
