/*
 * Keeps download jobs in a DownloadTaskStore and runs them one at a time on a thread of its own.
 * run() prepares a Looper and posts check message 10. That check takes the next task and starts it
 * with this controller as listener. A job that is not running and does not accept the network is
 * put back, with polling every 500 ms. onStateChanged, called when a job ends, posts the next
 * check at once. The UI-facing methods add, resume, pause and delete jobs, and ask for
 * confirmation when the network is MOBILE.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.database.DownloadTaskStore;
import com.zalratec.widget.MessageDialog;
import com.suku.book.R;
import com.utils.NetworkUtils;

import java.util.List;

import unnamed.CacheJob;
import unnamed.Job;
import unnamed.Job.JobListener;
import unnamed.Job.JobState;
import unnamed.Job.NetworkType;
import unnamed.LogUtil;

/**
 * Launches book download jobs.
 * 
 */
public class DownloadController implements JobListener, Runnable {

	/**
	 * Simulate singleton behaviour across all 'classes'
	 */
	private static DownloadController instance = null;

	private static final String TAG = "f";
	private Job currentJob = null;
	private Handler handler = null;
	private NetworkType networkType = NetworkType.NONE;
	private DownloadTaskStore downloadStore = new DownloadTaskStore();

	public interface JobStateListener {
		public void onStateChanged(int progress, JobState state);
	}

	public interface ConfirmCallback {
		public void onConfirmed(boolean isConfirmed);
	}

	private DownloadController() {
	}

	public static DownloadController getInstance() {
		if (instance == null) {
			instance = new DownloadController();
			// Seeds the network type: code 1 is WIFI, -1 is NONE and any other code is MOBILE.
			int networkCode = NetworkUtils.getNetworkTypeCode();
			instance.onNetworkChanged(networkCode == 1 ? NetworkType.WIFI :
				networkCode == -1 ? NetworkType.NONE :
					NetworkType.MOBILE);
		}

		return instance;
	}

	public NetworkType getNetworkType() {
		return networkType;
	}

	private void scheduleCheck(long delay) {
		// Checks are dropped until run() has created the handler.
		if (handler != null) {
			handler.sendEmptyMessageDelayed(10, delay);
		}
	}

	public boolean hasJob(String id) {
		return downloadStore.isTaskActive(id);
	}

	public Job getJob(String id) {
		return downloadStore.getTask(id);
	}

	/**
	 * Add a new job to download
	 * 
	 * @param job New job to add
	 * @return Returns true if the job was added successfully, false otherwise
	 */
	public boolean addJob(Job job) {
		return downloadStore.enqueueTask(job);
	}
	
	/**
	 * @param context
	 * @param id
	 * @param pos
	 * @param lastPos
	 * @param type
	 * @param listener
	 */
	public void startDownload(final Context context, final String id, final int pos, final int lastPos, final int type, final JobStateListener listener) {
		if (context == null)
			return;
		
		// With no network only a toast is shown; on MOBILE the job is enqueued with allow true
		// only after the dialog is confirmed, and cancel does nothing. Otherwise it is enqueued
		// with allow false.
		if (networkType == NetworkType.NONE) {
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.network_error_and_refresh), Toast.LENGTH_SHORT).show();
		} 
		else if (networkType == NetworkType.MOBILE) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(context.getString(R.string.alert_title));
			dialog.setMessage(context.getString(R.string.cache_manager_wifi_notify));
			dialog.setConfirmButton(context.getString(R.string.confirm),
					new View.OnClickListener() {
						public void onClick(View v) {
							enqueueBookWithCallback(context, id, pos, lastPos,
									true, type, listener);
						}
					});
			dialog.setNegativeButton(context.getString(R.string.cancel), null);
			dialog.show();
		} 
		else {
			enqueueBookWithCallback(context, id, pos, lastPos, false, type,
					listener);
		}
	}

	/**
	 * @param id
	 * @param pos
	 * @param lastPos
	 * @param downloaded
	 * @param allow
	 * @param type
	 */
	public void enqueueBook(final String id, final int pos, final int lastPos,
			final int downloaded, final boolean allow, final int type) {
		CacheJob job = CacheJob.create(id, pos, allow, type);
		// Total is lastPos − pos, or 0 when lastPos is not past pos; for example, pos 10 and
		// lastPos 50 give 40.
		job.setTotal(lastPos > pos ? lastPos - pos : 0);
		job.setDownloaded(downloaded);
		// When the store refuses the new job, the stored job with that id is updated instead: its
		// total is filled only if still 0, its allow flag is replaced and it is resumed.
		// downloaded applies only to a new job.
		if (!addJob(job)) {
			job = (CacheJob) downloadStore.getTask(id);
			if (job != null) {
				if (job.getTotal() == 0)
					job.setTotal(lastPos > pos ? lastPos - pos : 0);

				job.setIgnoreNet(allow);
				resumeJob(job);
			}
		}
	}

	/**
	 * @param id
	 * @param pos
	 * @param listener
	 */
	private void enqueueBookWithCallback(final Context context, String id, int pos, int lastPos, boolean allow, final int type, final JobStateListener listener) {
		CacheJob job = CacheJob.create(id, pos, allow, type);
		job.setTotal(lastPos > pos ? lastPos - pos : 0);
		CacheJob shownJob;
		if (addJob(job)) {
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.download_book_added), Toast.LENGTH_SHORT).show();
			shownJob = job;
		} else {
			Toast.makeText(ReaderApplication.getAppContext(), context.getString(R.string.download_book_waiting), Toast.LENGTH_SHORT).show();
			shownJob = (CacheJob) downloadStore.getTask(id);
			if (shownJob != null) {
				if (shownJob.getTotal() == 0)
					shownJob.setTotal(lastPos > pos ? lastPos - pos : 0);

				shownJob.setIgnoreNet(allow);
				resumeJob(shownJob);
			} else {
				// Falls back to the unsaved new job so the listener still gets a progress and a
				// state.
				shownJob = job;
			}
		}

		if (listener != null) {
			listener.onStateChanged(shownJob.getProgress(), shownJob.getState());
		}
	}

	public boolean startDownloadWithConfirm(final Context c, final CacheJob job, 
			final ConfirmCallback callback) {
		// A job that accepts the current network is resumed at once; otherwise the user must
		// confirm, which also sets ignoreNet.
		if (job.updateNetwork(getInstance().getNetworkType())) {
			callback.onConfirmed(resumeJob(job));
			return true;
		}

		MessageDialog dialog = new MessageDialog(c);
		dialog.setTitle(c.getString(R.string.alert_title));
		dialog.setMessage(c.getString(R.string.cache_manager_wifi_notify));
		dialog.setConfirmButton(c.getString(R.string.confirm), new View.OnClickListener() {
					public void onClick(View v) {
						job.setIgnoreNet(true);
						callback.onConfirmed(resumeJob(job));
					}
				});
		dialog.setNegativeButton(c.getString(R.string.cancel), null);
		dialog.show();

		return true;
	}

	/**
	 * Pause the given job
	 * 
	 * @param job Job to pause
	 * @return Always returns true
	 */
	public boolean pauseJob(Job job) {
		job.pause();

		synchronized (this) {
			// Matched by id rather than by reference, so a different object for the same job also
			// pauses the current one.
			if (currentJob != null && currentJob.getId().equals(job.getId())) {
				currentJob.setState(JobState.PAUSE);
			}
		}

		return true;
	}

	public boolean deleteJob(String jobId) {
		// The current job is only marked DELETED, not removed from the store; any other job is
		// removed from the store directly.
		if (currentJob != null && currentJob.getId().equals(jobId)) {
			currentJob.setState(JobState.DELETED);
		} else {
			downloadStore.deleteTask(jobId);
		}

		return true;
	}

	/**
	 * @param job
	 * @return
	 */
	public boolean resumeJob(Job job) {
		synchronized (this) {
			// Re-enqueues unless the job is the current one and already RUNNING, so a running job
			// is not queued again.
			if (currentJob == null 
					|| !currentJob.getId().equals(job.getId())
					|| currentJob.getState() != JobState.RUNNING) {
				job.enqueue();
			}
		}

		return true;
	}

	public void onNetworkChanged(NetworkType type) {
		LogUtil.debug(TAG, "net changed:" + type.getValue());
		this.networkType = type;
		synchronized (this) {
			if (currentJob != null) {
				// Only the current job is told of the new type; other jobs are checked against
				// networkType when message 10 picks them.
				currentJob.updateNetwork(this.networkType);
			}
		}
	}

	/**
	 * @return
	 */
	public List<CacheJob> getJobs() {
		return downloadStore.getAllTasks();
	}

	/**
	 * Start the Downloader Jobs Thread
	 */
	@Override
	public void run() {
		// The Looper belongs to whichever thread runs this, so the handler and every check live on
		// it; Looper.loop() then blocks that thread while it processes messages.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 10:
						synchronized (this) {
							currentJob = downloadStore.getNextTask();
						}
						if (currentJob == null) {
							scheduleCheck(500);
						} else {
							// A job already RUNNING starts regardless of network; any other job
							// starts only if updateNetwork accepts the current type.
							if (currentJob.getState() != JobState.RUNNING
									&& !currentJob.updateNetwork(networkType)) {
								currentJob.requeue();
								scheduleCheck(500);
							} else {
								LogUtil.debug(TAG, "start a job");
								currentJob.setListener(DownloadController.this);
								currentJob.start();
							}
						}
						break;
					}
				}
			};
		}

		// Schedule start
		scheduleCheck(0);

		// Message Queue
		Looper.loop();
	}

	/**
	 * Called when the current job has finished; schedules the next one.
	 */
	@Override
	public void onStateChanged() {
		if (currentJob != null) {
			LogUtil.debug(TAG, "job finish:" + currentJob.getId());
		}
		scheduleCheck(0);
	}
}
