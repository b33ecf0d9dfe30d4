/*
 * Stores download jobs in the CacheJob table and picks the next one to run: a running job first,
 * otherwise the oldest waiting job while the network is up. Deleted jobs stay as rows with DELETED
 * status and count as absent for enqueueing and activity checks.
 */
package com.zalratec.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.utils.NetworkUtils;

import java.sql.SQLException;
import java.util.List;

import unnamed.CacheJob;
import unnamed.Job;
import unnamed.LogUtil;

public class DownloadTaskStore {

	private static final String TAG = "b";

	// the DAO object we use to access the CacheJobs
	private RuntimeExceptionDao<CacheJob, String> taskDao = null;

	public DownloadTaskStore() {
		// setup our database and DAOs
		DataBaseHelper dbHelper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
				DataBaseHelper.class);
		taskDao = dbHelper.getCacheJobDao();
	}

	public Job getNextTask() {
		Job result;
		try {
			// A running job is returned even without a network. Waiting jobs are offered only with
			// a network, oldest timestamp first; null means nothing to run.
			result = taskDao.queryBuilder().where().eq("status", Job.JobState.RUNNING.getValue())
					.queryForFirst();
			if (result != null) {
				return result;
			}
		} catch (SQLException e) {
			LogUtil.logException(TAG, e);
		}
		if (NetworkUtils.isNetworkAvailable()) {
			try {
				result = taskDao.queryBuilder().orderBy("timestamp", true).where()
						.eq("status", Job.JobState.WAITING.getValue()).queryForFirst();
				if (result != null) {
					return result;
				}
			} catch (SQLException e) {
				LogUtil.logException(TAG, e);
			}
		}
		return null;
	}

	public boolean isTaskActive(String id) {
		CacheJob job = taskDao.queryForId(id);
		if (job == null || job.getState() == Job.JobState.DELETED) {
			return false;
		} else {
			return true;
		}
	}

	public boolean enqueueTask(Job j) {
		if (j instanceof CacheJob) {
			CacheJob old = taskDao.queryForId(j.getId());
			// A job is queued only when it has no row or its row is DELETED; it is reset to
			// WAITING with a fresh timestamp and written over any old row. A Job of another type
			// is not stored but still reports true.
			if (old == null || old.getState() == Job.JobState.DELETED) {
				j.setState(Job.JobState.WAITING);
				CacheJob result = (CacheJob) j;
				result.updateTimestamp();
				result.markPreparing();
				taskDao.createOrUpdate(result);
				return true;
			}
			// already queued
			return false;
		}
		return true;
	}

	public Job getTask(String id) {
		return (CacheJob) taskDao.queryForId(id);
	}

	public List<CacheJob> getAllTasks() {
		List<CacheJob> result;
		try {
			result = taskDao.queryBuilder().orderBy("timestamp", true).where()
					.ne("status", Job.JobState.DELETED.getValue()).query();
			return result;
		} catch (SQLException e) {
			LogUtil.logException(TAG, e);
		}
		return null;
	}

	public void deleteTask(String id) {
		try {
			// Removes the row itself, unlike marking it DELETED.
			taskDao.deleteById(id);
		} catch (Exception e) {
			LogUtil.logException(TAG, e);
		}
	}
}
