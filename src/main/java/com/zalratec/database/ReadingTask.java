/*
 * Tracks a daily reading task stored in the Task table: today's completion count, a streak of
 * consecutive days and the time of the last completion. targetCount and readerId are not database
 * fields, so they hold only what configure set on this instance.
 */
package com.zalratec.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.control.TaskManager;
import com.utils.TimeUtils;

import unnamed.UserAccount;

@DatabaseTable(tableName = "Task")
public class ReadingTask {
	@DatabaseField(defaultValue = "0")
	private int completeTime = 0;
	@DatabaseField(defaultValue = "1")
	private int days = 1;
	private int readerId = 0;
	@DatabaseField(id = true)
	private int id;
	@DatabaseField(defaultValue = "0")
	private int lastCompleteTimestamp = 0;
	private int targetCount = 1;
	@DatabaseField(defaultValue = "")
	private String taskName = "";

	public void configure(int pTargetCount, int pReaderId) {
		targetCount = pTargetCount;
		readerId = pReaderId;

	}

	/**
	 * Any elapsed day resets the count; a gap of exactly one day extends the streak, and a longer
	 * gap restarts it at 1. So a streak of 4 completed yesterday becomes 5 with count 1. The count
	 * then rises only while it is below targetCount, and the task is saved only on change.
	 */
	public void advance(UserAccount userAccount) {
		boolean needSave = false;
		int elapsedDays = getElapsedDays();
		if (elapsedDays > 0) {
			if (completeTime != 0) {
				completeTime = 0;
				needSave = true;
			}
			if (elapsedDays == 1) {
				days++;
				needSave = true;
			} else if (days != 1) {
				days = 1;
				needSave = true;
			}
		}
		if (completeTime + 1 <= targetCount) {
			completeTime++;
			lastCompleteTimestamp = TimeUtils.getCurrentTimestamp();
			userAccount.addExp(getReaderId());
			needSave = true;
		}

		if (needSave) {
			TaskManager.getInstance().saveTask(this);
		}
	}

	/**
	 * Gives 0 once a day has passed, without changing the stored count.
	 */
	public int getCompleteTime() {
		if (getElapsedDays() == 0) {
			return completeTime;
		}
		return 0;
	}

	public int getTargetCount() {
		return targetCount;
	}

	public int getLastCompleteTimestamp() {
		return lastCompleteTimestamp;
	}

	public int getReaderId() {
		return readerId;
	}

	public int getDays() {
		return days;
	}

	public boolean isCompleted() {
		return getElapsedDays() == 0 && completeTime >= targetCount;
	}

	public String getTaskName() {
		return taskName;
	}

	public int getId() {
		return id;
	}


	public void setCompleteTime(int completeTime) {
		this.completeTime = completeTime;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public void setLastCompleteTimestamp(int lastCompleteTimestamp) {
		this.lastCompleteTimestamp = lastCompleteTimestamp;
	}

	private int getElapsedDays() {
		return TimeUtils.getDaysSince(lastCompleteTimestamp);
	}
}
